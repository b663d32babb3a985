/*
 * Builds rows for the water-days list from WaterDaysBean items. Each row is a section header, a
 * title and subtitle row, or a selectable row whose checkbox image shows the bean's isSelected.
 * Every getView call inflates a fresh row from the owning fragment's activity.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Station.Bean.WaterDaysBean;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.WaterDays.BTT2ScheduleWaterDaysFragment;

import java.util.List;

public class WaterDaysAdapter extends BaseAdapter {
    private static final String TAG = WaterDaysAdapter.class.getSimpleName();

    /**
     * Row kinds that getView matches against each bean's CellType.
     */
    public enum WaterDaysCellType {SECTION, NORMAL, SELECTABLE}

    private List<WaterDaysBean> mWaterDaysBeanData;
    private BTT2ScheduleWaterDaysFragment mContext;

    public WaterDaysAdapter(List<WaterDaysBean> waterDaysBeanData, BTT2ScheduleWaterDaysFragment context) {
        this.mWaterDaysBeanData = waterDaysBeanData;
        this.mContext =  context;
    }

    @Override
    public int getCount() {
        return mWaterDaysBeanData.size();
    }

    @Override
    public Object getItem(int position) {
        return mWaterDaysBeanData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the bean.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // convertView is not reused: every call inflates a new row, so a selectable row always
        // shows the bean's current isSelected.
        switch (mWaterDaysBeanData.get(position).CellType) {
            case SECTION:
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_section, parent, false);

                break;

            case NORMAL:
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_content, parent, false);
                NormalViewHolder normalViewHolder = new NormalViewHolder();
                normalViewHolder.vTitleTV = (TextView) view.findViewById(R.id.schedule_fragment_item_title_TV);
                normalViewHolder.vSubTitleTV = (TextView) view.findViewById(R.id.schedule_fragment_item_subtitle_TV);
                normalViewHolder.vTitleTV.setText(mWaterDaysBeanData.get(position).TitleString);
                normalViewHolder.vSubTitleTV.setText(mWaterDaysBeanData.get(position).SubTitleString);
                break;

            case SELECTABLE:
                final SelectableViewHolder selectableViewHolder = new SelectableViewHolder();
                view = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_btt2_selectable_cell, parent, false);
                selectableViewHolder.vTitleTV = (TextView) view.findViewById(R.id.selectable_item_title_TV);
                selectableViewHolder.vCheckboxIV = (ImageView) view.findViewById(R.id.selectable_item_checkbox_IV);
                selectableViewHolder.vTitleTV.setText(mWaterDaysBeanData.get(position).TitleString);
                if (mWaterDaysBeanData.get(position).isSelected) {
                    // Glide is bound to the fragment, so the image load follows that fragment's
                    // lifecycle. The filled checkbox marks a selected item and the outline an
                    // unselected one.
                    Glide.with(mContext).load(R.drawable.checkbox).into(selectableViewHolder.vCheckboxIV);
                } else {
                    Glide.with(mContext).load(R.drawable.checkbox_outline).into(selectableViewHolder.vCheckboxIV);
                }
                break;

            default:
                // All three enum constants are handled above, so the current enum never reaches
                // this branch.
                view = null;
        }

        return view;
    }

    private class NormalViewHolder {
        private TextView vTitleTV;
        private TextView vSubTitleTV;
    }

    private class SelectableViewHolder {
        private TextView vTitleTV;
        private ImageView vCheckboxIV;
    }
}
