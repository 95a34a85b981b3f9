package com.zenratra.expenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The user's own stored reminders: schedule arms one alarm per key, and this receiver shows it when
 * it fires. It bypasses AlarmReceiver.onReceive, so the daily "last" check never holds it back.
 */
public class Reminders extends BroadcastReceiver {

    static void schedule(Context c, String key, String title, String body, long at) {
        Scheduler.setAlarm(c, new Intent(c, Reminders.class)
                .putExtra("key", key).putExtra("title", title).putExtra("body", body), key, at);
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        AlarmReceiver.notifyUser(ctx, i.getStringExtra("key"), "reminder",
                i.getStringExtra("title"), i.getStringExtra("body"), null);
    }
}
