/*
 * Robolectric tests that work the Advance screen the way a user does, against a local backend that
 * is started before each test and stopped after it. startApp runs the splash screen through to
 * MainActivity and opens a database helper on it. openFromAddressBar types into the address bar,
 * presses Done and builds whatever activity MainActivity then tried to start. The first test reads
 * what the screen shows, checks that set, unset and clear each refuse a wrong key and leave the
 * stored proxy values at their defaults, and checks that the load-URL choice is saved without a
 * key. The second test checks that only the trimmed, exact keyword opens the screen.
 */
package in.torririx.yagi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import backend.BackendServer;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The Advance screen, opened by its keyword in the address bar. Its set, unset and clear stay
 * behind the auth key the app holds; no key is made here, so the tests run what the screen does
 * without a valid one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AdvanceTest {

    private BackendServer server;
    private MainActivity main;
    private YagiDatabaseHelper db;

    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend, and stopBackend stops it after every test, so no server
        // outlives its test.
        server = Launcher.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void advanceScreenShowsTheStatusAndKeepsItsSettingsBehindTheKey() throws Exception {
        startApp();
        YAGIAdvanceActivity advance = openFromAddressBar("about:advance");

        assertEquals("Inactive", text(advance, R.id.advance_status));
        assertEquals("Version: " + AppUtils.getVersionName(advance), text(advance, R.id.version_info));
        // PROMOCODE is first checked to be non-empty, so the next equality cannot pass with an
        // empty ID on both sides.
        assertTrue(db.getSystemValue("PROMOCODE").length() > 0);
        assertEquals("Account ID: " + db.getSystemValue("PROMOCODE"), text(advance, R.id.account_id));
        assertEquals("", text(advance, R.id.advance_url));
        assertEquals("", text(advance, R.id.advance_authkey));

        type(advance, R.id.advance_url, "proxy.example.com");
        type(advance, R.id.advance_port, "8080");
        type(advance, R.id.advance_user, "user");
        type(advance, R.id.advance_password, "pass");
        type(advance, R.id.advance_authkey, "not-the-key");
        Launcher.screenshot(advance, new File("target/screens/advance.png"));
        // The toast log is cleared before each click, so the toast that is read belongs to that
        // button and not to an earlier one.
        for (int button : new int[]{R.id.advance_set_button, R.id.advance_unset_button, R.id.advance_clear_button}) {
            ShadowToast.reset();
            advance.findViewById(button).performClick();
            assertEquals("Invalid Auth", ShadowToast.getTextOfLatestToast());
        }
        // After three refusals the stored settings still hold their defaults, while the typed
        // fields keep what was entered.
        assertEquals("Inactive", text(advance, R.id.advance_status));
        assertEquals("0", db.getSystemValue("ADVANCE_ACTIVE"));
        assertEquals("", db.getSystemValue("ADVANCE_URL"));
        assertEquals("0", db.getSystemValue("ADVANCE_PORT"));
        assertEquals("proxy.example.com", text(advance, R.id.advance_url));
        assertEquals("not-the-key", text(advance, R.id.advance_authkey));

        // The load-URL choice needs no key.
        advance.findViewById(R.id.advance_loadurl_custom).performClick();
        assertEquals("custom", db.getSystemValue("ADVANCE_LOADURL"));
        advance.findViewById(R.id.advance_loadurl_default).performClick();
        assertEquals("default", db.getSystemValue("ADVANCE_LOADURL"));

        // The toolbar's navigation icon is an ImageButton child; clicking every ImageButton
        // reaches it without an id, and that click must finish the screen.
        Toolbar toolbar = advance.findViewById(R.id.download_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(advance.isFinishing());
    }

    @Test
    public void onlyTheExactKeywordOpensAdvanceAndNoTypedKeyPassesTheCheck() {
        startApp();
        // Spaces around the keyword are trimmed; anything else is an address to load.
        openFromAddressBar("  about:advance ");
        EditText urlInput = main.findViewById(R.id.url_input);
        urlInput.setText("about:advanced");
        urlInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "about:advanced" is not the exact keyword, so once the looper has run, MainActivity must
        // have started no activity.
        Launcher.run(100);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Not even the stored placeholder, as typed or in lower case, passes the check.
        YAGIAdvanceActivity advance = openFromAddressBar("about:advance");
        // Whatever the database holds as ADVANCE_AUTHKEY is tried exactly as stored, in lower
        // case, padded with spaces, and as an empty string.
        String stored = db.getSystemValue("ADVANCE_AUTHKEY");
        type(advance, R.id.advance_url, "proxy.example.com");
        for (String key : new String[]{stored, stored.toLowerCase(), " " + stored + " ", ""}) {
            type(advance, R.id.advance_authkey, key);
            ShadowToast.reset();
            advance.findViewById(R.id.advance_set_button).performClick();
            assertEquals("Invalid Auth", ShadowToast.getTextOfLatestToast());
        }
        // None of the four attempts wrote the URL or turned the proxy on.
        assertEquals("", db.getSystemValue("ADVANCE_URL"));
        assertEquals("0", db.getSystemValue("ADVANCE_ACTIVE"));
    }

    private void startApp() {
        Activity splash = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // MainActivity is built from the Intent that Launcher.waitForStart returns for the splash
        // screen, so it starts the way the splash screen hands over.
        main = Robolectric.buildActivity(MainActivity.class, Launcher.waitForStart(splash, 20000)).setup().get();
        Launcher.run(300);
        db = new YagiDatabaseHelper(main);
    }

    /** Taps the address bar, types the text and presses Done; starts the Advance screen it opens. */
    private YAGIAdvanceActivity openFromAddressBar(String text) {
        EditText urlInput = main.findViewById(R.id.url_input);
        // Focus comes first and the looper runs, as it would for a tap, before the text is set and
        // Done is pressed.
        urlInput.requestFocus();
        Launcher.run(100);
        urlInput.setText(text);
        urlInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // getNextStartedActivity removes and returns the oldest Intent that has not been read yet;
        // if nothing was started it is null, and the next line throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(YAGIAdvanceActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the screen's views can be read and
        // clicked.
        return Robolectric.buildActivity(YAGIAdvanceActivity.class, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
