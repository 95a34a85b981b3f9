package com.zenratra.expenses;

import static com.zenratra.expenses.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BootAndWidgetTest {
    static final long NOW = System.currentTimeMillis();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
    final SharedPreferences widgetPrefs = app().getSharedPreferences(WidgetProvider.PREFS, 0);

    static String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

    @Test
    public void widgetShowsThisMonthOrTheStaleNoticeAndOpensItsRoutes() {
        widgetPrefs.edit().putString("data", "{\"key\":\"" + Scheduler.today().substring(0, 7)
                + "\",\"month\":\"Dec\",\"value\":\"1,250\",\"label\":\"left\",\"neg\":true}").commit();
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        View v = widgets.getViewFor(id);
        assertEquals("1,250", text(v, R.id.w_value));
        assertEquals(0xFFFF9C8F, ((TextView) v.findViewById(R.id.w_value)).getCurrentTextColor());
        assertTrue(text(v, R.id.w_title).endsWith("Dec"));
        assertEquals("left", text(v, R.id.w_label));
        v.findViewById(R.id.w_root).performClick();
        assertEquals("months", started().getStringExtra("route"));
        v.findViewById(R.id.w_add).performClick();
        assertEquals("quickadd", started().getStringExtra("route"));

        widgetPrefs.edit().putString("data", "{\"key\":\"2000-01\",\"value\":\"9\"}").commit();
        WidgetProvider.updateAll(app());
        v = widgets.getViewFor(id);
        assertEquals(app().getString(R.string.w_stale), text(v, R.id.w_label));
        assertEquals("\u2014", text(v, R.id.w_value));
    }

    @Test
    public void timeChangeRearmsAlarmsAndRefreshesWidgets() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        cfg("{\"backup\":{\"on\":true,\"hour\":20,\"minute\":0}}");
        widgetPrefs.edit().putString("data", "{\"key\":\"" + Scheduler.today().substring(0, 7) + "\",\"value\":\"42\"}").commit();
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_DATE_CHANGED));
        assertTrue(alarms().isEmpty());

        broadcast(Intent.ACTION_TIME_CHANGED);
        assertNotNull(alarm("backup"));
        assertEquals("42", text(widgets.getViewFor(id), R.id.w_value));
    }

    @Test
    public void bootReschedulesStoredRemindersWhichThenShow() throws Exception {
        SharedPreferences rp = app().getSharedPreferences("reminders", 0);
        rp.edit().putString("r1", "Rent\u0001Pay it\u0001" + (NOW + 3600000))
                .putString("r2", "Old\u0001Gone\u0001" + (NOW - 1000)).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(NOW + 3600000, alarm("r1").getTriggerAtMs());
        assertNull(alarm("r2"));
        assertFalse(rp.contains("r2"));

        Scheduler.prefs(app()).edit().putString("last", Scheduler.today()).commit();
        fire("r1");
        Notification n = posted().get(0);
        assertEquals("Rent", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pay it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
