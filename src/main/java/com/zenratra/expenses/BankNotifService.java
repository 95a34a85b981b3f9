/*
 * Captures notifications posted by other apps while the in-app "on" flag in the "autox" prefs is
 * set. It passes their title and text to TxParser.parse and appends each ok result as a JSON entry
 * to the queue stored under "q". A "seen" string of hash markers in the same prefs stops identical
 * re-posts from being queued twice. pending, save and take let the rest of the app read the queue
 * and remove handled entries by id. listenerGranted reports whether the system list of enabled
 * listeners includes this package.
 */
package com.zenratra.expenses;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bank notification capture.
 *
 * Reads the text of notifications posted by other apps and queues the
 * ones that parse as transactions. Works only after the user has granted
 * Notification Access in system settings, and every capture also requires
 * the in-app switch to be ON.
 */
public class BankNotifService extends NotificationListenerService {

    static final String PREFS = "autox";
    static final int MAX_Q = 50;

    static SharedPreferences prefs(Context c) {
        // The application context makes every caller reach the same prefs file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean userOn(Context c) { return prefs(c).getBoolean("on", false); }

    static boolean listenerGranted(Context c) {
        String s = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        // A plain substring test on the system's list of enabled listeners; any entry containing
        // this package name counts as granted.
        return s != null && s.contains(c.getPackageName());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Context c = getApplicationContext();
            if (!userOn(c)) return;                 // in-app gate
            if (sbn == null || sbn.getNotification() == null) return;
            String pkg = sbn.getPackageName();
            if (pkg == null || pkg.equals(getPackageName())) return; // never our own
            Notification n = sbn.getNotification();
            CharSequence ct = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence cx = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence cb = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            String title = ct == null ? "" : ct.toString();
            String text = cx == null ? "" : cx.toString();
            String big = cb == null ? "" : cb.toString();
            // The longer of the normal and expanded text is kept, since the expanded form can hold
            // the full message.
            if (big.length() > text.length()) text = big;
            if (TextUtils.isEmpty(text) && TextUtils.isEmpty(title)) return;

            TxParser.Tx tx = TxParser.parse(title, text);
            if (!tx.ok) return;                     // only meaningful captures

            // The signature hashes package, title and full text, so an identical re-post gives the
            // same "#sig#" marker.
            int sig = (pkg + "|" + title + "|" + text).hashCode();
            SharedPreferences p = prefs(c);
            String seen = p.getString("seen", "");
            String marker = "#" + sig + "#";
            if (seen.contains(marker)) return;      // de-dup re-posts

            JSONObject o = new JSONObject();
            o.put("id", "n" + sbn.getPostTime() + "_" + Math.abs(sig));
            o.put("ts", sbn.getPostTime());
            o.put("pkg", pkg);
            o.put("title", title);
            // Only the first 300 characters are stored, while the signature above uses the full
            // text.
            o.put("text", text.length() > 300 ? text.substring(0, 300) : text);
            o.put("amount", tx.amount);
            if (tx.currency != null) o.put("currency", tx.currency);
            o.put("outflow", tx.outflow);
            if (tx.merchant != null) o.put("merchant", tx.merchant);
            if (tx.channel != null) o.put("channel", tx.channel);

            JSONArray q;
            // A corrupt stored queue is replaced by an empty one rather than aborting the capture.
            try { q = new JSONArray(p.getString("q", "[]")); } catch (Exception e) { q = new JSONArray(); }
            q.put(o);
            // Entries are appended one at a time, so reaching 51 drops index 0, the oldest,
            // leaving 50.
            while (q.length() > MAX_Q) {            // cap queue at MAX_Q, keep newest
                JSONArray nq = new JSONArray();
                for (int i = 1; i < q.length(); i++) nq.put(q.get(i));
                q = nq;
            }
            String seenNext = seen + marker;
            // Only the last 3000 characters of markers are kept. Older notifications can therefore
            // be queued again, and the cut may split the first marker.
            if (seenNext.length() > 3000) seenNext = seenNext.substring(seenNext.length() - 3000);
            // Queue and markers are written in one edit so they stay in step.
            p.edit().putString("q", q.toString()).putString("seen", seenNext).apply();
        } catch (Exception ignored) {}
    }

    /** Pending captured transactions (newest last). */
    static JSONArray pending(Context c) {
        // An unreadable stored queue yields an empty array.
        try { return new JSONArray(prefs(c).getString("q", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static void save(Context c, JSONArray q) {
        // Overwrites the whole stored queue with q.
        prefs(c).edit().putString("q", q.toString()).apply();
    }

    /** Remove + return the entry with id, or null. */
    static JSONObject take(Context c, String id) {
        // Only the first entry with a matching id is removed. A null id removes nothing.
        JSONArray q = pending(c);
        JSONArray nq = new JSONArray();
        JSONObject found = null;
        try {
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.getJSONObject(i);
                if (found == null && id != null && id.equals(o.optString("id"))) { found = o; continue; }
                nq.put(o);
            }
        } catch (Exception e) { return null; }
        // Saves even when nothing matched, rewriting the same queue.
        save(c, nq);
        return found;
    }
}
