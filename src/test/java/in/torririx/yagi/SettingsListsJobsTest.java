/*
 * Drives the settings, bookmarks, history and downloads screens end to end: each test starts the
 * app from its launcher, reaches the browser, and opens a screen through the main menu's selection
 * handler. It then asserts both what the screen shows and what YagiDatabaseHelper stores. Rows are
 * seeded straight into the database in the same calls the app makes, screens are walked through
 * row views, popup menus and dialogs, and Launcher supplies the looper and clock control. A fresh
 * local backend runs for every test.
 */
package in.torririx.yagi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import in.torririx.yagi.adapters.DownloadAdapter;
import in.torririx.yagi.h0.Creative;
import in.torririx.yagi.utils.PrefEntry;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The jobs of the settings, bookmarks, history and downloads screens, each reached from the
 * browser's main menu as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsListsJobsTest {

    // MainMenuDialog's list rows, in the order onTabOptionSelected takes them
    private static final int MENU_BOOKMARKS = 3;
    /**
     * These indexes must follow the menu's row order; a change there sends every test to the wrong
     * screen.
     */
    private static final int MENU_HISTORY = 4;
    private static final int MENU_DOWNLOADS = 5;
    private static final int MENU_SETTINGS = 6;
    // a page's favicon as the browser stores it
    private static final String ICON = AppUtils.bitmapToBase64(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

    /**
     * Replaced for each test by startBackend, which also empties the process-wide snackbar queue.
     */
    private BackendServer server;
    /**
     * Set by startApp; the browser activity stays alive through the whole test while other screens
     * are built on top of it.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Opened on the browser's context by startApp; the one test that never starts the app opens it
     * on the application instead.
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

    /** Starts the app from its launcher and returns the browser it reaches. */
    private MainActivity startApp() {
        // Only the splash is started through Launcher; the browser is then built directly from the
        // intent the splash sent, which keeps its controller and avoids launch's final 20 s wait.
        Activity splash = Launcher.start(Launcher.launcherIntent());
        // The intent's own component is not checked; the browser is built as MainActivity whatever
        // the splash named.
        mainController = Robolectric.buildActivity(MainActivity.class, Launcher.waitForStart(splash, 20000)).setup();
        // Runs the browser's first network calls and posted work before any screen is opened.
        Launcher.run(300);
        db = new YagiDatabaseHelper(mainController.get());
        return mainController.get();
    }

    /** Starts the activity that the given one started. */
    private static Activity follow(Activity from) {
        // Only 5 s, since these screens start their next activity straight from a tap or selection
        // handler.
        Intent next = Launcher.waitForStart(from, 5000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        return Launcher.start(next);
    }

    private static Activity openFromMenu(MainActivity main, int row) {
        // Calls the selection handler directly with the row index, skipping the dialog that would
        // normally call it.
        main.onTabOptionSelected(row, "");
        return follow(main);
    }

    private static View row(Activity screen, int list, int position) {
        // getChildAt counts laid-out child views, not adapter positions; the two agree only while
        // the list is shown from its top and not scrolled.
        return ((RecyclerView) screen.findViewById(list)).getChildAt(position);
    }

    private static RecyclerView.ViewHolder holder(Activity screen, int list, int position) {
        // Returns null when the position is not laid out.
        return ((RecyclerView) screen.findViewById(list)).findViewHolderForAdapterPosition(position);
    }

    /** Binds a row's holder to the item at the position, as the list does when it reuses it. */
    @SuppressWarnings("unchecked")
    private static void bind(Activity screen, int list, RecyclerView.ViewHolder row, int position) {
        // The raw adapter type lets a holder of any type be bound; rebinding one holder to two
        // items checks that a reused row resets what the earlier item set.
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(list)).getAdapter();
        adapter.onBindViewHolder(row, position);
    }

    private static int rows(Activity screen, int list) {
        // Counts the adapter's items, including ones that were never laid out.
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens a row's popup menu and picks the item, as the popup's own listener hears it. */
    private static void pick(View rowView, int menuButton, int item) {
        // The tap builds the popup; the listener is then called directly, because Robolectric does
        // not display popups to tap.
        rowView.findViewById(menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem returns null for an id the menu lacks, and the listener then receives null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Launcher.run(100);
    }

    /**
     * Opens the address in a new tab and lets its web view report the page as loaded: the tab
     * loads it a second later, and its PageLoader sets up the web view's client half a second on.
     */
    private static void browse(MainActivity main, String url) {
        main.openUrlInNewTab(url);
        // 1600 ms is the tab's one-second delay, plus the half-second for the client, plus 100 ms
        // of margin; any less and getWebViewClient can still be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        WebView web = main.currentTabFragment().getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads no pages, so the client is told of the load directly, in the
        // order a real web view reports it: commit first, then finish.
        client.onPageCommitVisible(web, url);
        client.onPageFinished(web, url);
        Launcher.run(100);
    }

    @Test
    public void historyAndTabSwitchesAreStoredAndObeyed() {
        MainActivity main = startApp();
        Activity settings = openFromMenu(main, MENU_SETTINGS);
        Switch normalHistory = settings.findViewById(R.id.normal_mode_history);
        Switch normalTabs = settings.findViewById(R.id.normal_mode_tab);
        // Both normal-mode switches start on for a fresh install.
        assertTrue(normalHistory.isChecked() && normalTabs.isChecked());
        normalHistory.performClick();
        normalTabs.performClick();
        settings.findViewById(R.id.ghost_mode_history).performClick();
        // The Ghost Mode switches also start on, since one tap each stores 0.
        settings.findViewById(R.id.ghost_mode_tab).performClick();
        assertEquals("0", db.getSystemValue("SAVE_NORMALMODE_HISTORY"));
        assertEquals("0", db.getSystemValue("RESTORE_NORMALMODE_TAB"));
        assertEquals("0", db.getSystemValue("SAVE_GHOSTMODE_HISTORY"));
        assertEquals("0", db.getSystemValue("RESTORE_GHOSTMODE_TAB"));
        // Finishing only marks the screen done; the browser object underneath is used directly
        // afterwards.
        settings.finish();

        browse(main, "https://quiet.example/");
        // With both switches off, a full page load leaves no history row and no saved tab.
        assertEquals(0, db.getActiveHistory().size());
        assertEquals(0, db.getActiveTabs().size());

        settings = openFromMenu(main, MENU_SETTINGS);
        normalHistory = settings.findViewById(R.id.normal_mode_history);
        // A newly built settings screen reads the switches back from storage, so the earlier taps
        // persisted.
        assertFalse(normalHistory.isChecked());
        normalHistory.performClick();
        ((Switch) settings.findViewById(R.id.normal_mode_tab)).performClick();
        assertEquals("1", db.getSystemValue("SAVE_NORMALMODE_HISTORY"));
        settings.finish();

        browse(main, "https://kept.example/");
        assertEquals("https://kept.example/", db.getActiveHistory().get(0).getUrl());
        // A saved tab keeps its address in getNote.
        assertEquals("https://kept.example/", db.getActiveTabs().get(0).getNote());
    }

    @Test
    public void historyAndTabRulesFollowEachModesSwitch() {
        // Runs on the database alone, without any activity, so only the storage rules are under
        // test.
        db = new YagiDatabaseHelper(RuntimeEnvironment.getApplication());
        db.saveSystemSetting(new PrefEntry("SAVE_NORMALMODE_HISTORY", "0", 1));
        db.saveSystemSetting(new PrefEntry("SAVE_GHOSTMODE_HISTORY", "1", 1));
        db.saveSystemSetting(new PrefEntry("RESTORE_NORMALMODE_TAB", "1", 1));
        db.saveSystemSetting(new PrefEntry("RESTORE_GHOSTMODE_TAB", "0", 1));

        // PageLoader's calls for a normal (0) and a Ghost Mode (1) page
        db.insertHistory("Normal", "https://normal.example/", "", 1, 0, 0, "");
        // The Ghost Mode entry is the only one whose mode's history switch is on.
        db.insertHistory("Ghost", "https://ghost.example/", "", 1, 1, 0, "");
        // A bundled asset page is also recorded here, under normal mode.
        db.insertHistory("Asset", "file:///android_asset/error.html", "", 1, 0, 0, "");
        db.saveTab("n", "Normal", "https://normal.example/", "", 1, 0);
        db.saveTab("g", "Ghost", "https://ghost.example/", "", 1, 1);
        // Saving under the same first argument a second time replaces the earlier tab rather than
        // adding one.
        db.saveTab("n", "Normal again", "https://normal.example/2", "", 1, 0);

        ArrayList<Creative> listed = db.getActiveHistory();
        assertEquals(1, listed.size());
        // Only the Ghost Mode page is listed: normal-mode history is off.
        assertEquals("Ghost", listed.get(0).getTitle());
        // the unsaved normal page is still kept once, marked for deletion, for the analytics report
        ArrayList<Creative> unsent = db.getUnsentHistory();
        // Two rows remain unsent, and the first of them carries status 2.
        assertEquals(2, unsent.size());
        assertEquals(2, unsent.get(0).getStatus());
        // Only the normal tab is kept, since Ghost Mode tabs are not restored.
        assertEquals(1, db.getActiveTabs().size());
        // getValue holds the title of the latest save under that key.
        assertEquals("Normal again", db.getActiveTabs().get(0).getValue());
        assertEquals("https://normal.example/2", db.getActiveTabs().get(0).getNote());
    }

    @Test
    public void pinSwitchesChangeOnlyForASignedInUser() {
        MainActivity main = startApp();
        Activity settings = openFromMenu(main, MENU_SETTINGS);
        Switch tabManagerPin = settings.findViewById(R.id.tabmanager_pin_switch);
        // While signed out, the tap is refused: the switch falls back off, 0 is stored and a
        // snackbar explains why.
        tabManagerPin.performClick();
        Launcher.run(100);
        assertFalse(tabManagerPin.isChecked());
        assertEquals("0", db.getSystemValue("TAB_MANAGER_PIN_LOCK"));
        View root = settings.getWindow().getDecorView();
        assertTrue(Launcher.shows(root, "Please login to access PIN protection"));
        // before the first Window visit, Login leads to the Window screen
        root.findViewById(R.id.snackbar_action).performClick();
        // The Login action's start is read straight from the queue without being followed.
        assertEquals(WindowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        settings.finish();

        main.openSignIn();
        Activity signIn = follow(main);
        ((EditText) signIn.findViewById(R.id.input_username)).setText("demo");
        ((EditText) signIn.findViewById(R.id.input_password)).setText("demo1234");
        signIn.findViewById(R.id.btn_login).performClick();
        // 200 ms of fake clock let the login's posted work run before the real wait for its
        // network reply begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 10 s of wall-clock time for the round trip to the local backend; the screen the sign-in
        // goes on to is taken off the queue but not started.
        assertNotNull(Launcher.waitForStart(signIn, 10000));
        assertEquals("1", db.getSystemValue("IS_LOGGED_IN"));

        settings = openFromMenu(main, MENU_SETTINGS);
        // Once signed in, the same switch now turns on.
        settings.findViewById(R.id.tabmanager_pin_switch).performClick();
        Switch settingsPin = settings.findViewById(R.id.settings_pin_switch);
        settingsPin.performClick();
        assertTrue(settingsPin.isChecked());
        assertEquals("1", db.getSystemValue("TAB_MANAGER_PIN_LOCK"));
        assertEquals("1", db.getSystemValue("SETTINGS_PIN_LOCK"));
        settings.finish();

        // settings now sit behind the PIN; demo has none yet, so the PIN screen asks for a new one
        main.onTabOptionSelected(MENU_SETTINGS, "");
        // Read straight from the queue: with the settings PIN on, the menu no longer opens
        // settings but starts the PIN screen.
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(WindowPINActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("configure", gate.getStringExtra("pin_action"));
    }

    @Test
    public void bookmarksAreListedOpenedEditedAndDeleted() {
        MainActivity main = startApp();
        // as bookmarkPage stores a page, then one the user had given a custom title
        db.insertBookmark("Example Domain", "", "https://example.com/", "");
        db.insertBookmark("Wiki", "work", "https://wiki.example.org/page", ICON);
        Activity bookmarks = openFromMenu(main, MENU_BOOKMARKS);
        // Two rows, with the later insert first: the list shows newest first.
        assertEquals(2, rows(bookmarks, R.id.bookmark_recyleview));
        // the row that shows the icon, bound to the bookmark without one, shows none
        RecyclerView.ViewHolder iconRow = holder(bookmarks, R.id.bookmark_recyleview, 0);
        // Only the bookmark with a stored icon shows it.
        assertEquals(View.VISIBLE, iconRow.itemView.findViewById(R.id.bookmark_icon).getVisibility());
        bind(bookmarks, R.id.bookmark_recyleview, iconRow, 1);
        assertEquals(View.GONE, iconRow.itemView.findViewById(R.id.bookmark_icon).getVisibility());
        // Rebound to position 0 so that row 0's view shows Wiki again for the text checks below.
        bind(bookmarks, R.id.bookmark_recyleview, iconRow, 0);
        // A bookmark with a tag is titled as tag, then ' || ', then title; with no tag the bare
        // title is shown.
        assertEquals("work || Wiki", text(row(bookmarks, R.id.bookmark_recyleview, 0), R.id.bookmark_title));
        assertEquals("Example Domain", text(row(bookmarks, R.id.bookmark_recyleview, 1), R.id.bookmark_title));
        assertEquals("https://example.com/", text(row(bookmarks, R.id.bookmark_recyleview, 1), R.id.bookmark_url));

        pick(row(bookmarks, R.id.bookmark_recyleview, 0), R.id.bookmark_menu, R.id.action_bookmark_edit);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText tag = edit.findViewById(R.id.bookmark_tag);
        EditText title = edit.findViewById(R.id.bookmark_title);
        EditText url = edit.findViewById(R.id.bookmark_url);
        // The edit dialog opens filled with the bookmark's stored tag, title and address.
        assertEquals("work", tag.getText().toString());
        assertEquals("Wiki", title.getText().toString());
        assertEquals("https://wiki.example.org/page", url.getText().toString());
        tag.setText("docs");
        title.setText("Team wiki");
        url.setText("https://wiki.example.org/team");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.run(100);
        // Saving closes the dialog.
        assertFalse(edit.isShowing());
        assertEquals("docs", db.getBookmarks().get(0).getTag());
        assertEquals("Team wiki", db.getBookmarks().get(0).getTitle());
        assertEquals("https://wiki.example.org/team", db.getBookmarks().get(0).getUrl());
        // The row changes in place, without reopening the screen.
        assertEquals("docs || Team wiki", text(row(bookmarks, R.id.bookmark_recyleview, 0), R.id.bookmark_title));

        pick(row(bookmarks, R.id.bookmark_recyleview, 1), R.id.bookmark_menu, R.id.action_bookmark_delete);
        assertEquals(1, db.getBookmarks().size());
        assertEquals(1, rows(bookmarks, R.id.bookmark_recyleview));

        row(bookmarks, R.id.bookmark_recyleview, 0).findViewById(R.id.bookmark_url).performClick();
        // Tapping a bookmark's address closes the list and hands the address to the browser's
        // address bar.
        assertTrue(bookmarks.isFinishing());
        assertEquals("https://wiki.example.org/team", ((EditText) main.findViewById(R.id.url_input)).getText().toString());
        // 1100 ms of fake clock cover the tab's one-second load delay, after which the tab reports
        // the address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("https://wiki.example.org/team", main.currentUrl());
    }

    @Test
    public void historyListsNewestFirstWithTimeOpensAndRemovesOneOrAll() {
        MainActivity main = startApp();
        // as a tab's page load records it
        db.insertHistory("First", "https://first.example/", "", 1, 0, 0, "");
        db.insertHistory("Second", "https://second.example/", "", 1, 0, 0, "");
        db.insertHistory("Third", "https://third.example/", ICON, 1, 0, 0, "");
        // getActiveHistory also lists newest first, so this is Third, the last insert; its stored
        // time is what row 0 must show.
        Creative newest = db.getActiveHistory().get(0);
        Activity history = openFromMenu(main, MENU_HISTORY);
        assertEquals(3, rows(history, R.id.history_recyleview));
        // the row that shows the icon, bound to a page without one, shows none
        RecyclerView.ViewHolder iconRow = holder(history, R.id.history_recyleview, 0);
        assertEquals(View.VISIBLE, iconRow.itemView.findViewById(R.id.history_icon).getVisibility());
        bind(history, R.id.history_recyleview, iconRow, 1);
        assertEquals(View.GONE, iconRow.itemView.findViewById(R.id.history_icon).getVisibility());
        bind(history, R.id.history_recyleview, iconRow, 0);
        View top = row(history, R.id.history_recyleview, 0);
        assertEquals("Third", text(top, R.id.history_title));
        assertEquals("https://third.example/", text(top, R.id.history_url));
        // The shown time is the stored time run through AppUtils.formatTimestamp, so the check
        // holds in any time zone or locale.
        assertEquals(AppUtils.formatTimestamp(newest.getTime()), text(top, R.id.history_time));
        assertEquals("First", text(row(history, R.id.history_recyleview, 2), R.id.history_title));

        // Deleting the middle row, Second, moves First up to position 1.
        pick(row(history, R.id.history_recyleview, 1), R.id.history_menu, R.id.action_history_delete);
        assertEquals(2, rows(history, R.id.history_recyleview));
        assertEquals(2, db.getActiveHistory().size());
        assertEquals("First", text(row(history, R.id.history_recyleview, 1), R.id.history_title));

        // clickMenuItem returns true only when the options menu handled the item.
        assertTrue(shadowOf(history).clickMenuItem(R.id.action_history_all_delete));
        assertEquals(0, rows(history, R.id.history_recyleview));
        assertEquals(0, db.getActiveHistory().size());
        history.finish();

        // Inserted after the screen closed, so the newly opened list shows only this row.
        db.insertHistory("Again", "https://again.example/", "", 1, 0, 0, "");
        history = openFromMenu(main, MENU_HISTORY);
        // On history rows the title, not the address, is the tap that opens the page.
        row(history, R.id.history_recyleview, 0).findViewById(R.id.history_title).performClick();
        assertTrue(history.isFinishing());
        assertEquals("https://again.example/", ((EditText) main.findViewById(R.id.url_input)).getText().toString());
    }

    private static boolean sameIcon(View rowView, int drawable) {
        // Compares the resource id the row's drawable was made from, not its pixels.
        return drawable == shadowOf(((ImageView) rowView.findViewById(R.id.download_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadsListOpenShareAndDeleteThroughTheFileProvider() throws Exception {
        // on a device the public Downloads folder lies in external storage, where the provider's path points
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity main = startApp();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File report = new File(folder, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            // Only a few bytes are written; they are read back through the provider later.
            out.write("%PDF".getBytes());
        }
        // as MainActivity's receiver records finished downloads; the photo's file is gone already
        db.insertDownload("report.pdf", report.getPath(), "https://www.files.example/report.pdf", "application/pdf", 3000, 0);
        // The photo's row points at a file that was never written.
        db.insertDownload("cat.png", new File(folder, "cat.png").getPath(), "https://img.example/cat.png", "image/png", 2048000, 0);
        Activity downloads = openFromMenu(main, MENU_DOWNLOADS);
        // The later insert comes first, so the photo is row 0 and the PDF row 1.
        View photo = row(downloads, R.id.download_recyleview, 0);
        View pdf = row(downloads, R.id.download_recyleview, 1);
        assertEquals("cat.png", text(photo, R.id.download_filename));
        // Sizes use binary units: 2048000 / 1024 / 1024 = 1.953 shows as 1.95 MB. The source shows
        // the host without its leading www; String.format uses the default locale, so the expected
        // decimal mark follows it.
        assertEquals(String.format("%.2f", 1.95) + " MB  img.example", text(photo, R.id.source_website));
        assertTrue(sameIcon(photo, R.drawable.ic_photo));
        // 3000 / 1024 = 2.93, shown in KB.
        assertEquals(String.format("%.2f", 2.93) + " KB  files.example", text(pdf, R.id.source_website));
        assertTrue(sameIcon(pdf, R.drawable.ic_pdf));

        pdf.findViewById(R.id.download_filename).performClick();
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The flags must be exactly these two: read permission on the URI and a new task for the
        // viewer.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        Uri uri = view.getData();
        assertEquals("content://in.torririx.yagi.provider/downloads/report.pdf", uri.toString());
        // the provider opens the file itself
        try (InputStream file = downloads.getContentResolver().openInputStream(uri)) {
            // Reading the bytes back proves the provider maps the URI to the written file.
            assertEquals("%PDF", new String(file.readAllBytes()));
        }
        // an installed PDF viewer is the app given the file beforehand
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View");
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(downloads.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(downloads.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        List<String> granted = new ArrayList<>();
        // The wrapper records each package instead of granting it, so the test sees which apps
        // were named; everything else goes to the real screen, including starting activities.
        Context screen = new ContextWrapper(downloads) {
            @Override
            public void grantUriPermission(String app, Uri file, int flags) {
                granted.add(app);
            }
        };
        // A separate adapter built on the wrapper; its rows are never added to the screen's list.
        DownloadAdapter adapter = new DownloadAdapter(screen, db.getDownloads());
        // View type 0 is passed to build the row for the PDF at position 1.
        RecyclerView.ViewHolder pdfRow = adapter.onCreateViewHolder((RecyclerView) downloads.findViewById(R.id.download_recyleview), 0);
        adapter.onBindViewHolder(pdfRow, 1);
        pdfRow.itemView.findViewById(R.id.download_filename).performClick();
        // Opening grants read access only to the package that answers a VIEW intent for PDFs.
        assertEquals(List.of("com.example.pdfviewer"), granted);
        assertEquals(uri, shadowOf(downloads).getNextStartedActivity().getData());
        // and an installed mail app that takes PDFs is given it before the share's chooser opens
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(downloads.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(downloads.getPackageManager()).addIntentFilterForActivity(mail, sends);
        pick(pdfRow.itemView, R.id.download_menu, R.id.action_download_share);
        // The share adds only the mail app, which answers SEND for PDFs, before the chooser is
        // started.
        assertEquals(List.of("com.example.pdfviewer", "com.example.mail"), granted);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(downloads).getNextStartedActivity().getAction());

        // The same share from the screen's own row wraps a SEND intent in a chooser; the stream
        // extra carries the same provider URI.
        pick(pdf, R.id.download_menu, R.id.action_download_share);
        Intent chooser = shadowOf(downloads).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(pdf, R.id.download_menu, R.id.action_download_delete);
        // Delete removes the file itself as well as its row, and the list shrinks in place.
        assertFalse(report.exists());
        assertEquals(1, db.getDownloads().size());
        assertEquals(1, rows(downloads, R.id.download_recyleview));
        // a download whose file is already gone still leaves the list
        pick(row(downloads, R.id.download_recyleview, 0), R.id.download_menu, R.id.action_download_delete);
        assertEquals(0, db.getDownloads().size());
        assertEquals(0, rows(downloads, R.id.download_recyleview));
    }
}
