/*
 * Keeps held notifications as one JSON array string in private SharedPreferences, newest first and
 * capped at MAX. Every public method is synchronized on the class, so add's read-modify-write of
 * the array cannot interleave with another call in this process. Reads tolerate a missing or
 * unreadable value by returning what they could parse.
 */
package app.control.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notifications held back (muted apps, quiet mode), newest first, until the user clears them. */
public final class HeldStore {
    private static final String PREFS = "held_notifications";
    private static final String KEY = "entries";
    /**
     * Upper bound on stored entries; add drops the oldest entries beyond it.
     */
    private static final int MAX = 200;

    private HeldStore() {}

    public static final class Entry {
        public final long time;
        public final String pkg;
        public final String title;
        public final String text;

        Entry(long time, String pkg, String title, String text) {
            this.time = time;
            this.pkg = pkg;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Builds a new array with the new entry at index 0, then copies old entries until MAX is
     * reached: with 200 stored, the new one plus the first 199 old ones survive. Null fields are
     * stored as empty strings, and an exception before save leaves the stored array as it was.
     */
    public static synchronized void add(Context ctx, String pkg, String title, String text) {
        try {
            JSONArray old = raw(ctx);
            JSONArray next = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("time", System.currentTimeMillis());
            obj.put("pkg", pkg == null ? "" : pkg);
            obj.put("title", title == null ? "" : title);
            obj.put("text", text == null ? "" : text);
            next.put(obj);
            for (int i = 0; i < old.length() && next.length() < MAX; i++) next.put(old.get(i));
            save(ctx, next);
        } catch (Exception ignored) {}
    }

    public static synchronized List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = raw(ctx);
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws on a non-object element, which ends the loop and returns
                // the entries read so far.
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optLong("time"), o.optString("pkg"), o.optString("title"),
                        o.optString("text")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized int count(Context ctx) {
        // Storage that cannot be parsed counts as zero entries.
        try { return raw(ctx).length(); } catch (Exception e) { return 0; }
    }

    public static synchronized void clear(Context ctx) {
        save(ctx, new JSONArray());
    }

    private static JSONArray raw(Context ctx) throws Exception {
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]");
        // A missing key defaults to an empty array.
        return new JSONArray(raw != null ? raw : "[]");
    }

    private static void save(Context ctx, JSONArray arr) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
    }
}
