/*
 * Adapts a list of day entries to list-view rows, each showing the entry's text and a filled or
 * outlined checkbox image chosen by its IsClicked flag. The adapter keeps the caller's list itself
 * rather than a copy. Flags changed on those entries therefore show after the view is redrawn.
 * getClickedWeek reads them back as one Boolean per entry, in list order.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.Bean.DaysBean;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.WaterDaysFragments.CyclingWaterDaysFragment;

import java.util.ArrayList;
import java.util.List;

public class DaysAdapter extends BaseAdapter {

    /**
     * Host fragment: its activity supplies the inflater and its context is passed to Glide.
     */
    private CyclingWaterDaysFragment mContext;
    private List<DaysBean> mDaysData = new ArrayList<>();

    private class ViewHolder{
        private TextView vWeekTV;
        private ImageView vWeekCheckIV;
    }

    /**
     * Replaces the field's empty default with the caller's list, so the adapter and the caller
     * work on the same list object.
     */
    public DaysAdapter(List<DaysBean> mDaysData, CyclingWaterDaysFragment mContext) {
        this.mDaysData = mDaysData;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mDaysData.size();
    }

    @Override
    public Object getItem(int position) {
        return mDaysData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given and takes its ViewHolder from the tag, so findViewById runs
     * once per inflated row; text and checkbox are set on every call because a recycled row still
     * shows its previous entry.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_week, null);
            holder = new ViewHolder();
            holder.vWeekTV = (TextView)convertView.findViewById(R.id.item_week_TV);
            holder.vWeekCheckIV = (ImageView) convertView.findViewById(R.id.item_week_IV);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.vWeekTV.setText(mDaysData.get(position).weekString);
        if(mDaysData.get(position).IsClicked){
            Glide.with(mContext.getContext())
                    .load(R.drawable.checkbox)
                    .into(holder.vWeekCheckIV);
        }else{
            Glide.with(mContext.getContext())
                    .load(R.drawable.checkbox_outline)
                    .into(holder.vWeekCheckIV);
        }
        return convertView;
    }

    public List<DaysBean> getDaysData(){
        return mDaysData;
    }

    /**
     * Builds a new list of the same length as the data, true where an entry is checked; with the
     * seven-day model, checking only Monday and Sunday gives true, false, false, false, false,
     * false, true.
     */
    public List<Boolean> getClickedWeek(){
        List<Boolean> ClickedBool = new ArrayList<>();
        for (int i = 0; i < mDaysData.size(); i++) {
            if(mDaysData.get(i).IsClicked){
                ClickedBool.add(true);
            }else{
                ClickedBool.add(false);
            }
        }
        return ClickedBool;
    }
}
