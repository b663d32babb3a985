/*
 * Shows hour, minute and AM/PM wheel pickers for the first cycling start time, preset from the
 * values given to newInstance. Clicks and wheel touches post message codes to a static Handler,
 * which calls back into the fragment from its queue. On save, the fragment stores the wheel
 * indices and converts a 12-hour choice to 24-hour. When the back stack holds at least two
 * entries, it also reads the end time from the fragment tagged "cycling_end_time1", queues both
 * times on the shared CommandHandler and posts a send to the first connected device.
 * getPickViewData lets another fragment read the current wheel selection the same way.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.AutoGroup.AutoCyclingChildFragment;
import com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface.PickViewDataGetter;
import com.gardevo.btt.StringListOfPickView.PickViewList;
import com.gardevo.btt.TranslateUtil;
import com.gardevo.btt.loopview.LoopView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CyclingStartTimeOneFragment extends Fragment implements View.OnClickListener , PickViewDataGetter{
	public static final String TAG = CyclingStartTimeOneFragment.class.getSimpleName();
	private static final boolean DEBUG = true;

	private static final String HOURS_TAG = "Hours";
	private static final String MINUTE_TAG = "Minute";
	private static final String AMPM_TAG = "AmPm";
	/**
	 * Wheel index used for all three pickers when the fragment was created without arguments.
	 */
	private static final int DEFAULT_TIME_VALUE = 0;

	public static final int BACK_CLICKED = 1;
	public static final int SAVE_CLICKED = 2;

	/**
	 * Posted from the wheel touch listener when a wheel no longer matches the stored TimeData
	 * value; the handler then enables the save button.
	 */
	public static final int LOOP_VIEW_COULD_SAVE = 11;

	private ImageView vBackIV;
	private TextView vTitleTV;
	private LoopView vMaskLV;
	private LoopView vHourLV;
	private LoopView vMinuteLV;
	private LoopView vAmPmLV;
	private ImageView vSaveBtnIV;

	//-------------------------- initialize --------------------------//
	private HashMap<String, Integer> TimeData = new HashMap<>();
	/**
	 * Built in a field initializer, so it is bound to the looper of the thread that constructs the
	 * fragment. Click handling, touch handling and command progress all share it.
	 */
	private UIHandler mUIHandler = new UIHandler(this);

	private DBHandler mDBHandler;
	private CommandHandler mCommandHandler;
	private BLEDevice CurrentDevice;
	private DeviceHandler mDeviceHandler;

	/**
	 * Static, and holds the fragment only through a WeakReference, so queued messages do not keep
	 * the fragment alive. If the fragment has been collected, each message is dropped.
	 */
	private static class UIHandler extends Handler {
		private WeakReference<CyclingStartTimeOneFragment> mFragment;

		UIHandler(CyclingStartTimeOneFragment fragment){
			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CyclingStartTimeOneFragment fragment = mFragment.get();
			if(fragment == null){
				return;
			}
			if(DEBUG) Log.e(TAG, "STATE:" + msg.what);
			switch (msg.what){
				case BACK_CLICKED:
					fragment.BackToLastFragment();
					break;
				case SAVE_CLICKED:
					fragment.SaveClickedEvent();
					break;
				case LOOP_VIEW_COULD_SAVE:
					fragment.SaveBtnTurnBlue();
					break;
				case 8987:
					// BLE command completed: continue with the next queued command
					CommandAction CA = (CommandAction) msg.obj;
					// The same handler is passed here as in SendCommand, so every step of the
					// command sequence goes through this fragment's handler.
					fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
					break;
			}
		}
	}

	/**
	 * Defaults to the 12-hour list. DeclareUI swaps in a 0–23 list before binding when the 24-hour
	 * format flag is set.
	 */
	private List<String> HourList = PickViewList.SetTime(false, 12);
	private List<String> MinuteList = PickViewList.SetTimeWithTwoValue(true, 59);
	private List<String> AmPmList = PickViewList.SetAmPm();

	/**
	 * The hour is expected one higher than its wheel index, because onCreate subtracts one. Minute
	 * and am_pm are used as wheel indices directly.
	 */
	public static CyclingStartTimeOneFragment newInstance(int hour, int minute, int am_pm){
		CyclingStartTimeOneFragment fragment = new CyclingStartTimeOneFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(HOURS_TAG, hour);
		bundle.putInt(MINUTE_TAG, minute);
		bundle.putInt(AMPM_TAG, am_pm);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Converts the argument into a wheel index. For example, newInstance(7, 30, 1) stores
			// hour 6, minute 30 and am_pm 1, which become the initial wheel positions.
			int hour = getArguments().getInt(HOURS_TAG) - 1;
			int minute = getArguments().getInt(MINUTE_TAG);
			int am_pm = getArguments().getInt(AMPM_TAG);

			TimeData.put(HOURS_TAG, hour);
			TimeData.put(MINUTE_TAG, minute);
			TimeData.put(AMPM_TAG, am_pm);
		}else {
			if(DEBUG) Log.e(TAG, "onCreate: Arguments are null");
			TimeData.put(HOURS_TAG, DEFAULT_TIME_VALUE);
			TimeData.put(MINUTE_TAG, DEFAULT_TIME_VALUE);
			TimeData.put(AMPM_TAG, DEFAULT_TIME_VALUE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root_view = inflater.inflate(R.layout.pickview_am_pm_type_without_off, container, false);
		//---------------------- Initial ------------------------//
		mCommandHandler = CommandHandler.Instance();
		mDeviceHandler = DeviceHandler.instance();
		mDBHandler = DBHandler.Instance();
		// With no connected device, the inflated layout is returned without initUI. No listeners
		// are attached and the view fields stay unset, so the screen has nothing wired to it.
		if(mDeviceHandler.getConnectedDevices().size() == 0){
			return root_view;
		}else {
			// The first connected device is the one later passed to startActions when sending.
			CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
		}

		initUI(root_view);

		return root_view;
	}

	@Override
	public void onAttach(Context context) {super.onAttach(context);}

	@Override
	public void onDetach() {super.onDetach();}

	@Override
	public void onClick(View v) {
		// Both branches only post a message, so the actual save or back work runs later from the
		// handler queue, not inside the click callback.
		switch (v.getId()){
			case R.id.am_pm_type_without_off_Btn:
				if(DEBUG) Log.e(TAG, "Save Clicked");
				mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
				break;
			case R.id.am_pm_type_without_off_go_back_IV:
				if(DEBUG) Log.e(TAG, "BACK Clicked");
				mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
				break;
		}
	}

	//------------------------ UI -----------------------//
	private void DeclareUI(View rootView) {
		vTitleTV = rootView.findViewById(R.id.am_pm_type_without_off_head_TV);
		if(getActivity() != null) vTitleTV.setText(getString(R.string.start_time_1));

		vSaveBtnIV = rootView.findViewById(R.id.am_pm_type_without_off_Btn);
		vSaveBtnIV.setOnClickListener(this);
		// The button starts out disabled, but initUI enables it straight after this method
		// returns.
		vSaveBtnIV.setClickable(false);

		vBackIV = rootView.findViewById(R.id.am_pm_type_without_off_go_back_IV);
		vBackIV.setOnClickListener(this);

		vMaskLV = rootView.findViewById(R.id.am_pm_type_without_off_time_picker_mask_LV);
		vMaskLV.setItems();

		vHourLV = rootView.findViewById(R.id.am_pm_type_without_off_time_picker_hour_LV);
		// The list must be replaced before setItems. The matching AM/PM wheel is hidden below,
		// although its selection is still read on save.
		if(AutoCyclingChildFragment.is24FormatType) HourList = PickViewList.SetTime(true,23);
		vHourLV.setItems(HourList);
		vHourLV.setIsAddLabel(false);
		vHourLV.setTextSize(20);
		// The position comes from TimeData as filled in onCreate, so it is a zero-based index into
		// the hour list.
		vHourLV.setInitPosition(TimeData.get(HOURS_TAG));
		vHourLV.setOnItemTouchListener(mItemTouchListener);

		vMinuteLV = rootView.findViewById(R.id.am_pm_type_without_off_time_picker_minute_LV);
		vMinuteLV.setItems(MinuteList);
		vMinuteLV.setIsAddLabel(false);
		vMinuteLV.setTextSize(20);
		vMinuteLV.setInitPosition(TimeData.get(MINUTE_TAG));
		vMinuteLV.setOnItemTouchListener(mItemTouchListener);

		vAmPmLV = rootView.findViewById(R.id.am_pm_type_without_off_time_picker_am_pm_LV);
		if(AutoCyclingChildFragment.is24FormatType) vAmPmLV.setVisibility(View.GONE);
		vAmPmLV.setItems(AmPmList);
		vAmPmLV.setTextSize(20);
		vAmPmLV.setIsSetValueToLeft(true);
		// AM/PM is a two-state choice, so this wheel does not wrap around like the hour and minute
		// wheels.
		vAmPmLV.setLoop(false);
		vAmPmLV.setIsAddLabel(false);
		vAmPmLV.setInitPosition(TimeData.get(AMPM_TAG));
		vAmPmLV.setOnItemTouchListener(mItemTouchListener);
	}

	/**
	 * DeclareUI has to run first, because SaveBtnTurnBlue uses vSaveBtnIV, which DeclareUI
	 * assigns.
	 */
	private void initUI(View rootView) {
		DeclareUI(rootView);
		SaveBtnTurnBlue();
	}


	//------------------ UI Could Change Touch Listener -------------------//

	/** when touch called uiHandel message **/
	private LoopView.itemTouchListener mItemTouchListener = new LoopView.itemTouchListener() {
		@Override
		public void onItemTouch() {
			// Each of the three wheels is checked on its own. One touch can therefore post up to
			// three LOOP_VIEW_COULD_SAVE messages, and each one simply enables the save button
			// again.
			if(TimeData.get(HOURS_TAG) != vHourLV.getSelectedItem()){
				if(DEBUG) Log.e(TAG, "onItemTouch: Hour On Touch");
				mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
			}else {
				if(DEBUG) Log.e(TAG, "onItemTouch: hour same value");
			}
			if(TimeData.get(MINUTE_TAG) != vMinuteLV.getSelectedItem()){
				if(DEBUG) Log.e(TAG, "onItemTouch: Minute On Touch");
				mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
			}else {
				if(DEBUG) Log.e(TAG, "onItemTouch: minute same value");
			}
			if(TimeData.get(AMPM_TAG) != vAmPmLV.getSelectedItem()){
				if(DEBUG) Log.e(TAG, "onItemTouch: ampm On Touch");
				mUIHandler.obtainMessage(LOOP_VIEW_COULD_SAVE).sendToTarget();
			}else {
				if(DEBUG) Log.e(TAG, "onItemTouch: ampm same value");
			}
		}
	};

	//--------------------- Send Command ---------------------//

	private Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			SendCommand();
		}
	};

	private void SendCommand(){
		// Starts the queued actions on the device picked in onCreateView, with this fragment's
		// handler as the callback target.
		mCommandHandler.startActions(CurrentDevice, mUIHandler);
	}

	/**
	 * Returns 0 when the fragment has no FragmentManager. SaveClickedEvent then treats the back
	 * stack as too shallow and sends nothing.
	 */
	private int getBackStackEntry(){
		FragmentManager fm = getFragmentManager();
		if(fm == null){
			return 0;
		}
		int backStackEntryCount = fm.getBackStackEntryCount();
		return backStackEntryCount;
	}

	//--------------------- UI Interactive -----------------------//

	private void SaveBtnTurnBlue(){
		// Enabling the click and setting the blue background go together, so the button looks
		// active only while it can be pressed.
		vSaveBtnIV.setClickable(true);
		vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));

	}

	private void SaveBtnTurnGray(){
		vSaveBtnIV.setClickable(false);
		vSaveBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));
	}

	private void SaveClickedEvent() {
		// Returns at once if detached, because resources, strings and the activity callback below
		// all need an activity.
		if(getActivity() == null) return;
		boolean is_rtl = getResources().getBoolean(R.bool.isRtl);
		// Adds one to turn the wheel index back into the hour number for the display string. The
		// saved values below stay as raw indices.
		int hour_temp = vHourLV.getSelectedItem()  + 1;
		int minute_temp = vMinuteLV.getSelectedItem();
		int am_pm_temp = vAmPmLV.getSelectedItem();
		getAmPmString(hour_temp, minute_temp, am_pm_temp, is_rtl);

		if(mDeviceHandler.getConnectedDevices().size() == 0){
			return;
		}

		// TimeData is updated to the saved selection, so later touches compare against the new
		// values.
		int hour_save = vHourLV.getSelectedItem();
		int minute_save = vMinuteLV.getSelectedItem();
		int am_pm_save = vAmPmLV.getSelectedItem();
		TimeData.put(HOURS_TAG, hour_save);
		TimeData.put(MINUTE_TAG, minute_save);
		TimeData.put(AMPM_TAG, am_pm_save);


		if(!AutoCyclingChildFragment.is24FormatType) {
			// The AM/PM index picks which half of the day the 12-hour value falls in. In 24-hour
			// format the hour index is used as is.
			hour_save = TranslateUtil.parse12TypeTo24(hour_save, am_pm_save);
		}
		// Only with two or more back stack entries does the code look up "cycling_end_time1". That
		// fragment must implement PickViewDataGetter and supply fce3_ keys. After this block, the
		// activity is cast to FragmentInterface.autoEventListener and sent event 711, whether or
		// not anything was sent to the device.
		if(getBackStackEntry() >= 2) {
			Bundle end_one_data_bundle = ((PickViewDataGetter) getFragmentManager().findFragmentByTag("cycling_end_time1")).getPickViewData();
			int hour_end = end_one_data_bundle.getInt("fce3_hour_receiver");
			int minute_end = end_one_data_bundle.getInt("fce3_minute_receiver");
			int am_pm_end = end_one_data_bundle.getInt("fce3_am_pm_receiver");
			if(!AutoCyclingChildFragment.is24FormatType) {
				hour_end = TranslateUtil.parse12TypeTo24(hour_end, am_pm_end);
			}
			// endActions runs before the two time setters, so the start and end commands are
			// queued after it.
			mCommandHandler.endActions();
			mCommandHandler.setCyclingStartTime1(hour_save, minute_save);
			mCommandHandler.setCyclingEndTime1(hour_end, minute_end);
			// Posting the runnable, rather than calling SendCommand directly, starts the send
			// after the current message has finished.
			mUIHandler.post(sendRunnable);
		}
		((FragmentInterface.autoEventListener)getActivity()).AutoListenerEvent(711);
	}

	/**
	 * Builds "hour : minute AM/PM", padding minutes below ten with a zero, and puts the minute
	 * first in RTL layouts. For example, (9, 5, 1) gives "9 : 05 " plus the PM string, or "05 : 9
	 * " plus it in RTL. The pair 255/255 is replaced by the off text.
	 */
	private String getAmPmString(int time1, int time2, int am_pm, boolean is_rtl) {
		if(getActivity() == null) return null;
		String target_time = "";
		String am_pm_str = "";
		if(am_pm == 1) {
			am_pm_str = getString(R.string.pm);
		}else {
			am_pm_str = getString(R.string.am);
		}

		if(time2 >= 10) {
			target_time = time1 + " : " + time2 + " " + am_pm_str;
			if(is_rtl) {
				target_time = time2 + " : " + time1 + " " + am_pm_str;
			}
		}else {
			target_time = time1 + " : 0" + time2 + " " + am_pm_str;
			if(is_rtl) {
				target_time = "0" + time2 + " : " + time1 + " " + am_pm_str;
			}
		}
		if(IsAmPmTypeOff(time1, time2)) {
			//type is off
			target_time = getString(R.string.off);
		}
		return target_time;
	}

	private void BackToLastFragment() {
		// Messages can arrive after the fragment is removed, so it pops the back stack only while
		// it is still added.
		if (!isAdded()) return;
		getFragmentManager().popBackStackImmediate();
	}

	@Override
	public Bundle getPickViewData() {
		// Raw wheel indices are returned, with no plus one and no 24-hour conversion, under fce2_
		// keys for any fragment that looks this one up.
		int hour_target = vHourLV.getSelectedItem();
		int minute_target = vMinuteLV.getSelectedItem();
		int am_pm_target = vAmPmLV.getSelectedItem();
		Bundle temp_bundle = new Bundle();
		temp_bundle.putInt("fce2_hour_receiver", hour_target);
		temp_bundle.putInt("fce2_minute_receiver", minute_target);
		temp_bundle.putInt("fce2_am_pm_receiver", am_pm_target);
		return temp_bundle;
	}

	private boolean IsAmPmTypeOff(int time1, int time2) {
		// Both parts must be 255 to mean off. One 255 alone is still formatted as a time.
		return time1 == 255 && time2 == 255;
	}
}
