/*
 * Holds the rows of the timer settings list in the same content-and-section form, built fresh by
 * each Instance call. The setters edit rows by list index, and IsAllGotValue finds the content
 * rows still showing the placeholder.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.Model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Bean.TimerBean;

import java.util.ArrayList;
import java.util.List;

public class TimerModel {

    /**
     * Same key strings as CyclingModel, so one set of keys reads the bundle from either model.
     */
    public final static String IS_GOT_ALL_VALUE = "is_got_all_value";
    public final static String POSITION_DEFAULT_VALUE = "position_default_value";

    private final static String SUB_TITLE_DEFAULT_NAME = "--.--";

    private static TimerModel mModel;
    private List<TimerBean> mTimerData = new ArrayList<>();

    public static TimerModel Instance(Fragment fragment){
        mModel = new TimerModel();
        mModel.init(fragment);
        return mModel;
    }

    /**
     * Resulting indices: 0 water days, 1 section, 2 start time 1, 3 start time 2, 4 section, 5 run
     * time, 6 section, 7 rain delay; init adds without clearing and relies on Instance creating a
     * new model.
     */
    private void init(Fragment fragment){
        AddContent(fragment.getString(R.string.water_days), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.start_time_1), SUB_TITLE_DEFAULT_NAME);
        AddContent(fragment.getString(R.string.start_time_2), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.run_time), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.rain_delay), SUB_TITLE_DEFAULT_NAME);
    }

    private void AddSection(){
        TimerBean mSection = new TimerBean();
        // 0 = section row
        mSection.Type = 0;
        mTimerData.add(mSection);
    }

    private void AddContent(String TitleName, String NowTime){
        TimerBean mContent = new TimerBean();
        mContent.TitleString = TitleName;
        mContent.SubTitleString = NowTime;
        // 1 = content row
        mContent.Type = 1;
        mContent.IsConflict = false;
        mContent.IsRunning = false;
        mTimerData.add(mContent);
    }

    public List<TimerBean> getTimerData(){
        return mTimerData;
    }

    /**
     * Position counts section rows too, so rain delay is 7; values outside 0 to 7 throw
     * IndexOutOfBoundsException.
     */
    public void ChangeSubTitleValue(int position, String Value){
        mTimerData.get(position).SubTitleString = Value;
    }

    public void ChangeIsRunning(int position, boolean IsRunning){
        mTimerData.get(position).IsRunning = IsRunning;
    }

    public void ChangeIsConflict(int position, boolean IsConflict){
        mTimerData.get(position).IsConflict = IsConflict;
    }

    /**
     * Skips section rows, which get no subtitle from AddSection. Example: with water days and rain
     * delay set, the bundle holds false and positions 2 and 5.
     */
    public Bundle IsAllGotValue(){
        Bundle mBundle = new Bundle();
        ArrayList<Integer> mDefaultValuePosition = new ArrayList<>();
        boolean IsAllGotValue = true;
        for (int i = 0; i < mTimerData.size(); i++) {
            if(mTimerData.get(i).Type == 1){
                if (mTimerData.get(i).SubTitleString.equals(SUB_TITLE_DEFAULT_NAME)) {
                    mDefaultValuePosition.add(i);
                    IsAllGotValue = false;
                }
            }
        }
        mBundle.putBoolean(IS_GOT_ALL_VALUE, IsAllGotValue);
        mBundle.putIntegerArrayList(POSITION_DEFAULT_VALUE, mDefaultValuePosition);
        return mBundle;
    }
}
