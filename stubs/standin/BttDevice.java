// Stand-in for a BTT (version 1) or BTT2 (version 2) timer on the air, for tests: not the real device.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class BttDevice {
    public static class Write {
        public final String uuid;
        public final byte[] bytes;

        Write(String uuid, byte[] bytes) {
            this.uuid = uuid;
            this.bytes = bytes;
        }
    }

    /** Read answers and notifications handed to the app (Host.idle waits for them to come through). */
    static final AtomicInteger delivered = new AtomicInteger();
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String[] V1 = {"FCC1", "FCC2", "FCC3", "FCC4", "FCD1", "FCD2", "FCD3", "FCD4", "FCD5", "FCD6", "FCD7",
            "FCD8", "FCD9", "FCE1", "FCE2", "FCE3", "FCE4", "FCE5", "FCE6", "FCE7", "FCE8", "FCE9", "FCEA", "FCEB"};

    public final String address;
    public final int version;
    public String name, firmware;
    public int battery, rssi = -55;
    public boolean inRange = true;
    /** Every write the app made, in order: short UUID (e.g. "FCD2", "FF83") and the bytes. */
    public final List<Write> writes = new ArrayList<>();
    /** Every characteristic the app read, in order (short UUID). */
    public final List<String> reads = new ArrayList<>();

    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final Set<String> notifying = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice dev;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;

    // BTT: program (0 timer, 1 cycling), off flags, manual minutes left and started (index 0 timer, 1 cycling)
    private int mode;
    private final boolean[] off = new boolean[2];
    private final int[] left = new int[2], started = new int[2];
    // BTT2 per zone: run type (0 none, 0x08 manual, 0x20 run all), seconds run and total, start, history
    private final int[] runType = new int[2], ran = new int[2], total = new int[2];
    private final long[] runStart = new long[2];
    private final List<ArrayDeque<byte[]>> history = Arrays.asList(new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>());
    private final Runnable tick = this::tick;

    /** version 1 (BTT, name should start with "BTT") or 2 (BTT2, name with the prefix BLEDevice checks for). */
    public BttDevice(int version, String address, String name, String passcode, String firmware, int battery) {
        this.version = version;
        this.address = address;
        this.name = name;
        this.firmware = firmware;
        this.battery = battery;
        factory(passcode);
    }

    private void factory(String code) {
        values.clear();
        if (version == 1) {
            byte[] fcc1 = new byte[6];
            fcc1[0] = 0x51;
            fcc1[1] = 4;
            for (int i = 0; i < 4; i++) fcc1[2 + i] = (byte) Character.getNumericValue(code.charAt(i));
            values.put("FCC1", fcc1);
            for (String u : V1) if (!u.equals("FCC1")) values.put(u, frame(u));
            Calendar c = Calendar.getInstance();
            put("FCC4", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 1);
            put("FCD2", 0, 10);             // run time 10 min
            put("FCD3", 1, 0, 0x15);        // week days Mon, Wed, Fri
            put("FCD4", 6, 0);              // start 1 06:00
            put("FCD5", 0xff, 0xff);        // start 2 off
            put("FCD6", 0);                 // no rain delay
            put("FCE2", 5, 0);              // window 1 05:00-07:00
            put("FCE3", 7, 0);
            put("FCE4", 0xff, 0xff);        // window 2 off
            put("FCE5", 0xff, 0xff);
            put("FCE6", 0, 5, 0);           // run 5 min
            put("FCE7", 0, 15, 0);          // soak 15 min
            put("FCE8", 0x7f);              // every day
            put("FCD7", 0x55);
            put("FCD8", 0xa5);
            put("FCE9", 0x55);
            put("FCEA", 0xa5);
            mode = 0;
            off[0] = false;
            off[1] = true;
            values.put("2A19", new byte[]{(byte) battery});
        } else {
            byte[] ff81 = new byte[4];
            for (int i = 0; i < 4; i++) ff81[i] = (byte) Character.getNumericValue(code.charAt(i));
            values.put("FF81", ff81);
            values.put("FF83", bytes(1, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0));
            values.put("FF84", new byte[8]);
            // index, timer block (days Mon/Wed/Fri), cycling block (every day), manual 10 min, ext manual
            values.put("FF86", bytes(1, 1, 0x15, 0, 0, 0, 1, 0x7f, 0, 0, 0, 0, 10, 0, 0, 0, 0));
            values.put("FF8B", bytes(1, 1, 0x2a, 0, 0, 0, 1, 0x7f, 0, 0, 0, 0, 5, 0, 0, 0, 0));
            // timer: start 1, starts 2-4 off, run time
            values.put("FF87", bytes(6, 0, 0, 255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 10, 0));
            values.put("FF8C", bytes(7, 0, 0, 255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 5, 0));
            // cycling: start 1, end 1, start 2 and end 2 off, run, soak
            values.put("FF88", bytes(5, 0, 0, 7, 0, 0, 255, 255, 255, 255, 255, 255, 0, 5, 0, 0, 15, 0));
            values.put("FF8D", bytes(20, 0, 0, 22, 0, 0, 255, 255, 255, 255, 255, 255, 0, 5, 0, 0, 15, 0));
            values.put("FF8A", new byte[16]);
            values.put("FF8F", new byte[16]);
            for (int z = 0; z < 2; z++) {
                runType[z] = 0;
                history.get(z).clear();
            }
        }
        values.put("2A26", firmware.getBytes(StandardCharsets.UTF_8));
        derive();
    }

    // ---------------------------------------------------------------- radio

    /** Makes the device known to the Bluetooth adapter; connections reach it from then on. */
    public BttDevice attach() {
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setGattConnectionInterceptor(this::onConnect);
        return this;
    }

    /** One advertisement to every running scan (call after the app's startScan returned). */
    public void advertise() {
        if (!inRange) return;
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] rec = new byte[5 + n.length];
        rec[0] = 2;
        rec[1] = 1;
        rec[2] = 6;
        rec[3] = (byte) (n.length + 1);
        rec[4] = 9;
        System.arraycopy(n, 0, rec, 5, n.length);
        ScanResult r = new ScanResult(dev, ScanRecord.parseFromBytes(rec), rssi, SystemClock.elapsedRealtimeNanos());
        // Each registered scan callback gets this result directly, whatever ScanFilter list or
        // ScanSettings its scan was started with. Android's own scanner hands a callback only the
        // results that pass the filters its scan was started with.
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The device ends the link (e.g. it reset or its battery dipped). */
    public void dropConnection() {
        if (connected) shadowOf(gatt).notifyDisconnection(address);
        connected = false;
    }

    /** Out of range: the link drops, it is not seen by scans and connection attempts get no answer. */
    public void goOutOfRange() {
        inRange = false;
        dropConnection();
    }

    public void comeBackInRange() {
        inRange = true;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
    }

    public void setBattery(int percent) {
        battery = percent;
        if (version == 1) set("2A19", new byte[]{(byte) percent});
    }

    private void onConnect(BluetoothGatt g) {
        if (!inRange) return;
        gatt = g;
        ShadowBluetoothGatt sg = shadowOf(g);
        chars.clear();
        notifying.clear();
        if (version == 1) {
            sg.addDiscoverableService(service("FCC0", V1));
            sg.addDiscoverableService(service("180F", "2A19"));
        } else {
            String[] v2 = new String[15];
            for (int i = 0; i < 15; i++) v2[i] = String.format("FF8%X", i + 1);
            sg.addDiscoverableService(service("FF80", v2));
        }
        sg.addDiscoverableService(service("180A", "2A26"));
        for (BluetoothGattCharacteristic ch : chars.values()) sg.allowCharacteristicNotification(ch);
        sg.setRssi(rssi);
        app = sg.getGattCallback();
        sg.setGattCallback(new Tap());
        main.post(() -> {
            if (!inRange) return;
            connected = true;
            sg.notifyConnection(address);
        });
    }

    private BluetoothGattService service(String uuid, String... list) {
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : list) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            ch.setValue(values.get(c).clone());
            s.addCharacteristic(ch);
            chars.put(c, ch);
        }
        return s;
    }

    static UUID uuid(String s) {
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", s.toLowerCase()));
    }

    static String shortUuid(UUID u) {
        return u.toString().substring(4, 8).toUpperCase();
    }

    /** Sees the app's GATT traffic on its way to the app's own callback. */
    private class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) connected = false;
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            reads.add(shortUuid(ch.getUuid()));
            delivered.incrementAndGet();
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            String u = shortUuid(ch.getUuid());
            byte[] b = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            writes.add(new Write(u, b));
            written(u, b.clone());
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                notifying.add(shortUuid(d.getCharacteristic().getUuid()));
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
            app.onReadRemoteRssi(g, r, status);
        }
    }

    // ---------------------------------------------------------------- state

    /** The bytes the device now holds for a characteristic (short UUID), as a read would return them. */
    public byte[] value(String uuid) {
        return values.get(uuid).clone();
    }

    /** The last bytes written to a characteristic, or null. */
    public byte[] lastWrite(String uuid) {
        for (int i = writes.size() - 1; i >= 0; i--) if (writes.get(i).uuid.equals(uuid)) return writes.get(i).bytes;
        return null;
    }

    /** The passcode the device holds now. */
    public String passcode() {
        byte[] p = version == 1 ? Arrays.copyOfRange(values.get("FCC1"), 2, 6) : values.get("FF81");
        StringBuilder s = new StringBuilder();
        for (byte d : p) s.append(d);
        return s.toString();
    }

    /** Sets a value and notifies it when the app has switched notifications on for it. */
    public void set(String uuid, byte[] v) {
        values.put(uuid, v.clone());
        sync();
        push(uuid);
    }

    /** Sends the current value of a characteristic as a notification (if the app enabled it). */
    public void push(String uuid) {
        final byte[] v = values.get(uuid).clone();
        if (!connected || !notifying.contains(uuid)) return;
        main.post(() -> {
            BluetoothGattCharacteristic ch = chars.get(uuid);
            if (!connected || ch == null) return;
            ch.setValue(v);
            delivered.incrementAndGet();
            app.onCharacteristicChanged(gatt, ch);
            ch.setValue(values.get(uuid).clone());
        });
    }

    // what a read returns is what the device holds
    private void sync() {
        for (Map.Entry<String, BluetoothGattCharacteristic> e : chars.entrySet())
            e.getValue().setValue(values.get(e.getKey()).clone());
    }

    /** BTT2: a watering record for zone 0 or 1, offered to the app on FF89 / FF8E. */
    public void addHistory(int zone, Date start, int runSeconds) {
        record(zone, start, runSeconds);
        stateChanged(false);
    }

    private void record(int zone, Date start, int runSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        int y = c.get(Calendar.YEAR);
        history.get(zone).add(bytes(y >> 8, y & 0xff, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                runSeconds / 3600, runSeconds / 60 % 60, runSeconds % 60, 0, 0, 0));
    }

    public int historyLeft(int zone) {
        return history.get(zone).size();
    }

    // a frame or payload of the wrong form is ignored, as the device would
    private void written(String u, byte[] b) {
        if (version == 1) {
            byte[] f = frame(u);
            if (b.length != f.length || b[0] != f[0] || b[1] != f[1]) return;
            String d1 = hex("FCD1"), e1 = hex("FCE1");
            switch (u) {
                case "FCC3":
                    int m = b[2];
                    if (m != mode) {
                        off[mode] = true;
                        left[mode] = 0;
                    }
                    mode = m;
                    values.put(u, b);
                    break;
                case "FCD7": case "FCD8": case "FCE9": case "FCEA":
                    int p = u.startsWith("FCD") ? 0 : 1;
                    off[p] = (b[2] & 0xff) == 0xa5;
                    if (off[p]) left[p] = 0;
                    break;
                case "FCD9": case "FCEB":
                    manual(u.equals("FCD9") ? 0 : 1, b[2] == 1, ((b[3] & 0xff) << 8) | (b[4] & 0xff));
                    break;
                default:
                    values.put(u, b);
            }
            derive();
            if (!d1.equals(hex("FCD1"))) push("FCD1");
            if (!e1.equals(hex("FCE1"))) push("FCE1");
            return;
        }
        if (values.get(u).length != b.length) return;
        switch (u) {
            case "FF83":
                if (b[11] == 1) {
                    factory("0000");
                    break;
                }
                byte[] was = values.get(u);
                for (int z = 0; z < 2; z++) if (b[2 + 3 * z] == 2) b[2 + 3 * z] = was[2 + 3 * z];
                values.put(u, b);
                int runAll = ((b[8] & 0xff) * 3600) + ((b[9] & 0xff) * 60) + (b[10] & 0xff);
                for (int z = 0; z < 2; z++) {
                    boolean on = b[4 + 3 * z] == 1;
                    if (!on && runType[z] != 0) end(z);
                    else if (on && runType[z] == 0) {
                        if (b[11] == 2) start(z, 0x20, runAll);
                        else start(z, 0x08, sec(values.get(z == 0 ? "FF86" : "FF8B"), 11));
                    }
                }
                break;
            case "FF86": case "FF8B":
                byte[] cur = values.get(u);
                int[][] blocks = {{1, 5}, {6, 5}, {11, 3}, {14, 3}};
                for (int i = 0; i < 4; i++)
                    if ((b[0] & (1 << i)) != 0) System.arraycopy(b, blocks[i][0], cur, blocks[i][0], blocks[i][1]);
                cur[0] = b[0];
                break;
            case "FF89": case "FF8E":
                ArrayDeque<byte[]> h = history.get(u.equals("FF89") ? 0 : 1);
                if (Arrays.equals(b, new byte[13]) && !h.isEmpty()) h.poll();
                break;
            default:
                values.put(u, b);
        }
        stateChanged(u.equals("FF83") || u.equals("FF89") || u.equals("FF8E"));
    }

    // BTT2: the state (FF82) and what hangs on it; FF82 is notified when it changed, and after
    // every FF83 write and history acknowledgement
    private void stateChanged(boolean always) {
        String was = version == 2 ? hex("FF82") : "";
        derive();
        if (version == 2 && (always || !was.equals(hex("FF82")))) push("FF82");
    }

    private void derive() {
        if (version == 1) {
            values.put("FCD1", bytes(0x61, 1, status(0)));
            values.put("FCE1", bytes(0x71, 1, status(1)));
            values.put("FCC2", bytes(0x52, 1, off[mode] ? 0 : mode + 1));
            values.put("FCC3", bytes(0x53, 1, mode));
            for (int p = 0; p < 2; p++)
                values.put(p == 0 ? "FCD9" : "FCEB", bytes(p == 0 ? 0x69 : 0x7b, 3, left[p] > 0 ? 1 : 0,
                        (left[p] > 0 ? left[p] : started[p]) >> 8, (left[p] > 0 ? left[p] : started[p]) & 0xff));
            sync();
            return;
        }
        byte[] w = values.get("FF83");
        byte[] s = new byte[14];
        s[0] = w[0];
        s[1] = w[1];
        for (int z = 0; z < 2; z++) {
            s[2 + 4 * z] = w[2 + 3 * z];
            s[3 + 4 * z] = w[3 + 3 * z];
            s[4 + 4 * z] = (byte) (runType[z] != 0 ? 1 : 0);
            s[10 + z] = (byte) (runType[z] == 0x20 ? 0x10 : runType[z] == 0x08 ? 0x08 : 0x01);
            s[12 + z] = (byte) (history.get(z).isEmpty() ? 0 : 0x80);
        }
        values.put("FF82", s);
        byte[] c = new byte[17];
        String[] blocks = {"FF86", "FF86", "FF8B", "FF8B"};
        for (int i = 0; i < 4; i++) {
            byte[] z = values.get(blocks[i]);
            int t = i % 2 == 0 ? 1 : 6;
            int days = (z[t + 3] & 0xff) == 0xff ? 0 : z[t + 3] & 0x7f;
            c[13 + i] = (byte) (z[t] == 2 || z[t] == 4 ? 0x80 | days : 0);
        }
        values.put("FF85", c);
        values.put("FF89", history.get(0).isEmpty() ? new byte[13] : history.get(0).peek().clone());
        values.put("FF8E", history.get(1).isEmpty() ? new byte[13] : history.get(1).peek().clone());
        sync();
    }

    private int status(int p) {
        return (off[p] ? 1 : 2) + (left[p] > 0 ? 8 : 0);
    }

    // ---------------------------------------------------------------- runs

    private void manual(int p, boolean on, int minutes) {
        if (on && minutes > 0) {
            left[p] = minutes;
            started[p] = minutes;
        } else if (left[p] > 0) {
            left[p] = 0;
            derive();
            push(p == 0 ? "FCD9" : "FCEB");
        }
        retick();
    }

    private void start(int z, int type, int seconds) {
        if (seconds <= 0) return;
        runType[z] = type;
        ran[z] = 0;
        total[z] = seconds;
        runStart[z] = System.currentTimeMillis();
        retick();
    }

    // a stopped run is reported as finished; the record keeps the time it really ran
    private void end(int z) {
        int secs = ran[z];
        ran[z] = total[z];
        runNotify(z);
        runType[z] = 0;
        record(z, new Date(runStart[z]), secs);
    }

    private void runNotify(int z) {
        byte[] v = new byte[16];
        v[0] = (byte) runType[z];
        int o = runType[z] == 0x20 || runType[z] == 0x08 ? 10 : 1;
        v[o] = (byte) (ran[z] / 3600);
        v[o + 1] = (byte) (ran[z] / 60 % 60);
        v[o + 2] = (byte) (ran[z] % 60);
        set(z == 0 ? "FF8A" : "FF8F", v);
    }

    private void retick() {
        main.removeCallbacks(tick);
        boolean any = version == 1 ? left[0] > 0 || left[1] > 0 : runType[0] != 0 || runType[1] != 0;
        if (any) main.postDelayed(tick, version == 1 ? 60000 : 1000);
    }

    private void tick() {
        if (version == 1) {
            for (int p = 0; p < 2; p++) {
                if (left[p] == 0) continue;
                left[p]--;
                String d = hex(p == 0 ? "FCD1" : "FCE1");
                derive();
                push(p == 0 ? "FCD9" : "FCEB");
                if (!d.equals(hex(p == 0 ? "FCD1" : "FCE1"))) push(p == 0 ? "FCD1" : "FCE1");
            }
        } else {
            boolean changed = false;
            for (int z = 0; z < 2; z++) {
                if (runType[z] == 0) continue;
                ran[z]++;
                runNotify(z);
                if (ran[z] >= total[z]) {
                    runType[z] = 0;
                    record(z, new Date(runStart[z]), total[z]);
                    changed = true;
                }
            }
            if (changed) stateChanged(false);
        }
        retick();
    }

    // ---------------------------------------------------------------- bytes

    private static int sec(byte[] b, int o) {
        return (b[o] & 0xff) * 3600 + (b[o + 1] & 0xff) * 60 + (b[o + 2] & 0xff);
    }

    private String hex(String u) {
        StringBuilder s = new StringBuilder();
        for (byte x : values.get(u)) s.append(String.format("%02x", x));
        return s.toString();
    }

    private void put(String u, int... payload) {
        byte[] f = frame(u);
        for (int i = 0; i < payload.length; i++) f[2 + i] = (byte) payload[i];
        values.put(u, f);
    }

    // an empty BTT frame: header 0x5n / 0x6n / 0x7n for FCCn / FCDn / FCEn, then the payload length
    private static byte[] frame(String u) {
        int len = "FCC1 FCC4".contains(u) ? 4 : "FCD2 FCD4 FCD5 FCE2 FCE3 FCE4 FCE5".contains(u) ? 2
                : "FCD3 FCD9 FCE6 FCE7 FCEB".contains(u) ? 3 : 1;
        byte[] f = new byte[2 + len];
        f[0] = (byte) ((u.charAt(2) - 'C' + 5) << 4 | Character.digit(u.charAt(3), 16));
        f[1] = (byte) len;
        return f;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
