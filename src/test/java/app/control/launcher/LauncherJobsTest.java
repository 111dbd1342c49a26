/*
 * Drives the home launcher under Robolectric: first run, paging by icon strip, swipe and back,
 * launch extras, the apps sheet, the circle menu, the settings rows, the held-notification banner
 * and the app picker. home() marks first run done and builds a visible MainActivity. It records
 * that activity in shown, for idle()'s frame drawing, and in started, so the teardown destroys
 * each launcher's walkie page. Page animations advance only on drawn frames, so tests wait with
 * idle(ms), which steps the main looper 16 ms at a time and draws the shown window after each
 * step. touch() sends one event, and a gesture is several calls that share one down time.
 */
package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private Context ctx;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        Relay.standIn();
    }

    private static View decor(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Only launchers added here, through home() or by hand, have their walkie page destroyed after
     * the test.
     */
    private final java.util.List<MainActivity> started = new java.util.ArrayList<>();

    /** Put away the launchers a test started: their pages close their sessions and sockets. */
    @org.junit.After public void putAway() {
        // Views.first picks the WalkiePage in each launcher's view tree.
        for (MainActivity m : started) Views.first(decor(m), WalkiePage.class).onPageDestroy();
    }

    private MainActivity home() {
        // Without this flag MainActivity would redirect to FirstRunActivity, as
        // freshInstallShowsFirstRunThenHome shows.
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        // visible() attaches the window so the pager and icon strip get real sizes for the touch
        // coordinates.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the tasks posted during setup before the test touches anything.
        shadowOf(Looper.getMainLooper()).idle();
        shown = m;
        started.add(m);
        return m;
    }

    private static void touch(View target, int action, float x, float y, long down) {
        // Down time is the gesture start and event time is now, so a DOWN/MOVE/UP series reads as
        // one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets time pass as a phone does, drawing a frame every 16 ms (page animations run on frames). */
    private void idle(long ms) {
        // The bitmap is only a drawing target for the frames; nothing reads its pixels.
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // Time advances in 16 ms steps, rounded up: idle(500) runs 32 steps, or 512 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // With no shown activity, only the looper advances and no frames are drawn.
            if (shown != null) decor(shown).draw(new Canvas(frame));
        }
    }

    /**
     * The activity whose window idle() draws; set by home() and by tests that build MainActivity
     * themselves.
     */
    private Activity shown;

    @Test public void freshInstallShowsFirstRunThenHome() throws Exception {
        // Wiping the profile clears firstrun_done, so the launcher must hand over to first run.
        Profile.wipe(ctx);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
        Views.click(decor(first), "Start fresh");
        assertTrue(first.isFinishing());
        assertTrue(Prefs.get(ctx).getBoolean("firstrun_done", false));
        // The original home activity reflects the first-run choice without being rebuilt.
        assertTrue(Views.shows(decor(c.get()), "Ad filter off"));
        assertTrue(Views.shows(decor(c.get()), "No favorites yet"));

        // A second launch after first run is done starts no other activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test public void pageIconsDragAndBackSwitchPages() throws Exception {
        MainActivity m = home();
        PagerLayout pager = Views.first(decor(m), PagerLayout.class);
        PageIconsView icons = Views.first(decor(m), PageIconsView.class);
        assertEquals(MainActivity.PAGE_HOME, pager.getCurrentPage());
        long t = SystemClock.uptimeMillis();
        // A tap near the icon strip's left edge selects the browser page.
        touch(icons, MotionEvent.ACTION_DOWN, 1, 5, t);
        touch(icons, MotionEvent.ACTION_UP, 1, 5, t);
        idle(500);
        assertEquals(MainActivity.PAGE_BROWSER, pager.getCurrentPage());

        float w = pager.getWidth(), y = pager.getHeight() / 3f;
        t = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 10, y, t);
        // Ten moves drag the finger leftward by w/12 each, ending five-sixths of the width away
        // (about 267 px when w is 320), which brings the pager from the browser page back to home.
        for (int i = 1; i <= 10; i++) touch(pager, MotionEvent.ACTION_MOVE, 10 - i * w / 12f, y, t);
        touch(pager, MotionEvent.ACTION_UP, 10 - 10 * w / 12f, y, t);
        idle(600);
        assertEquals(MainActivity.PAGE_HOME, pager.getCurrentPage());

        // A tap 60% across the strip selects the walkie page, and the far-right tap below opens
        // the apps sheet.
        touch(icons, MotionEvent.ACTION_DOWN, icons.getWidth() * 0.6f, 5, t);
        touch(icons, MotionEvent.ACTION_UP, icons.getWidth() * 0.6f, 5, t);
        idle(500);
        assertEquals(MainActivity.PAGE_WALKIE, pager.getCurrentPage());
        View walkie = pager.getChildAt(MainActivity.PAGE_WALKIE);
        pager.layout(0, 0, (int) w / 2, pager.getHeight());     // the window narrows: the page stays in view
        // The walkie child's left edge is 0 after the narrower layout.
        assertEquals(0, walkie.getLeft());
        // Restores the full width before the back-button checks.
        pager.layout(0, 0, (int) w, pager.getHeight());

        touch(icons, MotionEvent.ACTION_DOWN, icons.getWidth() - 1, 5, t);
        touch(icons, MotionEvent.ACTION_UP, icons.getWidth() - 1, 5, t);
        AppsSheetView sheet = Views.first(decor(m), AppsSheetView.class);
        assertTrue(sheet.isOpen());
        // Back closes the top layer first: the sheet, then the menu, and only a third press
        // changes the page, back to home.
        m.onBackPressed();
        assertFalse(sheet.isOpen());
        CircleMenuView menu = Views.first(decor(m), CircleMenuView.class);
        menu.showAt(100, 100);
        // Sets the pager's menu flag to match the open menu, as a long press would.
        pager.setMenuOpen(true);
        m.onBackPressed();
        assertFalse(menu.isOpen());
        assertEquals(MainActivity.PAGE_WALKIE, pager.getCurrentPage());
        m.onBackPressed();
        idle(500);
        assertEquals(MainActivity.PAGE_HOME, pager.getCurrentPage());
    }

    @Test public void extrasOpenUrlPageAndSheetAlsoOnNewIntent() throws Exception {
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        // A cold start with page 0 and a URL must land on the browser page with that URL loaded.
        Intent cold = new Intent(ctx, MainActivity.class).putExtra("control.page", 0)
                .putExtra("control.url", "https://example.org/a");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, cold).setup().visible().get();
        shown = m;
        started.add(m);
        idle(500);
        PagerLayout pager = Views.first(decor(m), PagerLayout.class);
        assertEquals(MainActivity.PAGE_BROWSER, pager.getCurrentPage());
        android.webkit.WebView web = Views.first(decor(m), android.webkit.WebView.class);
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());

        Intent warm = new Intent(ctx, MainActivity.class).putExtra("control.page", 2)
                .putExtra("control.apps_sheet", true).putExtra("control.url", "https://example.org/b");
        // A warm intent through onNewIntent changes the page, opens the sheet and loads the new
        // URL in the same WebView.
        m.onNewIntent(warm);
        idle(500);
        assertEquals(MainActivity.PAGE_WALKIE, pager.getCurrentPage());
        assertTrue(Views.first(decor(m), AppsSheetView.class).isOpen());
        assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void appsSheetListsSearchesLaunchesAndStars() throws Exception {
        Apps.install(ctx, "com.example.maps", "Maps");
        Apps.install(ctx, "com.example.notes", "Notes");
        MainActivity m = home();
        AppsSheetView sheet = Views.first(decor(m), AppsSheetView.class);
        sheet.show();
        assertTrue(Views.shows(sheet, "Maps"));
        assertTrue(Views.shows(sheet, "Notes"));
        EditText search = Views.first(sheet, EditText.class);
        // "not" leaves only Notes and "zzz" leaves the empty message; the empty string brings the
        // full list back.
        search.setText("not");
        assertFalse(Views.shows(sheet, "Maps"));
        search.setText("zzz");
        assertTrue(Views.shows(sheet, "No apps match."));
        search.setText("");

        // The label's parent is the whole row, which takes the long press that toggles the
        // favorite.
        View notes = (View) Views.find(sheet, "Notes").getParent();
        notes.performLongClick();
        assertTrue(Profile.favorites(ctx).contains("com.example.notes"));
        // A starred app's label gains a leading star.
        assertTrue(Views.shows(sheet, "\u2605 Notes"));
        m.onBackPressed();
        View home = Views.first(decor(m), HomePage.class);
        assertTrue(Views.shows(home, "Notes"));
        assertFalse(Views.shows(home, "No favorites yet"));

        sheet.show();
        ((View) Views.find(sheet, "Maps").getParent()).performClick();
        Intent launched = shadowOf(m).getNextStartedActivity();
        assertEquals("com.example.maps", launched.getComponent().getPackageName());
        assertFalse(sheet.isOpen());
        ((View) Views.find(Views.first(decor(m), AppsSheetView.class), "Notes").getParent()).performLongClick();
        assertFalse(Profile.favorites(ctx).contains("com.example.notes"));
    }

    @Test public void circleMenuOpensOnHoldAndChoosesOnRelease() throws Exception {
        MainActivity m = home();
        PagerLayout pager = Views.first(decor(m), PagerLayout.class);
        CircleMenuView menu = Views.first(decor(m), CircleMenuView.class);
        // Items 0 to 3 switch page or open the sheet, so they start no activity; items 4 to 7 open
        // the screens listed.
        String[] screens = {null, null, null, null, ChatActivity.class.getName(),
                ControlRoomActivity.class.getName(), ConnectionsActivity.class.getName(),
                SettingsActivity.class.getName()};
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        // Runs to screens.length inclusive, nine passes; the last releases at the press point,
        // which must choose nothing.
        for (int item = 0; item <= screens.length; item++) {
            long t = SystemClock.uptimeMillis();
            touch(pager, MotionEvent.ACTION_DOWN, x, y, t);
            // Holding still for 500 ms opens the menu.
            idle(500);
            assertTrue(menu.isOpen());
            assertTrue(pager.isMenuOpen());
            // The finger moves to the item's position before release, since the item is chosen on
            // release.
            float ux = item < 8 ? menu.itemX(item) : x, uy = item < 8 ? menu.itemY(item) : y;
            touch(pager, MotionEvent.ACTION_MOVE, ux, uy, t);
            touch(pager, MotionEvent.ACTION_UP, ux, uy, t);
            idle(500);
            assertFalse(menu.isOpen());
            assertFalse(pager.isMenuOpen());
            // Read once per pass, so an activity left unchecked would fail the next pass's
            // assertion.
            Intent started = shadowOf(m).getNextStartedActivity();
            if (item < 8 && screens[item] != null) {
                assertEquals(screens[item], started.getComponent().getClassName());
            } else {
                assertNull(started);
            }
            if (item == 1) assertEquals(MainActivity.PAGE_BROWSER, pager.getCurrentPage());
            if (item == 2) assertEquals(MainActivity.PAGE_WALKIE, pager.getCurrentPage());
            if (item == 0) assertEquals(MainActivity.PAGE_HOME, pager.getCurrentPage());
            // Item 3 opens the apps sheet; it is hidden so the next press reaches the pager.
            if (item == 3) {
                AppsSheetView sheet = Views.first(decor(m), AppsSheetView.class);
                assertTrue(sheet.isOpen());
                sheet.hide();
            }
        }
    }

    @Test public void everySettingsRowOpensItsScreen() throws Exception {
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[][] rows = {{"Background", BackgroundActivity.class.getName()},
                {"Ad filter", SettingsFilterActivity.class.getName()},
                {"Device admin", SettingsAdminActivity.class.getName()},
                {"SMS remote control", SettingsSmsActivity.class.getName()},
                {"Profile & backup", SettingsProfileActivity.class.getName()},
                {"Contacts", ContactsActivity.class.getName()},
                {"About", SettingsAboutActivity.class.getName()}};
        // getNextStartedActivity consumes intents in order, so each row must start exactly one
        // activity.
        for (String[] r : rows) {
            Views.click(decor(s), r[0]);
            assertEquals(r[0], r[1], shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        Views.click(decor(s), "Choose favorites");
        assertEquals("favorites", shadowOf(s).getNextStartedActivity().getStringExtra("pref_key"));
        Views.click(decor(s), "Muted apps");
        assertEquals("muted_apps", shadowOf(s).getNextStartedActivity().getStringExtra("pref_key"));
        Views.click(decor(s), "Make Control the home app");
        // The home-app row starts its request through startActivityForResult, so it is read from
        // the for-result queue.
        Intent role = shadowOf(s).getNextStartedActivityForResult().intent;
        assertNotNull(role);

        ((Switch) Views.find(decor(s), "Show the clock")).setChecked(false);
        // Switching off the toggle writes the profile setting at once.
        assertFalse(Profile.showClock(ctx));
        ((Switch) Views.find(decor(s), "JavaScript")).setChecked(false);
        assertFalse(Profile.jsEnabled(ctx));
    }

    @Test public void heldBannerOpensHeldListWhichClears() throws Exception {
        HeldStore.add(ctx, "com.example.chat", "Sam", "see you at 6");
        MainActivity m = home();
        // The banner's text carries the held count, here 1.
        View banner = Views.find(decor(m), "1 notifications held");
        assertNotNull(banner);
        banner.performClick();
        Intent held = shadowOf(m).getNextStartedActivity();
        Activity h = Robolectric.buildActivity(HeldActivity.class, held).setup().get();
        assertTrue(Views.shows(decor(h), "com.example.chat — Sam"));
        assertTrue(Views.shows(decor(h), "see you at 6"));
        Views.click(decor(h), "Clear held notifications");
        assertTrue(Views.shows(decor(h), "Nothing is held."));
        // Pausing and resuming re-reads the held store; the banner passes whether it is removed or
        // set to GONE.
        m.onPause();
        m.onResume();
        assertEquals(View.GONE, Views.find(decor(m), "notifications held") == null ? View.GONE
                : Views.find(decor(m), "notifications held").getVisibility());
    }

    @Test public void appPickerSavesTheTickedSet() throws Exception {
        Apps.install(ctx, "com.example.maps", "Maps");
        Apps.install(ctx, "com.example.notes", "Notes");
        for (String key : new String[]{"favorites", "muted_apps", "bypass_apps"}) {
            // The same picker serves all three keys; pref_key chooses which saved set it writes.
            Activity p = Robolectric.buildActivity(AppPickerActivity.class,
                    new Intent(ctx, AppPickerActivity.class).putExtra("pref_key", key).putExtra("title", key))
                    .setup().get();
            ListView list = Views.first(decor(p), ListView.class);
            // Clicking the row at position 1 ticks an app, which the next line expects to be
            // Notes, and the saved set changes right away.
            list.getAdapter().getView(1, null, list).performClick();
            assertEquals(key, java.util.Collections.singleton("com.example.notes"), Prefs.getSet(ctx, key));
        }
        // Profile reads the same keys the picker wrote.
        assertTrue(Profile.mutedApps(ctx).contains("com.example.notes"));
        assertTrue(Profile.bypassApps(ctx).contains("com.example.notes"));
    }
}
