/*
 * Feeds a ListView from a list of AppSettingsBean rows and draws each row either as a one-line
 * section header or as a content row with a title and subtitle. getItemViewType maps each bean's
 * Type field to a view type. getView uses that type to inflate the matching layout, or to reuse a
 * recycled row through its holder, and then copies TilteText into it, plus SubText for content
 * rows. The bean list is held by reference and returned as-is by getAppSettingsData, so the
 * fragment and the adapter share one list.
 */
package com.gardevo.btt.SettingsTAB.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.AppSettingsFragment;
import com.gardevo.btt.SettingsTAB.Bean.AppSettingsBean;

import java.util.List;

public class AppSettingsAdapter extends BaseAdapter {


    /**
     * These are the view type codes returned by getItemViewType. ListView expects each code to
     * fall between 0 and getViewTypeCount() minus one, so the three codes run from zero.
     */
    public static final int APP_SETTINGS_SECTION = 0;
    public static final int APP_SETTINGS_CONTENT = 1;
    public static final int APP_SETTINGS_FALSE = 2;


    private List<AppSettingsBean> mAppSettingsData;
    private AppSettingsFragment mContext;


    public AppSettingsAdapter(List<AppSettingsBean> AppSettingsData, AppSettingsFragment context) {
        mAppSettingsData = AppSettingsData;
        mContext = context;
    }



    @Override
    public int getCount() {
        return mAppSettingsData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 gives a section row, Type 1 a content row, and any other value falls to
     * APP_SETTINGS_FALSE. For example, Types [0, 1, 1] produce a header followed by two content
     * rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (mAppSettingsData.get(position).Type == 0) {
            return APP_SETTINGS_SECTION;
        } else if (mAppSettingsData.get(position).Type == 1) {
            return APP_SETTINGS_CONTENT;
        } else {
            return APP_SETTINGS_FALSE;
        }
    }

    /**
     * This must equal the number of distinct type codes above, because ListView keeps a separate
     * recycle pool for each view type.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return mAppSettingsData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SectionViewHolder sectionViewHolder = null;
        ContentViewHolder contentViewHolder = null;

        // ListView only passes back a convertView of the same view type, so the getTag cast in
        // each branch finds the holder class that the branch itself created.
        int type = getItemViewType(position);

        switch (type) {
            case APP_SETTINGS_SECTION: {
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_app_settings_section, null);
                    sectionViewHolder = new SectionViewHolder();
                    sectionViewHolder.vSectionTV = (TextView) convertView.findViewById(R.id.app_settings_section_TV);
                    convertView.setTag(sectionViewHolder);
                } else {
                    sectionViewHolder = (SectionViewHolder) convertView.getTag();
                }

                sectionViewHolder.vSectionTV.setText(mAppSettingsData.get(position).TilteText);
                break;
            }
            case APP_SETTINGS_CONTENT: {

                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_app_settings,null);
                    contentViewHolder = new ContentViewHolder();
                    contentViewHolder.vSubTitleTV = (TextView)convertView.findViewById(R.id.item_app_settings_sub_TV);
                    contentViewHolder.vTitleTV = (TextView)convertView.findViewById(R.id.item_app_settings_TV);
                    convertView.setTag(contentViewHolder);
                }else{
                    contentViewHolder = (ContentViewHolder)convertView.getTag();
                }

                contentViewHolder.vTitleTV.setText(mAppSettingsData.get(position).TilteText);
                contentViewHolder.vSubTitleTV.setText(mAppSettingsData.get(position).SubText);

                break;
            }
            default:
                break;
        }


        return convertView;
    }

    /**
     * Caches the looked-up child views on the row through setTag, so a recycled row skips
     * findViewById.
     */
    private class SectionViewHolder {
        public TextView vSectionTV;
    }

    private class ContentViewHolder{
        public TextView vTitleTV;
        public TextView vSubTitleTV;

    }

    /**
     * Returns the adapter's own list, not a copy, so any change made through it affects what the
     * adapter shows.
     */
    public List<AppSettingsBean> getAppSettingsData(){
        return mAppSettingsData;
    }


}
