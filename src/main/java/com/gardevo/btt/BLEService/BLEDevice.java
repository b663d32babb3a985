package com.gardevo.btt.BLEService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardevo.btt.Common;
import com.gardevo.btt.SQLite.DBHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class creates an instance of a BLE device.
 *
 */
public class BLEDevice {

    /**
     * This is the Client Characteristic Configuration descriptor. Writing to it switches
     * notifications on at the remote device.
     */
    private final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_GATT_CONNECTING = "ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_UNKNOWN = "ACTION_GATT_UNKNOWN";
    public static final String BLE_STATE_OFF = "BLE_STATE_OFF";

    public static final String EXTRAS_DEVICE_DATA = "DEVICE_DATA";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_CHARACTERISTIC = "EXTRAS_CHARACTERISTIC";

    public static final String BLE_PERMISSION = "hunter.ble.permission";

    private static String UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";

    // This flag will be automatically set if the bluetooth connection to the host phone is lost
    private boolean isConnected = false;

    /*
     * Message Ids
     */
    static final int EBLE_FLAGS                 = 0x01; //Flags
    static final int EBLE_16BitUUIDInc          = 0x02; //Incomplete list of 16-bit Service or Service Class UUIDs
    static final int EBLE_16BitUUIDCom          = 0x03; //Complete List of 16-Bit UUIDs
    static final int EBLE_32BitUUIDInc          = 0x04; //Incomplete list of 32-bit Service or Service Class UUIDs
    static final int EBLE_32BitUUIDCom          = 0x05; //Complete list of 32-bit Service or Service Class UUIDS
    static final int EBLE_128BitUUIDInc         = 0x06; //Incomplete list of 128-bit Service or Service Class UUIDs
    static final int EBLE_128BitUUIDCom         = 0x07; //Complete list of 128-bit Service or Serivce Class UUIDs
    static final int EBLE_SHORTNAME             = 0x08; //Shortened Local Name
    /**
     * parseLocalName reads the name under this key only. The shortened name (EBLE_SHORTNAME) is
     * not used.
     */
    static final int EBLE_LOCALNAME             = 0x09; //Complete Local Name
    static final int EBLE_TXPOWERLEVEL          = 0x0A; //Tx Power Level
    static final int EBLE_DEVICECLASS           = 0x0D; //Class of Device
    static final int EBLE_SIMPLEPAIRHASH        = 0x0E; //Simple Pairing Hash C
    static final int EBLE_SIMPLEPAIRRAND        = 0x0F; //Simple Pairing Randomizer R
    static final int EBLE_DEVICEID              = 0x10; //Device ID
    static final int EBLE_SECURITYMANAGER       = 0x11; //Security Manager TK Value
    static final int EBLE_SLAVEINTERVALRA       = 0x12; //Slave Connection Interval Range
    static final int EBLE_16BitSSUUID           = 0x14; //List of 16-bit Service Sollicitation UUIDs
    static final int EBLE_128BitSSUUID          = 0x15; //List of 128-bit Service Sollicitation UUIDs
    static final int EBLE_SERVICEDATA           = 0x16; //Service Data
    static final int EBLE_PTADDRESS             = 0x17; //Public Target Address
    static final int EBLE_RTADDRESS             = 0x18; //Random Target Address
    static final int EBLE_APPEARANCE            = 0x19; //Appearance
    static final int EBLE_DEVADDRESS            = 0x1B; //LE Bluetooth Device Address
    static final int EBLE_LEROLE                = 0x1C; //LE Role
    static final int EBLE_PAIRINGHASH           = 0x1D; //Simple Pairing Hash C-256
    static final int EBLE_PAIRINGRAND           = 0x1E; //Simple Pairing Randomizer R-256
    static final int EBLE_32BitSSUUID           = 0x1F; //List of 32-bit Service Sollicitation UUIDs
    static final int EBLE_32BitSERDATA          = 0x20; //Service Data - 32-bit UUID
    static final int EBLE_128BitSERDATA         = 0x21; //Service Data - 128-bit UUID
    static final int EBLE_SECCONCONF            = 0x22; //LE Secure Connections Confirmation Value
    static final int EBLE_SECCONRAND            = 0x23; //LE Secure Connections Random Value
    static final int EBLE_3DINFDATA             = 0x3D; //3D Information Data
    /**
     * This is 0xFF as parse() reads it, as a signed byte, which is the form used as a map key.
     */
    static final int EBLE_MANDATA               = -1;   //Manufacturer specific data

