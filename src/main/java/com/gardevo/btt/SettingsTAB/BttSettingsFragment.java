/*
 * Shows and edits the settings of one Bluetooth LE device: its name, nickname, firmware version,
 * battery, signal and a four-digit passcode. Clicks and incoming device events become messages on
 * one UIHandler, whose switch calls the matching event method. Saving or disabling a passcode
 * sends it to the device through a command handler chosen by device version (the shared
 * CommandHandler for version 1, the device's own for version 2) and stores a bcrypt hash in the
 * local database. The current passcode is shared through the static
 * MyBTTsFragment.CurrentPasscode, where "0000" is treated as no passcode. The Save button turns
 * blue only while the nickname or passcode field differs from the stored value.
 */
package com.gardevo.btt.SettingsTAB;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import org.mindrot.jbcrypt.BCrypt;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DataReceivedHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.CustomView.EditText.PassCodeEditText;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.Dialog.MyDialog;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.MyBTTsTAB.MyBTTsFragment;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeHide;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeShow;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;

/**
 * Implements the handler and battery/RSSI interfaces so outside code can post messages to
 * mUIHandler and push readings in through share.
 */
public class BttSettingsFragment extends Fragment implements View.OnClickListener, FragmentInterface.getFragementHandlerInterface, FragmentInterface.shareBatteryAndRssi
{
    public static final String TAG = "BttSettingsFragment";
    /**
     * Gates only the click log lines in onClick; the other Log.e calls run regardless.
     */
    private static boolean DEBUG = true;
    private static final String WHICH_TAB_USE = "which_tab_using";
    /**
     * Message codes for mUIHandler; onClick and the save and disable flows send these instead of
     * calling the event methods directly, so each action runs later from the handler's queue.
     */
    public static final int BACK_CLICKED = 111;
    public static final int SAVE_CLICKED = 222;
    public static final int DISABLE_CLICKED = 333;
    public static final int EYES_CLICKED = 444;
    public static final int VIEW_BEEN_COVERED = 777;
    /**
     * DISABLE_BY_TEXT and DISABLE_BY_SAVE travel as msg.obj with DISABLE_CLICKED, boxed to Integer
     * and cast back to int; only DISABLE_BY_SAVE makes a confirmed disable navigate back.
     */
    public static final int DISABLE_BY_TEXT = 555;
    public static final int DISABLE_BY_SAVE = 666;

    /////////////////////////////////////////////////////////////////////////////////////
    private TextView vFirmwareVersionTV;
    private TextView vTitleTV;
    private TextView vNickNameTV;
    private EditText vNickNameET;
    private TextView vDeviceNameTV;
    private PassCodeEditText vPassCodeET;
    private TextView vDisableTV;
    private TextView vDigitCodeDiscribeTV;
    private ImageView vSignalIV, vBatteryIV, vPasscodeIV, vBackIV, vSaveIV;
    private TextView vBatteryTV;
    private RelativeLayout vBttSettingsContainerRL;

