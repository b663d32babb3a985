/*
 * Lets the user choose how often to be reminded to change a device's battery: never, or every 3, 6
 * or 9 months. The starting interval comes from the arguments. MonthsAdapter turns that interval
 * into a checked row, and tapping a row moves the check. Save passes the chosen month count and
 * the current time to the current device, then posts message 0, which notifies an optional back
 * handler with 888 and pops the fragment.
 */
package com.gardevo.btt.SettingsTAB.BTT2Settings.Battery;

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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.R;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryRemindFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{


    private static final String TAG = BatteryRemindFragment.class.getSimpleName();
    private Context context;
    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice;

    // Methods for receiving & sending back data
    private Handler backHandler;

    // UI
    private SystemStatusBarController systemStatusBarController;
    private ImageView save_btn_iv;
    private ListView months_lv;

    private static final String PARAM_MONTH = "PARAM_MONTH";
    /**
     * Reminder interval in months from the arguments; it stays 0 when no arguments are given.
     */
    private int months;

    // Handler
    private UIHandler uiHandler = new UIHandler(this);
    /**
     * Holds the fragment weakly and drops any message that arrives after the fragment is collected
     * or no longer added.
     */
    private static class UIHandler extends Handler {
        private WeakReference<BatteryRemindFragment> mFragment;
        UIHandler(BatteryRemindFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BatteryRemindFragment fragment = mFragment.get();
            if (fragment == null || !fragment.isAdded()) return;

            // Message 0 sends 888 to the caller's handler if one is set, then pops the back stack.
            // Message 779 saves, and the save then posts 0.
            switch (msg.what) {
                case 0:
                    if (fragment.backHandler != null) {
                        fragment.backHandler.obtainMessage(888).sendToTarget();
                    }
                    fragment.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                case 779:
                    fragment.SaveClickedEvent();
                    break;
            }
        }
    }

    private MonthsAdapter monthsAdapter;

    public BatteryRemindFragment() {
        // Required empty public constructor
    }
    public static BatteryRemindFragment newInstance(String param1, int month) {
        BatteryRemindFragment fragment = new BatteryRemindFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_ADDRESS", param1);
        args.putInt(PARAM_MONTH, month);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            months = getArguments().getInt(PARAM_MONTH);
        }
    }

    private void initView(View view){
        systemStatusBarController = new SystemStatusBarController(view);
        systemStatusBarController.setBackMode();
        Glide.with(view).load(R.drawable.ic_menu_back).into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(getString(R.string.Battery_Change_Reminder));
        systemStatusBarController.setOnClickListener(this);

        save_btn_iv = (ImageView) view.findViewById(R.id.save_btn_iv);
        save_btn_iv.setOnClickListener(this);

        months_lv = (ListView) view.findViewById(R.id.months_lv);
        // The adapter builds its row labels with context.getString, so context must already be
        // set, as onCreateView does before calling initView.
        monthsAdapter = new MonthsAdapter(context, months);
        months_lv.setAdapter(monthsAdapter);
        months_lv.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_battery_remind, container, false);

        context = getContext();
        mDeviceHandler = DeviceHandler.instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(view);
        SaveBtnTurnBlue();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(0).sendToTarget(); break;
            case R.id.save_btn_iv:
                uiHandler.obtainMessage(779).sendToTarget(); break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows map one to one onto adapter indexes, so the tapped position becomes the selected
        // index.
        monthsAdapter.setSelectedIndex(position);
    }

    public void setBackHandler(Handler backHandler) {
        this.backHandler = backHandler;
    }

    private void SaveBtnTurnBlue(){
        try {
            save_btn_iv.setClickable(true);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_blue_background));
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
    private void SaveBtnTurnGray() {
        try {
            save_btn_iv.setClickable(false);
            save_btn_iv.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_gray_background));
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    private void SaveClickedEvent(){
        // The row index becomes a month count, for example row 2 gives 6 and row 0 (Never) gives
        // 0.
        int months = monthsAdapter.getSelectedIndexMonth();
        // The current time is passed along with the interval.
        CurrentDevice.setDeviceBatteryRemind(context, new Date(), months);

        uiHandler.obtainMessage(0).sendToTarget();
    }

    /**
     * Row i stands for an interval of i * 3 months, and row 0 is Never. The adapter tracks which
     * row is checked.
     */
    class MonthsAdapter extends BaseAdapter {

        private Context context;
        private List<String> list;
        private int selected_index;

        public MonthsAdapter(Context context, int default_months){
            this.context = context;
            this.list = new ArrayList<>();
            list.add(context.getString(R.string.Never));
            list.add("3 "+context.getString(R.string.Months));
            list.add("6 "+context.getString(R.string.Months));
            list.add("9 "+context.getString(R.string.Months));
            // Maps the starting interval to a row. Any value other than 0, 3, 6 or 9, such as 12,
            // falls back to row 0 (Never).
            if(default_months == 0){
                selected_index = 0;
            } else if(default_months == 3){
                selected_index = 1;
            } else if(default_months == 6){
                selected_index = 2;
            } else if(default_months == 9){
                selected_index = 3;
            } else {
                selected_index = 0;
            }
        }

        /**
         * notifyDataSetChanged makes the list call getView again so the checkbox images follow the
         * new index.
         */
        public void setSelectedIndex(int index){
            selected_index = index;
            notifyDataSetChanged();
        }
        /**
         * Inverse of the constructor mapping, for example index 3 gives 9 months.
         */
        public int getSelectedIndexMonth(){
            return selected_index * 3;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and fills its title and checkbox. The holder is only a
            // local grouping of the two views.
            SelectableViewHolder holder = new SelectableViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(context);
            View mView = mInflater.inflate(R.layout.item_btt2_selectable_cell, parent, false);
            holder.vTitleTV = (TextView) mView.findViewById(R.id.selectable_item_title_TV);
            holder.vCheckboxIV = (ImageView) mView.findViewById(R.id.selectable_item_checkbox_IV);
            holder.vTitleTV.setText(list.get(position));

            // Only the row at selected_index gets the filled checkbox; every other row gets the
            // outline.
            if(position == selected_index){
                Glide.with(context).load(R.drawable.checkbox).into(holder.vCheckboxIV);
            } else {
                Glide.with(context).load(R.drawable.checkbox_outline).into(holder.vCheckboxIV);
            }
            return mView;
        }

        private class SelectableViewHolder {
            private TextView vTitleTV;
            private ImageView vCheckboxIV;
        }
    }
}
