/*
 * Builds a browser page for the pager: the constructor stacks a toolbar row, a thin progress bar
 * and a WebView that fills the remaining height, then configures the WebView and loads the home
 * page. Typed text goes through navigate, which makes it either an address or a search query.
 * Every http(s) resource request is checked against Blocklist, and other link schemes are handed
 * to other apps through intents. When a normal page finishes loading, a bundled readerable check
 * decides whether to show the Read button; pressing it runs Readability on a copy of the document,
 * and showReader renders the returned article as local HTML. The readerMode flag ties these steps
 * together: exitReader clears it before any navigation, and the page callbacks skip the
 * address-bar reset and detection while it is set.
 */
package app.control.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;

import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

// A browser shown as one swipeable page of the pager: an address bar with
// back/forward, a reader-mode toggle and a menu, a progress bar, and the
// WebView itself.
public class BrowserPage extends LinearLayout implements PagerLayout.PagerPage {

    /**
     * Serves as the Context for every view, and is used to start activities, show toasts and read
     * assets.
     */
    private final Activity act;
    private WebView web;
    private EditText urlBar;
    private ProgressBar progress;
    private Button readButton;
    /**
     * Holds the URL passed to the latest onPageStarted; bookmarking, sharing, opening elsewhere,
     * reloading from reader mode and the reader view's base URL all read it.
     */
    private String currentUrl = "";
    /**
     * True while the WebView shows the generated reader HTML instead of the page; only showReader
     * sets it and only exitReader clears it.
     */
    private boolean readerMode = false;
    /**
     * Makes onPageDestroy run at most once, since a destroyed WebView must not be used again.
     */
    private boolean destroyed = false;

    // Readability scripts, lazy-loaded from the app's assets.
    private String readabilityJs;
    /**
     * Null until first needed, then the asset text; an empty string means the asset could not be
     * read, and it is not retried.
     */
    private String readerableJs;
    private boolean readerScriptsInjected = false;

    private static final String HOME_PAGE = "https://duckduckgo.com";

    /**
     * Inlined into the head of the HTML that showReader builds; the article is capped at 680px
     * wide and images shrink to fit it.
     */
    private static final String READER_CSS =
        "html{background:#101613}" +
        "body{margin:0;padding:28px 20px 48px;background:#101613;color:#E8EDE9;" +
          "font-family:sans-serif;font-size:18px;line-height:1.65}" +
        "article{max-width:680px;margin:0 auto}" +
        "h1{font-size:30px;line-height:1.25;font-weight:600;margin:0 0 10px}" +
        "h2{font-size:24px;line-height:1.3;margin:30px 0 10px}" +
        "h3{font-size:20px;margin:26px 0 8px}" +
        "p{margin:0 0 18px}" +
        ".meta{color:#93A399;font-size:14px;margin-bottom:26px}" +
        "a{color:#4ADE80}" +
        "img,figure img{max-width:100%;height:auto;border-radius:6px}" +
        "figure{margin:22px 0}" +
        "figcaption{color:#93A399;font-size:14px;margin-top:6px}" +
        "blockquote{border-left:3px solid #4ADE80;margin:22px 0;padding:4px 0 4px 16px;color:#C4CFC6}" +
        "pre,code{font-size:14px}" +
        "pre{overflow-x:auto;background:#171E1A;padding:12px;border-radius:6px}" +
        "ul,ol{margin:0 0 18px;padding-left:24px}" +
        "li{margin-bottom:8px}" +
        "table{border-collapse:collapse}td,th{border:1px solid #2A332D;padding:6px 10px}";

