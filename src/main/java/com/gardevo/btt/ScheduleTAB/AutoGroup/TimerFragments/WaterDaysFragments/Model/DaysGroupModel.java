/*
 * Builds the seven weekday entries, Monday first through Sunday last, for the days list. Each
 * entry takes its localized name from the fragment's string resources and starts unchecked. The
 * index of each day here is the index getClickedWeek reports for it.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Model;

import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Bean.DaysGroupBean;

import java.util.ArrayList;
import java.util.List;

public class DaysGroupModel {
    /**
     * Holds the most recently built model; Instance overwrites it and never reads it back.
     */
    private static DaysGroupModel mModel;
    private List<DaysGroupBean> mDaysGroupData = new ArrayList<>();

    // creates a fresh model on every call
    public static DaysGroupModel Instance(Fragment context){
        // The fragment must be attached, because init reads strings through it.
        mModel = new DaysGroupModel();
        mModel.init(context);
        return mModel;
    }

    // array list data initialization
    private void init(Fragment context){
        // add data to the arraylist
        AddData(context.getString(R.string.monday));
        AddData(context.getString(R.string.tuesday));
        AddData(context.getString(R.string.wednesday));
        AddData(context.getString(R.string.thursday));
        AddData(context.getString(R.string.friday));
        AddData(context.getString(R.string.saturday));
        AddData(context.getString(R.string.sunday));
    }

    private void AddData(String str){
        DaysGroupBean mDaysGroup = new DaysGroupBean();
        mDaysGroup.weekString = str;
        mDaysGroup.IsClicked = false;
        mDaysGroupData.add(mDaysGroup);
    }

    public List<DaysGroupBean> getDaysGroupData(){
        return mDaysGroupData;
    }

}
