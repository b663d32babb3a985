/*
 * Lets the user rename one of a device's two zones and shows the zone's stored photo. The address
 * and zone number come in as arguments; initView loads the current nickname from the device and
 * the image from the database, choosing zone 1 for index 0 and zone 2 otherwise. A text watcher
 * compares each edit with the loaded name and sends handler messages that turn the save button
 * blue (clickable) or gray (not clickable). Saving writes the new name through the device object,
 * then pops the back stack after 300 ms through the same message 0 the back arrow uses.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;

public class BTT2StationNameFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BTT2StationNameFragment";

    private Context context;
    private Handler backHandler;
    /**
     * The name loaded at setup, used as the baseline the watcher compares each edit against.
     */
    private String ori_nickname;

    /**
     * Handles the same message codes as the run-time screen: 0 goes back, 777 enables save, 778
     * disables it and 779 saves.
     */
    private UIHandler uiHandler = new UIHandler(this);
    private ImageView save_btn_iv;
    private ImageView station_photo_iv;
    private TextView station_name_edit_ET;

    private SystemStatusBarController systemStatusBarController;

    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice = null;

    private String current_address;
    private int zones_num;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BTT2StationNameFragment.
     */
    public static BTT2StationNameFragment newInstance(String param_address, int param_zones_num) {
        BTT2StationNameFragment fragment = new BTT2StationNameFragment();
        Bundle args = new Bundle();

        args.putString("PARAM_ADDRESS", param_address);
        args.putInt("PARAM_ZONES_NUM", param_zones_num);

        fragment.setArguments(args);
        return fragment;
    }

    public BTT2StationNameFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            current_address = getArguments().getString("PARAM_ADDRESS");
            zones_num = getArguments().getInt("PARAM_ZONES_NUM");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_btt2_station_name, container, false);
        context = getContext();

        // With no address, the device, the views and the watcher are all left unset.
        if (current_address == null) return view;
        mDeviceHandler = DeviceHandler.instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(view);

        return view;
    }

    private void initView(View view) {
        //標題列 與 上方返回箭頭處理
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        String zoneDesp;
        // Zone index 0 is labelled "1" and any other value is labelled "2".
        if (zones_num == 0) zoneDesp = String.format(getString(R.string.Zone), "1");
        else zoneDesp = String.format(getString(R.string.Zone), "2");

        systemStatusBarController.system_status_device_name_TV.setText(zoneDesp);
        systemStatusBarController.setOnClickListener(this);

        save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);

        station_photo_iv = (ImageView) view.findViewById(R.id.station_photo_iv);

        Bitmap image;
        station_name_edit_ET = (TextView) view.findViewById(R.id.station_name_edit_ET);
        // The watcher is attached before the original name is filled in, so that setText fires it
        // with equal text and leaves the save button gray from the start.
        station_name_edit_ET.addTextChangedListener(nickNamerWatcher);
        // The nickname and the image are both read for the same zone, chosen the same way as the
        // title label.
        if (zones_num == 0) {
            ori_nickname = CurrentDevice.getZone1Nickname(context);
            image = DBHandler.Instance().getZone1Image(context, CurrentDevice.getAddress());
        } else {
            ori_nickname = CurrentDevice.getZone2Nickname(context);
            image = DBHandler.Instance().getZone2Image(context, CurrentDevice.getAddress());
        }

        station_name_edit_ET.setText(ori_nickname);

        // If the database has no image, the layout's default stays in place.
        if (image != null) station_photo_iv.setImageBitmap(image);

    }

    private TextWatcher nickNamerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing the text back to the original disables save again, so only a real change can
            // be saved.
            if (ori_nickname.equals(s.toString())) {
                //沒有異動過
                uiHandler.obtainMessage(778).sendToTarget();
            } else {
                //有異動
                uiHandler.obtainMessage(777).sendToTarget();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(0).sendToTarget();
                break;
            case R.id.save_btn_iv:
                uiHandler.obtainMessage(779).sendToTarget();
                break;
        }
    }

    public void setBackHandler(Handler handler) {
        backHandler = handler;
    }

    private static class UIHandler extends Handler {
        private WeakReference<BTT2StationNameFragment> mFragment;

        UIHandler(BTT2StationNameFragment rf) {
            mFragment = new WeakReference<>(rf);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BTT2StationNameFragment fragment = mFragment.get();
            if (fragment == null) return;
            switch (msg.what) {
                case 0: {
                    // Guards against the fragment being detached before a delayed message 0
                    // arrives.
                    if (fragment.getActivity() == null) break;
                    if (fragment.backHandler != null) {
                        // Code 888 tells the owning screen that this fragment is closing.
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                }
                case 777: {
                    fragment.SaveBtnTurnBlue();
                    break;
                }
                case 778: {
                    fragment.SaveBtnTurnGray();
                    break;
                }
                case 779: {
                    fragment.SaveClickedEvent();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void SaveBtnTurnBlue() {
        try {
            save_btn_iv.setClickable(true);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void SaveBtnTurnGray() {
        try {
            save_btn_iv.setClickable(false);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void SaveClickedEvent() {
        // The clickable flag is the guard: it is false when the text is unchanged or a save is
        // already running. Clearing it at once makes a second tap within the 300 ms delay return
        // here.
        if (!save_btn_iv.isClickable()) return;
        save_btn_iv.setClickable(false);
        // Index 0 writes the zone 1 nickname, and any other value writes zone 2.
        if (zones_num == 0) CurrentDevice.setZone1Nickname(context, station_name_edit_ET.getText().toString());
        else CurrentDevice.setZone2Nickname(context, station_name_edit_ET.getText().toString());

        // The screen is left after 300 ms through message 0, which also notifies backHandler.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                uiHandler.obtainMessage(0).sendToTarget();
            }
        }, 300L);
    }
}
