package app.control.launcher;

import android.content.Context;

import org.json.JSONObject;

/** Test helper: two installed profiles on the one Robolectric phone, switched like two phones. */
final class Phones {
    private Phones() {}

    /** A new profile, with its own relay identity, made current. */
    static JSONObject fresh(Context ctx) throws Exception {
        Profile.wipe(ctx);
        Prefs.get(ctx).edit().clear().apply();
        return Profile.snapshot(ctx);
    }

    /** Makes the given profile this phone's, as if the other phone were in hand. */
    static void use(Context ctx, JSONObject profile) throws Exception {
        Profile.install(ctx, new JSONObject(profile.toString()));
        Prefs.get(ctx).edit().clear().apply();
    }
}
