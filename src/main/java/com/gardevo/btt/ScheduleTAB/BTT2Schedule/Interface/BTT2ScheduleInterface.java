/*
 * Groups the callback interfaces used by the schedule screens: one reports a spinner selection,
 * and the other reports taps on a station row's image, its more control or its selection control.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Interface;

import android.view.View;
import android.widget.AdapterView;

public class BTT2ScheduleInterface {

    public interface OnSpinnerItemSelected{
        void OnSpinnerItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnStationClick{
        void OnImageClick(int position, View view);
        void OnMoreClick(int position, View view);
        void OnStationSelectionClick(int position, View view);
    }
}
