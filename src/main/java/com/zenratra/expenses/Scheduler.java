package com.zenratra.expenses;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Arms one alarm per reminder that the stored "cfg" JSON asks for. Each alarm is a broadcast to
 * AlarmReceiver, whose request code is the alarm id's hashCode, so arming an id again replaces it.
 */
public class Scheduler {

    static final String PREFS = "app";

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The local date as yyyy-MM-dd, always in Western digits. */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Arms every alarm that cfg asks for; no cfg or a malformed one arms nothing. */
    static void rescheduleAll(Context ctx) {
        try {
            JSONObject cfg = new JSONObject(prefs(ctx).getString("cfg", "{}"));
            long now = System.currentTimeMillis();
            JSONObject d = cfg.optJSONObject("daily");
            if (d != null && d.optBoolean("on")) arm(ctx, "daily", "daily", next(d, now), d);
            JSONArray gams = cfg.optJSONArray("gam");
            for (int i = 0; gams != null && i < gams.length(); i++) {
                JSONObject g = gams.getJSONObject(i);
                // A passed "at" would fire at once, and every alarm re-arms all.
                if (g.optLong("at") > now) {
                    arm(ctx, "gam:" + g.optString("id") + ":" + g.optString("month"), "gam", g.optLong("at"), g);
                }
            }
            JSONObject s = cfg.optJSONObject("summary");
            if (s != null && s.optBoolean("on") && s.optLong("at") > now) {
                arm(ctx, "summary:" + s.optString("month"), "summary", s.optLong("at"), null);
            }
            JSONObject b = cfg.optJSONObject("backup");
            if (b != null && b.optBoolean("on")) arm(ctx, "backup", "backup", next(b, now), null);
        } catch (Exception ignored) { }
    }

    /** The next time of day at o's "hour":"minute", today if still ahead, else tomorrow. */
    private static long next(JSONObject o, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, o.optInt("hour"));
        c.set(Calendar.MINUTE, o.optInt("minute"));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** text, when given, supplies the "title", "body" and "route" extras. */
    private static void arm(Context ctx, String id, String kind, long at, JSONObject text) {
        Intent i = new Intent(ctx, AlarmReceiver.class).putExtra("id", id).putExtra("kind", kind);
        if (text != null) {
            i.putExtra("title", text.optString("title"))
                    .putExtra("body", text.optString("body"))
                    .putExtra("route", text.optString("route", null));
        }
        setAlarm(ctx, i, id, at);
    }

    /** Arms the broadcast i at "at" under id's request code; Reminders arms through it too. */
    static void setAlarm(Context ctx, Intent i, String id, long at) {
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
}
