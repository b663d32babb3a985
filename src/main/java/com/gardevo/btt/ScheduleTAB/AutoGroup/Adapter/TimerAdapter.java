/*
 * Turns a list of TimerBean rows into ListView rows, using a section layout or a content layout
 * depending on each bean's Type. The list is kept by reference rather than copied. getView reuses
 * a recycled row when ListView supplies one and finds its views through a holder stored as the
 * row's tag. It then paints the subtitle blue when the timer is running, red with a conflict icon
 * when it conflicts, and faded otherwise.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.Adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoTimerChildFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Bean.TimerBean;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends BaseAdapter {

    /**
     * These values are compared against TimerBean.Type and returned as view-type ids, so they must
     * stay below getViewTypeCount().
     */
    public static final int SECTION_TYPE = 0;
    public static final int CONTENT_TYPE = 1;
    public static final int TYPE_FALSE = 2;
    private List<TimerBean> mTimerData = new ArrayList<>();
    /**
     * The fragment supplies the Activity used to inflate rows and the Context used to look up
     * colors.
     */
    private AutoTimerChildFragment mContext;

    public TimerAdapter(List<TimerBean> iTimerBeans, AutoTimerChildFragment iContext) {
        this.mTimerData = iTimerBeans;
        this.mContext = iContext;
    }

    @Override
    public int getViewTypeCount() {
        // This is one pool for each of the three type codes, so ListView never passes a section
        // row into content binding.
        return 3;
    }

    @Override
    public int getCount() {
        return mTimerData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A Type outside 0 and 1, for example -1, is reported as TYPE_FALSE.
        if (mTimerData.get(position).Type == SECTION_TYPE) {
            return SECTION_TYPE;
        } else if (mTimerData.get(position).Type == CONTENT_TYPE) {
            return CONTENT_TYPE;
        } else {
            return TYPE_FALSE;
        }
    }

    @Override
    public Object getItem(int position) {
        return mTimerData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id shifts when the list above it changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled convertView comes from this same type's pool, so casting its tag to the
        // matching holder holds.
        int type = getItemViewType(position);
        ContentViewHolder mContentViewHolder;
        SectionViewHolder mSectionViewHolder;

        switch (type) {
            case SECTION_TYPE:
                if (convertView == null) {
                    // A null parent is passed, so the root's layout params from the XML are
                    // dropped.
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_section, null);
                    mSectionViewHolder = new SectionViewHolder();
                    convertView.setTag(mSectionViewHolder);
                } else {
                    mSectionViewHolder = (SectionViewHolder) convertView.getTag();
                }
                break;
            case CONTENT_TYPE:
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_schedule_content, null);
                    mContentViewHolder = new ContentViewHolder();
                    mContentViewHolder.vTitleTV = convertView.findViewById(R.id.schedule_fragment_item_title_TV);
                    mContentViewHolder.vSubTitleTV = convertView.findViewById(R.id.schedule_fragment_item_subtitle_TV);
                    mContentViewHolder.vConflictIV = convertView.findViewById(R.id.schedule_fragment_item_conflict_IV);
                    convertView.setTag(mContentViewHolder);
                } else {
                    mContentViewHolder = (ContentViewHolder) convertView.getTag();
                }
                mContentViewHolder.vTitleTV.setText(mTimerData.get(position).TitleString);
                mContentViewHolder.vSubTitleTV.setText(mTimerData.get(position).SubTitleString);
                // Each branch sets all three properties, since a reused row keeps the colors and
                // icon state of its last bean. Running is tested before conflict, so a running
                // bean that also conflicts shows blue with the icon hidden.
                if (mTimerData.get(position).IsRunning) {
                    mContentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.running_color_blue));
                    mContentViewHolder.vConflictIV.setVisibility(View.GONE);
                } else if (mTimerData.get(position).IsConflict) {
                    mContentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.conflict_conflict_red));
                    mContentViewHolder.vConflictIV.setVisibility(View.VISIBLE);
                } else {
                    mContentViewHolder.vConflictIV.setVisibility(View.GONE);
                    // For example, a row last used for a running bean changes from blue at alpha
                    // 1.0 to the title color at 0.56.
                    mContentViewHolder.vSubTitleTV.setAlpha(0.56f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.content_title_color));
                }
                break;
            // TYPE_FALSE rows are neither inflated nor bound, and the incoming convertView is
            // returned unchanged.
            default:
                break;
        }

        return convertView;
    }

    private class SectionViewHolder {
        //Fill in UI object while in use for each row.
    }

    /**
     * Holds the views found at inflation, so rebinding a reused row skips the lookups.
     */
    private class ContentViewHolder {
        private TextView vTitleTV;
        private ImageView vConflictIV;
        private TextView vSubTitleTV;
    }


}
