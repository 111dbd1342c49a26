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
        forgetWalkieThreads(ctx);
        return Profile.snapshot(ctx);
    }

    /** Makes the given profile this phone's, as if the other phone were in hand. */
    static void use(Context ctx, JSONObject profile) throws Exception {
        Profile.install(ctx, new JSONObject(profile.toString()));
        Prefs.get(ctx).edit().clear().apply();
        forgetWalkieThreads(ctx);
    }

    /** The other phone has none of this one's walkie threads (WalkieStore keeps them in memory too). */
    private static void forgetWalkieThreads(Context ctx) throws Exception {
        new java.io.File(ctx.getFilesDir(), "walkie.json").delete();
        java.lang.reflect.Field root = WalkieStore.class.getDeclaredField("root");
        root.setAccessible(true);
        root.set(null, null);
    }
}
