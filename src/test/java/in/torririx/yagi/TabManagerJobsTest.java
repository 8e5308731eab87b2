/*
 * Exercises the tab manager screen in a fixed screen size with native graphics, against a
 * BackendServer started before and stopped after each test. startApp stops the launch between the
 * splash and MainActivity to write saved tabs, thumbnails and page files, and only then builds
 * MainActivity, so it restores them. follow moves to whatever activity was started next. Intents
 * for the singleTask MainActivity go back to the one controller, so every test works on a single
 * MainActivity instance. The db field, set in startApp, is how tests check which tabs survive
 * swipes and "close all".
 */
package in.torririx.yagi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tab manager's jobs, run from the browser's bottom bar: the saved tabs as ladder cards, a tap
 * opening one in MainActivity, a swipe and "close all" closing tabs with their files, the empty view
 * leading home, the bottom bar, and the PIN lock in front of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TabManagerJobsTest {

    private BackendServer server;
    /**
     * The single MainActivity controller. follow hands it new intents instead of creating a second
     * instance.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Set in startApp from the splash's context, and read by tests to check the saved tabs.
     */
    private YagiDatabaseHelper db;

    @Before
    public void startBackend() throws IOException {
        server = Launcher.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Starts the app from its launcher; the tabs given were saved by an earlier session (as
     * PageLoader saves a loaded page), so MainActivity restores them. Each tab "tabN" is titled
     * "Page N" at https://siteN.example/; those named in withThumbnail have a thumbnail and page.
     */
    private MainActivity startApp(int tabs, int... withThumbnail) throws IOException {
        // Waits for the splash to fire its intent but does not start MainActivity yet, so tabs can
        // be saved before it restores them.
        Activity splash = Launcher.start(Launcher.launcherIntent());
        Intent toMain = Launcher.waitForStart(splash, 20000);
        db = new YagiDatabaseHelper(splash);
        for (int i = 0; i < tabs; i++) {
            // Tabs are saved in index order, "tab0" first, and the tab manager lists them in that
            // order.
            db.saveTab("tab" + i, "Page " + i, "https://site" + i + ".example/", "", 1, 0);
        }
        for (int i : withThumbnail) {
            // Each listed tab gets a 100x150 blue PNG as tabN.png and a minimal tabN.html in the
            // cache directory. Tabs not listed get neither, so their card shows no thumbnail.
            Bitmap thumbnail = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
            thumbnail.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(cached(splash, "tab" + i + ".png"))) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (FileOutputStream out = new FileOutputStream(cached(splash, "tab" + i + ".html"))) {
                out.write("<html></html>".getBytes());
            }
        }
        // setup runs with the captured intent, so MainActivity starts exactly as the splash asked
        // and reads the tabs saved above.
        mainController = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // 300 ms lets the restore and first layout settle before the test touches views.
        Launcher.run(300);
        return mainController.get();
    }

    private static File cached(Activity activity, String name) {
        return new File(activity.getCacheDir(), name);
    }

    /** Starts the activity that the given one started; MainActivity (singleTask) gets it as a new intent. */
    private Activity follow(Activity from) {
        // Waits up to 5 s. A null result fails the test with the class the intent was expected
        // from.
        Intent next = Launcher.waitForStart(from, 5000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // MainActivity is singleTask, so its intent is delivered to the existing controller.
        // Starting it fresh would leave two MainActivity instances, and checks on main would read
        // the old one.
        if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            mainController.newIntent(next);
            Launcher.run(300);
            return mainController.get();
        }
        return Launcher.start(next);
    }

    private TabManagerActivity openTabManager(MainActivity main) {
        // The bottom bar's all-tabs button. Once a PIN lock is on, this would start the PIN screen
        // instead and the cast would fail.
        main.findViewById(R.id.bottom_all_tabs).performClick();
        return (TabManagerActivity) follow(main);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static Bitmap thumbnail(View card) {
        // Throws if the ImageView has no drawable, so it returns null only when the drawable's
        // bitmap is null.
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.tab_thumbnail)).getDrawable()).getBitmap();
    }

    /** Drags the card sideways off the list, as a finger would, and lets the swipe settle. */
    private static void swipe(View card) {
        // The card must be attached directly to the RecyclerView, because touches are sent to the
        // list, not the card.
        RecyclerView list = (RecyclerView) card.getParent();
        // Touches down 100 px inside the card's top-left corner, so the gesture starts on that
        // card.
        float x = card.getLeft() + 100;
        float y = card.getTop() + 100;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 px, 10 ms apart, then release at +600 px after 110 ms: a fast, long
        // horizontal drag the list treats as a swipe rather than a tap.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 600, y, 0));
        // Two seconds of looper time lets the dismiss animation end and the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void listsSavedTabsAsCardsAndOpensTheTappedTabInTheBrowser() throws IOException {
        // Two tabs, only tab0 with a thumbnail, so the two cards differ in whether an image is
        // shown.
        MainActivity main = startApp(2, 0);
        TabManagerActivity manager = openTabManager(main);

        RecyclerView list = manager.findViewById(R.id.rcv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, manager.findViewById(R.id.no_tabs).getVisibility());
        // Child positions match the saved order, so tab0's card is first.
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Page 0", text(first, R.id.tab_title));
        assertEquals("https://site0.example/", text(first, R.id.tab_url));
        assertNotNull(thumbnail(first));
        assertEquals("Page 1", text(second, R.id.tab_title));
        // a tab whose page was never drawn has no thumbnail
        assertNull(thumbnail(second));

        // Tapping a card finishes the manager and sends the chosen tab to MainActivity.
        second.performClick();
        assertTrue(manager.isFinishing());
        // follow returns main itself, because the intent was routed to the existing singleTask
        // controller.
        assertEquals(main, follow(manager));
        assertEquals("tab1", main.currentTabFragment().getTag());
        assertTrue(main.currentTabFragment().isVisible());
        assertEquals("https://site1.example/", ((EditText) main.findViewById(R.id.url_input)).getText().toString());
    }

    @Test
    public void swipeClosesOneTabCloseAllClosesTheRestAndTheEmptyViewLeadsHome() throws IOException {
        // Both tabs have a thumbnail and a page, so the test can check that closing a tab deletes
        // both files.
        MainActivity main = startApp(2, 0, 1);
        TabManagerActivity manager = openTabManager(main);
        RecyclerView list = manager.findViewById(R.id.rcv);

        // Swiping the first card closes tab0 and deletes only its files, leaving tab1's in place.
        swipe(list.getChildAt(0));
        assertEquals(1, db.getActiveTabs().size());
        assertEquals("tab1", db.getActiveTabs().get(0).getKey());
        assertFalse(cached(manager, "tab0.png").exists());
        assertFalse(cached(manager, "tab0.html").exists());
        assertTrue(cached(manager, "tab1.png").exists());
        // The adapter shrinks with the database, so the remaining card is tab1's.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Page 1", text(list.getChildAt(0), R.id.tab_title));

        // The menu button asks for confirmation before closing all tabs.
        manager.findViewById(R.id.bottom_tabmanager_menu).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 200 ms lets the close-all work and the view switch finish.
        Launcher.run(200);
        assertEquals(0, db.getActiveTabs().size());
        assertFalse(cached(manager, "tab1.png").exists());
        assertFalse(cached(manager, "tab1.html").exists());
        // With no tabs left, the list is hidden and the empty view shown. Tapping the empty view
        // leads to the home tab.
        assertEquals(View.GONE, list.getVisibility());
        View empty = manager.findViewById(R.id.no_tabs);
        assertEquals(View.VISIBLE, empty.getVisibility());

        empty.performClick();
        assertTrue(manager.isFinishing());
        follow(manager);
        assertEquals("hometab", main.currentTabFragment().getTag());
    }

    @Test
    public void bottomBarOpensANewTabGoesHomeAndReachesWindowAndSettings() throws IOException {
        MainActivity main = startApp(1);
        TabManagerActivity manager = openTabManager(main);
        // The fragment count is taken first, so the test can check that a new tab adds exactly one
        // fragment.
        int fragments = main.getSupportFragmentManager().getFragments().size();
        manager.findViewById(R.id.bottom_new_tab).performClick();
        Launcher.run(200);
        assertTrue(manager.isFinishing());
        assertEquals(fragments + 1, main.getSupportFragmentManager().getFragments().size());
        String newTab = main.currentTabFragment().getTag();
        // The new tab's tag differs from both existing tabs.
        assertFalse(newTab.equals("hometab") || newTab.equals("tab0"));

        manager = openTabManager(main);
        manager.findViewById(R.id.bottom_tabmanager_home).performClick();
        follow(manager);
        assertEquals("hometab", main.currentTabFragment().getTag());

        manager = openTabManager(main);
        manager.findViewById(R.id.bottom_window).performClick();
        // Window and Settings are read from main's shadow, one started activity at a time, so each
        // click is checked on its own.
        assertEquals(WindowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        manager.findViewById(R.id.bottom_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the digits on WindowPINActivity's keypad. */
    private static void typePin(View view, String pin) {
        // Clicks each digit's key in order. A digit with no key makes findKey return null and the
        // click throw.
        for (char digit : pin.toCharArray()) {
            findKey(view, String.valueOf(digit)).performClick();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly. Returns null
     * when none matches.
     */
    private static View findKey(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View key = findKey(((ViewGroup) view).getChildAt(i), label);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    @Test
    public void pinLockSetBySignedInUserKeepsTheTabManagerBehindThePin() throws IOException {
        // One saved tab is enough, since this test is about the lock in front of the manager.
        MainActivity main = startApp(1);
        // alice signs in through the app's own screen; her account has the PIN 1234
        main.openSignIn();
        // follow delivers the sign-in screen, which the app started from main.
        Activity signIn = follow(main);
        ((EditText) signIn.findViewById(R.id.input_username)).setText("alice");
        ((EditText) signIn.findViewById(R.id.input_password)).setText("alice123");
        signIn.findViewById(R.id.btn_login).performClick();
        // 200 ms gets the login request going; then the sign-in screen has up to 10 s to start its
        // next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(Launcher.waitForStart(signIn, 10000));
        // The signed-in account's PIN is stored locally once the profile arrives.
        assertEquals("1234", db.getSystemValue("PIN"));

        main.openSettings();
        Activity settings = follow(main);
        // The switch turns the tab manager lock from its default "0" to "1".
        settings.findViewById(R.id.tabmanager_pin_switch).performClick();
        assertEquals("1", db.getSystemValue("TAB_MANAGER_PIN_LOCK"));
        // Settings is finished, so the next follow from main picks up the PIN screen and not
        // settings.
        settings.finish();

        main.findViewById(R.id.bottom_all_tabs).performClick();
        Activity pinScreen = follow(main);
        assertTrue(pinScreen instanceof WindowPINActivity);
        View keypad = pinScreen.findViewById(R.id.pin_lock_view);
        // A wrong PIN starts nothing and leaves the PIN screen open.
        typePin(keypad, "9999");
        assertNull(shadowOf(pinScreen).getNextStartedActivity());
        typePin(keypad, "1234");
        // The right PIN opens the tab manager and finishes the PIN screen.
        assertTrue(follow(pinScreen) instanceof TabManagerActivity);
        assertTrue(pinScreen.isFinishing());
    }
}
