/*
 * Loads the bundled domain list once into a static set, under the class lock, and shares that set
 * with every later caller. isBlocked then checks a host by walking from its full name toward its
 * last label, testing each suffix against the set.
 */
package app.control.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Ad/tracker domain blocklist, bundled as an asset. A host is
 * blocked when it or one of its parent domains is listed.
 */
public final class Blocklist {

    private static final String TAG = "Blocklist";
    /**
     * Stays null until the first load, then holds the shared set for the life of the process.
     */
    private static Set<String> domains;
    private static int rawCount;

    private Blocklist() { }

    public static synchronized Set<String> load(Context ctx) {
        if (domains != null) {
            return domains;
        }
        Set<String> set = new HashSet<>(65536);
        try (InputStream in = ctx.getAssets().open("blocklist.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    set.add(line);
                }
            }
        } catch (Exception e) {
            // On a read error, the lines already read are still cached below, so later calls do
            // not retry the asset.
            Log.e(TAG, "failed to load blocklist", e);
        }
        domains = set;
        rawCount = set.size();
        Log.i(TAG, "blocklist loaded: " + rawCount + " domains");
        return domains;
    }

    public static int size(Context ctx) {
        load(ctx);
        return rawCount;
    }

    /** True when host or any parent domain is listed. */
    public static boolean isBlocked(Context ctx, String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        Set<String> set = load(ctx);
        // Lowercased, with a trailing root dot removed. Listed lines are only trimmed, not
        // lowercased, so they match only if stored in lower case.
        String h = host.toLowerCase();
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        while (true) {
            if (set.contains(h)) {
                return true;
            }
            // For "a.ads.example.com" the checks are a.ads.example.com, ads.example.com,
            // example.com, and finally com. A host with no dot is checked once.
            int dot = h.indexOf('.');
            if (dot < 0) {
                return false;
            }
            h = h.substring(dot + 1);
            if (h.indexOf('.') < 0) {
                // bare TLD left; check it too and stop
                return set.contains(h);
            }
        }
    }
}
