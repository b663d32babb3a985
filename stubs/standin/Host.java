// The host's part (what Android does for the app and Robolectric does not), for tests: not part of the app.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gardevo.btt.BLEService.BLEServiceHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Permissions granted, Bluetooth on, BLE feature, and the BLE service ready for bindService. */
    public static BLEServiceHandler setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
                "com.gardevo.btt.ble.permission");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, BLEServiceHandler.class);
        BLEServiceHandler svc = Robolectric.buildService(BLEServiceHandler.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEServiceHandler.class), svc.onBind(intent));
        BttDevice.delivered.set(0);
        lost = 0;
        return svc;
    }

    /**
     * Lets ms of app time pass: runs the main looper task by task, and lets the app's own threads
     * (launcher, progress bars, DeviceHandler's data thread) wake and post on the way.
     */
    public static void idle(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            main.idle();
            for (int i = 0; i < 500 && Clock.nextWake() <= SystemClock.uptimeMillis(); i++) pause(1);
            pause(2);
            // data a device gave the app goes through DeviceHandler's thread: let it arrive first
            int i = 0;
            while (main.isIdle() && Clock.nextWake() == Long.MAX_VALUE && BttDevice.delivered.get() > received() && i++ < 300) pause(1);
            if (i > 300) lost += BttDevice.delivered.get() - received();
            if (!main.isIdle()) continue;
            long now = SystemClock.uptimeMillis();
            if (now >= end) break;
            long next = main.getNextScheduledTaskTime().toMillis();
            next = Math.min(next > now ? next : Long.MAX_VALUE, Clock.nextWake());
            main.idleFor(Math.min(end, next) - now, TimeUnit.MILLISECONDS);
        }
    }

    private static int lost;

    // data bundles MainActivity has taken from DeviceHandler (it logs each one)
    private static int received() {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MainActivity")) if (l.msg.startsWith("DEVICE_DATA_RECEIVED")) n++;
        return n + lost;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * SystemClock.sleep as on Android for the app's own threads: they wait until the app's clock
     * (the main looper's) has moved on by ms, and do not move it themselves.
     * Use with @Config(shadows = Host.Clock.class).
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class Clock extends ShadowPausedSystemClock {
        static final List<Long> wakes = Collections.synchronizedList(new ArrayList<Long>());

        static long nextWake() {
            synchronized (wakes) {
                return wakes.isEmpty() ? Long.MAX_VALUE : Collections.min(wakes);
            }
        }

        @Implementation
        protected static void sleep(long ms) {
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowPausedSystemClock.sleep(ms);
                return;
            }
            Long until = ShadowPausedSystemClock.uptimeMillis() + ms;
            wakes.add(until);
            try {
                while (ShadowPausedSystemClock.uptimeMillis() < until) pause(1);
            } finally {
                wakes.remove(until);
            }
        }
    }
}
