/*
 * Drives the BTT2 schedule screen through the activity and the btt2 device object, then checks
 * both what the screen shows and which bytes the app writes to the device's characteristics.
 * Values the device should report are set with btt2.set before connect, or afterwards to act as a
 * later notification. The helpers find views on whichever page or dialog is on top, tap list rows,
 * spinners and time wheels, and turn written bytes into lowercase hex for comparison with expected
 * strings. Steps are separated by idle calls, and several checks depend on those waits: a
 * three-second run reads as running after 1.5 s and as stopped after 3 s more.
 */
package com.gardevo.btt;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEConstants;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.loopview.LoopView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.BttDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A tall screen lets the ListView lay out more rows as child views, and row(), rows() and item()
 * can only reach rows that are laid out.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class Btt2ScheduleTest extends AppTest {

    /**
     * Each int is cast to a byte, keeping its low eight bits, so 0xff and 255 both give the byte
     * -1.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        // Values above 255 wrap instead of failing, so the expected arrays must stay in 0 to 255.
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * Byte values fed to %02x print as unsigned, so -1 gives "ff" and every byte gives exactly two
     * lowercase digits; expected strings are therefore written in lowercase.
     */
    private static String hex(byte[] v) {
        StringBuilder s = new StringBuilder();
        for (byte x : v) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String s(int id) {
        // Reads strings from the app's resources, so assertions follow the current locale's text.
        return activity.getString(id);
    }

    /**
     * ListView keeps children only for visible rows, so the adapter position is turned into a
     * child index; a row that is scrolled off gives null and the caller then throws.
     */
    private View row(int position) {
        ListView lv = activity.findViewById(R.id.btt2_schedule_list);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Counts writes to one characteristic whose bytes match exactly, in any order; in
     * historyDownload it counts the 13-zero-byte acknowledgements sent per stored record.
     */
    private int count(String uuid, byte[] bytes) {
        int n = 0;
        for (BttDevice.Write w : btt2.writes) if (w.uuid.equals(uuid) && Arrays.equals(w.bytes, bytes)) n++;
        return n;
    }

    /** The shown view with this id (and text, if given) on the page on top (or the newest dialog), or null. */
    private View find(int id, String text) {
        // More than one root means a dialog or popup sits above the activity, and only that newest
        // root is searched.
        List<View> rs = roots();
        if (rs.size() > 1) return find(rs.get(rs.size() - 1), id, text);
        List<Fragment> fs = activity.getSupportFragmentManager().getFragments();
        // Fragments are scanned from the newest, and only the first visible one is searched, so a
        // view on a page underneath is never found.
        for (int i = fs.size() - 1; i >= 0; i--) if (fs.get(i).isVisible()) return find(fs.get(i).getView(), id, text);
        return null;
    }

    private void press(int id) {
        // Throws if the view is not shown, which makes a missing button fail the test at the tap
        // itself.
        find(id, null).performClick();
        idle(700);
    }

    /**
     * Taps the card's more button to open that zone's program page, where rows() and
     * schedule_station_lv apply.
     */
    private void station(int zone) {
        tap(row(zone).findViewById(R.id.btn_card_more));
        idle(1000);
    }

    /** Subtitles of the shown rows of the zone page's list. */
    private String rows() {
        // Only laid-out rows are read, so the string covers the rows visible on the tall screen.
        ListView lv = (ListView) find(R.id.schedule_station_lv, null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.schedule_fragment_item_subtitle_TV);
            TextView c = lv.getChildAt(i).findViewById(R.id.copy_tv);
            // Rows with neither a subtitle nor a copy label add an empty field, which is why
            // expected strings begin "|" and show "||" around the section rows; for example the
            // Timer page reads "|Mon Wed Fri ||6:00 AM|Off|Off|Off||10 min|...".
            sb.append(t != null ? t.getText() : c != null ? c.getText() : "").append('|');
        }
        return sb.toString();
    }

    /** Saves the time page with these wheel positions (-1 leaves a wheel as it opened). */
    private void setTime(int hour, int minute, int second, int ampm) {
        // Hour wheel positions count from one o'clock: in timerTimes position 1 with the PM wheel
        // at 1 is written as 0e1e00, that is 14:30, and in cyclingTimes position 7 gives 0x14,
        // that is 20:00.
        if (hour >= 0) wheel(R.id.set_time_picker_hour_lv, hour);
        if (minute >= 0) wheel(R.id.set_time_picker_minute_lv, minute);
        if (second >= 0) wheel(R.id.set_time_picker_second_lv, second);
        if (ampm >= 0) wheel(R.id.set_time_picker_am_pm_lv, ampm);
        // Saving with every wheel untouched writes the values the page opened on, which the tests
        // use to read back what a page was filled with.
        press(R.id.set_time_save_btn_iv);
        idle(1000);
    }

    private static View find(View v, int id, String text) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return null;
        // When text is given the matching view is cast to TextView, so a text search only suits
        // ids of text views.
        if (v.getId() == id && (text == null || text.contentEquals(((TextView) v).getText()))) return v;
        // The search is depth-first in child order and returns the first match, so a repeated id
        // such as a calendar day label gives its first shown copy.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id, text);
                if (f != null) return f;
            }
        return null;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) find(spinnerId, null)).setSelection(position);
        idle(500);
    }

    /** Whether the month grid marks this day of the shown month as a watering day. */
    private boolean marked(int day) {
        // The day label and its mark are looked up as siblings under one parent cell; a day that
        // is not shown in the grid makes the call throw.
        return ((View) find(R.id.week_date_tv, "" + day).getParent()).findViewById(R.id.content_image).isShown();
    }

    /**
     * Moves the wheel only; nothing is saved until the page's own button is pressed.
     */
    private void wheel(int id, int position) {
        ((LoopView) find(id, null)).setCurrentPosition(position);
    }

    /** Taps a row of the shown list with this id, as a user would. */
    private void item(int listId, int position) {
        ListView lv = (ListView) find(listId, null);
        // performItemClick passes the position as the row id as well, and fires the list's item
        // listener the way a tap on that row would.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        idle(500);
    }

    private boolean running(int zone) {
        // A zone counts as running while its card's play bar is shown.
        return row(zone).findViewById(R.id.play_bar_rl).isShown();
    }

    /** J18: names, Last Ran / Next Run, on/off, photo; today's total counts cycling seconds, "ff" days read as not set. */
    @Test
    public void zoneCards() {
        // Set before connect so the app reads these values on connecting; the title "30 min"
        // checks today's total.
        btt2.set("FF83", b(1, 0, 1, 2, 0, 1, 1, 0, 0, 0, 0, 0));
        btt2.set("FF8B", b(1, 0xff, 0x2a, 0, 0, 0, 1, 0x7f, 0, 0, 0, 0, 5, 0, 0, 0, 0));
        connect(btt2);
        assertEquals("30 min", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals(String.format(s(R.string.Zone), "1"), rowText(0, R.id.card_name_tv));
        assertEquals(String.format(s(R.string.Zone), "2"), rowText(1, R.id.card_name_tv));
        assertEquals(s(R.string.Last_Ran), rowText(0, R.id.card_description1));
        // Matched as a pattern because the date part of the Next Run text depends on the day the
        // test runs.
        assertTrue(rowText(0, R.id.card_description2), rowText(0, R.id.card_description2).matches(s(R.string.Next_Run) + ".*5:00 AM, 5 min"));
        assertEquals(s(R.string.Next_Run), rowText(1, R.id.card_description2));
        int blue = activity.getResources().getColor(R.color.btn_blue_background);
        assertEquals(blue, ((ColorDrawable) row(1).findViewById(R.id.card_bottom_rl).getBackground()).getColor());
        // A 7 px wide image is stored under the lowercased address, so a width of 7 on the card
        // can only come from that database row.
        Bitmap photo = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        DBHandler.Instance().updateZone2Image(activity, btt2.address.toLowerCase(), png.toByteArray());
        // Leaving the schedule tab and coming back rebuilds the cards, which is when the stored
        // photo is read.
        click(R.id.my_btts_icon_RL);
        click(R.id.schedule_icon_RL);
        idle(3000);
        assertEquals(7, ((BitmapDrawable) ((ImageView) row(1).findViewById(R.id.card_image)).getDrawable()).getBitmap().getWidth());
    }

    /** J19: FF82 bit 7 flags history; FF89 / FF8E records are stored and each acknowledged with 13 zero bytes. */
    @Test
    public void historyDownload() {
        // Calendar.getInstance starts at the current moment, and seconds are not cleared; the
        // "h:mm a" format used below ignores them.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -2);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        btt2.addHistory(0, c.getTime(), 300);
        // After this step c is yesterday at 08:00, the newest record, which the Last Ran text is
        // expected to show.
        c.add(Calendar.DATE, 1);
        btt2.addHistory(0, c.getTime(), 600);
        btt2.addHistory(1, c.getTime(), 90);
        connect(btt2);
        idle(2000);
        assertEquals(0, btt2.historyLeft(0) + btt2.historyLeft(1));
        // Zone 1 has two records and zone 2 one, giving two acknowledgements on FF89 and one on
        // FF8E.
        assertEquals(2, count("FF89", new byte[13]));
        assertEquals(1, count("FF8E", new byte[13]));
        String day = new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(c.getTime());
        // 600 seconds show as "10 min" and 90 seconds as "1 min 30 sec".
        assertTrue(rowText(0, R.id.card_description1), rowText(0, R.id.card_description1).endsWith(day + ", 10 min"));
        assertTrue(rowText(1, R.id.card_description1), rowText(1, R.id.card_description1).endsWith(day + ", 1 min 30 sec"));
    }

    /** J20: week / month view, zone spinner, month picker; a month picked in month view shows as weeks in week view. */
    @Test
    public void calendar() {
        // first is the 1st of the current month at 00:30 for zone 1, prev the 10th of the month
        // before for zone 2, so the month grid's mark on the 10th tells the two zones apart.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 30);
        btt2.addHistory(0, first.getTime(), 600);
        Calendar prev = (Calendar) first.clone();
        prev.add(Calendar.MONTH, -1);
        prev.set(Calendar.DATE, 10);
        btt2.addHistory(1, prev.getTime(), 300);
        connect(btt2);
        click(R.id.selection_month_btn);
        assertEquals(String.format(s(R.string.Zone), "1"), ((TextView) find(R.id.title_subtitle, null)).getText().toString());
        select(R.id.month_selection_sp, 4);
        assertTrue(!marked(10));
        select(R.id.title_spinner, 1);
        assertEquals(String.format(s(R.string.Zone), "2"), ((TextView) find(R.id.title_subtitle, null)).getText().toString());
        assertTrue(marked(10));
        select(R.id.month_selection_sp, 5);
        click(R.id.selection_week_btn);
        assertTrue(find(R.id.week_range_tv, null) != null);
        // "12:30 AM" is the 00:30 time set on first's record.
        assertTrue(find(R.id.start_time_tv, "12:30 AM") != null);
    }

    /** J21: a zone's manual run from its card, its progress from FF8A, Stop; stopping an automatic run. */
    @Test
    public void manualRunFromCard() {
        connect(btt2);
        tap(row(0).findViewById(R.id.card_image));
        wheel(R.id.picker_minutes_LV, 0);
        // Forty seconds appear in the written run time as 000028, since 0x28 is 40.
        wheel(R.id.picker_seconds_LV, 40);
        click(R.id.picker_start_btn);
        idle(3000);
        // Both the FF86 value and the FF83 change are checked, so a manual run must write both
        // characteristics.
        assertEquals("04" + "0115000000" + "017f000000" + "000028" + "000000", hex(btt2.lastWrite("FF86")));
        assertEquals("010001010101010000000000", hex(btt2.lastWrite("FF83")));
        assertTrue(running(0));
        assertTrue(!running(1));
        tap(row(0).findViewById(R.id.card_image));
        clickText(s(R.string.stop));
        idle(1000);
        assertEquals("010001010001010000000000", hex(btt2.lastWrite("FF83")));
        assertTrue(!running(0));
        // A nonzero run report on FF8A after the manual run was stopped makes the card show
        // running again with no write from the app, and the next stop asks for confirmation.
        btt2.set("FF8A", b(1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        idle(500);
        assertTrue(running(0));
        tap(row(0).findViewById(R.id.card_image));
        assertTrue(screenText().contains(String.format(s(R.string.Are_you_sure_you_want_to_stop_Auto_Run), String.format(s(R.string.Zone), "1"))));
        clickText(s(R.string.stop));
        assertEquals("010002010001010000000000", hex(btt2.lastWrite("FF83")));
    }

    /** J22: manual run from the round button: zone and time wheels, Run All, one zone stopped during Run All. */
    @Test
    public void manualRunFromButton() {
        connect(btt2);
        click(R.id.btt2_fab_iv);
        // Position 2 of the zone list opens Zone 2 and position 4 opens Run All, as the titles
        // checked below show.
        item(R.id.zone_selection_lv, 2);
        idle(1000);
        assertEquals(String.format(s(R.string.Zone), "2"), ((TextView) find(R.id.zone_name_tv, null)).getText().toString());
        wheel(R.id.picker_minutes_LV, 0);
        wheel(R.id.picker_seconds_LV, 3);
        click(R.id.bottom_btn_iv);
        assertEquals("04" + "012a000000" + "017f000000" + "000003" + "000000", hex(btt2.lastWrite("FF8B")));
        assertEquals("010001010001010100000000", hex(btt2.lastWrite("FF83")));
        idle(1500);
        assertTrue(running(1));
        // The run is three seconds, so after 1.5 s plus 3 s more it must have ended on its own.
        idle(3000);
        assertTrue(!running(1));
        click(R.id.btt2_fab_iv);
        item(R.id.zone_selection_lv, 4);
        idle(1000);
        assertEquals(s(R.string.Run_All), ((TextView) find(R.id.zone_name_tv, null)).getText().toString());
        wheel(R.id.picker_minutes_LV, 1);
        wheel(R.id.picker_seconds_LV, 0);
        click(R.id.bottom_btn_iv);
        idle(2000);
        assertEquals("010001010101010100010002", hex(btt2.lastWrite("FF83")));
        assertTrue(running(0) && running(1));
        tap(row(1).findViewById(R.id.card_image));
        clickText(s(R.string.stop));
        idle(2000);
        // Stopping one zone from its card during Run All leaves the other zone running.
        assertEquals("010001010101010000010002", hex(btt2.lastWrite("FF83")));
        assertTrue(running(0) && !running(1));
        click(R.id.btt2_fab_iv);
        idle(1000);
        // The round button during a run stops what is left, so zone 1 ends as well.
        assertEquals("010001010001010000010000", hex(btt2.lastWrite("FF83")));
        assertTrue(!running(0));
    }

    /** J22: the zone time page opened while its zone runs reads Stop, ignores run info without a type, and starts the picked time once the run has ended. */
    @Test
    public void zoneTimePageWhileItsZoneRuns() {
        connect(btt2);
        click(R.id.btt2_fab_iv);
        item(R.id.zone_selection_lv, 2);
        idle(1000);
        wheel(R.id.picker_minutes_LV, 0);
        wheel(R.id.picker_seconds_LV, 8);
        click(R.id.bottom_btn_iv);
        idle(1000);
        click(R.id.btt2_fab_iv);
        item(R.id.zone_selection_lv, 2);
        idle(1000);
        TextView button = (TextView) find(R.id.bottom_btn_tv, null);
        assertEquals(s(R.string.stop), button.getText().toString());
        // Zeroed run reports arrive while the zone page is open; the page must not take them as a
        // run, and the button text changes only after the 8-second run has passed.
        btt2.set("FF8A", new byte[16]);
        btt2.set("FF8F", new byte[16]);
        idle(8000);
        assertTrue(!s(R.string.stop).contentEquals(button.getText()));
        click(R.id.bottom_btn_iv);
        assertEquals("04" + "012a000000" + "017f000000" + "000008" + "000000", hex(btt2.lastWrite("FF8B")));
        assertEquals("010001010001010100000000", hex(btt2.lastWrite("FF83")));
    }

    /** J22: taps within the zone page's one-second delay open one time page, none once the page is left; a double back closes one page. */
    @Test
    public void zonePageTapsWithinTheDelay() {
        connect(btt2);
        click(R.id.btt2_fab_iv);
        item(R.id.zone_selection_lv, 1);
        // Both taps fall within the one-second delay, so only the first one, Zone 1, opens a time
        // page.
        item(R.id.zone_selection_lv, 2);
        idle(1000);
        assertEquals(String.format(s(R.string.Zone), "1"), ((TextView) find(R.id.zone_name_tv, null)).getText().toString());
        // performClick with no wait followed by press gives two back taps in quick succession,
        // which must close only one page.
        find(R.id.system_status_title_icon_IV, null).performClick();
        press(R.id.system_status_title_icon_IV);
        assertTrue(find(R.id.zone_selection_lv, null) != null);
        item(R.id.zone_selection_lv, 1);
        find(R.id.system_status_title_icon_IV, null).performClick();
        press(R.id.system_status_title_icon_IV);
        idle(1000);
        // After a row tap and an immediate double back, no time page opens later, and the round
        // button's screen is shown again.
        assertTrue(find(R.id.zone_name_tv, null) == null);
        assertTrue(find(R.id.btt2_fab_iv, null) != null);
    }

    /** J23: a zone's program, Timer or Cycling tab (FF83), each page filled from its read. */
    @Test
    public void timerOrCycling() {
        connect(btt2);
        station(0);
        press(R.id.navigation_cycling_RL);
        idle(1000);
        // Switching to the Cycling tab changes the zone's program type through FF83, and switching
        // back restores the earlier value.
        assertEquals("010001020001010000000000", hex(btt2.lastWrite("FF83")));
        assertEquals("|Every Day||5:00 AM|7:00 AM||Off|Off||5 min|15 min|" + String.format(s(R.string.Copy_Cycling_Schedule_to_Zone), "2") + "||", rows());
        press(R.id.navigation_timer_RL);
        idle(1000);
        assertEquals("010001010001010000000000", hex(btt2.lastWrite("FF83")));
        assertEquals("|Mon Wed Fri ||6:00 AM|Off|Off|Off||10 min|" + String.format(s(R.string.Copy_Timer_Schedule_to_Zone), "2") + "||", rows());
    }

    /** J24: Timer start times (2-4 Off) and run time (FF87), in 12- and 24-hour mode; a wheel opens on the stored hour. */
    @Test
    public void timerTimes() {
        connect(btt2);
        station(0);
        // On the Timer page position 3 is start 1, 4 is start 2, 5 is start 3 and 8 is the run
        // time, matching the rows() layout.
        item(R.id.schedule_station_lv, 4);
        setTime(1, 30, -1, 1);
        assertEquals("0600000e1e00ffffffffffff000a00", hex(btt2.lastWrite("FF87")));
        item(R.id.schedule_station_lv, 5);
        press(R.id.set_time_off_btn_rl);
        idle(1000);
        item(R.id.schedule_station_lv, 4);
        press(R.id.set_time_off_btn_rl);
        idle(1000);
        item(R.id.schedule_station_lv, 8);
        // Hour 0, minute 20 and second 30 give the run time 00141e, since 0x14 is 20 and 0x1e is
        // 30.
        setTime(0, 20, 30, -1);
        item(R.id.schedule_station_lv, 3);
        setTime(-1, -1, -1, -1);
        assertEquals("060000ffffffffffffffffff00141e", hex(btt2.lastWrite("FF87")));
        // The last write must equal the device's stored value, so each save sends the whole FF87
        // program, not only the changed field.
        assertEquals(hex(btt2.value("FF87")), hex(btt2.lastWrite("FF87")));
        assertTrue(rows(), rows().startsWith("|Mon Wed Fri ||6:00 AM|Off|Off|Off||20 min 30 sec|"));
        // Switching the system clock to 24-hour mode and reopening the zone page changes how times
        // are shown and how the hour wheel is read: 18:45 is written as 122d00.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        find(R.id.system_status_title_icon_IV, null).performClick();
        press(R.id.system_status_title_icon_IV);
        station(0);
        item(R.id.schedule_station_lv, 4);
        setTime(18, 45, -1, -1);
        item(R.id.schedule_station_lv, 3);
        setTime(-1, -1, -1, -1);
        assertEquals("060000122d00ffffffffffff00141e", hex(btt2.lastWrite("FF87")));
        assertTrue(rows(), rows().startsWith("|Mon Wed Fri ||06:00|18:45|Off|Off||20 min 30 sec|"));
    }

    /** J24/J25: the time page's back arrow leaves it without writing. */
    @Test
    public void timePageBackArrow() {
        connect(btt2);
        station(0);
        item(R.id.schedule_station_lv, 4);
        // The number of writes is taken before leaving so that any write caused by the back arrow
        // would show up.
        int writes = btt2.writes.size();
        press(R.id.system_status_title_icon_IV);
        assertTrue(find(R.id.set_time_save_btn_iv, null) == null);
        assertTrue(find(R.id.schedule_station_lv, null) != null);
        assertEquals(writes, btt2.writes.size());
    }

    /** J25: Cycling windows (window 2 Off), run and soak time with soak Off (FF88 / FF8D); a window's second page opens on its zone's value. */
    @Test
    public void cyclingTimes() {
        connect(btt2);
        station(0);
        press(R.id.navigation_cycling_RL);
        // On the Cycling page position 6 opens window 2 and position 9 the run time; each window
        // takes two time pages, start and then end.
        item(R.id.schedule_station_lv, 6);
        setTime(7, 0, -1, 1);
        setTime(9, 15, -1, 1);
        // 8:00 PM and 10:15 PM are written as 140000 and 160f00.
        assertEquals("050000070000140000160f00000500000f00", hex(btt2.lastWrite("FF88")));
        assertTrue(rows(), rows().startsWith("|Every Day||5:00 AM|7:00 AM||8:00 PM|10:15 PM||5 min|15 min|"));
        item(R.id.schedule_station_lv, 6);
        press(R.id.set_time_off_btn_rl);
        idle(1000);
        item(R.id.schedule_station_lv, 9);
        setTime(0, 7, 30, -1);
        // The second page after the run time is the soak time, and Off writes it as ffffff.
        press(R.id.set_time_off_btn_rl);
        idle(1000);
        assertEquals("050000070000ffffffffffff00071effffff", hex(btt2.lastWrite("FF88")));
        assertTrue(rows(), rows().startsWith("|Every Day||5:00 AM|7:00 AM||Off|Off||7 min 30 sec|Off|"));
        press(R.id.system_status_title_icon_IV);
        station(1);
        press(R.id.navigation_cycling_RL);
        // Zone 2's window is saved twice unchanged, so FF8D must carry zone 2's own window times,
        // showing that the second page opened on zone 2's value.
        item(R.id.schedule_station_lv, 3);
        setTime(-1, -1, -1, -1);
        setTime(-1, -1, -1, -1);
        assertEquals("140000160000ffffffffffff000500000f00", hex(btt2.lastWrite("FF8D")));
    }

    /** J26: copy a zone's Timer or Cycling program to the other zone; the target zone is read back. */
    @Test
    public void copyToOtherZone() {
        connect(btt2);
        station(0);
        item(R.id.schedule_station_lv, 9);
        clickText(s(R.string.yes));
        idle(1000);
        // After copying, zone 2's Timer characteristic FF8C receives exactly zone 1's stored FF87
        // value.
        assertEquals(hex(btt2.value("FF87")), hex(btt2.lastWrite("FF8C")));
        press(R.id.navigation_cycling_RL);
        idle(1500);
        item(R.id.schedule_station_lv, 11);
        assertTrue(screenText().contains(String.format(s(R.string.Copy_Cycling_Schedule_to_Zone), "2")));
        clickText(s(R.string.yes));
        idle(1000);
        assertEquals(hex(btt2.value("FF88")), hex(btt2.lastWrite("FF8D")));
        press(R.id.navigation_timer_RL);
        press(R.id.system_status_title_icon_IV);
        idle(1000);
        // Zone 2's card reflects the copied program only after the target zone is read back.
        assertTrue(rowText(1, R.id.card_description2), rowText(1, R.id.card_description2).endsWith("6:00 AM, 10 min"));
    }

    /** J27: water days by weekday, then odd/even (FF86), shown on the zone page. */
    @Test
    public void waterDays() {
        connect(btt2);
        station(0);
        item(R.id.schedule_station_lv, 1);
        // Position 2 toggles one weekday in the list, adding Tue to Mon Wed Fri after saving.
        item(R.id.water_days_lv, 2);
        press(R.id.save_btn_iv);
        idle(1000);
        assertEquals("01" + "0117000000" + "017f000000" + "000a00" + "000000", hex(btt2.lastWrite("FF86")));
        assertTrue(rows(), rows().startsWith("|Mon Tue Wed Fri |"));
        item(R.id.schedule_station_lv, 1);
        // Switching to odd/even alone writes FF86, before any day is picked.
        press(R.id.water_days_odd_even_rl);
        idle(1000);
        assertEquals("01" + "0817000000" + "017f000000" + "000a00" + "000000", hex(btt2.lastWrite("FF86")));
        item(R.id.water_days_lv, 2);
        press(R.id.save_btn_iv);
        idle(1000);
        assertEquals("01" + "0817000001" + "017f000000" + "000a00" + "000000", hex(btt2.lastWrite("FF86")));
        // After Even is picked the page shows the Even label instead of weekdays.
        assertTrue(rows(), rows().startsWith("|" + s(R.string.Even) + "|"));
    }

    /** J28: interval: water every N days, then days until the next watering (FF86), and the next run it gives. */
    @Test
    public void interval() {
        connect(btt2);
        station(0);
        item(R.id.schedule_station_lv, 1);
        press(R.id.water_days_interval_rl);
        idle(1000);
        assertEquals("01" + "0215000000" + "017f000000" + "000a00" + "000000", hex(btt2.lastWrite("FF86")));
        item(R.id.water_days_lv, 1);
        // Wheel position 2 means every 3 days, shown as "3" on the zone page, and position 1 on
        // the next wheel means one day until watering.
        wheel(R.id.interval_water_every_LV, 2);
        press(R.id.interval_pickview_Btn);
        wheel(R.id.interval_next_water_LV, 1);
        press(R.id.interval_pickview_Btn);
        idle(1000);
        assertEquals("01" + "0415030100" + "017f000000" + "000a00" + "000000", hex(btt2.lastWrite("FF86")));
        press(R.id.system_status_title_icon_IV);
        assertTrue(rows(), rows().startsWith("|3|"));
        press(R.id.system_status_title_icon_IV);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        String day = new SimpleDateFormat("MMM d", Locale.US).format(c.getTime());
        // One day until watering puts the next run tomorrow at the 6:00 AM start.
        assertTrue(rowText(0, R.id.card_description2), rowText(0, R.id.card_description2).endsWith(day + ", 6:00 AM, 10 min"));
    }

    /** J29: another device chosen from the status bar opens offline from the database; its edit is kept and offered on the next connect. */
    @Test
    public void otherDeviceOffline() {
        BttDevice other = new BttDevice(2, "C0:FF:EE:00:00:03", BLEConstants.filterNames[1] + " 20003", "0000", "FW 2.1.0", 80).attach();
        // FF87 gives a first start of 5:30 and a 10-minute run time for the second device.
        other.set("FF87", b(5, 30, 0, 255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 10, 0));
        // The other device is connected once first so that its settings are stored in the database
        // before it goes out of range.
        connect(other);
        connect(btt2);
        other.goOutOfRange();
        click(R.id.system_status_device_RL);
        clickText(other.name);
        assertEquals(other.name, ((TextView) find(R.id.system_status_device_name_TV, null)).getText().toString());
        // No round button means the page was opened offline, with no manual run.
        assertTrue(find(R.id.btt2_fab_iv, null) == null);
        assertTrue(rowText(0, R.id.card_description2), rowText(0, R.id.card_description2).endsWith("5:30 AM, 10 min"));
        station(0);
        item(R.id.schedule_station_lv, 4);
        setTime(1, 30, -1, 1);
        assertTrue(rows(), rows().startsWith("|Mon Wed Fri ||5:30 AM|2:30 PM|Off|"));
        press(R.id.system_status_title_icon_IV);
        // Neither device receives an FF87 write while offline; the edit is kept only in the
        // database.
        assertTrue(other.lastWrite("FF87") == null && btt2.lastWrite("FF87") == null);
        other.comeBackInRange();
        click(R.id.my_btts_icon_RL);
        String scanning = s(R.string.scanning);
        // Each wait polls up to 100 times so a slow scan fails the test instead of hanging it.
        for (int i = 0; i < 100 && findText(scanning) != null; i++) idle(100);
        click(R.id.my_btts_scan_Btn_IV);
        other.advertise();
        for (int i = 0; i < 100 && findText(scanning) != null; i++) idle(100);
        clickText(other.name);
        for (int i = 0; i < 100 && findText("Offline Setting?") == null; i++) idle(250);
        clickText(s(R.string.yes));
        idle(2000);
        // On reconnecting, the offered edit is sent: 5:30 as 051e00 and the new 2:30 PM start as
        // 0e1e00.
        assertEquals("051e000e1e00ffffffffffff000a00", hex(other.lastWrite("FF87")));
    }
}
