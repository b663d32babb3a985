package com.gardevo.btt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEConstants;
import com.gardevo.btt.BLEService.BLEServiceHandler;
import com.gardevo.btt.BLEService.CommandHandler;
import com.gardevo.btt.BLEService.DeviceHandler;
import com.gardevo.btt.MyBTTsTAB.Adapter.MyBTTsListAdapter;
import com.gardevo.btt.MyBTTsTAB.Bean.ModelBean;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2ScheduleFragment;
import com.gardevo.btt.ScheduleTAB.ScheduleFragment;
import com.gardevo.btt.Util.NoDoubleClickUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.BttDevice;
import standin.Host;

import static org.junit.Assert.assertNotNull;

/** MainActivity started as from the launcher, with one BTT and one BTT2 stand-in in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Clock.class)
public abstract class AppTest {
    protected BLEServiceHandler svc;
    protected BttDevice btt, btt2;
    protected MainActivity activity;
    /** Whether the launcher image showed right after the activity was set up. */
    protected boolean launcherShownAtStart;

    @Before
    public void startApp() {
        svc = Host.setUp();
        btt = new BttDevice(1, "C0:FF:EE:00:00:01", "BTT 10001", "0000", "FW 1.0.4", 90).attach();
        btt2 = new BttDevice(2, "C0:FF:EE:00:00:02", BLEConstants.filterNames[1] + " 20002", "0000", "FW 2.1.0", 90).attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcherShownAtStart = activity.findViewById(R.id.launcherImageRL).isShown();
        for (int i = 0; i < 100 && !svc.isScanning(); i++) idle(100);
        btt.advertise();
        btt2.advertise();
        idle(3000);
    }

    /** Stops the app's data thread and clears its static state (singletons, flags), which would carry over into the next test in this JVM. */
    @After
    public void resetApp() throws Exception {
        try {
            DeviceHandler.instance().unregisterReceiver();
        } catch (RuntimeException ignored) {
        }
        Object[] fields = {DeviceHandler.class, "mDeviceHandler", null, CommandHandler.class, "mCommandHandler", null,
                DBHandler.class, "mDBHandler", null, Common.class, "mProgressDialog", null, NoDoubleClickUtil.class, "lastClickTime", 0L,
                MainActivity.class, "mContext", null, MainActivity.class, "OnWhichTab", 0, MainActivity.class, "isPageAutoChanging", false,
                MainActivity.class, "isLockTabIconChanged", false, ScheduleFragment.class, "isTurnAutoImmediate", false};
        for (int i = 0; i < fields.length; i += 3) {
            Field f = ((Class<?>) fields[i]).getDeclaredField((String) fields[i + 1]);
            f.setAccessible(true);
            f.set(null, fields[i + 2]);
        }
    }

    /**
     * Connects d as a user does: waits for a running scan to end, scans again if d is not listed under Available,
     * taps its row (passcode 0000 or a stored match goes straight on; the "set a passcode" offer is dismissed) and
     * waits until d is connected and its schedule page (BTT or BTT2) is shown with the app's command queue done.
     * d must not be connected yet; another connected device is disconnected by the app itself.
     */
    protected void connect(BttDevice d) {
        if (activity.getSupportFragmentManager().findFragmentByTag("MyBTTsFragment") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("MyBTTsFragment").isVisible()) click(R.id.my_btts_icon_RL);
        String scanning = activity.getString(R.string.scanning);
        for (int i = 0; i < 100 && findText(scanning) != null; i++) idle(100);
        View row = availableRow(d);
        if (row == null) {
            click(R.id.my_btts_scan_Btn_IV);
            d.advertise();
            for (int i = 0; i < 100 && findText(scanning) != null; i++) idle(100);
            row = availableRow(d);
        }
        assertNotNull(d.name + " not under Available:\n" + screenText(), row);
        tap(row);
        String tag = d.version == 1 ? ScheduleFragment.class.getSimpleName() : BTT2ScheduleFragment.class.getSimpleName();
        String dismiss = activity.getString(R.string.dismiss);
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 4; i++) {
            idle(250);
            if (findText(dismiss) != null) clickText(dismiss);
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            quiet = d.isConnected() && DeviceHandler.instance().isPasscodeVerify && f != null && f.isVisible() && !progressShown()
                    && CommandHandler.Instance().getActionListSize() == 0 ? quiet + 1 : 0;
        }
        if (quiet < 4) throw new AssertionError(d.name + " not connected with its schedule shown:\n" + screenText());
    }

    private boolean progressShown() {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) if (dlg instanceof ProgressDialog && dlg.isShowing()) return true;
        return false;
    }

    private View availableRow(BttDevice d) {
        ListView lv = activity.findViewById(R.id.myBtts_LV);
        for (int i = 0; lv != null && lv.isShown() && i < lv.getCount(); i++) {
            ModelBean b = (ModelBean) lv.getItemAtPosition(i);
            if (b.Type == MyBTTsListAdapter.AVAILABLE_TYPE && b.Device.getAddress().equalsIgnoreCase(d.address))
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
        }
        return null;
    }

    protected static void idle(long ms) {
        Host.idle(ms);
    }

    /** The roots of the activity window and every dialog that shows, the newest last. */
    protected List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        return roots;
    }

    /** The shown TextView whose text is exactly text, searched from the newest window; null if none. */
    protected TextView findText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            TextView v = findText(roots.get(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Every shown text of every window, for failure messages and "is it on screen" checks. */
    protected String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View root : roots()) collect(root, sb);
        return sb.toString();
    }

    protected static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the shown text as a user would: a list row by its list's item click, else the nearest clickable view. */
    protected void clickText(String text) {
        TextView tv = findText(text);
        assertNotNull("no \"" + text + "\" on screen:\n" + screenText(), tv);
        tap(tv);
    }

    protected void tap(View v) {
        View child = v;
        for (View p = v; p != null; child = p, p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p instanceof AdapterView && p != v) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                idle(500);
                return;
            }
            if (p.isClickable() && p.hasOnClickListeners()) {
                p.performClick();
                idle(500);
                return;
            }
        }
        v.performClick();
        idle(500);
    }

    /** Taps the view with this id in the newest window that shows it. */
    protected void click(int id) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                idle(500);
                return;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id) + ":\n" + screenText());
    }
}
