/*
 * Shows the fragment_btt2_last_change layout as it is; the fragment reads no arguments, binds no
 * views, keeps no state and sends nothing to other screens.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardevo.btt.R;

public class BTT2LastChangeFragment extends Fragment {
    public BTT2LastChangeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_last_change, container, false);

        return view;
    }
}
