/*
 * Handles each scheduled alarm broadcast by checking its "id" and "kind" extras against the stored
 * "cfg" JSON in Scheduler.prefs, and posts a notification through notifyUser only if that kind's
 * conditions hold. Whatever happens, the finally block calls Scheduler.rescheduleAll, so the next
 * alarms are armed again even after an early return or an exception. "gam" alarms post only while
 * cfg still lists a matching entry. "summary" posts at most once per month, "backup" only after 13
 * days without a backup, and any other kind only if "last" differs from Scheduler.today().
 */
package com.zenratra.expenses;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the scheduled alarms. Shows a notification for daily
 * expense logging, the Gam3iya reminder, the month summary or the
 * backup reminder, then re-arms all alarms.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String id = intent.getStringExtra("id");
            String kind = intent.getStringExtra("kind");
            // Without both extras nothing can be posted, but the finally block still re-arms the
            // alarms.
            if (id == null || kind == null) {
                return;
            }

            SharedPreferences p = Scheduler.prefs(ctx);
            String cfgStr = p.getString("cfg", null);

            if (kind.equals("gam")) {
                // An alarm is kept only if some cfg "gam" entry builds the key "gam:<id>:<month>"
                // equal to the alarm id, so alarms for entries that were removed or changed since
                // scheduling stay silent.
                boolean found = false;
                if (cfgStr != null) {
                    JSONArray gams = new JSONObject(cfgStr).optJSONArray("gam");
                    for (int i = 0; gams != null && i < gams.length(); i++) {
                        JSONObject g = gams.getJSONObject(i);
                        String gamKey = "gam:" + g.optString("id") + ":" + g.optString("month");
                        if (id.equals(gamKey)) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    return;
                }
                notifyUser(ctx, id, kind, intent.getStringExtra("title"), intent.getStringExtra("body"), intent.getStringExtra("route"));
                return;
            }

            if (kind.equals("summary")) {
                JSONObject sm = cfgStr != null ? new JSONObject(cfgStr).optJSONObject("summary") : null;
                if (sm == null || !sm.optBoolean("on")) {
                    return;
                }
                String title = sm.optString("title");
                String body = sm.optString("body");
                // Drops a summary alarm whose id names a month other than the configured one, and
                // one whose body is empty.
                if (!id.equals("summary:" + sm.optString("month")) || body.length() <= 0) return;
                // "sm_fired" holds the last month already summarized; when it equals the
                // configured month, repeat alarms are ignored. It is written only after notifyUser
                // succeeds.
                if (sm.optString("month").equals(Scheduler.prefs(ctx).getString("sm_fired", ""))) return;
                notifyUser(ctx, id, kind, title, body, "reports");
                Scheduler.prefs(ctx).edit().putString("sm_fired", sm.optString("month")).apply();
                return;
            }

            if (kind.equals("backup")) {
                JSONObject bk = cfgStr != null ? new JSONObject(cfgStr).optJSONObject("backup") : null;
                if (bk == null || !bk.optBoolean("on")) {
                    return;
                }
                long last = bk.optLong("last");
                long now = System.currentTimeMillis();
                // 13 days is 1,123,200,000 ms. If the last backup is younger than that, nothing is
                // shown. A "last" of zero or missing means no backup was ever made.
                if (last > 0 && now - last < 13 * DateUtils.DAY_IN_MILLIS) {
                    return;
                }
                // In "bodyDays", "%d" becomes the whole days since the last backup, in
                // Arabic-Indic digits; 20 days gives arDigits(20).
                String body = last <= 0
                        ? bk.optString("bodyNever")
                        : bk.optString("bodyDays").replace("%d", arDigits((now - last) / DateUtils.DAY_IN_MILLIS));
                notifyUser(ctx, id, kind, bk.optString("title"), body, "about");
                // Records when the reminder was posted. This method never reads the value back.
                Scheduler.prefs(ctx).edit().putLong("bk_fired", now).apply();
                return;
            }

            // Every remaining kind is skipped when the stored "last" value equals
            // Scheduler.today().
            if (Scheduler.today().equals(Scheduler.prefs(ctx).getString("last", ""))) {
                return;
            }
            notifyUser(ctx, id, kind, intent.getStringExtra("title"), intent.getStringExtra("body"), intent.getStringExtra("route"));
        } catch (Exception e) {
            // Errors such as malformed cfg JSON are swallowed so the receiver never crashes.
            return;
        } finally {
            // Runs on every path, including each early return above.
            Scheduler.rescheduleAll(ctx);
        }
    }

    /** Western digits -> Arabic-Indic. */
    static String arDigits(long n) {
        // Each decimal digit is shifted from '0' to U+0660, so 13 becomes U+0661 U+0663.
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(n).toCharArray()) {
            out.append((char) (c - '0' + '\u0660'));
        }
        return out.toString();
    }

    static void notifyUser(Context ctx, String id, String kind, String title, String body, String route) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        boolean gam = kind.equals("gam");
        boolean bak = kind.equals("backup");
        boolean sum = kind.equals("summary");
        // The kind picks the channel id, its name and its importance: "gam" is high, "backup" low,
        // all others default.
        String ch = gam ? "gam3iya_daily" : (bak ? "backup_reminder" : (sum ? "month_summary" : "expenses_daily"));
        // Channels exist only from API 26. The channel is created on every post with the same id
        // per kind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    ch,
                    gam ? "\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0633\u062a\u0644\u0627\u0645 \u0627\u0644\u062c\u0645\u0639\u064a\u0627\u062a" : (bak ? "\u062a\u0630\u0643\u064a\u0631 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629" : (sum ? "\u0645\u0644\u062e\u0635 \u0646\u0647\u0627\u064a\u0629 \u0627\u0644\u0634\u0647\u0631" : "\u062a\u0630\u0643\u064a\u0631 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0635\u0627\u0631\u064a\u0641")),
                    gam ? NotificationManager.IMPORTANCE_HIGH : (bak ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT)));
        }
        Intent open = new Intent(ctx, MainActivity.class);
        // A null route falls back to "months" for MainActivity.
        open.putExtra("route", route != null ? route : "months");
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // id.hashCode() serves as both the request code and the notification id. A repeat of the
        // same alarm id replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes the
        // route extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, ch)
                : new Notification.Builder(ctx);
        // Null title or body are shown as empty strings. BigTextStyle shows the full body when the
        // notification is expanded.
        b.setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(title != null ? title : "")
                .setContentText(body != null ? body : "")
                .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(id.hashCode(), b.build());
    }
}