    /**
     * This callback handles the GATT events of this device and broadcasts them.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * This method is called whenever the BLE connection state changes
         * @param gatt - BLE gatt handle
         * @param status
         * @param newState - Current gatt connection state
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = "";
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    if (DEBUG) Log.e(TAG, "Connecting to GATT server.");
                    broadcastUpdate(ACTION_GATT_CONNECTING, BLEDevice.this, null);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // Indicate that the device is connected
                    isConnected = true;

                    address = gatt.getDevice().getName();
                    if (DEBUG) {
                        Log.e(TAG, address + " Connected");
                        Log.e(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                    }

                    try {
                        // Holds this callback for 250 ms before the connected broadcast goes out.
                        Thread.sleep(250);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    broadcastUpdate(ACTION_GATT_CONNECTED, BLEDevice.this, null);

                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    if (DEBUG) Log.e(TAG, "Disconnecting to GATT server.");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:

                    // Indicate that the device is disconnected
                    isConnected = false;

                    // This device is no longer connected so close the bluetooth connection
                    mBluetoothGatt.close();
                    // The closed handle can't be reused, so it is cleared and connect() has to
                    // open a new one.
                    mBluetoothGatt = null;

                    address = gatt.getDevice().getName();
                    if (DEBUG) Log.e(TAG, address + " Disconnected");

                    broadcastUpdate(ACTION_GATT_DISCONNECTED, BLEDevice.this, null);
                    break;
                default:
                    mBluetoothGatt = null;
                    if (DEBUG) Log.e(TAG, "Unknown state : " + newState);
                    broadcastUpdate(ACTION_GATT_UNKNOWN, BLEDevice.this, null);
            }
        }

        /**
         * This method is called when BLE services have been discovered after a connection attempt is made.
         * @param gatt - The BLE handle used to communicate with the device
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Services are announced only on success. A failure is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                // TODO : DEBUG ONLY
                if (DEBUG) {

                    for (BluetoothGattService service : services) {

                        final String serviceUUID = service.getUuid().toString();

                        Log.e(TAG, "Service UUID : " + serviceUUID);

                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            final String charUUID = characteristic.getUuid().toString();
                            Log.e(TAG, "    Characteristic UUID : " + charUUID);
                        }
                    }
                }

                // Notify UI of Services to display
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, BLEDevice.this, null);

            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        /**
         * This method is called when a BLE characteristic is read and updates the UI
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, BLEDevice.this, characteristic);
            } else {
                // TODO : Handle
                Log.e(TAG, "onCharacteristicRead received: " + status);
            }
        }

        /**
         * This method is called when a BLE characteristic is changed and updates the UI
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are broadcast without a status check, on the same action as reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, BLEDevice.this, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // This keeps the latest reading. getRSSI returns 0 until the first read completes.
            mDeviceRssi = rssi;
        }
    };

    // Context for bluetooth device
    private Context mContext = null;

    // Bluetooth device handle
    private BluetoothDevice mDevice = null;

    // Bluetooth scan record
    private byte[] mScanRecord = null;

    // Version of BTT bluetooth device 1 or 2
    private int mDeviceVersion = 0;

    // Bluetooth gatt handle
    private BluetoothGatt mBluetoothGatt = null;

    // Advertising data from the scan record, keyed by advertisement type
    private Map<Integer, String> mAdvertisingData = null;

    // Received signal strength indicator
    private int mDeviceRssi = 0;

    // TODO : Should always use lower or upper case
    private String mMacAddress = null;

    // Local name from the advertisement data, the bonded device or the SQL database
    private String mLocalName = null;

    // This data was read from SQL
    private boolean isSQLData = false;

    private boolean isBoundedDevice = false;

    private CommandHandlerBTT2 mCommandHandlerBTT2 = null;

    private BTT2Settings btt2Settings;

    private int btt2ZoneNumber;

    private String btt2BatteryChange;

    private String btt2BatteryRemind;

    private String[] filterNames;

    private static final String TAG = "BLEDevice";

    // TODO : DEBUG
    private static final boolean DEBUG = true;

//---------------------- GETTERS AND SETTERS ----------------------

    /**
     *  Prevent the ability to create a BLE device outside of the init methods
     */
    private BLEDevice() {
    }

