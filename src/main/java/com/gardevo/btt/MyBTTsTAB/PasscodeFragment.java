/*
 * A passcode entry screen for the first connected device. The typed code, with its digits
 * normalized, is compared with the device passcode from the arguments. On a match it stores a
 * BCrypt hash through DBHandler, sets the password on the command handler that fits the device
 * version, starts the command queue and tells the activity. Clicks, text changes, the two-minute
 * timeout and command results all become messages on UIHandler, so they run one at a time on the
 * main looper. The host activity and parent fragment must implement the callback interfaces it
 * casts to, and setPassCodeEvent must be called before the view is destroyed.
 */
package com.gardevo.btt.MyBTTsTAB;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import org.mindrot.jbcrypt.BCrypt;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.CommandAction;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.CustomView.EditText.PassCodeEditText;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeHide;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeShow;
import com.gardevo.btt.TranslateUtil;

import java.lang.ref.WeakReference;

public class PasscodeFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "PasscodeFragment";
    // Log
    private static final boolean DEGUB = true;
    private static final String DEVICE_PASSCODE = "device_passcode";
    private static final String SQLITE_PASSCODE = "sqlite_passcode";
    private static final String ADDRESS_KEY = "address_key";
    /**
     * Message codes for UIHandler. Each one maps to one event method.
     */
    private static final int BACK_CLICKED = 11;
    private static final int LOGIN_IN_CLICKED = 12;
    private static final int TEXT_CHANGED = 13;
    private static final int EYES_CLICKED = 14;
    private static final String TWO_MINUTE_LIMIT = "two_minute_limit";
    // Object
    private DBHandler mDBHandler;
    private CommandHandler mCommandHandler;
    private DeviceHandler mDeviceHandler;
    /**
     * Created with the fragment so that messages posted before onCreateView are already routed to
     * it.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    // UI
    private RelativeLayout vPasscodeFatherRL;
    private PassCodeEditText vPassCodeET;
    private ImageView vLogInBtnIV, vBackBtnIV, vPasscodeIV;
    // Variable
    private String mDevicePasscode, mSQLitePasscode, mAddress;
    /**
     * Counts failed attempts for this fragment instance. Nothing shown here resets it.
     */
    private int wrongTimes = 0;
    /**
     * isEventNeedDisconnect starts true and is cleared by a successful login or by
     * notNeedDissconnect(). It decides whether onDestroyView reports back through
     * mPassCodeBackEvent.
     */
    private boolean isPasscodeShow = false, isEventNeedDisconnect = true, isFragmentPause = false;
    private BLEDevice CurrentDevice;
    // Interface
    private FragmentInterface.passCodeBackEvent mPassCodeBackEvent;
    /**
     * Held so that a later run, a successful login or onDetach can cancel the pending timeout.
     */
    private Runnable TwoMinuteRunnable;

    /**
     * The passcodes and address travel in the arguments Bundle, so onCreate can read them again
     * when the fragment is recreated.
     */
    public static PasscodeFragment newInstance(String mDevicePasscode, String mSQLitePasscode, String Address) {
        PasscodeFragment fragment = new PasscodeFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_PASSCODE, mDevicePasscode);
        args.putString(SQLITE_PASSCODE, mSQLitePasscode);
        args.putString(ADDRESS_KEY, Address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mDevicePasscode = getArguments().getString(DEVICE_PASSCODE);
            mSQLitePasscode = getArguments().getString(SQLITE_PASSCODE);
            mAddress = getArguments().getString(ADDRESS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_passcode, container, false);

        mDBHandler = DBHandler.Instance();
        mCommandHandler = CommandHandler.Instance();
        mDeviceHandler = DeviceHandler.instance();
        // Takes the first connected device, so at least one must be connected when the view is
        // created.
        CurrentDevice = mDeviceHandler.getConnectedDevices().get(0);

        initUI(v);

        // The timeout restarts with each view creation and is cancelled on a successful login or
        // in onDetach.
        RunTwoMinuteCount();

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a pause does not resume entry. It sends BACK instead. The flag is
        // cleared first because BackToLastFragment ignores BACK while it is set.
        if (isFragmentPause) {
            isFragmentPause = false;
            mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        // Set before the callbacks so that any BACK handled during the pause is ignored until
        // onResume.
        isFragmentPause = true;
        // For Main Activity
        ((FragmentInterface.passCodeBackEvent) getActivity()).passCodeBackEvent(mAddress);
        // For Father Fragment
        ((FragmentInterface.passCodeBackEvent) getParentFragment()).passCodeBackEvent(mAddress);

        // The listeners are not added again, because a resume after a pause leaves this screen.
        stopListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Reports back only when the login did not succeed and notNeedDissconnect() was not
        // called. mPassCodeBackEvent must be set by then.
        if (isEventNeedDisconnect) {
            mPassCodeBackEvent.passCodeBackEvent(mAddress);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach: ");
        // Cancel the two minute timeout
        mUIHandler.removeCallbacks(TwoMinuteRunnable);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.my_btts_hide_show_passcode_IV:
                if (DEGUB) {
                    Log.e(TAG, "onClick: EYES CLICKED");
                }
                mUIHandler.obtainMessage(EYES_CLICKED).sendToTarget();
                break;

            case R.id.my_btts_login_Btn_IV:
                if (DEGUB) {
                    Log.e(TAG, "onClick: LOGIN IN CLICKED");
                }
                mUIHandler.obtainMessage(LOGIN_IN_CLICKED).sendToTarget();
                break;

            case R.id.my_btts_passcode_go_back_IV:
                if (DEGUB) {
                    Log.e(TAG, "onClick: BACK CLICKED");
                }
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                break;
        }
    }

//--------------------------Init------------------------------------------------------------------------------

    private void DeclareUI(View v) {
        vPasscodeFatherRL = v.findViewById(R.id.my_btts_passcode_father_RL);

        vPassCodeET = v.findViewById(R.id.my_btts_edit_passcode_ET);
        vPassCodeET.addTextChangedListener(mTextWatcher);

        vBackBtnIV = v.findViewById(R.id.my_btts_passcode_go_back_IV);
        vBackBtnIV.setOnClickListener(this);

        vLogInBtnIV = v.findViewById(R.id.my_btts_login_Btn_IV);
        vLogInBtnIV.setOnClickListener(this);

        vPasscodeIV = v.findViewById(R.id.my_btts_hide_show_passcode_IV);
        vPasscodeIV.setOnClickListener(this);
        // Starts masked, which also sets the eye icon and isPasscodeShow to false.
        HidePassCode();
    }

    private void initUI(View v) {
        DeclareUI(v);
        judgementOfEyesIcon();
        setPassCodeHideListener();
        setPasscodeFocusChangeListener();
    }

    private void setPassCodeHideListener() {
        vPassCodeET.KeyBoardHideEvent(new FragmentInterface.softKeyBoardListener() {
            @Override
            public void softKeyBoardEvent() {
                // Fewer than 4 characters when the keyboard closes clears the partial entry and
                // hides the keyboard. Four is the same threshold that turns the login button blue.
                if (vPassCodeET.getText().length() < 4) {
                    vPassCodeET.setText("");
                    // Hide key board
                    ((InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView()
                            .getWindowToken(), 0);
                }
            }
        });
    }

    private void setPasscodeFocusChangeListener() {
        vPassCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // Losing focus with a partial entry also clears it. A full entry of 4 or more
                    // characters is kept.
                    if (vPassCodeET.getText().length() < 4) {
                        vPassCodeET.setText("");
                    }
                } else {
                    Log.e(TAG, "onFocusChange: are focus");
                }
            }
        });
    }

    private void stopListener() {
        vPassCodeET.KeyBoardHideEvent(null);
        vPassCodeET.setOnFocusChangeListener(null);
        vPassCodeET.removeTextChangedListener(mTextWatcher);
    }

    private void judgementOfEyesIcon() {
        // The eye toggle is shown only when there is text to show or hide.
        if (vPassCodeET.getText().toString().equals("")) {
            vPasscodeIV.setVisibility(View.GONE);
        } else {
            vPasscodeIV.setVisibility(View.VISIBLE);
        }
    }

    private void SendCommand() {
        mCommandHandler.startActions(CurrentDevice, mUIHandler);
    }

    private void RunTwoMinuteCount() {
        // Cancels any earlier timer first, so a recreated view never leaves two timeouts pending.
        mUIHandler.removeCallbacks(TwoMinuteRunnable);
        TwoMinuteRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: Two Minute is gone");
                mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
            }
        };
        // 1000 * 60 * 2 = 120000 ms. When it fires, the timeout goes through the same BACK path as
        // the back button.
        mUIHandler.postDelayed(TwoMinuteRunnable, 1000 * 60 * 2);
    }

    // send Command Runnable
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            SendCommand();
        }
    };

