/*
 * Lists BLE devices in three groups (connected, found by a scan, previously connected) and handles
 * connecting, the timed scan and the passcode check that follows each connection. Taps, device
 * events and command results all arrive as messages on one UIHandler, which is also given to the
 * hosting activity through setHandler, so they are handled in order on the main thread. After a
 * connection, commands are queued on either the shared CommandHandler or the device's own BTT2
 * handler, chosen by getDeviceVersion, and a 1600 ms check reports failure if no passcode reply
 * came. Background ProgressRunnable threads drive the progress bars by posting ticks back to the
 * handler.
 */
package com.gardevo.btt.MyBTTsTAB;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevo.btt.Analytics.AnalyticsConstants;
import org.mindrot.jbcrypt.BCrypt;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DataReceivedHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.DialogUtil;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.MainActivity;
import com.gardevo.btt.MyBTTsTAB.Adapter.MyBTTsListAdapter;
import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.MyBTTsTAB.Model.Model;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyBTTsFragment extends Fragment implements View.OnClickListener, FragmentInterface.setLaunchFinish, FragmentInterface.passCodeBackEvent, FragmentInterface.blueToothEnableListener, FragmentInterface.getFragementHandlerInterface
{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	public static final String TAG = MyBTTsFragment.class.getSimpleName();
	/**
	 * Not final, so the many DEBUG-guarded Log.e calls can be switched off from this class at run
	 * time.
	 */
	private static boolean DEBUG = true;
	private Context context;
	/**
	 * Delay before StartScan posts StopScan. A ProgressRunnable started from 0 takes about the
	 * same time (101 sleeps of 50 ms, about 5050 ms), so the scan bar and the scan end together.
	 */
	private static final int SCAN_INTERVAL = 5000;
	/**
	 * Separate from mUIHandler so the delayed StopScan posts stay apart from the device and
	 * progress messages.
	 */
	private Handler mScanHandler = new Handler();
	private ImageView vScanspinner, vScanBtnIV;
	private TextView vScanBtnTV;
	private UIHandler mUIHandler = new UIHandler(this);
	/**
	 * Holds the fragment only through a WeakReference, so a message still queued does not keep a
	 * destroyed fragment alive. handleMessage returns at once once the fragment has been
	 * collected.
	 */
	private static class UIHandler extends Handler {

		private WeakReference<MyBTTsFragment> mFragment;

		UIHandler(MyBTTsFragment fragment) {
			this.mFragment = new WeakReference<MyBTTsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final MyBTTsFragment fragment = this.mFragment.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
				// A connection event: msg.obj carries the device address, which is resolved
				// against the connected devices. If it is not found, nothing else happens.
				case 1345: {
					if (DEBUG) Log.e(TAG, "DEVICE_CONNECTED");
					String address = (String) msg.obj;
					fragment.CurrentDevice = fragment.mDeviceHandler.getConnectedDeviceByAddress(address);
					if (fragment.CurrentDevice != null) {
						// Adds the device to SQLite on first contact. This also sets
						// showSettingPassCode, which GetPasscodeEvent reads later.
						fragment.updateDeviceSQL(fragment.CurrentDevice);
						// Version 1 devices use the shared CommandHandler queue. endActions is
						// called before the time, password and version requests are queued.
						// Nothing is sent until sendRunnable runs.
						if (fragment.CurrentDevice.getDeviceVersion() == 1) {
							fragment.mCommandHandler.endActions();
							fragment.mCommandHandler.setTimeDateInfo();
							fragment.mCommandHandler.getPassword();
							fragment.mCommandHandler.getDeviceVersion();
						}
						else if (fragment.CurrentDevice.getDeviceVersion() == 2) {
							// Version 2 devices queue on the device's own handler. The progress
							// shown here is dismissed by CheckPasscode or by the BTT2
							// passcode-mismatch path.
							Common.showProgress(fragment.getActivity());
							fragment.CurrentDevice.getCommandHandlerBTT2().setBTT2DeviceVersion();
							fragment.CurrentDevice.getCommandHandlerBTT2().endActions();
							fragment.CurrentDevice.getCommandHandlerBTT2().getDeviceVersion();
							fragment.CurrentDevice.getCommandHandlerBTT2().setDeviceTime();
							fragment.CurrentDevice.getCommandHandlerBTT2().turnOnFF82Notification();
							fragment.CurrentDevice.getCommandHandlerBTT2().turnOnZone1Notification();
							fragment.CurrentDevice.getCommandHandlerBTT2().turnOnZone2Notification();
							fragment.CurrentDevice.getCommandHandlerBTT2().getPassword();
						}
						// Posted rather than run directly, so queuing above finishes before
						// SendCommand calls startActions.
						fragment.mUIHandler.post(fragment.sendRunnable);
						// Reset so the 1600 ms check in CheckPasscode fails unless a passcode
						// reply sets getPasscode back to true first.
						fragment.mDeviceHandler.getPasscode = false;
						fragment.CheckPasscode();
					}
					break;
				}
				// Data from a device, packed in a Bundle. Version 1 replies have no KEY_CHAR_UUID
				// and are told apart by commandHead; version 2 replies are told apart by
				// characteristic UUID.
				case 4334: {
					if(DEBUG) Log.e(TAG, "DEVICE_DATA_RECEIVED");
					Bundle arg = (Bundle) msg.obj;
					if(arg == null){
						if(DEBUG) Log.e(TAG, "arg == null");
						break;
					}
					if (arg.get("KEY_CHAR_UUID") == null) {
						String commandHead = arg.getString("commandHead");
						String address = arg.getString("DEVICE_ADDRESS");
						if (commandHead != null) {
							switch (commandHead) {
								// Passcode reply from a version 1 device. Setting getPasscode
								// first stops the pending CheckPasscode failure dialog.
								// doNextCommand then moves the queue on, because a successful READ
								// is not advanced by the command-result branch.
								case "51": {
									fragment.mDeviceHandler.getPasscode = true;
									CurrentPasscode = arg.getString("fcc1_receiver");
									fragment.GetPasscodeEvent(CurrentPasscode, address);
									fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
									break;
								}
							}
						}
					}
					else {
						String KEY_CHAR_UUID = arg.getString("KEY_CHAR_UUID");
						String address = arg.getString("DEVICE_ADDRESS");
						switch (KEY_CHAR_UUID) {
							// Passcode characteristic of a version 2 device. Handled like the
							// version 1 case, but the queue advanced is the device's BTT2 handler.
							case "FF81": {
								fragment.mDeviceHandler.getPasscode = true;
								CurrentPasscode = arg.getString("KEY_FF81_PASSWORD");
								fragment.GetPasscodeEventBTT2(CurrentPasscode, address);
								fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.mUIHandler);
								break;
							}
							// Version characteristic: stores the version name read by
							// DataReceivedHandler, then advances the BTT2 queue.
							case "2A26":{
								fragment.CurrentDevice.setDeviceVersionName(fragment.context, DataReceivedHandler.DeviceVersion);
								fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.mUIHandler);
								break;
							}
						}
					}
					break;
				}
				case 777:
				{
					fragment.notifyDataSetChanged();
					break;
				}
				// refresh the list view
				case 3489: {
					List<BLEDevice> devices = fragment.mDeviceHandler.getBothDevices();
					List<BLEDevice> mPreviouslyDevices = fragment.mDeviceHandler.getPreviouslyDevices(fragment.context);
					fragment.showHideDeleteIcon(mPreviouslyDevices);
					devices.addAll(mPreviouslyDevices);
					fragment.myBTTsListAdapter.getmModel().deviceListChange(devices);
					fragment.notifyDataSetChanged();
					break;
				}
				// getPositionByAddress returns 0 when no available or connected row matches, so
				// position 0 is ignored. Otherwise the row's bar starts, the connection begins,
				// and the success flag is cleared until GetPasscodeEvent sets it.
				case AVAILABLE_CLICKED: {
					int position = fragment.getPositionByAddress((String)msg.obj);
					if(position == 0) break;
					fragment.RunProgressBar(R.id.my_btts_available_PB, position);
					fragment.connectToBTT(position);
					fragment.setConnectingSuccess(false);
					break;
				}
				case CONNECTED_CLICKED: {
					int position = (int)msg.obj;
					fragment.disconnectToBTT(position);
					break;
				}
				case PROGRESS_RUNNING: {
					int id = msg.arg1;
					// arg2 carries the row index and obj the tick value (1 to 100) posted by
					// ProgressRunnable.
					fragment.updateProgressBar(msg.arg2, (int) msg.obj, id);
					break;
				}
				case PROGRESS_FINISHED: {
					fragment.EndProgressBar(msg.arg1, msg.arg2);
					break;
				}
				// result of a command action
				case 8987: {
					CommandAction mCommandAction = (CommandAction) msg.obj;
					if (mCommandAction.isSuccess) {
						switch (mCommandAction.action) {
							case WRITE:
								break;
							case NOTIFY:
								break;
							case READ:
								break;
						}
					}
					if (!mCommandAction.action.equals(CommandAction.actionType.READ) || !mCommandAction.isSuccess) {
						// Uses CurrentDevice, so this branch relies on a connection event or
						// onCreateView having set it.
						if (fragment.CurrentDevice.getDeviceVersion() == 1) {
							fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
						}
						else if (fragment.CurrentDevice.getDeviceVersion() == 2) {
							fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.mUIHandler);
						}
					}
					break;
				}
				case PROGRESS_NOT_FINISHED: {
					// Sent when a ProgressRunnable was stopped before reaching 101, which happens
					// in each notifyDataSetChanged. The bars are restarted from their stored
					// values.
					fragment.continueProgressBar();
					break;
				}
				case SCAN_CLICKED: {
					fragment.StartScan();
					break;
				}
				case PREVIOUSLY_CLICKED: {
					String address = (String) msg.obj;
					((FragmentInterface.setDeviceConnectSuccess) fragment.getActivity()).previouslyDeviceClicked(address);
				}
				default:
					break;
			}
		}
	}
	private DeviceHandler mDeviceHandler;
	private CommandHandler mCommandHandler;
	private DBHandler mDBHandler;
	private Model mModel;
	private MyBTTsListAdapter myBTTsListAdapter;
	private ListView mListView;
	private ArrayList<ProgressRunnable> progressRunnables = new ArrayList<>();
	public static final int PROGRESS_RUNNING = 13;
	public static final int PROGRESS_FINISHED = 14;
	public static final int PROGRESS_NOT_FINISHED = 15;
	public static final int SCAN_CLICKED = 16;
	public static final int AVAILABLE_CLICKED = 11;
	public static final int PREVIOUSLY_CLICKED = 17;
	public static final int CONNECTED_CLICKED = 12;
	public static final String PASSCODE_FRAGMENT_TAG = "passcode_fragment";
	/**
	 * Static and written by UIHandler on each passcode reply, so it holds the last passcode
	 * received from any device.
	 */
	public static String CurrentPasscode = "0000";

	/**
	 * Set when updateDeviceSQL creates a new row. Read and cleared by the first passcode check
	 * that accepts the default "0000".
	 */
	private boolean showSettingPassCode = false;
	private ImageView my_btts_delete_icon_iv;

	/**
	 * Read by EndProgressBar when the connect bar runs out. Only a passcode accepted by
	 * GetPasscodeEvent or GetPasscodeEventBTT2 sets it, so a connection with no accepted passcode
	 * before the bar ends is reported as failed.
	 */
	private boolean isConnectingSuccess = false;
	private BLEDevice CurrentDevice;
	private Runnable CheckRunnable;

    /**
     * Starts the queued commands of CurrentDevice. It is posted on mUIHandler, so it runs after
     * the current message has finished queuing them.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
			SendCommand();
        }
    };

	public MyBTTsFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment MyBTTsFragment.
	 */
	public static MyBTTsFragment newInstance(String param1, String param2)
	{
		MyBTTsFragment fragment = new MyBTTsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if(DEBUG) Log.e(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getArguments();
	}
	//onCreate >> onCreateView >> onViewCreated >> onActivityCreated >> onStart >> onResume
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_my_btts, container, false);
		// Read before initUI, because the list, dialogs and database calls below all use this
		// context.
		context = getContext();
		initUI(view);
		/** ble initialize */
		mDeviceHandler = DeviceHandler.instance();
		mCommandHandler = CommandHandler.Instance();
		mDBHandler = DBHandler.Instance();
        // The previously connected devices are appended after the scanned and connected ones,
        // giving the list order that the adapter's Model turns into rows.
        List<BLEDevice> devices = mDeviceHandler.getBothDevices();
        List<BLEDevice> mPreviouslyDevices = mDeviceHandler.getPreviouslyDevices(context);
		showHideDeleteIcon(mPreviouslyDevices);
		devices.addAll(mPreviouslyDevices);
		myBTTsListAdapter.getmModel().deviceListChange(devices);

		// Gives the activity this fragment's handler so it can post device events. onDetach
		// removes it again, and onHiddenChanged sets it again.
		setHandlerToFragment();

		// Re-runs the passcode request when a device is already connected but not yet verified,
		// for example when the view is re-created. Only the first connected device is checked.
		if (!mDeviceHandler.isPasscodeVerify && mDeviceHandler.getConnectedDevices().size() > 0) {
			CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
			if (CurrentDevice.getDeviceVersion() == 1) {
				mCommandHandler.endActions();
				mCommandHandler.getPassword();
				mUIHandler.post(sendRunnable);
			} else if (CurrentDevice.getDeviceVersion() == 2) {
				CurrentDevice.getCommandHandlerBTT2().endActions();
				CurrentDevice.getCommandHandlerBTT2().getPassword();
				mUIHandler.post(sendRunnable);
			}
			mDeviceHandler.getPasscode = false;
			CheckPasscode();
		}
		else {
			if(DEBUG) Log.e(TAG, "onCreateView: passcode verify or no device");
		}
		if(DEBUG) Log.e(TAG, "onCreateView");
		return view;
	}

	/**
	 * 當 onCreateView結束後呼叫, 在之後呼叫onStart, 繼承的Activity要撰寫與Fragment相關的程式碼時
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if(DEBUG) Log.e(TAG, "onActivityCreated");
	}

	/**
	 * 呼叫onActivity之後, 所屬的Activity 開始執行時
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(DEBUG) Log.e(TAG, "onStart");
	}

	/**
	 * 呼叫onStart之後, 所屬的Activity 重新執行
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(DEBUG) Log.e(TAG, "onResume");
		// onStop arms this flag unless an image is being chosen. The scan then runs only if the
		// main activity is on tab 1122, and the flag is cleared either way so it fires once.
		if (mDeviceHandler.onResumeAutoScan) {
			if (MainActivity.OnWhichTab == 1122) {
				StartScan();
			}
			mDeviceHandler.onResumeAutoScan = false;
		}
	}

	/**
	 * 所屬的Activity 被暫停時(此時所屬Activity還是可見)
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if(DEBUG) Log.e(TAG, "onPause");
	}

	/**
	 * 所屬的Activity 被停止, 此時所屬Activity已切換到背景
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(DEBUG) Log.e(TAG, "onStop");
		// isChoseImage keeps the trip to an image picker from setting off an automatic scan when
		// the screen returns.
		if (!mDeviceHandler.isChoseImage) {
			mDeviceHandler.onResumeAutoScan = true;
		}
	}

	/**
	 * 呼叫了onStop()後，會呼叫到此函數，用來清除View所使用的記憶體空間。並釋放資源。<br/>
	 * 切換Fragment，執行了addToBackStack()，也會呼叫此function
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(DEBUG) Log.e(TAG, "onDestroyView");
	}

	/**
	 * 釋放Fragment所使用的資源
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(DEBUG) Log.e(TAG, "onDestroy");
	}

	/**
	 * 要以退出Fragment所使用的資源
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		if(DEBUG) Log.e(TAG, "onDetach");
		// The activity may not implement the interface or may already be gone; the
		// ClassCastException or null is caught and logged.
		try {
			((FragmentInterface.setFragmentHandlerInterface) getActivity()).setHandler(null);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Stops the progress threads so they stop posting ticks. The handler ignores any late ones
		// once the fragment is collected.
		stopAllRunnables();
		if (mDeviceHandler.isScanning()) {
			StopScan();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.my_btts_scan_Btn_IV:
				// The scan is refused while one is running or while a row is connecting (clicked
				// index not -1). Going through the handler keeps it in order with the other
				// messages.
				if(!mDeviceHandler.isScanning() && myBTTsListAdapter.getmModel().getClickedIndex() == -1) {
					if (DEBUG) Log.e(TAG, "SCAN Click");
					mUIHandler.obtainMessage(SCAN_CLICKED).sendToTarget();
				}
				else{
					if (DEBUG) Log.e(TAG, "SCAN Click but is connecting");
				}
				break;
			case R.id.my_btts_delete_icon_iv:
				deleteAllPreviouslyDevices();
				break;
		}
	}

	private void initUI(View view)
	{
		DeclareUI(view);
	}

	private void DeclareUI(View view)
	{
		vScanBtnTV = (TextView) view.findViewById(R.id.my_btts_scan_Btn_TV);
		vScanspinner = (ImageView) view.findViewById(R.id.my_btts_scan_spinner_IV);
		vScanBtnIV = (ImageView) view.findViewById(R.id.my_btts_scan_Btn_IV);
		vScanBtnIV.setOnClickListener(this);
		mListView = (ListView) view.findViewById(R.id.myBtts_LV);
		initModelData();
		// The adapter shares mModel, so all later changes go through myBTTsListAdapter.getmModel()
		// and need a notifyDataSetChanged to show.
		myBTTsListAdapter = new MyBTTsListAdapter(mModel, this);
		mListView.setAdapter(myBTTsListAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		my_btts_delete_icon_iv = (ImageView) view.findViewById(R.id.my_btts_delete_icon_iv);
		my_btts_delete_icon_iv.setOnClickListener(this);
	}

	private void initModelData()
	{
		mModel = new Model();
		mModel.initModel(getString(R.string.connected_device), getString(R.string.available), getString(R.string.Previously_Connected));
	}

    private void setHandlerToFragment() {
        try {
            ((FragmentInterface.setFragmentHandlerInterface) getActivity()).setHandler(mUIHandler);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Dispatches on getDeviceVersion. A device that reports neither version 1 nor 2 gets no
     * commands.
     */
    private void SendCommand(){
		if(CurrentDevice.getDeviceVersion() == 1){
			mCommandHandler.startActions(CurrentDevice, mUIHandler);
		}
		else if(CurrentDevice.getDeviceVersion() == 2){
			CurrentDevice.getCommandHandlerBTT2().startActions(mUIHandler);
		}
	}

	private boolean HasConnectedDevice()
	{
		return !mDeviceHandler.getConnectedDevices().isEmpty();
	}

	private void connectToBTT(int position)
	{
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).Device.connect();
	}

	private void scanAndConnectToBTT(String address)
	{
		mDeviceHandler.startScanAndConnectTo(address);
	}

	private void disconnectToBTT(int position)
	{
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).Device.disconnect();
	}

	private void notifyDataSetChanged()
	{
		stopAllRunnables();
		myBTTsListAdapter.notifyDataSetChanged();
	}


	/**
	 * Sets IsClicked before redrawing, which makes the Model report this row as the clicked index.
	 * The bar starts from the row's saved ProgressBarValue, so a stopped bar resumes where it left
	 * off.
	 */
	private void RunProgressBar(int vID, int position)
	{
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).IsClicked = true;
		myBTTsListAdapter.notifyDataSetChanged();
		if(position == -1) return;
		if (vID == R.id.my_btts_available_PB) {
			// ListView keeps child views only for visible rows, so the child index is the adapter
			// position minus the first visible position. A row off screen gives null and is
			// skipped.
			View vX = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			ProgressBar vP = vX == null ? null : (ProgressBar) vX.findViewById(R.id.my_btts_available_PB);
			if (vP != null) {
				vP.setVisibility(View.VISIBLE);
			}
		}
		RunProgressThread(vID, ((ModelBean) myBTTsListAdapter.getmModelData().get(position)).ProgressBarValue, position);
	}

	private void RunProgressThread(int vID, int startValue, int index)
	{
		// Kept in progressRunnables so stopAllRunnables can flag it. The loop runs on its own
		// thread and only posts messages back to the UI handler.
		ProgressRunnable progressRunnable = new ProgressRunnable();
		progressRunnables.add(progressRunnable);
		progressRunnable.setStart(mUIHandler, vID, startValue, index);
		new Thread(progressRunnable).start();
	}

	/**
	 * Counts from start to 100, one step every 50 ms, posting PROGRESS_RUNNING (vid, index, value)
	 * for each step. It then posts PROGRESS_FINISHED if it reached 101, or PROGRESS_NOT_FINISHED
	 * if setStop ended it first. Started at 0, it sends values 1 to 100 and finishes after about 5
	 * s; started at 60, after about 2 s.
	 */
	private class ProgressRunnable implements Runnable
	{

		private Handler handler;
		private int start = 0;
		private int vid = 0;
		private int index = 0;
		private boolean run = false;

		public void setStart(Handler handler, int vid, int start, int index)
		{
			this.handler = handler;
			this.vid = vid;
			this.start = start;
			this.index = index;
			run = true;
		}

		public void setStop()
		{
			run = false;
		}

		@Override
		public void run()
		{
			int nowTime = this.start;
			while (run)
			{
				SystemClock.sleep(50);
				nowTime += 1;
				// The check comes before the post, so 101 is never sent as a progress value. It
				// only marks completion for the test after the loop.
				if (nowTime == 101)
				{
					break;
				}
				handler.obtainMessage(PROGRESS_RUNNING, vid, index, nowTime).sendToTarget();
			}
			if (nowTime == 101)
			{
				handler.obtainMessage(PROGRESS_FINISHED, vid, index).sendToTarget();
			} else
			{
				handler.obtainMessage(PROGRESS_NOT_FINISHED, vid, index).sendToTarget();
			}
		}
	}

	private void updateProgressBar(int position, int value, int vID)
	{
		// Ticks may arrive after the list has shrunk; indexes past the end are dropped.
		if(position >= myBTTsListAdapter.getmModelData().size())return;
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).ProgressBarValue = value;
		try
		{
			// For a row scrolled out of view getChildAt returns null. The resulting exception is
			// caught and logged, and the stored value is kept.
			View vX = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			ProgressBar vP = (ProgressBar) vX.findViewById(vID);
			if (vP == null) return;
			vP.setProgress(value);
		} catch (Exception e)
		{
			if(DEBUG) Log.e(TAG, "updateProgressBar Exception: " + e);
		}
	}

	/**
	 * Runs when a bar reaches 100. It resets the row's click state and value first, so
	 * getClickedIndex no longer blocks taps or scans.
	 */
	private void EndProgressBar(int vID, int position)
	{
		if (position >= myBTTsListAdapter.getmModelData().size()) return;
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).IsClicked = false;
		((ModelBean) myBTTsListAdapter.getmModelData().get(position)).ProgressBarValue = 0;
		myBTTsListAdapter.notifyDataSetChanged();
		if (vID == R.id.my_btts_available_PB) {
			View vX = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			ProgressBar vP = vX == null ? null : (ProgressBar) vX.findViewById(vID);
			final BLEDevice device = ((ModelBean) myBTTsListAdapter.getmModelData().get(position)).Device;
			if (vP != null) {
				vP.setVisibility(View.GONE);
			}
			// The connect bar ran out with no accepted passcode. A failure dialog names the device
			// by its stored nickname or local name, and the device is disconnected.
			if (!isConnectingSuccess) {
				if(DEBUG) Log.e(TAG, "connect failed");
				try {
					if (getActivity() == null) return;
					DialogHandler.DialogWithTitleMessage(context, String.format(getString(R.string.failed_to_connect_to_device_name), DialogUtil.JudgementOfNickname(mDBHandler, device.getLocalName(), device.getAddress())), getString(R.string.please_move_closer_to_btt_check), getString(R.string.ok), null, null, null);
					disconnectToBTT(position);
				} catch (Exception e) {
					if (DEBUG) Log.e(TAG, e.toString());
				}
			}
			else {
				if(DEBUG) Log.e(TAG, "connect success");
			}
		} else {
			// The scan bar ran out. If nothing was found, a no-devices dialog is shown; the button
			// label, spinner and scan row are reset either way.
			if (getActivity() == null) return;
			if(mDeviceHandler.getScanDevices().size() == 0){
				DialogHandler.DialogWithTitleMessage(context, getString(R.string.no_btt_devices_are_available), getString(R.string.please_move_closer_to_btt_check), getString(R.string.ok), null, null, null);
			}
			vScanBtnTV.setText(getString(R.string.scan));
			vScanspinner.setVisibility(View.GONE);
			myBTTsListAdapter.getmModel().removeScanProgressBar();
		}
		// Called for both bars, so the scan is stopped even when this was the connect bar.
		StopScan();
		// Refreshes through notifyDataSetChanged, which stops all progress threads. Their
		// NOT_FINISHED messages then find no clicked row or scan row with a value above 0, so
		// nothing restarts.
		notifyDataSetChanged();
	}

	/**
	 * Resumes the connect bar and the scan bar after stopAllRunnables. A bar restarts only if its
	 * row still exists in the Model and has a saved value above 0, so a bar that finished or never
	 * started stays idle.
	 */
	private void continueProgressBar()
	{
		int index1 = myBTTsListAdapter.getmModel().getClickedIndex();
		if(index1 != -1){
			if(DEBUG) Log.e(TAG, "continueProgressBar");
			if (((ModelBean) myBTTsListAdapter.getmModelData().get(index1)).ProgressBarValue > 0)
			{
				RunProgressBar(R.id.my_btts_available_PB, index1);
			}
		}
		int index2 = myBTTsListAdapter.getmModel().getScanProgressBarIndex();
		if(index2 != -1){
			if (((ModelBean) myBTTsListAdapter.getmModelData().get(index2)).ProgressBarValue > 0)
			{
				RunProgressBar(R.id.my_btts_scan_PB, index2);
			}
		}
	}

	/**
	 * Only sets each flag; the threads notice on their next 50 ms step and then post
	 * PROGRESS_NOT_FINISHED. Clearing the list means those runnables are no longer tracked.
	 */
	private void stopAllRunnables()
	{
		for (ProgressRunnable progress : progressRunnables)
		{
			progress.setStop();
		}
		progressRunnables.clear();
	}

	/**
	 * Does nothing if DeviceHandler refuses to start a scan. Otherwise the list is rebuilt as
	 * connected devices (or none), a scan progress row, then previously connected devices, and the
	 * scan bar runs at that row's index.
	 */
	private void StartScan()
	{
		if (!mDeviceHandler.startScan()) return;
		if (getActivity() != null) {
			vScanBtnTV.setText(getString(R.string.scanning));
		}
		vScanspinner.setVisibility(View.VISIBLE);
		if (mDeviceHandler.getConnectedDevices().size() > 0) {
			myBTTsListAdapter.getmModel().deviceListChange(mDeviceHandler.getConnectedDevices());
			myBTTsListAdapter.getmModel().addScanProgressBar();
		} else {
			myBTTsListAdapter.getmModel().deviceListChange(new ArrayList<BLEDevice>());
			myBTTsListAdapter.getmModel().addScanProgressBar();
		}
		List<BLEDevice> mPreviouslyDevices = mDeviceHandler.getPreviouslyDevices(context);
		showHideDeleteIcon(mPreviouslyDevices);
		myBTTsListAdapter.getmModel().addPreviouslyConnectedDevices(mPreviouslyDevices);
		RunProgressBar(R.id.my_btts_scan_PB, myBTTsListAdapter.getmModel().getScanProgressBarIndex());
		myBTTsListAdapter.notifyDataSetChanged();
		// Stops the scan after SCAN_INTERVAL even if the bar is stopped or resumed in between.
		mScanHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				StopScan();
			}
		}, SCAN_INTERVAL);
	}

	private void StopScan()
	{
		mDeviceHandler.stopScan();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
		{
			// Taps within 500 ms of the last one are ignored, as are taps while the main activity
			// is changing pages or on rows with no device, such as headers.
			if (NoDoubleClickUtil.isDoubleClick(500)) {return;}
			if (MainActivity.isPageAutoChanging) return;
			if (((ModelBean) myBTTsListAdapter.getmModel().getModelData().get(position)).Device == null) return;
			final String currentAppAddress = ((ModelBean) myBTTsListAdapter.getmModel().getModelData().get(position)).Device.getAddress();
			// Taps are accepted only when no row is connecting (clicked index -1).
			if (myBTTsListAdapter.getmModel().getClickedIndex() == -1) {
				// type 1: available device
				if (((ModelBean) myBTTsListAdapter.getmModel().getModelData().get(position)).Type == 1) {
					if(DEBUG) Log.e(TAG, "AVAILABLE_CLICKED");
					// A visible spinner means a scan is still running, and connecting is not
					// allowed until it ends.
					if (vScanspinner.getVisibility() == View.VISIBLE) return;
					if (mDeviceHandler.getConnectedDevices().size() == 0) {
						mUIHandler.obtainMessage(AVAILABLE_CLICKED, currentAppAddress).sendToTarget();
					} else {
						// Only one device is connected at a time. The current one is disconnected
						// after 500 ms and the new connect is sent at 700 ms, so the disconnect is
						// sent first. The tap is looked up again by address because positions may
						// change in between.
						BLEDevice connectingDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
						Runnable disconnectRunnable = new Runnable() {
							@Override
							public void run() {
								if (HasConnectedDevice()) {
									((BLEDevice) mDeviceHandler.getConnectedDevices().get(0)).disconnect();
								}
							}
						};
						Runnable connectRunnable = new Runnable() {
							@Override
							public void run() {
								mUIHandler.obtainMessage(AVAILABLE_CLICKED, currentAppAddress).sendToTarget();
							}
						};
						mUIHandler.postDelayed(disconnectRunnable, 500);
						mUIHandler.postDelayed(connectRunnable, 700);
					}
				// type 2: connected device
				} else if (((ModelBean) myBTTsListAdapter.getmModel().getModelData().get(position)).Type == 2) {
					if(DEBUG) Log.e(TAG, "CONNECTED_TYPE");
					if (getActivity() == null) return;
					if (!HasConnectedDevice()) return;
					mUIHandler.obtainMessage(CONNECTED_CLICKED, position).sendToTarget();
				// type 5: previously connected device
				} else if (((ModelBean) myBTTsListAdapter.getmModel().getModelData().get(position)).Type == 5) {
					if(DEBUG) Log.e(TAG, "PREVIOUSLY_TYPE");
					if (getActivity() == null) return;
					// Previously connected rows are passed to the activity as an address through
					// the handler.
					mUIHandler.obtainMessage(PREVIOUSLY_CLICKED, currentAppAddress).sendToTarget();
				} else {
					if(DEBUG) Log.e(TAG, "Item CLICKED");
				}
			}
			else{
				Log.e(TAG, "Device is connecting.");
			}
		}
	};

	/**
	 * Matches only available (Type 1) or connected (Type 2) rows. 0 means no match, and the
	 * AVAILABLE_CLICKED caller ignores it.
	 */
	private int getPositionByAddress(String address)
	{
		List<ModelBean> mModels = myBTTsListAdapter.getmModel().getModelData();
		for (int i = 0; i < mModels.size(); i++)
		{
			if ((mModels.get(i).Type == 1 || mModels.get(i).Type == 2) && mModels.get(i).Device.getAddress().equals(address))
			{
				return i;
			}
		}
		return 0;
	}
	private int getPreviouslyConnectedPositionByAddress(String address)
	{
		List<ModelBean> mModels = myBTTsListAdapter.getmModel().getModelData();
		for (int i = 0; i < mModels.size(); i++)
		{
			if ((mModels.get(i).Type == 5) && mModels.get(i).Device.getAddress().equals(address))
			{
				return i;
			}
		}
		return 0;
	}

	private void setConnectingSuccess(boolean connectingSuccess)
	{
		isConnectingSuccess = connectingSuccess;
	}

	private void updateDeviceSQL(BLEDevice device)
	{
		String macAddress = device.getAddress();
		// The lookup by MAC address returns the stored rows for this device, and an empty result
		// means it has never been saved.
		List<HashMap<String, String>> toc_data = mDBHandler.getBTTData(context, true, macAddress);
		if (toc_data.size() == 0)
		{
			if(DEBUG) Log.e(TAG, "bttData.size() == 0 add new device to SQL");
			// A new device is stored with a bcrypt hash of the default passcode and marked as
			// previously connected, and showSettingPassCode is set so that accepting "0000" later
			// prompts the user to set their own.
			String default_passcode = "0000";
			String BcPassCode = BCrypt.hashpw(default_passcode, BCrypt.gensalt(4));
			mDBHandler.addBTTData(context, device.getLocalName(), "", BcPassCode, device.getAddress(), device.getDeviceVersion() + "");
			mDBHandler.updatePreviouslyData(context, 1, device.getAddress());
			showSettingPassCode = true;
		} else {
			if(DEBUG) Log.e(TAG, "bttData.size() != 0 updateDeviceSQL");
			// A stored version of "0" is replaced by the version the device reports; other stored
			// versions are kept.
			if(toc_data.get(0).get("version").equals("0")){
				mDBHandler.updateVersion(context, device.getDeviceVersion(), device.getAddress());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears the flag first, so the prompt appears once per new device. The Settings button opens
	 * the activity's info screen for this address and marks the lock tab icon as changed.
	 */
	private void showSettingPassCodeDialog(final String macAddress)
	{
		showSettingPassCode = false;
		DialogHandler.DialogWithTitleMessage(context, getString(R.string.set_a_passcode), null, getString(R.string.settings), getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.isLockTabIconChanged = true;
				((FragmentInterface.infoListener) getActivity()).infoClickedEvent(false, macAddress);
			}
		}, null);
	}

	/**
	 * Checks a version 1 passcode reply against the stored bcrypt hash. Because && binds tighter
	 * than ||, a null passcode fails, "0000" always passes, and anything else must match the hash.
	 * For example, "1234" against a stored hash of "0000" fails and opens the passcode screen.
	 */
	private void GetPasscodeEvent(String passcode, final String macAddress)
	{
		if(context == null) return;
		List<HashMap<String, String>> toc_data = mDBHandler.getBTTData(context, true, macAddress);
		String user_pass_code = toc_data.get(0).get("passcode");
		if(DEBUG) Log.e(TAG, "GetPasscodeEvent: Passcode in sqlite loaded");
		if (passcode == null || !passcode.equals("0000") && !BCrypt.checkpw(passcode, user_pass_code)) {
			mDeviceHandler.isPasscodeVerify = false;
			TurnToPassCode(passcode, user_pass_code, macAddress);
		} else {
			if(passcode.equals("0000") && showSettingPassCode) showSettingPassCodeDialog(macAddress);
			mDeviceHandler.isPasscodeVerify = true;
			// Writes the stored hash back unchanged for this address. Accepting the passcode also
			// sets isConnectingSuccess, so EndProgressBar does not report a failed connection.
			mDBHandler.updateSQLiteData(context, null, user_pass_code, macAddress);
			setConnectingSuccess(true);
			((FragmentInterface.setDeviceConnectSuccess) getActivity()).deviceConnectSuccess();
		}
	}

	/**
	 * Same check as GetPasscodeEvent for version 2 devices. On a mismatch the progress started in
	 * the connection branch is also dismissed, because the passcode screen comes next.
	 */
	private void GetPasscodeEventBTT2(String passcode, final String macAddress)
	{
		if(context == null) return;
		List<HashMap<String, String>> toc_data = mDBHandler.getBTTData(context, true, macAddress);
		String user_pass_code = toc_data.get(0).get("passcode");
		if (passcode == null || !passcode.equals("0000") && !BCrypt.checkpw(passcode, user_pass_code)) {
			Common.dismissProgress();
			mDeviceHandler.isPasscodeVerify = false;
			TurnToPassCode(passcode, user_pass_code, macAddress);
		} else {
			if(passcode.equals("0000") && showSettingPassCode) showSettingPassCodeDialog(macAddress);
			mDeviceHandler.isPasscodeVerify = true;
			mDBHandler.updateSQLiteData(context, null, user_pass_code, macAddress);
			setConnectingSuccess(true);
			((FragmentInterface.setDeviceConnectSuccess) getActivity()).deviceConnectSuccess();
		}
	}

	/**
	 * After 1600 ms, if no passcode reply set getPasscode, dismisses the progress and shows the
	 * connect-failed dialog; its OK button disconnects the first connected device. Callers must
	 * reset getPasscode to false just before calling.
	 */
	private void CheckPasscode() {

		CheckRunnable = new Runnable() {
			@Override
			public void run() {
				if(!mDeviceHandler.getPasscode){
					if(DEBUG) Log.e(TAG, "CheckPasscode failed");
					Common.dismissProgress();
					DialogHandler.DialogWithTitleMessage(context, String.format(getString(R.string.failed_to_connect_to_device_name), DialogUtil.JudgementOfNickname(mDBHandler, CurrentDevice.getLocalName(), CurrentDevice.getAddress())), getString(R.string.please_move_closer_to_btt_check), getString(R.string.ok),  null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mDeviceHandler.getConnectedDevices().size() == 0) {
								return;
							}
							((BLEDevice) mDeviceHandler.getConnectedDevices().get(0)).disconnect();
						}
					}, null);
				}
			}
		};
		mUIHandler.postDelayed(CheckRunnable, 1600);
	}

	/**
	 * Adds the fragment into my_btts_content as a child fragment, under Name as both its tag and
	 * back stack entry, so the back key removes it.
	 */
	private void TurnFragment(Fragment Fg, String Name)
	{//切換並添加至手機返回鍵中
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		android.support.v4.app.FragmentTransaction transation = fragmentManager.beginTransaction();

		transation.add(R.id.my_btts_content, Fg, Name).addToBackStack(Name).commit();
	}

	/**
	 * Returns whether a child fragment with this tag existed and was shown.
	 */
	private boolean ShowFragment(String name)
	{
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		android.support.v4.app.FragmentTransaction transation = fragmentManager.beginTransaction();

		if (fragmentManager.findFragmentByTag(name) != null)
		{
			transation.show(fragmentManager.findFragmentByTag(name)).commit();
			return true;
		}
		if(DEBUG) Log.e(TAG, "ShowFragment: fragment are null");
		return false;
	}

	private boolean HideFragment(String name)
	{
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		android.support.v4.app.FragmentTransaction transation = fragmentManager.beginTransaction();

		if (fragmentManager.findFragmentByTag(name) != null)
		{
			transation.hide(fragmentManager.findFragmentByTag(name)).commit();
			return true;
		}
		if(DEBUG) Log.e(TAG, "HideFragment: fragment are null");
		return false;
	}

	/**
	 * Reuses a passcode screen that is already added; otherwise creates one with the received
	 * passcode, the stored hash and the address. Backing out of a new screen disconnects that
	 * device. The analytics event is logged in both cases.
	 */
	private void TurnToPassCode(String passcode, String user_pass_code, String macAddress)
	{
		if (ShowFragment(PASSCODE_FRAGMENT_TAG))
		{
			if(DEBUG) Log.e(TAG, "TurnToPassCode: show");
		} else
		{
			PasscodeFragment fragment = PasscodeFragment.newInstance(passcode, user_pass_code, macAddress);
			TurnFragment(fragment, PASSCODE_FRAGMENT_TAG);
			fragment.setPassCodeEvent(new FragmentInterface.passCodeBackEvent()
			{
				@Override
				public void passCodeBackEvent(String address)
				{
					if(DEBUG) Log.e(TAG, "passCodeBackEvent: ");
					if (mDeviceHandler.getConnectedDevices().size() == 0) return;
					mDeviceHandler.getConnectedDeviceByAddress(address).disconnect();
				}
			});
		}
        AnalyticsConstants.AnalyticsPassCode();
	}

	@Override
	public void launchFinishEvent()
	{
		// A one-shot scan requested by DeviceHandler once the app finishes launching.
		if (mDeviceHandler.isNeedAutoScan) {
			StartScan();
			mDeviceHandler.isNeedAutoScan = false;
		}

	}

	/**
	 * A null list hides the icon just like an empty one, and the icon is only clickable while it
	 * is visible.
	 */
	private void showHideDeleteIcon(List<BLEDevice> devices){
		if(devices == null) {
			my_btts_delete_icon_iv.setVisibility(View.INVISIBLE);
			my_btts_delete_icon_iv.setClickable(false);
			return;
		}
		if(devices.size() > 0){
			my_btts_delete_icon_iv.setVisibility(View.VISIBLE);
			my_btts_delete_icon_iv.setClickable(true);
		}
		else{
			my_btts_delete_icon_iv.setVisibility(View.INVISIBLE);
			my_btts_delete_icon_iv.setClickable(false);
		}
	}

	private void deleteAllPreviouslyDevices(){
		DialogHandler.DialogWithTitleMessage(context, null, getString(R.string.Do_you_want_to_delete_all_previously), getString(R.string.yes), getString(R.string.cancel_uppercased), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads every stored device row, clears the previously flag on those that have it
				// set to "1", then posts message 3489 to rebuild the list and hide the delete
				// icon.
				List<HashMap<String, String>> toc_data = DBHandler.Instance().getBTTData(context, false, null);
				for(HashMap<String, String> map:toc_data){
					if(map.get("previously").equals("1")){
						DBHandler.Instance().updatePreviouslyData(context, 0, map.get("macAddress"));
					}
				}
				mUIHandler.obtainMessage(3489).sendToTarget();
			}
		}, null);
	}
    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        // Coming back into view re-registers this fragment's handler with the activity and
        // rebuilds the list, because device changes may have happened while it was hidden.
        if(!hidden){
            setHandlerToFragment();
            mUIHandler.obtainMessage(3489).sendToTarget();
        }
    }

	@Override
	public void passCodeBackEvent(String address) {

	}

	@Override
	public void blueToothEnableEvent() {
		// Empties the device list; rows come back on the next rebuild or scan.
		myBTTsListAdapter.getmModel().deviceListChange(new ArrayList<BLEDevice>());
		notifyDataSetChanged();
	}

	@Override
	public Handler getFragmentHandler() {
		// The same handler registered with the activity, so messages sent through it are handled
		// by UIHandler.
		return mUIHandler;
	}
}
