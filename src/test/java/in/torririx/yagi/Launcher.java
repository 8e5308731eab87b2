/*
 * Test helpers that drive the app under Robolectric's paused main looper while its network threads
 * get real time. Tests point the app's static base address at a local server, start activities
 * from intents as the system would, and pump the looper. Two clocks matter: idleFor moves the
 * looper's fake clock so delayed tasks fall due, while run only lets wall-clock time pass and
 * drains what is already due. waitForStart and waitFor poll on top of those two, and the view
 * searches check what is on screen.
 */
package in.torririx.yagi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.snackbar.Snackbar;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as Android would under Robolectric: the backend stand-in up first, then the launcher
 * activity from the manifest, following each activity it starts, while the main looper runs.
 */
final class Launcher {

    private Launcher() {
    }

    /**
     * Brings up the backend stand-in for a test, which begins as a new process would. Material's
     * snackbar queue is process-wide: a snackbar an earlier test left up lost its timeout with that
     * test's looper and would hold back every later one, so the queue starts empty.
     */
    static BackendServer startBackend() throws IOException {
        try {
            // Setting the static field to null through reflection drops the manager instance, so
            // the next snackbar builds a fresh, empty queue; a missing class or field surfaces as
            // an IllegalStateException rather than a silent skip.
            Field snackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbarManager.setAccessible(true);
            snackbarManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app is pointed at whatever address the started server reports, so tests never depend
        // on a fixed port.
        BackendServer server = BackendServer.start(0);
        AppUtils.baseUrl = server.baseUrl();
        return server;
    }

    /**
     * Runs the steps while the app is pointed at a server that turns every call away with 403
     * Forbidden and a JSON body, a reply that Volley hands to the request's retry policy; then stops
     * that server and points the app back at the address it had.
     */
    static void refuseCalls(Runnable steps) throws IOException {
        // Port 0 takes a free port from the system and a backlog of 0 takes the default; the port
        // is read back from getAddress after start.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "[{\"status\":\"no\"}]".getBytes();
            // The length is sent up front, so the body must be written in full before close.
            exchange.sendResponseHeaders(403, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try {
            // The trailing slash keeps the address in the same form as a normal base URL.
            callAt("http://127.0.0.1:" + refusing.getAddress().getPort() + "/", steps);
        } finally {
            // Stopping with no delay closes the refusing server at once, even when the steps
            // throw.
            refusing.stop(0);
        }
    }

    /** Runs the steps while the app sends its calls to the given address; then points it back at the address it had. */
    static void callAt(String address, Runnable steps) {
        // Each call restores only what it saved, so nested callAt or refuseCalls blocks unwind
        // correctly; the finally restores it even when the steps fail.
        String had = AppUtils.baseUrl;
        AppUtils.baseUrl = address;
        try {
            steps.run();
        } finally {
            AppUtils.baseUrl = had;
        }
    }

    /** The intent that the home screen sends for the app's launcher icon, resolved as Android does. */
    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // The explicit class name fills getComponent, which start reads to load the activity
        // class.
        return main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    }

    /** Starts the launcher activity and follows the activities it starts; returns the last one. */
    static Activity launch() {
        Activity current = start(launcherIntent());
        Intent next;
        // Each activity gets 20 s of wall-clock time to start another, so a launch always ends
        // with one full 20 s wait on the last screen; the earlier activities stay alive and are
        // not finished here.
        while ((next = waitForStart(current, 20000)) != null) {
            current = start(next);
        }
        return current;
    }

    /** Starts the activity that the intent names, as the system would, in touch mode as on a phone. */
    static Activity start(Intent intent) {
        // Set before setup, so the activity's views are created in touch mode, as on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, resume and making the window visible, in that order.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Half a second of wall-clock time lets the new screen's first network calls return
            // before the caller looks at it.
            run(500);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for up to the given time, waiting for the activity to start another. */
    static Intent waitForStart(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // getNextStartedActivity takes the intent off Robolectric's queue, so each started
            // activity is returned once; a second wait for the same start sees nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Each poll lasts at least one run pass, so checks come about every 100 ms and the
            // timeout is overshot by at most one pass.
            run(100);
        }
        return null;
    }

    /** Moves the clock, running what falls due on the main looper. */
    static void idleFor(long millis) {
        // Only the fake looper clock moves; network threads get no extra wall-clock time from
        // this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves the clock 100 ms and lets the network threads run 20 ms. */
    static void step() {
        idleFor(100);
        run(20);
    }

    /** Moves the clock and lets the network threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // An already met condition costs no step.
        boolean met = condition.getAsBoolean();
        // At most 200 steps: 20 s of fake clock and at least 4 s of wall-clock time before the
        // assertion fails.
        for (int i = 0; i < 200 && !met; i++) {
            step();
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met in time", met);
    }

    /** Lets the main looper and the network threads run for the given wall-clock time. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while always gives at least one drain and one sleep, even for 0 ms; an interrupt
        // only restores the flag, and the loop still runs to its deadline.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last drain runs whatever a network thread posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types an address into the browser's address bar (a tap on it opens a tab from home) and loads it; returns the tab's web view. */
    static WebView openPage(MainActivity main, String address) {
        EditText urlInput = main.findViewById(R.id.url_input);
        urlInput.requestFocus();
        // After a window page, paused frames hold the new tab's commit until the clock moves.
        idleFor(20);
        run(100);
        urlInput.setText(address);
        // Masking the IME options leaves only the action id, which is what the editor listener
        // would receive from a real keyboard.
        urlInput.onEditorAction(urlInput.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        run(100);
        // These 600 ms of fake clock let the newly opened tab start its load before its web view
        // is read.
        idleFor(600);
        return tabWeb(main);
    }

    static WebView tabWeb(MainActivity main) {
        // Throws if the current tab fragment has no view yet.
        return main.currentTabFragment().getView().findViewById(R.id.webview);
    }

    /** Opens the browser's main menu and taps the row at position in the given list of the menu. */
    static void openMainMenuRow(MainActivity main, int rowsId, int position) {
        main.showMainMenu();
        run(100);
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mainmenu");
        RecyclerView rows = menu.getView().findViewById(rowsId);
        // A 1000 px wide, at most 1000 px tall measure and layout make the list create and bind
        // its holders; without them findViewHolderForAdapterPosition returns null, and a row below
        // 1000 px still does.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1000, rows.getMeasuredHeight());
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        View target = row.findViewById(R.id.mainmenu_item_title);
        (target != null ? target : row.findViewById(R.id.mainmenu_item_icon)).performClick();
        run(100);
    }

    /**
     * Moves the clock until the activity's snackbar has run its time out and gone, as a user reads it
     * before going on. Material holds a snackbar that waits for the one on screen only weakly: a
     * collection meanwhile drops it.
     */
    static void waitOutSnackbar(Activity activity) {
        // A snackbar shown just now is added to the screen on a later pass of the looper.
        step();
        // Up to 200 steps of 100 ms each, covering a long snackbar duration.
        waitFor(() -> !holdsSnackbar(activity.getWindow().getDecorView()));
    }

    private static boolean holdsSnackbar(View view) {
        // A depth-first search that stops at the first snackbar layout found anywhere under the
        // view.
        boolean found = view instanceof Snackbar.SnackbarLayout;
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = holdsSnackbar(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Whether the view, or one inside it, is a shown text view with exactly that text. */
    static boolean shows(View view, String text) {
        // The match is exact and case-sensitive; isShown also requires every ancestor to be
        // visible and attached, so hidden copies of the text do not count.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown();
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the window must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getParentFile is null for a bare file name, which fails here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
