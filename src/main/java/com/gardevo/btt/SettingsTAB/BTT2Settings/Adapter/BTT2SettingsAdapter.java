/*
 * Supplies a ListView with settings rows built from beans, where each bean's cellType picks a
 * section divider, a label header or a title-only row. NORMAL_TYPE and CONTROLLER_TYPE produce
 * identical views: both use item_app_settings with the subtitle hidden. Each getView call inflates
 * a new view from the Context given to the constructor.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2SettingsBean;

import java.util.List;

public class BTT2SettingsAdapter extends BaseAdapter {
	private static final String TAG = "BTT2SettingsAdapter";
	private Context mContext;
    private List<BTT2SettingsBean> settingsBeanList;
    private DBHandler mDBHandler;
    

    public enum BTT2SettingsCellType{
    	SECTION_TYPE,
    	LABEL_TYPE,
    	NORMAL_TYPE,
    	CONTROLLER_TYPE
    }

	/**
	 * The list is kept by reference and read on every call, so changes to it appear the next time
	 * rows are built.
	 */
	public BTT2SettingsAdapter(Context context, List<BTT2SettingsBean> settingsBeanList) {
		mContext = context;		
		this.settingsBeanList = settingsBeanList;
	}

	@Override
	public int getCount() {
		return settingsBeanList.size();
	}

	@Override
	public Object getItem(int i) {
		return settingsBeanList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// One holder is made per call, before the switch, as a local bundle of the views found in
		// the inflated row.
		ViewHolder viewHolder = new ViewHolder();	
		BTT2SettingsCellType cellType = settingsBeanList.get(position).cellType;
		switch (cellType) {
		case SECTION_TYPE:{
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_schedule_section, parent, false);
			return view;
		}
		case LABEL_TYPE:{			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app_settings_section, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.app_settings_section_TV);
			viewHolder.vTitleText.setText(settingsBeanList.get(position).titleString);
			return convertView;
		}
		// Title only: the subtitle view in the shared layout is hidden.
		case NORMAL_TYPE:{			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			viewHolder.vTitleText.setText(settingsBeanList.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.GONE);
			return convertView;
		}
		// Renders exactly like NORMAL_TYPE; only the bean's cellType tells the two apart.
		case CONTROLLER_TYPE:{			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			viewHolder.vTitleText.setText(settingsBeanList.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.GONE);
			return convertView;
		}
		default:
			return null;
		}
	}

	public class ViewHolder{
		private TextView vTitleText;
		private TextView vSubTitleText;
		
	}
}
