/*
 * Keeps a newest-first feed of seen notifications as one JSON array string in private shared
 * preferences, capped at 500 entries. record builds the new entry, puts it first, then copies
 * older entries except any with the same notification key, so an updated notification replaces its
 * earlier entry and moves to the top. list turns the stored array into Entry objects with an app
 * label looked up at read time. All methods synchronize on the class, so read-modify-write cycles
 * in this process don't overlap.
 */
package app.control.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationFeedStore {
    private static final String PREFS = "notification_feed";
    private static final String KEY = "entries";
    private static final int MAX = 500;

    private NotificationFeedStore() {}

    public static final class Entry {
        public final long time;
        public final String key;
        public final String pkg;
        public final String app;
        public final String title;
        public final String text;
        public final boolean held;

        Entry(long time, String key, String pkg, String app, String title, String text, boolean held) {
            this.time = time;
            this.key = key;
            this.pkg = pkg;
            this.app = app;
            this.title = title;
            this.text = text;
            this.held = held;
        }
    }

    /**
     * Rewrites the whole array on each call; time is when the entry was recorded here, while
     * postTime is stored but list does not read it back.
     */
    public static synchronized void record(Context ctx, String key, long postTime, String pkg, String title, String text, boolean held) {
        try {
            JSONArray old = raw(ctx);
            JSONArray next = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("time", System.currentTimeMillis());
            obj.put("postTime", postTime);
            obj.put("key", key == null ? "" : key);
            obj.put("pkg", pkg == null ? "" : pkg);
            obj.put("title", title == null ? "" : title);
            obj.put("text", text == null ? "" : text);
            obj.put("held", held);
            next.put(obj);
            // Copying stops once the array holds MAX, e.g. with 500 stored entries of distinct
            // keys the new one plus the first 499 old ones remain and the oldest drops.
            for (int i = 0; i < old.length() && next.length() < MAX; i++) {
                JSONObject previous = old.getJSONObject(i);
                // A null key is stored as empty, so each keyless notification replaces the
                // previous keyless entry.
                if (!obj.optString("key").equals(previous.optString("key"))) next.put(previous);
            }
            save(ctx, next);
        } catch (Exception ignored) {}
    }

    public static synchronized List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = raw(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String pkg = o.optString("pkg");
                // The app label is resolved when listing, not stored with the entry.
                out.add(new Entry(o.optLong("time"), o.optString("key"), pkg, InstalledApps.label(ctx, pkg),
                        o.optString("title"), o.optString("text"), o.optBoolean("held")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized int count(Context ctx) {
        try { return raw(ctx).length(); } catch (Exception e) { return 0; }
    }

    public static synchronized void clear(Context ctx) {
        save(ctx, new JSONArray());
    }

    /**
     * Unlike clear, which stores an empty array, this removes every key in these preferences.
     */
    public static synchronized void wipe(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static JSONArray raw(Context ctx) throws Exception {
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]");
        // A missing value reads as an empty array; an unparsable one throws, so record then writes
        // nothing and list and count return empty.
        return new JSONArray(raw != null ? raw : "[]");
    }

    private static void save(Context ctx, JSONArray arr) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
    }
}
