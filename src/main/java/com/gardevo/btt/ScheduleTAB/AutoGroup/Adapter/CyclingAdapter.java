/*
 * Turns a list of CyclingBean rows into list rows for a ListView, using one layout for section
 * rows and another for content rows. The list is stored without copying, so changes made to it
 * elsewhere appear on the next redraw. getItemViewType reads each bean's Type. getView uses that
 * type to inflate a new row or reuse an old one, and fills it through a view holder kept in the
 * row's tag. A content row shows a title, a subtitle, and a running, conflict or idle look.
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
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoCyclingChildFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.Bean.CyclingBean;

import java.util.ArrayList;
import java.util.List;

public class CyclingAdapter extends BaseAdapter {
    /**
     * These codes match the values of CyclingBean.Type and also serve as view-type ids, so each
     * must stay between 0 and getViewTypeCount() minus 1.
     */
    public static final int SECTION_TYPE = 0;
    public static final int CONTENT_TYPE = 1;
    public static final int TYPE_FALSE = 2;
    private List<CyclingBean> mCyclingData = new ArrayList<>();
    /**
     * The fragment supplies the Activity used to inflate rows and the Context used to resolve
     * colors.
     */
    private AutoCyclingChildFragment mContext;

    public CyclingAdapter(List<CyclingBean> iCyclingData, AutoCyclingChildFragment iContext) {
        this.mCyclingData = iCyclingData;
        this.mContext = iContext;
    }

    @Override
    public int getViewTypeCount() {
        // Three matches SECTION_TYPE, CONTENT_TYPE and TYPE_FALSE, and ListView keeps a separate
        // recycle pool for each.
        return 3;
    }

    @Override
    public int getCount() {
        return mCyclingData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any Type other than 0 or 1, for example 5, maps to TYPE_FALSE.
        if (mCyclingData.get(position).Type == SECTION_TYPE) {
            return SECTION_TYPE;
        } else if (mCyclingData.get(position).Type == CONTENT_TYPE) {
            return CONTENT_TYPE;
        } else {
            return TYPE_FALSE;
        }
    }

    @Override
    public Object getItem(int position) {
        return mCyclingData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back a convertView only from the same type's pool, so the tag casts below
        // match the holder kind.
        int type = getItemViewType(position);
        ContentViewHolder mContentViewHolder;
        SectionViewHolder mSectionViewHolder;

        switch (type) {
            case SECTION_TYPE:
                if (convertView == null) {
                    // Inflating with a null parent means the layout root's own layout params are
                    // not applied.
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
                mContentViewHolder.vTitleTV.setText(mCyclingData.get(position).TitleString);
                mContentViewHolder.vSubTitleTV.setText(mCyclingData.get(position).SubTitleString);
                // Every branch sets alpha, color and icon visibility, because a recycled row still
                // carries the look of the bean it showed before. IsRunning is checked first, so a
                // bean with both flags true is drawn blue with no conflict icon.
                if (mCyclingData.get(position).IsRunning) {
                    mContentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.running_color_blue));
                    mContentViewHolder.vConflictIV.setVisibility(View.GONE);
                } else if (mCyclingData.get(position).IsConflict) {
                    mContentViewHolder.vSubTitleTV.setAlpha(1.0f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.conflict_conflict_red));
                    mContentViewHolder.vConflictIV.setVisibility(View.VISIBLE);
                } else {
                    mContentViewHolder.vConflictIV.setVisibility(View.GONE);
                    // For example, a row reused from a conflict bean goes from red at full alpha
                    // with the icon shown to the title color at 0.56 alpha with the icon gone.
                    mContentViewHolder.vSubTitleTV.setAlpha(0.56f);
                    mContentViewHolder.vSubTitleTV.setTextColor(ContextCompat.getColor(mContext.getContext(), R.color.content_title_color));
                }
                break;
            // A TYPE_FALSE row gets no binding, and whatever convertView came in is returned as it
            // is.
            default:
                break;
        }

        return convertView;
    }

    private class SectionViewHolder {
    }

    /**
     * Holds the three views found at inflation, so rebinding a reused row skips findViewById.
     */
    private class ContentViewHolder {
        private TextView vTitleTV;
        private ImageView vConflictIV;
        private TextView vSubTitleTV;
    }
}
