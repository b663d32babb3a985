/*
 * Shows a list built by BTT2SettingsModel from the connected devices and the previously seen or
 * scanned ones, and opens another screen when a row is tapped. Each tap becomes a UIHandler
 * message. Controller rows carry their position in arg1 and open the version-1 or version-2
 * controller settings according to that row's device, while normal rows open the app settings.
 * gotoBttSetting lets callers jump straight to the general controller settings, going through
 * BTT2ControllerSettingsFragment when the first connected device is not version 1.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Common;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.AppSettingsFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Adapter.BTT2SettingsAdapter;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Bean.BTT2SettingsBean;
import com.gardevo.btt.SettingsTAB.BTT2Settings.Model.BTT2SettingsModel;
import com.gardevo.btt.SettingsTAB.BttSettingsFragment;

import java.lang.ref.WeakReference;

public class BTT2SettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = BTT2SettingsFragment.class.getSimpleName();

    private Context context;
    private DeviceHandler mDeviceHandler;

    private ListView settings_list_lv;
    private BTT2SettingsAdapter btt2SettingsAdapter;
    private BTT2SettingsModel btt2SettingsModel;

    /**
     * Created with the fragment and holding it only weakly, so messages that arrive after the
     * fragment is collected are dropped.
     */
    private UIHandler uiHandler = new UIHandler(this);

    private static final int CONTROLLER_CLICKED = 0;
    private static final int NORMAL_CLICKED = 1;

    private void initView(View view) {
        // The adapter is built on the model's bean list, so a later initList followed by
        // notifyDataSetChanged is enough to redraw the list.
        btt2SettingsModel = new BTT2SettingsModel();
        btt2SettingsAdapter = new BTT2SettingsAdapter(context,btt2SettingsModel.getSettingsBeanList());

        settings_list_lv = view.findViewById(R.id.btt2_settings_list_lv);
        settings_list_lv.setDivider(null);
        settings_list_lv.setAdapter(btt2SettingsAdapter);
        settings_list_lv.setOnItemClickListener(this);
    }

    public BTT2SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_btt2_settings, container, false);

        context = getContext();

        mDeviceHandler = DeviceHandler.instance();

        initView(view);

        // The model needs both the connected devices and the previously seen or scanned devices
        // from DeviceHandler.
        btt2SettingsModel.initList(context, mDeviceHandler.getConnectedDevices(), mDeviceHandler.getPreviouslyAndScanedDevices(context));
        btt2SettingsAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (btt2SettingsModel.getSettingsBeanList().get(position).cellType) {
            case CONTROLLER_TYPE:
                // arg1 carries the row position so the handler can look up that row's device; arg2
                // is unused and set to -1.
                uiHandler.obtainMessage(CONTROLLER_CLICKED, position, -1).sendToTarget();
                break;
            case NORMAL_TYPE:
                uiHandler.obtainMessage(NORMAL_CLICKED).sendToTarget();
                break;
        }
    }

    /**
     * Refreshes with the same inputs as onCreateView. It needs the view to have been created
     * first, because initView creates the model and the adapter.
     */
    public void reloadList() {
        btt2SettingsModel.initList(context, mDeviceHandler.getConnectedDevices(), mDeviceHandler.getPreviouslyAndScanedDevices(context));
        btt2SettingsAdapter.notifyDataSetChanged();
    }

    public void gotoBttSetting(String address) {
        // The choice depends on the version of the first connected device, not on the address
        // passed in.
        if (mDeviceHandler.getConnectedDevices().get(0).getDeviceVersion() == 1) {
            BttSettingsFragment fragment = BttSettingsFragment.newInstance(address);
            Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BttSettingsFragment.class.getSimpleName());
        } else {
            // For any version other than 1, the controller screen is shown first and told to open
            // the general settings 100 ms later.
            final BTT2ControllerSettingsFragment btt2ControllerSettingsFragment = BTT2ControllerSettingsFragment.newInstance(address);
            Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, btt2ControllerSettingsFragment, BTT2ControllerSettingsFragment.class.getSimpleName());
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btt2ControllerSettingsFragment.gotoBTTSetting();
                }
            }, 100);
        }
    }

    private void gotoControllerSettings(int position) {
        BLEDevice connectedDevice = btt2SettingsModel.getSettingsBeanList().get(position).device;
        // Version 1 opens BttSettingsFragment and version 2 opens BTT2ControllerSettingsFragment;
        // any other version does nothing.
        if (connectedDevice.getDeviceVersion() == 1) {
            BttSettingsFragment fragment = BttSettingsFragment.newInstance(connectedDevice.getAddress());
            Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BttSettingsFragment.class.getSimpleName());
        } else if (connectedDevice.getDeviceVersion() == 2) {
            BTT2ControllerSettingsFragment fragment = BTT2ControllerSettingsFragment.newInstance(connectedDevice.getAddress());
            Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, BTT2ControllerSettingsFragment.class.getSimpleName());
        }
    }

    private void gotoAppSettings() {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Common.TurnFragment(getActivity().getSupportFragmentManager(), R.id.content, fragment, AppSettingsFragment.class.getSimpleName());
    }

    private void getList() {
    }

    private static class UIHandler extends Handler {
        private WeakReference<BTT2SettingsFragment> mFragment;

        UIHandler(BTT2SettingsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            BTT2SettingsFragment theFragment = mFragment.get();
            if (theFragment == null)
                return;

            // Runs on the handler's looper after the click callback has returned, so navigation
            // never happens inside onItemClick itself.
            switch (message.what) {
                case CONTROLLER_CLICKED:
                    theFragment.gotoControllerSettings(message.arg1);
                    break;
                case NORMAL_CLICKED:
                    theFragment.gotoAppSettings();
                    break;
            }
        }
    }
}
