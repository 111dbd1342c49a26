package app.control.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * High-level door to the hosted relay. Builds a stateless {@link RelayCore} from the
 * identity keypair and runs each call on a background thread, delivering the result
 * (or the failure) on the main loop.
 */
public final class RelayClient {

    private RelayClient() {}

    /** Outcome of an async call: success value OR an error. */
    public interface Cb<T> { void ok(T value); void err(String code, String message); }

    /**
     * A cached pool runs each call on its own thread when none is idle, so calls do not queue
     * behind one another.
     */
    private static final ExecutorService POOL =
            Executors.newCachedThreadPool();
    /**
     * Every callback is posted here, so ok and err always run on the main thread.
     */
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /** A fresh stateless core bound to this profile's relay key. */
    public static RelayCore core(Context ctx) {
        // A new core is built for every call from the stored seed, so a changed identity takes
        // effect on the next call.
        return new RelayCore(Profile.relaySeedBytes(ctx));
    }

    /** This profile's relay pubkey. */
    public static String myPub(Context ctx) {
        return Profile.relayPub(ctx);
    }

    // ---- Cursor (last delivered seq per channel) -------------------------------

    public static long cursor(Context ctx, String channelId) {
        // 0 means nothing delivered yet for this channel. Each channel has its own key.
        return Prefs.get(ctx).getLong("relay_seq:" + channelId, 0L);
    }

    public static void setCursor(Context ctx, String channelId, long seq) {
        Prefs.get(ctx).edit().putLong("relay_seq:" + channelId, seq).apply();
    }

    // ---- Registration (idempotent, rate-limited) --------------------------------

    /**
     * Ensure this device's relay key is registered, at most once per 60 s when not yet
     * confirmed. Safe to call often.
     */
    public static void ensureRegistered(Context ctx) {
        long last = Prefs.get(ctx).getLong(Prefs.KEY_RELAY_REG_ATTEMPT, 0L);
        if (Prefs.get(ctx).getBoolean(Prefs.KEY_RELAY_REGISTERED, false)) return;
        // The 60 s window counts from the last attempt, whether or not it succeeded. If the clock
        // is set backwards the difference is negative, and calls keep returning here until the
        // clock passes the stored time.
        if (System.currentTimeMillis() - last < 60_000L) return;
        register(ctx, new RelayClient.Cb<Boolean>() {
            @Override public void ok(Boolean created) { /* persisted inside register() */ }
            @Override public void err(String code, String message) { /* fail-soft: retried later */ }
        });
    }

    /** POST /v1/devices. On any successful response marks registered. */
    public static void register(Context ctx, final Cb<Boolean> cb) {
        // The attempt time is written before the background call starts. Repeated ensureRegistered
        // calls in the meantime are therefore held off by the window.
        Prefs.get(ctx).edit().putLong(Prefs.KEY_RELAY_REG_ATTEMPT, System.currentTimeMillis()).apply();
        POOL.execute(() -> {
            try {
                boolean created = core(ctx).register();
                // Any 2xx marks the device registered, whether "created" is true or false. Nothing
                // here clears the flag.
                Prefs.get(ctx).edit().putBoolean(Prefs.KEY_RELAY_REGISTERED, true).apply();
                deliver(() -> cb.ok(created));
            } catch (Exception e) {
                deliverErr(cb, e);
            }
        });
    }

    // ---- Channels ----------------------------------------------------------------

    public static void listChannels(Context ctx, final Cb<List<RelayCore.ChannelInfo>> cb) {
        POOL.execute(() -> {
            try {
                final List<RelayCore.ChannelInfo> out = core(ctx).listChannels();
                deliver(() -> cb.ok(out));
            } catch (Exception e) { deliverErr(cb, e); }
        });
    }

    public static void addMember(Context ctx, final String channelId, final String memberB64,
                                 final Cb<Boolean> cb) {
        POOL.execute(() -> {
            try {
                final boolean added = core(ctx).addMember(channelId, memberB64);
                deliver(() -> cb.ok(added));
            } catch (Exception e) { deliverErr(cb, e); }
        });
    }

    // ---- Messages ----------------------------------------------------------------

    /** POST a message keyed by {@code clientMsgId}. */
    public static void post(Context ctx, final String channelId, final String clientMsgId,
                            final String ciphertext, final Cb<RelayCore.PostResult> cb) {
        POOL.execute(() -> {
            try {
                final RelayCore.PostResult res =
                        core(ctx).postMessage(channelId, clientMsgId, ciphertext);
                deliver(() -> cb.ok(res));
            } catch (Exception e) { deliverErr(cb, e); }
        });
    }

    public static void pull(Context ctx, final String channelId, final long after, final int limit,
                            final Cb<RelayCore.PullResult> cb) {
        POOL.execute(() -> {
            try {
                final RelayCore.PullResult res = core(ctx).pullMessages(channelId, after, limit);
                deliver(() -> cb.ok(res));
            } catch (Exception e) { deliverErr(cb, e); }
        });
    }

    /** Fire-and-forget {@code addMember} from a background thread, errors swallowed. */
    public static void addMemberQuiet(Context ctx, final String channelId, final String memberB64) {
        POOL.execute(() -> {
            // Failures are dropped with no callback, and the call is not retried.
            try { core(ctx).addMember(channelId, memberB64); } catch (Exception ignore) { /* fail-soft */ }
        });
    }

    // ---- Internals ---------------------------------------------------------------

    private static void deliver(final Runnable body) { MAIN.post(body); }

    private static void deliverErr(final Cb<?> cb, Exception e) {
        if (e instanceof RelayCore.RelayException) {
            RelayCore.RelayException re = (RelayCore.RelayException) e;
            // Relay errors keep their own code. Every other exception, such as I/O or timeout, is
            // reported as "network".
            MAIN.post(() -> cb.err(re.code, re.getMessage()));
        } else {
            // Some exceptions carry no message; the class name keeps err from receiving null.
            final String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            MAIN.post(() -> cb.err("network", msg));
        }
    }
}
