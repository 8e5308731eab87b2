/*
 * Builds on YagiWebController's setup and adds the tab's own bookkeeping. The constructor passes
 * the tab's Ghost Mode flag to the parent as mode 1 or 0 and records the requested address.
 * initialize then swaps in a tab-scoped HTML bridge and client. Each completed load goes from
 * TabWebViewClient.onPageFinished into onTabPageLoaded, which writes the shared stateMap, the
 * saved tab row and the thumbnail; history is written earlier, when the page first becomes
 * visible. Every write is keyed by the tag taken at construction, so a loader that finishes after
 * the user switched tabs still updates its own tab.
 */
package in.torririx.yagi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.tobiasrohloff.view.NestedScrollWebView;

import in.torririx.yagi.utils.JsHtmlBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Loads an address in a browser tab: the tab's counterpart of YagiWebController and
 * YagiWebViewClient, which serve Window browsing and whose work it reuses. The tab's Ghost Mode
 * state picks the mode, so YagiWebController routes the page through the Blaze or the local Ghost
 * Mode proxy, or clears the proxy when Ghost Mode is off; it also sets up the web view, the
 * address bar, downloads, error pages and the load itself. On top of that the tab keeps its own
 * state: "<tab>_url" (the address the tab shows) and "<tab>_rendered" (its page has loaded once, so
 * MainActivity.openTab only shows it again) in stateMap, a history entry listed in history
 * (window 0), the saved tab row that restoreTabs, the tab badge and the tab manager read, and the
 * page's HTML and thumbnail as cacheDir/<tab>.html and .png. All its work starts in the
 * constructor.
 */
class PageLoader extends YagiWebController {

    /**
     * Prefix of pages bundled in the app's assets; onTabPageLoaded treats any address under it as
     * an error page rather than a site.
     */
    private static final String ASSET_PAGE = "file:///android_asset/";

    /**
     * The caller's map itself, held by reference, so writes made here are seen by everyone else
     * holding it; read here for "ghost_mode" and "current_tab".
     */
    private final HashMap<String, String> stateMap;
    // the tab this loader works for; current_tab may move on while the page loads
    private final String tag;

    PageLoader(MainActivity activity, NestedScrollWebView web, String url, HashMap<String, String> stateMap) {
        // Any Ghost Mode value other than exactly "enabled", a missing key included, gives mode 0;
        // the parent gets it before the stateMap field below is set.
        super(activity, web, url, "enabled".equals(stateMap.get("ghost_mode")) ? 1 : 0);
        this.stateMap = stateMap;
        tag = stateMap.get("current_tab");
        // Recorded before any load, so an error page reached on the very first load can still fall
        // back to this address in onTabPageLoaded.
        stateMap.put(tag + "_url", AppUtils.addHttpIfMissing(url));
    }

    @Override
    public void initialize() {
        // The parent's setup runs first; the two assignments below run after it so they win over
        // anything it set for the bridge and the client.
        super.initialize();
        // The tab's HTML is kept under its own tag, and its client records the tab's pages.
        htmlBridge = new JsHtmlBridge(context, tag);
        webView.setWebViewClient(new TabWebViewClient());
    }

    private void onTabPageLoaded(WebView view, String url) {
        // An error page keeps the address of the site that failed, so reload goes back to it.
        String pageUrl = url.startsWith(ASSET_PAGE) ? stateMap.get(tag + "_url") : url;
        stateMap.put(tag + "_url", pageUrl);
        stateMap.put(tag + "_rendered", "1");
        // Only the tab on screen owns the address bar; a background tab that finishes late must
        // not overwrite what the user sees.
        if (tag.equals(stateMap.get("current_tab"))) {
            urlInput.setText(pageUrl);
        }
        // An empty string, not null, goes to saveTab when the page has no favicon.
        String favicon = "";
        if (view.getFavicon() != null) {
            favicon = AppUtils.bitmapToBase64(view.getFavicon());
        }
        // A page with no title is saved under its address.
        String title = view.getTitle() != null ? view.getTitle() : pageUrl;
        settings.saveTab(tag, title, pageUrl, favicon, 1, mode);
        // Drawn after the page has finished, so the thumbnail shows the loaded content.
        saveThumbnail(view);
    }

    /**
     * Keeps what the tab shows, at half size, as the tab manager's thumbnail.
     */
    private void saveThumbnail(WebView view) {
        int width = view.getWidth() / 2;
        int height = view.getHeight() / 2;
        // A view not yet laid out, or under 2 px on a side, gives 0 here; Bitmap.createBitmap
        // throws on a zero size, so nothing is saved.
        if (width == 0 || height == 0) {
            return;
        }
        // RGB_565 takes two bytes per pixel and has no alpha, e.g. a 1080x1920 view gives a
        // 540x960 bitmap of about 1 MB.
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbnail);
        // Scaling the canvas before drawing makes the full-size view fit the half-size bitmap.
        canvas.scale(0.5f, 0.5f);
        view.draw(canvas);
        // Replaces the tab's earlier thumbnail file; try-with-resources closes the stream even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), tag + ".png"))) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only logged and does not affect the page or the saved tab.
            AppUtils.logDebug("tab thumbnail not saved " + e);
        }
    }

    private class TabWebViewClient extends YagiWebViewClient {

        TabWebViewClient() {
            // The parent client is bound to this loader, whose fields such as mode and settings
            // the overrides below also use.
            super(PageLoader.this);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Tab pages go to history as window 0, the ones history lists.
            String favIcon = "";
            if (view.getFavicon() != null) {
                favIcon = AppUtils.bitmapToBase64(view.getFavicon());
            }
            // view.getTitle() is passed as it is here, with no fallback to the address as in
            // onTabPageLoaded.
            settings.insertHistory(view.getTitle(), url, favIcon, 1, mode, 0, "");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // YagiWebViewClient takes a finish as the page's end unless a redirect is under way.
            boolean loaded = !redirecting;
            super.onPageFinished(view, url);
            if (loaded) {
                onTabPageLoaded(view, url);
            }
        }
    }
}
