/*
 * Shows the top-level settings list built from SettingsModel and reacts to taps on its first two
 * data rows. A blank header view sits above the rows, so the click listener sees the first data
 * row at position 1 and the second at position 2. A tap is turned into a message for UIHandler,
 * which then calls the matching TurnTo method. The device-settings message is posted only when
 * DeviceHandler reports a connected device; otherwise a dialog is shown instead. The app-settings
 * tap adds AppSettingsFragment on top of this screen through the back stack.
 */
package com.gardevo.btt.SettingsTAB;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.SettingsTAB.Adapter.SettingsListAdapter;
import com.gardevo.btt.SettingsTAB.Model.SettingsModel;

import java.lang.ref.WeakReference;

public class SettingsFragment extends Fragment {

    public static final String TAG = "SettingsFragment";
    /**
     * Controls the Log.e calls in the click listener below.
     */
    public static boolean DEBUG = true;

    /**
     * Message codes that the click listener posts and handleMessage dispatches on.
     */
    public static final int BTT_SETTINGS_CLICKED = 1;
    public static final int APP_SETTINGS_CLICKED = 2;

    public static final String BTT_SETTINGS_FRAGMENT_TAG = "btt_settings";
    public static final String APP_SETTINGS_FRAGMENT_TAG = "app_settings";

    public UIHandler mUIHandler = new UIHandler(this);


    private DeviceHandler mDeviceHandler;




    //listview
    private ListView vSettingsLV;

   //model
    private SettingsModel mModel;
    //adapter
    private SettingsListAdapter mSettingsListAdapter;





    private static final String TYPE = "type";
    /**
     * Read from the arguments in onCreate; it stays 0 when the fragment is built without
     * arguments, because an int field defaults to 0.
     */
    private int mType;


    /**
     * Stores the type in the arguments bundle so that it survives re-creation. The framework uses
     * the public no-argument constructor to rebuild the fragment.
     */
    public static SettingsFragment newInstance(int type) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // SettingsModel.Instance is given this fragment and supplies the list that the adapter
        // shows.
        mModel = SettingsModel.Instance(this);

        mDeviceHandler = DeviceHandler.instance();

        initUI(view);


        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void initUI(View view) {

        DeclareSettingsUI(view);

    }

    private void DeclareSettingsUI(View view) {
        vSettingsLV = (ListView)view.findViewById(R.id.settings_LV);

        mSettingsListAdapter = new SettingsListAdapter(mModel.getSettingsData(),this);
        vSettingsLV.setAdapter(mSettingsListAdapter);
        // The header is a plain View that takes position 0 in click callbacks, which shifts every
        // data row down by one.
        vSettingsLV.addHeaderView(new View(getContext()));

        vSettingsLV.setOnItemClickListener(onItemClickListener);

    }


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {





            if(position == 1){

                if(DEBUG) {
                    Log.e(TAG, "BTT Clicked");
                }
                // Device settings need at least one connected device; with none, a dialog asks the
                // user to connect one and no message is posted.
                if(mDeviceHandler.getConnectedDevices().size() != 0){
                    mUIHandler.obtainMessage(BTT_SETTINGS_CLICKED).sendToTarget();
                }else{
                    // getString and getContext need the fragment to be attached, so a detached
                    // fragment returns without showing the dialog.
                    if(getActivity() == null){
                        return;
                    }
                    DialogHandler.DialogWithTitleMessage(getContext(),getString(R.string.please_connect_abtt_device),null,getString(R.string.ok),null,null, null);
                }
            }else if(position == 2){
                if(DEBUG){
                    Log.e(TAG,"APP Click");
                }
                mUIHandler.obtainMessage(APP_SETTINGS_CLICKED).sendToTarget();
            }
        }
    };

    /**
     * Uses add rather than replace, so this list stays underneath. The same tag names both the
     * fragment and the back-stack entry, so going back undoes only this transaction and removes
     * only the new screen.
     */
    private void TurnFragment(Fragment turnfragment, String fragment_tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content, turnfragment, fragment_tag)
                .addToBackStack(fragment_tag)
                .commit();
    }



    private void TurnToAppSettings() {
        Fragment turnfragment = new AppSettingsFragment();
        TurnFragment(turnfragment, APP_SETTINGS_FRAGMENT_TAG);
    }

    private void TurnToBttSettings() {
    }

    private static class UIHandler extends Handler {
        /**
         *
         * Using Weak Reference so when Gc handling , If class didn't hold any memory , GC will collect it .
         *
         */

        private WeakReference<SettingsFragment> mFragment;

        UIHandler(SettingsFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        /**
         * Handles UI messages posted by this fragment.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SettingsFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }


            // Logs every message code, whatever the value of DEBUG.
            Log.e(TAG, "STATE:" + msg.what);
            switch (msg.what) {

                case BTT_SETTINGS_CLICKED: {
                    fragment.TurnToBttSettings();
                    break;
                }
                case APP_SETTINGS_CLICKED: {
                    fragment.TurnToAppSettings();
                    break;
                }

                default:
                    break;

            }

        }
    }

}