    ////////////////////////////////////////////////////////////////////////////////////
    private Context context;
    /**
     * Set from the arguments in onCreate; onCreateView needs it non-null whenever the device is
     * loaded from the database or compared with a connected version 2 device.
     */
    private String current_address;
    /**
     * Assigned only when the chosen device reports version 1; version 2 paths use
     * CurrentDevice.getCommandHandlerBTT2() instead.
     */
    private CommandHandler mCommandHandler;
    /**
     * Chosen in onCreateView; most methods dereference it without a null check.
     */
    private BLEDevice CurrentDevice = null;
    private DBHandler mDBHandler;
    private DeviceHandler mDeviceHandler;
    /**
     * EyesClickedEvent reads this to pick the opposite state; ShowPassCode and HidePassCode keep
     * it in step with the field's transformation.
     */
    private boolean isPasscodeShow = false;
    /**
     * Kept so repeated low readings do not open a second dialog while one is still showing.
     */
    private MyDialog lowBatteryDialog;
    private Runnable RssiRunnable;
    private Resources resources;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static BttSettingsFragment newInstance(String current_address)
    {
        // The address goes into the arguments bundle because the framework recreates fragments
        // with the no-argument constructor and restores that bundle; onCreate reads the same
        // "PARAM_ADDRESS" key.
        BttSettingsFragment fragment = new BttSettingsFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", current_address);
        fragment.setArguments(args);
        return fragment;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    private UIHandler mUIHandler = new UIHandler(this);

    /**
     * Static with a weak reference so queued or delayed messages do not keep a destroyed fragment
     * alive; once the fragment is collected, messages are dropped. Being created in a field
     * initializer, it uses the Looper of the thread that constructs the fragment.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<BttSettingsFragment> mFragment;

        UIHandler(BttSettingsFragment fragment)
        {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            BttSettingsFragment fragment = mFragment.get();
            if (fragment == null) return;
            Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what)
            {
                case BACK_CLICKED:
                    // Popping the back stack needs an attached activity, so a back message that
                    // arrives after removal is ignored.
                    if (!fragment.isAdded()) break;
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;

                case SAVE_CLICKED:
                    fragment.SaveEvent();
                    break;

                case DISABLE_CLICKED:
                    fragment.DisableEvent((int)msg.obj);
                    break;

                case EYES_CLICKED:
                    fragment.EyesClickedEvent();
                    break;

                case VIEW_BEEN_COVERED:
                    fragment.viewBeenCoveredEvent();
                    break;

                // command communication finished
                case 8987:
                    // The payload must be a CommandAction; any other object here throws
                    // ClassCastException.
                    CommandAction mCommandAction = (CommandAction) msg.obj;
                    if (mCommandAction.isSuccess)
                    {
                        if (mCommandAction.action.equals(CommandAction.actionType.WRITE)) {}
                        if (mCommandAction.action.equals(CommandAction.actionType.NOTIFY)) {}
                        if (mCommandAction.action.equals(CommandAction.actionType.READ)) {}
                    }
                    // Whatever the outcome, the command sequence advances with this handler as
                    // target, through the shared CommandHandler for version 1 or the device's own
                    // handler for version 2; CurrentDevice must be set.
                    if(fragment.CurrentDevice.getDeviceVersion() == 1)
                        fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);
                    else if (fragment.CurrentDevice.getDeviceVersion() == 2)
                        fragment.CurrentDevice.getCommandHandlerBTT2().doNextCommand(fragment.mUIHandler);
                    break;

                // device data received
                case 4334:
                    Log.e(TAG, "DEVICE_DATA_RECEIVED");
                    // A null bundle ends handling with return rather than break; since nothing
                    // follows the switch, both just finish the message.
                    Bundle arg = (Bundle) msg.obj;

                    if (arg == null)
                    {
                        Log.e(TAG, "arg == null");
                        return;
                    }
                    String commandHead = arg.getString("commandHead");
                    String hex_string = arg.getString("hex_string_receiver");

                    // Battery is read only for short strings: a hex_string of "1A" (length 2)
                    // passes and battery_receiver goes to SetBatteryValue, while a null or
                    // four-plus character string leaves the display unchanged.
                    if (hex_string != null && hex_string.length() < 4 )
                    {
                        int battery = arg.getInt("battery_receiver");
                        fragment.SetBatteryValue(battery);
                    }
                    break;
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the fragment is not made through newInstance, current_address
        // stays null.
        if (getArguments() != null)
        {
            current_address = getArguments().getString("PARAM_ADDRESS");
        }
    }

    /**
     * CurrentDevice is chosen before the views are built because DeclareUI and the judgement
     * methods read its name, nickname and version.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_btt_settings, container,false);
        context = getContext();
        resources = getResources();

        mDeviceHandler = DeviceHandler.instance();
        mDBHandler = DBHandler.Instance();

        // With a connected device the first one is taken; a version 1 device is kept even if its
        // address differs from current_address, while a version 2 device is replaced by the
        // database record when the addresses differ. With nothing connected, the record for
        // current_address is loaded.
        if (mDeviceHandler.getConnectedDevices().size() > 0)
        {
            CurrentDevice = (BLEDevice) mDeviceHandler.getConnectedDevices().get(0);
            if (CurrentDevice.getDeviceVersion() == 1)
                mCommandHandler = CommandHandler.Instance();
            else if (CurrentDevice.getDeviceVersion() == 2)
                if(!current_address.equals(CurrentDevice.getAddress()))
                    CurrentDevice = mDBHandler.getBLEDevice(context, current_address);
        }
        else
        {
            CurrentDevice = mDBHandler.getBLEDevice(context, current_address);
        }
        // HidePassCode must follow initUI because it writes to vPasscodeIV and vPassCodeET, which
        // DeclareUI looks up; the covered-view check is queued last so it measures the finished
        // layout.
        initUI(mView);
        HidePassCode();
        checkIsViewBeenCovered();
        return mView;
    }

    /**
     * Closes the soft keyboard when the fragment leaves the foreground; getView() must still be
     * non-null here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
    public void onAttach(Context c)
    {
        super.onAttach(c);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        StopRssi();
    }

    /**
     * Each click only posts a message and the work runs in UIHandler. The disable text passes
     * DISABLE_BY_TEXT, so confirming its dialog leaves the user on this screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btt_settings_go_back_IV:
                if(DEBUG) Log.e(TAG, "BACK Clicked");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;

            case R.id.btt_settings_save_Btn:
                if(DEBUG) Log.e(TAG, "SAVE Clicked");
                mUIHandler.obtainMessage(SAVE_CLICKED).sendToTarget();
                break;

            case R.id.btt_settings_disable_passcode_TV:
                if(DEBUG) Log.e(TAG, "DISABLE Clicked");
                mUIHandler.obtainMessage(DISABLE_CLICKED, DISABLE_BY_TEXT).sendToTarget();
                break;

            case R.id.btt_settings_show_hide_passcode_IV:
                if(DEBUG) Log.e(TAG, "EYES Clicked ");
                mUIHandler.obtainMessage(EYES_CLICKED).sendToTarget();
                break;
            default:
                break;
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    private void DeclareUI(View mView)
    {
        // Title, device name and nickname field are filled only when CurrentDevice is set.
        vBttSettingsContainerRL = (RelativeLayout) mView.findViewById(R.id.btt_settings_container_RL);
        vBatteryTV = (TextView) mView.findViewById(R.id.btt_settings_battery_TV);
        vNickNameTV = (TextView) mView.findViewById(R.id.btt_settings_nickname_name_TV);
        vTitleTV = (TextView) mView.findViewById(R.id.btt_settings_head_TV);
        if(CurrentDevice != null)
            vTitleTV.setText(CurrentDevice.getLocalName());
        vDisableTV = (TextView) mView.findViewById(R.id.btt_settings_disable_passcode_TV);
        vDisableTV.setOnClickListener(this);
        vDeviceNameTV = (TextView) mView.findViewById(R.id.btt_settings_device_name_TV);
        if(CurrentDevice != null)
            vDeviceNameTV.setText(CurrentDevice.getLocalName());
        vFirmwareVersionTV = (TextView) mView.findViewById(R.id.btt_settings_firmware_version_TV);
        // Prefers the static DataReceivedHandler.DeviceVersion and falls back to the device's own
        // version name when that string is empty; DeviceVersion must not be null.
        String deviceVersion = (DataReceivedHandler.DeviceVersion.equals("") ? CurrentDevice.getDeviceVersionName(context) : DataReceivedHandler.DeviceVersion);
        vFirmwareVersionTV.setText(deviceVersion);
        vDigitCodeDiscribeTV = (TextView)mView.findViewById(R.id.btt_settings_digit_code_TV);
        vNickNameET = (EditText) mView.findViewById(R.id.btt_settings_rename_ET);
        // The nickname is written before its watcher is attached, so filling the field does not
        // fire onTextChanged and recolor Save.
        if(CurrentDevice != null)vNickNameET.setText(CurrentDevice.getBTTNickname(context));
        vNickNameET.addTextChangedListener(nickNamerWatcher);
        vPassCodeET = (PassCodeEditText) mView.findViewById(R.id.btt_settings_passcode_ET);
        vPassCodeET.addTextChangedListener(passCodeWatcher);
        vBackIV = (ImageView) mView.findViewById(R.id.btt_settings_go_back_IV);
        vBackIV.setOnClickListener(this);
        vSaveIV = (ImageView) mView.findViewById(R.id.btt_settings_save_Btn);
        vSaveIV.setOnClickListener(this);
        vSignalIV = (ImageView) mView.findViewById(R.id.btt_settings_blue_tooth_status_IV);
        vBatteryIV = (ImageView) mView.findViewById(R.id.btt_settings_battery_IV);
        vPasscodeIV = (ImageView) mView.findViewById(R.id.btt_settings_show_hide_passcode_IV);
        vPasscodeIV.setOnClickListener(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private void judgementOfNickName()
    {
        String nickname = CurrentDevice.getBTTNickname(context);
        String localname = CurrentDevice.getLocalName();

        // With no nickname the title shows the local name and the secondary line is hidden;
        // otherwise the nickname becomes the title and the local name moves below it, e.g.
        // nickname "Keys" with local name "Tag-01" gives title "Keys" over "Tag-01".
        if(nickname == null || nickname.equals(""))
        {
            vTitleTV.setText(localname);
            vNickNameTV.setVisibility(View.GONE);
        }
        else
        {
            vNickNameTV.setVisibility(View.VISIBLE);
            vTitleTV.setText(nickname);
            vNickNameTV.setText(localname);
        }
    }

    private void judgementOfEyesIcon()
    {
        if(vPassCodeET.getText().toString().equals(""))
        {
            vPasscodeIV.setVisibility(View.GONE);
        }
        else
        {
            vPasscodeIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true and shows the disable option only when a non-default passcode is stored,
     * putting it into the field; that setText fires passCodeWatcher, which finds the field equal
     * to getPassCode() and keeps Save gray.
     */
    private boolean judgementOfDisable()
    {
        if(getPassCode() != null)
        {
            vPassCodeET.setText(MyBTTsFragment.CurrentPasscode);
            vDisableTV.setVisibility(View.VISIBLE);
            return true;
        }
        else
        {
            Log.e(TAG, "passcode are default 0000");
            vDisableTV.setVisibility(View.GONE);
            return false;
        }
    }
    /**
     * When the keyboard is dismissed with fewer than 4 characters entered, the field is cleared
     * and the keyboard hidden, so a partial passcode is not left in the field.
     */
    private void setPassCodeHideListener()
    {
        vPassCodeET.KeyBoardHideEvent(new FragmentInterface.softKeyBoardListener()
        {
            @Override
            public void softKeyBoardEvent()
            {
                if(vPassCodeET.getText().length() < 4)
                {
                    vPassCodeET.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
            }
        });
    }

    /**
     * Losing focus with fewer than 4 characters clears the field, the same rule as the
     * keyboard-hide listener: "123" becomes empty while "1234" stays.
     */
    private void setPasscodeFocusChangeListener()
    {
        vPassCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    if(vPassCodeET.getText().length() < 4)
                        vPassCodeET.setText("");
                }
                else
                {
                    Log.e(TAG, "onFocusChange: are focus");
                }
            }
        });
    }
    /**
     * Detaches the keyboard-hide and focus listeners and both text watchers that DeclareUI and
     * initUI attach.
     */
    private void stopListener()
    {
        vPassCodeET.KeyBoardHideEvent(null);
        vPassCodeET.setOnFocusChangeListener(null);
        vPassCodeET.removeTextChangedListener(passCodeWatcher);
        vNickNameET.removeTextChangedListener(nickNamerWatcher);
    }

    /**
     * Starts with the full-strength signal icon, using the mirrored drawable when the isRtl
     * boolean resource is true.
     */
    private void initSignal()
    {
        boolean isRTL = this.getResources().getBoolean(R.bool.isRtl);
        if(isRTL)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4_rtl).into(vSignalIV);
        }
        else
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4).into(vSignalIV);
        }
    }

    /**
     * DeclareUI runs first since every later step uses the views it finds; its watchers are
     * already live when judgementOfDisable fills the passcode field.
     */
    private void initUI(View mView)
    {
        DeclareUI(mView);
        initSignal();
        judgementOfNickName();
        judgementOfEyesIcon();
        judgementOfDisable();
        setPassCodeHideListener();
        setPasscodeFocusChangeListener();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    private void SendCommand()
    {
        // Starts the command sequence with mUIHandler as target; the version selects the shared
        // CommandHandler or the device's own, and any other version sends nothing.
        if (CurrentDevice.getDeviceVersion() == 1)
            mCommandHandler.startActions(CurrentDevice, mUIHandler);
        else if (CurrentDevice.getDeviceVersion() == 2)
            CurrentDevice.getCommandHandlerBTT2().startActions(mUIHandler);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void SetRssiValue(int rssi)
    {
        boolean isRTL = getResources().getBoolean(R.bool.isRtl);
        // Below 70 shows ic_status_4, below 85 ic_status_3, below 95 ic_status_2, below 110
        // ic_status_1, otherwise ic_status_0, each with an _rtl variant. For example rssi 90 fails
        // the first two tests, passes below 95, and shows ic_status_2.
        if (rssi < 70)
        {
            if(isRTL)
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4_rtl).into(vSignalIV);
            }
            else
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_4).into(vSignalIV);
            }

        }
        else if (rssi < 85)
        {
            if(isRTL)
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3_rtl).into(vSignalIV);
            }
            else
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_3).into(vSignalIV);
            }
        }
        else if (rssi < 95)
        {
            if(isRTL)
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2_rtl).into(vSignalIV);
            }
            else
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_2).into(vSignalIV);
            }
        }
        else if (rssi < 110)
        {
            if(isRTL)
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1_rtl).into(vSignalIV);
            }
            else
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_1).into(vSignalIV);
            }
        }
        else
        {
            if(isRTL)
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0_rtl).into(vSignalIV);
            }
            else
            {
                Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_status_0).into(vSignalIV);
            }
        }
    }

    private void StopRssi()
    {
        if (RssiRunnable != null)
        {
            mUIHandler.removeCallbacks(RssiRunnable);
        }
    }

    /**
     * Maps the default "0000" to null so callers can treat it as no passcode; CurrentPasscode must
     * be non-null since equals is called on it.
     */
    private String getPassCode()
    {
        String passCode = MyBTTsFragment.CurrentPasscode;
        if (passCode.equals("0000"))
            return null;
        else
            return passCode;
    }

    private void SaveBtnTurnBlue()
    {
        vSaveIV.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
    }

    private void SaveBtnTurnGray()
    {
        vSaveIV.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
    }

    private TextWatcher nickNamerWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String currentNickName = CurrentDevice.getBTTNickname(context);
            String receiveNickName = s.toString();
            // Save stays gray only while nothing would be saved: with the stored nickname
            // unchanged and "12" typed as passcode it is gray, but editing one letter of the
            // nickname turns it blue. getBTTNickname must not return null here.
            if (currentNickName.equals(receiveNickName) && vPassCodeET.getText().length() < 4)
            {
                SaveBtnTurnGray();
            }
            else
            {
                SaveBtnTurnBlue();
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

        private TextWatcher passCodeWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            judgementOfEyesIcon();
            // Gray when the passcode is incomplete and the nickname unchanged, or when the field
            // equals the stored non-default passcode; e.g. with "4321" stored, typing "4321" stays
            // gray while "4322" turns blue. With the default stored, getPassCode() is null and the
            // second test never matches.
            if(s.length() < 4 && vNickNameET.getText().toString().equals(CurrentDevice.getBTTNickname(context)))
            {
                SaveBtnTurnGray();
            }
            else if (vPassCodeET.getText().toString().equals(getPassCode()))
            {
                SaveBtnTurnGray();
            }
            else
            {
                SaveBtnTurnBlue();
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    private void ChangePassCode(String passCode)
    {
        String arabicDigit = passCode;
        // The passcode is converted through TranslateUtil.arabicToDecimal, and that converted
        // string is both sent to the device and hashed.
        String digit = TranslateUtil.arabicToDecimal(arabicDigit);
        if (CurrentDevice.getDeviceVersion() == 1)
        {
            // Running actions are ended before the new password is set, and SendCommand is posted
            // rather than called so the sequence starts on a later handler turn.
            mCommandHandler.endActions();
            mCommandHandler.setPassword(digit);
            mUIHandler.post(sendRunnable);
        }
        else if (CurrentDevice.getDeviceVersion() == 2)
        {
            CurrentDevice.getCommandHandlerBTT2().endActions();
            CurrentDevice.getCommandHandlerBTT2().setPassword(digit);
            mUIHandler.post(sendRunnable);
        }
        // The database gets a bcrypt hash with cost factor 4 (2^4 key-expansion rounds), stored
        // for the device's address whatever its version.
        String hashPassCodeString = BCrypt.hashpw(digit, BCrypt.gensalt(4));
        Log.e(TAG, "ChangePassCode: passcode changed");
        mDBHandler.updateSQLiteData(context, null, hashPassCodeString, CurrentDevice.getAddress());
    }


    private Runnable sendRunnable = new Runnable()
    {
        @Override
        public void run() {
            SendCommand();
        }
    };

    private void ChangeNickName(String nickName)
    {
        CurrentDevice.setBTTNickname(context, nickName);
    }

    private void BackToLastFragment()
    {
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * disableClicked suppresses the automatic back navigation when the disable dialog is opened,
     * because that dialog sends BACK_CLICKED itself after confirmation.
     */
    private void SaveEvent()
    {
        boolean disableClicked = false;
        // A passcode is sent only if the field has exactly 4 characters and differs from the
        // stored one: "1234" with "0000" stored (getPassCode() null) is sent, "1234" with "1234"
        // stored is not.
        if (!(vPassCodeET.getText().length() == 4 && !vPassCodeET.getText().toString().equals(getPassCode())))
        {
            Log.e(TAG, "PassCode lower then 4 digit");
            // An emptied field while a passcode exists is taken as a request to disable it, routed
            // through the same confirm dialog as the disable text.
            if (vDisableTV.getVisibility() == View.VISIBLE && vPassCodeET.getText().length() == 0)
            {
                mUIHandler.obtainMessage(DISABLE_CLICKED, DISABLE_BY_SAVE).sendToTarget();
                disableClicked = true;
            }
        }
        else
        {
            // Without an activity or a connected device the method returns here, before the
            // nickname check and the back navigation.
            if (getActivity() == null)
                return;
            else if (mDeviceHandler.getConnectedDevices().size() == 0)
                return;
            ChangePassCode(vPassCodeET.getText().toString());
            // Updated after sending so getPassCode() and the watchers compare against the new
            // value.
            MyBTTsFragment.CurrentPasscode = vPassCodeET.getText().toString();
            DialogHandler.DialogWithTitleMessage(context, this.getString(R.string.passcode_changed), null, this.getString(R.string.ok), null, null, null);
        }
        // A changed nickname is stored and the host activity notified; the activity must implement
        // FragmentInterface.nickNameChangeListener or the cast throws.
        if (!vNickNameET.getText().toString().equals(CurrentDevice.getBTTNickname(context)))
        {
            ChangeNickName(vNickNameET.getText().toString());
            ((FragmentInterface.nickNameChangeListener)getActivity()).nickNameChangeEvent();
        }
        else
        {
            Log.e(TAG, "NickName is empty");
        }

        SaveBtnTurnGray();
        // After saving, Save turns gray and the screen closes unless the disable dialog is
        // pending.
        if(disableClicked == false)
        {
            mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
        }

    }
    private void DisableEvent(int TYPE)
    {
        if(getActivity() == null)
            return;
        // TYPE is captured by this listener, so it decides after confirmation whether to go back.
        DialogInterface.OnClickListener OnclickLisenter =  new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirming with no connected device does nothing, leaving the passcode as it
                // was.
                if(mDeviceHandler.getConnectedDevices().size() == 0)
                    return;
                String defaultPwd = "0000";
                ChangePassCode(defaultPwd);
                ConfirmPasscode();
                // Set to "0000" before judgementOfDisable so getPassCode() returns null and the
                // disable option is hidden; clearing the field also fires passCodeWatcher.
                MyBTTsFragment.CurrentPasscode = defaultPwd;
                vPassCodeET.setText("");
                judgementOfEyesIcon();
                judgementOfDisable();
                if (TYPE == DISABLE_BY_SAVE)
                {
                    mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                }
            }
        };

        DialogHandler.DialogWithTitleMessage(context, this.getString(R.string.confirm_disable_passcode), null, this.getString(R.string.disable_uppercased), this.getString(R.string.cancel_uppercased), OnclickLisenter, null);
    }
    private void EyesClickedEvent()
    {
        if (isPasscodeShow == true)
        {
            HidePassCode();
        }
        else
        {
            ShowPassCode();
        }
    }

    /**
     * Swaps the icon and transformation together and records the state; needs an attached activity
     * for Glide's application context.
     */
    private void ShowPassCode()
    {
        Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_hide).into(vPasscodeIV);
        vPassCodeET.setTransformationMethod(new PasscodeShow());
        isPasscodeShow = true;
    }

    private void HidePassCode()
    {
        Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_show).into(vPasscodeIV);
        vPassCodeET.setTransformationMethod(new PasscodeHide());
        isPasscodeShow = false;
    }

    private void ConfirmPasscode()
    {
        if (getActivity() == null)
            return;
        DialogHandler.DialogWithTitleMessage(context, this.getString(R.string.passcode_disabled), null, this.getString(R.string.ok), null, null, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    private void SetBatteryValue(int battery)
    {
        // Concatenating with "" passes a string; setText(int) would treat the number as a resource
        // id.
        vBatteryTV.setText("" + battery);

        // Above 75 shows ic_battery_100, 51 to 75 ic_battery_75, 26 to 50 ic_battery_50, 21 to 25
        // ic_battery_25, and 20 or less ic_battery_25 plus the low-battery dialog. For example 60
        // fails the first test, passes above 50 and shows ic_battery_75.
        if (battery > 75)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_100).into(vBatteryIV);
        }
        else if (battery > 50)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_75).into(vBatteryIV);
        }
        else if (battery > 25)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_50).into(vBatteryIV);
        }
        else if (battery > 20)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(vBatteryIV);
        }
        else if (battery <= 20)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(vBatteryIV);
            ShowLowBatteryDialog();
        }
        else if (battery <= 10)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(vBatteryIV);
            ShowLowBatteryDialog();
        }
        else if (battery <= 5)
        {
            Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_battery_25).into(vBatteryIV);
            ShowLowBatteryDialog();
        }
    }


    /**
     * Both updates touch views directly, so this must be called on the main thread while the
     * fragment is attached.
     */
    @Override
    public void share(int battery, int Rssi)
    {
        SetBatteryValue(battery);
        SetRssiValue(Rssi);
    }

    /**
     * Lets other components post the message codes this fragment handles, such as device data and
     * command results.
     */
    @Override
    public Handler getFragmentHandler()
    {
        return mUIHandler;
    }


    private void ShowLowBatteryDialog()
    {
        if(getActivity() == null)
            return;
        // A new dialog is built only if none exists or the last one was closed, so repeated low
        // readings show a single dialog.
        if (lowBatteryDialog == null || !lowBatteryDialog.isShowing())
        {
            String Title = this.getString(R.string.low_battery);
            String Message = String.format(this.getString(R.string.please_replace_device_name_betteries), CurrentDevice.getDisplayName(context));
            lowBatteryDialog = DialogHandler.DialogWithTitleMessage(context, Title, Message, this.getString(R.string.ok), null, null, null);
        }
    }

    private void checkIsViewBeenCovered()
    {
        // The 100 ms delay lets the views be laid out before their window positions are read.
        mUIHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int[] disablePosition = new int[2];
                vDigitCodeDiscribeTV.getLocationInWindow(disablePosition);
                Log.e(TAG, "checkIsViewBeenCovered: disable position : x  = " + disablePosition[0] + " , y = " + disablePosition[1]);

                int[] savePosition = new int[2];
                vSaveIV.getLocationInWindow(savePosition);
                Log.e(TAG, "checkIsViewBeenCovered: save postioin : x = " + savePosition[0] + " , y = " + savePosition[1]);

                // If the digit-code text sits at or below the Save button, e.g. text at y 1500 and
                // button at y 1400, VIEW_BEEN_COVERED is sent.
                if(disablePosition[1] >= savePosition[1])
                {

                    mUIHandler.obtainMessage(VIEW_BEEN_COVERED).sendToTarget();
                }
            }
        }, 100);
    }

    private void viewBeenCoveredEvent()
    {
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams)vBttSettingsContainerRL.getLayoutParams();
        // The 10 dp margin is converted to pixels for this screen's density, and setLayoutParams
        // reapplies the params so the new margin takes effect.
        mLayoutParams.topMargin = (int) TranslateUtil.DpToPixel(10, resources);
        vBttSettingsContainerRL.setLayoutParams(mLayoutParams);
    }
}
