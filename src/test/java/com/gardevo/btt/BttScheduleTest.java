/*
 * Drives the Schedule tab of a connected BTT as a user would, by tapping rows, dragging picker
 * wheels and pressing Save or Off. It then checks the bytes the app wrote to each characteristic
 * of btt, the value btt now holds, and the text the schedule list shows after reading them back.
 * Each test calls open(), after any btt.set of starting values, and Cycling tests then call
 * toCycling(). Pages stack up with shared view ids, so top() finds the newest shown view, and
 * pick, drag, save and row are built on it.
 */
package com.gardevo.btt;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardevo.btt.loopview.LoopView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs J9-J17: the BTT (v1) Timer and Cycling schedule, driven from the Schedule tab against the stand-in. */
@Config(qualifiers = "h1000dp")
public class BttScheduleTest extends AppTest {

    /**
     * Connects btt and waits in settle() until the rows are read, so tests that need other
     * starting values must call btt.set before this.
     */
    private void open() {
        connect(btt);
        settle();
    }

    /** Waits until the shown schedule has read every row, then as long as a user takes to look. */
    private void settle() {
        // Polls at most 40 times, 200 apart (up to 8 s of idling), while any "--.--" text is still
        // found; it stops early once none is, and it does not fail if rows never fill.
        for (int i = 0; i < 40 && findText("--.--") != null; i++) idle(200);
        idle(1200);
    }

    private void toCycling() {
        // Switching program asks for confirmation, so OK must be clicked before settle() can see
        // the Cycling rows being read.
        tap(top(R.id.schedule_fragment_cycling_RL));
        clickText("OK");
        settle();
    }

    /** Drags the wheel as a finger does, slowly (no fling), until it shows item index, then lets go. */
    private void pick(int id, int index) {
        drag(id, index);
        // Fails when the wheel stopped elsewhere, for example when it has fewer than index + 1
        // items or is locked.
        assertEquals(index, ((LoopView) top(id)).getSelectedItem());
    }

