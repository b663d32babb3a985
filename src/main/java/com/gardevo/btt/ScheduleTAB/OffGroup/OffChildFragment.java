package com.gardevo.btt.ScheduleTAB.OffGroup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardevo.btt.R;

/**
 * Page of the Off mode: only says that the schedule is off.
 */
public class OffChildFragment extends Fragment {

    public OffChildFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_off_child, container, false);
    }
}
