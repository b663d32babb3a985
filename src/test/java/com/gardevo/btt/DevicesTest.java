/*
 * Exercises the My BTTs tab and the tab bar as a user would: scanning while chosen devices
 * advertise, reading list rows, connecting to btt and btt2, entering a passcode, and dropping or
 * losing connections. Expected texts come from the activity's string resources through text(), and
 * fragments are found by their class's simple name as tag. Several tests call waitScan() first so
 * a scan still shown as running does not hide the list or swallow a click.
 */
package com.gardevo.btt;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEConstants;
import com.gardevo.btt.MyBTTsTAB.MyBTTsFragment;
import com.gardevo.btt.SQLite.Constants;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.BTT2ScheduleFragment;
import com.gardevo.btt.ScheduleTAB.ScheduleFragment;
import com.gardevo.btt.SettingsTAB.BTT2Settings.BTT2SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.BttDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1-J8: start, tabs, scan and list, connect, passcode, disconnect, forget, Bluetooth off. */
public class DevicesTest extends AppTest {

    private String text(int id, Object... args) {
        // Formats the string resource with args, as getString(int, Object...) does.
        return activity.getString(id, args);
    }

    private Fragment page(Class<?> c) {
        // Null when that page was never added.
        return activity.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
    }

    private boolean shown(Class<?> c) {
        return page(c) != null && page(c).isVisible();
    }

    private String v1Name() {
        // The v1 device is listed with a prefix before its advertised name, unlike btt2.
        return "Hunter " + btt.name;
    }

    private void waitScan() {
        // Polls up to 100 times, 100 apart, while the scanning text is shown, and returns without
        // failing after 10 s.
        for (int i = 0; i < 100 && findText(text(R.string.scanning)) != null; i++) idle(100);
    }

    /** Taps Scan while only the given devices advertise, and waits for the scan to end. */
    private void scan(BttDevice... inRange) {
        // Waiting first makes the Scan click start a new scan rather than land on one in progress.
        waitScan();
        click(R.id.my_btts_scan_Btn_IV);
        // Devices advertise only after the click, so only those passed here can be found.
        for (BttDevice d : inRange) d.advertise();
        waitScan();
    }

