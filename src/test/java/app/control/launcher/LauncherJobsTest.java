package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private Context ctx;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Profile.wipe(ctx);
        Relay.standIn();
    }

    @Test public void freshInstallShowsFirstRunThenHome() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
        Views.click(first.getWindow().getDecorView(), "Start fresh");
        assertTrue(first.isFinishing());
        assertTrue(Prefs.get(ctx).getBoolean("firstrun_done", false));
        assertTrue(Views.shows(c.get().getWindow().getDecorView(), "Ad filter off"));
        assertTrue(Views.shows(c.get().getWindow().getDecorView(), "No favorites yet"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent n2 = shadowOf(again).getNextStartedActivity();
        assertNull(n2 == null ? null : n2.toString(), n2);
    }
}
