/*
 * Runs a bound Android service that scans for Bluetooth LE devices and keeps two lists: devices
 * seen in the current scan, and devices whose GATT services have been discovered. Results from
 * either the API 21 ScanCallback or the older LeScanCallback go through BLEDevice.init and then
 * addScanDevice. That method either lists the device and broadcasts ACTION_LIST_CHANGED or, when
 * startScanAndConnectTo gave a target address, stops the scan and connects. mGattUpdateReceiver,
 * registered from onBind to onUnbind, moves entries to the connected list on services-discovered
 * broadcasts and back on disconnect broadcasts. Clients reach the service through LocalBinder and
 * read the live lists through the getters.
 */
package com.gardevo.btt.BLEService;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BLEServiceHandler extends Service {
    private final static String TAG = BLEServiceHandler.class.getSimpleName();
    /**
     * Gates most of the verbose logging; several error logs below print regardless of this flag.
     */
    private static final boolean DEBUG = true;
    // BLE
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    /**
     * Set true once a scan has been started, and set false again only when stopScan reaches the
     * scanner; a failure reported through onScanFailed does not clear it.
     */
    private boolean isScanning = false;
    /**
     * Snapshot of the adapter's bonded devices, refreshed by each startScan or
     * startScanAndConnectTo call and consulted by addScanDevice, so it stays null until one of
     * those has run.
     */
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Address to connect to as soon as it is seen while scanning; null means a plain scan in which
     * new devices are only listed and broadcast. stopScan resets it to null.
     */
    private String needToConnect = null;
    /**
     * Unregisters first so that repeated binds never leave the receiver registered twice; on the
     * first bind nothing is registered yet, and the resulting exception is caught and logged. The
     * registration in finally runs either way, and the permission string limits delivery to
     * broadcasters holding that permission.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }finally {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.gardevo.btt.ble.permission", null);//註冊廣播接收器
        }
        return mBinder;
    }
    /**
     * ACTION_DATA_AVAILABLE, ACTION_LIST_CHANGED and BLE_STATE_OFF are delivered to the receiver
     * but fall to the default branch of its switch, which only logs.
     */
    public IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_CONNECTING");
        intentFilter.addAction(BLEServiceHandler.ACTION_LIST_CHANGED);
        intentFilter.addAction("BLE_STATE_OFF");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Undoes the registration made in onBind; an exception for a receiver that is not registered
     * is caught and logged so unbinding still completes.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        return super.onUnbind(intent);
    }

    /**
     * Re-reads the default adapter on every scan request. Returns false when there is no adapter,
     * when Bluetooth is off (broadcasting BLE_STATE_OFF so listeners can react), or when API 21+
     * yields no LE scanner. Below API 21 only the adapter is needed, so true is returned without a
     * scanner.
     */
    private boolean initBLEScanner(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if( !mBluetoothAdapter.isEnabled() ){
            Log.e(TAG, "Bluetooth is not turn ON.");
            sendBroadcast( new Intent("BLE_STATE_OFF"));
            return false;
        }
        if(DEBUG) Log.e(TAG, "Get BluetoothAdapter Success.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "Android version is grater then Lollipop.");
            // The callback is built only once and then reused, because stopScan must pass the same
            // instance that started the scan.
            initBLEScanCB21();
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Created lazily by initBLEScanCB21 and kept for the service's lifetime, since the LE scanner
     * identifies a running scan by this callback object.
     */
    private ScanCallback BLEScanCB21;
    @TargetApi(21)
    private void initBLEScanCB21() {
        if(BLEScanCB21 != null)
            return;
        BLEScanCB21 = new ScanCallback() {
            // getScanRecord can return null, which makes the getBytes call throw; the
            // NullPointerException is caught so one bad result only logs. A null from
            // BLEDevice.init means the result is dropped without being listed.
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                try {
                    BLEDevice device = BLEDevice.init(BLEServiceHandler.this, result.getDevice(), result.getScanRecord().getBytes());
                    if (device == null){
                        if(DEBUG) Log.e(TAG, "Invalid name : " + result.getDevice().getName());
                        return;
                    }
                    if(DEBUG) Log.e(TAG, "addDevice : " + bytesToHex(result.getScanRecord().getBytes()));
                    addScanDevice(device);
                }catch(NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
            // Batch results are only logged and never added to the scan list; with no report delay
            // set in the scan settings, results arrive one at a time through onScanResult.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for(ScanResult sr : results){
                    Log.e(TAG, "Batch scan result: " + sr.toString());
                }
            }
            // Only logs; isScanning stays true and needToConnect keeps its value after a failure.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e(TAG, "Scan failed");
            }
        };
    }

    /**
     * Pre-Lollipop path: the raw advertisement bytes go straight to BLEDevice.init, and stopLeScan
     * needs this same instance, which is why it is held in a field.
     */
    private BluetoothAdapter.LeScanCallback BLEScanCB18 = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            BLEDevice device = BLEDevice.init(BLEServiceHandler.this, bluetoothDevice, bytes);
            if (device == null){
                Log.e(TAG, "Invalid name : " + bytesToHex(bytes));
                return;
            }
            if(DEBUG) Log.e(TAG, "addDevice : " + bytesToHex(bytes));
            addScanDevice(device);
        }
    };

    // List
    public final static String ACTION_LIST_CHANGED = "ACTION_LIST_CHANGED";
    /**
     * Extra naming which list changed: LIST_CHANGE_SCAN, LIST_CHANGE_CONNECTED, or
     * LIST_CHANGE_BOTH when the receiver moves a device between lists.
     */
    public final static String EXTRAS_LIST_CHANGE = "EXTRAS_LIST_CHANGE";
    public final static String LIST_CHANGE_SCAN = "LIST_CHANGE_SCAN";
    public final static String LIST_CHANGE_CONNECTED = "LIST_CHANGE_CONNECTED";
    public final static String LIST_CHANGE_BOTH = "LIST_CHANGE_BOTH";

    /**
     * Extra carrying LIST_ACTION_ADD or LIST_ACTION_REMOVE; it is null in the LIST_CHANGE_BOTH
     * broadcasts sent from the receiver.
     */
    public final static String EXTRAS_LIST_ACTION = "EXTRAS_LIST_ACTION";
    public final static String LIST_ACTION_ADD = "LIST_ACTION_ADD";
    public final static String LIST_ACTION_REMOVE = "LIST_ACTION_REMOVE";
    /**
     * Sends without a receiver permission, unlike the registration in onBind; the service's own
     * receiver also hears ACTION_LIST_CHANGED and only logs it.
     */
    private void mListChanged(String type, String action){
        Intent intent = new Intent(ACTION_LIST_CHANGED);
        intent.putExtra(EXTRAS_LIST_CHANGE, type);
        intent.putExtra(EXTRAS_LIST_ACTION, action);
        sendBroadcast(intent);
    }

    // Scan
    private boolean addScanDevice(BLEDevice device){
        // Duplicates are detected by address only. A device already listed is ignored unless it is
        // the pending target, even if its scan record changed.
        if(getDeviceByAddress(mScanDevices, device.getAddress()) == null) {
            // A bonded device with the same address is listed in place of the scanned one, built
            // with BLEConstants.filterNames instead of the advertised bytes. It follows the same
            // needToConnect handling as any other device.
            for (BluetoothDevice bd : pairedDevices) {
                // The matched bonded device is built again by BLEDevice.init; if that returns null
                // the loop moves on, and the scanned device itself is added below instead.
                if (bd.getAddress().equals(device.getAddress())) {
                    BLEDevice dv = BLEDevice.init(this, bd, BLEConstants.filterNames);
                    if (dv == null)
                        continue;
                    Log.e(TAG, "add bounded Device : " + dv.getLocalName());
                    mScanDevices.add(dv);
                    if(needToConnect == null) {
                        mListChanged(LIST_CHANGE_SCAN, LIST_ACTION_ADD);
                    }else if(dv.getAddress().equals(needToConnect)){
                        // stopScan clears needToConnect, so the target is connected at most once
                        // and later results fall back to plain listing. No ADD broadcast is sent
                        // for the target; listeners hear about it when its services are
                        // discovered.
                        stopScan();
                        dv.connect();
                    }
                    return true;
                }
            }

            Log.e(TAG, "Add device to mScanDevices => name:" + device.getLocalName());
            mScanDevices.add(device);

            if(needToConnect == null) {
                mListChanged(LIST_CHANGE_SCAN, LIST_ACTION_ADD);
            }else if(device.getAddress().equals(needToConnect)){
                stopScan();
                device.connect();
            }
            // Returns true only when a new entry was added; the receiver's disconnect branch
            // relies on this to decide whether to send LIST_CHANGE_BOTH.
            return true;
        }else if(device.getAddress().equals(needToConnect)){
            // The entry already in the list is connected rather than the new object, so the
            // receiver later finds and moves that same instance by address.
            BLEDevice listed = getDeviceByAddress(mScanDevices, device.getAddress());
            stopScan();
            listed.connect();
            return false;
        }else {
            Log.e(TAG, "Device " + device.getLocalName() + " is already in mScanDevices.");
            return false;
        }
    }

    private boolean removeScanDevice(BLEDevice device){
        // Membership uses BLEDevice equality rather than the address; callers here pass the entry
        // found by getDeviceByAddress, so it is the listed instance.
        if(mScanDevices.contains(device)) {
            if(DEBUG)Log.e(TAG, "mScanDevices remove:" + device.getLocalName());
            mScanDevices.remove(device);
            mListChanged(LIST_CHANGE_SCAN, LIST_ACTION_REMOVE);
            return true;
        }else {
            Log.e(TAG, "Device " + device.getLocalName() + " is not in mScanDevices.");
            return false;
        }
    }

    /**
     * No ACTION_LIST_CHANGED is sent for the clear, so a listener holding the live list sees it
     * empty only on its next read.
     */
    private void clearScanDevice(){
        mScanDevices.clear();
    }

    // Connected
    private boolean addConnectedDevice(BLEDevice device){
        // Duplicates are judged by address, so a second services-discovered broadcast for the same
        // device leaves the list unchanged and returns false.
        if(getDeviceByAddress(mConnectedDevices, device.getAddress()) == null) {
            Log.e(TAG, "Add device to mConnectedDevices => name:" + device.getLocalName());
            mConnectedDevices.add(device);
            mListChanged(LIST_CHANGE_CONNECTED, LIST_ACTION_ADD);
            return true;
        }else {
            Log.e(TAG, "Device " + device.getLocalName() + " is already in mConnectedDevices.");
            return false;
        }
    }

    /**
     * Mirror of removeScanDevice: removes by BLEDevice equality, broadcasts LIST_CHANGE_CONNECTED
     * with LIST_ACTION_REMOVE, and returns false when the entry is absent.
     */
    private boolean removeConnectedDevice(BLEDevice device){
        if(mConnectedDevices.contains(device)) {
            if(DEBUG)Log.e(TAG, "mConnectedDevices remove:" + device.getLocalName());
            mConnectedDevices.remove(device);
            mListChanged(LIST_CHANGE_CONNECTED, LIST_ACTION_REMOVE);
            return true;
        }else {
            Log.e(TAG, "Device " + device.getLocalName() + " is not in mConnectedDevices.");
            return false;
        }
    }

    private void clearConnectedDevice(){
        mConnectedDevices.clear();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Device broadcasts are expected to carry the address in the DEVICE_ADDRESS extra; without
        // it the disconnect and services-discovered branches do nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra("DEVICE_ADDRESS");
            switch (action){
                case "ACTION_GATT_CONNECTED":
                    if(DEBUG)Log.e(TAG, "ACTION_GATT_CONNECTED");
                    break;
                case "ACTION_GATT_DISCONNECTED":
                    if(DEBUG)Log.e(TAG, "ACTION_GATT_DISCONNECTED");
                    if(address != null) {
                        // A disconnect moves the entry back to the scan list. addScanDevice may
                        // substitute a freshly built BLEDevice for a bonded address, and
                        // reconnects at once if needToConnect matches. Listeners get the per-list
                        // broadcasts first, then LIST_CHANGE_BOTH only when both steps succeeded.
                        BLEDevice device = getDeviceByAddress(mConnectedDevices, address);
                        if(device != null) {
                            boolean conre = removeConnectedDevice(device);
                            boolean scasu = addScanDevice(device);
                            if(conre && scasu) {
                                mListChanged(LIST_CHANGE_BOTH, null);
                                if(DEBUG)Log.e(TAG, "Remove Connected" + " Add Scan:" + device.getLocalName() + " " + address);
                            }else {
                                if(DEBUG)Log.e(TAG, "Connected:" + conre + " Scan:" + scasu);
                            }
                        }
                    }
                    break;
                case "ACTION_GATT_SERVICES_DISCOVERED":
                    if(DEBUG)Log.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                    if(address != null) {
                        // A device counts as connected only once its services are discovered; the
                        // ACTION_GATT_CONNECTED case only logs. A device missing from the scan
                        // list is ignored, and adding before removing means the entry is never
                        // absent from both lists.
                        BLEDevice device = getDeviceByAddress(mScanDevices, address);
                        if(device != null) {
                            boolean sucad = addConnectedDevice(device);
                            boolean conre = removeScanDevice(device);
                            if(sucad && conre) {
                                mListChanged(LIST_CHANGE_BOTH, null);
                                if(DEBUG)Log.e(TAG, "Add Connected" + " Remove Scan:" + device.getLocalName() + " " + address);
                            }else {
                                if(DEBUG)Log.e(TAG, "Connected:" + sucad + " Scan:" + conre);
                            }
                        }
                    }
                    break;
                case "ACTION_GATT_UNKNOWN":
                    if(DEBUG)Log.e(TAG, "ACTION_GATT_UNKNOWN");
                    break;
                case "ACTION_GATT_CONNECTING":
                    if(DEBUG)Log.e(TAG, "ACTION_GATT_CONNECTING");
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if(DEBUG) Log.e(TAG, "ACTION_STATE_CHANGED");
                    // Adapter state changes are only logged; the lists and isScanning are
                    // untouched. The final else covers STATE_OFF as well as the ERROR default
                    // returned when the extra is missing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if(state == BluetoothAdapter.STATE_ON) {
                        if(DEBUG)Log.e(TAG, "BluetoothAdapter.STATE_ON");
                    }else if(state == BluetoothAdapter.STATE_TURNING_ON){
                        if(DEBUG)Log.e(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                    }else if(state == BluetoothAdapter.STATE_TURNING_OFF){
                        if(DEBUG)Log.e(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                    }else{
                        if(DEBUG)Log.e(TAG, "BluetoothAdapter.STATE_OFF");
                    }
                    break;
                default:
                    Log.e(TAG, "default");
                    break;
            }
        }
    };

    // List Getter
    public BLEDevice getDeviceByAddress(List<BLEDevice> devices, String address) {
        // Linear search returning the first entry whose address equals the argument, or null when
        // none does, including on an empty list.
        for (BLEDevice device : devices) {
            if (device.getAddress().equals(address))
                return device;
        }
        return null;
    }

    /**
     * Returns the service's own list, not a copy, so callers see later changes and any edit they
     * make changes the service's state directly.
     */
    public List<BLEDevice> getScanDevices() {
        return mScanDevices;
    }

    public List<BLEDevice> getConnectedDevices() {
        return mConnectedDevices;
    }

    // Scan
    public void stopScan() {
        // When the scanner or adapter is null it returns before the flags are reset, so isScanning
        // and needToConnect keep their values; an exception from the stop call likewise leaves
        // them unchanged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null){
                    return;
                }
                // Must receive the same callback instance passed to startScan, or the running scan
                // is not stopped.
                mBluetoothLeScanner.stopScan(BLEScanCB21);
            } else {
                if (mBluetoothAdapter == null){
                    return;
                }
                mBluetoothAdapter.stopLeScan(BLEScanCB18);
            }
            isScanning = false;
            needToConnect = null;
        }catch ( Exception e ) {
            Log.e(TAG, "stopScan: " + e.toString());
        }
    }

    /**
     * Starts a plain scan after a fresh initBLEScanner; false means the adapter, Bluetooth state
     * or scanner was unavailable, or starting threw.
     */
    public boolean startScan() {
        if(!initBLEScanner()){
            return false;
        }

        try {
            // 清除列表中舊的資料
            clearScanDevice();

            // Refreshed before results can arrive, because addScanDevice iterates it for every new
            // address.
            pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null) {
                    return false;
                }
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // Null filters mean every advertiser is reported and filtering is left to
                // BLEDevice.init; low latency mode trades power for faster discovery.
                mBluetoothLeScanner.startScan(null, scanSettings, BLEScanCB21);
            } else {
                if(mBluetoothAdapter == null){
                    return false;
                }
                mBluetoothAdapter.startLeScan(BLEScanCB18);
            }
            isScanning = true;
            needToConnect = null;
            // Clearing again after the scan is running drops any entry added since the first
            // clear, without a broadcast; needToConnect is reset just before, so this is a plain
            // scan.
            clearScanDevice();
            return true;
        }catch ( Exception e ) {
            Log.e(TAG, "startScan: " + e.toString());
            return false;
        }
    }

    /**
     * Devices seen since the last startScan and not yet moved to mConnectedDevices; entries are
     * unique by address.
     */
    private List<BLEDevice> mScanDevices = new ArrayList<>();
    /**
     * Devices whose services were discovered, moved here by the receiver and moved back to the
     * scan list on disconnect.
     */
    private List<BLEDevice> mConnectedDevices = new ArrayList<>();

    /**
     * Starts the same scan as startScan but keeps the current scan list and sets the target, so
     * the first result with that address stops the scan and calls connect. The target is compared
     * with BLEDevice.getAddress by exact string equality, so its case must match.
     */
    public boolean startScanAndConnectTo(String needToConnect) {
        if(!initBLEScanner()){
            return false;
        }

        try {
            // The scan list is not cleared here. A target that is already listed is connected
            // through its existing entry when addScanDevice sees it again.
            this.needToConnect = needToConnect;
            // Set before the scan starts, so the first callbacks already see both the target and
            // the bonded snapshot.
            pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null) {
                    return false;
                }
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                mBluetoothLeScanner.startScan(null, scanSettings, BLEScanCB21);
            } else {
                if(mBluetoothAdapter == null){
                    return false;
                }
                mBluetoothAdapter.startLeScan(BLEScanCB18);
            }
            isScanning = true;
            return true;
        }catch ( Exception e ) {
            Log.e(TAG, "startScan: " + e.toString());
            return false;
        }
    }

    //回傳是否在掃描中
    public boolean isScanning() { return isScanning; }

    //判斷手機是否支援藍芽
    public static boolean is_ble_available(Context mContext) {
        // Reports whether the device declares the Bluetooth LE system feature; it says nothing
        // about whether Bluetooth is currently on, which initBLEScanner checks.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Listener signature for runCallback; the meaning of object is left to whoever calls
     * runCallback.
     */
    public interface onCallbackListener{
        void callback(BLEDevice dv, Object object);
    }

    private List<onCallbackListener> mCallbacks = new ArrayList<>();
    /**
     * Appends without a duplicate check, so a listener added twice is called twice; the listener
     * is returned so the caller can keep it for removeCallback.
     */
    public onCallbackListener addCallback(onCallbackListener listener){
        mCallbacks.add(listener);
        return listener;
    }
    /**
     * Calls listeners in registration order. A listener that adds or removes callbacks from inside
     * callback makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void runCallback(BLEDevice device, Object object){
        for(onCallbackListener listener : mCallbacks){
            listener.callback(device, object);
        }
    }
    /**
     * Removes one occurrence of the listener; a listener that was never added is ignored.
     */
    public void removeCallback(onCallbackListener listener){
        mCallbacks.remove(listener);
    }

    /**
     * Local binding: clients in the same process cast the IBinder from onBind to this class and
     * call getService to use the public methods directly.
     */
    public class LocalBinder extends Binder {
        public BLEServiceHandler getService() {
            return BLEServiceHandler.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    /**
     * Writes two uppercase hex characters per byte. Masking with 0xFF turns a signed byte into 0
     * to 255 before the shift: byte -1 gives v = 255, then 255 >>> 4 = 15 and 255 & 0x0F = 15,
     * producing FF. An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
