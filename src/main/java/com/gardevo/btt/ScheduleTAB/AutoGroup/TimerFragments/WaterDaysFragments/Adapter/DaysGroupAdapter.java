/*
 * Shows the weekday rows of the watering-days list, each with the day name and a checkbox image
 * that is filled when the row's IsClicked flag is set and outlined when it is not. Rows are
 * recycled through a ViewHolder kept in the view tag. The adapter keeps the caller's list itself,
 * so flags changed through getDaysGroupData show the next time rows are drawn. getClickedWeek
 * turns the selection into booleans in the same order as the rows.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.Bean.DaysGroupBean;
import com.gardevo.btt.ScheduleTAB.AutoGroup.TimerFragments.WaterDaysFragments.TimerWaterDaysDaysGroup;

import java.util.ArrayList;
import java.util.List;

public class DaysGroupAdapter extends BaseAdapter {
    private List<DaysGroupBean> mDaysGroupData = new ArrayList<>();
    private TimerWaterDaysDaysGroup mContext;
    /**
     * The list reference is stored as given, so getCount and getView read whatever the caller
     * later puts into it.
     */
    public DaysGroupAdapter(List<DaysGroupBean> mDaysGroupData, TimerWaterDaysDaysGroup context) {
        this.mDaysGroupData = mDaysGroupData;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mDaysGroupData.size();
    }

    @Override
    public Object getItem(int variablePosition) {
        return mDaysGroupData.get(variablePosition);
    }

    @Override
    public long getItemId(int id) {
        // The id is simply the row position.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_week,null);
            viewHolder = new ViewHolder();
            viewHolder.vWeekTV = convertView.findViewById(R.id.item_week_TV);
            viewHolder.vWeekCheckIV = convertView.findViewById(R.id.item_week_IV);
            // Storing the holder in the tag lets recycled rows skip findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.vWeekTV.setText(mDaysGroupData.get(position).weekString);
        // Both branches load an image, so a recycled row never keeps the previous row's checkbox
        // state.
        if(mDaysGroupData.get(position).IsClicked == true){
            Glide.with(mContext.getContext()).load(R.drawable.checkbox).into(viewHolder.vWeekCheckIV);
        }else{
            Glide.with(mContext.getContext()).load(R.drawable.checkbox_outline).into(viewHolder.vWeekCheckIV);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView vWeekTV;
        private ImageView vWeekCheckIV;
    }

    public List<DaysGroupBean> getDaysGroupData(){
        return mDaysGroupData;
    }

    /**
     * One Boolean per row in list order, e.g. only the first row checked in seven gives
     * [true,false,false,false,false,false,false]; an empty list gives an empty result.
     */
    public List<Boolean> getClickedWeek(){
        List<Boolean> data=new ArrayList<>();
        for (int i=0;i<mDaysGroupData.size();i++){
            if (mDaysGroupData.get(i).IsClicked){
                data.add(true);
            }else {
                data.add(false);
            }
        }
        return data;
    }
}
