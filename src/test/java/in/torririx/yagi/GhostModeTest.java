/*
 * Drives Ghost Mode through Robolectric the way a user would: each test starts a backend stub,
 * launches the splash and main screens with startApp, then taps the ghost icon in the URL field
 * and answers the dialogs and the system overlay screen. Results are read from three places the
 * app writes: the "YAGI" preferences, the system values and the ghostmode table behind
 * YagiDatabaseHelper, and the process-wide http/https proxy properties. startApp must run before
 * any helper that reads main, prefs or db. allowOverlays must come before enableGhostMode, because
 * without the permission the icon opens the settings screen, not the dialog.
 */
package in.torririx.yagi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;
import com.msopentech.thali.android.toronionproxy.AndroidOnionProxyManager;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ghost Mode as a user runs it from the browser: the dialog behind the overlay permission, the
 * local client and its proxy for tabs and window pages, the Blaze proxy and its login, closing
 * the app, and the asset error pages. Robolectric's WebView loads nothing, so the tests call the
 * app's WebViewClient as the real WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class GhostModeTest {

    /**
     * Every page loads this URL, and the expected error page URLs put it after site_url= exactly
     * as written, with no encoding.
     */
    private static final String SITE = "https://site.example.org/page";

    private BackendServer server;
    /**
     * This field and the four below are set only by startApp and stay null until it runs.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private EditText urlInput;
    private SharedPreferences prefs;
    private YagiDatabaseHelper db;

    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend, so per-device counts such as ghostStarts begin at zero.
        server = Launcher.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
        // Clears the seed path that startBackendWithBlaze sets, so the next test's backend does
        // not load the Blaze config.
        System.clearProperty("backend.seed");
        // The app sets these JVM-wide properties and they outlive the activity, so a leftover
        // proxy would break the next test's assertNull checks.
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void ghostModeDialogOpensOnlyOnceOverlaysAreAllowed() {
        startApp();
        assertEquals("no", prefs.getString("overlay", null));

        // Without the permission the tap shows a toast and starts the overlay settings screen for
        // a result, and no dialog is built.
        tapGhostIcon();
        assertEquals("Ghost Mode needs Drawing permission.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.getAction());

        // The user allows drawing over other apps and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // receiveResult calls the activity's result handler, which checks the permission again and
        // only then writes "yes".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("yes", prefs.getString("overlay", null));
        assertTrue(main.getSharedPreferences("overlay_permission", 0).getBoolean("can_draw_overlays", false));

        tapGhostIcon();
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).endsWith("Do you want to enable Ghost Mode?"));
        // The negative button answers the enable question, and the app records "disabled" rather
        // than leaving the key unset.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launcher.run(100);
        assertEquals("disabled", prefs.getString("ghost_mode", null));

        // The main menu's Ghost Mode row opens the same dialog.
        Launcher.openMainMenuRow(main, R.id.mainmenu_list_recyleview, 1);
        // The inequality shows the menu row builds a new dialog instead of showing the dismissed
        // one again.
        assertTrue(latestDialog() != dialog && latestDialog().isShowing());
    }

    @Test
    public void enablingStartsTheClientAndTabsLoadThroughIt() throws Exception {
        startApp();
        allowOverlays();
        enableGhostMode();
        assertEquals("Ghost Mode is enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Ghost Mode is enabled"));
        // Index 0 is the left compound drawable, the icon tapGhostIcon hits; its resource is
        // ic_ghost when enabled and ic_ghost_black when disabled.
        assertEquals(R.drawable.ic_ghost, shadowOf(urlInput.getCompoundDrawables()[0]).getCreatedFromResId());
        Launcher.screenshot(main, new File("target/screens/ghostmode-enabled.png"));

        // The port comes from the GHOSTMODE_PORT system value, and the preference must hold the
        // same number.
        int port = waitForClient();
        assertEquals(port, prefs.getInt("instant_ghost_mode_port", 0));
        assertEquals("true", db.getSystemValue("GHOSTMODE_PIPE"));
        // A real TCP connect shows the client is listening, not only that a port was recorded.
        assertTrue("the client holds its port", accepts(port));
        String[] record = ghostRecord();
        // The status column reads "1" while the client runs; the other tests expect "0" after a
        // failed boot and "9" after closing.
        assertEquals("1", record[1]);
        // The start's end and its length are written; the length is clock time, which may be 0 here.
        assertNotNull(record[2]);
        assertTrue(Integer.parseInt(record[0]) >= 0);
        // The start reaches the backend asynchronously, so this polls up to 50 × 100 ms; asserting
        // exactly 1 afterwards also catches a second report.
        for (int i = 0; i < 50 && server.ghostStarts(AppUtils.getDeviceId(main)) == 0; i++) {
            Launcher.run(100);
        }
        assertEquals(1, server.ghostStarts(AppUtils.getDeviceId(main)));

        // A window page opened in Ghost Mode is the first to route through the client, then tabs.
        assertNull(System.getProperty("http.proxyHost"));
        // The extra ghostmode=1 asks the window page to route through Ghost Mode; the error page
        // test passes 0.
        WindowBrowseActivity browse = openWindowPage(new Intent(main, WindowBrowseActivity.class).putExtra("url", SITE).putExtra("ghostmode", 1));
        assertProxy("127.0.0.1", port);
        assertEquals("INSTANT", db.getSystemValue("GHOSTMODE_TYPE"));
        browse.finish();
        WebView web = Launcher.openPage(main, SITE);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertProxy("127.0.0.1", port);
    }

    @Test
    public void disablingClearsTheProxyAndTheFlags() {
        startApp();
        allowOverlays();
        enableGhostMode();
        waitForClient();
        Launcher.openPage(main, SITE);

        tapGhostIcon();
        AlertDialog dialog = latestDialog();
        assertEquals("Do you want to disable Ghost Mode?", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.run(100);

        // One http key and one https key are checked, because the app clears both pairs together.
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        assertEquals("disabled", prefs.getString("ghost_mode", null));
        assertEquals("disabled", prefs.getString("blaze_ghost_mode", null));
        assertEquals("false", db.getSystemValue("GHOSTMODE_ENABLED"));
        assertEquals(R.drawable.ic_ghost_black, shadowOf(urlInput.getCompoundDrawables()[0]).getCreatedFromResId());
        assertTrue(Launcher.shows(main.getWindow().getDecorView(), "Ghost Mode is disabled"));

        // Enabled again, it reuses the client's port; on a device before Android 6 the prompt
        // disables it as well.
        enableGhostMode();
        assertEquals("enabled", prefs.getString("ghost_mode", null));
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to 22 so showGhostModeDialog takes its branch for devices before Android
        // 6; the finally restores the real value even if the call throws, since a static field
        // would otherwise stay changed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            main.showGhostModeDialog(main);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("Do you want to disable Ghost Mode?", message(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.run(100);
        assertEquals("disabled", prefs.getString("ghost_mode", null));
    }

    @Test
    public void closingTheAppStopsTheClientAndClosesTheRecord() {
        startApp();
        allowOverlays();
        enableGhostMode();
        int port = waitForClient();
        Launcher.openPage(main, SITE);

        // Runs the main activity's teardown as closing the app does, which is what stops the
        // client.
        app.pause().stop().destroy();
        // the client's stop closes the record, then posts the proxy's clearing to the main thread
        for (int i = 0; i < 50 && (!"9".equals(ghostRecord()[1]) || System.getProperty("http.proxyHost") != null); i++) {
            Launcher.run(100);
        }
        assertEquals("9", ghostRecord()[1]);
        // A refused connect on the same port shows the socket was released.
        assertFalse("the client let its port go", accepts(port));
        assertEquals("disabled", prefs.getString("ghost_mode", null));
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    @Config(shadows = GhostModeTest.ClientThatFailsToBoot.class)
    public void aClientThatFailsToBootEndsTheStartAsFailed() {
        startApp();
        allowOverlays();
        enableGhostMode();
        // Moves the clock past the one-second delay before the client is started.
        Launcher.idleFor(1000);
        Launcher.run(300);
        // The status stays "1" until the failed boot is written back, so this waits for it to
        // change.
        for (int i = 0; i < 50 && "1".equals(ghostRecord()[1]); i++) {
            Launcher.run(100);
        }
        assertEquals("0", ghostRecord()[1]);
        assertEquals("false", db.getSystemValue("GHOSTMODE_PIPE"));
    }

    /** The Ghost Mode client, failing to boot. */
    @Implements(AndroidOnionProxyManager.class)
    public static class ClientThatFailsToBoot {
        /**
         * Returns false whatever timeout and retry count are passed, so every boot attempt fails
         * without touching the network.
         */
        @Implementation
        protected boolean startWithRepeat(int secondsBeforeTimeOut, int numberOfRetries) {
            return false;
        }
    }

    @Test
    public void blazeCarriesPagesUntilTheClientRunsAndItsLoginIsAnswered() throws Exception {
        // The default backend is replaced by one seeded with the Blaze settings, and the field is
        // reassigned so @After stops the new one.
        server.stop();
        server = startBackendWithBlaze();
        startApp();
        allowOverlays();
        enableGhostMode();

        // The local client starts a second after enabling; a page opened before goes via Blaze.
        WebView tab = Launcher.openPage(main, SITE);
        // Before the local client runs, the proxy is the host and port from the seed config.
        assertProxy("blaze.example.net", 3128);
        assertEquals("BLAZE", db.getSystemValue("GHOSTMODE_TYPE"));
        // The answer is BLAZE_USER and BLAZE_PASSWORD from the seed, joined with a colon by
        // askLogin.
        assertEquals("blazer:s3cret", askLogin(tab, "blaze.example.net"));

        // A window page opened in Ghost Mode answers the Blaze login too.
        Intent window = new Intent(main, WindowBrowseActivity.class).putExtra("url", SITE).putExtra("ghostmode", 1);
        WindowBrowseActivity browse = openWindowPage(window);
        // With frames paused by openWindowPage, this advances the clock so the window's load runs.
        Launcher.idleFor(600);
        WebView windowWeb = browse.findViewById(R.id.window_browse_webview);
        assertEquals(SITE, shadowOf(windowWeb).getLastLoadedUrl());
        assertEquals("blazer:s3cret", askLogin(windowWeb, "blaze.example.net"));

        // Once the client runs, the next page leaves Blaze for the local proxy.
        int port = waitForClient();
        // A new URL makes the tab load again, and that load picks the local proxy once
        // GHOSTMODE_PIPE is true.
        Launcher.openPage(main, "https://site.example.org/next");
        assertProxy("127.0.0.1", port);
        assertEquals("INSTANT", db.getSystemValue("GHOSTMODE_TYPE"));
    }

    @Test
    public void aFailedLoadShowsItsErrorPageAndReloadGoesBackToTheSite() {
        startApp();
        WebView web = Launcher.openPage(main, SITE);
        // Each row holds the error code, the description the WebView would give, and the expected
        // asset page; only the first two pages carry gm=1.
        Object[][] failures = {
                {WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "2.html?site_url=" + SITE + "&gm=1"},
                {WebViewClient.ERROR_UNKNOWN, "net::ERR_INTERNET_DISCONNECTED", "2_internet.html?site_url=" + SITE + "&gm=1"},
                {WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "6.html?site_url=" + SITE},
                {WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "8.html?site_url=" + SITE},
        };
        for (Object[] failure : failures) {
            // Fetched again on every pass, because the reload below may leave a different tab
            // WebView in web.
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onReceivedError(web, request(SITE), error((Integer) failure[0], (String) failure[1]));
            String errorPage = "file:///android_asset/" + failure[2];
            assertEquals(errorPage, shadowOf(web).getLastLoadedUrl());
            // Finishing the asset page must still leave the site URL in the address bar, not the
            // file URL.
            client.onPageFinished(web, errorPage);
            assertEquals(SITE, urlInput.getText().toString());

            // Reload from the main menu goes back to the site, not to the error page.
            Launcher.openMainMenuRow(main, R.id.mainmenu_icon_recyleview, 0);
            // Lets the reload posted by the menu row run before the tab's last URL is read.
            Launcher.idleFor(600);
            web = Launcher.tabWeb(main);
            assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        }

        // A window page's error page: its reload goes back to the site too.
        Intent window = new Intent(main, WindowBrowseActivity.class).putExtra("url", SITE).putExtra("ghostmode", 0);
        WindowBrowseActivity browse = openWindowPage(window);
        Launcher.idleFor(600);
        WebView windowWeb = browse.findViewById(R.id.window_browse_webview);
        // ERROR_IO on a window page maps to 7.html, with no gm parameter.
        shadowOf(windowWeb).getWebViewClient().onReceivedError(windowWeb, request(SITE), error(WebViewClient.ERROR_IO, "net::ERR_CONNECTION_RESET"));
        assertEquals("file:///android_asset/7.html?site_url=" + SITE, shadowOf(windowWeb).getLastLoadedUrl());
        // The window's refresh item must load the site again, not the error page.
        shadowOf(browse).clickMenuItem(R.id.refresh_window);
        assertEquals(SITE, shadowOf(windowWeb).getLastLoadedUrl());
    }

    // ---- the app's start and the user's moves ----

    private void startApp() {
        Activity splash = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // MainActivity is built with the intent Launcher.waitForStart returns for the splash, and
        // setup takes it through create, start and resume.
        app = Robolectric.buildActivity(MainActivity.class, Launcher.waitForStart(splash, 20000)).setup();
        Launcher.run(300);
        main = app.get();
        urlInput = main.findViewById(R.id.url_input);
        // Mode 0 is MODE_PRIVATE; this file holds the ghost_mode, blaze_ghost_mode, overlay and
        // port keys that the tests read.
        prefs = main.getSharedPreferences("YAGI", 0);
        db = new YagiDatabaseHelper(main);
    }

    /** A backend whose remote config carries the Blaze proxy settings. */
    private BackendServer startBackendWithBlaze() throws Exception {
        // The stub seed is read relative to the working directory and its config object gets the
        // four Blaze keys.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        seed.getJSONObject("config").put("BLAZE_URL", "blaze.example.net").put("BLAZE_PORT", "3128")
                .put("BLAZE_USER", "blazer").put("BLAZE_PASSWORD", "s3cret");
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The backend finds the seed through this property, so it is set before startBackend and
        // cleared in @After.
        System.setProperty("backend.seed", file.getPath());
        return Launcher.startBackend();
    }

    /** A window page; frames run only as the clock moves, 16 ms apart, as on a device. */
    private static WindowBrowseActivity openWindowPage(Intent window) {
        // Pausing the shared choreographer makes frames run only as Launcher moves the clock, 16
        // ms apart.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        return Robolectric.buildActivity(WindowBrowseActivity.class, window).setup().get();
    }

    private void tapGhostIcon() {
        int[] at = new int[2];
        // The touch lands 5 px inside the field's top-left corner, where the left drawable sits.
        urlInput.getLocationOnScreen(at);
        // DOWN at time 0 and UP at 50 ms with no movement form a tap.
        urlInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        urlInput.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        // Lets the handlers posted by the tap run, such as showing the dialog or starting the
        // settings screen.
        Launcher.run(100);
    }

    /** The icon asks for the overlay permission; the user grants it on the system screen. */
    private void allowOverlays() {
        tapGhostIcon();
        // Takes the next started-for-result activity, so no other activity may be started between
        // the tap and this read.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
    }

    private void enableGhostMode() {
        tapGhostIcon();
        // The positive button on the enable question turns Ghost Mode on.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.run(100);
    }

    /** Lets the delayed start run and waits for the client's port; returns it. */
    private int waitForClient() {
        // First moves past the delayed start, then polls up to 100 × 100 ms; the port is read even
        // if the pipe never came up.
        Launcher.idleFor(1000);
        for (int i = 0; i < 100 && !"true".equals(db.getSystemValue("GHOSTMODE_PIPE")); i++) {
            Launcher.run(100);
        }
        return Integer.parseInt(db.getSystemValue("GHOSTMODE_PORT"));
    }

    /** Asks the web view's client for a login as the WebView does; returns "user:password" or "dialog". */
    private String askLogin(WebView web, String host) {
        // A one-element array lets the anonymous handler hand its answer back.
        final String[] answer = {null};
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                // Only proceed is overridden, so if the app's client does not call it, the answer
                // stays null.
                answer[0] = user + ":" + password;
            }
        };
        // The realm "Proxy" is passed, as for a proxy's login request.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Proxy");
        return answer[0];
    }

    // ---- reading the results ----

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives a plain assertion failure when no dialog was shown.
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView holding the AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * All four properties must match, so a proxy set for only one scheme fails.
     */
    private static void assertProxy(String host, int port) {
        assertEquals(host, System.getProperty("http.proxyHost"));
        assertEquals(Integer.toString(port), System.getProperty("http.proxyPort"));
        assertEquals(host, System.getProperty("https.proxyHost"));
        assertEquals(Integer.toString(port), System.getProperty("https.proxyPort"));
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            // Waits at most 1000 ms; a refusal, timeout or any other exception counts as not
            // accepting.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The single ghostmode record: {millisecond_taken, status}. */
    private String[] ghostRecord() {
        // Returns the three columns in query order: millisecond_taken, status, action_end_time.
        // The count check also shows enabling and closing update one row rather than adding rows.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT millisecond_taken, status, action_end_time FROM ghostmode", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
    }

    /**
     * A main-frame GET for the given URL with null headers, enough to pass to onReceivedError.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Carries only the code and description that the app's error handling reads.
     */
    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }
}
