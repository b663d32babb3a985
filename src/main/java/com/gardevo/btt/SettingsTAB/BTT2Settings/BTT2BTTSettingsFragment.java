/*
 * Shows a settings screen for the device currently held by DeviceHandler. The screen has a status
 * bar with a back icon, the device serial number and a green or red connection dot, a list of
 * setting rows from BTT2BTTSettingsModel shown through BTT2BTTSettingsAdapter, and a save button.
 * The fragment is built with newInstance, and its address argument only decides whether the view
 * is set up at all. Clicks on the back icon and save button become messages for UIHandler.
 * UIHandler either notifies an optional back handler and pops this fragment off the back stack, or
 * runs SaveEvent to log the nickname row and whether the passcode row holds a value.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2BTTSettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Model.BTT2BTTSettingsModel;
import com.gardevo.btt.SystemStatusBarController;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import java.lang.ref.WeakReference;

public class BTT2BTTSettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "BTT2BTTSettingsFragment";

    /**
     * Created during field initialization, so it binds to the looper of the thread that constructs
     * the fragment. Messages posted to it run later, not inside the click callback that posts
     * them.
     */
    private UIHandler uiHandler = new UIHandler(this);


    /**
     * SaveEvent reads the adapter rows at these fixed positions, so the row order that the model
     * builds must keep the nickname and passcode rows here.
     */
    private static final int NICKNAME_IDX = 6;
    private static final int PASSCODE_IDX = 7;


    private ListView btt_settings_list_lv;
    private ImageView save_btn_iv;

    //system_status
    private SystemStatusBarController systemStatusBarController;

    //device
    private BLEDevice CurrentDevice = null;

    //back handler
    private Handler backHandler;

    //handlers
    private DeviceHandler mDeviceHandler;
    private DBHandler mDBhandler;


    //model
    private BTT2BTTSettingsModel bttSettingsModel;

    //adapter
    private BTT2BTTSettingsAdapter bttSettingsAdapter;

    //context
    private Context context;

    private String current_address;


    /**
     * Needs CurrentDevice to be set, because it reads the device's serial number and connection
     * state. It also creates the model and hands the model's bean list to the adapter before
     * onCreateView calls initList.
     */
    private void initView(View view) {

        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText("Hunter BTT");
        systemStatusBarController.system_status_nickname_name_TV.setVisibility(View.VISIBLE);
        systemStatusBarController.system_status_nickname_name_TV.setText(CurrentDevice.getSerialNumber());
        systemStatusBarController.system_status_connected_dot_IV.setVisibility(View.VISIBLE);

        if (CurrentDevice.isConnected()) {
            Glide.with(view).load(R.drawable.ic_greendot).into(systemStatusBarController.system_status_connected_dot_IV);
        } else {
            Glide.with(view).load(R.drawable.ic_reddoc).into(systemStatusBarController.system_status_connected_dot_IV);
        }

        systemStatusBarController.setOnClickListener(this);

        bttSettingsModel = new BTT2BTTSettingsModel();

        bttSettingsAdapter = new BTT2BTTSettingsAdapter(context, bttSettingsModel.getBttSettingsBeans());

        btt_settings_list_lv = (ListView) view.findViewById(R.id.btt2_btt_settings_list_lv);
        btt_settings_list_lv.setDivider(null);
        btt_settings_list_lv.setAdapter(bttSettingsAdapter);



        save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);
    }



    /**
     * Stores the address in the arguments bundle under PARAM_ADDRESS, and onCreate reads it back
     * from there. The framework keeps fragment arguments when it re-creates the fragment.
     */
    public static BTT2BTTSettingsFragment newInstance(String address) {
        BTT2BTTSettingsFragment fragment = new BTT2BTTSettingsFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", address);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_btt2_bttsettings, container, false);

        context = getContext();

        // With no address, none of the views, handlers or model are set up, so the status bar and
        // save button get no listeners.
        if(current_address == null){
            return view;
        }

        mDeviceHandler = DeviceHandler.instance();
        mDBhandler = DBHandler.Instance();
        // The device shown comes from DeviceHandler's current device, not from a lookup by
        // current_address.
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(view);


        //init model
        bttSettingsModel.initList(CurrentDevice);


        // Makes the save button clickable and blue right after setup.
        SaveBtnTurnBlue();

        return view;
    }

    //EVENT
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.system_status_title_icon_IV: {
                // Message 0 is the back request that UIHandler handles.
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            }
            case R.id.save_btn_iv: {
                if(!NoDoubleClickUtil.isDoubleClick(666)){
                    // Posting through UIHandler means SaveEvent runs after this click callback
                    // returns.
                    uiHandler.obtainMessage(SAVE_CLICK).sendToTarget();
                }
                break;
            }
            default:
                break;
        }
    }


    private void SaveBtnTurnBlue() {
        save_btn_iv.setClickable(true);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
    }


    private void SaveBtnTurnGray() {

        save_btn_iv.setClickable(false);
        save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
    }


    public void setBackHandler(Handler handler) {
        this.backHandler = handler;
    }

    /**
     * Message code for the save action. It must differ from 0, which UIHandler treats as the back
     * request.
     */
    private static final int SAVE_CLICK = 779;

    /**
     * Reads the nickname from row NICKNAME_IDX and the passcode from row PASSCODE_IDX of the
     * adapter and only writes them to the log. Nothing is sent to the device or the database here.
     */
    private void SaveEvent() {

        Log.e(TAG,"Nickname : " + bttSettingsAdapter.getItem(NICKNAME_IDX).subtitleString);
        // the passcode itself is never written to the log
        Log.e(TAG,"Password : " + (bttSettingsAdapter.getItem(PASSCODE_IDX).subtitleString == null ? "null" : "***"));

    }


    private static class UIHandler extends Handler {


        /**
         * A weak reference, so a pending message does not keep a destroyed fragment alive; once
         * the fragment has been collected, handleMessage drops the message.
         */
        private WeakReference<BTT2BTTSettingsFragment> mFragment;

        UIHandler(BTT2BTTSettingsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final BTT2BTTSettingsFragment fragment = mFragment.get();

            if (fragment == null) {
                return;
            }


            switch (msg.what){
                case 0:{
                    // A fragment that is no longer added has no activity whose back stack could be
                    // popped, so the back request is ignored.
                    if (!fragment.isAdded()) break;

                    // The back handler set through setBackHandler is told first with message 888.
                    // The back stack is then popped immediately, which removes this fragment
                    // before the call returns.
                    if(fragment.backHandler!=null)
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                }

                case SAVE_CLICK:{

                    fragment.SaveEvent();
                    break;
                }

            }
        }
    }

}
