/*
 * Renders the home-screen widget from a JSON snapshot stored under "data" in the "widget"
 * preferences, showing it only when its "key" matches the current month. Both onUpdate and
 * updateAll go through build, which reads the snapshot, picks either live or stale text, and wires
 * two tap targets to MainActivity with a "route" extra. updateAll builds one RemoteViews and
 * reuses it for every placed widget id.
 */
package com.zenratra.expenses;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Home-screen widget: the current month's value (or a stale notice) plus
 * two deep links — tap the card to open the months list, tap + to open Quick
 * add. RemoteViews only updates when told, so the value is pushed from
 * {@link #updateAll}. All PendingIntents are FLAG_IMMUTABLE.
 */
public class WidgetProvider extends AppWidgetProvider {

    static final String PREFS = "widget";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Each widget id gets its own freshly built RemoteViews.
        for (int id : ids) mgr.updateAppWidget(id, build(context));
    }

    /** Re-renders all placed widgets with fresh data. No-op when none exist. */
    public static void updateAll(Context context) {
        // Any failure here is swallowed, so callers never see an exception from a widget refresh.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            if (ids == null || ids.length == 0) return;
            RemoteViews views = build(context);
            for (int id : ids) mgr.updateAppWidget(id, views);
        } catch (Exception ignored) { }
    }

    static PendingIntent open(Context context, String route, int request) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("route", route)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Intents that differ only in extras count as equal for PendingIntent matching, so the
        // distinct request codes (71, 72) keep the two targets apart; otherwise
        // FLAG_UPDATE_CURRENT would overwrite one route with the other.
        return PendingIntent.getActivity(context, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static RemoteViews build(Context context) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.widget);
        String title = context.getString(R.string.app_name);
        // These defaults stand when the snapshot is missing or when parsing throws.
        String value = "—";
        String label = "";
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("data", null);
            if (raw != null) {
                JSONObject w = new JSONObject(raw);
                // Only the current month is worth surfacing — a dead month must
                // not read as live data.
                if (Scheduler.today().substring(0, 7).equals(w.optString("key"))) {
                    title += " · " + w.optString("month");
                    value = w.optString("value", "—");
                    label = w.optString("label");
                    // The colour is set only on the live path; stale renders keep the layout's
                    // default colour.
                    views.setTextColor(R.id.w_value,
                            w.optBoolean("neg") ? 0xFFFF9C8F : Color.WHITE);
                } else {
                    label = context.getString(R.string.w_stale);
                }
            } else {
                label = context.getString(R.string.w_stale);
            }
        } catch (Exception ignored) { } // corrupt prefs: keep placeholder

        views.setTextViewText(R.id.w_title, title);
        views.setTextViewText(R.id.w_value, value);
        views.setTextViewText(R.id.w_label, label);
        // Both tap targets are attached on every path, even when the data is stale.
        views.setOnClickPendingIntent(R.id.w_root, open(context, "months", 71));
        views.setOnClickPendingIntent(R.id.w_add, open(context, "quickadd", 72));
        return views;
    }
}