    /**
     * Creates a new BLEDevice object.  This method will determine the local name and mac address automatically.
     * @param context
     * @param device
     * @param scanRecord
     * @return
     */
    public static BLEDevice init(Context context, BluetoothDevice device, byte[] scanRecord) {

        BLEDevice bleDevice = new BLEDevice();
        bleDevice.mContext = context;
        bleDevice.mDevice = device;
        bleDevice.mScanRecord = scanRecord;
        bleDevice.mAdvertisingData = parse(bleDevice.mScanRecord);

        bleDevice.filterNames = BLEConstants.filterNames;

        // Save mac address
        bleDevice.mMacAddress = bleDevice.mDevice.getAddress().toLowerCase();

        // This is null when the advertisement has no local name, the name can't be decoded, or it
        // matches no filter.
        bleDevice.mLocalName = bleDevice.parseLocalName();

        // Version 1 names get "Hunter " added in front after the filter match, so the stored name
        // no longer starts with the filter.
        if (bleDevice.mLocalName != null && bleDevice.mLocalName.startsWith(BLEConstants.filterNames[0])) {
            bleDevice.mLocalName = "Hunter " + bleDevice.mLocalName;
            bleDevice.mDeviceVersion = 1;
            bleDevice.btt2ZoneNumber = 1;
        } else if (bleDevice.mLocalName != null && bleDevice.mLocalName.startsWith(BLEConstants.filterNames[1])) {
            bleDevice.mDeviceVersion = 2;
            bleDevice.btt2Settings = new BTT2Settings();
            bleDevice.btt2ZoneNumber = 2;
            bleDevice.mCommandHandlerBTT2 = new CommandHandlerBTT2(bleDevice);
        }

        bleDevice.isSQLData = false;

        // A scanned device that yields no name is not kept, and the caller gets null.
        if (bleDevice.mLocalName != null) {
            return bleDevice;
        }
        else {
            return null;
        }
    }

    /**
     * Builds a device from stored values only. It always gets BTT2 settings and a command handler,
     * whatever version is passed.
     */
    public static BLEDevice init(String macAddress, String localName, int version, int zones) {
        BLEDevice bleDevice = new BLEDevice();
        bleDevice.mContext = null;
        bleDevice.mDevice = null;
        bleDevice.mScanRecord = null;
        bleDevice.mAdvertisingData = null;

        bleDevice.filterNames = BLEConstants.filterNames;

        // Save mac address
        bleDevice.mMacAddress = macAddress.toLowerCase();

        bleDevice.mLocalName = localName;

        bleDevice.mDeviceVersion = version;

        bleDevice.isSQLData = true;

        bleDevice.btt2Settings = new BTT2Settings();

        bleDevice.btt2ZoneNumber = zones;

        bleDevice.mCommandHandlerBTT2 = new CommandHandlerBTT2(bleDevice);

        if (bleDevice.mLocalName != null) {
            return bleDevice;
        }
        else {
            return null;
        }
    }

