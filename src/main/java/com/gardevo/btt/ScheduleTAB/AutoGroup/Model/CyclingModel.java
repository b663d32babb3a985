/*
 * Holds the rows of the cycling settings list: content rows with a title and a subtitle value,
 * separated by section rows marked by Type. Instance builds a fresh list on each call. The setters
 * edit rows by list index. IsAllGotValue reports which content rows still show the placeholder
 * subtitle.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.Model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Bean.CyclingBean;

import java.util.ArrayList;
import java.util.List;

public class CyclingModel {

    /**
     * Bundle keys for the result of IsAllGotValue.
     */
    public final static String IS_GOT_ALL_VALUE = "is_got_all_value";
    public final static String POSITION_DEFAULT_VALUE = "position_default_value";

    /**
     * Placeholder subtitle for a value not yet chosen; IsAllGotValue compares against it.
     */
    private final static String SUB_TITLE_DEFAULT_NAME = "--.--";

    private static CyclingModel mModel;
    private List<CyclingBean> mCyclingData = new ArrayList<>();

    public static CyclingModel Instance(Fragment fragment){
        mModel = new CyclingModel();
        mModel.init(fragment);
        return mModel;
    }

    /**
     * Resulting indices: 0 water days, 1 section, 2 start time 1, 3 end time 1, 4 section, 5 start
     * time 2, 6 end time 2, 7 section, 8 run time, 9 section, 10 soak time; the positions callers
     * pass refer to these.
     */
    private void init(Fragment fragment){
        mCyclingData.clear();
        AddContent(fragment.getString(R.string.water_days), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.start_time_1), SUB_TITLE_DEFAULT_NAME);
        AddContent(fragment.getString(R.string.end_time_1), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.start_time_2), SUB_TITLE_DEFAULT_NAME);
        AddContent(fragment.getString(R.string.end_time_2), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.run_time), SUB_TITLE_DEFAULT_NAME);
        AddSection();
        AddContent(fragment.getString(R.string.soak_time), SUB_TITLE_DEFAULT_NAME);
    }

    private void AddSection(){
        CyclingBean mSection = new CyclingBean();
        // 0 = section row
        mSection.Type = 0;
        mCyclingData.add(mSection);
    }

    private void AddContent(String TitleName, String NowTime){
        CyclingBean mContent = new CyclingBean();
        mContent.TitleString = TitleName;
        mContent.SubTitleString = NowTime;
        // 1 = content row
        mContent.Type = 1;
        mContent.IsConflict = false;
        mContent.IsRunning = false;
        mCyclingData.add(mContent);
    }

    public List<CyclingBean> getCyclingData(){
        return mCyclingData;
    }

    /**
     * Position is the list index including section rows, so start time 2 is 5, not 3; an index
     * outside 0 to 10 throws IndexOutOfBoundsException.
     */
    public void ChangeSubTitleValue(int position, String Value){
        mCyclingData.get(position).SubTitleString = Value;
    }

    public void ChangeIsRunning(int position, boolean IsRunning){
        mCyclingData.get(position).IsRunning = IsRunning;
    }

    public void ChangeIsConflict(int position, boolean IsConflict){
        mCyclingData.get(position).IsConflict = IsConflict;
    }

    /**
     * Only Type 1 rows are tested, since AddSection sets no subtitle. Example: if only run time at
     * index 8 has been set, the bundle holds false and positions 0, 2, 3, 5, 6, 10.
     */
    public Bundle IsAllGotValue(){
        Bundle mBundle = new Bundle();
        ArrayList<Integer> mDefaultValuePosition = new ArrayList<>();
        boolean IsAllGotValue = true;
        for (int i = 0; i < mCyclingData.size(); i++) {
            if(mCyclingData.get(i).Type == 1){
                if (mCyclingData.get(i).SubTitleString.equals(SUB_TITLE_DEFAULT_NAME)) {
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
