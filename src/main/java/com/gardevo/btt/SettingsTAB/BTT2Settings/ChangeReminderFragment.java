/*
 * Inflates the fragment_change_reminder layout and returns it as the fragment's view without
 * attaching it to the container; there are no arguments, state or event handling.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardevo.btt.R;

public class ChangeReminderFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_reminder, container, false);
        return  view;
    }
}
