/*
 * Reads and writes the app's private SharedPreferences file and routes set-valued settings. getSet
 * and putSet hand the favorites, muted and bypass keys to Profile, and store every other set as
 * one comma-joined string under its own key. The convenience getters pass straight through to
 * Profile. No state is held here beyond the preferences file.
 */
package app.control.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Accessor for the app's shared preferences.
 *
 * <p>Set keys favorites, muted_apps and bypass_apps delegate to {@link Profile};
 * other set keys are stored as comma-separated strings.
 */
public final class Prefs {
    /**
     * All keys not handled by Profile are stored in this single file, opened in private mode by
     * get.
     */
    private static final String FILE = "control_prefs";

    public static final String KEY_WIPE_ARMED_FROM = "wipe_armed_from";
    public static final String KEY_WIPE_ARMED_UNTIL = "wipe_armed_until";
    public static final String KEY_WIPE_DEVICE_ARMED_FROM = "wipe_device_armed_from";
    public static final String KEY_WIPE_DEVICE_ARMED_UNTIL = "wipe_device_armed_until";
    public static final String KEY_QUIET_ALL = "quiet_all";
    public static final String KEY_FILTER_ON = "filter_on";
    public static final String KEY_APP_LOCKED = "app_locked";
    public static final String KEY_BRIDGE_STATE = "bridge_state";
    public static final String KEY_WALKIE_STATE = "walkie_state";
    public static final String KEY_FIRSTRUN_DONE = "firstrun_done";
    public static final String KEY_BLOCKED_COUNT = "blocked_count";
    public static final String KEY_FAVORITES = "favorites";
    public static final String KEY_MUTED_APPS = "muted_apps";
    public static final String KEY_BYPASS_APPS = "bypass_apps";
    public static final String KEY_ADB_PAIRED = "adb_paired";
    public static final String KEY_RELAY_REGISTERED = "relay_registered";
    public static final String KEY_RELAY_REG_ATTEMPT = "relay_reg_attempt";
    public static final String KEY_BRIDGE_TOKEN = "bridge_token";

    private Prefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Returns the string set stored for {@code key}.
     *  Favorites, muted and bypass apps delegate to {@link Profile}; other keys are read as comma-separated values. */
    public static Set<String> getSet(Context context, String key) {
        // String switch cases match by equality, so any string equal to a constant takes that
        // branch.
        switch (key) {
            case KEY_FAVORITES: return Profile.favorites(context);
            case KEY_MUTED_APPS: return Profile.mutedApps(context);
            case KEY_BYPASS_APPS: return Profile.bypassApps(context);
            default: {
                String data = get(context).getString(key, "");
                Set<String> values = new LinkedHashSet<>();
                // A missing or empty entry gives an empty, mutable set rather than a set holding
                // one empty string.
                if (data == null || data.isEmpty()) return values;
                // Empty pieces are skipped and the LinkedHashSet keeps first-seen order and drops
                // repeats, so "a,,b,a" reads back as {a, b}.
                for (String value : data.split(",")) {
                    if (!value.isEmpty()) values.add(value.trim());
                }
                return values;
            }
        }
    }

    public static void putSet(Context context, String key, Set<String> values) {
        switch (key) {
            case KEY_FAVORITES: Profile.setFavorites(context, values); return;
            case KEY_MUTED_APPS: Profile.setMutedApps(context, values); return;
            case KEY_BYPASS_APPS: Profile.setBypassApps(context, values); return;
            default:
                // Values are joined without escaping, so they must not contain commas, which
                // getSet splits on; {a, b} is stored as "a,b" and an empty set as "", which reads
                // back as an empty set.
                StringBuilder sb = new StringBuilder();
                for (String value : values) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(value);
                }
                get(context).edit().putString(key, sb.toString()).apply();
        }
    }

    /** Convenience: delegates to Profile's upstream DNS setting. */
    public static String upstreamDns(Context context) {
        return Profile.upstreamDns(context);
    }

    /** Convenience: delegates to Profile's show-clock setting. */
    public static boolean showClock(Context context) {
        return Profile.showClock(context);
    }

    /** Convenience: delegates to Profile's JavaScript setting. */
    public static boolean jsOn(Context context) {
        return Profile.jsEnabled(context);
    }
}
