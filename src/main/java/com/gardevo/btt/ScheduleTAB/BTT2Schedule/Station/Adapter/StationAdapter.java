/*
 * Builds list rows for a station schedule from a list of StationBean, choosing the layout by each
 * bean's CellType. A row is a plain section header, a content row with title, subtitle and
 * conflict icon, or a copy row that offers to copy the schedule to the other zone. The list given
 * to the constructor is used as is, not copied, so later changes to it show on the next getView.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.BTT2ScheduleStationChildFragment;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.StationBean;

import java.util.List;

public class StationAdapter extends BaseAdapter {
    private static final String TAG = StationAdapter.class.getSimpleName();
    /**
     * Values of StationBean.CellType; any other value makes getView return null.
     */
    public static final int SECTION_TYPE = 1;
    public static final int CONTENT_TYPE = 2;
    public static final int COPY_TYPE = 3;

    private List<StationBean> mStationBeanData;
    /**
     * Owning fragment; its activity is used to inflate rows and resolve colors, and its strings
     * fill the copy row.
     */
    private BTT2ScheduleStationChildFragment mContext;

    public StationAdapter(List<StationBean> stationBeanData, BTT2ScheduleStationChildFragment context) {
        this.mStationBeanData = stationBeanData;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mStationBeanData.size();
    }

    @Override
    public Object getItem(int position) {
        return mStationBeanData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the bean.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so the holder below only groups
        // the view lookups for this call.
        int current_position = mStationBeanData.get(position).CellType;

        switch (current_position){
            case SECTION_TYPE:
                return LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_section, parent, false);

            case CONTENT_TYPE:
                View view0 = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_content, parent, false);
                ContentViewHolder contentViewHolder = new ContentViewHolder();
                contentViewHolder.vTitleTV = (TextView) view0.findViewById(R.id.schedule_fragment_item_title_TV);
                contentViewHolder.vSubTitleTV = (TextView) view0.findViewById(R.id.schedule_fragment_item_subtitle_TV);
                contentViewHolder.vConflictIV = (ImageView) view0.findViewById(R.id.schedule_fragment_item_conflict_IV);
                contentViewHolder.vTitleTV.setText(mStationBeanData.get(position).TitleString);
                contentViewHolder.vSubTitleTV.setText(mStationBeanData.get(position).SubTitleString);

                // Running wins over conflict: a bean flagged as both is drawn blue at full opacity
                // with the conflict icon hidden. Only a conflict that is not running shows the red
                // text and icon, and any other row gets its subtitle dimmed to 0.56 alpha.
                if(mStationBeanData.get(position).IsRunning){
                    contentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    contentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getActivity(), R.color.running_color_blue));
                    contentViewHolder.vConflictIV.setVisibility(View.GONE);
                } else if(mStationBeanData.get(position).IsConflict){
                    contentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    contentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getActivity(), R.color.conflict_conflict_red));
                    contentViewHolder.vConflictIV.setVisibility(View.VISIBLE);
                } else{
                    contentViewHolder.vConflictIV.setVisibility(View.GONE);
                    contentViewHolder.vSubTitleTV.setAlpha(0.56f);
                    contentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getActivity(), R.color.content_title_color));
                }

                return view0;

            case COPY_TYPE:
                View view1 = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_copy_station, parent, false);
                TextView textView = (TextView) view1.findViewById(R.id.copy_tv);
                // The copy row names the other zone: zone 0 offers "2", and any other zone offers
                // "1".
                if (mStationBeanData.get(position).beanType == StationBean.BeanType.TIMER_COPY) {
                    textView.setText(mStationBeanData.get(position).zone_num == 0 ? String.format(mContext.getString(R.string.Copy_Timer_Schedule_to_Zone), "2") : String.format(mContext.getString(R.string.Copy_Timer_Schedule_to_Zone), "1"));
                } else {
                    textView.setText(mStationBeanData.get(position).zone_num == 0 ? String.format(mContext.getString(R.string.Copy_Cycling_Schedule_to_Zone), "2") : String.format(mContext.getString(R.string.Copy_Cycling_Schedule_to_Zone), "1"));
                }
                return view1;
        }
        return null;
    }

    private class ContentViewHolder {
        private TextView vTitleTV;
        private TextView vSubTitleTV;
        private ImageView vConflictIV;
    }
}
