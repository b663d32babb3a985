/*
 * Builds the rows of a controller settings list from beans, picking one of seven layouts by each
 * bean's cellType: section divider, label header, title with subtitle, toggle, photo row,
 * controller row and coloured text button. The adapter holds BTT2ControllerSettingsFragment rather
 * than a plain Context. It uses the fragment's context for inflation and its resources for
 * colours. When a toggle flips, it calls back into the fragment's OnCheckedChange. The bean list
 * is read live on each getView call.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter;

import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.BTT2Settings.BTT2ControllerSettingsFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2ControllerSettingsBean;

import java.util.List;

public class BTT2ControllerSettingsAdapter extends BaseAdapter {
	/**
	 * Held as the fragment; getContext() is called on it at every inflate, so rows can only be
	 * built while the fragment has a context.
	 */
	private BTT2ControllerSettingsFragment mContext;
    private List<BTT2ControllerSettingsBean> controllerSettingsBeanList;

    public enum ControllerSettingsCellType{
    	SECTION_TYPE,
    	CONTROLLER_TYPE,
    	LABEL_TYPE,
    	NORMAL_TYPE,
    	SWITCH_TYPE,
    	NORMAL_PHOTO_TYPE,
		BUTTON_TYPE
    }

	public BTT2ControllerSettingsAdapter(BTT2ControllerSettingsFragment context, List<BTT2ControllerSettingsBean> controllerSettingsBeanList) {
		mContext = context;		
		this.controllerSettingsBeanList = controllerSettingsBeanList;
	}

	@Override
	public int getCount() {
		return controllerSettingsBeanList.size();
	}

	@Override
	public Object getItem(int i) {
		return controllerSettingsBeanList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ControllerSettingsCellType cellType = controllerSettingsBeanList.get(position).cellType;
		switch (cellType) {
		case SECTION_TYPE:{
			View view = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_schedule_section, parent, false);
			return view;
		}
		case LABEL_TYPE:{
			ViewHolder viewHolder = new ViewHolder();		
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_app_settings_section, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.app_settings_section_TV);
			viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
			return convertView;
		}
		case NORMAL_TYPE:{
			ViewHolder viewHolder = new ViewHolder();		
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			// The shared item_app_settings layout also contains a switch; NORMAL rows hide it and
			// show the title with a visible subtitle.
			viewHolder.vSwitech = (Switch) convertView.findViewById(R.id.item_app_settings_switch);
			viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.VISIBLE);
			viewHolder.vSubTitleText.setText(controllerSettingsBeanList.get(position).SubtitleString);
			viewHolder.vSwitech.setVisibility(View.GONE);
			return convertView;
		}
		case NORMAL_PHOTO_TYPE:
		{
			ControllerViewHolder viewHolder = new ControllerViewHolder();
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_btt2_station_with_photo, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_title_tv);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_subtitle_tv);
			viewHolder.vSingleTitleText = (TextView) convertView.findViewById(R.id.item_single_title_tv);
			viewHolder.vSignal = (ImageView)convertView.findViewById(R.id.item_photo_iv);
			viewHolder.vRightTitleText = (TextView)convertView.findViewById(R.id.item_right_title_tv);
			viewHolder.image_mask = (CardView) convertView.findViewById(R.id.image_mask);
			// With no zone_image the whole CardView mask is hidden, so no empty frame is left;
			// otherwise the bitmap is shown inside it.
			if(controllerSettingsBeanList.get(position).zone_image == null)
				viewHolder.image_mask.setVisibility(View.GONE);
			else
			{
				viewHolder.image_mask.setVisibility(View.VISIBLE);
				viewHolder.vSignal.setImageBitmap(controllerSettingsBeanList.get(position).zone_image);
			}
			// An empty titleString switches to single-line mode: e.g. a title of "" with subtitle
			// "Gate" shows only "Gate" in the single text view, while a non-empty title shows both
			// lines. titleString must be non-null, or equals throws.
			if(controllerSettingsBeanList.get(position).titleString.equals(""))
			{
				viewHolder.vSingleTitleText.setVisibility(View.VISIBLE);
				viewHolder.vTitleText.setVisibility(View.GONE);
				viewHolder.vSubTitleText.setVisibility(View.GONE);
				viewHolder.vSingleTitleText.setText(controllerSettingsBeanList.get(position).SubtitleString);
			}
			else
			{
				viewHolder.vSingleTitleText.setVisibility(View.GONE);
				viewHolder.vTitleText.setVisibility(View.VISIBLE);
				viewHolder.vSubTitleText.setVisibility(View.VISIBLE);
				viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
				viewHolder.vSubTitleText.setText(controllerSettingsBeanList.get(position).SubtitleString);
			}
			// The right-hand text is set in both modes.
			viewHolder.vRightTitleText.setText(controllerSettingsBeanList.get(position).rightString);
			return convertView;
		}
		case SWITCH_TYPE:{
			ViewHolder viewHolder = new ViewHolder();		
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_app_settings, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.item_app_settings_sub_TV);
			viewHolder.vSwitech = (Switch) convertView.findViewById(R.id.item_app_settings_switch);
			viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
			viewHolder.vSubTitleText.setVisibility(View.GONE);
			viewHolder.vSwitech.setVisibility(View.VISIBLE);
			// The checked state is set before the listener is attached, so restoring isOn does not
			// call back into the fragment.
			viewHolder.vSwitech.setChecked(controllerSettingsBeanList.get(position).isOn);
			viewHolder.vSwitech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the new state is passed to the fragment, not the row position.
					mContext.OnCheckedChange(isChecked);
				}
			});
			return convertView;
		}
		// Controller rows use their own layout and fill only title and subtitle; the holder's
		// photo fields stay unset.
		case CONTROLLER_TYPE:{
			ControllerViewHolder viewHolder = new ControllerViewHolder();
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_controller_setting, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.controller_title_TV);
			viewHolder.vSubTitleText = (TextView) convertView.findViewById(R.id.controller_subtitle_TV);
			viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
			viewHolder.vSubTitleText.setText(controllerSettingsBeanList.get(position).SubtitleString);
			return convertView;
		}
		case BUTTON_TYPE:{
			ViewHolder viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.item_btt2_text_button, parent, false);
			viewHolder.vTitleText = (TextView) convertView.findViewById(R.id.main_text_tv);
			viewHolder.vTitleText.setText(controllerSettingsBeanList.get(position).titleString);
			// isOn picks the text colour: passcode_remind_disable when true, conflict_conflict_red
			// when false, both looked up through the fragment's resources.
			if(controllerSettingsBeanList.get(position).isOn)
				viewHolder.vTitleText.setTextColor(mContext.getResources().getColor(R.color.passcode_remind_disable));
			else
				viewHolder.vTitleText.setTextColor(mContext.getResources().getColor(R.color.conflict_conflict_red));
			return convertView;
		}
		default:
			return null;
		}
	}

	/**
	 * Holder for the label, normal and switch rows; it is filled anew in each call.
	 */
	public class ViewHolder{
		private TextView vTitleText;
		private TextView vSubTitleText;
		private Switch vSwitech;
	}

	/**
	 * Holder shared by the photo and controller rows; each case fills only the fields its own
	 * layout has.
	 */
	public class ControllerViewHolder{
		private TextView vTitleText;
		private TextView vSubTitleText;
		private ImageView vBattery;
		private CardView image_mask;
		private ImageView vSignal;
		private TextView vSingleTitleText;
		private TextView vRightTitleText;
	}
}
