/*
 * Robolectric tests for the app's timed and background work, driven through its own entry points:
 * BackgroundTask, MainActivity starts and HistoryDataService. Helpers imported from StartJobsTest
 * supply the application, a MainActivity launch, reads of system values and a polling waitFor. The
 * backend each test starts is kept in server so that stopBackend can stop it; the test that runs
 * with the backend down leaves server null, and the stop is skipped. Results are read from the
 * app's SQLite tables through YagiDatabaseHelper and from the calls the backend recorded under
 * each endpoint name.
 */
package in.torririx.yagi;

import static in.torririx.yagi.StartJobsTest.app;
import static in.torririx.yagi.StartJobsTest.launch;
import static in.torririx.yagi.StartJobsTest.value;
import static in.torririx.yagi.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import in.torririx.yagi.services.HistoryDataService;
import in.torririx.yagi.utils.BackgroundTask;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that run behind the screens: the ad-click suspension, the rate prompt, the analytics
 * upload and the daily top headlines.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private BackendServer server;

    @After
    public void stopBackend() {
        // server is still null when a test ran without a backend, as the server-failure test does.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Counts every row in a table, active, inactive or sent, so a test sees what a purge deleted
     * and not what a filtered query hides.
     */
    private static int count(String table) {
        try (Cursor c = new YagiDatabaseHelper(app()).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void fifteenAdClicksSuspendTheAppUntilSuspendTillPasses() throws Exception {
        // Before the backend serves the seed, every seeded ad is turned into an install ad.
        server = StartJobsTest.startBackend(seed -> {
            JSONArray ads = seed.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                ads.getJSONObject(i).put("action_type", "install");
            }
        });
        // BackgroundTask loads the ads into the database; the test waits for all 3 before
        // launching, so the slider is filled when the feed is built.
        new BackgroundTask(app()).execute();
        waitFor(() -> new YagiDatabaseHelper(app()).getAds().size() == 3);
        MainActivity main = launch();
        RecyclerView feed = main.findViewById(R.id.home_recyleview);
        RecyclerView slider = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_view);
        // Fifteen taps on the first card's action button are enough to suspend the app.
        for (int i = 0; i < 15; i++) {
            slider.getChildAt(0).findViewById(R.id.ad_action_button).performClick();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed, so the suspended app cannot be used.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(((TextView) dialog.findViewById(R.id.suspension_msg)).getText().toString().contains("suspended for 2 hours"));
        // The stored flag and the 15 reported clicks can come in after the dialog shows, so the
        // test polls for them.
        waitFor(() -> value("SUSPENDED").equals("1") && server.calls("adclick").size() == 15);
        // SUSPEND_TILL holds epoch seconds: now/1000 + 7200, which is two hours, with a 300-second
        // allowance for the time the test itself takes.
        long till = Long.parseLong(value("SUSPEND_TILL"));
        assertTrue(Math.abs(till - (System.currentTimeMillis() / 1000 + 7200)) < 300);

        // It holds at the next start.
        Launcher.start(new Intent(app(), MainActivity.class));
        Dialog again = ShadowDialog.getLatestDialog();
        // A different dialog instance shows that the new start built its own dialog from the
        // stored state.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // Once SUSPEND_TILL has passed, the next start lifts it.
        new YagiDatabaseHelper(app()).updateSystemValue("SUSPEND_TILL", Long.toString(System.currentTimeMillis() / 1000 - 1));
        Launcher.start(new Intent(app(), MainActivity.class));
        // No new dialog was shown: the latest is still the one from the previous start, and both
        // stored values are back to 0.
        assertEquals(again, ShadowDialog.getLatestDialog());
        assertEquals("0", value("SUSPENDED"));
        assertEquals("0", value("SUSPEND_TILL"));
    }

    @Test
    public void ratePromptAfterThreeDaysAndEightLaunches() throws Exception {
        server = Launcher.startBackend();
        // The install time is set to three days and one minute ago and the launch count to 6. Mode
        // 0 is MODE_PRIVATE.
        app().getSharedPreferences("rate_prompt", 0).edit()
                .putLong("install_time", System.currentTimeMillis() - Duration.ofDays(3).toMillis() - 60000)
                .putInt("launch_times", 6).commit();
        // This launch makes 7, one short of the 8 needed, so no prompt appears even though the
        // three days have passed.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next start makes 8, and the prompt appears with the app's title and message strings.
        Launcher.start(new Intent(app(), MainActivity.class));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app().getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
        assertEquals(app().getString(R.string.rate_message), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void analyticsUploadSendsMarksAndPurges() throws Exception {
        server = Launcher.startBackend();
        launch();
        YagiDatabaseHelper db = new YagiDatabaseHelper(app());
        // Two history rows are added and one is deactivated, so the upload carries one active row
        // and one inactive row.
        db.insertHistory("Kept", "https://kept.example/", "", 1, 0, 0, "");
        db.insertHistory("Deleted", "https://deleted.example/", "", 1, 0, 0, "");
        db.deactivateHistory(db.getActiveHistory().get(0).getId());
        // One more row each in window_click, adaction and ghostmode, so all four tables the upload
        // reads have data.
        db.insertWindowClick("demo", 5, 2, "public", 0);
        db.insertAdAction("house", "101", "click", "HOUSE_AD", "");
        db.insertGhostModeRecord("ghost-1", 0, "");

        // MainActivity starts the upload 45 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // MainActivity started the service with the test action; this reads back the Intent it
        // used.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("test.action.start", start.getAction());
        assertEquals(HistoryDataService.class.getName(), start.getComponent().getClassName());
        // getServiceInfo throws when the service is not declared for the package, so this call
        // checks that HistoryDataService is registered.
        app().getPackageManager().getServiceInfo(new ComponentName(app(), HistoryDataService.class), 0);
        // Robolectric does not run a started service by itself, so the service is built from the
        // captured Intent and its start command is run by hand.
        ServiceController<HistoryDataService> service = Robolectric.buildService(HistoryDataService.class, start).create().startCommand(0, 1);
        // The service stopping itself marks the end of the upload.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        List<String> types = new ArrayList<>();
        for (Map<String, String> call : server.calls("analytics")) {
            types.add(call.get("type"));
        }
        // One analytics call for each table, in this order.
        assertEquals(List.of("history", "window_click", "adaction", "ghostmode"), types);
        // The history call's data field is a JSON array holding both rows: status 1 for the row
        // left active and 0 for the deactivated one.
        JSONArray history = new JSONArray(server.calls("analytics").get(0).get("data"));
        assertEquals(2, history.length());
        JSONObject kept = history.getJSONObject(0);
        assertEquals("https://kept.example/", kept.getString("url"));
        assertEquals(1, kept.getInt("status"));
        assertEquals(0, history.getJSONObject(1).getInt("status"));

        // After a successful upload, no history or adaction row is left unsent. history keeps only
        // 1 of its 2 rows and adaction keeps its 1 row, while window_click and ghostmode are
        // emptied.
        assertTrue(db.getUnsentHistory().isEmpty());
        assertEquals(1, count("history"));
        assertEquals(0, count("window_click"));
        assertTrue(db.getUnsentAdActions().isEmpty());
        assertEquals(1, count("adaction"));
        assertEquals(0, count("ghostmode"));
    }

    @Test
    public void analyticsUploadKeepsRowsWhenTheServerFails() throws Exception {
        // The backend is down, and server stays null, so stopBackend skips it. SplashActivity is
        // only created, not resumed.
        StartJobsTest.backendDown();
        Robolectric.buildActivity(SplashActivity.class).create();
        YagiDatabaseHelper db = new YagiDatabaseHelper(app());
        db.insertHistory("Deleted", "https://deleted.example/", "", 1, 0, 0, "");
        db.deactivateHistory(db.getActiveHistory().get(0).getId());
        db.insertWindowClick("demo", 5, 2, "public", 0);

        // The service is started directly with the test action instead of waiting out
        // MainActivity's 45-second delay.
        Intent start = new Intent(app(), HistoryDataService.class).setAction("test.action.start");
        ServiceController<HistoryDataService> service = Robolectric.buildService(HistoryDataService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // A failed upload neither marks nor deletes anything: both rows are still unsent.
        assertEquals(1, db.getUnsentHistory().size());
        assertEquals(1, db.getUnsentWindowClicks().size());
    }

    @Test
    public void topHeadlinesAreFetchedOncePerDay() throws Exception {
        server = Launcher.startBackend();
        Calendar now = Calendar.getInstance();
        // The day-month-year form is compared with TOP_HEADLINES_FETCH. Calendar.MONTH counts from
        // 0, hence the +1, and no field is zero-padded.
        String today = now.get(Calendar.DAY_OF_MONTH) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
        launch();
        waitFor(() -> today.equals(value("TOP_HEADLINES_FETCH")));
        assertEquals(1, server.calls("topheadlines").size());

        // The same day: the home tab does not fetch them again.
        int newsCalls = server.calls("news").size();
        Launcher.start(new Intent(app(), MainActivity.class));
        waitFor(() -> server.calls("news").size() > newsCalls);
        assertEquals(1, server.calls("topheadlines").size());

        // Fetched on an earlier day: fetched again.
        new YagiDatabaseHelper(app()).updateSystemValue("TOP_HEADLINES_FETCH", "1-1-2000");
        // With an earlier day stored, the start fetches the headlines a second time and stores
        // today again.
        Launcher.start(new Intent(app(), MainActivity.class));
        waitFor(() -> server.calls("topheadlines").size() == 2 && today.equals(value("TOP_HEADLINES_FETCH")));
    }
}
