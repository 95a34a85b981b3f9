package com.zenratra.expenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Re-arms the scheduled alarms and refreshes widgets after a time or
 * timezone change, an app update, or a device reboot. On reboot the
 * stored reminders are also rescheduled, and expired ones removed.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        if (i == null) {
            return;
        }
        String action = i.getAction();
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Scheduler.rescheduleAll(c);
            WidgetProvider.updateAll(c);
            return;
        }
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        Scheduler.rescheduleAll(c);
        WidgetProvider.updateAll(c);
        SharedPreferences rp = c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor pruned = null;
        for (Map.Entry<String, ?> e : rp.getAll().entrySet()) {
            String[] p = String.valueOf(e.getValue()).split("\u0001");
            if (p.length != 3) {
                continue;
            }
            try {
                long at = Long.parseLong(p[2]);
                if (at > now) {
                    Reminders.schedule(c, e.getKey(), p[0], p[1], at);
                } else {
                    if (pruned == null) {
                        pruned = rp.edit();
                    }
                    pruned.remove(e.getKey());
                }
            } catch (Exception ignored) {
            }
        }
        if (pruned != null) {
            pruned.apply();
        }
    }
}