    /** The shown texts of the My BTTs list, one row a line. */
    private String list() {
        StringBuilder sb = new StringBuilder();
        ListView lv = activity.findViewById(R.id.myBtts_LV);
        // Each row child gives its first non-empty shown text, so section headers such as
        // Available count as rows too.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = firstText(lv.getChildAt(i));
            if (t != null) sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    private static TextView firstText(View v) {
        if (!v.isShown()) return null;
        // The view itself is tested before its children, and children in order, so the first text
        // in layout order wins.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private int color(int id) {
        // Throws ClassCastException when the background is not a plain color.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void enter(String code) {
        ((EditText) activity.findViewById(R.id.my_btts_edit_passcode_ET)).setText(code);
        // The text is set directly without key events; the idle lets the page react and recolor
        // the login button.
        idle(200);
    }

    /** btt2 was connected once, then it and btt left: a scan finds none. */
    private void leaveBtt2Previously() {
        connect(btt2);
        click(R.id.my_btts_icon_RL);
        assertEquals(text(R.string.connected_device) + "\n" + btt2.name + "\n" + text(R.string.available) + "\n" + v1Name() + "\n", list());
        // Clicking the connected btt2 row disconnects it, as disconnectAndLostConnection shows,
        // before both devices leave range.
        clickText(btt2.name);
        btt.goOutOfRange();
        btt2.goOutOfRange();
        // scan() with no arguments lets nothing advertise, so the no-devices dialog appears.
        scan();
        assertNotNull(screenText(), findText(text(R.string.no_btt_devices_are_available)));
        clickText(text(R.string.ok));
    }

    @Test
    public void startShowsMyBttsTab() {
        assertTrue(launcherShownAtStart);
        waitScan();
        // Once the scan ends the launcher image is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.launcherImageRL).getVisibility());
        assertTrue(shown(MyBTTsFragment.class));
        assertFalse(shown(BTT2SettingsFragment.class));
        for (String t : new String[]{"My BTTs", "Schedule", "Settings", "Scan"}) assertNotNull(t, findText(t));
        assertEquals(ContextCompat.getColor(activity, R.color.white), ((TextView) activity.findViewById(R.id.my_btts_icon_TV)).getCurrentTextColor());
        // A bound service connection shows the app bound its service at start.
        assertFalse(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(activity.getDatabasePath(Constants.DB_NAME).exists());
        // Both devices are listed under Available, v1 first.
        assertEquals(text(R.string.available) + "\n" + v1Name() + "\n" + btt2.name + "\n", list());
    }

    @Test
    public void tabsShowOnePageEach() {
        click(R.id.schedule_icon_RL);
        // Without a connected device the Schedule tab shows the no-devices dialog instead of a
        // page.
        assertNotNull(screenText(), findText(text(R.string.no_btt_devices_are_available)));
        clickText(text(R.string.ok));
        connect(btt);
        assertTrue(shown(ScheduleFragment.class));
        click(R.id.settings_icon_RL);
        assertTrue(shown(BTT2SettingsFragment.class));
        assertFalse(shown(ScheduleFragment.class));
        click(R.id.schedule_icon_RL);
        assertTrue(shown(ScheduleFragment.class));
        assertFalse("settings page left under the schedule", shown(BTT2SettingsFragment.class));
        click(R.id.my_btts_icon_RL);
        assertTrue(shown(MyBTTsFragment.class));
        assertFalse(shown(ScheduleFragment.class));
    }

    @Test
    public void scanListsConnectedAvailableAndPreviously() {
        leaveBtt2Previously();
        // btt2 now appears under Previously Connected, read from the database, while Available
        // stays empty.
        assertEquals(text(R.string.available) + "\n" + text(R.string.Previously_Connected) + "\n" + btt2.name + "\n", list());
        // the Schedule tab opens the previously connected BTT2 from the database
        click(R.id.schedule_icon_RL);
        assertTrue(shown(BTT2ScheduleFragment.class));
    }

    @Test
    public void connectShowsProgressThenFailureOrSchedule() {
        waitScan();
        // btt leaves range but is still listed, so the click starts a connect that cannot finish.
        btt.goOutOfRange();
        clickText(v1Name());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_btts_available_PB).getVisibility());
        // a list refresh while connecting (tabs switched) keeps the row's progress
        click(R.id.settings_icon_RL);
        click(R.id.my_btts_icon_RL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_btts_available_PB).getVisibility());
        // 5000 ms lets the connect give up and show the failure dialog.
        idle(5000);
        assertNotNull(screenText(), findText(text(R.string.failed_to_connect_to_device_name, v1Name())));
        clickText(text(R.string.ok));
        btt.comeBackInRange();
        connect(btt);
        assertTrue(btt.isConnected());
        // A connect writes FCC4, and the device is stored once under its lowercase address.
        assertNotNull(btt.lastWrite("FCC4"));
        assertEquals(1, DBHandler.Instance().getBTTData(activity, true, btt.address.toLowerCase()).size());
    }

    @Test
    public void passcodeCountsDownAndRightCodeConnects() {
        // A second BTT2-type device whose passcode is 1234, attached so it can advertise.
        BttDevice locked = new BttDevice(2, "C0:FF:EE:00:00:03", BLEConstants.filterNames[1] + " 30003", "1234", "FW 2.1.0", 90).attach();
        scan(locked);
        int gray = ContextCompat.getColor(activity, R.color.btn_gray_background);
        // Round 0 spends all three attempts; round 1 reopens the page, checks the button colors
        // again and breaks before trying.
        for (int round = 0; round < 2; round++) {
            clickText(locked.name);
            idle(2000);
            enter("12");
            // Two digits leave Login gray; four turn it blue.
            assertEquals(gray, color(R.id.my_btts_login_Btn_IV));
            enter("1111");
            assertEquals(ContextCompat.getColor(activity, R.color.btn_blue_background), color(R.id.my_btts_login_Btn_IV));
            if (round == 1) break;
            String[] left = {text(R.string.attempts_remaining_2), text(R.string.attempts_remaining_1), text(R.string.attempts_remaining_0)};
            for (String l : left) {
                // Each wrong try shows the incorrect-password dialog with the attempts left: 2,
                // then 1, then 0.
                click(R.id.my_btts_login_Btn_IV);
                assertNotNull(screenText(), findText(text(R.string.incorrect_password_for_device_name, locked.name)));
                assertNotNull(screenText(), findText(l));
                clickText(text(R.string.ok));
            }
            // the third miss closes the page and the connection
            assertNull(activity.findViewById(R.id.my_btts_edit_passcode_ET));
            assertFalse(locked.isConnected());
        }
        enter("1234");
        click(R.id.my_btts_login_Btn_IV);
        idle(2000);
        assertTrue(shown(BTT2ScheduleFragment.class));
        // The passcode is written to FF81 as one byte per digit.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, locked.lastWrite("FF81"));
        // the page is gone and the code stored: the next connect goes straight on
        click(R.id.my_btts_icon_RL);
        assertNull(activity.findViewById(R.id.my_btts_edit_passcode_ET));
        clickText(locked.name);
        // connect() succeeding here without entering a code shows the code was kept.
        connect(locked);
    }

    @Test
    public void disconnectAndLostConnection() {
        connect(btt2);
        click(R.id.my_btts_icon_RL);
        // Clicking the connected btt2 row disconnects it on purpose, so no lost-connection dialog
        // appears.
        clickText(btt2.name);
        assertFalse(btt2.isConnected());
        assertEquals(text(R.string.available) + "\n" + v1Name() + "\n" + btt2.name + "\n", list());
        assertNull(screenText(), findText(text(R.string.device_name_lost_connection, btt2.name)));
        connect(btt);
        assertEquals("BTT framing after a BTT2", 0x54, btt.lastWrite("FCC4")[0]);
        // A drop from the device side shows the dialog and returns to My BTTs.
        btt.dropConnection();
        idle(1000);
        assertNotNull(screenText(), findText(text(R.string.device_name_lost_connection, v1Name())));
        assertTrue(shown(MyBTTsFragment.class));
        assertFalse(shown(ScheduleFragment.class));
    }

    /** A BTT lost while its schedule is still waiting for the mode read. */
    @Test
    public void lostConnectionBeforeTheModeRead() {
        waitScan();
        clickText(v1Name());
        // Polls up to 100 times, 50 apart, until the schedule page is shown, then drops the link
        // at once, before the mode is read.
        for (int i = 0; i < 100 && !shown(ScheduleFragment.class); i++) idle(50);
        btt.dropConnection();
        idle(2500);
        assertNotNull(screenText(), findText(text(R.string.device_name_lost_connection, v1Name())));
    }

    @Test
    public void btt2LostConnectionLeavesItsSchedule() {
        connect(btt2);
        assertTrue(shown(BTT2ScheduleFragment.class));
        btt2.dropConnection();
        idle(1000);
        assertNotNull(screenText(), findText(text(R.string.device_name_lost_connection, btt2.name)));
        assertTrue(shown(MyBTTsFragment.class));
        assertFalse(shown(BTT2ScheduleFragment.class));
    }

    @Test
    public void forgetPreviouslyConnected() {
        leaveBtt2Previously();
        click(R.id.my_btts_delete_icon_iv);
        clickText(text(R.string.yes));
        assertEquals(text(R.string.available) + "\n", list());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.my_btts_delete_icon_iv).getVisibility());
        // The row stays in the database with previously set to "0".
        assertEquals("0", DBHandler.Instance().getBTTData(activity, true, btt2.address.toLowerCase()).get(0).get("previously"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        waitScan();
        // With the shadow adapter disabled, Scan asks to turn Bluetooth on instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.my_btts_scan_Btn_IV);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(MainActivity.REQUEST_CODE_BT, asked.requestCode);
        // Nothing is listed while Bluetooth is off.
        assertEquals(text(R.string.available) + "\n", list());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scan(btt);
        assertEquals(text(R.string.available) + "\n" + v1Name() + "\n", list());
    }
}
