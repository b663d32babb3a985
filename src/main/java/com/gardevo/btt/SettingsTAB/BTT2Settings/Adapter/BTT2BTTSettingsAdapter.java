/*
 * Feeds a ListView with settings rows built from a list of beans, choosing a layout by each bean's
 * cellType: a blank section divider, a read-only text row, a free-text row, or a numeric passcode
 * row. Editable rows write each change back into their bean's subtitleString, so the list given to
 * the constructor also holds the form's current values. The caller reads those values back through
 * getBttSettingsBeanList. Each getView call inflates a fresh row and attaches a fresh TextWatcher
 * to it.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2BTTSettingsBean;

import java.util.List;

public class BTT2BTTSettingsAdapter extends BaseAdapter {
	private Context mContext;
    private List<BTT2BTTSettingsBean> bttSettingsBeanList;

    /**
     * Row kinds a bean can ask for; getView switches on this value to pick the layout, the input
     * rules and which extra widgets are shown.
     */
    public enum BTTSettingsCellType{
    	SECTION_TYPE,
    	TEXT_TYPE,
    	EDIT_TEXT_TYPE,
    	PASSCODE_TYPE
    }

	/**
	 * The list is stored by reference, so the TextWatchers below change the caller's own beans.
	 */
	public BTT2BTTSettingsAdapter(Context context, List<BTT2BTTSettingsBean> bttSettingsBeanList) {
		mContext = context;
		this.bttSettingsBeanList = bttSettingsBeanList;
	}

	/**
	 * Returns the same list the adapter edits, so after user input it holds whatever was typed
	 * into each editable row's subtitleString.
	 */
	public List<BTT2BTTSettingsBean> getBttSettingsBeanList() { return this.bttSettingsBeanList; }

	@Override
	public int getCount() {
		return bttSettingsBeanList.size();
	}

	@Override
	public BTT2BTTSettingsBean getItem(int i) {
		return bttSettingsBeanList.get(i);
	}

	/**
	 * Ids are simply the row positions.
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the bean's cellType decides the row; a null cellType would throw when the switch
		// reads it.
		BTTSettingsCellType cellType = bttSettingsBeanList.get(position).cellType;
		switch (cellType) {
		case SECTION_TYPE:{
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_white_section, parent, false);
			return view;
		}
		case TEXT_TYPE:{
			EditTextViewHolder viewHolder = new EditTextViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_btt2_btt_settings_edit, parent, false);
			viewHolder.vTitleText = (TextView)convertView.findViewById(R.id.btt_settings_title_TV);
			viewHolder.vEdit = (EditText)convertView.findViewById(R.id.btt_settings_edit_ET);
			viewHolder.vDescriptionText = (TextView)convertView.findViewById(R.id.btt_settings_characters_max_TV);
			viewHolder.vEyeBtn = (ImageView)convertView.findViewById(R.id.btt_settings_show_eye_IV);
			viewHolder.vDisableBtn = (TextView)convertView.findViewById(R.id.btt_settings_disable_TV);
			viewHolder.vTitleText.setText(bttSettingsBeanList.get(position).titleString);
			viewHolder.vEdit.setText(bttSettingsBeanList.get(position).subtitleString);
			// With no key listener the keyboard cannot change the field, so TEXT_TYPE rows show
			// subtitleString as a read-only value in the same edit layout.
			viewHolder.vEdit.setKeyListener(null);
			// The shared layout also carries description, disable and eye widgets; read-only rows
			// hide all three.
			viewHolder.vDescriptionText.setVisibility(View.GONE);
			viewHolder.vDisableBtn.setVisibility(View.GONE);
			viewHolder.vEyeBtn.setVisibility(View.GONE);
			return convertView;
		}
		case EDIT_TEXT_TYPE:{
			EditTextViewHolder viewHolder = new EditTextViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_btt2_btt_settings_edit, parent, false);
			viewHolder.vTitleText = (TextView)convertView.findViewById(R.id.btt_settings_title_TV);
			viewHolder.vEdit = (EditText)convertView.findViewById(R.id.btt_settings_edit_ET);
			viewHolder.vDescriptionText = (TextView)convertView.findViewById(R.id.btt_settings_characters_max_TV);
			viewHolder.vEyeBtn = (ImageView)convertView.findViewById(R.id.btt_settings_show_eye_IV);
			viewHolder.vDisableBtn = (TextView)convertView.findViewById(R.id.btt_settings_disable_TV);
			viewHolder.vTitleText.setText(bttSettingsBeanList.get(position).titleString);
			viewHolder.vEdit.setHint(bttSettingsBeanList.get(position).hintString);
			viewHolder.vEdit.setText(bttSettingsBeanList.get(position).subtitleString);
			viewHolder.vEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			// setFilters replaces any filters from the layout; input stops at 16 characters, e.g.
			// a 20-character paste keeps only its first 16.
			viewHolder.vEdit.setFilters(new InputFilter[]{
	                new InputFilter.LengthFilter(16)
	        });
			// Added after setText, so the initial fill does not fire it; after that, each change
			// stores the field's full current text into the bean at this row's position.
			viewHolder.vEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					bttSettingsBeanList.get(position).subtitleString = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			viewHolder.vDescriptionText.setVisibility(View.VISIBLE);
			viewHolder.vDescriptionText.setText(bttSettingsBeanList.get(position).descriptionString);
			viewHolder.vDisableBtn.setVisibility(View.GONE);
			viewHolder.vEyeBtn.setVisibility(View.GONE);
			return convertView;
		}
		case PASSCODE_TYPE:{
			EditTextViewHolder viewHolder = new EditTextViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_btt2_btt_settings_edit, parent, false);
			viewHolder.vTitleText = (TextView)convertView.findViewById(R.id.btt_settings_title_TV);
			viewHolder.vEdit = (EditText)convertView.findViewById(R.id.btt_settings_edit_ET);
			viewHolder.vDescriptionText = (TextView)convertView.findViewById(R.id.btt_settings_characters_max_TV);
			viewHolder.vEyeBtn = (ImageView)convertView.findViewById(R.id.btt_settings_show_eye_IV);
			viewHolder.vDisableBtn = (TextView)convertView.findViewById(R.id.btt_settings_disable_TV);
			viewHolder.vTitleText.setText(bttSettingsBeanList.get(position).titleString);
			viewHolder.vEdit.setHint(bttSettingsBeanList.get(position).hintString);
			viewHolder.vEdit.setText(bttSettingsBeanList.get(position).subtitleString);
			// Numeric keyboard with masked digits; together with the 4-character filter the
			// passcode holds at most four digits, e.g. typing 12345 leaves 1234.
			viewHolder.vEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD|InputType.TYPE_CLASS_NUMBER);
			viewHolder.vEdit.setFilters(new InputFilter[]{
	                new InputFilter.LengthFilter(4)
	        });
			// Same write-back as the text row, so the bean holds the passcode exactly as typed,
			// which may be fewer than four digits or empty.
			viewHolder.vEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					bttSettingsBeanList.get(position).subtitleString = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			viewHolder.vDescriptionText.setVisibility(View.VISIBLE);
			viewHolder.vDescriptionText.setText(bttSettingsBeanList.get(position).descriptionString);
			// Only passcode rows show the eye and disable widgets; no click listeners are set on
			// them in this method.
			viewHolder.vDisableBtn.setVisibility(View.VISIBLE);
			viewHolder.vEyeBtn.setVisibility(View.VISIBLE);
			return convertView;
		}
		default:
			return null;
		}
	}

	public class TextViewHolder{
		private TextView vTitleText;
		private TextView vSubTitleText;
	}

	/**
	 * Bundles the widgets of the shared edit layout; it is filled anew in each getView call and is
	 * not stored on the view.
	 */
	public class EditTextViewHolder{
		private TextView vTitleText;
		private EditText vEdit;
		private TextView vDescriptionText;
		private ImageView vEyeBtn;
		private TextView vDisableBtn;
	}
}