//--------------------------Event------------------------------------------------------------------------------

    private void EyesClickedEvent() {
        if (isPasscodeShow) {
            HidePassCode();
        } else {
            ShowPassCode();
        }
    }

    private void EditTextChangeEvent(CharSequence s) {
        judgementOfEyesIcon();
        // Only the button colour changes. A click with fewer than 4 characters still runs the
        // comparison.
        if (s.length() < 4) {
            LogInBtnTurnGray();
        } else {
            LogInBtnTurnBlue();
        }
    }

    private void LogInBtnClickedEvent() {
        // Convert Arabic digits to decimal digits
        String enteredPasscode = TranslateUtil.arabicToDecimal(vPassCodeET.getText().toString());
        if (DEGUB) {
            Log.e(TAG, "LogInBtnClickedEvent: checking passcode");
        }
        // A null or differing device passcode takes the failure branch.
        if (enteredPasscode.equals(mDevicePasscode)) {

            // gensalt(4) sets a bcrypt cost of 2^4 = 16 rounds. The hash of the matching passcode
            // is what gets stored for this address.
            String hashpw = BCrypt.hashpw(mDevicePasscode, BCrypt.gensalt(4));

            mDBHandler.updateSQLiteData(getContext(), null, hashpw, mAddress);

            // End the pending actions
            mCommandHandler.endActions();

            // Devices reporting version 2 keep the password on their own command handler; all
            // others use the shared one.
            if (CurrentDevice.getDeviceVersion() == 2) CurrentDevice.getCommandHandlerBTT2().setPassword(enteredPasscode);
            else mCommandHandler.setPassword(enteredPasscode);
            // Posted rather than called, so startActions runs after this message finishes, once
            // the verified flag is set and the timeout cancelled.
            mUIHandler.post(sendRunnable);

            // Passcode is verified
            mDeviceHandler.isPasscodeVerify = true;
            mUIHandler.removeCallbacks(TwoMinuteRunnable);
            // Keeps onDestroyView from reporting back after a good login.
            isEventNeedDisconnect = false;
            ((FragmentInterface.setDeviceConnectSuccess) getActivity()).deviceConnectSuccess();

        } else {
            wrongTimes++;
            // The attempt is counted before this check, even when the dialog cannot be shown.
            if (getActivity() == null) return;
            // Dialog
            String title = String.format(getString(R.string.incorrect_password_for_device_name),
                    CurrentDevice.getDisplayName(getContext()));
            String message = "";

            // Attempts 1, 2 and 3 map to 2, 1 and 0 remaining. A fourth or later failure leaves
            // the message empty.
            switch (wrongTimes) {
                case 1:
                    message = getString(R.string.attempts_remaining_2);
                    break;
                case 2:
                    message = getString(R.string.attempts_remaining_1);
                    break;
                case 3:
                    message = getString(R.string.attempts_remaining_0);
                    break;
            }

            DialogHandler.DialogWithTitleMessage(getContext(), title, message,
                    getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the third failure pops back when OK is pressed, and only while
                            // a device is still connected. Other failures just close the dialog.
                            if (wrongTimes == 3) {
                                if (mDeviceHandler.getConnectedDevices().size() != 0) {
                                    mUIHandler.obtainMessage(BACK_CLICKED).sendToTarget();
                                }
                            }
                        }
                    }, null);
        }
        // Runs on both outcomes, so the button turns gray after every attempt until the text
        // changes again.
        LogInBtnTurnGray();
    }

    private void BackClickedEvent() {
        BackToLastFragment();
    }

