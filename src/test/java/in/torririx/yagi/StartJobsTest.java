/*
 * Drives the app's start-up under Robolectric and checks what ends up in the system table, on
 * screen and in the server's recorded calls. Each test runs against either a local BackendServer
 * or a closed port. startBackend hands the server an edited copy of the seed. waitFor advances the
 * app until a condition holds, and launch chains the splash into MainActivity. The server field is
 * shared by every test and stopped after each one, so no test leaves a server running for the
 * next.
 */
package in.torririx.yagi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that run as the app starts: the splash's settings and config, the first run's device
 * ids, the update prompt, the home tab filled from the server, and the notification topics.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Changes the stand-in's seed before it starts. */
    interface SeedEdit {
        /**
         * Runs before the server reads the seed and may add or overwrite keys, for example under
         * "config". An exception thrown here fails the test before any server starts.
         */
        void apply(JSONObject seed) throws Exception;
    }

    /**
     * Holds the last server a test started. Tests that begin with backendDown leave it null until
     * they start one.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        // The null check covers tests that never started a server.
        if (server != null) {
            server.stop();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh helper for every read, so each call sees what the app last wrote. The tests
     * show null for a code with no row and "" for a stored empty value, and they rely on that
     * difference.
     */
    static String value(String code) {
        return new YagiDatabaseHelper(app()).getSystemValue(code);
    }

    /** Starts the backend stand-in on a copy of its seed changed by edit. */
    static BackendServer startBackend(SeedEdit edit) throws Exception {
        // The seed is read from the project-relative path on every call, so each test edits its
        // own copy and the file on disk never changes.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        edit.apply(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only around the start call and cleared in finally, even if the start
        // fails. A later start without an edit therefore does not see this temp file.
        System.setProperty("backend.seed", file.toString());
        try {
            return Launcher.startBackend();
        } finally {
            System.clearProperty("backend.seed");
        }
    }

    /** Points the app at a local port where nothing listens. */
    static void backendDown() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // the app's requests fail to connect instead of reaching any server.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppUtils.baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Runs the main looper and the network threads until the condition holds (or 20 s pass). */
    static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, and the loop advances the app in 100 ms slices.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Launcher.run(100);
        }
        // The condition is checked once more after the loop, so a timeout fails here with this
        // message rather than letting the test go on.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The app from its launcher up to MainActivity, not waiting on MainActivity afterwards. */
    static MainActivity launch() {
        Activity splash = Launcher.start(new Intent(app(), SplashActivity.class));
        // waitForStart returns the intent the splash fired. Starting that intent gives
        // MainActivity, and the cast fails the test if the splash opened anything else.
        return (MainActivity) Launcher.start(Launcher.waitForStart(splash, 20000));
    }

    /** What Android does as it starts the app's process: it creates the manifest's providers. */
    static void startProcess() {
        // Acquiring and closing a client for this authority makes the provider get created.
        // notificationsReachFirebase calls this before launch, so the app starts with that
        // provider already set up.
        app().getContentResolver().acquireContentProviderClient("in.torririx.yagi.firebaseinitprovider").close();
    }

    /** The view types of the home tab's feed (2 top sites, 6 news, 8 trending, 9 ad slider). */
    static List<Integer> homeFeed(Activity main) {
        // Finds the home tab by its "hometab" tag. getView must already be non-null, so callers
        // use this only after MainActivity is up.
        Fragment home = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("hometab");
        RecyclerView.Adapter<?> adapter = ((RecyclerView) home.getView().findViewById(R.id.home_recyleview)).getAdapter();
        List<Integer> types = new ArrayList<>();
        // Keeps the types in adapter order, so a test can check both whether a type is present and
        // where it sits, such as the ad slider at position 0.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @Test
    public void startShowsHomeTabFilledFromServer() throws Exception {
        // Started with the unedited seed.
        server = Launcher.startBackend();
        Activity main = Launcher.launch();
        assertTrue(main instanceof MainActivity);
        // The feed fills asynchronously from the server, so the test waits for both trending (8)
        // and news (6) before checking the layout.
        waitFor(() -> homeFeed(main).contains(8) && homeFeed(main).contains(6));

        EditText address = main.findViewById(R.id.url_input);
        assertTrue(address.isShown());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertTrue(nav.isShown());
        assertNotNull(nav.getMenu().findItem(R.id.bottom_window));
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("hometab").isVisible());
        // The first home tab after install: the ad and top-site tables are still empty.
        assertFalse(homeFeed(main).contains(2));

        // A news tab refreshes the home content; each list replaces its table.
        ((MainActivity) main).openNewTab();
        ((MainActivity) main).openNewTab();
        // Reads the tables through the activity's context once both refreshes have landed.
        YagiDatabaseHelper db = new YagiDatabaseHelper(main);
        // Each openNewTab leads to one "homecontent" call, so two tabs should give exactly two
        // calls.
        waitFor(() -> server.calls("homecontent").size() == 2);
        // The extra 500 ms lets the second reply be written to the tables before they are read.
        Launcher.run(500);
        // The seed's home content gives 3 ads and 4 top sites, with "wiki" first. Each list
        // replaces its table, so two refreshes do not double these counts.
        assertEquals(3, db.getAds().size());
        assertEquals("wiki", db.getTopSites().get(0).getText());
        assertEquals(4, db.getTopSites().size());

        // The next start's home tab shows them.
        Activity next = launch();
        // A fresh launch reads the stored top sites, so type 2 now appears.
        waitFor(() -> homeFeed(next).contains(2));
        assertEquals(9, (int) homeFeed(next).get(0));
    }

    @Test
    public void splashSeedsSettingsStoresConfigThenOpensMain() throws Exception {
        // NOT_A_SETTING is added so the final assertion can show that only known codes are copied
        // from the config into the system table.
        server = startBackend(seed -> seed.getJSONObject("config")
                .put("COUNTRY", "India").put("COUNTRY_ISO", "in").put("NOT_A_SETTING", "x"));
        // setup takes the splash through create, start and resume, so its start-up work runs just
        // as it would from the launcher.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = Launcher.waitForStart(splash, 20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started MainActivity.
        assertTrue(splash.isFinishing());
        // CURRENT_VERSION follows the package's versionCode, which is 1 under Robolectric until a
        // test changes it.
        assertEquals("1", value("CURRENT_VERSION"));
        assertEquals("false", value("VERSION_FIRST_LAUNCH"));
        assertEquals("1", value("PERSONALIZE_PIN_LOCK"));
        assertEquals("0", value("TAB_MANAGER_PIN_LOCK"));
        assertEquals("0", value("SUSPENDED"));
        assertEquals("India", value("COUNTRY"));
        assertEquals("in", value("COUNTRY_ISO"));
        assertNull(value("NOT_A_SETTING"));
    }

    @Test
    public void splashReseedsOnlyForNewVersionAndOpensMainWhenFetchFails() throws Exception {
        // With nothing listening, the config fetch fails, yet the splash must still move on to
        // MainActivity.
        backendDown();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Launcher.waitForStart(splash, 20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        YagiDatabaseHelper db = new YagiDatabaseHelper(app());
        // Sets up three cases: a user value, a lock changed from its default, and a default row
        // removed altogether.
        db.updateSystemValue("USERNAME", "demo");
        db.updateSystemValue("TAB_MANAGER_PIN_LOCK", "1");
        db.getWritableDatabase().delete("system", "code = ?", new String[] {"PERSONALIZE_PIN_LOCK"});
        // Same version code as before, so the splash does not reseed and the deleted row stays
        // missing.
        Robolectric.buildActivity(SplashActivity.class).create();
        assertNull(value("PERSONALIZE_PIN_LOCK"));

        // Raises the installed versionCode to 2 in the shadow package info, so the next splash
        // sees a new version.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        Robolectric.buildActivity(SplashActivity.class).create();
        // Reseeding restores the missing default and records the new version, while values already
        // present keep what the user set.
        assertEquals("2", value("CURRENT_VERSION"));
        assertEquals("1", value("PERSONALIZE_PIN_LOCK"));
        assertEquals("1", value("TAB_MANAGER_PIN_LOCK"));
        assertEquals("demo", value("USERNAME"));
        assertEquals("false", value("VERSION_FIRST_LAUNCH"));
    }

    @Test
    public void firstRunRegistersOnceAndFillsHexId() throws Exception {
        // The first start happens with the server down, so registration cannot complete.
        backendDown();
        launch();
        String firstBoot = value("FIRSTBOOT_TIME");
        // FIRSTBOOT_TIME is stored in seconds, so it is compared with the current millis divided
        // by 1000, within a 300 s margin.
        assertTrue(Math.abs(Long.parseLong(firstBoot) - System.currentTimeMillis() / 1000) < 300);
        // A failed registration leaves DEVICE_ID stored as "", not absent.
        assertEquals("", value("DEVICE_ID"));

        // The next start, with the server up, registers with the first boot time it kept.
        server = Launcher.startBackend();
        // Starting MainActivity directly skips the splash, which shows that MainActivity itself
        // retries registration.
        Launcher.start(new Intent(app(), MainActivity.class));
        waitFor(() -> !value("DEVICE_ID").isEmpty());
        assertEquals(AppUtils.getDeviceId(app()), value("DEVICE_ID"));
        // the MD5 of the device's id in its standard form, two hex digits a byte
        assertTrue(value("DEVICE_ID"), value("DEVICE_ID").matches("[0-9a-f]{32}"));
        // The promo code is "YG" followed by four uppercase letters or digits.
        assertTrue(value("PROMOCODE").matches("YG[A-Z0-9]{4}"));
        Map<String, String> register = server.calls("register").get(0);
        // The register request carries the boot time kept from the failed first start, and the
        // stored value is unchanged.
        assertEquals(firstBoot, register.get("firstboot_time"));
        assertEquals(firstBoot, value("FIRSTBOOT_TIME"));
        // The registering start does not yet fill DEVICE_ID_HEX; the next start does.
        assertNull(value("DEVICE_ID_HEX"));

        Launcher.start(new Intent(app(), MainActivity.class));
        waitFor(() -> value("DEVICE_ID_HEX") != null && !value("DEVICE_ID_HEX").isEmpty());
        assertTrue(value("DEVICE_ID_HEX").matches("[0-9a-f]{16}"));
        // With a device id already stored, the third start does not register again.
        assertEquals(1, server.calls("register").size());
    }

    @Test
    public void updatePromptFollowsConfig() throws Exception {
        // VERSION_LATEST_CODE 2 is above the installed versionCode 1, and the "mild" action gives
        // a prompt the user can dismiss.
        server = startBackend(seed -> seed.getJSONObject("config")
                .put("VERSION_ACTION", "mild").put("VERSION_LATEST_CODE", "2"));
        launch();
        AlertDialog mild = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mild.isShowing());
        assertEquals("Remind me later", mild.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        mild.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(mild.isShowing());

        // Stops the first server before starting the second. The field then holds the new one, so
        // stopBackend stops it.
        server.stop();
        server = startBackend(seed -> seed.getJSONObject("config")
                .put("VERSION_ACTION", "critical").put("VERSION_LATEST_CODE", "2"));
        Activity main = launch();
        AlertDialog critical = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(critical.isShowing());
        // A critical update hides the dismiss button, leaving only the store action.
        assertEquals(View.GONE, critical.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        critical.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button fires a market URI for the app's package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=in.torririx.yagi", store.getDataString());
    }

    @Test
    public void notificationsReachFirebase() throws Exception {
        // Sets a country ISO in the config before the process providers are created and the app
        // launched.
        server = startBackend(seed -> seed.getJSONObject("config").put("COUNTRY_ISO", "in"));
        startProcess();
        launch();
        // The extra second lets start-up work that runs after MainActivity opens finish before the
        // Firebase checks.
        Launcher.run(1000);
        assertEquals("123456789012", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        assertNotNull(FirebaseMessaging.getInstance());
    }
}
