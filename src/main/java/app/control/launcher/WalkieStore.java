package app.control.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The walkie's per-channel threads and text outboxes, keyed by Profile.slotIdentity. The entries
 * handed out are the stored objects themselves: a caller changes one and calls saveNow.
 */
public final class WalkieStore {
    private static final String FILE_NAME = "walkie.json";
    private static final int MAX_THREAD = 400;

    private static JSONObject root;
    private static File loadedFrom;
    private static long lastTs;

    private WalkieStore() {}

    /** A new thread entry; its ts is unique, so it can key caches and the outbox. */
    public static synchronized JSONObject entry(String kind, String from, String text, String mxc,
            int samples, String road, boolean mine, String state) {
        JSONObject e = new JSONObject();
        try {
            lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
            e.put("ts", lastTs);
            e.put("kind", kind);
            e.put("from", from == null ? "" : from);
            e.put("text", text == null ? "" : text);
            e.put("mxc", mxc == null ? "" : mxc);
            e.put("samples", samples);
            e.put("road", road == null ? "" : road);
            e.put("mine", mine);
            e.put("state", state == null ? "" : state);
        } catch (Exception ignored) { }
        return e;
    }

    /** The channel's entries, oldest first. */
    public static synchronized List<JSONObject> thread(Context ctx, String id) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = array(ctx, "threads", id);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    public static synchronized void append(Context ctx, String id, JSONObject entry) {
        JSONArray a = array(ctx, "threads", id);
        a.put(entry);
        // Oldest entries fall off past the cap.
        while (a.length() > MAX_THREAD) a.remove(0);
        saveNow(ctx);
    }

    public static synchronized void queueText(Context ctx, String id, long ts, String text) {
        try {
            JSONObject q = new JSONObject();
            q.put("ts", ts);
            q.put("text", text);
            array(ctx, "outbox", id).put(q);
        } catch (Exception ignored) { }
        saveNow(ctx);
    }

    public static synchronized void removeQueued(Context ctx, String id, long ts) {
        JSONArray a = array(ctx, "outbox", id);
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optLong("ts") == ts) a.remove(i);
        }
        saveNow(ctx);
    }

    /** A copy of the channel's queued texts ({ts, text}), oldest first. */
    public static synchronized List<JSONObject> outbox(Context ctx, String id) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = array(ctx, "outbox", id);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    public static synchronized void saveNow(Context ctx) {
        load(ctx);
        File tmp = new File(ctx.getFilesDir(), FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return;
        }
        if (!tmp.renameTo(loadedFrom)) tmp.delete();
    }

    private static JSONArray array(Context ctx, String section, String id) {
        load(ctx);
        try {
            JSONObject s = root.optJSONObject(section);
            if (s == null) { s = new JSONObject(); root.put(section, s); }
            JSONArray a = s.optJSONArray(id);
            if (a == null) { a = new JSONArray(); s.put(id, a); }
            return a;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void load(Context ctx) {
        File file = new File(ctx.getFilesDir(), FILE_NAME);
        if (root != null && file.equals(loadedFrom)) return;
        loadedFrom = file;
        root = new JSONObject();
        if (!file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            root = new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // An unreadable file starts the threads empty.
        }
    }
}
