package com.zenratra.expenses;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** What the tests share: the app, its stored cfg, its armed alarms and its posted notifications. */
class Fixtures {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void cfg(String json) { Scheduler.prefs(app()).edit().putString("cfg", json).commit(); }

    static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The armed alarm whose broadcast carries this "id" (or Reminders' "key"), else null. */
    static ScheduledAlarm alarm(String id) {
        for (ScheduledAlarm a : alarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (id.equals(i.getStringExtra("id")) || id.equals(i.getStringExtra("key"))) return a;
        }
        return null;
    }

    /** Sends the alarm's broadcast as AlarmManager does, and lets the receiver run. */
    static void fire(String id) throws Exception {
        alarm(id).operation.send();
        shadowOf(getMainLooper()).idle();
    }

    static NotificationManager nm() { return app().getSystemService(NotificationManager.class); }

    static List<Notification> posted() { return shadowOf(nm()).getAllNotifications(); }

    /** Sends a broadcast to whichever manifest receivers take it. */
    static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    /** The activity that the last tap or start asked for. */
    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }
}
