/*
 * Counts one station's manual run a second at a time on a background thread and publishes each
 * count, which onProgressUpdate writes into the ManualRunInfo and its views on the UI thread.
 * Pause and cancel are volatile flags set from the UI and checked by the counting loop. When the
 * count finishes normally, onPostExecute sends TASK_COMPLETE with the station in arg1, resets
 * progress to 0 and hides the panel. A cancelled task skips both the progress updates and that
 * completion handling.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.gardevo.btt.Common;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRunInfo.ManualRunState;

public class ManualRunTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "ManualRunTask";

    private volatile boolean pause;
    private volatile boolean cancel;
    final ManualRunInfo mInfo;
    private int station;
    /**
     * Message code for completion; arg1 carries the station and arg2 is -1.
     */
    public static final int TASK_COMPLETE = 777888;
    private Handler handler;

    public ManualRunTask(ManualRunInfo info, Handler handler) {
        this.mInfo = info;
        station = mInfo.getStation();
        pause = false;
        cancel = false;
        this.handler = handler;
    }

    public int getStation() {
        return station;
    }

    /**
     * Only sets a flag, so the loop stops at its next check, up to about a second later.
     */
    public void cancelTask() {
        cancel = true;
        mInfo.setManualRunState(ManualRunState.COMPLETE);
    }

    public boolean getPause() {
        return pause;
    }

    /**
     * Sets the flag that holds the counting loop until continueTask or cancelTask.
     */
    public void pauseTask() {
        pause = true;
        mInfo.setManualRunState(ManualRunState.IDLE);
    }

    public void continueTask() {
        pause = false;
        mInfo.setManualRunState(ManualRunState.RUNNING);
    }

    // change the value of the UI Resources, make sure not to change the value out of
    // the UIThread
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (cancel) {
            return;
        }
        // set the value of the object
        mInfo.setProgress(values[0]);

        // the views may not be bound to this info
        if (mInfo.getProgressBar() != null) {
            mInfo.getProgressBar().setProgress(mInfo.getProgress());
            mInfo.getProgressBar().invalidate();
            mInfo.getmStartText().setText(Common.secToTimeStr(mInfo.getProgress()));
        }
    }

    // do not change the value of the resources here
    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "Starting run for station" + mInfo.getStation());
        int i;
        mInfo.setManualRunState(ManualRunState.RUNNING);
        // Starts from the stored progress, so a run resumes where it stopped, and counts to
        // maxValue inclusive; e.g. progress 0 and max 3 publishes 0, 1, 2, 3 over about four
        // seconds.
        for (i = mInfo.getProgress(); i <= mInfo.getMaxValue(); i++) {
            if (cancel) {
                return null;
            }
            // Loops without sleeping until pause clears or cancel is set.
            while (pause) {
                if (cancel) {
                    return null;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            publishProgress(i);
        }
        mInfo.setManualRunState(ManualRunState.COMPLETE);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Cancelled runs leave the handler, progress and views as they are.
        if (cancel) {
            return;
        }
        if(handler != null){
            handler.obtainMessage(TASK_COMPLETE, station, -1).sendToTarget();

        }
        mInfo.setManualRunState(ManualRunState.COMPLETE);
        // Reset so the next run counts from 0.
        mInfo.setProgress(0);
        mInfo.getProgressBar().setProgress(0);
        mInfo.getmStartText().setText(Common.secToTimeStr(mInfo.getProgress()));
        mInfo.getmRelativeLayout().setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; setView must have bound the panel first,
        // since it is used right away.
        mInfo.setManualRunState(ManualRunState.RUNNING);
        mInfo.getmRelativeLayout().setVisibility(View.VISIBLE);
    }
}
