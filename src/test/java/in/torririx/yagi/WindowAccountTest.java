/*
 * Runs the Window account screens as a user would, against a BackendServer. Outcomes are read from
 * the system table, screens, toasts, snackbars and the server's recorded calls. setUp pauses the
 * choreographer, starts the server, runs the splash and opens MainActivity, so the settings the
 * screens read exist before each test. Activities are reached through open and started from
 * WindowFeedTest. refuseCalls and unreadableReplies wrap steps so that only the calls inside them
 * fail. A test can therefore check an error path and then the success path on the same screen.
 */
package in.torririx.yagi;

import static in.torririx.yagi.Launcher.waitFor;
import static in.torririx.yagi.StartJobsTest.app;
import static in.torririx.yagi.StartJobsTest.value;
import static in.torririx.yagi.WindowFeedTest.open;
import static in.torririx.yagi.WindowFeedTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.android.volley.RequestQueue;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Window account jobs run as a user would against the backend stand-in: sign-in and sign-out
 * from the Windows menu, password reset, the first-run intro, the PIN screen in its three modes
 * and the Window settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class WindowAccountTest {

    /**
     * Fresh for each test and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * Built on the application context, so it reads the same tables as value().
     */
    private YagiDatabaseHelper db;
    /**
     * The browser activity from which every test navigates.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Frames run only as the clock moves, 16 ms apart, as on a device: the intro's animations
        // are checked frame by frame.
        ShadowChoreographer.setPaused(true);
        // Each frame moves the clock 16 ms, so plays can count frames by idling 16 ms at a time.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        server = Launcher.startBackend();
        // The splash and the browser's home tab seed the settings the screens read.
        Launcher.start(new Intent(app(), SplashActivity.class));
        main = open(MainActivity.class);
        db = new YagiDatabaseHelper(app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The shown text view under root whose text is (or, unless exact, holds) the text. */
    private static TextView find(View root, String text, boolean exact) {
        // Only shown TextViews count, so hidden views holding the same text are skipped.
        String shown = root instanceof TextView && root.isShown() ? ((TextView) root).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) {
            return (TextView) root;
        }
        TextView found = null;
        // Depth-first search that stops at the first match, and does nothing for a view that is
        // not a ViewGroup.
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text, exact);
        }
        return found;
    }

    private static boolean shows(Activity activity, String text) {
        // Searches from the decor view, so text anywhere in the activity's window counts,
        // including snackbars.
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types the digits on the PIN screen's keypad. */
    private static void typePin(Activity pinScreen, String pin) {
        for (char digit : pin.toCharArray()) {
            // Exact matching keeps a digit key from matching other text that merely contains that
            // digit.
            find(pinScreen.findViewById(R.id.pin_lock_view), String.valueOf(digit), true).performClick();
        }
        // 50 ms after the last digit lets the screen act on the complete PIN before the caller
        // checks it.
        Launcher.run(50);
    }

    private static String message(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Windows from the browser (intro accepted earlier), then its menu's Login. */
    private SignInActivity signInScreen() {
        // Marks the intro as already accepted. With "1", opening Windows shows the intro instead,
        // as intro() shows.
        db.updateSystemValue("Window_First_RUN", "0");
        main.openWindowActivity();
        // The Login menu item is clicked through the shadow, without opening the overflow menu.
        shadowOf(open(WindowActivity.class)).clickMenuItem(R.id.login_window);
        return open(SignInActivity.class);
    }

    private static void enter(SignInActivity signIn, String user, String password) {
        type(signIn, R.id.input_username, user);
        type(signIn, R.id.input_password, password);
        click(signIn, R.id.btn_login);
    }

    private WindowActivity signIn(String user, String password) {
        enter(signInScreen(), user, password);
        return open(WindowActivity.class);
    }

    /** Picks a Windows menu item that the PIN screen guards and returns the PIN screen's intent. */
    private static Intent gate(WindowActivity window, int item, String action, String post) {
        // The item must be guarded by a lock, so it starts the PIN screen. The extras say what the
        // PIN is for and which screen follows; post is null for "configure".
        shadowOf(window).clickMenuItem(item);
        Intent pin = started(WindowPINActivity.class);
        assertEquals(action, pin.getStringExtra("pin_action"));
        assertEquals(post, pin.getStringExtra("post_activity"));
        return pin;
    }

    private static boolean menuShows(WindowActivity window, int item) {
        // The item may be missing from the menu, so it is null-checked before its visibility is
        // read.
        return window.toolbar.getMenu().findItem(item) != null && window.toolbar.getMenu().findItem(item).isVisible();
    }

    private static int chips(WindowActivity window) {
        // Counts the category chips in the adapter, including "All".
        return ((RecyclerView) window.findViewById(R.id.window_categories_recycleview)).getAdapter().getItemCount();
    }

    private List<Map<String, String>> calls(String endpoint, String action) {
        List<Map<String, String>> calls = server.calls(endpoint);
        // Keeps only calls whose "action" parameter equals action, so calls to the same endpoint
        // with other actions are left out.
        calls.removeIf(call -> !action.equals(call.get("action")));
        return calls;
    }

    private static boolean refused(Activity activity, int field) {
        // A non-null error means the screen rejected the field before anything was sent.
        return ((EditText) activity.findViewById(field)).getError() != null;
    }

    /** Runs the steps while every call is answered 200 with a PNG, not JSON: the stand-in's avatar picture. */
    private void unreadableReplies(Runnable steps) {
        // The avatar address serves a PNG, so any reply inside the block is a 200 that cannot be
        // parsed as JSON.
        Launcher.callAt(server.baseUrl() + "img/avatar-demo.png?", steps);
    }

    @Test
    public void signInStoresProfileAndRefusesWrongPassword() {
        SignInActivity signIn = signInScreen();
        // A 2-character username and a 2-character password are both refused locally.
        enter(signIn, "de", "12");
        assertTrue(refused(signIn, R.id.input_username) && refused(signIn, R.id.input_password));
        enter(signIn, "demo", "wrong1");
        waitFor(() -> shows(signIn, "Wrong username or password"));
        // Only the wrong-password attempt reached the server. The locally refused one sent
        // nothing.
        assertEquals(1, server.calls("login").size());
        // IS_LOGGED_IN stays "", not "0", until a sign-in succeeds.
        assertEquals("", value("IS_LOGGED_IN"));
        // A reply that is no JSON closes the dialog and signs no one in.
        unreadableReplies(() -> {
            enter(signIn, "demo", "demo1234");
            // Waits only for the progress dialog to close, since the unreadable reply gives no
            // message to match.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        assertEquals("", value("IS_LOGGED_IN"));

        enter(signIn, "demo", "demo1234");
        WindowActivity window = open(WindowActivity.class);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // NICKNAME is stored URL-encoded, so the space shows up as %20.
        String[][] profile = {{"USERNAME", "demo"}, {"NICKNAME", "Demo%20User"}, {"EMAIL", "demo@example.com"},
                {"ACCOUNT_TYPE", "free"}, {"AVATAR", server.baseUrl() + "img/avatar-demo.png"}, {"IS_LOGGED_IN", "1"}};
        for (String[] key : profile) {
            assertEquals(key[0], key[1], value(key[0]));
        }
        assertTrue(window.isLoggedIn());
        // The followed categories feed the chips: "All" and three categories.
        assertEquals(3, db.getWindowCategories("both").size());
        assertEquals(4, chips(window));
        // The menu is rebuilt after sign-in, so Logout is waited for rather than checked at once.
        waitFor(() -> menuShows(window, R.id.logoout_window));
        assertFalse(menuShows(window, R.id.login_window));
    }

    /** Picks Logout: the wait closes with an error message, and the user stays signed in. */
    private static void signOutFails(WindowActivity window) {
        shadowOf(window).clickMenuItem(R.id.logoout_window);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Both failures close the wait dialog and show the same snackbar text.
        waitFor(() -> !wait.isShowing() && shows(window, "Oops! An error occurred. Please try again later."));
        // Waits out the snackbar, so the next shows check cannot match the earlier message.
        Launcher.waitOutSnackbar(window);
        assertTrue(window.isLoggedIn());
    }

    @Test
    public void signOutClearsProfile() throws Exception {
        WindowActivity window = signIn("demo", "demo1234");
        // Turned away by the server, then answered with no JSON (a picture at that address).
        Launcher.refuseCalls(() -> {
            signOutFails(window);
        });
        unreadableReplies(() -> {
            signOutFails(window);
        });
        // The third attempt runs unwrapped, succeeds and restarts WindowActivity.
        shadowOf(window).clickMenuItem(R.id.logoout_window);
        WindowActivity restarted = open(WindowActivity.class);
        assertEquals("demo", server.calls("logout").get(0).get("user"));
        assertEquals("0", value("IS_LOGGED_IN"));
        // Sign-out clears each of these keys to "", while IS_LOGGED_IN becomes "0".
        for (String key : new String[] {"USERNAME", "NICKNAME", "EMAIL", "PIN", "UNCOVER_PRIVATE_WINDOW"}) {
            assertEquals(key, "", value(key));
        }
        assertFalse(restarted.isLoggedIn());
        waitFor(() -> menuShows(restarted, R.id.login_window));
        // Signed out, only the "All" chip is left.
        assertEquals(1, chips(restarted));
    }

    @Test
    public void passwordResetByMailedPasscode() {
        SignInActivity signIn = signInScreen();
        click(signIn, R.id.link_forgot_password);
        PasswordActivity reset = open(PasswordActivity.class);
        type(reset, R.id.input_username, "demo");
        click(reset, R.id.btn_requestpasscode);
        // The timer reading 29 shows the countdown started and ticked once, with the username
        // field locked meanwhile.
        waitFor(() -> message(reset, R.id.passcode_timer).startsWith("Seconds: 29"));
        assertTrue(reset.findViewById(R.id.input_passcode_box).isShown());
        assertFalse(reset.findViewById(R.id.input_username).isEnabled());
        assertEquals("A passcode has been sent to d***@example.com", message(reset, R.id.password_message));
        // The passcode is taken from the mailed text by removing every non-digit character.
        String passcode = server.lastMailTo("demo@example.com").replaceAll("\\D", "");

        type(reset, R.id.input_passcode, passcode);
        click(reset, R.id.btn_validatepasscode);
        waitFor(() -> reset.findViewById(R.id.input_password_box).isShown());
        assertFalse(reset.findViewById(R.id.passcode_timer).isShown());
        type(reset, R.id.input_password, "fresh12");
        // A confirmation that does not match is refused locally, so no reset call is sent.
        type(reset, R.id.input_reEnterPassword, "fresh13");
        click(reset, R.id.btn_resetpassword);
        assertTrue(refused(reset, R.id.input_reEnterPassword));
        type(reset, R.id.input_reEnterPassword, "fresh12");
        click(reset, R.id.btn_resetpassword);

        SignInActivity again = open(SignInActivity.class);
        assertEquals("Your password has been reset. Please sign in", ShadowToast.getTextOfLatestToast());
        // The reset call carries the new password, and signing in with it then works.
        assertEquals("fresh12", calls("passwordreset", "reset_password").get(0).get("password"));
        enter(again, "demo", "fresh12");
        open(WindowActivity.class);
        assertEquals("1", value("IS_LOGGED_IN"));
    }

    @Test
    public void passwordResetRefusalsAndTimeOut() {
        // Reaches sign-in from the browser, without the Windows screen.
        main.openSignIn();
        click(open(SignInActivity.class), R.id.link_forgot_password);
        PasswordActivity reset = open(PasswordActivity.class);
        // "abc", 3 characters, is refused locally, while the 4-character "demo" is accepted later.
        type(reset, R.id.input_username, "abc");
        click(reset, R.id.btn_requestpasscode);
        assertTrue(refused(reset, R.id.input_username));
        type(reset, R.id.input_username, "nobody");
        click(reset, R.id.btn_requestpasscode);
        // An unknown username reaches the server once, and the passcode box stays hidden.
        waitFor(() -> shows(reset, "No account with this username"));
        assertFalse(reset.findViewById(R.id.input_passcode_box).isShown());
        assertEquals(1, server.calls("passwordreset").size());
        // A reply that is no JSON closes the dialog.
        unreadableReplies(() -> {
            type(reset, R.id.input_username, "demo");
            click(reset, R.id.btn_requestpasscode);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });

        type(reset, R.id.input_username, "demo");
        click(reset, R.id.btn_requestpasscode);
        waitFor(() -> reset.findViewById(R.id.btn_validatepasscode).isShown());
        // Waits out the "sent" snackbar, so the later "Wrong passcode" check is not confused by
        // it.
        Launcher.waitOutSnackbar(reset);
        // A wrong passcode keeps the validate step open for another try.
        type(reset, R.id.input_passcode, "0000000");
        click(reset, R.id.btn_validatepasscode);
        waitFor(() -> shows(reset, "Wrong passcode"));
        assertTrue(reset.findViewById(R.id.btn_validatepasscode).isShown());

        // The countdown runs out: the form goes back to the request step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(reset.getString(R.string.timed_out), message(reset, R.id.password_message));
        assertFalse(reset.findViewById(R.id.input_passcode_box).isShown());
        // Timing out also clears the passcode typed earlier.
        assertEquals("", message(reset, R.id.input_passcode));
        assertTrue(reset.findViewById(R.id.btn_requestpasscode).isShown() && reset.findViewById(R.id.input_username).isEnabled());
        assertFalse(reset.findViewById(R.id.btn_validatepasscode).isShown());
    }

    /** Drags the pager from right to left across most of its width. */
    private static void swipe(View pager) {
        // Four events at 90%, 65%, 40% and 15% of the width, 100 ms apart, at mid-height: one
        // right-to-left drag.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float x = pager.getWidth() * (0.9f - 0.25f * i);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, actions[i], x, pager.getHeight() / 2f, 0));
        }
    }

    /** The page's title is hidden as its animation starts and shown once it has played. */
    private static void plays(WindowIntroActivity intro, int title) {
        View view = intro.findViewById(title);
        // Four 16 ms frames start the page's animation, with the title at alpha 0.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(0f, view.getAlpha(), 0f);
        // 2500 ms more plays the animation to its end, with the title fully shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1f, view.getAlpha(), 0f);
    }

    private WindowIntroActivity intro() {
        main.openWindowActivity();
        // On the first run, WindowActivity finishes itself at once and starts the intro.
        WindowActivity first = open(WindowActivity.class);
        assertTrue(first.isFinishing());
        assertEquals("1", value("Window_First_RUN"));
        WindowIntroActivity intro = open(WindowIntroActivity.class);
        // The intro is the only activity started, with nothing else waiting in the queue.
        assertNull(shadowOf(app()).getNextStartedActivity());
        return intro;
    }

    @Test
    public void firstRunIntroPagesThenAccept() {
        WindowIntroActivity intro = intro();
        // The coordinator is the view that receives swipes and scrolls between pages.
        View pager = intro.findViewById(R.id.coordinator);
        plays(intro, R.id.intro1_title);
        assertEquals(0f, intro.findViewById(R.id.intro1_image).getTranslationY(), 0f);
        swipe(pager);
        plays(intro, R.id.intro2_title);
        swipe(pager);
        plays(intro, R.id.intro3_title);
        // After the animations finish, each page's image rests at its final transform.
        assertEquals(1f, intro.findViewById(R.id.intro3_image).getScaleY(), 0f);
        // Skip jumps straight to the fourth page without passing through swipes.
        click(intro, R.id.skip);
        plays(intro, R.id.intro4_agree);
        View agree = intro.findViewById(R.id.intro4_agree);
        assertEquals(0f, intro.findViewById(R.id.intro4_image).getRotation(), 0f);
        // The fourth page sits three widths along, so scrollX equals three times the pager width.
        assertEquals(pager.getWidth() * 3, pager.getScrollX());
        // The background colour follows the page, here page4.
        assertEquals(intro.getColor(R.color.page4), ((ColorDrawable) pager.getBackground()).getColor());

        agree.performClick();
        // Agreeing stores "0" and leads to WindowActivity, which shows only "All" since nothing is
        // followed yet.
        assertEquals("0", value("Window_First_RUN"));
        assertTrue(intro.isFinishing());
        assertEquals(1, chips(open(WindowActivity.class)));
    }

    @Test
    public void firstRunIntroDecline() {
        WindowIntroActivity intro = intro();
        click(intro, R.id.skip);
        // 2500 ms lets the last page's animation finish before Disagree is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click(intro, R.id.intro4_disagree);
        assertTrue(intro.isFinishing());
        // Declining keeps Window_First_RUN at "1", so the intro shows again next time. Nothing
        // else is started.
        assertEquals("You disagreed Window guidelines.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", value("Window_First_RUN"));
        Launcher.run(200);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pinConfiguredOnFirstGatedScreen() {
        WindowActivity window = signIn("demo", "demo1234");
        // This account has no PIN, so the first guarded screen opens the PIN screen in configure
        // mode.
        WindowPINActivity pin = (WindowPINActivity) Launcher.start(gate(window, R.id.personalize_window, "configure", null));
        assertEquals(pin.getString(R.string.enter_new_pin), message(pin, R.id.window_pin_msg));
        typePin(pin, "1111");
        assertEquals(pin.getString(R.string.confirm_new_pin), message(pin, R.id.window_pin_msg));
        typePin(pin, "2222");
        // A confirmation that differs sends the keypad back to asking for a new PIN.
        waitFor(() -> shows(pin, "PIN didn't match. Please try again."));
        assertEquals(pin.getString(R.string.enter_new_pin), message(pin, R.id.window_pin_msg));
        typePin(pin, "4321");
        typePin(pin, "4321");
        open(WindowActivity.class);
        assertEquals("4321", value("PIN"));
        // The chosen PIN is stored locally and sent with the signed-in user as a "setpin" call.
        assertEquals("4321", calls("personalizewindow", "setpin").get(0).get("pin"));
        assertEquals("demo", calls("personalizewindow", "setpin").get(0).get("user"));
    }

    @Test
    public void pinSaveTurnedAwayByTheServerClosesItsDialog() throws Exception {
        WindowActivity window = signIn("demo", "demo1234");
        // The same configure flow is used, but every save inside the blocks fails.
        WindowPINActivity pin = (WindowPINActivity) Launcher.start(gate(window, R.id.personalize_window, "configure", null));
        Launcher.refuseCalls(() -> {
            typePin(pin, "4321");
            typePin(pin, "4321");
            waitFor(() -> shows(pin, "Oops! An error occurred. Please try again later."));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
        // The keypad asks for the new PIN again; a reply that is no JSON closes the dialog too.
        assertEquals(pin.getString(R.string.enter_new_pin), message(pin, R.id.window_pin_msg));
        Launcher.waitOutSnackbar(pin);
        unreadableReplies(() -> {
            typePin(pin, "4321");
            typePin(pin, "4321");
            waitFor(() -> shows(pin, "Oops! An error occurred") && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(pin.getString(R.string.enter_new_pin), message(pin, R.id.window_pin_msg));
        });
        // Outside the blocks the save succeeds and returns to WindowActivity.
        typePin(pin, "4321");
        typePin(pin, "4321");
        open(WindowActivity.class);
        assertEquals("4321", value("PIN"));
    }

    @Test
    public void pinConfiguredFromBrowserSettingsInANewProcess() {
        signIn("demo", "demo1234");
        // Turns on the browser settings lock for the signed-in account.
        db.updateSystemValue("SETTINGS_PIN_LOCK", "1");
        // The app's next process: the browser runs, Windows has not been opened.
        WindowActivity.instance = null;
        main.openSettings();
        WindowPINActivity pin = (WindowPINActivity) Launcher.start(started(WindowPINActivity.class));
        typePin(pin, "4321");
        typePin(pin, "4321");
        // The PIN still reaches the server with the stored user, even with no WindowActivity
        // instance.
        waitFor(() -> "4321".equals(value("PIN")));
        assertEquals("demo", calls("personalizewindow", "setpin").get(0).get("user"));
    }

    @Test
    public void pinOpensEachGatedScreen() {
        // This account comes with the PIN 1234.
        WindowActivity window = signIn("alice", "alice123");
        assertEquals("1234", value("PIN"));
        Object[][] gates = {
                {R.id.personalize_window, WindowPersonalizeActivity.class},
                {R.id.settings_window, WindowSettingsActivity.class},
                {R.id.favorite_window, WindowFavoriteActivity.class},
                {R.id.my_window, WindowMyActivity.class}};
        for (Object[] gate : gates) {
            Class<?> target = (Class<?>) gate[1];
            // Each guarded item opens the PIN screen to authenticate, with the target's simple
            // class name as the follow-up.
            Activity pin = Launcher.start(gate(window, (Integer) gate[0], "authenticate", target.getSimpleName()));
            typePin(pin, "1234");
            // The right PIN starts the target screen and finishes the PIN screen.
            assertNotNull(started(target));
            assertTrue(pin.isFinishing());
        }

        // The browser's own settings and tab manager, once their locks are on.
        main.openSettings();
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.tabmanager_pin_switch);
        click(settings, R.id.settings_pin_switch);
        // Joining the two values gives "11" only when both locks are on.
        assertEquals("11", value("TAB_MANAGER_PIN_LOCK") + value("SETTINGS_PIN_LOCK"));
        main.openSettings();
        typePin(Launcher.start(started(WindowPINActivity.class)), "1234");
        assertNotNull(started(SettingsActivity.class));
        main.openTabManager();
        typePin(Launcher.start(started(WindowPINActivity.class)), "1234");
        assertNotNull(started(TabManagerActivity.class));
    }

    @Test
    public void wrongPinThenResetThenRecoverByMail() throws Exception {
        WindowActivity window = signIn("alice", "alice123");
        Activity pin = Launcher.start(gate(window, R.id.favorite_window, "authenticate", "WindowFavoriteActivity"));
        // The recover-by-mail link is hidden while authenticating and shown on the reset screen.
        assertFalse(pin.findViewById(R.id.window_recover_pin_email).isShown());
        typePin(pin, "9999");
        waitFor(() -> shows(pin, "PIN didn't match. Please try again."));
        Launcher.waitOutSnackbar(pin);
        // A wrong PIN starts nothing and keeps the screen open.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(pin.isFinishing());

        click(pin, R.id.window_reset_pin);
        Intent resetIntent = started(WindowPINActivity.class);
        assertEquals("reset", resetIntent.getStringExtra("pin_action"));
        Activity reset = Launcher.start(resetIntent);
        assertEquals(reset.getString(R.string.enter_current_pin), message(reset, R.id.window_pin_msg));
        // The reset screen asks for the current PIN, then a new one twice.
        typePin(reset, "0000");
        typePin(reset, "5678");
        typePin(reset, "5678");
        // A wrong current PIN is rejected only after the new PIN has been entered twice, and no
        // "setpin" call is made.
        waitFor(() -> shows(reset, "Your current PIN didn't match. Please try again"));
        assertTrue(calls("personalizewindow", "setpin").isEmpty());
        // With the right current PIN, the new PIN 5678 is stored and sent.
        typePin(reset, "1234");
        typePin(reset, "5678");
        typePin(reset, "5678");
        open(WindowActivity.class);
        assertEquals("5678", value("PIN"));
        assertEquals("5678", calls("personalizewindow", "setpin").get(0).get("pin"));

        // Forgotten: the reset screen mails the PIN and goes back to asking for it. Turned away by
        // the server, or answered with no JSON, the request ends and its dialog closes.
        Activity again = Launcher.start(resetIntent);
        assertTrue(again.findViewById(R.id.window_recover_pin_email).isShown());
        // Refused and unreadable replies each only close the dialog; neither sends mail nor starts
        // a screen.
        Launcher.refuseCalls(() -> {
            click(again, R.id.window_recover_pin_email);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        unreadableReplies(() -> {
            click(again, R.id.window_recover_pin_email);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        click(again, R.id.window_recover_pin_email);
        Intent ask = started(WindowPINActivity.class);
        // The toast masks the address after its first letter, and the mail contains the current
        // PIN.
        assertEquals("Your PIN has been sent to a***@example.org", ShadowToast.getTextOfLatestToast());
        assertEquals("Your Window PIN is 5678", server.lastMailTo("alice@example.org"));
        // After mailing, the app sends the user back to authenticate before WindowActivity.
        assertEquals("authenticate", ask.getStringExtra("pin_action"));
        assertEquals("WindowActivity", ask.getStringExtra("post_activity"));
    }

    @Test
    public void privateWindowsUncoverAndCover() {
        WindowActivity window = signIn("alice", "alice123");
        // alice follows World and the restricted After Dark: "All" and World while covered.
        assertEquals(2, chips(window));
        Activity pin = Launcher.start(gate(window, R.id.uncover_private_window, "authenticate", "WindowActivity"));
        typePin(pin, "1234");
        WindowActivity uncovered = open(WindowActivity.class);
        assertEquals("1", value("UNCOVER_PRIVATE_WINDOW"));
        assertEquals(pin.getString(R.string.private_window_uncover_message), ShadowToast.getTextOfLatestToast());
        // Uncovered, the restricted category adds a third chip, and the menu switches to Cover.
        assertEquals(3, chips(uncovered));
        waitFor(() -> menuShows(uncovered, R.id.cover_private_window));
        assertFalse(menuShows(uncovered, R.id.uncover_private_window));
        // Uncover is hidden now, but the item still answers when picked through the shadow.
        shadowOf(uncovered).clickMenuItem(R.id.uncover_private_window);
        waitFor(() -> shows(uncovered, "Private window already showing."));

        shadowOf(uncovered).clickMenuItem(R.id.cover_private_window);
        WindowActivity covered = open(WindowActivity.class);
        // Covering clears the flag to "" and drops back to two chips.
        assertEquals("", value("UNCOVER_PRIVATE_WINDOW"));
        assertEquals(2, chips(covered));
        waitFor(() -> menuShows(covered, R.id.uncover_private_window));
    }

    @Test
    public void windowSettingsProfileNicknameAndLocks() throws Exception {
        WindowActivity window = signIn("alice", "alice123");
        typePin(Launcher.start(gate(window, R.id.settings_window, "authenticate", "WindowSettingsActivity")), "1234");
        WindowSettingsActivity settings = open(WindowSettingsActivity.class);
        // The settings screen shows the nickname decoded and the account type in display form.
        assertEquals("Alice", message(settings, R.id.window_nickname));
        assertEquals("alice", message(settings, R.id.window_username));
        assertEquals("alice@example.org", message(settings, R.id.window_email));
        assertEquals("Premium", message(settings, R.id.window_account_type));

        click(settings, R.id.window_nickname_edit);
        assertEquals("Alice", message(settings, R.id.window_nickname_input));
        // " Al " is four characters with its spaces yet is refused, so the minimum is checked
        // without them.
        type(settings, R.id.window_nickname_input, " Al ");
        click(settings, R.id.window_nickname_edit_done);
        waitFor(() -> shows(settings, "Nickname should be at least 3 characters long"));
        // The input stays open after a refusal, so the nickname can be retyped.
        assertTrue(settings.findViewById(R.id.window_nickname_input).isShown());
        Launcher.waitOutSnackbar(settings);
        type(settings, R.id.window_nickname_input, "Alice Smith");
        click(settings, R.id.window_nickname_edit_done);
        assertEquals("Alice Smith", message(settings, R.id.window_nickname));
        // The shown nickname is plain text, while the stored one is URL-encoded.
        waitFor(() -> "Alice%20Smith".equals(value("NICKNAME")));
        assertEquals(1, calls("profile", "setnickname").size());
        assertEquals("Alice%20Smith", calls("profile", "setnickname").get(0).get("nickname"));
        waitFor(() -> shows(settings, "Your nickname updated successfully"));
        Launcher.waitOutSnackbar(settings);
        // No success is told while the call waits in the stopped queue; turned away by the server,
        // the save ends with an error.
        RequestQueue queue = AppUtils.getRequestQueue(app());
        try {
            Launcher.refuseCalls(() -> {
                queue.stop();
                click(settings, R.id.window_nickname_edit);
                type(settings, R.id.window_nickname_input, "Alice Jones");
                click(settings, R.id.window_nickname_edit_done);
                // A snackbar shown just now reaches the screen a few passes of the looper later.
                for (int i = 0; i < 5; i++) {
                    Launcher.step();
                }
                assertFalse(shows(settings, "Your nickname updated successfully"));
                queue.start();
                waitFor(() -> shows(settings, "Oops! An error occurred"));
            });
        } finally {
            // Restarts the queue even if an assertion in the block throws, so it never stays
            // stopped.
            queue.start();
        }
        // A save the server turned away leaves the stored nickname unchanged.
        assertEquals("Alice%20Smith", value("NICKNAME"));

        int[] switches = {R.id.window_personalize_pin_switch, R.id.window_my_pin_switch,
                R.id.window_settings_pin_switch, R.id.window_favorite_pin_switch};
        String[] keys = {"PERSONALIZE_PIN_LOCK", "WINDOW_MY_PIN_LOCK", "WINDOW_SETTINGS_PIN_LOCK", "WINDOW_FAVORITE_PIN_LOCK"};
        for (int i = 0; i < switches.length; i++) {
            // All four locks start on for this account; clicking each switch stores "0".
            assertTrue(((Switch) settings.findViewById(switches[i])).isChecked());
            click(settings, switches[i]);
            assertEquals(keys[i], "0", value(keys[i]));
        }
        // Unlocked, the menu opens the screens straight away.
        settings.onBackPressed();
        WindowActivity back = open(WindowActivity.class);
        shadowOf(back).clickMenuItem(R.id.settings_window);
        // With the locks off, the menu starts the target screens directly, with no PIN screen in
        // between.
        assertEquals(WindowSettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(back).clickMenuItem(R.id.my_window);
        assertEquals(WindowMyActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
