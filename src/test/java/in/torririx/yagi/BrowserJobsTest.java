/*
 * Robolectric tests that drive the browser screen from start to finish against a local backend,
 * then read back what changed. They check the URL a tab's WebView was last told to load, started
 * Intents, toasts, snackbars, dialogs, the app's SQLite rows and the calls the backend recorded.
 * Each test calls start or startWithHomeContent: both start the backend and MainActivity and then
 * call bind, which points urlInput and db at the current activity, so any relaunch must bind again
 * before those fields are used. finishLoad plays WebView's part by calling the client's callbacks
 * in order, and longPressItem fakes the hit test and, for image links, the href message. The
 * remaining helpers pull shared text, the latest download, the clipboard and feed rows out of the
 * app.
 */
package in.torririx.yagi;

import static in.torririx.yagi.StartJobsTest.app;
import static in.torririx.yagi.StartJobsTest.homeFeed;
import static in.torririx.yagi.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.facebook.ads.NativeAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser screen's jobs as a user runs them: the address bar, tabs and their badge and restore,
 * back/forward/reload with history, bookmarks and sharing, the main menu, the home feed (news pages,
 * trending, top sites, house ads), long-press menus in a page and finished downloads. Robolectric's
 * WebView loads nothing, so a page's load is reported to the app's WebViewClient as WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BrowserJobsTest {

    /**
     * The page most tests load and pass to finishLoad, so saved tabs, history, bookmarks and
     * shares all carry it.
     */
    private static final String SITE = "https://site.example.org/page";
    /**
     * The tail appended to shared page URLs, links, ad shares and shareText; the row that shares
     * the app uses viral_tag_2 instead.
     */
    private static final String VIRAL = "\n\nShared from my browser";
    // the seed's 12 news, less the one without an image, which the feed skips
    private static final long NEWS_WITH_IMAGE = 11;

    private BackendServer server;
    private MainActivity main;
    /**
     * Set by bind from the current MainActivity; after a relaunch it points at the old activity's
     * field until bind runs again.
     */
    private EditText urlInput;
    private YagiDatabaseHelper db;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addressBarLoadsAddressesSearchesWordsAndLooksUpWindowLinks() throws Exception {
        start();
        WebView web = Launcher.openPage(main, "example.com/news");
        Fragment tab = main.currentTabFragment();
        assertTrue(tab instanceof NewsFragment && !"hometab".equals(tab.getTag()));
        assertEquals("http://example.com/news", shadowOf(web).getLastLoadedUrl());

        // Words become a search with the text percent-encoded, spaces as %20 and & as %26, and the
        // search loads in the same tab.
        assertEquals("https://www.google.com/search?q=salt%20%26%20vinegar%20crisps", shadowOf(Launcher.openPage(main, "salt & vinegar crisps")).getLastLoadedUrl());
        assertEquals(tab, main.currentTabFragment());

        // The yagi_advance string is a keyword: the address bar starts YAGIAdvanceActivity instead
        // of loading a page.
        Launcher.openPage(main, main.getString(R.string.yagi_advance));
        assertEquals(YAGIAdvanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // An address under /w/ is looked up as a window: its last path segment goes to
        // hash2window, and the loading dialog must close.
        Launcher.openPage(main, "https://appsite.example/w/w1harbour");
        waitFor(() -> !server.calls("hash2window").isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("w1harbour", server.calls("hash2window").get(0).get("window_hash"));
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Please login to access Window"));
        // The first snackbar is waited out so that the next shows check cannot match its text.
        Launcher.waitOutSnackbar(main);
        Launcher.openPage(main, "https://appsite.example/w/nosuchhash");
        waitFor(() -> server.calls("hash2window").size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Oops! Window not found"));

        // a lookup that the server turns away closes its dialog too
        Launcher.refuseCalls(() -> {
            Launcher.openPage(main, "https://appsite.example/w/w1harbour");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
    }

    @Test
    public void pagesGetNoNativeObjectNorPlainHttpContentAndTheirHtmlIsKept() throws Exception {
        start();
        WebView web = Launcher.openPage(main, SITE);
        // No HtmlViewer JavaScript interface is added, and the page may never mix plain-http
        // content into itself.
        assertNull(shadowOf(web).getJavascriptInterface("HtmlViewer"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        finishLoad(web, SITE);
        // the page's HTML, as the web view answers the client's script, is kept for the tab
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body>Hi</body></html>\"");
        // The HTML is saved in the cache folder as the tab's tag plus .html, unquoted from the
        // JSON string that evaluateJavascript hands back.
        File kept = new File(main.getCacheDir(), main.currentTabFragment().getTag() + ".html");
        assertEquals("<html><body>Hi</body></html>", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void intentLinkWithNoAppOpensOnlyAWebFallback() throws Exception {
        start();
        WebView web = Launcher.openPage(main, SITE);
        finishLoad(web, SITE);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String link = "intent://scan/#Intent;scheme=zxing;";
        client.shouldOverrideUrlLoading(web, GhostModeTest.request(link + "S.browser_fallback_url=https%3A%2F%2Fsite.example.org%2Fapp;end"));
        assertEquals("https://site.example.org/app", shadowOf(web).getLastLoadedUrl());
        // a fallback that is no web address, or none, leaves the link
        assertTrue(client.shouldOverrideUrlLoading(web, GhostModeTest.request(link + "S.browser_fallback_url=mailto%3Ashop%40example.org;end")));
        assertTrue(client.shouldOverrideUrlLoading(web, GhostModeTest.request(link + "end")));
        // Neither refused link changed what the tab last loaded.
        assertEquals("https://site.example.org/app", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void fullscreenVideoLeavesNoViewBehindAndLetsTheScreenSleep() throws Exception {
        start();
        WebView web = Launcher.openPage(main, SITE);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        FrameLayout fullscreen = main.findViewById(R.id.fullscreen);
        // Two rounds check that a second show after a hide again leaves exactly one child in the
        // fullscreen frame, and that keep-screen-on is cleared each time.
        for (int i = 0; i < 2; i++) {
            chrome.onShowCustomView(new View(main), null);
            assertEquals(1, fullscreen.getChildCount());
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            chrome.onHideCustomView();
            assertEquals(0, fullscreen.getChildCount());
            assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertEquals(View.VISIBLE, web.getVisibility());
        }
    }

    @Test
    public void loadedTabIsCountedSavedAndRestoredOnNextStart() throws Exception {
        start();
        WebView web = Launcher.openPage(main, SITE);
        String tag = main.currentTabFragment().getTag();
        finishLoad(web, SITE);
        // The finished load saved one active tab row, with the fragment tag as its key and the
        // page URL as its note.
        assertEquals(1, db.getActiveTabs().size());
        assertEquals(tag, db.getActiveTabs().get(0).getKey());
        assertEquals(SITE, db.getActiveTabs().get(0).getNote());
        assertEquals(SITE, urlInput.getText().toString());

        // a new tab from the main menu: the badge counts the saved tab and the new one
        int fragments = main.getSupportFragmentManager().getFragments().size();
        // Row 0 of the main menu list opens a new tab, which adds one fragment.
        Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, 0);
        assertEquals(fragments + 1, main.getSupportFragmentManager().getFragments().size());
        assertTrue(badge().isVisible());
        assertEquals(2, badge().getNumber());

        // the next start restores the saved tab; opening it loads its page again
        main = StartJobsTest.launch();
        assertTrue(badge().isVisible());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(tag));
        // Opening the restored tab loads its saved URL again.
        main.openTab(tag);
        Launcher.idleFor(600);
        // urlInput would still point at the old activity's view here, so the address bar is read
        // from the new main.
        assertEquals(SITE, ((EditText) main.findViewById(R.id.url_input)).getText().toString());
        assertEquals(SITE, shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());
    }

    @Test
    public void backForwardReloadAndHistoryEntries() throws Exception {
        start();
        String next = "https://site.example.org/next";
        WebView web = Launcher.openPage(main, SITE);
        finishLoad(web, SITE);
        web.loadUrl(next); // a tapped link
        finishLoad(web, next);

        // The WebView history is SITE then next: back shows SITE, forward returns to next, and a
        // second forward has nowhere to go.
        bottomNav(R.id.bottom_page_back);
        assertEquals(SITE, urlInput.getText().toString());
        assertEquals(SITE, web.getUrl());
        bottomNav(R.id.bottom_page_forward);
        assertEquals(next, urlInput.getText().toString());
        assertEquals(next, web.getUrl());
        bottomNav(R.id.bottom_page_forward);
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Can not go forward"));

        // Icon 0 of the main menu reloads the page, so next is loaded again.
        Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 0);
        Launcher.idleFor(600);
        assertEquals(next, shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());

        // both pages are in history as window 0; with normal history off a page is not listed
        assertEquals(2, db.getActiveHistory().size());
        // With SAVE_NORMALMODE_HISTORY at 0, a finished page adds no history row, so the count
        // stays at 2.
        db.updateSystemValue("SAVE_NORMALMODE_HISTORY", "0");
        finishLoad(Launcher.tabWeb(main), "https://site.example.org/private");
        assertEquals(2, db.getActiveHistory().size());

        // back past the first page goes home (a fresh home tab)
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("hometab");
        // The private page also joined the WebView history, so back goes to next, then to SITE,
        // and a third back leaves the page for home.
        bottomNav(R.id.bottom_page_back);
        assertEquals(next, urlInput.getText().toString());
        bottomNav(R.id.bottom_page_back);
        assertEquals(SITE, urlInput.getText().toString());
        bottomNav(R.id.bottom_page_back);
        // Compared by identity: going back from the first page made a new home tab in place of the
        // one kept aside.
        assertTrue(home != main.getSupportFragmentManager().findFragmentByTag("hometab"));
    }

    @Test
    public void bookmarkOnceAndSharePageAppAndText() throws Exception {
        start();
        finishLoad(Launcher.openPage(main, SITE), SITE);
        // Tapping icon 1 twice still leaves one bookmark, because a page is bookmarked only once.
        Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 1);
        Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 1);
        assertEquals(1, db.getBookmarks().size());
        assertEquals(SITE, db.getBookmarks().get(0).getUrl());

        // Icon 2 shares the page URL with VIRAL appended.
        Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 2);
        assertEquals(SITE + VIRAL, sharedText());
        // List row 7 shares the app's store link followed by viral_tag_2, not VIRAL.
        Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, 7);
        assertEquals("https://play.google.com/store/apps/details?id=in.torririx.yagi\n\n"
                + main.getString(R.string.viral_tag_2), sharedText());
        main.shareText("Read this");
        assertEquals("Read this" + VIRAL, sharedText());
    }

    @Test
    public void mainMenuRowsAndIconsReachTheirHandlers() throws Exception {
        start();
        finishLoad(Launcher.openPage(main, SITE), SITE);
        // Indexed by list row: rows 2 to 6 start these activities. Row 1 is checked on its own
        // below, and rows 0 and 7 are not checked by this test.
        String[] rows = {null, null, WindowActivity.class.getName(), BookmarkActivity.class.getName(),
                HistoryActivity.class.getName(), DownloadActivity.class.getName(), SettingsActivity.class.getName(), null};
        for (int i = 2; i < 7; i++) {
            Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, i);
            assertEquals(rows[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, 1);
        // Without overlay permission, row 1 asks for it by starting an activity for a result; the
        // download test grants it, and there row 1 shows a confirm dialog instead.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 3);
        // No one is logged in, so icon 3 only shows a message.
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Please login to push Window"));

        String[] follow = {"https://www.youtube.com/channel/UC0000000000000000000000", "https://www.facebook.com/exampleapp",
                "http://twitter.com/exampleapp", "https://instagram.com/exampleapp"};
        // Footer icons 0 to 3 each open their profile address with ACTION_VIEW.
        for (int i = 0; i < 4; i++) {
            Launcher.openMainMenuRow(main, R.id.mainmenu_footericon_recyleview, i);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(follow[i], view.getDataString());
        }
    }

    @Test
    public void homeFeedPagesNewsShowsTrendingAndOpensTopSites() throws Exception {
        startWithHomeContent(seed -> { });
        waitFor(() -> homeFeed(main).contains(8) && homeFeed(main).contains(6));
        // The trending showcase sits at row 1, and its type reads 8; the top-sites list sits at
        // row 2, and its type reads 2.
        assertEquals(8, (int) homeFeed(main).get(1));
        assertEquals(2, (int) homeFeed(main).get(2));
        // scrolled to its end, the feed loads the next news page until the server has no more
        RecyclerView feed = homeList();
        // Each scroll to the end asks for the next news page; in the end all 11 news with an image
        // must be type-6 rows.
        waitFor(() -> scrolledToEnd(feed) && homeFeed(main).stream().filter(t -> t == 6).count() == NEWS_WITH_IMAGE);
        // The scrolling goes on until page 4 has been asked for.
        waitFor(() -> scrolledToEnd(feed) && server.calls("news").stream().anyMatch(call -> "4".equals(call.get("page"))));
        // Once paging has stopped, no type-90 loading row is left behind.
        waitFor(() -> !homeFeed(main).contains(90));

        // Scrolling back to row 1 makes sure the trending row is laid out before its holder is
        // read.
        feed.scrollToPosition(1);
        Launcher.idleFor(100);
        RecyclerView trending = holder(feed, 1).findViewById(R.id.window_showcase);
        assertTrue(trending.getAdapter().getItemCount() > 0);

        RecyclerView sites = holder(feed, 2).findViewById(R.id.recycler_view_vertical_list);
        View wiki = sites.getChildAt(0);
        assertEquals("Encyclopedia", ((TextView) wiki.findViewById(R.id.topsite_title)).getText().toString());
        // The tap opens the site in a new NewsFragment tab and reports its site code, wiki, to
        // urlclick.
        wiki.findViewById(R.id.home_topsite_card).performClick();
        Launcher.idleFor(1600);
        assertTrue(main.currentTabFragment() instanceof NewsFragment);
        assertEquals("https://wiki.example.org/", shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());
        waitFor(() -> !server.calls("urlclick").isEmpty());
        assertEquals("wiki", server.calls("urlclick").get(0).get("site_code"));
    }

    @Test
    public void failedNewsPageLeavesNoLoadingRowAndPagingGoesOn() throws Exception {
        startWithHomeContent(seed -> { });
        waitFor(() -> homeFeed(main).contains(6));
        Launcher.run(300);
        RecyclerView feed = homeList();
        // The row count before the refused page, so the test can check that its loading row is
        // removed again.
        int rows = feed.getAdapter().getItemCount();
        Launcher.refuseCalls(() -> {
            // The far scroll asks for the next page and adds a type-90 loading row at once.
            feed.scrollBy(0, 100000);
            assertTrue(homeFeed(main).contains(90));
            // the refused page takes its loading row away
            waitFor(() -> homeFeed(main).size() == rows);
            assertFalse(homeFeed(main).contains(90));
        });
        // the server answers again, and scrolls bring the refused page and the rest: no news is skipped
        feed.scrollBy(0, -500);
        waitFor(() -> scrolledToEnd(feed) && homeFeed(main).stream().filter(t -> t == 6).count() == NEWS_WITH_IMAGE);

        // Audience Network ads loaded a second time take the slots of the first
        FeedAdapter adapter = (FeedAdapter) feed.getAdapter();
        // Two ads for slot 0 and one for slot 1 leave two type-4 rows: the second ad for slot 0
        // replaces the first instead of adding a row.
        adapter.insertAd(0, new NativeAd());
        adapter.insertAd(0, new NativeAd());
        adapter.insertAd(1, new NativeAd());
        Launcher.idleFor(100);
        assertEquals(2, homeFeed(main).stream().filter(t -> t == 4).count());
    }

    @Test
    public void newsTabWhoseFirstPageIsRefusedKeepsNoLoadingRowNorAsksAtEachLayout() throws Exception {
        start();
        Launcher.refuseCalls(() -> {
            main.openNewTab();
            Launcher.run(1000);
        });
        // the first start has no house ads or top sites: the media row alone, which leaves the list's end in view
        RecyclerView tab = main.currentTabFragment().getView().findViewById(R.id.tab_home_recyleview);
        // With only one row, the end of the list is in view at every layout.
        assertEquals(1, tab.getAdapter().getItemCount());
        // The number of news calls made so far; a further second of layouts must not add any.
        int asked = server.calls("news").size();
        Launcher.run(1000);
        assertEquals(asked, server.calls("news").size());
    }

    @Test
    public void houseAdSliderShowsAdsActsPerTypeAndRecordsClicks() throws Exception {
        startWithHomeContent(seed -> {
            // The second seeded ad becomes a share ad, and the third an install ad with a market:
            // link.
            JSONArray ads = seed.getJSONArray("ads");
            ads.getJSONObject(1).put("action_type", "share");
            ads.getJSONObject(2).put("action_type", "install").put("link", "market://details?id=shoes.example");
        });
        waitFor(() -> homeFeed(main).contains(8));
        // first shown, the video ad plays muted on a player from MainActivity; its volume button unmutes it
        View video = adCard("Meet the new running shoe");
        RecyclerView slider = (RecyclerView) video.getParent();
        // The slider adapter's private player field is read by reflection; if the field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field playerField = slider.getAdapter().getClass().getDeclaredField("player");
        playerField.setAccessible(true);
        com.google.android.exoplayer2.SimpleExoPlayer player = (com.google.android.exoplayer2.SimpleExoPlayer) playerField.get(slider.getAdapter());
        assertTrue(player.getPlayWhenReady());
        // The video ad starts with volume 0, and the volume button raises it to 1.
        assertEquals(0f, player.getVolume(), 0f);
        video.findViewById(R.id.volume_control).performClick();
        assertEquals(1f, player.getVolume(), 0f);
        // The install ad hands its market: link to the com.android.vending package.
        video.findViewById(R.id.ad_action_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=shoes.example", store.getDataString());

        adCard("Weekend trips by train").findViewById(R.id.ad_action_button).performClick();
        // A share ad shares its host, a blank line and its link, with VIRAL appended.
        assertEquals("rail.example.org\n\nhttps://rail.example.org/weekend" + VIRAL, sharedText());

        View text = adCard("Learn to draw in 30 days");
        assertEquals("Ad", ((TextView) text.findViewById(R.id.ad_label)).getText().toString());
        // This card is labelled "Ad", and its button opens the ad's link in a tab.
        text.findViewById(R.id.ad_action_button).performClick();
        Launcher.idleFor(1600);
        assertEquals("https://sketch.example.com/", shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());
        // each click is recorded for the suspension check and reported
        assertEquals("101", db.getRecentAdClicks(5).get(0).getCode());
        // get(0) matches the last adclick call, which carries ad_id 101, so the newest click comes
        // first; the url column holds HOUSE_AD.
        assertEquals("HOUSE_AD", db.getRecentAdClicks(5).get(0).getUrl());
        waitFor(() -> server.calls("adclick").size() == 3);
        assertEquals("101", server.calls("adclick").get(2).get("ad_id"));
        assertEquals(3, db.getRecentAdClicks(5).size());

        // a feed taken off its list before its slider row is bound has no player to release
        RecyclerView unbound = new RecyclerView(main);
        // Setting the adapter and then null detaches a feed whose slider was never bound; the test
        // passes only if this does not throw.
        unbound.setAdapter(new FeedAdapter(main, new ArrayList<>()));
        unbound.setAdapter(null);

        // the home's and a tab's views made again show each house ad once
        main.openNewTab();
        Launcher.run(300);
        Fragment tab = main.currentTabFragment();
        // Detaching and attaching each fragment rebuilds its view, and each slider must still hold
        // 3 ads, with none added twice.
        for (Fragment shown : new Fragment[] {main.getSupportFragmentManager().findFragmentByTag("hometab"), tab}) {
            main.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        }
        Launcher.idleFor(100);
        RecyclerView tabFeed = tab.getView().findViewById(R.id.tab_home_recyleview);
        assertEquals(3, ((RecyclerView) holder(tabFeed, 0).findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) holder(homeList(), 0).findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void longPressMenusOpenCopyDownloadAndShare() throws Exception {
        start();
        // Storage permission is granted so the download menu items reach DownloadManager.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String image = "https://site.example.org/cat.png";
        String link = "https://site.example.org/other";
        finishLoad(Launcher.openPage(main, SITE), SITE);
        Fragment tab = main.currentTabFragment();

        // In the image menu, item 1 copies the image's address, 2 downloads it, 3 shares it and 0
        // opens it.
        longPressItem(WebView.HitTestResult.IMAGE_TYPE, image, 1);
        assertEquals(image, clipboard());
        longPressItem(WebView.HitTestResult.IMAGE_TYPE, image, 2);
        assertEquals(image, shadowOf(lastDownload()).getUri().toString());
        // an image the page holds inline is no address DownloadManager can fetch
        String inline = "data:image/png;base64,iVBORw0KGgo=";
        longPressItem(WebView.HitTestResult.IMAGE_TYPE, inline, 2);
        assertEquals("This file can't be downloaded.", ShadowToast.getTextOfLatestToast());
        longPressItem(WebView.HitTestResult.IMAGE_TYPE, image, 3);
        assertEquals(image, sharedText());
        longPressItem(WebView.HitTestResult.IMAGE_TYPE, image, 0);
        Launcher.idleFor(1600);
        // Opening the image moved to another tab, so the page's tab is reopened before the link
        // menus.
        assertEquals(image, shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());

        main.openTab(tab.getTag());
        // In the link menu, item 1 copies the link and item 2 shares it with VIRAL appended.
        longPressItem(WebView.HitTestResult.SRC_ANCHOR_TYPE, link, 1);
        assertEquals(link, clipboard());
        longPressItem(WebView.HitTestResult.SRC_ANCHOR_TYPE, link, 2);
        assertEquals(link + VIRAL, sharedText());

        // an image link: WebView answers requestFocusNodeHref with the link and the image
        longPressItem(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 1);
        // For an image link, items 1 and 2 copy and share the link from the href message, 4
        // downloads the image and 0 opens the link.
        assertEquals(link, clipboard());
        longPressItem(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 2);
        assertEquals(link + VIRAL, sharedText());
        longPressItem(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 4);
        assertEquals(image, shadowOf(lastDownload()).getUri().toString());
        // The toast log is cleared so the toast read next belongs to the refused inline download.
        ShadowToast.reset();
        longPressItem(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, inline, 4);
        assertEquals("This file can't be downloaded.", ShadowToast.getTextOfLatestToast());
        // No request was added for the inline image: the latest download is still the cat image.
        assertEquals(image, shadowOf(lastDownload()).getUri().toString());
        longPressItem(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 0);
        Launcher.idleFor(1600);
        assertEquals(link, shadowOf(Launcher.tabWeb(main)).getLastLoadedUrl());
    }

    @Test
    public void finishedDownloadIsRecordedWithTheGhostModeState() throws Exception {
        // Overlay permission is granted so main-menu row 1 shows the Ghost Mode confirm dialog
        // instead of the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView web = Launcher.openPage(main, SITE);
        finishLoad(web, SITE);
        String file = "https://site.example.org/files/report.pdf";
        download(web, file);
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getDownloads().size());
        // The file name comes from the URL's last segment, report.pdf.
        assertEquals("report.pdf", db.getDownloads().get(0).getFileName());
        assertEquals(file, db.getDownloads().get(0).getUrl());
        // a page's own blob link is no address DownloadManager can fetch
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://site.example.org/5f1c", "UA", "", "image/png", 2048);
        assertEquals("This file can't be downloaded.", ShadowToast.getTextOfLatestToast());

        // with Ghost Mode enabled from the main menu, the next download is marked as a Ghost Mode one
        Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, 1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        download(web, "https://site.example.org/files/photo.jpg");
        // Rows are read in id order: the first download has ghostmode 0 and the second has 1.
        try (android.database.Cursor rows = db.getReadableDatabase().rawQuery("SELECT filename, ghostmode FROM download ORDER BY id", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToLast();
            assertEquals("photo.jpg", rows.getString(0));
            assertEquals(1, rows.getInt(1));
            rows.moveToFirst();
            assertEquals(0, rows.getInt(1));
        }
    }

    /** The page starts a download; DownloadManager finishes it and tells the app. */
    private void download(WebView web, String url) {
        // No MIME type is given; the request the listener enqueues is read back from the
        // DownloadManager shadow.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", "", "", 2048);
        DownloadManager.Request request = lastDownload();
        // The request is marked successful, then the completion broadcast is sent with its id, as
        // DownloadManager would send it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        Launcher.run(100);
    }

    // ---- the app's start and the user's moves ----

    private void start() throws Exception {
        // The backend is started first, so the calls the app makes while starting reach it.
        server = Launcher.startBackend();
        main = StartJobsTest.launch();
        bind();
    }

    /**
     * Must run after every relaunch, or urlInput and db would still belong to the previous
     * activity.
     */
    private void bind() {
        urlInput = main.findViewById(R.id.url_input);
        db = new YagiDatabaseHelper(main);
    }

    /** A first start whose news tab fills the house ads and top sites, then the next start's home. */
    private void startWithHomeContent(StartJobsTest.SeedEdit edit) throws Exception {
        server = StartJobsTest.startBackend(edit);
        main = StartJobsTest.launch();
        // The new tab's load stores the top sites and house ads; the test waits until all 4 top
        // sites are saved.
        main.openNewTab();
        waitFor(() -> new YagiDatabaseHelper(main).getTopSites().size() == 4);
        Launcher.run(300);
        // A second launch builds the home from what the first start stored.
        main = StartJobsTest.launch();
        bind();
    }

    /** Reports a page's load to the tab's WebViewClient as WebView does; the page joins the web view's history. */
    private static void finishLoad(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Called in WebView's order, started, commit visible, then finished; pushEntryToHistory
        // then gives back and forward an entry to move through.
        client.onPageStarted(web, url, null);
        client.onPageCommitVisible(web, url);
        client.onPageFinished(web, url);
        shadowOf(web).pushEntryToHistory(url);
        Launcher.run(50);
    }

    private void bottomNav(int item) {
        // Clicks the item, then lets the main looper run so the result can be read.
        main.findViewById(item).performClick();
        Launcher.run(100);
    }

    /**
     * The badge on the all-tabs item of the bottom navigation.
     */
    private com.google.android.material.badge.BadgeDrawable badge() {
        return ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getBadge(R.id.bottom_all_tabs);
    }

    /** Long-presses the page where the hit test gives type/extra and picks the menu item at position. */
    private void longPressItem(int type, String extra, int position) throws Exception {
        WebView web = Launcher.tabWeb(main);
        // The context menu builds its items from this hit test result.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(web.showContextMenu());
        // For an image link the fragment waits for the link through a Handler message. The test
        // sends that message on the fragment's private handler, with url set to the link the
        // asserts expect and src set to the pressed image.
        if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            Field field = NewsFragment.class.getDeclaredField("contextMenuHandler");
            field.setAccessible(true);
            Message href = ((Handler) field.get(main.currentTabFragment())).obtainMessage();
            href.getData().putString("url", "https://site.example.org/other");
            href.getData().putString("src", extra);
            href.sendToTarget();
        }
        Launcher.run(50);
        // The menu is a list in an android.app.AlertDialog, and the item at position is clicked.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
        Launcher.run(100);
    }

    // ---- reading the results ----

    private String sharedText() {
        // Reads the Intent the share wrapped in its chooser, and fails if the started activity is
        // not a chooser.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The most recent request, at index count − 1.
     */
    private DownloadManager.Request lastDownload() {
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Activity.DOWNLOAD_SERVICE));
        return downloads.getRequest(downloads.getRequestCount() - 1);
    }

    private String clipboard() {
        return ((ClipboardManager) main.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The home tab's list, found through the hometab tag.
     */
    private RecyclerView homeList() {
        return main.getSupportFragmentManager().findFragmentByTag("hometab").getView().findViewById(R.id.home_recyleview);
    }

    /** Scrolls the list to its end and lets the main looper draw; true, for use in a waitFor condition. */
    private static boolean scrolledToEnd(RecyclerView list) {
        // A scroll of 100000 pixels goes past any content, and RecyclerView stops it at the end of
        // the list.
        list.scrollBy(0, 100000);
        Launcher.idleFor(50);
        // Always true, so inside waitFor the scroll repeats until the other condition holds.
        return true;
    }

    /** The house ad card with the given title, scrolled into the slider. */
    private View adCard(String title) {
        // The slider holds 3 ads; each position is scrolled into view and laid out before its
        // cards are searched.
        for (int i = 0; i < 3; i++) {
            RecyclerView slider = holder(homeList(), 0).findViewById(R.id.recycler_view);
            slider.scrollToPosition(i);
            Launcher.idleFor(100);
            for (int c = 0; c < slider.getChildCount(); c++) {
                View card = slider.getChildAt(c);
                if (title.equals(((TextView) card.findViewById(R.id.ad_title)).getText().toString())) {
                    return card;
                }
            }
        }
        // No laid-out card had the title.
        throw new AssertionError("no ad " + title);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * scroll to the row first.
     */
    private static View holder(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
