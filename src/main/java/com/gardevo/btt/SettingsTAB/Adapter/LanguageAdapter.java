/*
 * Presents a list of LanguageBean entries as rows that show the local and English language names
 * beside a radio-button image. Each bean's IsClicked flag chooses the on or off drawable for its
 * row. Rows are inflated once and then reused through a view holder stored in the row's tag. The
 * list passed to the constructor is kept by reference, so getmLanguageData and getClickedIndex see
 * whatever the caller changes in it.
 */
package com.gardevo.btt.SettingsTAB.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Bean.LanguageBean;
import com.gardevo.btt.SettingsTAB.LanguageFragment;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends BaseAdapter {


    /**
     * The constructor replaces this empty list with its argument, so the adapter always works on
     * the caller's list.
     */
    private List<LanguageBean> mLanguageData = new ArrayList<>();
    private LanguageFragment mContext;


    public LanguageAdapter(List<LanguageBean> languageData,LanguageFragment context){
        mLanguageData = languageData;
        mContext = context;
    }


    @Override
    public int getCount() {
        return mLanguageData.size();
    }

    @Override
    public Object getItem(int position) {
        return mLanguageData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if(convertView == null){
            convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.item_language,null);
            viewHolder = new ViewHolder();
            viewHolder.vLanguageLocalTV = (TextView)convertView.findViewById(R.id.app_settings_language_item_local_name_TV);
            viewHolder.vLanguageEnglishTV = (TextView)convertView.findViewById(R.id.app_settings_language_item_english_name_TV);
            viewHolder.vRadioBtnIV = (ImageView)convertView.findViewById(R.id.app_settings_language_item_IV);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.vLanguageLocalTV.setText(mLanguageData.get(position).LanguageName);
        viewHolder.vLanguageEnglishTV.setText(mLanguageData.get(position).LanguageEnglishName);

        // The image is loaded on every bind, whether or not the row was recycled, so a reused row
        // never keeps the previous language's radio state.
        if(mLanguageData.get(position).IsClicked){
            Glide.with(mContext.getContext()).load(R.drawable.radio_button_on).into(viewHolder.vRadioBtnIV);
        }else{
            Glide.with(mContext.getContext()).load(R.drawable.radio_button_off).into(viewHolder.vRadioBtnIV);
        }

        return convertView;
    }

    private class ViewHolder{
        private TextView vLanguageLocalTV;
        private TextView vLanguageEnglishTV;
        private ImageView vRadioBtnIV;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<LanguageBean> getmLanguageData(){
        return mLanguageData;
    }

    /**
     * Scans in order and returns the first index whose IsClicked flag is set; with flags [false,
     * true, true] it returns 1. An empty list, or a list with nothing clicked, also returns 0,
     * which is the same result as when the first entry is clicked.
     */
    public int getClickedIndex(){

        for(int i = 0 ; i < mLanguageData.size() ; i++){
            if(mLanguageData.get(i).IsClicked){
                return i;
            }
        }

        return 0;
    }


}
