package com.gardevo.btt;

import android.content.Context;
import android.os.Bundle;

import com.gardevo.btt.BLEService.BLEDevice;
import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Adapter.BTT2ScheduleListAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.CalendarRecyclerViewAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Calendar.CalendarWeekRecyclerViewAdapter;
import com.gardevo.btt.ScheduleTAB.BTT2Schedule.Model.BTT2ScheduleModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The BTT2 rules the schedule page rests on, at fixed dates. */
@RunWith(RobolectricTestRunner.class)
public class Btt2RulesTest {

    private static Date at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTime();
    }

    /** Zone 1's next run on a Timer program with this water-days block, starts 06:00 and 12:00, from a given moment. */
    private static Date next(String days, Date from) {
        BLEDevice d = BLEDevice.init("c0:ff:ee:00:00:09", "x", 2, 2);
        Bundle b = d.getBtt2Settings().all_settings;
        b.putString("KEY_ZONE1_R1", "01");
        b.putString("KEY_ZONE1_R2", "01");
        b.putString("KEY_ZONE1_TIMER_HEX_STR", days);
        b.putString("KEY_ZONE1_TIMER_ST1", "060000");
        b.putString("KEY_ZONE1_TIMER_ST2", "0c0000");
        b.putString("KEY_ZONE1_TIMER_ST3", "ffffff");
        b.putString("KEY_ZONE1_TIMER_ST4", "ffffff");
        b.putString("KEY_ZONE1_TIMER_RT", "000a00");
        return BTT2ScheduleModel.loadNextRun(d, 0, from).getStartTime();
    }

    @Test
    public void nextRun() {
        // only Wednesday, after its last start (Wed 11 March 2026, 13:00): the next Wednesday
        assertEquals(at(2026, 3, 18, 6), next("0104000000", at(2026, 3, 11, 13)));
        // no weekday: no next run (the month calendar walks runs until one is later)
        assertNull(next("0100000000", at(2026, 3, 11, 13)));
        // odd days, from an even day at 10:00: the next day's first start, not today's time of day
        assertEquals(at(2026, 3, 11, 6), next("0800000000", at(2026, 3, 10, 10)));
    }

    /** November 2025 (Saturday the 1st to Sunday the 30th) takes five Monday-first weeks, in a locale whose weeks start on Sunday too. */
    @Test
    public void calendarWeeksStartOnMonday() {
        Context c = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.US);
        BLEDevice d = BLEDevice.init("c0:ff:ee:00:00:09", "x", 2, 2);
        assertEquals(5, new CalendarRecyclerViewAdapter(c, BTT2ScheduleListAdapter.WEEK_TYPE, at(2025, 11, 1, 0), d, new HashMap<>(), new HashMap<>(), 0).getItemCount());
        assertEquals(5, new CalendarWeekRecyclerViewAdapter(c, BTT2ScheduleListAdapter.MONTH_TYPE, at(2025, 11, 1, 0), 10, new HashMap<>(), new HashMap<>(), 0, 2).getItemCount());
    }

    @Test
    public void monthHistoryFromTheFirst() {
        Context c = RuntimeEnvironment.getApplication();
        DBHandler.Instance().addHistoryData(c, "c0:ff:ee:00:00:09", 0, at(2026, 3, 3, 8).getTime(), 600);
        DBHandler.Instance().addHistoryData(c, "c0:ff:ee:00:00:09", 0, at(2026, 4, 1, 8).getTime(), 600);
        assertEquals(1, DBHandler.Instance().getHistoryDataByMonth(c, "c0:ff:ee:00:00:09", 0, at(2026, 3, 20, 9)).size());
    }
}
