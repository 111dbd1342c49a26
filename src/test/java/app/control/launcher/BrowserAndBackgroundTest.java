package app.control.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserAndBackgroundTest {
    private Context ctx;

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Phones.fresh(ctx);
        Prefs.get(ctx).edit().putBoolean("firstrun_done", true).apply();
        Relay.standIn();
    }

    /**
     * Minimal request for calling shouldInterceptRequest directly: only the URL varies; it is
     * always a non-main-frame GET with no redirect, gesture or headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test public void browserLoadsSearchesBlocksBookmarksAndReads() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowserPage page = Views.first(m.getWindow().getDecorView(), BrowserPage.class);
        WebView web = Views.first(page, WebView.class);
        ShadowWebView sw = shadowOf(web);
        EditText bar = Views.first(page, EditText.class);
        // A bare host is loaded as https, while text containing a space is sent to a search with
        // the query percent-encoded, so "quiet phones" becomes q=quiet%20phones.
        bar.setText("example.org");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", sw.getLastLoadedUrl());
        bar.setText("quiet phones");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://duckduckgo.com/?q=quiet%20phones", sw.getLastLoadedUrl());

        WebViewClient client = sw.getWebViewClient();
        // A request to an ads host gets a non-null response whose body is empty (the first read
        // returns -1), while an ordinary script gets null so the WebView fetches it itself.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, get("https://ads.doubleclick.net/x.js"));
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(web, get("https://example.org/app.js")));

        // onPageStarted gives the page its current URL; menu item 1 then bookmarks that URL as the
        // first saved bookmark.
        client.onPageStarted(web, "https://example.org/story", null);
        Views.click(page, "\u22EE");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("https://example.org/story", Profile.bookmarks(ctx).getJSONObject(0).getString("url"));

        // Finishing a page injects a readerable check; the Read button stays hidden until that
        // script's callback answers "true".
        client.onPageFinished(web, "https://example.org/story");
        assertTrue(sw.getLastEvaluatedJavascript().contains("function isProbablyReaderable"));
        View read = Views.find(page, "Read");
        assertEquals(View.GONE, read.getVisibility());
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.VISIBLE, read.getVisibility());
        // Measured at a 360dp phone width, the address bar must still keep at least 120dp once the
        // Read button is showing.
        int phone = Ui.dp(m, 360);
        page.measure(View.MeasureSpec.makeMeasureSpec(phone, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(phone * 2, View.MeasureSpec.EXACTLY));
        assertTrue(bar.getMeasuredWidth() >= Ui.dp(m, 120));
        // Clicking Read injects the Readability code plus a parse call; a result of the JSON
        // string "{}" holds no article and only raises a toast.
        read.performClick();
        assertTrue(sw.getLastEvaluatedJavascript().contains("new Readability(clone).parse()"));
        assertTrue(sw.getLastEvaluatedJavascript().contains("function Readability("));
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{}\"");
        assertEquals("No readable article found on this page.", ShadowToast.getTextOfLatestToast());
        // The callback value is passed through JSONObject.quote because evaluateJavascript hands
        // back a JSON-encoded string, so the page side returns the article JSON as one quoted
        // string.
        StringBuilder body = new StringBuilder("<p>");
        for (int i = 0; i < 60; i++) body.append("Quiet words about phones. ");
        JSONObject article = new JSONObject().put("title", "On quiet").put("byline", "Ana")
                .put("content", body.append("</p>").toString()).put("length", body.length());
        read.performClick();
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(article.toString()));
        // The parsed article is shown with loadDataWithBaseURL, title in an h1, and the Read
        // button relabels itself "Full page".
        String shown = sw.getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("<h1>On quiet</h1>"));
        assertTrue(shown.contains("Quiet words about phones."));
        assertEquals("Full page", ((android.widget.TextView) read).getText().toString());

        Views.click(page, "\u22EE");                   // Reload brings back the full page
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Reload goes to the story URL rather than the reader data, and the button is back to
        // "Read".
        assertEquals("https://example.org/story", sw.getLastLoadedUrl());
        assertEquals("Read", ((android.widget.TextView) read).getText().toString());
        // Reader view is entered again so the back step below starts from it.
        read.performClick();
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(article.toString()));
        sw.setCanGoBack(true);                          // the reader view stands over the page
        Views.click(page, "\u2039");                   // so does going back
        assertEquals("Read", ((android.widget.TextView) read).getText().toString());
    }

    /**
     * Lays the view out at 40x40, calls refresh before drawing so each sample follows the latest
     * saved background, and returns the centre pixel at (20, 20).
     */
    private static int pixelOf(BackgroundView v) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        v.layout(0, 0, 40, 40);
        v.refresh();
        v.draw(new Canvas(b));
        return b.getPixel(20, 20);
    }

    @Test public void backgroundEditorChangesWhatTheBackgroundDraws() throws Exception {
        Activity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        // This view lives apart from the editor, so a changed pixel shows that the editor's choice
        // reached the stored profile and not only the editor's own preview.
        BackgroundView drawn = new BackgroundView(a);
        ((View) Views.find(a.getWindow().getDecorView(), "Plum").getParent()).performClick();
        assertEquals("#1B1030", Profile.background(ctx).getString("value"));
        assertEquals(Color.parseColor("#1B1030"), pixelOf(drawn));

        ((View) Views.find(a.getWindow().getDecorView(), "Ember").getParent()).performClick();
        assertEquals("gradient", Profile.background(ctx).getString("type"));
        int gradient = pixelOf(drawn);
        assertNotEquals(Color.parseColor("#1B1030"), gradient);

        SeekBar dim = Views.first(a.getWindow().getDecorView(), SeekBar.class);
        // Dim at 50 is stored as scrim 50 and lowers the red channel; sampling twice gives the
        // same pixel, so drawing at a fixed scrim is stable.
        shadowOf(dim).getOnSeekBarChangeListener().onProgressChanged(dim, 50, true);
        assertEquals(50, Profile.background(ctx).getInt("scrim"));
        int dimmed = pixelOf(drawn);
        assertTrue(Color.red(dimmed) < Color.red(gradient));
        assertEquals(dimmed, pixelOf(drawn));

        // An 8x8 PNG of rgb(200, 40, 40) is served by the shadow content resolver at a content URI
        // and returned as the picker's result.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        Views.click(a.getWindow().getDecorView(), "Pick a photo");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Saving the photo is awaited with Relay.until on the stored type rather than asserted at
        // once; with dim back at 0 the centre pixel's red must exceed 150, showing the photo is
        // drawn.
        Relay.until(() -> "photo".equals(Profile.background(ctx).optString("type")));
        assertTrue(Backgrounds.photoFile(ctx).exists());
        shadowOf(dim).getOnSeekBarChangeListener().onProgressChanged(dim, 0, true);
        assertTrue(Color.red(pixelOf(drawn)) > 150);

        // Removing the photo falls back to a color background and deletes the stored photo file.
        Views.click(a.getWindow().getDecorView(), "Remove photo");
        assertEquals("color", Profile.background(ctx).getString("type"));
        assertFalse(Backgrounds.photoFile(ctx).exists());
    }
}
