/*
 * Builds seven day entries from the fragment's string resources, Monday through Sunday at
 * positions 0 to 6, all unchecked, for the days list.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Model;

import android.support.v4.app.Fragment;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Bean.DaysBean;

import java.util.ArrayList;
import java.util.List;

public class DaysModel {

    private static DaysModel mModel;
    private List<DaysBean> mDaysGroupData = new ArrayList<>();

    /**
     * Each call makes a new model and overwrites the static reference, so every caller gets its
     * own fresh, unchecked list; the fragment must be attached for getString to resolve.
     */
    public static DaysModel Instance(Fragment fragment){
        mModel = new DaysModel();
        mModel.init(fragment);
        return mModel;
    }

    private void init(Fragment fragment){
        AddData(fragment.getString(R.string.monday));
        AddData(fragment.getString(R.string.tuesday));
        AddData(fragment.getString(R.string.wednesday));
        AddData(fragment.getString(R.string.thursday));
        AddData(fragment.getString(R.string.friday));
        AddData(fragment.getString(R.string.saturday));
        AddData(fragment.getString(R.string.sunday));
    }

    private void AddData(String Week){
        DaysBean mDaysBean = new DaysBean();
        mDaysBean.weekString = Week;
        mDaysBean.IsClicked = false;
        mDaysGroupData.add(mDaysBean);
    }

    public List<DaysBean> getDaysData(){
        return mDaysGroupData;
    }
}
