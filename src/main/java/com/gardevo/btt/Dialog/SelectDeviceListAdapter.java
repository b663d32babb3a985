/*
 * A list adapter that shows one row per ModelBean, labelled with the device nickname when it has
 * one and otherwise its local name. Rows are recycled through a view holder kept in each view's
 * tag. Every bind hides the bottom line, clears the second text and fixes the row height at 80 dp.
 * The adapter reads the caller's list directly, so later changes to that list show up in getCount
 * and getView.
 */
package com.gardevo.btt.Dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceListAdapter extends BaseAdapter {
    private class AvailableViewHolder {
        private RelativeLayout vItemRL;
        private TextView vDeviceNameTV;
        private TextView vDeviceNicknameTV;
        private View vBottomLine;
    } // AvailableViewHolder
    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    List<ModelBean> mModelData = new ArrayList<>();

    public SelectDeviceListAdapter(Context context, List<ModelBean> list) {
        this.mContext = context;
        this.mModelData = list;
    }

    @Override
    public int getCount() {
        return this.mModelData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mModelData.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final AvailableViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the tag skips the findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_available, null);
            viewHolder = new AvailableViewHolder();
            viewHolder.vItemRL = view.findViewById(R.id.my_btts_item_RL);
            viewHolder.vDeviceNameTV = view.findViewById(R.id.my_btts_item_TV);
            viewHolder.vDeviceNicknameTV = view.findViewById(R.id.my_btts_item_nickname_TV);
            viewHolder.vBottomLine = view.findViewById(R.id.bottom_line_view_v);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AvailableViewHolder) view.getTag();
        }

        // A recycled row may keep another item's state, so visibility and texts are set again on
        // every bind.
        viewHolder.vBottomLine.setVisibility(View.GONE);
        viewHolder.vDeviceNicknameTV.setVisibility(View.VISIBLE);

        // An empty nickname selects the local name. The second text view is cleared in both
        // branches.
        if (mModelData.get(position).Device.getBTTNickname(mContext).equals("")) {
            viewHolder.vDeviceNameTV.setText(mModelData.get(position).Device.getLocalName());
            viewHolder.vDeviceNicknameTV.setText("");
        } else {
            viewHolder.vDeviceNameTV.setText(mModelData.get(position).Device.getBTTNickname(mContext));
            viewHolder.vDeviceNicknameTV.setText("");
        }

        ViewGroup.LayoutParams params = viewHolder.vItemRL.getLayoutParams();

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The height is fixed in dp and converted for the screen, e.g. 80 dp at densityDpi 480
        // gives 240 px.
        params.height = dpToPx(80);

        viewHolder.vItemRL.setLayoutParams(params);

        return view;
    }
    /**
     * Scales by densityDpi / 160, e.g. 80 dp at densityDpi 320 gives 160 px.
     */
    public int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().densityDpi;
        return Math.round((float)dp * (density / 160.0f));
    }
}
