/*
 * Opens MainActivity with chosen intents and checks its route label, the alarms and widget refresh
 * done in onCreate, the capture switch with its settings prompt, and notification taps. Fixtures
 * supplies cfg, armed alarms and started intents.
 */
package com.zenratra.expenses;

import static com.zenratra.expenses.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open(Intent intent) {
        // setup runs onCreate through resume, so rescheduling and the widget refresh are done on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsRouteArmsAlarmsAndRefreshesWidget() {
        // cfg and widget data are stored before opening, since onCreate is where they are read;
        // the widget key is this month.
        cfg("{\"daily\":{\"on\":true,\"hour\":21,\"minute\":0}}");
        int w = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget);
        app().getSharedPreferences(WidgetProvider.PREFS, 0).edit()
                .putString("data", "{\"key\":\"" + Scheduler.today().substring(0, 7) + "\",\"value\":\"75\"}").commit();

        MainActivity a = open(new Intent(Intent.ACTION_MAIN));
        assertNotNull(a.getActionBar());
        // With no "route" extra, the label falls back to "months".
        assertEquals("months", ((TextView) a.findViewById(R.id.route)).getText().toString());
        assertNotNull(alarm("daily"));
        TextView value = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(w).findViewById(R.id.w_value);
        assertEquals("75", value.getText().toString());
    }

    @Test
    public void captureSwitchTurnsCaptureOnAndAsksForAccessOnlyWhenMissing() {
        Switch s = open(new Intent()).findViewById(R.id.capture);
        started(); // the notification permission request
        assertFalse(s.isChecked());
        // Turning on without listener access stores "on" and opens the listener settings.
        s.performClick();
        assertTrue(BankNotifService.userOn(app()));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());

        s.performClick();
        assertFalse(BankNotifService.userOn(app()));
        // Naming this package's service in the secure setting is what listenerGranted is expected
        // to accept.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + BankNotifService.class.getName());
        assertTrue(BankNotifService.listenerGranted(app()));
        s.performClick();
        // With access granted, switching on starts nothing.
        assertNull(started());
        // A fresh activity reads the stored "on", so its switch starts checked.
        assertTrue(open(new Intent()).<Switch>findViewById(R.id.capture).isChecked());
    }

    @Test
    public void tappingANotificationOpensItsRoute() throws Exception {
        AlarmReceiver.notifyUser(app(), "daily", "daily", "Log", "Spent?", "quickadd");
        // Sends the notification's tap intent as a tap would.
        posted().get(0).contentIntent.send();
        Intent tap = started();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("quickadd", ((TextView) open(tap).findViewById(R.id.route)).getText().toString());
    }
}