    /**
     * Children are added as bar, progress, web, so the vertical layout stacks them in that order
     * from the top.
     */
    public BrowserPage(Activity act) {
        super(act);
        this.act = act;

        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        LinearLayout bar = new LinearLayout(act);
        bar.setOrientation(HORIZONTAL);
        bar.setBackgroundColor(Color.TRANSPARENT);
        int pad = Ui.dp(act, 8);
        bar.setPadding(pad, pad, pad, pad);
        addView(bar);

        // The lambdas read web only when clicked, which can only happen after the constructor has
        // assigned it below.
        // Going back or forward leaves the reader view, as following a link does.
        bar.addView(navButton("\u2039", v -> { if (web.canGoBack()) { exitReader(); web.goBack(); } }));
        bar.addView(navButton("\u203A", v -> { if (web.canGoForward()) { exitReader(); web.goForward(); } }));

        urlBar = new EditText(act);
        urlBar.setSingleLine(true);
        urlBar.setTextSize(13);
        urlBar.setTypeface(Typeface.MONOSPACE);
        urlBar.setTextColor(Ui.TEXT);
        urlBar.setHintTextColor(Ui.DIM);
        urlBar.setHint("Search or enter address");
        urlBar.setBackground(Ui.roundedStroke(act, Ui.SURFACE, 999, Ui.LINE));
        urlBar.setPadding(Ui.dp(act, 16), Ui.dp(act, 9), Ui.dp(act, 16), Ui.dp(act, 9));
        urlBar.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Fires on the keyboard's Go action or on a hardware Enter key; returning true consumes
        // the event.
        urlBar.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                navigate(urlBar.getText().toString());
                return true;
            }
            return false;
        });
        // Zero width with weight 1 gives the address bar whatever width the buttons leave in the
        // row.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(Ui.dp(act, 4), 0, Ui.dp(act, 4), 0);
        bar.addView(urlBar, lp);

        readButton = navButton("Read", v -> toggleReader());
        // Stays hidden until detectReaderable reports the page as readerable, or until showReader
        // turns it into the Full page switch.
        readButton.setVisibility(GONE);
        bar.addView(readButton);

        bar.addView(navButton("\u22EE", this::showMenu));

        progress = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        addView(progress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 3)));

        // Created after the toolbar and before setupWebView, which dereferences web.
        web = new WebView(act);
        // Zero height with weight 1 gives the WebView all the vertical space below the bar and the
        // progress line.
        addView(web, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setupWebView();
        web.loadUrl(HOME_PAGE);
    }

    private Button navButton(String label, View.OnClickListener onClick) {
        Button b = new Button(act);
        b.setText(label);
        b.setTextSize(16);
        b.setTextColor(Ui.TEXT);
        b.setBackground(Ui.roundedStroke(act, Ui.SURFACE2, 9, Ui.LINE));
        b.setMinWidth(Ui.dp(act, 44));
        // The theme's button style sets an 88dp View minimum too, which setMinWidth leaves.
        b.setMinimumWidth(Ui.dp(act, 44));
        b.setOnClickListener(onClick);
        return b;
    }

    private void setupWebView() {
        WebSettings s = web.getSettings();
        // The preference is read once, when the page is built.
        s.setJavaScriptEnabled(Prefs.jsOn(act));
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSafeBrowsingEnabled(true);   // Google Safe Browsing
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // First-party cookies are kept, while third-party cookies are refused for this WebView.
        cm.setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides at 100 and reappears with the next progress value below it.
                progress.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called for every resource request, such as images and scripts, not only for
                // top-level navigations.
                Uri u = request.getUrl();
                String scheme = u.getScheme();
                if (("http".equals(scheme) || "https".equals(scheme))
                        && Blocklist.isBlocked(act, u.getHost())) {
                    // A blocked http(s) host gets an empty text/plain body, so the request never
                    // reaches the network.
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                // The superclass returns null, which lets the WebView fetch the resource itself.
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Following a link always drops back to the normal
                    // rendering of the page.
                    if (readerMode) exitReader();
                    // Returning false lets the WebView load the http(s) link in place.
                    return false;
                }
                // Non-http(s) schemes (market:, tel:, mailto:, etc.) go to
                // the outside world.
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception ignored) {
                    // No handler for that scheme on this device — swallow it.
                }
                // Returning true stops the WebView from loading the URL, whether or not an app
                // took it.
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                currentUrl = url;
                readerScriptsInjected = false;
                // While reader mode is set, the address bar and the Full page button are left as
                // showReader set them.
                if (!readerMode) {
                    urlBar.setText(displayUrl(url));
                    readButton.setVisibility(GONE);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Detection runs only for normal pages, so the reader view never hides or shows
                // its own button.
                if (!readerMode) detectReaderable();
            }
        });
    }

    /**
     * Returns the URL unchanged; it is the single place where address-bar text is made from a URL.
     */
    private String displayUrl(String url) {
        return url;
    }

    /**
     * Turns address-bar text into a URL, leaves reader mode, loads the URL and moves focus to the
     * WebView; blank input does nothing.
     */
    private void navigate(String input) {
        String t = input.trim();
        if (t.isEmpty()) return;
        if (!t.startsWith("http://") && !t.startsWith("https://")) {
            t = t.contains(".") && !t.contains(" ")
                    ? "https://" + t
                    : "https://duckduckgo.com/?q=" + Uri.encode(t);
        }
        exitReader();
        web.loadUrl(t);
        web.requestFocus();
    }

    private void showMenu(View anchor) {
        // The menu is rebuilt on each open and items are matched by title, so the strings added
        // here must equal the ones compared below.
        PopupMenu pm = new PopupMenu(act, anchor);
        pm.getMenu().add("Reload");
        pm.getMenu().add("Bookmark this page");
        pm.getMenu().add("Bookmarks");
        pm.getMenu().add("Share page");
        pm.getMenu().add("Open in another browser");
        pm.setOnMenuItemClickListener(mi -> {
            String t = mi.getTitle().toString();
            if (t.equals("Reload")) {
                // Reloading in reader mode brings back the full page, which the reader view
                // replaced, so it is loaded again.
                if (readerMode) { exitReader(); web.loadUrl(currentUrl); }
                else web.reload();
            } else if (t.equals("Bookmark this page")) {
                Profile.addBookmark(act, web.getTitle(), currentUrl);
                Toast.makeText(act, "Bookmarked", Toast.LENGTH_SHORT).show();
            } else if (t.equals("Bookmarks")) {
                act.startActivity(new Intent(act, BookmarksActivity.class));
            } else if (t.equals("Share page")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, currentUrl);
                act.startActivity(Intent.createChooser(i, "Share page"));
            } else if (t.equals("Open in another browser")) {
                // CATEGORY_BROWSABLE with a chooser offers the apps that can open the link; if
                // none can start, a toast is shown instead of letting the exception escape.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                try { act.startActivity(Intent.createChooser(i, "Open with")); }
                catch (Exception e) { Toast.makeText(act, "No other browser found", Toast.LENGTH_SHORT).show(); }
            }
            // Every click is reported as handled, including a title that matches no branch.
            return true;
        });
        pm.show();
    }

    @Override
    public void onPageDestroy() {
        // A repeated call returns here, so web.destroy runs once.
        if (destroyed) return;
        destroyed = true;
        if (web != null) web.destroy();
    }

    // Pause and resume the WebView's timers and media as the page
    // leaves and returns to the screen.
    @Override
    public void onPageShown() {
        if (web != null) web.onResume();
    }

    @Override
    public void onPageHidden() {
        if (web != null) web.onPause();
    }

    // Horizontal drags that start on the WebView belong to the page, not
    // to the pager.
    @Override
    public boolean ownsHorizontalGesture(float fingerX, float fingerY) {
        // Compares against the WebView's bounds within this layout, so the finger position must be
        // in this page's coordinates; the right and bottom edges are exclusive.
        if (web == null) return false;
        return fingerX >= web.getLeft() && fingerX < web.getRight()
                && fingerY >= web.getTop() && fingerY < web.getBottom();
    }

    /**
     * Loads a URL as given, without navigate's rewriting; null or empty input is ignored, and
     * reader mode is left first.
     */
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        exitReader();
        web.loadUrl(url);
    }

    /**
     * The reader script evaluates to Readability's parsed article as a
     * JSON string, or an empty string if there is none; evaluateJavascript
     * hands that value back JSON-encoded.
     */
    private static String jsResultString(String result) {
        if (result == null) return "";
        try {
            // The outer JSON string literal is decoded once, yielding the article JSON text; the
            // literal null decodes to JSONObject.NULL, which is not a String, so it gives an empty
            // string, as does any parse error.
            Object v = new JSONTokener(result).nextValue();
            return v instanceof String ? (String) v : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a whole asset as UTF-8 text in 8192-character chunks; any failure, such as a missing
     * asset, gives an empty string.
     */
    private String assetText(String name) {
        try (InputStream in = act.getAssets().open(name);
             BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void detectReaderable() {
        if (readerableJs == null) readerableJs = assetText("Readability-readerable.js");
        // An asset that could not be read leaves the Read button hidden for every page.
        if (readerableJs.isEmpty()) return;
        // The newline and semicolon keep the call a separate statement even if the script ends
        // without one, so the expression's value is the call's result.
        String expr = readerableJs + "\n"
                + ";isProbablyReaderable(document, {minContentLength: 300});";
        web.evaluateJavascript(expr, result -> {
            // The result arrives JSON-encoded, so a readerable page yields the text true; anything
            // else leaves the button as onPageStarted left it.
            if ("true".equals(result)) readButton.setVisibility(VISIBLE);
        });
    }

    /**
     * In reader mode, reloads currentUrl to leave it; otherwise extracts the article and hands it
     * to showReader.
     */
    private void toggleReader() {
        if (readerMode) {
            // Reload the original page to leave reader mode.
            exitReader();
            web.loadUrl(currentUrl);
            return;
        }
        // Loaded once; if the asset is empty, the script still runs, Readability is undefined, and
        // its try/catch returns an empty string.
        if (readabilityJs == null) readabilityJs = assetText("Readability.js");
        // Readability parses a clone, so the live document is left as it is; the cleaned article
        // comes back as a JSON string, or an empty string if parsing finds nothing or throws.
        String expr = readabilityJs + "\n"
                + ";(function(){ try {"
                + "  var clone = document.cloneNode(true);"
                + "  var article = new Readability(clone).parse();"
                + "  if (!article) { return ''; }"
                + "  else {"
                + "    var holder = document.createElement('div');"
                + "    holder.innerHTML = article.content;"
                // Strip active elements, event handlers and javascript:
                // links from the article before it is shown.
                + "    holder.querySelectorAll('script,iframe,object,embed,form,button,link,style')"
                + "      .forEach(function(n){ n.remove(); });"
                + "    holder.querySelectorAll('*').forEach(function(n){"
                + "      for (var i = n.attributes.length - 1; i >= 0; i--) {"
                + "        var a = n.attributes[i];"
                + "        if (a.name.toLowerCase().indexOf('on') === 0"
                + "            || ((a.name === 'href' || a.name === 'src')"
                + "                && a.value.toLowerCase().indexOf('javascript:') === 0)) {"
                + "          n.removeAttribute(a.name);"
                + "        }"
                + "      }"
                + "    });"
                + "    article.content = holder.innerHTML;"
                + "    return JSON.stringify(article);"
                + "  }"
                + "} catch (e) { return ''; } })();";
        // The script's string value is JSON-encoded again on the way back, so jsResultString
        // unwraps it before showReader parses the article object.
        web.evaluateJavascript(expr, result -> showReader(jsResultString(result)));
    }

    /**
     * Only clears the flag and resets the button label; it loads nothing, so every caller follows
     * it with its own load.
     */
    private void exitReader() {
        if (!readerMode) return;
        readerMode = false;
        readButton.setText("Read");
    }

    /**
     * Empty input, bad JSON, a length below 400 or empty content all end in the same toast and
     * leave the current page shown.
     */
    private void showReader(String json) {
        String title = "", byline = "", published = "", site = "", content = "";
        int length = 0;
        try {
            if (json == null || json.isEmpty()) throw new Exception("empty");
            JSONObject o = new JSONObject(json);
            title     = o.optString("title", "");
            byline    = o.optString("byline", "");
            published = o.optString("publishedTime", "");
            site      = o.optString("siteName", "");
            content   = o.optString("content", "");
            length    = o.optInt("length", 0);
        } catch (Exception e) {
            Toast.makeText(act, "No readable article found on this page.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Too little text to be worth a reader view.
        if (length < 400 || content.isEmpty()) {
            Toast.makeText(act, "No readable article found on this page.", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder meta = new StringBuilder();
        if (!byline.isEmpty()) meta.append(escapeHtml(byline));
        if (!published.isEmpty()) {
            // A separator goes only between parts that are present; for example, a byline and a
            // site alone give "byline · site".
            if (meta.length() > 0) meta.append(" \u00B7 ");
            // Keeps at most the first ten characters of the published time; a shorter value is
            // kept whole.
            meta.append(escapeHtml(published.substring(0, Math.min(10, published.length()))));
        }
        if (!site.isEmpty()) {
            if (meta.length() > 0) meta.append(" \u00B7 ");
            meta.append(escapeHtml(site));
        }

        // Title and metadata are escaped here; the content is inserted as returned, after the page
        // script removed scripts, frames, forms, styles, event handlers and javascript: links from
        // it.
        String html = "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + READER_CSS + "</style>"
                + "</head><body><article>"
                + "<h1>" + escapeHtml(title) + "</h1>"
                + (meta.length() > 0 ? "<p class=\"meta\">" + meta + "</p>" : "")
                + content
                + "</article></body></html>";

        // Set before the load, so onPageStarted and onPageFinished treat the reader HTML as the
        // reader view.
        readerMode = true;
        // The same button switches back to the full page.
        readButton.setVisibility(VISIBLE);
        readButton.setText("Full page");
        // Using currentUrl as the base URL makes relative links and images in the article resolve
        // against the original page.
        web.loadDataWithBaseURL(currentUrl, html, "text/html", "utf-8", null);
    }

    private static String escapeHtml(String s) {
        // "&" is replaced first so the entities added by later replacements are not escaped again;
        // "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
