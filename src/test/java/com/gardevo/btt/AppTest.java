package com.gardevo.btt;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEConstants;
import com.gardevo.btt.BLEService.BLEServiceHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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

    @Before
    public void startApp() {
        svc = Host.setUp();
        btt = new BttDevice(1, "C0:FF:EE:00:00:01", "BTT 10001", "0000", "FW 1.0.4", 90).attach();
        btt2 = new BttDevice(2, "C0:FF:EE:00:00:02", BLEConstants.filterNames[1] + " 20002", "0000", "FW 2.1.0", 90).attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && !svc.isScanning(); i++) idle(100);
        btt.advertise();
        btt2.advertise();
        idle(3000);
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

    private static void collect(View v, StringBuilder sb) {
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
