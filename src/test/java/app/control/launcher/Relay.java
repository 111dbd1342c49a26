package app.control.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.control.launcher.stubs.RelayStandIn;

import java.util.function.BooleanSupplier;

/** Test helper: the relay stand-in on the port that control.relay names, and waiting for the app. */
final class Relay {
    private static RelayStandIn standIn;

    private Relay() {}

    /**
     * Starts the stand-in once per JVM. A test class in another Robolectric sandbox (another
     * graphics mode) finds the port taken by the first one, which serves it just the same; only
     * its in-process accessors are then out of reach (null is returned).
     */
    static synchronized RelayStandIn standIn() throws Exception {
        if (standIn == null) {
            RelayStandIn s = new RelayStandIn();
            try {
                s.start(java.net.URI.create(RelayCore.BASE).getPort());
            } catch (java.net.BindException runningForAnotherSandbox) {
                return null;
            }
            standIn = s;
        }
        return standIn;
    }

    /** Runs the main looper until the condition holds (background calls post their results there). */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }
}