//--------------------------Component------------------------------------------------------------------------------

    private void BackToLastFragment() {
        // Ignored while paused; onResume clears the flag and sends BACK again.
        if (isFragmentPause) return;
        // A second back queued before the first pop finds the screen already gone.
        if (!isAdded()) return;

        FragmentManager fragmentManager = getFragmentManager();

        // Pops synchronously so the screen is gone before the next queued message is handled.
        fragmentManager.popBackStackImmediate();
    }

    private void LogInBtnTurnBlue() {
        // A detached fragment has no context, so colour changes are skipped.
        if (getContext() == null) return;
        vLogInBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_blue_background));

    }

    private void LogInBtnTurnGray() {
        if (getContext() == null) return;
        vLogInBtnIV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_gray_background));

    }

    private void ShowPassCode() {
        // The icon shows the action a click will take: the hide icon while digits are visible, the
        // show icon while masked.
        Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_hide).into(vPasscodeIV);
        vPassCodeET.setTransformationMethod(new PasscodeShow());
        isPasscodeShow = true;
    }

    private void HidePassCode() {
        Glide.with(getActivity().getApplicationContext()).load(R.drawable.ic_show).into(vPasscodeIV);
        vPassCodeET.setTransformationMethod(new PasscodeHide());
        isPasscodeShow = false;
    }