    /**
     * Creates a new bonded BLEDevice.
     * @param context
     * @param device
     * @return null if an error occurs.
     */
    public static BLEDevice init(Context context, BluetoothDevice device, String[] filters) {

        BLEDevice bleDevice = new BLEDevice();
        bleDevice.mContext = context;
        bleDevice.mDevice = device;
        bleDevice.filterNames = filters;
        bleDevice.isBoundedDevice = true;

        String name = device.getName();
        bleDevice.mMacAddress = device.getAddress().toLowerCase();
        bleDevice.mLocalName = name;
        boolean isHunterBluetooth = false;

        // A bonded device is accepted only when its name starts with one of the filters. A null
        // filter array rejects it.
        if (filters != null) {
            // Make sure that the bonded device name starts with one of the filters
            for (String filter : filters) {
                if (name != null && name.startsWith(filter)) {
                    isHunterBluetooth = true;
                    break;
                }
            }
        }
        else {
            return null;
        }

        if (isHunterBluetooth) {
            return bleDevice;
        }
        else {
            return null;
        }
    }

    public String getSerialNumber() {
        // The serial number is the text after the second space. Example: "Hunter ABC 123" gives
        // "123". With fewer than two spaces indexOf returns -1, and substring(0) returns the whole
        // name.
        int index_of_space = getLocalName().indexOf(" ");

        int index_of_second_space = getLocalName().indexOf(" ", index_of_space + 1);

        // The + 1 is to increase the index to the first character past the space
        return getLocalName().substring(index_of_second_space + 1);
    }

    public CommandHandlerBTT2 getCommandHandlerBTT2() {
        return mCommandHandlerBTT2;
    }

    /**
     * This method sends broadcasts to the receiver of this event.
     * @param action
     * @param characteristic
     */
    private void broadcastUpdate(final String action, BLEDevice bluetoothDevice,
                                 final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);

        if (characteristic != null) {
            // update bluetooth device data from broadcaster
            byte[] value = characteristic.getValue();

            intent.putExtra(EXTRAS_DEVICE_DATA, value);

            // The hex dump is only logged. Receivers get the raw bytes in EXTRAS_DEVICE_DATA.
            String s = "";
            for (byte item: value) {
                s += String.format("%02x", item);
            }

            Log.e(TAG, "----------------------------------");
            Log.e(TAG, ACTION_DATA_AVAILABLE + " HexString:" + s);
        }

