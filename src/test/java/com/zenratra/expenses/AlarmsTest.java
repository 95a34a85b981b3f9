/*
 * Arms alarms from a cfg JSON written into prefs, fires their broadcasts through Fixtures and
 * checks the notifications that result, with their channel, text and tap route. Posted
 * notifications are cleared before a repeat firing, so an empty list means that firing posted
 * nothing.
 */
package com.zenratra.expenses;

import static com.zenratra.expenses.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    static final long DAY = 86400000L;
    /**
     * Read once per class, so a stored "at" of NOW + DAY can be compared exactly with the armed
     * trigger time.
     */
    static final long NOW = System.currentTimeMillis();

    static String body(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    static String route(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route"); }

    @Test
    public void rescheduleArmsWhatCfgAsksAndSkipsPassedTimes() {
        // Malformed JSON: the constructor throws, rescheduleAll swallows it and arms nothing.
        cfg("{");
        Scheduler.rescheduleAll(app());
        assertTrue(alarms().isEmpty());

        // Of five candidates only daily and g1 arm: g2 and summary have an "at" of 1, long past,
        // and backup is off.
        cfg("{\"daily\":{\"on\":true,\"hour\":21,\"minute\":30},"
                + "\"gam\":[{\"id\":\"g1\",\"month\":\"m\",\"at\":" + (NOW + DAY) + "},{\"id\":\"g2\",\"month\":\"m\",\"at\":1}],"
                + "\"summary\":{\"on\":true,\"month\":\"m\",\"at\":1},\"backup\":{\"on\":false}}");
        Scheduler.rescheduleAll(app());
        assertEquals(2, alarms().size());
        assertEquals(NOW + DAY, alarm("gam:g1:m").getTriggerAtMs());
        Calendar daily = Calendar.getInstance();
        daily.setTimeInMillis(alarm("daily").getTriggerAtMs());
        // next() picks 21:30 today if still ahead, else tomorrow; run at 22:00 that is 23.5 hours
        // on, still inside (NOW, NOW + DAY].
        assertTrue(daily.getTimeInMillis() > NOW && daily.getTimeInMillis() <= NOW + DAY);
        assertEquals(21 * 60 + 30, daily.get(Calendar.HOUR_OF_DAY) * 60 + daily.get(Calendar.MINUTE));
    }

    @Test
    public void dailyReminderPostsUnlessLoggedToday() throws Exception {
        cfg("{\"daily\":{\"on\":true,\"hour\":21,\"minute\":0,\"title\":\"Log\",\"body\":\"Spent?\",\"route\":\"quickadd\"}}");
        Scheduler.rescheduleAll(app());
        fire("daily");
        Notification n = posted().get(0);
        assertEquals("expenses_daily", n.getChannelId());
        assertEquals("Log", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spent?", body(n));
        assertEquals("quickadd", route(n));

        nm().cancelAll();
        // Today's date under "last" marks the day as logged, and the test expects the daily firing
        // to post nothing then.
        Scheduler.prefs(app()).edit().putString("last", Scheduler.today()).commit();
        fire("daily");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void gamReminderPostsOnlyWhileCfgListsIt() throws Exception {
        cfg("{\"gam\":[{\"id\":\"g1\",\"month\":\"m\",\"at\":" + (NOW + DAY) + "}]}");
        Scheduler.rescheduleAll(app());
        fire("gam:g1:m");
        assertEquals("gam3iya_daily", posted().get(0).getChannelId());

        nm().cancelAll();
        // The alarm stays armed, but with g1 gone from cfg its firing is expected to post nothing.
        cfg("{\"gam\":[]}");
        fire("gam:g1:m");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void monthSummaryPostsOnceAMonthAndOpensReports() throws Exception {
        cfg("{\"summary\":{\"on\":true,\"month\":\"m\",\"at\":" + (NOW + DAY) + ",\"body\":\"Sum\"}}");
        Scheduler.rescheduleAll(app());
        fire("summary:m");
        assertEquals("month_summary", posted().get(0).getChannelId());
        // cfg gives no route, yet the tap is expected to open "reports".
        assertEquals("reports", route(posted().get(0)));

        nm().cancelAll();
        fire("summary:m");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void backupReminderWaitsThirteenDaysAndCountsInArabicDigits() throws Exception {
        String backup = "{\"backup\":{\"on\":true,\"bodyNever\":\"never\",\"bodyDays\":\"%d days\",\"last\":";
        cfg(backup + (NOW - 5 * DAY) + "}}");
        Scheduler.rescheduleAll(app());
        fire("backup");
        assertTrue(posted().isEmpty());

        // Twenty days since "last": the "%d days" body is expected to show 20 in Arabic digits.
        // The alarm armed above fires again without re-arming.
        cfg(backup + (NOW - 20 * DAY - 1000) + "}}");
        fire("backup");
        assertEquals("backup_reminder", posted().get(0).getChannelId());
        assertEquals("\u0662\u0660 days", body(posted().get(0)));

        // A "last" of 0 is expected to count as never backed up and use bodyNever.
        cfg(backup + "0}}");
        fire("backup");
        assertEquals("never", body(posted().get(0)));
    }
}
