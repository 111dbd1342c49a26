package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The launcher / home surface: a pager with three full-screen pages:
 *   0. Browser
 *   1. Home
 *   2. Walkie-Talkie
 * The page icons at the bottom select Browser / Home / Walkie or open the apps sheet; a long-press
 * on a page's chrome opens the circular Control menu, which shortcuts to Chat / Control Room /
 * Connections / Settings / Apps. The apps sheet also comes up from the strip at the bottom.
 *
 * Any activity can start this with a url via the "control.url" extra (see {@link #EXTRA_URL}):
 * the url is opened in the browser page. Home is the default page.
 */
public class MainActivity extends Activity {

    /** Extra carrying a url to load into the browser page. */
    public static final String EXTRA_URL = "control.url";
    /** Extra carrying a target page index (PAGE_BROWSER/PAGE_HOME/PAGE_WALKIE) to show. */
    public static final String EXTRA_PAGE = "control.page";
    /** Boolean extra that opens the apps sheet. */
    public static final String EXTRA_APPS = "control.apps_sheet";

    /**
     * These values double as child indexes in the pager, set by the add order below.
     */
    public static final int PAGE_BROWSER = 0;
    public static final int PAGE_HOME = 1;
    public static final int PAGE_WALKIE = 2;

    public static final int REQ_HOME_ROLE = 7100;
    public static final int REQ_WALKIE_SCAN = 7200;

    private PagerLayout pager;
    private BackgroundView backgroundView;
    private CircleMenuView circleMenu;
    private AppsSheetView appsSheet;
    private PageIconsView pageIcons;
    private BrowserPage browserPage;
    private HomePage homePage;
    private WalkiePage walkiePage;

    /**
     * Home is the default page.
     */
    private int currentPage = PAGE_HOME;
    /**
     * True only between onResume and onPause; page show/hide callbacks are sent only while live.
     */
    private boolean pagesLive;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the pages are built: building them writes profile.json.
        boolean firstRun = !Profile.exists(this) && !Prefs.get(this).getBoolean(Prefs.KEY_FIRSTRUN_DONE, false);
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);
        setContentView(page);

        pager = new PagerLayout(this);
        browserPage = new BrowserPage(this);
        homePage = new HomePage(this);
        walkiePage = new WalkiePage(this);
        // Add order fixes the indexes: it must match the PAGE_ constants and pageAt().
        pager.addView(browserPage);
        pager.addView(homePage);
        pager.addView(walkiePage);
        pager.setListener(this::selectPage);

        FrameLayout pagerArea = new FrameLayout(this);
        // Later children draw on top: background, then pages, then the apps sheet, with the circle
        // menu topmost.
        backgroundView = new BackgroundView(this);
        pagerArea.addView(backgroundView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pagerArea.addView(pager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        appsSheet = new AppsSheetView(this);
        pagerArea.addView(appsSheet, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        circleMenu = new CircleMenuView(this);
        pagerArea.addView(circleMenu, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the pager area all space left above the page icons.
        page.addView(pagerArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        pager.setMenuTouchHandler(circleMenu::onMenuTouch);
        pager.setChromeLongPressListener(circleMenu::showAt);
        // pageIcons is assigned further down; these lambdas read the field only when they fire,
        // after onCreate.
        pager.setBottomStripListener(() -> {
            appsSheet.show();
            pageIcons.setAppsRaised(true);
        });
        appsSheet.setCloseListener(() -> {
            pageIcons.setAppsRaised(false);
            // Favourites may have changed in the sheet.
            homePage.refresh();
        });
        circleMenu.setListener(new CircleMenuView.Listener() {
            @Override public void onChoose(int item) {
                // Clear the pager's menu state first, whichever item was chosen.
                pager.setMenuOpen(false);
                chooseMenuItem(item);
            }
            @Override public void onDismiss() {
                pager.setMenuOpen(false);
            }
        });

        pageIcons = new PageIconsView(this);
        pageIcons.setListener(target -> {
            // The apps icon opens the sheet; the other slots are page indexes
            if (target == PageIconsView.SLOT_APPS) {
                appsSheet.show();
                pageIcons.setAppsRaised(true);
            } else {
                pager.goToPage(target, true);
            }
        });
        page.addView(pageIcons);

        // pagesLive is still false here, so any selection only records currentPage; onResume sends
        // onPageShown.
        pager.goToPage(PAGE_HOME, false);
        updatePageIcons();

        // Apply intent extras (browser url / page / apps sheet).
        handleIntent(getIntent());

        // Make sure this phone is registered with the relay.
        RelayClient.ensureRegistered(this);

        // While the app is locked, show the lock screen.
        if (Prefs.get(this).getBoolean(Prefs.KEY_APP_LOCKED, false)) {
            // Started on top of this activity, so the pages underneath stay built but unusable.
            startActivity(new Intent(this, LockActivity.class));
        }

        // No profile yet and nothing set up: land on the first-run screen instead.
        if (firstRun) {
            startActivity(new Intent(this, FirstRunActivity.class));
        }
    }

    /**
     * Menu item numbers are not page indexes: item 0 is Home and 1 is Browser, while PAGE_BROWSER
     * is 0.
     */
    private void chooseMenuItem(int item) {
        switch (item) {
            case 0:
                pager.goToPage(PAGE_HOME, true);
                break;
            case 1:
                pager.goToPage(PAGE_BROWSER, true);
                break;
            case 2:
                pager.goToPage(PAGE_WALKIE, true);
                break;
            case 3:
                appsSheet.show();
                pageIcons.setAppsRaised(true);
                break;
            case 4:
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, ControlRoomActivity.class));
                break;
            case 6:
                startActivity(new Intent(this, ConnectionsActivity.class));
                break;
            case 7:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent rather than the first launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Resolves the launch intent's extras: a url for the browser, a page jump and the apps sheet. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra(EXTRA_URL)) {
            String url = intent.getStringExtra(EXTRA_URL);
            // An empty or null url leaves the browser where it is.
            if (url != null && !url.isEmpty()) browserPage.openUrl(url);
        }
        if (intent.hasExtra(EXTRA_PAGE)) {
            // pageAt() returns null for values other than 0–2, so no page gets show/hide callbacks
            // for them.
            pager.goToPage(intent.getIntExtra(EXTRA_PAGE, PAGE_HOME), false);
        }
        if (intent.getBooleanExtra(EXTRA_APPS, false)) {
            appsSheet.show();
            pageIcons.setAppsRaised(true);
        }
    }

    // ---- paging + lifecycle ----------------------------------------------------------------

    private void selectPage(int index) {
        // Re-selecting the visible page must not send a second onPageShown.
        if (index == currentPage && pagesLive) {
            updatePageIcons();
            return;
        }
        PagerLayout.PagerPage previous = pageAt(currentPage);
        PagerLayout.PagerPage next = pageAt(index);
        // Recorded even while paused so onResume shows the right page.
        currentPage = index;
        if (pagesLive) {
            // The old page is hidden before the new one is shown.
            if (previous != null && previous != next) previous.onPageHidden();
            if (next != null) next.onPageShown();
        }
        updatePageIcons();
    }

    private PagerLayout.PagerPage pageAt(int p) {
        switch (p) {
            case PAGE_BROWSER: return browserPage;
            case PAGE_HOME:    return homePage;
            case PAGE_WALKIE:  return walkiePage;
            default:           return null;
        }
    }

    private void updatePageIcons() {
        if (pageIcons != null) pageIcons.setActive(currentPage);
    }

    @Override protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to the app while locked always lands on the lock
        // screen.
        if (Prefs.get(this).getBoolean(Prefs.KEY_APP_LOCKED, false)) {
            startActivity(new Intent(this, LockActivity.class));
        }
        // Set live before showing, so selections made from here on send callbacks.
        pagesLive = true;
        PagerLayout.PagerPage page = pageAt(currentPage);
        if (page != null) page.onPageShown();
        homePage.refresh();
        if (backgroundView != null) backgroundView.refresh();
    }

    @Override protected void onPause() {
        // Hide the page while still live, then stop further callbacks.
        PagerLayout.PagerPage page = pageAt(currentPage);
        if (page != null) page.onPageHidden();
        pagesLive = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // All three pages are torn down, not just the current one.
        homePage.onPageDestroy();
        browserPage.onPageDestroy();
        walkiePage.onPageDestroy();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Home is refreshed whatever the result code, since the role may have changed either way.
        if (requestCode == REQ_HOME_ROLE) {
            homePage.refresh();
        } else if (requestCode == REQ_WALKIE_SCAN && resultCode == RESULT_OK
                && data != null) {
            // Switch to Walkie first so the scanned text is handled on the visible page.
            pager.goToPage(PAGE_WALKIE, false);
            walkiePage.handleScannedText(data.getStringExtra(ScanActivity.RESULT_TEXT));
        }
    }

    /** Back closes the apps sheet or the control menu instead of leaving Home. */
    @Override public void onBackPressed() {
        // Order of back: apps sheet, then menu, then return to Home; on Home, back does nothing
        // and the activity isn't left.
        if (appsSheet != null && appsSheet.isOpen()) {
            appsSheet.hide();
        } else if (circleMenu != null && circleMenu.isOpen()) {
            circleMenu.close();
            pager.setMenuOpen(false);
        } else if (currentPage != PAGE_HOME) {
            pager.goToPage(PAGE_HOME, true);
        }
    }
}