//--------------------------Setter and Getter------------------------------------------------------------------------------

    public void setPassCodeEvent(FragmentInterface.passCodeBackEvent PassCodeEvent) {
        this.mPassCodeBackEvent = PassCodeEvent;
    }

    // Skip the disconnect event when the view is destroyed
    public void notNeedDissconnect() {
        // Used when the screen is closed by code that handles the connection itself.
        isEventNeedDisconnect = false;
    }

//--------------------------Listener------------------------------------------------------------------------------

    // EditChanged Listener
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.e(TAG, "onTextChanged: ");
            // The text goes through UIHandler, so icon and button updates run as a separate
            // message after this callback returns.
            mUIHandler.obtainMessage(TEXT_CHANGED, s).sendToTarget();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

//--------------------------Handler------------------------------------------------------------------------------

    private static class UIHandler extends Handler {
        /**
         * Held weakly so that queued messages, such as the two-minute timeout, do not keep a
         * finished fragment reachable. A collected fragment drops the message.
         */
        private WeakReference<PasscodeFragment> mFragment;

        UIHandler(PasscodeFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final PasscodeFragment fragment = mFragment.get();
            if (fragment == null) return;

            Log.e(TAG, "STATE:" + msg.what);

            switch (msg.what) {
                // Command result from CommandHandler
                case 8987:
                    CommandAction mCommandActionResult = (CommandAction) msg.obj;

                    // Results are checked only for success and type, and no branch acts on them.
                    if (mCommandActionResult.isSuccess) {
                        if (mCommandActionResult.action.equals(CommandAction.actionType.WRITE)) {

                        } else if (mCommandActionResult.action.equals(CommandAction.actionType.NOTIFY)) {

                        } else if (mCommandActionResult.action.equals(CommandAction.actionType.READ)) {

                        }
                    }

                    // The queue advances after every result, success or not, with this handler as
                    // the receiver of the next result.
                    fragment.mCommandHandler.doNextCommand(fragment.mUIHandler);

                    break;

                case BACK_CLICKED:
                    fragment.BackClickedEvent();
                    break;

                case LOGIN_IN_CLICKED:
                    fragment.LogInBtnClickedEvent();
                    break;

                case TEXT_CHANGED:
                    fragment.EditTextChangeEvent((CharSequence) msg.obj);
                    break;

                case EYES_CLICKED:
                    fragment.EyesClickedEvent();
                    break;
            }
        }
    }
}
