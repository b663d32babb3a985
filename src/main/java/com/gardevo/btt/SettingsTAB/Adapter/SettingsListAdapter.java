/*
 * Feeds a ListView with one TextView row per SettingsBean, showing only its titleString. Rows are
 * inflated once, and recycled rows reuse the cached view through a ViewHolder tag.
 */
package com.gardevo.btt.SettingsTAB.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Bean.SettingsBean;
import com.gardevo.btt.SettingsTAB.SettingsFragment;

import java.util.List;

/**
 * Title-only rows of the settings tab root, in the app settings row layout.
 */
public class SettingsListAdapter extends BaseAdapter {

    private List<SettingsBean> mSettingsData;
    /**
     * Kept as the fragment, and getActivity() is read at each getView, so the fragment must still
     * be attached while rows are being built.
     */
    private SettingsFragment mContext;

    public SettingsListAdapter(List<SettingsBean> SettingsData, SettingsFragment context) {
        // The caller's list is kept, not copied, so changes to it appear after
        // notifyDataSetChanged.
        mSettingsData = SettingsData;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mSettingsData.size();
    }

    @Override
    public Object getItem(int position) {
        return mSettingsData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_app_settings, null);
            viewHolder = new ViewHolder();
            viewHolder.vTitleTV = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, so findViewById runs only for new rows.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.vTitleTV.setText(mSettingsData.get(position).titleString);
        return convertView;
    }

    private class ViewHolder {
        public TextView vTitleTV;
    }
}
