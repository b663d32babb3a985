/*
 * Shows the manual-run zone list for the device held by DeviceHandler and opens a time picker for
 * the tapped row. newInstance packs the device address and each zone's running flag and manual
 * time into arguments, which onCreate reads back; onCreateView then builds the list and marks
 * running rows. A row tap goes through TurnToTimeSelection, which creates
 * ZoneTimeSelectionFragment and shows it a second later. That fragment's Handler and picked time
 * are forwarded to whatever this fragment received through setHandler and
 * setTimeSelectionInterface. The back icon sends message 0 to uiHandler, which pops the back
 * stack.
 */
package com.gardevo.btt.ScheduleTAB.BTT2Schedule.ManualRun;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.gardevo.btt.Common;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SystemStatusBarController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ZoneSelectionFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    private static final String TAG = "ZoneSelectionFragment";

    private SystemStatusBarController systemStatusBarController;
    private ListView zone_selection_lv;
    private ZoneSelectionAdapter zoneSelectionAdapter;
    private Context context;

    /**
     * Argument keys: newInstance writes each value and onCreate reads it back under the same name,
     * so renaming a key must change both.
     */
    private static final String PARAM_ADDRESS = "PARAM_ADDRESS";
    private static final String PARAM_ZONE1_MANUAL = "PARAM_ZONE1_MANUAL";
    private static final String PARAM_ZONE2_MANUAL = "PARAM_ZONE2_MANUAL";
    private static final String PARAM_ZONE1_MANUAL_TIME = "PARAM_ZONE1_MANUAL_TIME";
    private static final String PARAM_ZONE2_MANUAL_TIME = "PARAM_ZONE2_MANUAL_TIME";
    private static final String PARAM_ZONE_RUN_ALL = "PARAM_ZONE_RUN_ALL";
    private String current_address;
    private boolean isZone1ManualRunning = false;
    private boolean isZone2ManualRunning = false;
    private int zone1ManualTime = 0;
    private int zone2ManualTime = 0;
    private boolean isZoneRunAll = false;
    /**
     * Guard shared by TurnToTimeSelection and its posted runnable; it is cleared when the runnable
     * runs, whether or not the page is still added.
     */
    private boolean isTurnPending = false;

    /**
     * Receives the picked zone and time from the time screen; while it is null, picks are dropped.
     */
    private FragmentInterface.timeSelection timeSelection;
    /**
     * Receives the time screen's Handler; while it is null, that Handler is not passed on.
     */
    private FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface;

    /**
     * The handler reaches the fragment only through a WeakReference, and handleMessage stops once
     * the fragment has been collected.
     */
    private UIHandler uiHandler = new UIHandler(this);
    private static class UIHandler extends Handler {
        private WeakReference<ZoneSelectionFragment> mFragment;
        UIHandler(ZoneSelectionFragment fragment){
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ZoneSelectionFragment rsf = mFragment.get();
            if(rsf==null)return;

            switch (msg.what){
                case 0:
                    // Popping needs an activity, so the message is ignored once the fragment is
                    // detached.
                    if (!rsf.isAdded()) break;
                    rsf.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
            }
        }
    }

    /**
     * Only per-zone manual times are passed here; the Run All time is read from DBHandler when
     * that row is tapped.
     */
    public static ZoneSelectionFragment newInstance(String address, boolean zone1Running, boolean zone2Running, int zone1ManualTime, int zone2ManualTime, boolean isZoneRunAll) {
        ZoneSelectionFragment fragment = new ZoneSelectionFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_ADDRESS, address);
        args.putBoolean(PARAM_ZONE1_MANUAL, zone1Running);
        args.putBoolean(PARAM_ZONE2_MANUAL, zone2Running);
        args.putInt(PARAM_ZONE1_MANUAL_TIME , zone1ManualTime);
        args.putInt(PARAM_ZONE2_MANUAL_TIME , zone2ManualTime);
        args.putBoolean(PARAM_ZONE_RUN_ALL , isZoneRunAll);
        fragment.setArguments(args);
        return fragment;
    }

    private DeviceHandler mDeviceHandler;
    private BLEDevice CurrentDevice = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null address, nothing running and
        // zero times.
        if(getArguments()!=null){
            current_address = getArguments().getString(PARAM_ADDRESS);
            isZone1ManualRunning = getArguments().getBoolean(PARAM_ZONE1_MANUAL);
            isZone2ManualRunning = getArguments().getBoolean(PARAM_ZONE2_MANUAL);
            zone1ManualTime = getArguments().getInt(PARAM_ZONE1_MANUAL_TIME);
            zone2ManualTime = getArguments().getInt(PARAM_ZONE2_MANUAL_TIME);
            isZoneRunAll = getArguments().getBoolean(PARAM_ZONE_RUN_ALL);
        }
    }

    private void initView(View v){
        systemStatusBarController = new SystemStatusBarController(v);
        systemStatusBarController.setBackMode();
        Glide.with(v)
                .load(R.drawable.ic_menu_back)
                .into(systemStatusBarController.system_status_title_icon_IV);
        systemStatusBarController.system_status_device_name_TV.setText(context.getString(R.string.Manual_Run));
        systemStatusBarController.setOnClickListener(this);

        zone_selection_lv = v.findViewById(R.id.zone_selection_lv);
        // The adapter reads the zone count and nicknames from CurrentDevice, so CurrentDevice must
        // be assigned before initView runs.
        zoneSelectionAdapter = new ZoneSelectionAdapter(context, CurrentDevice);
        zone_selection_lv.setAdapter(zoneSelectionAdapter);
        zone_selection_lv.setOnItemClickListener(this);
    }

    /**
     * Positions follow the adapter's row layout: 1 is zone 1, and with two zones 2 is zone 2 and 4
     * is Run All. The flags only set isSelected, which getView turns into the running dot.
     */
    private void reloadPage(){
        zoneSelectionAdapter.getList().get(1).isSelected = isZone1ManualRunning;
        if(CurrentDevice.getZonesNumber() == 2) {
            zoneSelectionAdapter.getList().get(2).isSelected = isZone2ManualRunning;
            zoneSelectionAdapter.getList().get(4).isSelected = isZoneRunAll;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_zone_selection, container, false);
        context = getContext();
        // With no address the bare layout is returned, and the header, list and device stay unset.
        if(current_address==null) return v;

        mDeviceHandler = DeviceHandler.instance();
        CurrentDevice = mDeviceHandler.CurrentDevice;

        initView(v);
        reloadPage();

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.system_status_title_icon_IV:
                uiHandler.obtainMessage(0).sendToTarget();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(zoneSelectionAdapter.getList().get(i).itemType == ItemType.ITEM){
            TurnToTimeSelection(i-1);
        }
    }

    /**
     * Indexes 0 and 1 take the matching zone's running flag and manual time. Any other index is
     * Run All, whose time is what Common.getTotalSec returns for the run-all value DBHandler holds
     * for current_address.
     */
    private void TurnToTimeSelection(int i){
        if(isTurnPending) return;
        isTurnPending = true;
        boolean isItemRunning = false;
        int itemManualRunningTime = 0;
        if(i == 0){
            isItemRunning = isZone1ManualRunning;
            itemManualRunningTime = zone1ManualTime;
        }else if(i == 1){
            isItemRunning = isZone2ManualRunning;
            itemManualRunningTime = zone2ManualTime;
        }else{
            isItemRunning = isZoneRunAll;
            itemManualRunningTime = Common.getTotalSec(DBHandler.Instance().getRunAllHex(context,current_address));
        }
        // The index passed on is 0, 1 or 3, and Run All's current state is passed for every row.
        ZoneTimeSelectionFragment zoneTimeSelectionFragment = ZoneTimeSelectionFragment.newInstance(i, isItemRunning, itemManualRunningTime, isZoneRunAll);
        // The time screen hands its Handler back through this callback; the Handler is relayed
        // only if a receiver was set on this fragment.
        zoneTimeSelectionFragment.setHandler(new FragmentInterface.setFragmentHandlerInterface() {
            @Override
            public void setHandler(Handler handler) {
                if(setFragmentHandlerInterface!=null){
                    setFragmentHandlerInterface.setHandler(handler);
                }
            }
        });
        // Each pick is logged and then relayed through onTimeSelected to the listener set by
        // setTimeSelectionInterface.
        zoneTimeSelectionFragment.setTimeSelectionInterface(new FragmentInterface.timeSelection() {
            @Override
            public void OnTimeSelected(int zone_index,String h, String m, String s) {
                Log.e(TAG,zone_index+" h"+h+"m"+m+"s"+s);
                onTimeSelected(zone_index,h, m, s);
            }
        });
        // The time screen opens one second after the tap, posted on uiHandler. Taps until then
        // are ignored, and nothing opens once this page is gone.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isTurnPending = false;
                if(!isAdded()) return;
                Common.TurnFragment(getActivity().getSupportFragmentManager(),R.id.content,zoneTimeSelectionFragment,ZoneTimeSelectionFragment.class.getSimpleName());
            }
        },1000);
    }

    /**
     * The listener is read when a time is picked, not when the time screen opens, so a later
     * replacement still receives picks.
     */
    public void setTimeSelectionInterface(FragmentInterface.timeSelection timeSelection){
        this.timeSelection = timeSelection;
    }

    /**
     * The receiver is read when the time screen hands back its Handler, not when a row is tapped.
     */
    public void setHandler(FragmentInterface.setFragmentHandlerInterface setFragmentHandlerInterface){
        this.setFragmentHandlerInterface = setFragmentHandlerInterface;
    }

    private void onTimeSelected(int zone_index,String h, String m, String s){
        if(this.timeSelection!=null){
            this.timeSelection.OnTimeSelected(zone_index, h, m, s);
        }
    }

    /**
     * Builds a fixed row list once: a section header, zone 1, and for two-zone devices also zone
     * 2, a blank spacer and Run All. An empty nickname falls back to the Zone string with the zone
     * number.
     */
    private class ZoneSelectionAdapter extends BaseAdapter{
        private Context mContext;
        private List<ZoneItem> list;
        private class ItemViewHolder {
            ImageView dot;
            TextView title;
            ImageView select;
        }

        public ZoneSelectionAdapter(Context context, BLEDevice CurrentDevice){
            this.mContext=context;
            list = new ArrayList<>();
            list.add(new ZoneItem(ItemType.SECTION,String.format(context.getString(R.string.Zone),"")));
            String zone1Title = CurrentDevice.getZone1Nickname(context);
            if(zone1Title.equals(""))
                zone1Title = String.format(context.getString(R.string.Zone),"1");
            list.add(new ZoneItem(ItemType.ITEM,zone1Title));

            if(CurrentDevice.getZonesNumber() == 2) {
                String zone2Title = CurrentDevice.getZone2Nickname(context);
                if(zone2Title.equals(""))
                    zone2Title = String.format(context.getString(R.string.Zone),"2");

                list.add(new ZoneItem(ItemType.ITEM,zone2Title));
                list.add(new ZoneItem(ItemType.BLANK,null));
                list.add(new ZoneItem(ItemType.ITEM,context.getString(R.string.Run_All)));
            }
        }

        public List<ZoneItem>getList(){
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View item_view;
            ItemViewHolder holder = new ItemViewHolder();
            switch (list.get(i).itemType){
                case BLANK:
                    // BLANK rows reuse the schedule section layout with no text set, giving the
                    // spacer before Run All.
                    item_view = LayoutInflater.from(mContext).inflate(R.layout.item_schedule_section,viewGroup,false);
                    break;
                case ITEM:
                    item_view = LayoutInflater.from(mContext).inflate(R.layout.item_zone_selection,viewGroup,false);
                    holder.dot = item_view.findViewById(R.id.dot_iv);
                    holder.title = item_view.findViewById(R.id.zone_title_tv);
                    holder.select = item_view.findViewById(R.id.selection_iv);

                    holder.title.setText(list.get(i).itemTitle);
                    // A running row shows the dot; the selection icon is hidden in both cases.
                    if(list.get(i).isSelected){
                        holder.dot.setVisibility(View.VISIBLE);
                        holder.select.setVisibility(View.GONE);
                    }else{
                        holder.dot.setVisibility(View.GONE);
                        holder.select.setVisibility(View.GONE);
                    }
                    break;
                case SECTION:
                    item_view = LayoutInflater.from(mContext).inflate(R.layout.item_app_settings_section,viewGroup,false);
                    holder.title = item_view.findViewById(R.id.app_settings_section_TV);

                    holder.title.setText(list.get(i).itemTitle);
                    break;
                default:
                    return null;
            }
            return item_view;
        }
    }

    /**
     * SECTION rows are headers, ITEM rows are the clickable zones or Run All, and BLANK rows are
     * spacers.
     */
    public enum ItemType {
        SECTION, ITEM, BLANK
    }

    /**
     * One list row; isSelected starts false and only reloadPage changes it.
     */
    public class ZoneItem{
        public ItemType itemType;
        public String itemTitle;
        public boolean isSelected;

        public ZoneItem(ItemType itemType,String zoneTitle) {
            this.itemType = itemType;
            this.itemTitle = zoneTitle;
            this.isSelected = false;
        }
    }
}