    /** The drag of pick, which a locked or shorter wheel may not follow. */
    private void drag(int id, int index) {
        LoopView v = (LoopView) top(id);
        // The finger starts at y 500 and moves 4 px per event: upwards (negative) to reach a
        // higher index, downwards for a lower one.
        float y = 500, dy = index >= v.getSelectedItem() ? -4 : 4;
        // Every later event is stamped 1000 ms after the one before, so the wheel measures a very
        // low speed and never flings past the target.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Stops as soon as the wheel reports index, or after 5000 moves (20000 px) when it cannot
        // get there.
        for (int i = 0; i < 5000 && v.getSelectedItem() != index; i++) {
            t += 1000;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y += dy, 0));
        }
        t += 1000;
        // The release is also 1000 ms after the last move, so lifting the finger adds no velocity;
        // the idle lets the wheel settle on its item.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        idle(300);
    }

    /** The topmost shown view with this id (pages stack up with the same ids), newest window first. */
    private View top(int id) {
        // Windows are walked from last to first, so a dialog or popup added later wins over the
        // activity window.
        for (int i = roots().size() - 1; i >= 0; i--) {
            View v = top(roots().get(i), id);
            if (v != null) return v;
        }
        throw new AssertionError("no shown " + activity.getResources().getResourceEntryName(id) + ":\n" + screenText());
    }

    private static View top(View v, int id) {
        // A hidden view hides its whole subtree, so pages left under others are skipped at their
        // root.
        if (!v.isShown()) return null;
        // Children are searched from last to first, the order they are drawn on top, and a
        // matching descendant is returned before the group itself is checked.
        if (v instanceof android.view.ViewGroup)
            for (int i = ((android.view.ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = top(((android.view.ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        return v.getId() == id ? v : null;
    }

    /** Taps a Save / Off button of a picker page and waits for the write, the page closing and the read back. */
    private void save(int id) {
        tap(top(id));
        // 1500 ms covers the write, the page closing and the read-back; a picker that opens the
        // next picker, such as start then end time, needs a second save.
        idle(1500);
    }

    /** The value shown in the schedule row titled title. */
    private String row(String title) {
        TextView t = findText(title);
        assertNotNull(title + " not shown:\n" + screenText(), t);
        // Title and subtitle share one parent in each row, so the subtitle is looked up beside the
        // found title; a missing title fails with the screen text.
        return ((TextView) ((View) t.getParent()).findViewById(R.id.schedule_fragment_item_subtitle_TV)).getText().toString();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Formatting a Byte with %02x adds 256 to negative values, so -1 prints as ff and each
        // byte always gives two lowercase digits.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The bytes last written to uuid (as CommandHandler frames them) equal want, and the device now holds them. */
    private void wrote(String uuid, String want) {
        assertNotNull("no " + uuid + " write", btt.lastWrite(uuid));
        // Each message starts with the uuid, so a failure names the characteristic; the same want
        // is then checked against what btt holds now.
        assertEquals(uuid, want, hex(btt.lastWrite(uuid)));
        assertEquals(uuid, want, hex(btt.value(uuid)));
    }

    private boolean shown(Fragment parent, String tag) {
        Fragment f = parent.getChildFragmentManager().findFragmentByTag(tag);
        // A fragment never added, or added but hidden, both count as not shown.
        return f != null && f.isVisible();
    }

    private Fragment page(String tag) {
        // The Timer and Cycling pages are child fragments of the fragment tagged ScheduleFragment,
        // looked up by their own tags.
        return activity.getSupportFragmentManager().findFragmentByTag("ScheduleFragment").getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void j09ProgramSwitchModeReadAndHeader() {
        open();
        // screenText is the failure message, so a failed connect prints what the screen showed.
        assertTrue(screenText(), !screenText().contains("Failed to connect"));
        assertEquals("90", ((TextView) activity.findViewById(R.id.schedule_fragment_battery_TV)).getText().toString());
        btt.setRssi(-90);
        idle(1500);
        // btt was given an RSSI of -90; the fragment reports it as 90 through the
        // getBatteryAndRssi interface.
        assertEquals(90, ((FragmentInterface.getBatteryAndRssi) activity.getSupportFragmentManager().findFragmentByTag("ScheduleFragment")).getRssiValue());
        toCycling();
        // Switching to Cycling writes FCC3 and btt keeps it; FCE9 is only checked as the last
        // write, not as the held value.
        wrote("FCC3", "530101");
        assertEquals("790155", hex(btt.lastWrite("FCE9")));
        assertEquals("Every Day", row("Water Days"));
        // Cycling has no Rain Delay row, unlike Timer.
        assertNull(findText("Rain Delay"));
        // the program is read on opening: the link drops and the app connects again
        btt.dropConnection();
        idle(2000);
        // OK dismisses the lost-connection dialog before connecting again.
        clickText("OK");
        connect(btt);
        settle();
        assertEquals("7 : 00 AM", row("End Time 1"));
        btt.setBattery(15);
        // 2500 ms lets the new battery level reach the header and raise the low-battery warning.
        idle(2500);
        assertEquals("15", ((TextView) activity.findViewById(R.id.schedule_fragment_battery_TV)).getText().toString());
        assertNotNull(screenText(), findText("Low battery"));
    }

    @Test
    public void j10AutoOffManualBothPrograms() {
        open();
        // Captured before switching, so the same TimerFragment is later asked which child page is
        // visible.
        Fragment timer = page("TimerFragment");
        // Off needs an OK; the write to FCD8 follows, FCD1 becomes 610101, and the Off page
        // replaces the list, so Water Days disappears.
        tap(top(R.id.schedule_fragment_off_RL));
        clickText("OK");
        idle(1500);
        assertEquals("6801a5", hex(btt.lastWrite("FCD8")));
        assertEquals("610101", hex(btt.value("FCD1")));
        assertTrue(shown(timer, "timer_off_fragment_tag"));
        assertNull(findText("Water Days"));
        // Auto needs no confirmation; FCD1 changes from 610101 to 610102.
        tap(top(R.id.schedule_fragment_auto_RL));
        idle(1500);
        assertEquals("670155", hex(btt.lastWrite("FCD7")));
        assertEquals("610102", hex(btt.value("FCD1")));
        assertTrue(shown(timer, "tiemr_auto_fragment_tag"));
        // Manual only switches the page here; no write is checked.
        tap(top(R.id.schedule_fragment_manual_RL));
        assertTrue(shown(timer, "timer_manual_fragment_tag"));
        // Back to Auto before going to Cycling, where the same Off and Auto steps are repeated on
        // FCEA and FCE1.
        tap(top(R.id.schedule_fragment_auto_RL));
        toCycling();
        Fragment cycling = page("CyclingFragment");
        tap(top(R.id.schedule_fragment_off_RL));
        clickText("OK");
        idle(1500);
        assertEquals("7a01a5", hex(btt.lastWrite("FCEA")));
        assertEquals("710101", hex(btt.value("FCE1")));
        assertTrue(screenText(), shown(cycling, "cycling_off_fragment_tag"));
        tap(top(R.id.schedule_fragment_auto_RL));
        idle(1500);
        assertEquals("710102", hex(btt.value("FCE1")));
        assertEquals("Every Day", row("Water Days"));
    }

    @Test
    public void j11TimerWaterDaysByWeekdayAndInterval() {
        open();
        clickText("Water Days");
        // Tapping a day toggles it on the Water Days page; the row afterwards lists Mon Tue Wed
        // Fri.
        clickText("Tuesday");
        save(R.id.days_group_save_Btn);
        wrote("FCD3", "6303010017");
        assertEquals("Mon Tue Wed Fri ", row("Water Days"));
        clickText("Water Days");
        // The intervals tab offers an every-n-days wheel; index 2 is saved and shown as 3 days.
        tap(top(R.id.timer_water_days_navigation_intervals_RL));
        pick(R.id.interval_pickview_time_picker_day_LV, 2);
        save(R.id.interval_pickview_Btn);
        wrote("FCD3", "6303000317");
        assertEquals("3 days", row("Water Days"));
    }

    @Test
    public void j12TimerStartTimes() {
        open();
        clickText("Start Time 1");
        // On the 12-hour wheels hour index 6 shows 7 and am/pm index 1 is PM, so 7:30 PM is 19:30,
        // written as hour 0x13 and minute 0x1e.
        pick(R.id.am_pm_type_without_off_time_picker_hour_LV, 6);
        pick(R.id.am_pm_type_without_off_time_picker_minute_LV, 30);
        pick(R.id.am_pm_type_without_off_time_picker_am_pm_LV, 1);
        save(R.id.am_pm_type_without_off_Btn);
        wrote("FCD4", "6402131e");
        assertEquals("7 : 30 PM", row("Start Time 1"));
        clickText("Start Time 2");
        // Start Time 2 uses the picker with an Off row: hour index 8 with PM is 9:15 PM, 21:15,
        // written 0x15 0x0f.
        pick(R.id.am_pm_type_with_off_time_picker_hour_LV, 8);
        pick(R.id.am_pm_type_with_off_time_picker_minute_LV, 15);
        pick(R.id.am_pm_type_with_off_time_picker_am_pm_LV, 1);
        save(R.id.am_pm_type_with_off_Btn);
        wrote("FCD5", "6502150f");
        assertEquals("9 : 15 PM", row("Start Time 2"));
        clickText("Start Time 2");
        // Off writes ff ff in place of hour and minute, and the row shows Off.
        save(R.id.am_pm_type_with_off_off_RL);
        wrote("FCD5", "6502ffff");
        assertEquals("Off", row("Start Time 2"));
    }

    @Test
    public void j13TimerRunTimeAndRainDelay() {
        open();
        clickText("Run Time");
        pick(R.id.hour_minute_type_without_off_time_picker_hour_LV, 1);
        pick(R.id.hour_minute_type_without_off_time_picker_minute_LV, 30);
        save(R.id.hour_minute_type_without_off_Btn);
        // 1 hour 30 minutes is written as 0x005a, 90 minutes.
        wrote("FCD2", "6202005a");
        assertEquals("1 hour 30 min", row("Run Time"));
        clickText("Rain Delay");
        pick(R.id.day_type_without_off_time_picker_day_LV, 2);
        // Rain Delay is saved through a confirmation, so tap, OK and a wait take the place of
        // save().
        tap(top(R.id.day_type_without_off_Btn));
        clickText("OK");
        idle(1500);
        wrote("FCD6", "660102");
        assertEquals("2 days", row("Rain Delay"));
    }

    @Test
    public void j14CyclingWaterDays() {
        open();
        toCycling();
        clickText("Water Days");
        // Cycling starts at Every Day, so toggling Sunday leaves Monday to Saturday.
        clickText("Sunday");
        save(R.id.cycling_water_days_save_Btn);
        wrote("FCE8", "78013f");
        assertEquals("Mon Tue Wed Thu Fri Sat ", row("Water Days"));
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void j15CyclingWindows() {
        open();
        toCycling();
        android.widget.ListView list = (android.widget.ListView) top(R.id.cycling_list);
        assertEquals("the list starts with its header", 0, list.getChildAt(0).getTop());
        clickText("Start Time 1");
        pick(R.id.am_pm_type_without_off_time_picker_hour_LV, 3);
        pick(R.id.am_pm_type_without_off_time_picker_minute_LV, 30);
        // Saving Start Time 1 opens the End Time 1 picker with the same view ids, so the next pick
        // and save set the end time; both writes are checked after it.
        save(R.id.am_pm_type_without_off_Btn);
        assertNotNull(findText("End Time 1"));
        pick(R.id.am_pm_type_without_off_time_picker_hour_LV, 7);
        save(R.id.am_pm_type_without_off_Btn);
        // Hour index 3 with minute 30 is 4:30, written 0x04 0x1e; end hour index 7 is 8:00,
        // written 0x08 0x00.
        wrote("FCE2", "7202041e");
        wrote("FCE3", "73020800");
        assertEquals("4 : 30 AM", row("Start Time 1"));
        assertEquals("8 : 00 AM", row("End Time 1"));
        clickText("Start Time 2");
        pick(R.id.am_pm_type_with_off_time_picker_hour_LV, 5);
        pick(R.id.am_pm_type_with_off_time_picker_am_pm_LV, 1);
        save(R.id.am_pm_type_with_off_Btn);
        pick(R.id.am_pm_type_with_off_time_picker_hour_LV, 7);
        pick(R.id.am_pm_type_with_off_time_picker_am_pm_LV, 1);
        save(R.id.am_pm_type_with_off_Btn);
        // Hour index 5 with PM is 6 PM, 18 or 0x12; index 7 with PM is 8 PM, 20 or 0x14.
        wrote("FCE4", "74021200");
        wrote("FCE5", "75021400");
        assertEquals("6 : 00 PM", row("Start Time 2"));
        assertEquals("8 : 00 PM", row("End Time 2"));
        clickText("End Time 2");
        // Off from the End Time 2 row clears both start and end of window 2.
        save(R.id.am_pm_type_with_off_off_RL);
        wrote("FCE4", "7402ffff");
        wrote("FCE5", "7502ffff");
        assertEquals("Off", row("Start Time 2"));
        assertEquals("Off", row("End Time 2"));
    }

    @Test
    public void j16CyclingRunAndSoakTime() {
        open();
        toCycling();
        clickText("Run Time");
        pick(R.id.hour_min_sec_type_without_off_time_picker_minute_LV, 10);
        pick(R.id.hour_min_sec_type_without_off_time_picker_second_LV, 30);
        save(R.id.hour_min_sec_type_without_off_Btn);
        // Saving Run Time opens the Soak Time picker, where minute 20 is set and seconds stay at
        // 0.
        pick(R.id.hour_min_sec_type_with_off_time_picker_minute_LV, 20);
        save(R.id.hour_min_sec_type_with_off_Btn);
        // After a zero hour byte, 10 min 30 s is written 0x0a 0x1e and the 20 min soak 0x14 0x00.
        wrote("FCE6", "7603000a1e");
        wrote("FCE7", "7703001400");
        // Row texts keep their leading and trailing spaces, so the strings must match exactly.
        assertEquals(" 10 min 30 sec", row("Run Time"));
        assertEquals(" 20 min ", row("Soak Time"));
        clickText("Soak Time");
        // Soak Off writes an all-zero time, not ff bytes as the start times do.
        save(R.id.hour_min_sec_type_with_off_off_RL);
        wrote("FCE7", "7703000000");
        assertEquals("Off", row("Soak Time"));
    }

    @Test
    public void j17ManualRunAndStop() {
        open();
        tap(top(R.id.schedule_fragment_manual_RL));
        // Minute index 4 is saved as 5 minutes, 0x0005 in the last two bytes.
        pick(R.id.manual_group_time_picker_LV, 4);
        save(R.id.manual_group_start_RL);
        assertEquals("6903010005", hex(btt.lastWrite("FCD9")));
        // While running, FCD1 holds 61010a; stop returns it to 610102, the Auto value.
        assertEquals("61010a", hex(btt.value("FCD1")));
        // The stop button is clickable only while a run is going, as the check after stop shows.
        assertTrue(top(R.id.manual_group_stop_RL).isClickable());
        save(R.id.manual_group_stop_RL);
        assertEquals("6903000005", hex(btt.lastWrite("FCD9")));
        assertEquals("610102", hex(btt.value("FCD1")));
        assertTrue(!top(R.id.manual_group_stop_RL).isClickable());
        tap(top(R.id.schedule_fragment_auto_RL));
        toCycling();
        tap(top(R.id.schedule_fragment_manual_RL));
        // Hour 1 and minute index 0 make 60 minutes, written 0x003c.
        pick(R.id.manual_group_time_picker_hour_LV, 1);
        pick(R.id.manual_group_time_picker_LV, 0);
        save(R.id.manual_group_start_RL);
        assertEquals("7b0301003c", hex(btt.lastWrite("FCEB")));
        assertEquals("71010a", hex(btt.value("FCE1")));
        save(R.id.manual_group_stop_RL);
        assertEquals("7b0300003c", hex(btt.lastWrite("FCEB")));
        assertEquals("710102", hex(btt.value("FCE1")));
    }

    /** Six hours is the longest manual run: its minutes stay at 0, also once a stop has read the time back. */
    @Test
    public void manualSixHoursHasNoMinutes() {
        open();
        tap(top(R.id.schedule_fragment_manual_RL));
        pick(R.id.manual_group_time_picker_hour_LV, 6);
        save(R.id.manual_group_start_RL);
        // 0x0168 is 360, six hours counted in minutes.
        assertEquals("6903010168", hex(btt.lastWrite("FCD9")));
        save(R.id.manual_group_stop_RL);
        // drag, not pick, since the minute wheel is not expected to reach 30 here; the next start
        // must still send 360.
        drag(R.id.manual_group_time_picker_LV, 30);
        save(R.id.manual_group_start_RL);
        assertEquals("6903010168", hex(btt.lastWrite("FCD9")));
    }

    /** The list marks start times that clash and says which to change; start 2 Off clears it. */
    @Test
    public void timerStartTimeConflicts() {
        open();
        clickText("Start Time 2");
        pick(R.id.am_pm_type_with_off_time_picker_hour_LV, 4);
        save(R.id.am_pm_type_with_off_Btn);
        // Start Time 2 at hour index 4 is 5:00, written 0x05 0x00, and a dialog asks for the
        // earliest time in Start Time 1.
        wrote("FCD5", "65020500");
        assertNotNull(screenText(), findText("Enter the earliest start time in Start Time 1."));
        clickText("OK");
        // The conflict icon sits in the same row as the title, so it is found through the title's
        // parent.
        View mark = ((View) findText("Start Time 2").getParent()).findViewById(R.id.schedule_fragment_item_conflict_IV);
        assertTrue(mark.isShown());
        clickText("Start Time 2");
        pick(R.id.am_pm_type_with_off_time_picker_hour_LV, 5);
        pick(R.id.am_pm_type_with_off_time_picker_minute_LV, 5);
        save(R.id.am_pm_type_with_off_Btn);
        // 6:05 is written 0x06 0x05; the new dialog text begins with a line break, which findText
        // must match.
        wrote("FCD5", "65020605");
        assertNotNull(screenText(), findText("\nRun time conflict: please adjust Run Time or Start Time 2."));
        clickText("OK");
        clickText("Start Time 2");
        // Turning Start Time 2 Off removes the conflict, so the mark hides.
        save(R.id.am_pm_type_with_off_off_RL);
        assertEquals("Off", row("Start Time 2"));
        mark = ((View) findText("Start Time 2").getParent()).findViewById(R.id.schedule_fragment_item_conflict_IV);
        assertTrue(!mark.isShown());
    }

    /** A run that goes past midnight into a day without watering marks its start time as soon as the page opens. */
    @Test
    public void overnightRunMarkedOnOpening() {
        // Set before open() so the app reads them on connecting: start at 23:00 and a 120-minute
        // run, which ends at 1:00 the next day.
        btt.set("FCD4", new byte[]{0x64, 2, 23, 0});
        btt.set("FCD2", new byte[]{0x62, 2, 0, 120});
        open();
        assertEquals("11 : 00 PM", row("Start Time 1"));
        assertEquals("2 hours ", row("Run Time"));
        assertTrue(((View) findText("Start Time 1").getParent()).findViewById(R.id.schedule_fragment_item_conflict_IV).isShown());
    }

    /** In 24-hour mode every picker opens at the hour the device holds, 0:00, 11:00, 12:00 and 23:00 too. */
    @Test
    public void hourPickersIn24HourMode() {
        // With the 24-hour setting the hour wheels list 0 to 23, so the selected index equals the
        // hour, as opensAt checks.
        android.provider.Settings.System.putString(activity.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        btt.set("FCD4", new byte[]{0x64, 2, 11, 0});
        btt.set("FCD5", new byte[]{0x65, 2, 23, 0});
        // Cycling start 1 at 0:30 checks the first wheel item.
        btt.set("FCE2", new byte[]{0x72, 2, 0, 30});
        btt.set("FCE3", new byte[]{0x73, 2, 12, 0});
        btt.set("FCE4", new byte[]{0x74, 2, 13, 0});
        btt.set("FCE5", new byte[]{0x75, 2, 23, 0});
        open();
        assertEquals("11 : 00", row("Start Time 1"));
        assertEquals("23 : 00", row("Start Time 2"));
        opensAt("Start Time 1", R.id.am_pm_type_without_off_time_picker_hour_LV, 11, R.id.am_pm_type_without_off_go_back_IV);
        opensAt("Start Time 2", R.id.am_pm_type_with_off_time_picker_hour_LV, 23, R.id.am_pm_type_with_off_go_back_IV);
        toCycling();
        opensAt("Start Time 1", R.id.am_pm_type_without_off_time_picker_hour_LV, 0, R.id.am_pm_type_without_off_go_back_IV);
        opensAt("End Time 1", R.id.am_pm_type_without_off_time_picker_hour_LV, 12, R.id.am_pm_type_without_off_go_back_IV);
        opensAt("Start Time 2", R.id.am_pm_type_with_off_time_picker_hour_LV, 13, R.id.am_pm_type_with_off_go_back_IV);
        opensAt("End Time 2", R.id.am_pm_type_with_off_time_picker_hour_LV, 23, R.id.am_pm_type_with_off_go_back_IV);
        clickText("Start Time 1");
        // Hour 14 with the held minute 30 is written 0x0e 0x1e; the second save passes End Time 1
        // through unchanged at 12:00.
        pick(R.id.am_pm_type_without_off_time_picker_hour_LV, 14);
        save(R.id.am_pm_type_without_off_Btn);
        save(R.id.am_pm_type_without_off_Btn);
        wrote("FCE2", "72020e1e");
        wrote("FCE3", "73020c00");
    }

    private void opensAt(String row, int wheel, int hour, int back) {
        clickText(row);
        // Compared as strings so the message shows the row and both numbers.
        assertEquals(row, String.valueOf(hour), String.valueOf(((LoopView) top(wheel)).getSelectedItem()));
        top(back).performClick();
        tap(top(back));
    }
}
