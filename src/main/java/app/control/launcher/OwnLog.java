/*
 * Keeps an in-app activity log of at most 240 newest-first entries in a JSON file in the app's
 * files directory, and echoes each line to logcat. log reads the file, puts the new item first and
 * rewrites it; readArray and writeArray are package-visible so other JSON-array files can share
 * the same read and write path. Methods synchronize on the class, so concurrent log calls within
 * one process don't lose entries.
 */
package app.control.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnLog {
    private static final String FILE_NAME = "own-log.json";
    private static final int MAX = 240;

    private OwnLog() {}

    public static final class Entry {
        public final long time;
        public final String area;
        public final String message;

        Entry(long time, String area, String message) {
            this.time = time;
            this.area = area;
            this.message = message;
        }
    }

    public static synchronized void log(Context ctx, String area, String message) {
        // A null or empty area becomes Control and a null message an empty one, so every stored
        // item has both fields.
        String clean = area == null || area.isEmpty() ? "Control" : area;
        String msg = message == null ? "" : message;
        // Logcat gets the line even if the file update below fails.
        Log.i("ControlOwnLog", clean + ": " + msg);
        try {
            JSONArray old = raw(ctx);
            JSONArray next = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put("area", clean);
            item.put("message", msg);
            next.put(item);
            // With 240 entries stored, the new item plus the first 239 old ones are kept and the
            // oldest drops.
            for (int i = 0; i < old.length() && next.length() < MAX; i++) next.put(old.get(i));
            write(ctx, next);
        } catch (Exception ignored) {}
    }

    public static synchronized List<Entry> entries(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = raw(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optLong("time"), o.optString("area"), o.optString("message")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static synchronized void clear(Context ctx) {
        try { write(ctx, new JSONArray()); } catch (Exception ignored) {}
    }

    public static synchronized void wipe(Context ctx) {
        // Unlike clear, which leaves an empty array, this deletes the file, and the next read
        // returns an empty array because the file is absent.
        try { new File(ctx.getFilesDir(), FILE_NAME).delete(); } catch (Exception ignored) {}
    }

    private static JSONArray raw(Context ctx) throws Exception {
        return readArray(ctx, FILE_NAME);
    }

    /** A JSON-array file in the app's files (empty when absent); the command audit log is kept so too. */
    static JSONArray readArray(Context ctx, String fileName) throws Exception {
        File file = new File(ctx.getFilesDir(), fileName);
        if (!file.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads at most 512,000 bytes, looping over short reads until that many bytes or end
            // of file.
            byte[] all = new byte[(int) Math.min(file.length(), 512_000)];
            int read = 0;
            while (read < all.length) {
                int r = in.read(all, read, all.length - read);
                if (r < 0) break;
                read += r;
            }
            // Only the bytes actually read are decoded, so an early end of file leaves no trailing
            // zeros.
            return new JSONArray(new String(all, 0, read, StandardCharsets.UTF_8));
        }
    }

    private static void write(Context ctx, JSONArray arr) throws Exception {
        writeArray(ctx, FILE_NAME, arr);
    }

    static void writeArray(Context ctx, String fileName, JSONArray arr) throws Exception {
        // The new content goes to a temp file first and is renamed over the destination, so when
        // the rename succeeds a reader sees either the old file or the whole new one.
        File tmp = new File(ctx.getFilesDir(), fileName + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
        }
        File dst = new File(ctx.getFilesDir(), fileName);
        // If the rename fails, the destination is written directly and the temp file is removed.
        if (!tmp.renameTo(dst)) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.delete();
        }
    }
}
