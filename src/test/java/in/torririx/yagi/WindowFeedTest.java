/*
 * Robolectric tests drive the Windows feed, favourites, my windows, personalize and window browser
 * screens by clicking, typing and scrolling as a user would. They then check two things: the
 * requests the BackendServer recorded, read through server.calls(endpoint) as one parameter map
 * per call, and the rows the app keeps in YagiDatabaseHelper. Every test gets a new backend and
 * main activity in setUp, with the Choreographer paused so that frames advance only as step and
 * waitFor move the clock. Most tests first sign in through signIn, which returns once the feed's
 * first two pages are in. Helpers find the activities the app started by draining the shadow
 * application's started-intent queue. They reach menus and dialogs through Robolectric shadows,
 * and they run steps under Launcher.refuseCalls to see how screens handle requests the server
 * turns away.
 */
package in.torririx.yagi;

import static in.torririx.yagi.Launcher.step;
import static in.torririx.yagi.Launcher.waitFor;
import static in.torririx.yagi.StartJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.android.volley.RequestQueue;

import in.torririx.yagi.adapters.WindowAdapter;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Windows feed and the screens around it, run as a user would against the backend stand-in,
 * signed in as the seeded user demo (follows World, Tech, Sports; favourite window 2; likes
 * window 1; owns windows 4 and 6) through the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class WindowFeedTest {

    /**
     * A new server for every test, so one test's recorded calls never show up in another test's
     * assertions.
     */
    private BackendServer server;
    private MainActivity main;
    private YagiDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Started before the app is launched, so requests sent during the launch are also answered
        // and recorded.
        server = Launcher.startBackend();
        main = StartJobsTest.launch();
        // Opened on the application context, so values written here, such as first-run flags and
        // pin locks, are read by the screens under test.
        db = new YagiDatabaseHelper(app());
        // Frames run only as the clock moves, 16 ms apart, as on a device, so a screen that asked
        // for a new menu at each preparation would fail assertMenuKept instead of never idling.
        ShadowChoreographer.setPaused(true);
        // A 16 ms frame delay with the clock paused means a step lets at least one frame go by,
        // which is what assertMenuKept compares across.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The intro's guidelines were accepted (WindowAccountTest runs the intro).
        db.updateSystemValue("Window_First_RUN", "0");
    }

    @After
    public void tearDown() {
        // Runs after every test whether it passed or failed, so the next setUp always starts a new
        // backend.
        server.stop();
    }

    /** Window, signed in as demo through the sign-in screen; its feed's first pages in. */
    private WindowActivity signIn() {
        // The sign-in screen is started directly from the main activity, not reached through a
        // menu.
        Activity signIn = Launcher.start(new Intent(main, SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.input_username)).setText("demo");
        ((EditText) signIn.findViewById(R.id.input_password)).setText("demo1234");
        // A successful login makes the app start WindowActivity itself; open() takes that intent
        // from the started queue and launches it.
        signIn.findViewById(R.id.btn_login).performClick();
        WindowActivity window = open(WindowActivity.class);
        // Eight adapter items means pages 1 and 2 have both arrived. The first window is always
        // read from position 1, so position 0 holds no window of demo's feed.
        waitFor(() -> feed(window).getAdapter().getItemCount() == 8);
        return window;
    }

    private static RecyclerView feed(Activity window) {
        return window.findViewById(R.id.window_recyleview);
    }

    /** Taps the row's options button and the item of the menu it opens. */
    private static void menuItem(View row, int item) {
        // The click opens the row's popup, and getLatestPopupMenu then returns that same popup.
        row.findViewById(R.id.window_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the item looked up in the popup's own menu, as
        // a tap on that item would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Lets the work posted by the chosen action run before the caller asserts on it.
        step();
    }

    /** Fills the push dialog's title and taps Push; waits for the server's answer and the screen's message. */
    private void push(Activity screen, String title) {
        // A step first, so the dialog opened by the caller's click is showing before it is fetched
        // as the latest dialog.
        step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.window_title)).setText(title);
        // Counting earlier calls first makes the wait below see this push. For example, with one
        // earlier push the wait ends when the count reaches 2.
        int before = server.calls("personalizewindow").size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions must hold: the call reached the server, and the dialog closed once the
        // app handled the answer.
        waitFor(() -> server.calls("personalizewindow").size() > before && !dialog.isShowing());
        // Waiting out the message keeps a later assertShows from matching this push's snackbar.
        Launcher.waitOutSnackbar(screen);
    }

    /** The server's last call is demo's push of the page, and the push is recorded on the device. */
    private void assertPushed(String url, String encodedTitle, String ghostMode) {
        // When no call was made, lastCall gives an empty map, so each get returns null and the
        // assertion fails with the expected value instead of throwing.
        Map<String, String> call = lastCall("personalizewindow");
        assertEquals("push_window", call.get("action"));
        assertEquals(url, call.get("window_url"));
        // The title arrives URL-encoded; for example, "My garden" is expected as "My%20garden".
        assertEquals(encodedTitle, call.get("window_title"));
        assertEquals(ghostMode, call.get("ghost_mode"));
        assertEquals("demo", call.get("user"));
        // The device's record of the push is what makes a second push of the same URL ask first,
        // as both push tests check right after.
        assertTrue(db.hasRecentWindowPush(url, 120));
    }

    /** The next activity of the type that the app starts; others started meanwhile are passed over. */
    static Intent started(Class<?> type) {
        // A one-element array, because a lambda cannot assign a local variable; the match escapes
        // the waitFor condition through it.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains the queue until a match is found. Intents passed over are consumed, so an
            // expected start that comes earlier in the queue must be taken before a later one.
            while (found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null) {
                // Intents with a component match by class name. Those without one match only when
                // Intent.class is asked for and the action is the chooser's, which is how shared()
                // finds share sheets.
                boolean match = next.getComponent() != null ? next.getComponent().getClassName().equals(type.getName())
                        : type == Intent.class && Intent.ACTION_CHOOSER.equals(next.getAction());
                // A miss leaves null, so the loop keeps draining; a match ends it.
                found[0] = match ? next : null;
            }
            // An empty queue with no match returns false, so waitFor checks again after more work
            // has run.
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T open(Class<T> type) {
        // The activity is launched with the very intent the app started, so every extra the app
        // put in reaches it.
        return type.cast(Launcher.start(started(type)));
    }

    /** The text a chooser started by the app shares. */
    private static String shared() {
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the shared text sits in
        // that inner intent's EXTRA_TEXT.
        return ((Intent) started(Intent.class).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static View row(RecyclerView list, int position) {
        // Rows exist only after a layout pass, so a holder may be null until frames run after a
        // scroll or data change. Waiting avoids reading a null holder.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Looked up again because the waitFor condition does not keep its result.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the given view in each row, one per row ("-" where the row has none). */
    private static List<String> texts(RecyclerView list, int id) {
        // A step first, so pending adapter changes are laid out before the rows are counted and
        // read.
        step();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position must get a bound row, so this suits only lists short enough to be laid
            // out whole.
            View view = row(list, i).findViewById(id);
            // "-" marks rows without the view; for example, the personalize list's position 0
            // gives "-" in both the name and button lists.
            texts.add(view == null ? "-" : ((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void assertShows(Activity activity, String text) {
        // Searches the activity's whole view tree, so snackbar text attached to it is found as
        // well.
        waitFor(() -> Launcher.shows(activity.getWindow().getDecorView(), text));
        Launcher.waitOutSnackbar(activity);
    }

    private static String clipboard() {
        // Reads the first item of the primary clip; if nothing was copied, the chain fails with an
        // exception and so does the test.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The last call to the endpoint (none: an empty map). */
    private Map<String, String> lastCall(String endpoint) {
        List<Map<String, String>> calls = server.calls(endpoint);
        // An empty map instead of null lets callers call get on the result without a null check.
        return calls.isEmpty() ? Map.of() : calls.get(calls.size() - 1);
    }

    /** The screen's menu is built once: its item stays the same as frames go by. */
    private static void assertMenuKept(Toolbar toolbar, int item) {
        // The MenuItem instance is taken before a frame passes. If the screen rebuilt its menu
        // during preparation, findItem would afterwards return a new instance and assertSame would
        // fail.
        MenuItem built = toolbar.getMenu().findItem(item);
        step();
        assertSame(built, toolbar.getMenu().findItem(item));
    }

    @Test
    public void feedPagesAsItScrollsAndChipsFilterIt() throws Exception {
        WindowActivity window = signIn();
        RecyclerView feed = feed(window);
        // The feed screen's menu must survive a frame with its logout item unchanged.
        assertMenuKept(window.toolbar, R.id.logoout_window);
        // Demo's categories' seven public windows, newest first: page 1 with six, then page 2
        // because the last rows are near the end.
        List<Map<String, String>> pages = server.calls("getwindow");
        // Page 1 is the second-to-last getwindow call and page 2 the last one, so exactly these
        // two fetches made up the first load.
        assertEquals("1", pages.get(pages.size() - 2).get("page"));
        assertEquals("2", lastCall("getwindow").get("page"));
        // Category "0" is the "All" chip's request.
        assertEquals("0", lastCall("getwindow").get("category"));
        assertEquals("demo", lastCall("getwindow").get("user"));
        View first = row(feed, 1);
        assertEquals("Harbour lights at night", text(first, R.id.window_title_user));
        assertEquals("Alice", text(first, R.id.window_nickname));
        assertEquals("13", text(first, R.id.window_like_count));
        // Window 1 unliked and the saved window 2 unsaved; they keep that when scrolled back to.
        first.findViewById(R.id.window_like_button).performClick();
        View saved = row(feed, 2).findViewById(R.id.window_save_button);
        // Window 2 is demo's favourite, so its save button starts activated.
        assertTrue(saved.isActivated());
        saved.performClick();
        waitFor(() -> "remove_favorite_window".equals(lastCall("personalizewindow").get("action")));

        // Scrolled to the end: page 3 is asked for; the server has no more.
        feed.scrollToPosition(7);
        // Scrolling to the last position, 7, makes the feed ask for page 3. The server has nothing
        // more, so the count stays at 8.
        waitFor(() -> "3".equals(lastCall("getwindow").get("page")));
        step();
        assertEquals(8, feed.getAdapter().getItemCount());
        feed.scrollToPosition(0);
        View back = row(feed, 1);
        View savedBack = row(feed, 2).findViewById(R.id.window_save_button);
        // Different view objects show the rows were recycled and bound again, so the unliked and
        // unsaved states below come from the item data, not from leftover view state.
        assertNotSame(first, back);
        assertNotSame(saved, savedBack);
        assertFalse(back.findViewById(R.id.window_like_button).isActivated());
        assertEquals("12", text(back, R.id.window_like_count));
        assertFalse(savedBack.isActivated());
        // Back at the end, so the fling below has room to move the list.
        feed.scrollToPosition(7);

        // The chips: "All", then the followed public categories from the local table.
        RecyclerView chips = window.findViewById(R.id.window_categories_recycleview);
        assertEquals(List.of("All", "Sports", "Tech", "World"), texts(chips, R.id.window_cateory_name));
        // A chip tapped while the feed still glides, and its page turned away by the server: the
        // feed is left empty.
        View world = row(chips, 3).findViewById(R.id.window_cateory_name);
        // The block runs while the server refuses every call: a chip is tapped mid-fling, and its
        // page request fails.
        Launcher.refuseCalls(() -> {
            // A negative velocity flings toward the top, so the feed is still gliding when World
            // is tapped.
            feed.fling(0, -8000);
            world.performClick();
            step();
            step();
            // No child views after two frames: the feed was cleared for the new category and
            // nothing refilled it.
            assertEquals(0, feed.getChildCount());
        });
        row(chips, 2).findViewById(R.id.window_cateory_name).performClick();
        // Chip position 2, Tech, sends category "2", and the feed then holds that category's two
        // windows.
        waitFor(() -> "2".equals(lastCall("getwindow").get("category")) && feed.getAdapter().getItemCount() == 2);
        for (int i = 0; i < 4; i++) {
            // Only the tapped chip at position 2 is selected; the others, including the earlier
            // World chip, are not.
            assertEquals(i == 2, row(chips, i).findViewById(R.id.window_cateory_name).isSelected());
        }
        // The screen asks for page 1 of the category itself; the listener follows with page 2.
        waitFor(() -> "2".equals(lastCall("getwindow").get("page")));
        // Exactly one page-1 request for category 2, so the screen's own request is not repeated
        // by the scroll listener.
        assertEquals(1, server.calls("getwindow").stream().filter(c -> "2".equals(c.get("category")) && "1".equals(c.get("page"))).count());
        assertEquals(List.of("The quietest keyboards", "A compiler in 200 lines"), texts(feed, R.id.window_title_user));

        // A slot of type 4 shows as an empty row.
        feed.setAdapter(new WindowAdapter(window, new ArrayList<>(List.of(new NativeSlot(4, 0))), feed));
        row(feed, 0);
        assertEquals(1, feed.getChildCount());
    }

    @Test
    public void likeSaveShareCopyAndReportFromTheFeed() {
        WindowActivity window = signIn();
        RecyclerView feed = feed(window);
        View first = row(feed, 1);
        View like = first.findViewById(R.id.window_like_button);
        assertTrue(like.isActivated());
        // getCurrent picks the drawable for the button's present state, so comparing it shows
        // whether the icon changed.
        Drawable likedLook = ((ImageView) like).getDrawable().getCurrent();

        like.performClick();
        // Checked before waiting for the server, so the icon must change on the click itself.
        assertNotSame(likedLook, ((ImageView) like).getDrawable().getCurrent());
        waitFor(() -> "unset_like_window".equals(lastCall("personalizewindow").get("action")));
        assertEquals("12", text(first, R.id.window_like_count));
        assertEquals("1", lastCall("personalizewindow").get("window_id"));
        assertEquals("demo", lastCall("personalizewindow").get("user"));
        like.performClick();
        waitFor(() -> "set_like_window".equals(lastCall("personalizewindow").get("action")));
        assertEquals("13", text(first, R.id.window_like_count));

        View save = first.findViewById(R.id.window_save_button);
        assertFalse(save.isActivated());
        save.performClick();
        waitFor(() -> "save_favorite_window".equals(lastCall("personalizewindow").get("action")));
        assertShows(window, window.getString(R.string.favorite_save_message));
        save.performClick();
        waitFor(() -> "remove_favorite_window".equals(lastCall("personalizewindow").get("action")));
        assertEquals("1", lastCall("personalizewindow").get("window_id"));

        first.findViewById(R.id.window_share_button).performClick();
        // The row's share button and the menu's share item give the same link, and copying puts
        // that link on the clipboard.
        assertEquals("https://share.example/w/w1harbour", shared());
        menuItem(first, R.id.action_window_share);
        assertEquals("https://share.example/w/w1harbour", shared());
        menuItem(first, R.id.action_window_copy);
        assertEquals("https://share.example/w/w1harbour", clipboard());
        assertShows(window, window.getString(R.string.copy_window_message));

        // Report: the button waits for a reason; the row leaves the feed, the server keeps it.
        menuItem(first, R.id.action_window_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Report stays disabled until a reason is picked.
        assertFalse(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Choosing list position 2 sends the window_report_3 string as the reason.
        report.getListView().performItemClick(null, 2, 2);
        assertTrue(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.calls("profile").isEmpty());
        Map<String, String> call = lastCall("profile");
        assertEquals("reportwindow", call.get("action"));
        assertEquals("1", call.get("window_id"));
        assertEquals("w1harbour", call.get("window_hash"));
        assertEquals(window.getString(R.string.window_report_3), call.get("report_reason"));
        assertEquals("demo", call.get("user"));
        // The reported window is gone locally: eight items become seven, and the next window moves
        // up to position 1.
        assertEquals(7, feed.getAdapter().getItemCount());
        assertEquals("The quietest keyboards", text(row(feed, 1), R.id.window_title_user));
    }

    @Test
    public void windowOpensOnlyInGhostModeInTheChosenMode() {
        WindowActivity window = signIn();
        View first = row(feed(window), 1);
        menuItem(first, R.id.action_window_open_normalmode);
        assertShows(window, "Please enable Ghost Mode to access this Window");
        // Refused without Ghost Mode: no click is kept for upload.
        assertTrue(db.getUnsentWindowClicks().isEmpty());

        main.enableGhostMode();
        menuItem(first, R.id.action_window_open_normalmode);
        Intent normal = started(WindowBrowseActivity.class);
        assertEquals("https://example.com/harbour-lights", normal.getStringExtra("url"));
        assertEquals("w1harbour", normal.getStringExtra("windowhash"));
        // The menu's normal-mode item passes ghostmode 0, while a tap on the poster passes 1; -1
        // would mean the extra was missing.
        assertEquals(0, normal.getIntExtra("ghostmode", -1));
        first.findViewById(R.id.window_poster).performClick();
        assertEquals(1, started(WindowBrowseActivity.class).getIntExtra("ghostmode", -1));
        // Each opening is kept for the analytics upload.
        assertEquals(2, db.getUnsentWindowClicks().size());
        assertEquals(1, db.getUnsentWindowClicks().get(0).getClickCount());
        assertEquals("demo", db.getUnsentWindowClicks().get(0).getPlacement());
    }

    @Test
    public void signedOutFeedAsksToSignIn() {
        WindowActivity window = (WindowActivity) Launcher.start(new Intent(main, WindowActivity.class));
        RecyclerView feed = feed(window);
        waitFor(() -> feed.getAdapter().getItemCount() == 8);
        // Signed out, the feed request carries no user parameter at all.
        assertEquals(null, lastCall("getwindow").get("user"));
        RecyclerView chips = window.findViewById(R.id.window_categories_recycleview);
        // Signed out, a single Personalize Window chip replaces the category chips.
        assertEquals(List.of("Personalize Window"), texts(chips, R.id.window_cateory_name));
        row(chips, 0).findViewById(R.id.window_cateory_name).performClick();
        assertShows(window, "You are not logged in. Please login to personalize");

        View first = row(feed, 1);
        View save = first.findViewById(R.id.window_save_button);
        save.performClick();
        // Save turns on at once and is then turned back off after the sign-in message, without any
        // server call.
        assertTrue(save.isActivated());
        assertShows(window, "You are not logged in");
        waitFor(() -> !save.isActivated());
        first.findViewById(R.id.window_poster).performClick();
        menuItem(first, R.id.action_window_report);
        step();
        // Neither the poster tap nor the report item reached the server or started an activity.
        assertTrue(server.calls("personalizewindow").isEmpty());
        assertTrue(server.calls("profile").isEmpty());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void favouritesAndMyWindowsList() throws Exception {
        WindowActivity window = signIn();
        // The Window settings' lock switches are off (WindowAccountTest runs them).
        db.updateSystemValue("WINDOW_FAVORITE_PIN_LOCK", "0");
        db.updateSystemValue("WINDOW_MY_PIN_LOCK", "0");
        shadowOf(window).clickMenuItem(R.id.favorite_window);
        Activity favorites = open(WindowFavoriteActivity.class);
        waitFor(() -> feed(favorites).getAdapter().getItemCount() == 2);
        // The favourites list is the same getwindow endpoint, called with favorite_window "1".
        assertEquals("1", lastCall("getwindow").get("favorite_window"));
        assertEquals("demo", lastCall("getwindow").get("user"));
        View favorite = row(feed(favorites), 1);
        assertEquals("The quietest keyboards", text(favorite, R.id.window_title_user));
        assertTrue(favorite.findViewById(R.id.window_save_button).isActivated());
        assertMenuKept(((WindowFavoriteActivity) favorites).toolbar, R.id.window);

        // Going back makes the app start WindowActivity again, and open() launches that new
        // instance.
        favorites.onBackPressed();
        window = open(WindowActivity.class);
        shadowOf(window).clickMenuItem(R.id.my_window);
        Activity mine = open(WindowMyActivity.class);
        waitFor(() -> feed(mine).getAdapter().getItemCount() == 3);
        assertTrue(server.calls("getwindow").stream().anyMatch(c -> "my_window".equals(c.get("type_window")) && "demo".equals(c.get("user"))));
        // Demo's three items: position 0 has no title view, followed by demo's two windows.
        assertEquals(List.of("-", "Night markets of the coast", "First marathon tips"), texts(feed(mine), R.id.window_title_user));
        assertMenuKept(((WindowMyActivity) mine).toolbar, R.id.window);
        // A page the server turns away ends: the request is not sent again and again.
        turnedAway((url, ended) -> {
            ((WindowMyActivity) mine).loadPage(3);
            waitFor(() -> ended.contains(url + "getwindow"));
        });
        mine.onBackPressed();
        // Going back from my windows starts the feed screen.
        started(WindowActivity.class);
    }

    @Test
    public void personalizeFollowsAndUnfollowsCategories() {
        WindowActivity window = signIn();
        db.updateSystemValue("PERSONALIZE_PIN_LOCK", "0");
        shadowOf(window).clickMenuItem(R.id.personalize_window);
        Activity personalize = open(WindowPersonalizeActivity.class);
        RecyclerView list = personalize.findViewById(R.id.recyleview);
        // Five items: a first row without a category name, then four categories.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("get", lastCall("personalizewindow").get("action"));
        assertEquals(List.of("-", "World", "Tech", "Sports", "After Dark"), texts(list, R.id.category_name));
        List<String> buttons = texts(list, R.id.category_follow_button);
        String follow = personalize.getString(R.string.category_follow);
        String unfollow = personalize.getString(R.string.category_unfollow);
        // Demo follows the first three categories, so their buttons offer unfollow; the fourth
        // offers follow.
        assertEquals(List.of("-", unfollow, unfollow, unfollow, follow), buttons);

        // Position 2 is Tech; unfollowing it sends category "2" and flips its button to follow.
        row(list, 2).findViewById(R.id.category_follow_button).performClick();
        waitFor(() -> "unfollow_category".equals(lastCall("personalizewindow").get("action")));
        assertEquals("2", lastCall("personalizewindow").get("category"));
        assertEquals(follow, text(row(list, 2), R.id.category_follow_button));
        // Position 4 is After Dark; following it sends category "4".
        row(list, 4).findViewById(R.id.category_follow_button).performClick();
        waitFor(() -> "follow_category".equals(lastCall("personalizewindow").get("action")));
        assertEquals("4", lastCall("personalizewindow").get("category"));
        // After the changes, the local table has three categories for "both" and one for
        // "private".
        assertEquals(3, db.getWindowCategories("both").size());
        assertEquals(1, db.getWindowCategories("private").size());

        // Back on the feed: the chips follow the local table (the private one stays covered),
        // and "All" holds the windows of the categories followed now.
        personalize.onBackPressed();
        WindowActivity after = open(WindowActivity.class);
        // Tech is gone after the unfollow, and After Dark does not show as a chip.
        assertEquals(List.of("All", "Sports", "World"), texts(after.findViewById(R.id.window_categories_recycleview), R.id.window_cateory_name));
        waitFor(() -> feed(after).getAdapter().getItemCount() == 6);
    }

    @Test
    public void personalizeCallsTurnedAwayByTheServerEnd() throws Exception {
        WindowActivity window = signIn();
        db.updateSystemValue("PERSONALIZE_PIN_LOCK", "0");
        shadowOf(window).clickMenuItem(R.id.personalize_window);
        RecyclerView list = open(WindowPersonalizeActivity.class).findViewById(R.id.recyleview);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // A follow and the category list, turned away by the server, each end once, as the
        // request queue reports, instead of being sent again and again.
        turnedAway((url, ended) -> {
            row(list, 4).findViewById(R.id.category_follow_button).performClick();
            waitFor(() -> ended.contains(url + "personalizewindow"));
            // Opening the screen again sends its category-list request to the same endpoint. That
            // second finished request makes the count of this URL reach 2.
            Launcher.start(new Intent(app(), WindowPersonalizeActivity.class));
            waitFor(() -> Collections.frequency(ended, url + "personalizewindow") == 2);
        });
    }

    /**
     * Runs the steps while the server turns every call away; they get the server's address and the
     * addresses of the requests that the app's queue has ended since, oldest first.
     */
    private static void turnedAway(BiConsumer<String, List<String>> steps) throws IOException {
        // A copy-on-write list, because waitFor reads it while the queue's listener appends to it.
        List<String> ended = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> listener = request -> ended.add(request.getUrl());
        // Registered before the steps run, so no request that finishes during them is missed.
        AppUtils.getRequestQueue(app()).addRequestFinishedListener(listener);
        try {
            Launcher.refuseCalls(() -> steps.accept(AppUtils.baseUrl, ended));
        } finally {
            // Removed in finally, so the listener stops collecting even when a step fails.
            AppUtils.getRequestQueue(app()).removeRequestFinishedListener(listener);
        }
    }

    @Test
    public void browseWindowSharesCopiesPushesAndReloads() throws Exception {
        // Ghost Mode on from the browser's menu first, the browser then in front.
        main.enableGhostMode();
        Launcher.waitOutSnackbar(main);
        WindowActivity window = signIn();
        row(feed(window), 1).findViewById(R.id.window_poster).performClick();
        WindowBrowseActivity browse = open(WindowBrowseActivity.class);
        WebView web = browse.findViewById(R.id.window_browse_webview);
        // The web view's shadow records the last URL loaded, which must be the window's page.
        waitFor(() -> "https://example.com/harbour-lights".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("https://example.com/harbour-lights", text(browse.getWindow().getDecorView(), R.id.url_input));
        assertShows(browse, "Accessing in Ghost Mode");
        assertMenuKept(browse.toolbar, R.id.share_window);

        // Long press on a link: copy it, share it.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/next"));
        browse.openContextMenu(web);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("https://example.com/next", clipboard());
        browse.openContextMenu(web);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The shared link is followed by a blank line and the viral_tag string.
        assertEquals("https://example.com/next\n\n" + browse.getString(R.string.viral_tag), shared());

        shadowOf(browse).clickMenuItem(R.id.share_window);
        // The browser's share link differs from the one the feed shares for the same window, while
        // copy gives the page URL itself.
        assertEquals("https://windowshare.example/w/w1harbour", shared());
        shadowOf(browse).clickMenuItem(R.id.copy_window_link);
        assertEquals("https://example.com/harbour-lights", clipboard());

        // Push turned away by the server: the dialog stays and says so.
        shadowOf(browse).clickMenuItem(R.id.push_window_link);
        step();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The push is sent while calls are refused, and the failure message must show.
        Launcher.refuseCalls(() -> {
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertShows(browse, "Oops! Failed to push Window");
        });
        // After the failure the dialog stays open; the negative button closes it.
        assertTrue(refused.isShowing());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Push: the dialog, the call, the local record; a second push soon after asks first.
        shadowOf(browse).clickMenuItem(R.id.push_window_link);
        push(browse, "Lights again");
        // Pushed from the browser in Ghost Mode, so ghost_mode is "1".
        assertPushed("https://example.com/harbour-lights", "Lights%20again", "1");
        shadowOf(browse).clickMenuItem(R.id.push_window_link);
        // A second push right away is stopped by the recent-push record and shows a message
        // instead.
        assertShows(browse, "Window pushed few moments ago");

        // Reload in normal mode: the screen starts again with the first URL.
        shadowOf(browse).clickMenuItem(R.id.reload_window_normal_mode);
        // Reloading in normal mode finishes this screen and starts a new one with ghostmode 0 for
        // the same window.
        assertTrue(browse.isFinishing());
        WindowBrowseActivity normal = open(WindowBrowseActivity.class);
        assertEquals(0, normal.getIntent().getIntExtra("ghostmode", -1));
        assertShows(normal, "Accessing in Normal Mode");
        shadowOf(normal).clickMenuItem(R.id.share_window);
        assertEquals("https://windowshare.example/w/w1harbour", shared());
        normal.onBackPressed();
        // Back finishes the browser and starts the feed screen.
        assertTrue(normal.isFinishing());
        started(WindowActivity.class);
    }

    @Test
    public void browserPushesPageAndOpensWindowLink() {
        signIn();
        // Back in the browser, a page is open in a tab.
        Launcher.openPage(main, "https://example.org/garden");
        main.findViewById(R.id.floating_window_pushbtn).performClick();
        push(main, "My garden");
        // Ghost Mode was never enabled in this test, so the push carries ghost_mode "0".
        assertPushed("https://example.org/garden", "My%20garden", "0");
        main.findViewById(R.id.floating_window_pushbtn).performClick();
        assertShows(main, "Window pushed few moments ago");

        // A shared window link: looked up by its hash; Ghost Mode first, then the window opens.
        Launcher.openPage(main, "https://appsite.example/w/w3derby");
        // A shared window link is looked up on hash2window by the hash in its path.
        waitFor(() -> !server.calls("hash2window").isEmpty());
        assertEquals("w3derby", lastCall("hash2window").get("window_hash"));
        assertShows(main, "Please enable Ghost Mode to access Window");
        main.enableGhostMode();
        // Enabling Ghost Mode opens the window that was waiting, with ghostmode 1.
        Intent window = started(WindowBrowseActivity.class);
        assertEquals("https://example.net/derby-recap", window.getStringExtra("url"));
        assertEquals(1, window.getIntExtra("ghostmode", -1));
        // A later enable opens no window again.
        main.enableGhostMode();
        // Drains every later start. None may equal the window intent by filterEquals, so the
        // second enable did not open the window again.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(next.filterEquals(window));
        }
    }
}
