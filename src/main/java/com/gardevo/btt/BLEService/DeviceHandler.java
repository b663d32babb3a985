/*
 * Manages the app's side of a bound BLE service through a single shared instance.
 * startHandleDevices binds the service from an Activity. When the connection callback delivers the
 * service, it registers a broadcast receiver for GATT and adapter events and starts a background
 * HandlerThread. The receiver turns most events into messages for the Handler given to setHandler,
 * but incoming data is queued as Bundles in a synchronized list that the background loop drains
 * one at a time into that same Handler. Scan and list calls go to the service, the "previously"
 * lists merge stored database rows with live lists, and stopHandleDevices undoes the binding.
 */
package com.gardevo.btt.BLEService;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gardevo.btt.Dialog.DialogHandler;
import com.gardevo.btt.FragmentInterface;
import com.gardevo.btt.R;
import com.gardevo.btt.SQLite.DBHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DeviceHandler {

    //==========================================PRIVATE VARIABLES==========================================

    private static DeviceHandler mDeviceHandler;
    /**
     * Request code passed to requestPermissions in the location dialogs and matched in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_COARSE = 9988;

    //Referencias
    private BLEServiceHandler mBLEService = null;
    /**
     * Set by startHandleDevices and cleared by stopHandleDevices; dialogs, receiver registration
     * and service binding all go through it, so most calls need it non-null.
     */
    private Activity mActivity = null;
    /**
     * Target for every status and data message; when it is null, status events are dropped, while
     * data Bundles stay queued in dataListToSend.
     */
    private Handler mHandler = null;

    //Data Receive Thread
    private List<Bundle> dataListToSend = Collections.synchronizedList(new ArrayList<Bundle>());
    /**
     * Created in registerReceiver and cleared in unregisterReceiver; stopHandleDevices treats a
     * non-null value as proof that the receiver is registered.
     */
    private HandlerThread dataListThread;
    private Handler dataListHandler;
    /**
     * Loop flag for receiveDataRunnable, volatile because it is written on the caller's thread and
     * read on DataReceiveThread.
     */
    private volatile boolean dataListRun;

    //onRequestPermissions Settings
    private FragmentInterface.onRequestPermissions onRequestPermissions;

    //==========================================PUBLIC VARIABLES==========================================

    public static DeviceHandler instance() {
        // Creation is lazy and unsynchronized, so the first call should come from a single thread;
        // the nested instance() call returns the object just stored and runs init on it.
        if (mDeviceHandler == null) {
            mDeviceHandler = new DeviceHandler();
            instance().init();
        }
        return mDeviceHandler;
    }

    public  BLEDevice               CurrentDevice;

    public boolean isLanguageChange = false;
    public boolean isPasscodeVerify = false;
    public boolean isNeedAutoScan = true;
    public boolean onResumeAutoScan = false;
    public boolean isChoseImage = false;
    public boolean isPauseByEmailOrBrowser = false;

    public boolean getPasscode = false;

    //==========================================FUNCTIONS==========================================

    public boolean checkBLEPermissionAndStartSearch(final Activity activity){
        // Below API 21 the method reports success without any runtime check.
        if (Build.VERSION.SDK_INT >= 21) {
            int checkPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                // Both branches show the same dialog, whose OK button requests fine location with
                // PERMISSIONS_REQUEST_ACCESS_COARSE; the rationale check only picks the branch,
                // and the dialog strings come from mActivity, so it must already be set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DialogHandler.DialogWithTitleMessage(activity,
                            mActivity.getString(R.string.requesting_location_service_title),
                            mActivity.getString(R.string.requesting_location_service_message),
                            mActivity.getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            PERMISSIONS_REQUEST_ACCESS_COARSE);

                                }
                            },
                            null);
                } else {
                    DialogHandler.DialogWithTitleMessage(activity,
                            mActivity.getString(R.string.requesting_location_service_title),
                            mActivity.getString(R.string.requesting_location_service_message),
                            mActivity.getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            PERMISSIONS_REQUEST_ACCESS_COARSE);

                                }
                            },
                            null);
                }
                // False makes startScan and startScanAndConnectTo skip the service; the grant
                // result arrives later through onRequestPermissionsResult, and the scan has to be
                // started again.
                return false;
            }else {
                return true;
            }
        } else {
            return true;
        }
    }

    private void registerReceiver() {
        try{
            // Unregistering first keeps a repeated onServiceConnected from registering the
            // receiver twice; the exception thrown for a receiver that was never registered is
            // swallowed.
            mActivity.unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception ex){}
        finally {
            // Only broadcasts from senders holding the given permission string reach the receiver,
            // and the action filter comes from the service.
            mActivity.registerReceiver(mGattUpdateReceiver, mBLEService.makeGattUpdateIntentFilter(),"com.gardevo.btt.ble.permission",null);
        }
        //Iniciar lectura de datos
        dataListRun = true;
        // Each registration starts a fresh DataReceiveThread whose looper runs
        // receiveDataRunnable, which holds that looper until dataListRun turns false.
        dataListThread = new HandlerThread("DataReceiveThread");
        dataListThread.start();
        dataListHandler = new Handler(dataListThread.getLooper());
        dataListHandler.post(receiveDataRunnable);

    }

    /**
     * Reads the thread and handler fields without a check, so it expects registerReceiver to have
     * run.
     */
    public void unregisterReceiver(){
        try{
            mActivity.unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception ex){}
        //Stop Data Receive thread
        dataListRun = false;
        // The 50 ms pause gives the loop time to see the cleared flag and return from run() before
        // its looper is quit.
        SystemClock.sleep(50);
        dataListHandler.removeCallbacks(receiveDataRunnable);
        // Both quit calls reach the same looper, because dataListHandler was built on
        // dataListThread's looper.
        dataListThread.getLooper().quit();
        dataListHandler.getLooper().quit();
        dataListThread = null;
        dataListHandler = null;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Every result is forwarded to the registered callback first, whatever its request code.
        if(onRequestPermissions != null)
            onRequestPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_COARSE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    public void setOnRequestPermissions(FragmentInterface.onRequestPermissions callback){
        // Only one callback is kept; a later call replaces the earlier one.
        this.onRequestPermissions = callback;
    }

    public void setHandler(Handler mHandler){
        // Swapping the Handler redirects all later messages, including queued data Bundles not yet
        // drained.
        this.mHandler = mHandler;
    }

    //==========================================PRIVATE FUNCTIONS==========================================

    //--------------------------------------------------INIT--------------------------------------------------

    private void init(){

    }

    //--------------------------------------------------SERVICE--------------------------------------------------

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is reached through its local binder, so this works only for a binder
            // returned by BLEServiceHandler in this process.
            mBLEService = ((BLEServiceHandler.LocalBinder) service).getService();
            // The receiver and data thread start only when BLE is available; otherwise mBLEService
            // is set but no events are delivered.
            if (BLEServiceHandler.is_ble_available(mActivity)) {
                registerReceiver();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLEService = null;
            // The system calls this when the connection to the service is lost, so the receiver
            // and data thread are torn down here.
            unregisterReceiver();
        }
    };

    //--------------------------------------------------MAIN--------------------------------------------------

    public void startHandleDevices(Activity activity){
        if(mActivity != null){
            // A repeated call with the same Activity returns early, so that Activity binds the
            // service only once.
            if(mActivity == activity)return;
        }

        mActivity = activity;

        Intent gattServiceIntent = new Intent(mActivity, BLEServiceHandler.class);

        // mBLEService stays null until onServiceConnected runs later, so a scan call right after
        // binding needs that callback to have fired.
        mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    public void stopHandleDevices(){
        // Scanning is only stopped when the service is connected.
        if(mBLEService != null && mBLEService.isScanning()){
            stopScan();
        }
        // The thread is non-null only after registerReceiver, so unregistering happens only when
        // registration did.
        if(dataListThread != null)unregisterReceiver();
        // Unbinding must come before mActivity is cleared, because it needs that Context.
        mActivity.unbindService(mServiceConnection);
        // Once the field is cleared, the list accessors return empty lists and the address lookups
        // return null.
        mBLEService = null;
        mActivity = null;
    }

    public boolean startScan(){
        // The check runs against mActivity; when it fails, false is returned and the service is
        // never called.
        if(checkBLEPermissionAndStartSearch(mActivity) )
            return mBLEService.startScan();
        else
            return false;
    }

    public boolean startScanAndConnectTo(String address){
        if(checkBLEPermissionAndStartSearch(mActivity) )
            return mBLEService.startScanAndConnectTo(address);
        else
            return false;
    }

    public void stopScan(){
        // Unlike the list accessors, stopScan and isScanning call the service directly and need it
        // bound.
        mBLEService.stopScan();
    }

    public boolean isScanning(){
        return mBLEService.isScanning();
    }

    public List<BLEDevice> getScanDevices(){
        // A new empty list is returned when the service is unbound, so callers can iterate without
        // a null check.
        return mBLEService == null ? new ArrayList<BLEDevice>() : mBLEService.getScanDevices();
    }

    public List<BLEDevice> getConnectedDevices(){
        return mBLEService == null ? new ArrayList<BLEDevice>() : mBLEService.getConnectedDevices();
    }

    public List<BLEDevice>  getBothDevices(){
        List<BLEDevice> mDevices = new ArrayList<>();
        // Connected devices come first and scanned ones follow, all copied into a new list the
        // caller may modify.
        for(BLEDevice item : getConnectedDevices())mDevices.add(item);
        mDevices.addAll(getScanDevices());
        return mDevices;
    }

    public List<BLEDevice>  getPreviouslyDevices(Context activity){
        List<BLEDevice> mDevices = new ArrayList<>();
        // Takes stored rows whose "previously" value is "1" and that are neither connected nor in
        // the scan results, and builds each as a device with status 2.
        for(HashMap<String,String> map : DBHandler.Instance().getBTTData(activity,false,null)){
            // Each row needs "previously", "macAddress", "bluetoothName" and "version" keys; a
            // missing "previously" value or a non-numeric version throws.
            if((map.get("previously").equals("1")) &&
                    (getConnectedDeviceByAddress(map.get("macAddress")) == null) &&
                    (getScanDeviceByAddress(map.get("macAddress")) == null)){
                // 2: previously connected status
                BLEDevice device =  BLEDevice.init(map.get("macAddress"),map.get("bluetoothName"),Integer.parseInt(map.get("version")),2);
                // Devices of version 1 are left out; for example, a row with previously "1" and
                // version "1" is built and then skipped.
                if(device.getDeviceVersion() == 1){
                    continue;
                }
                mDevices.add(device);
            }
        }
        return mDevices;
    }

    public List<BLEDevice>  getPreviouslyAndScanedDevices(Context activity){
        List<BLEDevice> mDevices = new ArrayList<>();
        // Same as getPreviouslyDevices but without the scan-list check, so a stored device
        // currently in the scan results is still included.
        for(HashMap<String,String> map : DBHandler.Instance().getBTTData(activity,false,null)){
            if((map.get("previously").equals("1")) &&
                    (getConnectedDeviceByAddress(map.get("macAddress")) == null)){
                // 2: previously connected status
                BLEDevice device =  BLEDevice.init(map.get("macAddress"),map.get("bluetoothName"),Integer.parseInt(map.get("version")),2);
                // As above, version 1 devices are dropped from the result.
                if(device.getDeviceVersion() == 1){
                    continue;
                }
                mDevices.add(device);
            }
        }
        return mDevices;
    }

    public List<BLEDevice> getAllDevices(Context context){
        List<BLEDevice> result = new ArrayList<>();
        // Connected devices come first, then stored ones that are not connected; scan results with
        // no database row never appear here.
        result.addAll(getConnectedDevices());
        result.addAll(getPreviouslyAndScanedDevices(context));
        return result;
    }

    public BLEDevice getScanDeviceByAddress(String address){
        // Both lookups search the service's current list through its helper and give null while
        // the service is unbound.
        return mBLEService == null ? null : mBLEService.getDeviceByAddress(mBLEService.getScanDevices(),address);
    }

    public BLEDevice getConnectedDeviceByAddress(String address){
        return mBLEService == null ? null : mBLEService.getDeviceByAddress(mBLEService.getConnectedDevices(),address);
    }

    //--------------------------------------------------RECEIVER--------------------------------------------------

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String MAC = intent.getStringExtra("DEVICE_ADDRESS");
            switch (action){
                case "ACTION_GATT_CONNECTING":
                    break;
                case "ACTION_GATT_CONNECTED":
                    break;
                case "ACTION_GATT_SERVICES_DISCOVERED":
                    // Posts message 1345 with the device MAC as its object; the connecting and
                    // connected actions post nothing.
                    if(mHandler != null)mHandler.obtainMessage(1345,MAC).sendToTarget();
                    break;
                case "ACTION_GATT_DISCONNECTED":
                    // Posts message 2567 with the MAC of the device.
                    if(mHandler != null)mHandler.obtainMessage(2567,MAC).sendToTarget();
                    break;
                case "ACTION_DATA_AVAILABLE":
                    // Data is not posted at once; a Bundle holding the raw bytes, address and
                    // characteristic is queued for DataReceiveThread, which paces delivery.
                    Bundle bundle = new Bundle();
                    //Get Data
                    byte[] raw_bytes = intent.getByteArrayExtra("DEVICE_DATA");
                    String out = "";
                    for (byte byteChar: raw_bytes) out += String.format("%02x", byteChar);
                    bundle.putByteArray("DEVICE_DATA",raw_bytes);
                    bundle.putString("DEVICE_ADDRESS",MAC);
                    // The characteristic extra is passed through BTT2.getUUID before it is stored.
                    bundle.putString("EXTRAS_CHARACTERISTIC",
                            BTT2.getUUID(intent.getStringExtra("EXTRAS_CHARACTERISTIC")));
                    // Adds happen on the receiver's thread while removals happen on
                    // DataReceiveThread, so the list is synchronized to keep each call atomic.
                    dataListToSend.add(bundle);
                    break;
                case "ACTION_GATT_UNKNOWN":
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing state extra defaults to ERROR, which takes the default branch
                    // together with STATE_OFF.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state){
                        case BluetoothAdapter.STATE_ON:
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                        default:
                            // Stops any active scan, posts message 1250, then asks the user to
                            // enable Bluetooth with request code 8899; mBLEService and mActivity
                            // must both be set.
                            if(mBLEService.isScanning()){
                                stopScan();
                            }
                            if(mHandler != null)mHandler.obtainMessage(1250).sendToTarget();
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            mActivity.startActivityForResult(enableBtIntent, 8899);
                            break;
                    }
                    break;
                case "BLE_STATE_OFF":
                    // Posts the same message and enable request as adapter STATE_OFF, but does not
                    // stop a scan.
                    if(mHandler != null)mHandler.obtainMessage(1250).sendToTarget();
                    Intent requestEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mActivity.startActivityForResult(requestEnableIntent, 8899);
                    break;
                case "ACTION_LIST_CHANGED":
                    String extra = intent.getStringExtra("EXTRAS_LIST_CHANGE");
                    String action_ = intent.getStringExtra("EXTRAS_LIST_ACTION");
                    switch (extra){
                        case "LIST_CHANGE_CONNECTED":
                            boolean data = action_.equals("LIST_ACTION_ADD");
                            break;
                        case "LIST_CHANGE_SCAN":
                            boolean __data = action_.equals("LIST_ACTION_ADD");
                            break;
                        case "LIST_CHANGE_BOTH":
                        default:
                            break;
                    }
                    // Message 3489 is posted with no payload whichever list or action changed; the
                    // extras only pick a branch.
                    if(mHandler != null)mHandler.obtainMessage(3489).sendToTarget();
                    break;
                default:break;
            }
        }
    };

//--------------------------------------------------HANDLER--------------------------------------------------

    //Runs async data retriever
    private Runnable receiveDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the queue without blocking while dataListRun is true, always taking the oldest
            // Bundle first.
            while(dataListRun) {
                if (dataListToSend.size() > 0) {
                    // With no Handler set, the queue is left untouched and Bundles pile up until
                    // setHandler is called.
                    if(mHandler != null) {
                        try{
                            // Reading and removing are separate calls, and the catch covers an
                            // IndexOutOfBoundsException from either.
                            Bundle mBundle = dataListToSend.get(0);
                            dataListToSend.remove(0);
                            if (mBundle != null){
                                mHandler.obtainMessage(4334,mBundle).sendToTarget();
                                // The 200 ms pause caps delivery at about five Bundles per second,
                                // so a burst of 20 data notifications takes about four seconds to
                                // reach the Handler.
                                SystemClock.sleep(200);
                            }
                        }catch (IndexOutOfBoundsException ex){
                            //ignore
                        }
                    }
                }
            }
        }
    };

}
