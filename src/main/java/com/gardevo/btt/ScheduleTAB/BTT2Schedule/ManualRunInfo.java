/*
 * Per-station record shared between the UI and ManualRunTask: station number, elapsed progress,
 * maximum value, run state and the views that show the run. Fields are volatile so writes from the
 * task's background thread are seen on the UI thread. Views stay null until setView, progress
 * starts at 0 and maxValue at 0 until set.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ManualRunInfo {

    private static final String TAG = "ManualRunInfo";

    private volatile RelativeLayout mRelativeLayout;
    private volatile ProgressBar mProgressBar;
    private volatile TextView mStartText;
    private volatile Integer mProgress;
    /**
     * ManualRunTask moves this to RUNNING, to IDLE on pause, and to COMPLETE at the end or on
     * cancel.
     */
    private volatile ManualRunState mManualRunState = ManualRunState.NOT_STARTED;
    private final int station;
    private volatile int maxValue;

    public enum ManualRunState {
        NOT_STARTED,
        IDLE,
        RUNNING,
        COMPLETE;
    }

    public ManualRunInfo( int station) {
        this.station=station;
        mRelativeLayout = null;
        mProgressBar = null;
        mStartText = null;
        mProgress = 0;
    }

    public RelativeLayout getmRelativeLayout() {
        return mRelativeLayout;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public TextView getmStartText() {
        return mStartText;
    }

    /**
     * Any of these may be null; ManualRunTask checks the progress bar before updating views.
     */
    public void setView(RelativeLayout mRelativeLayout, ProgressBar mProgressBar, TextView mStartText) {
        this.mRelativeLayout = mRelativeLayout;
        this.mProgressBar = mProgressBar;
        this.mStartText = mStartText;
    }

    public void setManualRunState(ManualRunState state) {
        mManualRunState = state;
    }

    public ManualRunState getManualRunState() {
        return mManualRunState;
    }

    public Integer getProgress() {
        return mProgress;
    }

    public void setProgress(Integer progress) {
        this.mProgress = progress;
    }

    public int getStation() {
        return station;
    }

    public void setMaxValue(int value){
        maxValue = value;
    }

    public int getMaxValue(){
        return maxValue;
    }


}
