/*
 * Hosts the app's three bottom tabs (device list, schedule, settings) and turns clicks, device
 * events and most fragment callbacks into messages for one UIHandler. onCreate binds the tab views
 * and registers that handler with the shared DeviceHandler. It then starts a launcher thread that
 * posts LAUNCHER_LOADING after 1.5 s and LAUNCHER_FINISHED after 3 s. Tab switches show, hide or
 * add fragments looked up by class simple name, never replacing them. Device data and listener
 * events go on to the fragment handler registered last through setHandler. The public static
 * fields OnWhichTab, isPageAutoChanging and isLockTabIconChanged hold tab state outside any
 * instance.
 */
package com.gardevo.btt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DataReceivedHandler;
import com.gardevo.btt.BLEService.DataReceviedHandlerBTT2;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.DialogUtil;
import com.gardevo.btt.Dialog.MyDialog;
import com.gardevo.btt.MyBTTsTAB.MyBTTsFragment;
import com.gardevo.btt.MyBTTsTAB.PasscodeFragment;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2ScheduleFragment;
import com.gardevo.btt.ScheduleTAB.ScheduleFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.BTT2SettingsFragment;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;
import com.gardevo.btt.SettingsTAB.LanguageWrapper.LanguageWrapper;
import com.gardevo.btt.SettingsTAB.SettingsFragment;
import com.gardevo.btt.Util.CustomExceptionHandler;
import com.gardevo.btt.Util.NoDoubleClickUtil;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragments call back into the activity through the FragmentInterface callbacks it implements.
 * Most callbacks post to UIHandler, so their work runs later on the main thread rather than inside
 * the fragment's call.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
        FragmentInterface.setFragmentHandlerInterface,
        FragmentInterface.setDeviceConnectSuccess,
        FragmentInterface.autoEventListener,
        FragmentInterface.nickNameChangeListener,
        FragmentInterface.infoListener,
        FragmentInterface.passCodeBackEvent,
        FragmentInterface.reStartFragment {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = true;

    /**
     * These request codes go to requestPermissions, and onRequestPermissionsResult passes their
     * results straight on to DeviceHandler.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 3213;
    public static final int REQUEST_CAMERA = 3214;
    /**
     * Only onActivityResult checks this code, and it only logs whether the result was 0
     * (Activity.RESULT_CANCELED) or anything else.
     */
    public static final int REQUEST_CODE_BT = 8899;

    /**
     * These are the message "what" codes. UIHandler switches on them, and several are reused when
     * messages are forwarded to fragment handlers, so every value must stay distinct.
     */
    public static final int GO_SETTINGS_BY_CLICKED = 555;
    public static final int AUTO_LISTENER = 666;
    /**
     * These go in msg.obj of a SCHEDULE_BTN message. BY_BTN clears isLockTabIconChanged, while
     * BY_AUTO leaves it as it is.
     */
    public static final int TURN_SCHEDULE_BY_BTN = 101;
    public static final int TURN_SCHEDULE_BY_AUTO = 103;
    public static final int NICKNAME_CHANGE_LISTENER = 777;
    public static final int BLE_NOT_ON = 1250;
    public static final int DEVICE_CONNECTED = 1345;
    public static final int DEVICE_DISCONNECTED = 2567;
    /**
     * MYBTTS_BTN, SCHEDULE_BTN and SETTINGS_BTN are also the values stored in OnWhichTab.
     */
    public static final int MYBTTS_BTN = 1122;
    public static final int SCHEDULE_BTN = 1256;
    public static final int SETTINGS_BTN = 1397;
    public static final int BTT2_SCHEDULE_BTN = 1479;
    public static final int LAUNCHER_FINISHED = 1111;
    public static final int LAUNCHER_LOADING = 2222;
    public static final int DEVICE_LIST_CHANGED = 3489;
    public static final int DEVICE_DATA_RECEIVED = 4334;

    /**
     * The Handler is built while the activity is constructed on the main thread, so all its
     * messages run on the main thread, including those posted by the launcher thread.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    private DeviceHandler mDeviceHandler;
    /**
     * This is the fragment handler set last through setHandler. While it is null, forwarded
     * messages such as DEVICE_CONNECTED and DEVICE_LIST_CHANGED are dropped.
     */
    private Handler currentFragmentHandler = null;
    private DBHandler mDBhandler;
    private boolean isOnResume = false;
    /**
     * ClearAllStack sets this when it is asked to pop while the activity is paused, and onResume
     * then repeats the clear.
     */
    private boolean isClearStackInBg = false;
    /**
     * Set true in deviceConnectSuccess and reset by a callback posted 1000 ms later.
     */
    public static boolean isPageAutoChanging;
    /**
     * When true, TurnToScheduleTab leaves the tab icons and colors unchanged. A button-driven
     * schedule turn and TurnToMyBttsTab reset it to false.
     */
    public static boolean isLockTabIconChanged;
    /**
     * Assigned in onCreate. getContext returns the activity created most recently, or null before
     * the first onCreate.
     */
    private static Context mContext;
    /**
     * Stays 0 until the first tab turn, and UIHandler ignores MYBTTS_BTN while it is 0.
     */
    public static int OnWhichTab;
    /**
     * Kept so DisconnectedEvent won't open a second dialog while one is showing.
     */
    private MyDialog disconnectDialog;

    private RelativeLayout vFather;
    /**
     * Made visible during the automatic tab switch after a connection and hidden again by a
     * callback 1000 ms later.
     */
    private RelativeLayout vUnclickableMask;
    private RelativeLayout vMyBttBtnRL, vScheduleBtnRL, vSettingsBtnRL;
    private RelativeLayout vLauncherImageRL;
    private TextView vMyBttTV, vScheduleTV, vSettingsTV;
    private ImageView vMyBttIV, vScheduleIV, vSettingsIV;
    public static final String DEFAULT_PASSCODE = "0000";


    private LocationManager mLocationManager;

    public static final boolean BTT2_DEBUG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "isRtl : " + getResources().getBoolean(R.bool.isRtl));
        Log.e(TAG, "onCreate: Task ID : " + getTaskId());
        // Set first so getContext works for any code that runs later in onCreate.
        mContext = this;
        setContentView(R.layout.activity_main);
        StartAppCenterAnalytics();
        initUI();
        mDBhandler = DBHandler.Instance();
        // DeviceHandler is a shared singleton. It receives this activity and then this UIHandler,
        // the target for the device message codes handled below.
        mDeviceHandler = DeviceHandler.instance();
        mDeviceHandler.startHandleDevices(this);
        mDeviceHandler.setHandler(mUIHandler);
        // Runs last because its messages touch the views bound by initUI.
        RunLauncher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
        // Carries out a back stack clear that was requested while paused, now that popping is
        // allowed.
        if (isClearStackInBg) {
            ClearAllStack();
        }
        mDeviceHandler.isPauseByEmailOrBrowser = false;
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that ClearAllStack only records a pending clear until onResume.
        isOnResume = false;
        Log.e(TAG, "onPause");
        if (mDeviceHandler.getConnectedDevices().size() != 0) {
            boolean isPauseByEmailOrBrowser = mDeviceHandler.isPauseByEmailOrBrowser;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // When isLanguageChange is set, the receiver stays registered and the flag is reset. Only
        // a later destroy without the flag unregisters it.
        if (!mDeviceHandler.isLanguageChange) {
            mDeviceHandler.unregisterReceiver();
        } else {
            mDeviceHandler.isLanguageChange = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 3213, 3214 and 9988 are passed on unchanged. 9988 is the code checkGPSPermission
        // uses. Any other code is ignored.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                Log.e(TAG, "onRequestPermissionsResult REQUEST_EXTERNAL_STORAGE");
                mDeviceHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_CAMERA:
                Log.e(TAG, "onRequestPermissionsResult REQUEST_CAMERA");
                mDeviceHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 9988:
                mDeviceHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BT) {
            if (resultCode == 0) {
                Log.e("REQUEST_CODE_BT", " not on");
            } else {
                Log.e("REQUEST_CODE_BT", " on");
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate. The language stored under "user_language", or the device's default
        // language if none is stored, goes to LanguageWrapper.wrap, and the wrapped context
        // becomes the activity's base for resource lookups.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = sharedPreferences.getString("user_language", Locale.getDefault().getLanguage());
        super.attachBaseContext(LanguageWrapper.wrap(newBase, language));
    }

    @Override
    public void onClick(View v) {
        // Each tab click becomes a UIHandler message rather than a direct tab change, so the
        // switch runs after the click returns.
        switch (v.getId()) {
            case R.id.my_btts_icon_RL:
                Log.e(TAG, "MyBtts Tag Click");
                mUIHandler.obtainMessage(MYBTTS_BTN).sendToTarget();
                break;
            case R.id.schedule_icon_RL:
                Log.e(TAG, "Schedule Tag Click");
                // Only the first connected device counts. When it is present and its passcode is
                // verified, version 1 opens the classic schedule and version 2 opens the BTT2
                // schedule for its address. Any other version does nothing.
                if (mDeviceHandler.getConnectedDevices().size() != 0 && mDeviceHandler.isPasscodeVerify) {
                    int deviceVersion = mDeviceHandler.getConnectedDevices().get(0).getDeviceVersion();
                    if (deviceVersion == 1) {
                        mUIHandler.obtainMessage(SCHEDULE_BTN, TURN_SCHEDULE_BY_BTN).sendToTarget();
                    } else if (deviceVersion == 2) {
                        mUIHandler.obtainMessage(BTT2_SCHEDULE_BTN,
                                mDeviceHandler.getConnectedDevices().get(0).getAddress()).sendToTarget();
                    }
                } else if (mDeviceHandler.getPreviouslyAndScanedDevices(getContext()).size() == 0) {
                    DialogHandler.DialogWithTitleMessage(getContext(), getString(R.string.no_btt_devices_are_available),
                            null, getString(R.string.ok), null, null, null);
                } else {
                    mUIHandler.obtainMessage(BTT2_SCHEDULE_BTN,
                            mDeviceHandler.getPreviouslyAndScanedDevices(getContext()).get(0).getAddress()).sendToTarget();
                }
                break;
            case R.id.settings_icon_RL:
                Log.e(TAG, "Schedule Tag Click");
                // A null obj makes TurnToSettingsTab stay on the settings list instead of jumping
                // to one device's settings.
                mUIHandler.obtainMessage(SETTINGS_BTN, null).sendToTarget();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops the activity's back stack, then the back stack of MyBTTsFragment's child
        // fragments. Only when both are empty does it finish the activity and exit the process.
        // With no MyBTTsFragment and an empty stack, back does nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            if (getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName()) != null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName());
                if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    fragment.getChildFragmentManager().popBackStackImmediate();
                } else {
                    Log.e(TAG, "onBackPressed: finish system");
                    finish();
                    System.exit(0);
                    super.onBackPressed();
                }
            }
        }
    }

    private void StartAppCenterAnalytics() {
        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
    }

    private void HandleException() {
        // The instanceof check installs CustomExceptionHandler as the default handler at most
        // once, so calling this again doesn't wrap it in another instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
                    Environment.getExternalStorageDirectory() + "/HunterBTT/", getPackageName()));
        }
    }

    private void CheckWriteReadPermission() {
        String[] permArray = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        // Each missing permission is requested on its own, and both requests use
        // REQUEST_EXTERNAL_STORAGE, so their results reach DeviceHandler under the same code.
        for (int index = 0; permArray.length > index; index++) {
            if (ActivityCompat.checkSelfPermission(this, permArray[index]) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "CheckPermission: lost permission " + permArray[index]);
                ActivityCompat.requestPermissions(this, new String[]{permArray[index]}, REQUEST_EXTERNAL_STORAGE);
            } else {
                Log.e(TAG, "CheckPermission: got permission" + permArray[index]);
            }
        }
    }

    private void CheckGPSStatus() {
        mLocationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
        // The GPS state is only logged, and the permission check runs in either case.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.e(TAG, "CheckGPSStatus: gps turn on");
        } else {
            Log.e(TAG, "CheckGPSStatus: gps turn off");
        }
        checkGPSPermission();
    }

    private boolean checkGPSPermission() {
        // On API 21 and above without coarse location, both branches make the same request with
        // code 9988 and return false, and only the log text differs. With the permission granted,
        // or below API 21, GPS updates are registered with a minimum of 1000 ms and 1 m between
        // them, and the method returns true.
        if (Build.VERSION.SDK_INT >= 21) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "ACCESS_COARSE_LOCATION PERMISSION_DENY");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                            9988);
                    Log.e(TAG, "shouldShowRequestPermissionRationale");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                            9988);
                    Log.e(TAG, "requestPermissions");
                }
                return false;
            } else {
                Log.e(TAG, "ACCESS_COARSE_LOCATION PERMISSION_GRANTED");
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, mLocationListener);
                return true;
            }
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, mLocationListener);
        return true;
    }

    /**
     * Location values are not used. Only changes in whether the provider is enabled are logged.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: ");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: ");
        }
    };

    private void initUI() {
        DeclareUI();
    }

    private void DeclareUI() {
        // Each of the three tab containers gets this activity as its click listener. Their ids are
        // the cases in onClick.
        vFather = (RelativeLayout) findViewById(R.id.container);
        vUnclickableMask = (RelativeLayout) findViewById(R.id.un_clickable_mask);
        vMyBttBtnRL = (RelativeLayout) findViewById(R.id.my_btts_icon_RL);
        vMyBttBtnRL.setOnClickListener(this);
        vScheduleBtnRL = (RelativeLayout) findViewById(R.id.schedule_icon_RL);
        vScheduleBtnRL.setOnClickListener(this);
        vSettingsBtnRL = (RelativeLayout) findViewById(R.id.settings_icon_RL);
        vSettingsBtnRL.setOnClickListener(this);
        vMyBttTV = (TextView) findViewById(R.id.my_btts_icon_TV);
        vScheduleTV = (TextView) findViewById(R.id.schedule_icon_TV);
        vSettingsTV = (TextView) findViewById(R.id.settings_icon_TV);
        vMyBttIV = (ImageView) findViewById(R.id.my_btts_icon_IV);
        vScheduleIV = (ImageView) findViewById(R.id.schedule_icon_IV);
        vSettingsIV = (ImageView) findViewById(R.id.settings_icon_IV);
        vLauncherImageRL = (RelativeLayout) findViewById(R.id.launcherImageRL);
    }

    private void RunLauncher() {
        // The step counter ends the loop after two 1.5 s sleeps. At 1.5 s, step 1 builds the tabs
        // behind the launcher image. At 3.0 s, step 2 hides the image. Both steps post to
        // UIHandler, so the fragment work runs on the main thread.
        new Thread(new Runnable() {
            int step = 0;

            @Override
            public void run() {
                while (step < 2) {
                    SystemClock.sleep(1500L);
                    step++;
                    switch (step) {
                        case 1:
                            Log.e(TAG, "run:loading tab 1");
                            mUIHandler.obtainMessage(LAUNCHER_LOADING).sendToTarget();
                            break;
                        case 2:
                            Log.e(TAG, "run: Launcher View Gone");
                            mUIHandler.obtainMessage(LAUNCHER_FINISHED).sendToTarget();
                            break;
                    }
                }
            }
        }).start();
    }

    private void LuncherFinishedEvent() {
        // The image can hide safely because the MyBTTs tab was built at the loading step 1.5 s
        // earlier, and that fragment is told the launch is over.
        vLauncherImageRL.setVisibility(View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName());
        if (fragment != null) {
            ((MyBTTsFragment) fragment).launchFinishEvent();
        }
    }

    private void LuncherLoadingEvent() {
        // The settings fragment is added hidden first, and TurnToMyBttsTab then makes MyBTTs the
        // visible tab and hides settings again.
        FirstLoadOfSettings();
        TurnToMyBttsTab();
    }

    private void FirstLoadOfSettings() {
        // Adding BTT2SettingsFragment early means TurnToSettingsTab later finds it by tag and
        // shows it without creating it. commitAllowingStateLoss keeps the commit from throwing if
        // state was already saved.
        BTT2SettingsFragment fragment = new BTT2SettingsFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, BTT2SettingsFragment.class.getSimpleName())
                .hide(fragment).commitAllowingStateLoss();
    }

    private void TurnFragment(Fragment mFragment, String TAG) {
        // The fragment is added rather than replacing anything, so earlier tab fragments stay in
        // the container and callers must hide them.
        ClearAllStack();
        getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment, TAG).commitAllowingStateLoss();
    }

    private void TurnFragmentAndAddToBackStack(Fragment mFragment, String TAG) {
        // Unlike the other helpers it uses commit(), which throws if the activity's state has been
        // saved. The back stack entry name equals the tag.
        getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment, TAG).addToBackStack(TAG).commit();
    }

    private boolean ShowFragment(String TAG, boolean isAddStackInOrder) {
        // Returns whether a fragment with the tag exists. When it returns false, callers create
        // one through TurnFragment. With isAddStackInOrder set, the back stack is cleared even
        // when nothing is shown.
        if (isAddStackInOrder) {
            ClearAllStack();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            transaction.show(fragmentManager.findFragmentByTag(TAG)).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * A missing tag is a no-op that returns false, so callers may hide tabs that were never
     * created.
     */
    private boolean HideFragment(String TAG) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            transaction.hide(fragmentManager.findFragmentByTag(TAG)).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * Same rule as HideFragment: a missing tag returns false and commits nothing.
     */
    private boolean RemoveFragment(String TAG) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            transaction.remove(fragmentManager.findFragmentByTag(TAG)).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    private void TurnToMyBttsTab() {
        // OnWhichTab is set before anything else, so later messages see the new tab.
        OnWhichTab = MYBTTS_BTN;
        passCodeNotNeedDisconnect();
        if (ShowFragment(MyBTTsFragment.class.getSimpleName(), true)) {
            Log.e(TAG, "TurnToMyBttsTab: show");
        } else {
            TurnFragment(new MyBTTsFragment(), MyBTTsFragment.class.getSimpleName());
        }
        isLockTabIconChanged = false;
        // Every other known tab fragment is hidden, not removed, so its state survives until the
        // next visit.
        HideFragment(ScheduleFragment.class.getSimpleName());
        HideFragment(SettingsFragment.class.getSimpleName());
        HideFragment(BTT2ScheduleFragment.class.getSimpleName());
        HideFragment(BTT2SettingsFragment.class.getSimpleName());
        OnFocusTab(R.drawable.ic_mybtts_active, vMyBttIV, vMyBttTV);
        OffFocusTab(R.drawable.ic_schedule, vScheduleIV, vScheduleTV);
        OffFocusTab(R.drawable.ic_more_unselected, vSettingsIV, vSettingsTV);
    }

    private void TurnToScheduleTab(int turnType) {
        OnWhichTab = SCHEDULE_BTN;
        passCodeNotNeedDisconnect();

        // One ScheduleFragment instance is reused when it exists. Otherwise a new one is added
        // after the back stack is cleared.
        if (ShowFragment(ScheduleFragment.class.getSimpleName(), true)) {
            Log.e(TAG, "TurnToScheduleTab: schedule show");
        } else {
            TurnFragment(new ScheduleFragment(), ScheduleFragment.class.getSimpleName());
        }
        // A button turn always recolors the tab icons. An automatic turn from deviceConnectSuccess
        // recolors them only when isLockTabIconChanged is false.
        if (turnType == TURN_SCHEDULE_BY_BTN) {
            isLockTabIconChanged = false;
        }
        // Only the MyBTTs and BTT2 settings fragments are hidden here.
        HideFragment(MyBTTsFragment.class.getSimpleName());
        HideFragment(BTT2SettingsFragment.class.getSimpleName());
        if (!isLockTabIconChanged) {
            OffFocusTab(R.drawable.ic_mybtts, vMyBttIV, vMyBttTV);
            OnFocusTab(R.drawable.ic_schedule_active, vScheduleIV, vScheduleTV);
            OffFocusTab(R.drawable.ic_more_unselected, vSettingsIV, vSettingsTV);
        }
    }

    /**
     * A reused fragment gets the UI handler again and loads the given address. A new one gets the
     * address as an argument.
     */
    private void TurnToBTT2ScheduleTab(String address) {
        // Both schedule kinds record SCHEDULE_BTN, so DisconnectedEvent and the MYBTTS_BTN case
        // treat them the same way.
        OnWhichTab = SCHEDULE_BTN;
        if (ShowFragment(BTT2ScheduleFragment.class.getSimpleName(), true)) {
            Log.e(TAG, "TurnToBTT2ScheduleTab: schedule show");
            BTT2ScheduleFragment f = (BTT2ScheduleFragment) getSupportFragmentManager().findFragmentByTag(BTT2ScheduleFragment.class.getSimpleName());
            f.setUIHandler();
            f.loadDeviceByAddress(address);
        } else {
            TurnFragment(BTT2ScheduleFragment.newInstance(address), BTT2ScheduleFragment.class.getSimpleName());
        }
        HideFragment(MyBTTsFragment.class.getSimpleName());
        HideFragment(SettingsFragment.class.getSimpleName());
        HideFragment(BTT2SettingsFragment.class.getSimpleName());
        OffFocusTab(R.drawable.ic_mybtts, vMyBttIV, vMyBttTV);
        OnFocusTab(R.drawable.ic_schedule_active, vScheduleIV, vScheduleTV);
        OffFocusTab(R.drawable.ic_more_unselected, vSettingsIV, vSettingsTV);
    }

    private void TurnToSettingsTab(String gotoBttSettingAddress) {
        OnWhichTab = SETTINGS_BTN;
        passCodeNotNeedDisconnect();
        // The reused settings fragment reloads its list on every visit. A new fragment is added
        // when none was created at launch.
        if (ShowFragment(BTT2SettingsFragment.class.getSimpleName(), true)) {
            Log.e(TAG, "TurnToSettingsTab: settings show");
            BTT2SettingsFragment f = (BTT2SettingsFragment) getSupportFragmentManager().findFragmentByTag(BTT2SettingsFragment.class.getSimpleName());
            f.reloadList();
        } else {
            TurnFragment(new BTT2SettingsFragment(), BTT2SettingsFragment.class.getSimpleName());
        }
        // Runs after the fragment is shown or added, since the jump depends on it being in the
        // container.
        gotoBttSetting(gotoBttSettingAddress);
        HideFragment(MyBTTsFragment.class.getSimpleName());
        HideFragment(ScheduleFragment.class.getSimpleName());
        HideFragment(BTT2ScheduleFragment.class.getSimpleName());
        OffFocusTab(R.drawable.ic_mybtts, vMyBttIV, vMyBttTV);
        OffFocusTab(R.drawable.ic_schedule, vScheduleIV, vScheduleTV);
        OnFocusTab(R.drawable.ic_more_active, vSettingsIV, vSettingsTV);
    }

    private void gotoBttSetting(final String gotoBttSettingAddress) {
        // A null address keeps the settings list. Otherwise the lookup happens now and the call
        // runs 100 ms later on the main thread, after pending fragment transactions have had a
        // chance to run.
        if (gotoBttSettingAddress != null) {
            Log.e(TAG, "TurnToSettingsTab: settings show and to go to bttSetting");
            final BTT2SettingsFragment f = (BTT2SettingsFragment) getSupportFragmentManager().findFragmentByTag(BTT2SettingsFragment.class.getSimpleName());
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    f.gotoBttSetting(gotoBttSettingAddress);
                }
            }, 100);
        }
    }

    /**
     * Pops every back stack entry, unless one of them is "passcode_fragment": then the passcode
     * screen and everything around it stay. While paused, nothing is popped. The flag is set
     * instead, and onResume calls this again.
     */
    private void ClearAllStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int j = 0; j < fragmentManager.getBackStackEntryCount(); j++) {
            if ("passcode_fragment".equals(fragmentManager.getBackStackEntryAt(j).getName())) {
                return;
            }
        }
        // popBackStack only queues a pop, so the count does not shrink during the loop. With 3
        // entries, three pops are queued and the flag ends false. While paused, no pops are queued
        // and the flag ends true. An empty stack leaves the flag unchanged.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            String id = fragmentManager.getBackStackEntryAt(i).getName();
            Log.e(TAG, "ClearAllStack: " + id);
            if (isOnResume) {
                fragmentManager.popBackStack();
                isClearStackInBg = false;
            } else {
                isClearStackInBg = true;
            }
        }
    }

    private void OnFocusTab(int icon, ImageView IV, TextView TV) {
        // Glide loads the drawable into the icon. The application context ties that load to the
        // app rather than to this activity. White text marks the selected tab, and OffFocusTab
        // uses tab_not_focus.
        Glide.with(getApplicationContext()).load(icon).into(IV);
        TV.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void OffFocusTab(int icon, ImageView IV, TextView TV) {
        Glide.with(getApplicationContext()).load(icon).into(IV);
        TV.setTextColor(ContextCompat.getColor(this, R.color.tab_not_focus));
    }

    private void DisconnectedEvent(String address) {
        // Whatever the current tab, the classic schedule is removed, passcode verification is
        // cleared and the stored device record is updated. Only off the MyBTTs tab does a dialog
        // appear and the app return to MyBTTs.
        RemoveFragment(ScheduleFragment.class.getSimpleName());
        mDeviceHandler.isPasscodeVerify = false;
        DBHandler dbHandler = new DBHandler();
        dbHandler.updatePreviouslyData(this, 1, address);
        if (OnWhichTab == MYBTTS_BTN) {
            return;
        }
        List<HashMap<String, String>> previouslyData = dbHandler.getBTTData(this, true, address);
        String bluetoothName = "";
        // If the database has no record, the name stays empty and DialogUtil.JudgementOfNickname
        // receives it as it is.
        if (previouslyData != null) {
            bluetoothName = previouslyData.get(0).get("bluetoothName");
        }
        try {
            // A dialog that is already showing suppresses both a second dialog and the tab switch
            // below.
            if (disconnectDialog != null) {
                if (disconnectDialog.isShowing()) {
                    return;
                }
            }
            if (OnWhichTab != 0) {
                disconnectDialog = DialogHandler.DialogWithTitleMessage(this, String.format(getString(R.string.device_name_lost_connection),
                        DialogUtil.JudgementOfNickname(dbHandler, bluetoothName, address)), getString(R.string.please_move_closer_to_btt_check),
                        getString(R.string.ok), null, null, null);
            }
            // The switch to MyBTTs goes through UIHandler, which ignores it while OnWhichTab is 0.
            mUIHandler.obtainMessage(MYBTTS_BTN).sendToTarget();
        } catch (Exception e) {
            Log.e(TAG, "DisconnectedEvent: " + e);
        }
    }

    private void passCodeNotNeedDisconnect() {
        // The tag is looked up in the activity's fragment manager. Every tab turn except the BTT2
        // schedule calls this first, so a shown passcode screen is told not to disconnect.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("passcode_fragment");
        if (fragment != null) {
            ((PasscodeFragment) fragment).notNeedDissconnect();
        }
    }

    private void BLETurnOffEvent() {
        // The MyBTTs fragment must implement blueToothEnableListener, or the cast throws.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName());
        if (fragment != null) {
            ((FragmentInterface.blueToothEnableListener) fragment).blueToothEnableEvent();
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Static, and holding the activity only weakly, so delayed messages such as the launcher steps
     * and the 500 ms and 1000 ms posts don't keep a destroyed activity alive. Messages that arrive
     * after it is collected are dropped at the null check.
     */
    private static class UIHandler extends Handler {
        private WeakReference<MainActivity> mActivity;

        UIHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String address;
            MainActivity activity = mActivity.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case LAUNCHER_FINISHED:
                    activity.LuncherFinishedEvent();
                    break;
                case LAUNCHER_LOADING:
                    activity.LuncherLoadingEvent();
                    break;
                case SCHEDULE_BTN:
                    // msg.obj must be a boxed Integer holding TURN_SCHEDULE_BY_BTN or
                    // TURN_SCHEDULE_BY_AUTO.
                    activity.TurnToScheduleTab((Integer) msg.obj);
                    break;
                case BTT2_SCHEDULE_BTN:
                    activity.TurnToBTT2ScheduleTab((String) msg.obj);
                    break;
                case SETTINGS_BTN:
                    activity.TurnToSettingsTab((msg.obj != null) ? (String) msg.obj : null);
                    break;
                case NICKNAME_CHANGE_LISTENER:
                    if (activity.currentFragmentHandler != null) {
                        activity.currentFragmentHandler.obtainMessage(NICKNAME_CHANGE_LISTENER).sendToTarget();
                    }
                    break;
                case AUTO_LISTENER:
                    // msg.obj is the boxed int posted by AutoListenerEvent. It is unboxed here and
                    // sent on to the current fragment handler.
                    int value = ((int) msg.obj);
                    if (activity.currentFragmentHandler != null) {
                        activity.currentFragmentHandler.obtainMessage(AUTO_LISTENER, value).sendToTarget();
                    }
                    break;

                // A connection is only forwarded here. The tab change after a connection comes
                // from deviceConnectSuccess.
                case DEVICE_CONNECTED:
                    address = (String) msg.obj;
                    if (activity.currentFragmentHandler != null) {
                        activity.currentFragmentHandler.obtainMessage(DEVICE_CONNECTED, address).sendToTarget();
                    }
                    break;

                case DEVICE_DISCONNECTED:
                    address = (String) msg.obj;
                    activity.DisconnectedEvent(address);
                    break;

                case BLE_NOT_ON:
                    activity.BLETurnOffEvent();
                    break;
                case MYBTTS_BTN:
                    // OnWhichTab is 0 until the launcher's loading step turns to a tab, so
                    // MYBTTS_BTN messages arriving earlier don't build the tabs early.
                    if (OnWhichTab == 0) {
                        break;
                    }
                    activity.TurnToMyBttsTab();
                    break;
                case DEVICE_LIST_CHANGED:
                    if (activity.currentFragmentHandler != null) {
                        activity.currentFragmentHandler.obtainMessage(DEVICE_LIST_CHANGED).sendToTarget();
                    }
                    break;
                case DEVICE_DATA_RECEIVED:
                    // The bundle carries the device address, the raw bytes and the characteristic
                    // name. A null bundle ends handling of this message.
                    Bundle arg = (Bundle) msg.obj;
                    if (arg == null) {
                        Log.e(TAG, "arg == null");
                        return;
                    }
                    String addr = arg.getString("DEVICE_ADDRESS");
                    byte[] dataFromDevice = arg.getByteArray("DEVICE_DATA");
                    String characteristic = arg.getString("EXTRAS_CHARACTERISTIC");
                    Log.e(TAG, "DEVICE_DATA_RECEIVED " + characteristic);

                    if (activity.mDeviceHandler.getConnectedDevices().size() == 0) {
                        break;
                    }
                    // The first connected device's version picks the decoder. Version 1 uses
                    // DataReceivedHandler. Any other version uses DataReceviedHandlerBTT2 together
                    // with the characteristic.
                    switch (activity.mDeviceHandler.getConnectedDevices().get(0).getDeviceVersion()) {
                        case 1:
                            Bundle data = DataReceivedHandler.DataReceiver(dataFromDevice, addr);
                            Fragment scheduleFragment = activity.getSupportFragmentManager().findFragmentByTag(ScheduleFragment.class.getSimpleName());
                            // Without a current handler nothing is delivered, not even to a hidden
                            // schedule. A hidden ScheduleFragment gets the data directly as well
                            // as the current handler. A visible one, or none at all, means only
                            // the current handler gets it.
                            if (activity.currentFragmentHandler != null) {
                                if (scheduleFragment != null) {
                                    if (!scheduleFragment.isHidden()) {
                                        activity.currentFragmentHandler.obtainMessage(DEVICE_DATA_RECEIVED, data).sendToTarget();
                                    } else {
                                        ((FragmentInterface.getFragementHandlerInterface) scheduleFragment).getFragmentHandler()
                                                .obtainMessage(DEVICE_DATA_RECEIVED, data).sendToTarget();
                                        activity.currentFragmentHandler.obtainMessage(DEVICE_DATA_RECEIVED, data).sendToTarget();
                                    }
                                } else {
                                    activity.currentFragmentHandler.obtainMessage(DEVICE_DATA_RECEIVED, data).sendToTarget();
                                }
                            }
                            break;
                        default:
                            Bundle dataBTT2 = DataReceviedHandlerBTT2.DataReceiver(activity.getApplicationContext(), characteristic, dataFromDevice, addr);
                            if (activity.currentFragmentHandler != null) {
                                activity.currentFragmentHandler.obtainMessage(DEVICE_DATA_RECEIVED, dataBTT2).sendToTarget();
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        // The new handler replaces the previous one, and a null argument throws
        // NullPointerException at the log call.
        currentFragmentHandler = handler;
        Log.e(TAG, "Set current handler : " + currentFragmentHandler.toString());
    }

    @Override
    public void deviceConnectSuccess() {
        // At least one connected device is needed, since get(0) is read. For version 1 the
        // timeline is: at 0 ms the mask shows and a hidden ScheduleFragment is added, at 500 ms
        // the schedule opens, and at 1000 ms the mask hides and the flag clears. Versions other
        // than 1 and 2 do nothing.
        isPageAutoChanging = true;
        if (mDeviceHandler.getConnectedDevices().get(0).getDeviceVersion() == 1) {
            Fragment scheduleFragment = getSupportFragmentManager().findFragmentByTag(ScheduleFragment.class.getSimpleName());
            // The ScheduleFragment is added hidden now so it exists before the 500 ms switch and
            // can receive data. An existing instance is kept.
            if (scheduleFragment == null) {
                ScheduleFragment fragment = new ScheduleFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content, fragment, ScheduleFragment.class.getSimpleName());
                transaction.hide(fragment);
                transaction.commitAllowingStateLoss();
            } else {
                Log.e(TAG, "deviceConnectSuccess: find multi-schedule fragment error");
            }

            vUnclickableMask.setVisibility(View.VISIBLE);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName());
                    Handler handler = null;
                    if (fragment != null) {
                        // Popping the passcode child entry closes the passcode screen inside
                        // MyBTTs. The MyBTTs handler is then registered before the automatic
                        // schedule turn.
                        if (fragment.getChildFragmentManager().findFragmentByTag("passcode_fragment") != null) {
                            fragment.getChildFragmentManager().popBackStackImmediate();
                        }
                        handler = ((FragmentInterface.getFragementHandlerInterface) fragment).getFragmentHandler();
                    }
                    if (handler != null) {
                        setHandler(handler);
                    } else {
                        Log.e(TAG, "didn't attach Mybtts Handler ");
                    }
                    mUIHandler.obtainMessage(SCHEDULE_BTN, TURN_SCHEDULE_BY_AUTO).sendToTarget();
                    // The double-click timer is reset to now so a tap right after the automatic
                    // switch is filtered out.
                    NoDoubleClickUtil.setLastClickTimeToCurrent();
                }
            }, 500);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vUnclickableMask.setVisibility(View.GONE);
                    isPageAutoChanging = false;
                }
            }, 1000);

        } else if (mDeviceHandler.getConnectedDevices().get(0).getDeviceVersion() == 2) {
            vUnclickableMask.setVisibility(View.VISIBLE);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For BTT2 the progress indicator is dismissed and the passcode screen popped
                    // before the schedule opens for the connected device's address.
                    Common.dismissProgress();
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(MyBTTsFragment.class.getSimpleName());
                    if (fragment != null && fragment.getChildFragmentManager().findFragmentByTag("passcode_fragment") != null) {
                        fragment.getChildFragmentManager().popBackStackImmediate();
                    }
                    mUIHandler.obtainMessage(BTT2_SCHEDULE_BTN, mDeviceHandler.getConnectedDevices().get(0).getAddress()).sendToTarget();
                    NoDoubleClickUtil.setLastClickTimeToCurrent();
                }
            }, 500);
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vUnclickableMask.setVisibility(View.GONE);
                    isPageAutoChanging = false;
                }
            }, 1000);
        }

    }

    @Override
    public void previouslyDeviceClicked(String address) {
        // Called directly rather than through UIHandler, so the tab changes before this callback
        // returns.
        TurnToBTT2ScheduleTab(address);
    }

    @Override
    public void AutoListenerEvent(int type) {
        // The event goes through UIHandler, which forwards it only if a fragment handler is
        // registered.
        mUIHandler.obtainMessage(AUTO_LISTENER, type).sendToTarget();
    }

    @Override
    public void nickNameChangeEvent() {
        mUIHandler.obtainMessage(NICKNAME_CHANGE_LISTENER).sendToTarget();
    }

    @Override
    public void infoClickedEvent(boolean isBTT2, String gotoInfoSettingAddress) {
        // A BTT2 device gets a new BttSettingsFragment pushed through Common.TurnFragment.
        // Otherwise the settings tab opens and jumps to that address 100 ms after the switch.
        if (isBTT2) {
            final BttSettingsFragment f = BttSettingsFragment.newInstance(gotoInfoSettingAddress);
            Common.TurnFragment(getSupportFragmentManager(), R.id.content, f, BttSettingsFragment.class.getSimpleName());
        } else {
            mUIHandler.obtainMessage(SETTINGS_BTN, gotoInfoSettingAddress).sendToTarget();
        }

    }

    @Override
    public void passCodeBackEvent(String address) {
        // OnWhichTab is zeroed, then TurnToMyBttsTab sets it back to MYBTTS_BTN straight away.
        OnWhichTab = 0;
        TurnToMyBttsTab();
    }

    @Override
    public void reStartFragmentEvent() {
        // With no connected device nothing happens. Otherwise the classic schedule is dropped and
        // a new, visible instance is added after the back stack is cleared.
        if (mDeviceHandler.getConnectedDevices().size() == 0) {
            return;
        }
        RemoveFragment(ScheduleFragment.class.getSimpleName());
        TurnFragment(new ScheduleFragment(), ScheduleFragment.class.getSimpleName());
    }

    private void testAnalytics() {
    }

    @Override
    public void UnlockScreenLocker() {
    }
}