        // Update the address and name from the main ble device
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, bluetoothDevice.getAddress());
        // Every broadcast carries the address and name so receivers can tell devices apart.
        intent.putExtra(EXTRAS_DEVICE_NAME, bluetoothDevice.getLocalName());

        // Only data broadcasts carry the characteristic UUID, so receivers can tell which
        // characteristic the value came from.
        if (action.equals(ACTION_DATA_AVAILABLE) && characteristic != null) {
            // Add the UUID of the characteristic the data came from
            intent.putExtra(EXTRAS_CHARACTERISTIC, characteristic.getUuid().toString());
        }

        // Only receivers that hold this permission get the intent.
        mContext.sendBroadcast(intent, "com.gardevo.btt.ble.permission");
    }

    /**
     * This method retrieves the uuid from the UUID_FORMAT string hardcoded above.
     * @param uuid - The short uuid inserted into UUID_FORMAT
     * @return - The UUID class created from the UUID_FORMAT string
     */
    private UUID UUIDByString(String uuid) {
        // Expands a short ID into the full base UUID. Example: "ABCD" becomes
        // "0000abcd-0000-1000-8000-00805f9b34fb".
        return UUID.fromString(String.format(UUID_FORMAT, uuid).toLowerCase());
    }

    /**
     * This method retrieves a characteristic from the device gatt instance.
     * @param serviceUUID - The UUID of the service that we want a characteristic for.
     * @param characteristicUUID - The UUID of the characteristic to find.
     * @return - The characteristic if it exists in the service otherwise null will be returned.
     */
    public BluetoothGattCharacteristic getCharacteristic(final String serviceUUID, final String characteristicUUID) {
        // Needs an open connection whose discovered services include serviceUUID. getService
        // returns null when the service is absent, and the chained call then throws.
        return mBluetoothGatt.getService(UUIDByString(serviceUUID))
                .getCharacteristic(UUIDByString(characteristicUUID));
    }

    /**
     * This method reads in the value from a BLE characteristic in background; a sequence of callbacks
     * with onServicesDiscovered() apply.  Characteristic values will be handled in onCharacteristicsRead()
     * or onCharacteristicChanged(), which calls broadcastUpdate()
     * @param characteristic
     * @return
     */
    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // This is false with no open connection. The value arrives later in onCharacteristicRead.
        return (mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic));
    }

    /**
     * This method is used to write commands to the BLE characteristic to control the connected device.
     * @param characteristic
     * @return
     */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] data) {

        // The value is set on the characteristic object even when there is no connection and false
        // is returned.
        characteristic.setValue(data);
        return (mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic));
    }

    /**
     * If the device supports notifications for a service, writes appropriate descriptor to enable notifications;
     * a sequence of callbacks with onServicesDiscovered() apply.  Characteristic values will be handled in
     * onCharacteristicsRead() or onCharacteristicChanged(), which calls broadcastUpdate.
     * @param characteristic - The characteristic
     * @param enabled - Turns notifications on automatically
     */
    public boolean setCharacteristicNotification (final BluetoothGattCharacteristic characteristic, final boolean enabled) {

        // The local registration only routes notifications to onCharacteristicChanged. The
        // descriptor write below is what makes the device send them.
        boolean success = mBluetoothGatt.setCharacteristicNotification (characteristic, enabled);
        // Enable or disable notifications on the remote device
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        boolean validate = mBluetoothGatt.writeDescriptor(descriptor);

        // This is true only if both the local registration and the descriptor write request were
        // accepted.
        return success && validate;
    }

    /**
     * Retrieves the connection state of the BLE device
     * @return The connection state.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * This method will open a connection to the bluetooth device.
     */
    public void connect() {

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;

        // autoConnect is false, so this is a direct connection attempt. The outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * This method will close the connection to the bluetooth device.
     */
    public void disconnect() {

       // Needs an open connection. mBluetoothGatt is null before connect() and after a disconnect
       // has been reported.
       mBluetoothGatt.disconnect();
    }

    /**
     * This method retrieves the mac address of the BLE device.
     * @return The mac address of the bluetooth device.
     */
    public String getAddress() {
        // The address is always returned in lowercase, which matches the key used for database
        // rows.
        return mMacAddress.toLowerCase();
    }

    /**
     * Asynchronously read signal strength of the remote device.  The result is delivered to onReadRemoteRssi().
     */
    public boolean openRSSI() {
        // Needs an open connection. The reading arrives later in onReadRemoteRssi.
        return mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Returns RSSI signal strength of the BLE device
     * @return The RSSI level of the connect bluetooth device.
     */
    public int getRSSI() {
        return mDeviceRssi;
    }

    /**
     * Retrieves the local name of the device.
     * @return The local name of the device.
     */
    public String getLocalName() {
        return mLocalName;
    }

    public int getDeviceVersion() {
        return mDeviceVersion;
    }

    public int getZonesNumber() {
        return btt2ZoneNumber;
    }

    public void setBtt2Settings(BTT2Settings settings) {
        btt2Settings = settings;
    }

    public BTT2Settings getBtt2Settings() {
        return btt2Settings;
    }

    /**
     * Parse advertisement data to retrieve the local device name.
     * @return The local device name.
     */
    private String parseLocalName() {

        // Bonded devices have no scan record, so the name comes from the system.
        if (isBoundedDevice) {
            // Return bluetooth device bonded name
            return mDevice.getName();
        }

        try {
            // A missing local-name entry gives null, and hex2ascii then throws. The catch below
            // turns that into a null name.
            String bleLocalNameValue = mAdvertisingData.get(EBLE_LOCALNAME);
            String localName = this.hex2ascii(bleLocalNameValue);

            // Reverse the string
            localName = new StringBuilder(localName).reverse().toString();

            // With filters set, only names that begin with one of them are accepted. With no
            // filters, any decoded name is accepted.
            if (filterNames != null) {
                for (String filter : filterNames) {
                    if (localName.startsWith(filter)) {
                        return localName;
                    }
                }
                // This device wasn't found in the filter list
                return null;
            }

            return localName;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return null;
    }

    public boolean isSQLData() {
        return isSQLData;
    }

    public String getZone1Nickname(Context context) {

        List<HashMap<String, String>> bbsList = DBHandler.Instance().getBTTData(context, true, mMacAddress);

        // This assumes a stored row exists for this address. An empty result throws.
        return bbsList.get(0).get("zone1_name");
    }

    public void setZone1Nickname(Context context, String nickname) {

        DBHandler.Instance().updateBTT(context, mMacAddress, "zone1_name", nickname);
    }

    public String getZone2Nickname(Context context) {

        List<HashMap<String, String>> bbsList = DBHandler.Instance().getBTTData(context, true, mMacAddress);

        // This assumes a stored row exists for this address, as for zone 1.
        return bbsList.get(0).get("zone2_name");
    }

    public void setZone2Nickname(Context context, String nickname) {

        DBHandler.Instance().updateBTT(context, mMacAddress, "zone2_name", nickname);
    }

    public String getBTTNickname(Context context) {

        List<HashMap<String, String>> bttList = DBHandler.Instance().getBTTData(context, true, mMacAddress);

        // This could occur when setting up the connection but the display status
        // refreshes.
        if (bttList.size() == 0) {
            // The empty string lets getDisplayName fall back to the local name.
            return "";
        }
        else {
            return bttList.get(0).get("nickname");
        }
    }

    public void setBTTNickname(Context context, String nickname) {
        DBHandler.Instance().updateBTT(context, mMacAddress, "nickname", nickname);
    }

    public String getDeviceVersionName(Context context) {
        List<HashMap<String, String>> bttList = DBHandler.Instance().getBTTData(context, true, mMacAddress);

        // Without a stored row, the local name stands in for the version name.
        if (bttList == null || bttList.size() == 0) {
            return mLocalName;
        }
        else {
            return bttList.get(0).get("device_version_name");
        }
    }

    public void setDeviceVersionName(Context context, String deviceVersionName) {
        DBHandler.Instance().updateBTT(context, mMacAddress, "device_version_name", deviceVersionName);
    }

    /**
     * This method gets the local name or button name depending on what is set.
     * @return The user entered button name if one has been applied otherwise
     * the local name / serial number is reurned.
     */
    public String getDisplayName(Context context) {

        String buttonName = getLocalName();

        // Attempt to retrieve the user entered button nickname
        String nickname = getBTTNickname(context);

        // Both a null and an empty nickname fall back to the local name.
        if (nickname == null) {
            // This can occur when the device was just reset
            return buttonName;
        }
        else if (nickname.equals("")) {
            // No nickname was entered for this device button name
            return buttonName;
        }
        else {
            // Use the nick name for the button
            return nickname;
        }
    }

    public void setDeviceBatteryChangeDate(Context context, Date date) {

        if (date == null) {
            // A null date is stored as an empty string.
            DBHandler.Instance().updateBTT(context, mMacAddress, "battery_change", "");
        }
        else {
            String batteryChangeDate = Common.dateToFormatString(date);

            DBHandler.Instance().updateBTT(context, mMacAddress, "battery_change", batteryChangeDate);
        }
    }

    public Date getDeviceBatteryChangeDate(Context context) {

        List<HashMap<String, String>> bttList = DBHandler.Instance().getBTTData(context, true, mMacAddress);

        // NOTE : This date format must be the format used in the query
        return Common.dateFromString(bttList.get(0).get("battery_change"), "yyyy-MM-dd HH:mm:ss");
    }

    public void setDeviceBatteryRemind(Context context, Date startDate, int monthsOut) {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(Common.getDayBegin(startDate));
        // The second field stores the number of months
        calendar.set (Calendar.SECOND, monthsOut);
        calendar.add(Calendar.MONTH, monthsOut);

        String startCalendarStr = Common.dateToFormatString(calendar.getTime());

        // A zero count stores an empty string instead of a date.
        if (monthsOut == 0) {
            startCalendarStr = "";
        }

        DBHandler.Instance().updateBTT(context, mMacAddress, "battery_remind", startCalendarStr);
    }

    public Date getDeviceBatteryRemind(Context context) {
        // Retrieve the reminder date from the database
        List<HashMap<String, String>> bttList = DBHandler.Instance().getBTTData(context, true, mMacAddress);
        return Common.dateFromString(bttList.get(0).get("battery_remind"), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Retrieves the number of months that will be used to send a battery reminder notification
     * @param context
     * @return
     */
    public int getBatteryRemindMonths(Context context) {
        Date reminder = getDeviceBatteryRemind(context);
        // With no parsable reminder date there are no reminder months.
        if (reminder == null) {
            // No reminder set yet
            return 0;
        }

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(reminder);

        // Change second field contains the month variable
        return gc.get(Calendar.SECOND);
    }

    /**
     * Takes an array of bytes and parses out the device advertisement data.
     * @param advertisedData
     * @return
     */
    private static Map<Integer, String> parse(byte[] advertisedData) {

        Map<Integer, String> data = new HashMap<Integer, String>();
        int offset = 0;

        while (offset < advertisedData.length) {

            int len = advertisedData[offset++] & 0xFF;

            // A zero length ends parsing, as does a length byte with no type byte after it.
            if (len == 0 || offset >= advertisedData.length)
                break;

            // The type is read as a signed byte, so codes 0x80 and above come out negative. This
            // is why the 0xFF type is keyed as -1.
            int type = advertisedData[offset++];

            // Type 0 is treated as the end of the data too.
            if (type == 0)
                break;

            // The length byte counts the type byte too, so a field carries len - 1 data bytes. If
            // the record ends early, Arrays.copyOfRange pads with zeros, so a cut-off last field
            // still yields len - 1 bytes.
            byte[] bytes = Arrays.copyOfRange(advertisedData, offset, offset + len - 1);

            if (bytes != null && bytes.length > 0) {

                final StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);

                // The bytes are written last to first, so the hex string is byte-reversed, and
                // parseLocalName reverses the decoded text back. Example: name bytes 0x41 0x42
                // ("AB") are stored as "4241", decoded to "BA" and reversed to "AB".
                for (int i = bytes.length - 1; i >= 0; i--) {
                    stringBuilder.append(String.format("%02X", bytes[i]));
                }

                // A repeated type overwrites the earlier entry, so only the last field of each
                // type is kept.
                data.put(type, stringBuilder.toString());

            }

            // offset already points at the first data byte, so skipping len - 1 lands on the next
            // length byte. A field with len 1 has no data, stores nothing and advances by zero.
            offset += len - 1;
        }

        return data;
    }

    private String hex2ascii(String hex)
    {
        StringBuilder sb = new StringBuilder();

        // Each pair of hex digits becomes one char. An odd-length string throws, and
        // parseLocalName catches that.
        for (int i = 0; i < hex.length(); i += 2)
        {
            int hex_value = Integer.parseInt(hex.substring(i, i + 2), 16);
            sb.append((char) hex_value);
        }

        return sb.toString();
    }
}
