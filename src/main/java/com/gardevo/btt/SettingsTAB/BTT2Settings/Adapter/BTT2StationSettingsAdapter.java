/*
 * Builds the rows of one station's settings screen: a section divider, a zone photo loaded from
 * the database, title-with-subtitle rows and toggle rows. The photo comes from DBHandler, using
 * the zone number and address held in the first bean of the list. Toggles report their new state
 * to BTT2StationSettingsFragment through OnCheckedChange. The fragment also supplies the context
 * for every inflation and database call.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.BTT2StationSettingsFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2StationSettingsBean;

import java.util.List;

public class BTT2StationSettingsAdapter extends BaseAdapter {
	private BTT2StationSettingsFragment mContext;
    private List<BTT2StationSettingsBean> stationSettingsBeans;

    public BTT2StationSettingsAdapter(BTT2StationSettingsFragment context, List<BTT2StationSettingsBean> stationSettingsBeans) {
		mContext = context;		
		this.stationSettingsBeans = stationSettingsBeans;
	}

	@Override
	public int getCount() {
		return stationSettingsBeans.size();
	}

	@Override
	public Object getItem(int i) {
		return stationSettingsBeans.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StationSettingsCellType cellType = stationSettingsBeans.get(position).cellType;
		switch (cellType) {
		case SECTION_TYPE:{
			View view = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_white_section, parent, false);
			return view;
		}
		case PHOTO_TYPE:{
			ViewHolder viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_station_photo, parent, false);
			viewHolder.vStationPhoto = (ImageView)convertView.findViewById(R.id.station_photo_iv);
			Bitmap bitmap = null;
			// zone_num and address are read from the bean at index 0, not at position, so the
			// photo row shows the first bean's station wherever it sits; zone_num 0 loads the
			// zone-1 image, any other value the zone-2 image.
			if(stationSettingsBeans.get(0).zone_num == 0)
				bitmap = DBHandler.Instance().getZone1Image(mContext.getContext(), stationSettingsBeans.get(0).address);
			else
				bitmap = DBHandler.Instance().getZone2Image(mContext.getContext(), stationSettingsBeans.get(0).address);
			// A null bitmap leaves the layout's own image in place.
			if(bitmap != null)
				viewHolder.vStationPhoto.setImageBitmap(bitmap);
			return convertView;
		}
		case NORMAL_TYPE:{
			ViewHolder viewHolder = new ViewHolder();		
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			viewHolder.vSwitech = (Switch) convertView.findViewById(R.id.item_app_settings_switch);
			viewHolder.vTitleText.setText(stationSettingsBeans.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.VISIBLE);
			viewHolder.vSubTitleText.setText(stationSettingsBeans.get(position).subtitleString);
			// Normal rows use the toggle layout with the switch hidden and the subtitle shown.
			viewHolder.vSwitech.setVisibility(View.GONE);
			return convertView;
		}
		case SWITCH_TYPE:{
			ViewHolder viewHolder = new ViewHolder();		
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			viewHolder.vSwitech = (Switch) convertView.findViewById(R.id.item_app_settings_switch);
			viewHolder.vTitleText.setText(stationSettingsBeans.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.GONE);
			viewHolder.vSwitech.setVisibility(View.VISIBLE);
			// Set before the listener is attached, so the initial state does not call the
			// fragment.
			viewHolder.vSwitech.setChecked(stationSettingsBeans.get(position).isOn);
			viewHolder.vSwitech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the new checked state is passed; the fragment is not told which row
					// changed.
					mContext.OnCheckedChange(isChecked);
				}
			});
			return convertView;
		}
		default:
			return null;
		}
	}

	/**
	 * Holder for the views found in each row; each case fills only the fields its layout has, and
	 * the holder is not kept after the call.
	 */
	public class ViewHolder{
		private TextView vTitleText;
		private TextView vSubTitleText;
		private Switch vSwitech;
		private ImageView vStationPhoto;
	}

	/**
	 * Row kinds matched in getView; PHOTO_TYPE rows take their data from the list's first bean
	 * rather than their own.
	 */
	public enum StationSettingsCellType{
    	SECTION_TYPE,
    	PHOTO_TYPE,
    	NORMAL_TYPE,
    	SWITCH_TYPE
    }
}
