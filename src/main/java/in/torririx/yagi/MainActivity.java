/*
 * Runs the browser's main screen: a URL bar, a bottom navigation bar and a fragment container that
 * holds a home fragment plus one NewsFragment per tab, each added under a string tag. The
 * in-memory stateMap carries current_tab, each tag's "_url", ghost_mode and blaze_ghost_mode, and
 * it is handed to HomeFragment and PageLoader; the "YAGI" preferences and the YagiDatabaseHelper
 * system values mirror much of that state. onCreate must bind views and create the database, map
 * and preferences before initializeSession resets Ghost Mode state and the saved tabs are
 * restored. Typed text flows through loadUrl, which either resolves a window link with a server
 * call or loads a page into the current tab, and enabling Ghost Mode starts GhostModeTask, whose
 * onion proxy port is recorded in the database and stopped again in onDestroy.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.tasks.OnSuccessListener;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kobakei.ratethisapp.RateThisApp;
import com.msopentech.thali.android.toronionproxy.AndroidOnionProxyManager;
import com.msopentech.thali.toronionproxy.OnionProxyManager;
import com.tobiasrohloff.view.NestedScrollWebView;

import in.torririx.yagi.h0.AdSlot;
import in.torririx.yagi.h0.KeyValue;
import in.torririx.yagi.proxy.ProxyManager;
import in.torririx.yagi.services.HistoryDataService;
import in.torririx.yagi.utils.DefaultPrefsTask;
import in.torririx.yagi.utils.DeviceIdTask;
import in.torririx.yagi.utils.GhostStartedTask;
import in.torririx.yagi.utils.PrefEntry;
import in.torririx.yagi.utils.SuspensionCheckTask;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Request code for the overlay-permission settings screen; onActivityResult only acts on
     * results that carry this value.
     */
    private static final int REQUEST_CODE = 1234;
    final Context context = this;
    public static boolean running = false;
    /**
     * Set to this activity in onCreate; onUrlTouch and fetchWindowByHash pass it to
     * showGhostModeDialog as the dialog context.
     */
    public static MainActivity instance;
    private YagiDatabaseHelper dataStore;
    private FloatingActionButton windowPushButton;
    private HomeFragment homeFragment;
    /**
     * Shared tab and mode state: "current_tab" holds the visible fragment's tag ("hometab",
     * "tabmanager" or a tab tag), "<tag>_url" the address of each tab, and "ghost_mode" /
     * "blaze_ghost_mode" hold "enabled" or "disabled". Code that calls equals on ghost_mode needs
     * initializeSession to have run first.
     */
    HashMap<String, String> stateMap;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private EditText urlInput;
    private AppBarLayout topBar;
    private BottomNavigationView bottomNav;
    private BadgeDrawable tabBadge;
    private NestedScrollWebView webView;
    private RecyclerView homeRecycler;
    /**
     * Name of the SharedPreferences file that holds total_tabs, overlay, ghost_mode,
     * blaze_ghost_mode and the Ghost Mode port values.
     */
    private String prefsName = "YAGI";
    private Drawable ghostDrawable, ghostBlackDrawable, eraseDrawable;
    private View bottomBorder;
    /**
     * windowUrl and windowHash describe the last window looked up by fetchWindowByHash; pendingUrl
     * is non-empty only while a window link is waiting for Ghost Mode, and loadUrl clears all
     * three whenever an ordinary address is loaded.
     */
    private String overlayPermission, windowUrl = "", windowHash = "", pendingUrl = "";
    /**
     * Id of the Ghost Mode database record created in doInBackground; onPostExecute and
     * stopGhostMode update that same record through it.
     */
    private String ghostSessionId;
    /**
     * Player whose playWhenReady flag is switched on in onResume and off in onPause through
     * enableAds and disableAds; onCreate builds one and createAdManager replaces it.
     */
    private SimpleExoPlayer adManager;
    /**
     * Kept so onDestroy can stop the onion proxy; it stays null until startGhostMode has run at
     * least once.
     */
    private GhostModeTask ghostTask;
    FragmentManager fragmentManager;

    /**
     * Losing focus drops the erase icon from the URL bar; gaining focus shows it. If no tab has
     * been opened yet (total_tabs is zeroed each launch by initializeSession) or the home tab is
     * current, a new tab is opened first, so the address about to be typed loads into a tab
     * instead of the home screen.
     */
    private void onUrlFocusChanged(View view, boolean focused) {
        int totaltabs = prefs.getInt("total_tabs", 0);
        if (!focused) {
            updateUrlIcons(false);
            return;
        }
        updateUrlIcons(true);
        if (totaltabs == 0 || Objects.equals(stateMap.get("current_tab"), "hometab")) {
            openNewTab();
        }
    }

    /**
     * Treats a finger-up inside the left padding, where the ghost icon is drawn, as a tap on that
     * icon and opens the Ghost Mode dialog, consuming the event. A finger-up inside the right
     * padding, where the erase icon sits, clears the text.
     */
    private boolean onUrlTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int[] entryCoords = new int[2];
            urlInput.getLocationOnScreen(entryCoords);
            // Worked example: with the field starting at screen x 100 and a total left padding of
            // 60, any release at raw x 160 or less counts as the ghost icon; with width 900 and
            // right padding 60, a release at x 940 or more counts as the erase icon.
            if (event.getRawX() <= entryCoords[0] + urlInput.getTotalPaddingLeft()) {
                showGhostModeDialog(instance);
                return true;
            } else if (event.getRawX() >= entryCoords[0] + urlInput.getWidth() - urlInput.getTotalPaddingRight()) {
                urlInput.setText("");
                // Returning false here lets the EditText still handle the touch itself, so it
                // keeps focus and the keyboard after being cleared.
                return false;
            }
        }
        return false;
    }

    // called when a background download completes
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and removed in onDestroy; the
            // completed download is looked up in DownloadManager by the id carried in the
            // broadcast extras, and only the first matching row is read.
            if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                return;
            }
            Bundle bundle = intent.getExtras();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    filePath = filePath.replace("file://", "");
                    String fileTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    String fileURL = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    String fileMediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                    // The ghost flag is taken when the download finishes, not when it started, and
                    // saved as 1 or 0 with the download row.
                    boolean isGhostEnabled = stateMap.get("ghost_mode").equals("enabled");
                    dataStore.insertDownload(fileTitle, filePath, fileURL, fileMediaType, totalBytes, isGhostEnabled ? 1 : 0);

                } else if (status == DownloadManager.STATUS_FAILED) {
                    // Failed downloads are only logged and never stored.
                    AppUtils.logDebug("downloading failed");
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    };

    /**
     * Reads VERSION_ACTION from the database: "no" only logs, "mild" offers a dismissible update
     * dialog, and "critical" shows one with no way to dismiss it except updating. In both dialog
     * cases VERSION_LATEST_CODE must be non-empty, differ from the installed version code and be
     * numerically larger.
     */
    private void checkAppVersion() {
        try {
            if (dataStore.getSystemValue("VERSION_ACTION").equals("no")) {
                // no need to do anything
                AppUtils.logDebug("you are using latest version");
            } else if (dataStore.getSystemValue("VERSION_ACTION").equals("mild")) {
                // show mild update dialog with two buttons
                if (!dataStore.getSystemValue("VERSION_LATEST_CODE").equals("")) {
                    if (!dataStore.getSystemValue("VERSION_LATEST_CODE").equals(Integer.toString(AppUtils.getVersionCode(MainActivity.this)))) {
                        // Worked example: latest code "42" with installed code 40 passes both
                        // checks and shows the dialog; "40" stops at the string comparison, and
                        // "38" fails the numeric one.
                        if (Integer.parseInt(dataStore.getSystemValue("VERSION_LATEST_CODE")) > AppUtils.getVersionCode(MainActivity.this)) {
                            showMildUpdateDialog();
                            AppUtils.logDebug("your version is outdated option dialog");
                        }
                    }
                }
            } else if (dataStore.getSystemValue("VERSION_ACTION").equals("critical")) {
                // show dialog with only update button, no cancel option
                if (!dataStore.getSystemValue("VERSION_LATEST_CODE").equals("")) {
                    if (!dataStore.getSystemValue("VERSION_LATEST_CODE").equals(Integer.toString(AppUtils.getVersionCode(MainActivity.this)))) {
                        if (Integer.parseInt(dataStore.getSystemValue("VERSION_LATEST_CODE")) > AppUtils.getVersionCode(MainActivity.this)) {
                            showCriticalUpdateDialog();
                            AppUtils.logDebug("you are using obsolete version. please update");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric VERSION_LATEST_CODE makes parseInt throw and also lands here, so no
            // dialog is shown for that launch.
            AppUtils.logDebug("Version action exception");
            // do nothing if key not found
        }
    }

    /**
     * Called once per activity creation from initializeSession, so an outdated install sees the
     * dialog again on every start.
     */
    private void checkVersion() {
        checkAppVersion();
    }

    /**
     * These four handlers let the snackbar Login actions in openSettings and openTabManager be
     * written as lambdas; each opens either the sign-in screen or WindowActivity.
     */
    private void onSignInClicked(View view) {
        openSignIn();
    }

    private void onWindowLoginClicked(View view) {
        openWindowActivity();
    }

    private void onTabSignInClicked(View view) {
        openSignIn();
    }

    private void onTabWindowLoginClicked(View view) {
        openWindowActivity();
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Both buttons are given null
     * listeners in the builder and get their real handlers in onShow.
     */
    private void showMildUpdateDialog() {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_version_mild, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView).setCancelable(false)
                .setNegativeButton("Remind me later", null)
                .setPositiveButton("Update", null);
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so they are looked up and given
        // listeners inside onShow; replacing the default listeners also means each handler
        // dismisses the dialog itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                final Button updateButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button remindButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Do update
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String appPackageName = getPackageName();
                        try {
                            // The store app is tried first through its market URI;
                            // ActivityNotFoundException, raised when nothing handles that scheme,
                            // falls back to the store's web page in a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        } catch (Exception e) {
                            // just suppress
                        }
                        dialog.dismiss();
                    }
                });
                // remind me later
                remindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Sets the URL bar's compound icons: focused shows the ghost icon on the left and the erase
     * icon on the right, unfocused shows only the ghost icon. The ghost icon is coloured when
     * isGhostModeEnabled is true and black otherwise.
     */
    private void updateUrlIcons(boolean isInFocus) {
        if (isInFocus) {
            AppUtils.logDebug("url in foucs");
            // From API 23 the resource ids are used with intrinsic bounds; older versions use the
            // drawables preloaded in bindViews, whose bounds were set there. Any exception, such
            // as stateMap not yet holding ghost_mode, leaves the icons unchanged.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isGhostModeEnabled()) {
                        urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost, 0, R.drawable.ic_grey_erase, 0);
                    } else {
                        urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost_black, 0, R.drawable.ic_grey_erase, 0);
                    }
                } else {
                    if (isGhostModeEnabled()) {
                        urlInput.setCompoundDrawables(ghostDrawable, null, eraseDrawable, null);
                    } else {
                        urlInput.setCompoundDrawables(ghostBlackDrawable, null, eraseDrawable, null);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            AppUtils.logDebug("url focus removed");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isGhostModeEnabled()) {
                        urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost, 0, 0, 0);
                    } else {
                        urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost_black, 0, 0, 0);
                    }
                } else {
                    if (isGhostModeEnabled()) {
                        urlInput.setCompoundDrawables(ghostDrawable, null, null, null);
                    } else {
                        urlInput.setCompoundDrawables(ghostBlackDrawable, null, null, null);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void openFacebookPage() {
        try {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            // getFacebookUrl picks an app deep link or a web address depending on whether that app
            // is installed; failing to start an activity is ignored.
            String facebookUrl = getFacebookUrl(this);
            facebookIntent.setData(Uri.parse(facebookUrl));
            startActivity(facebookIntent);
        } catch (Exception e) {
        }
    }

    private void openInstagram() {
        Intent instagramIntent;
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, which
            // selects the plain web profile address instead of the in-app profile form.
            this.getPackageManager().getPackageInfo("com.instagram.android", 0);
            instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/exampleapp"));
        } catch (Exception e) {
            instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/exampleapp"));
        }
        try {
            startActivity(instagramIntent);
        } catch (Exception ee) {
        }
    }

    private void openTwitter() {
        String twitterUrl = "http://twitter.com/" + "exampleapp";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl)));
        } catch (Exception e) {
        }
    }

    /**
     * Routes what the user entered. Addresses that AppUtils.isAppWebPage accepts are window links:
     * their hash is extracted and resolved on the server. Anything else is loaded into the current
     * tab, with text that AppUtils.isValidUrl rejects turned into a web search.
     */
    private void loadUrl(String url) {
        if (AppUtils.isAppWebPage(url)) {
            pendingUrl = url; // store the complete url
            AppUtils.logDebug("given url is winodw url " + url);
            // The hash is the text after the first "/w/"; for example ".../w/abc123" splits into
            // two parts and part 1 is "abc123". A link without that separator throws
            // ArrayIndexOutOfBoundsException here.
            windowHash = url.split("\\/w/")[1]; // extract window hash from url
            AppUtils.logDebug(windowHash);
            openWindowFromHash(windowHash);
        } else {
            // Clearing pendingUrl here means an earlier window link that was waiting on Ghost Mode
            // is not opened later by enableGhostMode once the user has moved on to a normal
            // address.
            windowUrl = ""; // reset previous window url if any
            pendingUrl = "";
            windowHash = ""; // reset previous window hash if any
            // Right after a new tab is committed its view may not exist yet, and then nothing is
            // loaded; openUrlInNewTab waits before calling this method for that reason.
            Fragment currentTab = currentTabFragment();
            View currentView = currentTab.getView();
            if (currentView != null) {
                AppUtils.logDebug("now remove recycle and bring webview");
                // A tab starts with its recycler showing, so loading a page hides it and shows the
                // web view; the try blocks cover layouts that lack either view.
                homeRecycler = currentView.findViewById(R.id.tab_home_recyleview);
                try {
                    homeRecycler.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    // do nothing
                }
                webView = currentView.findViewById(R.id.webview);
                try {
                    webView.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    // do nothing
                }
                if (!AppUtils.isValidUrl(url)) {
                    // if not a valid url then search on google
                    if (url.contains("file:///android_asset")) {
                        String[] parts = url.split("(site_url=)");
                        url = parts[1].replace("&gm=0", "");
                    }
                    url = "https://www.google.com/search?q=" + Uri.encode(url);
                }

                // The URL bar shows the final address, including the search URL built above.
                urlInput.setText(url);
                if (webView != null) {
                    // PageLoader is created for the work its constructor starts.
                    new PageLoader(MainActivity.this, webView, url, stateMap);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.tab_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void openYoutube() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000")));
        } catch (Exception ee) {
            // do nothing
        }
    }

    /**
     * Unlike the mild dialog there is no negative button and the dialog cannot be cancelled, so
     * the only way out is Update, which opens the store listing and then dismisses the dialog.
     */
    private void showCriticalUpdateDialog() {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_version_critical, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView).setCancelable(false).setPositiveButton("Update", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                final Button updateButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button remindButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Do update
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        } catch (Exception e) {
                            // just suppress
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Pauses playback on the player without releasing it, so enableAds can resume it in onResume.
     */
    private void disableAds() {
        if (adManager != null) {
            adManager.setPlayWhenReady(false);
        }
    }

    /**
     * Builds the push dialog with a title field, the URL being pushed and a progress bar. The
     * button handlers are attached by PushWindowShowListener once the dialog is shown, and they
     * carry url and ghostMode through to postWindow.
     */
    private void showPushWindowDialog(final String url, final int ghostMode) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_window_push, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView).setCancelable(true);
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Push", null);

        final EditText titleInput = dialogView.findViewById(R.id.window_title);
        final TextView urlView = dialogView.findViewById(R.id.window_url);
        final ProgressBar progressBar = dialogView.findViewById(R.id.window_progressbar);
        urlView.setText("URL: " + url);
        final AlertDialog dialog = dialogBuilder.create();
        // Because the dialog is not cancelable, back presses and outside touches do not close it;
        // only Cancel or a successful postWindow reply does.
        dialog.setCancelable(false); // default value is true
        dialog.setOnShowListener(new PushWindowShowListener(this, progressBar, titleInput, url, ghostMode, dialog));
        dialog.show();
    }

    /**
     * Recreates one fragment per active tab stored in the database, under that tab's saved key,
     * and records the stored note as the tab's "_url" entry so openTab and currentUrl can find it.
     * The home tab is then added and made current, so the user lands on home.
     */
    private void restoreTabs() {
        ArrayList<KeyValue> tabs = dataStore.getActiveTabs();
        int total = tabs.size();
        // updateTabBadgeWith only calls updateTabBadge, so the badge number comes from the
        // database count; this text is not shown.
        String tabText = (total == 1) ? " tab restored" : " tabs restored";
        if (total > 0) {
            for (int i = 0; i < total; i++) {
                restoreTab(tabs.get(i).getKey());
                stateMap.put(tabs.get(i).getKey() + "_url", tabs.get(i).getNote());
            }
            showHomeTab();
            updateTabBadgeWith(urlInput, total, tabText);
        } else {
            showHomeTab();
        }
    }

    /**
     * Same restore as restoreTabs, but the home fragment is added hidden, and the URL from the
     * launching intent is then opened in a fresh tab, so that tab is what the user sees.
     */
    private void restoreTabsFromIntent(String intentURL) {
        AppUtils.logDebug("m restoring tabsss");
        ArrayList<KeyValue> tabs = dataStore.getActiveTabs();
        int total = tabs.size();
        String tabText = (total == 1) ? " tab restored" : " tabs restored";
        if (total > 0) {
            for (int i = 0; i < total; i++) {
                restoreTab(tabs.get(i).getKey());
                stateMap.put(tabs.get(i).getKey() + "_url", tabs.get(i).getNote());
            }
            showHomeTabSimple(false);
            updateTabBadgeWith(urlInput, total, tabText);
        } else {
            showHomeTab();
        }

        // This runs even when no tabs were restored, after showHomeTab has made home current.
        openUrlInNewTab(intentURL);
    }

    /**
     * Sets playWhenReady on the player created in onCreate or by createAdManager; it does nothing
     * if neither has run.
     */
    private void enableAds() {
        if (adManager != null) {
            adManager.setPlayWhenReady(true);
        }
    }

    /**
     * Margins are applied only when the view's layout params support them; requestLayout makes the
     * new margins take effect.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the hash is resolved;
     * fetchWindowByHash dismisses it on every reply or error.
     */
    private void openWindowFromHash(String windowHash) {
        // show a progress dialog while the window is looked up
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_hash_to_window, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false); // default value is true
        dialog.show();
        fetchWindowByHash(windowHash, dialog);
    }

    /**
     * POSTs the device id, version code and window hash as form fields to the hash2window
     * endpoint. A reply is a JSON array whose first object has status "yes" and a "URL" for a
     * known window; any other status shows a not-found message.
     */
    private void fetchWindowByHash(final String windowHash, final Dialog dialog) {
        RequestQueue queue = AppUtils.getRequestQueue(MainActivity.this);
        String url = AppUtils.baseUrl + "hash2window";
        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = (JSONObject) new JSONArray(response).get(0);
                    if (object.getString("status").equals("yes")) {
                        AppUtils.logDebug(object.getString("URL"));
                        windowUrl = object.getString("URL");
                        // A found window opens only for a logged-in user with Ghost Mode on.
                        // Logged in with Ghost Mode off, the Ghost Mode dialog is offered;
                        // pendingUrl, set by loadUrl, is still filled, so enabling Ghost Mode
                        // there opens this window.
                        if (isLoggedIn()) {
                            if (isGhostModeEnabled()) {
                                openWindowBrowse(windowUrl, windowHash, 1);
                            } else {
                                Snackbar.make(topBar, "Please enable Ghost Mode to access Window", 3000).show();
                                showGhostModeDialog(instance);
                            }
                        } else {
                            // prompt user to login
                            final Snackbar s = Snackbar.make(topBar, "Please login to access Window", 3000);
                            // Window_First_RUN of "0" sends the Login action to the sign-in
                            // screen; any other value sends it to WindowActivity.
                            if (dataStore.getSystemValue("Window_First_RUN").equals("0")) {
                                s.setAction("Login", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openSignIn();
                                    }
                                });
                            } else {
                                s.setAction("Login", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openWindowActivity();
                                    }
                                });
                            }
                            s.show();
                        }
                    } else {
                        Snackbar.make(topBar, "Oops! Window not found", 3000).show();
                    }
                    // The lookup dialog cannot be cancelled by the user, so every outcome,
                    // including a reply that is not the expected JSON or a failed call, closes it.
                    dialog.dismiss();
                } catch (JSONException ee) {
                    ee.printStackTrace();
                    dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts just close the progress dialog, with no message
                // shown.
                dialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("window_hash", windowHash);
                return params;
            }
        };
        // A 10000 ms timeout with a retry count of 0, and retry rethrowing the error, means the
        // first timeout or failure goes straight to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

        });
        queue.add(request);
    }

    /**
     * Creates empty rows for five system settings and then starts DefaultPrefsTask in the
     * background; initializeSession takes this path when DEVICE_ID is missing or empty.
     */
    private void initDefaultPrefs() {
        dataStore.saveSystemSetting(new PrefEntry("DEVICE_ID", "", 1));
        dataStore.saveSystemSetting(new PrefEntry("FIRSTBOOT_TIME", "", 1));
        dataStore.saveSystemSetting(new PrefEntry("PROMOCODE", "", 1));
        dataStore.saveSystemSetting(new PrefEntry("GHOSTMODE_VALIDITY", "", 1));
        dataStore.saveSystemSetting(new PrefEntry("LOCATION_STATUS", "", 1));
        new DefaultPrefsTask(this).execute();
    }

    /**
     * The instant port is reset to 0 before the task starts; onPostExecute writes the new port
     * only on success, so after a failed start it stays 0. The task is kept in ghostTask so
     * onDestroy can stop it.
     */
    private void startGhostMode() {
        AppUtils.logDebug("calling active Ghost Mode");
        prefsEditor.putInt("instant_ghost_mode_port", 0);
        prefsEditor.apply();
        ghostTask = new GhostModeTask();
        ghostTask.execute();
    }

    /**
     * When ADVANCE_ACTIVE is "1" the ghost icon is swapped for the mustache icon from API 23
     * onward, while older versions keep the plain ghost drawable. A missing key ends in the catch
     * block and leaves the icon as bindViews set it.
     */
    private void updateAdvanceIcon() {
        try {
            if (dataStore.getSystemValue("ADVANCE_ACTIVE").equals("1")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost_mustache, 0, 0, 0);
                } else {
                    urlInput.setCompoundDrawables(ghostDrawable, null, null, null);
                }
            }
        } catch (Exception e) {
            AppUtils.logDebug("advance key error");
        }
    }

    /**
     * Subscribes to the "global" topic and, when COUNTRY_ISO holds a value, to a topic named after
     * that country code. Failures of either subscription are ignored.
     */
    private void subscribeNotifications() {
        AppUtils.logDebug("My country is " + dataStore.getSystemValue("COUNTRY"));
        AppUtils.logDebug("My ISO is " + dataStore.getSystemValue("COUNTRY_ISO"));
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            if (dataStore.getSystemValue("COUNTRY_ISO") != null) {
                if (!dataStore.getSystemValue("COUNTRY_ISO").equals("")) {
                    AppUtils.logDebug("m subscribing " + dataStore.getSystemValue("COUNTRY_ISO") + " country notification");
                    FirebaseMessaging.getInstance().subscribeToTopic(dataStore.getSystemValue("COUNTRY_ISO"));
                }
            }
        } catch (Exception e) {
        }
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    instanceIdResult.getToken();
                }
            });
        } catch (Exception ee) {
            // do nothing if error
        }
    }

    /**
     * Runs once per onCreate. It first makes sure the device id rows exist, then resets Ghost
     * Mode, tab count and page-loading state for the new session, then runs the version,
     * notification and suspension checks.
     */
    private void initializeSession() {
        // DEVICE_ID missing or empty marks a first run and creates default settings; otherwise
        // only a missing DEVICE_ID_HEX is regenerated.
        if (dataStore.getSystemValue("DEVICE_ID") == null || dataStore.getSystemValue("DEVICE_ID").length() <= 0) {
            initDefaultPrefs();
        } else {
            if (dataStore.getSystemValue("DEVICE_ID_HEX") == null || dataStore.getSystemValue("DEVICE_ID_HEX").length() <= 0) {
                // refresh hex device id
                AppUtils.logDebug("Device id update requried ");
                refreshDeviceIdHex();
            }
        }
        // default value is disabled
        stateMap.put("ghost_mode", "disabled");
        prefsEditor.putString("ghost_mode", "disabled");
        // total_tabs is zeroed in this same edit and applied below; restoreTab then raises it once
        // for each restored tab.
        prefsEditor.putInt("ghost_mode_port", 0);

        // resetting tab count
        prefsEditor.putInt("total_tabs", 0);

        // set prefs
        prefsEditor.apply();

        // default value is disabled
        stateMap.put("blaze_ghost_mode", "disabled");
        prefsEditor.putString("blaze_ghost_mode", "disabled");
        prefsEditor.apply();
        // The version check reads VERSION_ACTION and VERSION_LATEST_CODE values already stored in
        // the database.
        checkVersion();

        // These database flags are reset so no Ghost Mode route or page load from an earlier
        // session is treated as active.
        dataStore.updateSystemValue("IS_PAGE_LOADING", "false");
        dataStore.updateSystemValue("GHOSTMODE_PORT", "0");
        dataStore.updateSystemValue("GHOSTMODE_PIPE", "false");
        dataStore.updateSystemValue("GHOSTMODE_ENABLED", "false");
        dataStore.updateSystemValue("GHOSTMODE_TYPE", "");
        dataStore.updateSystemValue("UNCOVER_PRIVATE_WINDOW", "");
        // Must follow the resets above so the mustache icon is drawn over the icon bindViews set.
        updateAdvanceIcon();

        subscribeNotifications();
        // showSuspensionDialog runs checkSuspension and shows a blocking dialog only when it
        // returns true.
        showSuspensionDialog();
    }

    /**
     * Returns true while the user is suspended. SUSPENDED "9" is a manual suspension that never
     * expires here; "1" is time-based and lasts until SUSPEND_TILL; any other value triggers the
     * ad-click check below, which can start a new suspension.
     */
    private boolean checkSuspension() {
        // check for manual suspension
        if (dataStore.getSystemValue("SUSPENDED").equals("9")) {
            return true;
        }
        // check for time based suspension
        if (dataStore.getSystemValue("SUSPENDED").equals("1")) {
            long currentTimeInSeconds = System.currentTimeMillis() / 1000L;
            // SUSPEND_TILL holds epoch seconds: with a stored 1700007200 and a current time of
            // 1700000000, 7200 seconds remain and the user is still suspended. Once the time has
            // passed, the three values are reset and false is returned.
            long suspendTill = Long.parseLong(dataStore.getSystemValue("SUSPEND_TILL"));
            if (currentTimeInSeconds < suspendTill) {
                AppUtils.logDebug("suspend for 2 hours time based");
                return true;
            } else {
                // clear suspension
                dataStore.updateSystemValue("SUSPENDED", "0");
                dataStore.updateSystemValue("SUSPEND_TILL", "0");
                dataStore.updateSystemValue("SUSPEND_FOR_HOURS", "0");
                AppUtils.logDebug("no suspension required time based");
            }
        } else {
            // check for auto suspension, if not already suspended
            ArrayList<AdSlot> adSlots = dataStore.getRecentAdClicks(15);
            try {
                AdSlot lastClick = adSlots.get(14);
                long currentTimeInSeconds = System.currentTimeMillis() / 1000L;
                long timeOfLastClick = lastClick.getTimestamp();
                // Worked example: now 10000 and click at 5000 gives 5000 seconds elapsed, below
                // 7200, so the user is suspended; a click at 2000 gives 8000 and no suspension.
                int elapsedTime = (int) (currentTimeInSeconds - timeOfLastClick);
                AppUtils.logDebug(timeOfLastClick + " " + currentTimeInSeconds + " " + elapsedTime);
                if (elapsedTime < 7200) { // less than 2 hours
                    // block for two hours
                    new SuspensionCheckTask(getApplicationContext()).execute();
                    AppUtils.logDebug("suspend for 2 hours");
                    return true;
                } else {
                    AppUtils.logDebug("no suspension required");
                }
            } catch (IndexOutOfBoundsException listException) {
                // go ahead without suspension as less than 15 ad clicks found
            } catch (InputMismatchException exIM) {
                // no need to print
            }
        }
        return false;
    }

    private void updateTabBadgeWith(View v, int totalTabs, String tabText) {
        updateTabBadge();
    }

    /**
     * Returning true marks the tapped item as handled; ids not listed return false.
     */
    private boolean onBottomNavItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bottom_main_menu:
                showMainMenu();
                return true;
            case R.id.bottom_all_tabs:
                openTabManager();
                return true;
            case R.id.bottom_page_back:
                goBack();
                return true;
            case R.id.bottom_page_forward:
                goForward();
                return true;
            case R.id.bottom_window:
                openWindowActivity();
                return true;
            case R.id.bottom_new_tab:
                openNewTab();
                return true;
            case R.id.bottom_settings:
                openSettings();
                return true;
            case R.id.bottom_page_share:
                sharePage();
                return true;
            case R.id.bottom_tabmanager_home:
                showTabManagerHome();
                return true;
        }
        return false;
    }

    /**
     * Creates an empty DEVICE_ID_HEX row before DeviceIdTask starts, so the row already exists
     * while the task runs.
     */
    private void refreshDeviceIdHex() {
        // insert new prefs entry
        dataStore.saveSystemSetting(new PrefEntry("DEVICE_ID_HEX", "", 1));
        new DeviceIdTask(this).execute();
    }

    /**
     * The badge shows the number of active tabs stored in the database and is hidden when that
     * count is 0.
     */
    public void updateTabBadge() {
        int totalTabs = dataStore.countActiveTabs();
        if (totalTabs > 0) {
            tabBadge.setNumber(totalTabs);
            tabBadge.setVisible(true);
        } else {
            tabBadge.setVisible(false);
        }
    }

    /**
     * Only status "1" changes the badge. It shows the database count plus one, counting the tab
     * just added, which may not be stored yet; for example 2 stored tabs show 3. A count of 0
     * hides the badge.
     */
    public void updateBadgeForMode(String status) {
        int totalTabs = dataStore.countActiveTabs();
        if (status.equals("1")) {
            if (totalTabs > 0) {
                tabBadge.setNumber(totalTabs + 1);
                tabBadge.setVisible(true);
            } else {
                tabBadge.setVisible(false);
            }
        }
    }

    public void openWindowActivity() {
        startActivity(new Intent(this, WindowActivity.class));
    }

    /**
     * WindowBrowseActivity reads the address, the window hash and the ghost flag (1 on or 0 off)
     * from the extras "url", "windowhash" and "ghostmode".
     */
    public void openWindowBrowse(String websiteUrl, String windowHash, int ghostMode) {
        Intent intent = new Intent(MainActivity.this, WindowBrowseActivity.class);
        intent.putExtra("url", websiteUrl);
        intent.putExtra("windowhash", windowHash);
        intent.putExtra("ghostmode", ghostMode);
        startActivity(intent);
    }

    @SuppressLint("RestrictedApi")
    public void showMainMenu() {
        MainMenuDialog menuDialog = new MainMenuDialog();
        menuDialog.show(getSupportFragmentManager(), "mainmenu");
    }

    /**
     * Maps positions 0 to 3 of the follow list to the video channel, the two social pages and the
     * photo profile; other positions do nothing.
     */
    public void onFollowSelected(int pos, String title) {
        if (pos == 0) {
            openYoutube();
        } else if (pos == 1) {
            openFacebookPage();
        } else if (pos == 2) {
            openTwitter();
        } else if (pos == 3) {
            openInstagram();
        }
    }

    /**
     * Positions 0 to 3 of the page menu reload, bookmark, share and push the current page; other
     * positions do nothing.
     */
    public void onPageOptionSelected(int pos, String title) {
        if (pos == 0) {
            reloadPage();
        } else if (pos == 1) {
            bookmarkPage();
        } else if (pos == 2) {
            sharePage();
        } else if (pos == 3) {
            pushWindow();
        }
    }

    /**
     * Positions 0 to 7 of the tab menu map, in order, to new tab, Ghost Mode dialog, windows,
     * bookmarks, history, downloads, settings and share app; other positions do nothing.
     */
    public void onTabOptionSelected(int pos, String title) {
        if (pos == 0) {
            openNewTab();
        } else if (pos == 1) {
            showGhostModeDialog(this);
        } else if (pos == 2) {
            openWindowActivity();
        } else if (pos == 3) {
            openBookmarks();
        } else if (pos == 4) {
            openHistory();
        } else if (pos == 5) {
            openDownloads();
        } else if (pos == 6) {
            openSettings();
        } else if (pos == 7) {
            shareApp();
        }
    }

    /**
     * Replaces the field and returns the same player, so enableAds and disableAds then act on this
     * new instance.
     */
    public SimpleExoPlayer createAdManager() {
        return adManager = new SimpleExoPlayer.Builder(MainActivity.this).build();
    }

    /**
     * Adds a NewsFragment under a random UUID tag and makes it current. Fragments are only added,
     * never replaced, so earlier tabs stay in the container for openTab to show again.
     */
    public void openNewTab() {
        setTopBarVisible(false);
        resetBottomMenu();
        int totaltabs = prefs.getInt("total_tabs", 0);
        // total_tabs counts tabs opened this session; onUrlFocusChanged treats 0 as having no tab.
        prefsEditor.putInt("total_tabs", totaltabs + 1);
        prefsEditor.apply();
        urlInput.setText("");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        NewsFragment newsFragment = new NewsFragment();
        String tag = UUID.randomUUID().toString();
        stateMap.put("current_tab", tag);
        fragmentTransaction.add(R.id.fragment_container, newsFragment, tag);
        // The commit is asynchronous, so the new fragment's view does not exist yet when this
        // method returns; openUrlInNewTab relies on a delay for that reason.
        fragmentTransaction.commitAllowingStateLoss();
        updateBadgeForMode("1");
    }

    /**
     * Restores a saved tab under its original tag, so the "<tag>_url" entry written by the caller
     * matches it; unlike openNewTab it also shows the push button.
     */
    public void restoreTab(String tag) {
        setTopBarVisible(false);
        resetBottomMenu();
        setPushButtonVisible(true);
        int totaltabs = prefs.getInt("total_tabs", 0);
        prefsEditor.putInt("total_tabs", totaltabs + 1);
        prefsEditor.apply();
        urlInput.setText("");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        NewsFragment newsFragment = new NewsFragment();
        stateMap.put("current_tab", tag);
        fragmentTransaction.add(R.id.fragment_container, newsFragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
        updateBadgeForMode("1");
    }

    public void openAdvance() {
        startActivity(new Intent(this, YAGIAdvanceActivity.class));
    }

    /**
     * Asks whether to turn Ghost Mode on or off, the message depending on ghost_mode, and applies
     * the choice through enableGhostMode or disableGhostMode. From API 23 the stored overlay value
     * must be "yes"; otherwise permission is requested and no dialog appears.
     */
    public void showGhostModeDialog(Context ctx) {
        final long t = System.currentTimeMillis() / 1000L;
        long fb_i_stop_till = Long.parseLong(dataStore.getSystemValue("FB_INTERSTITIAL_STOP_TILL"));

        // Re-read on each call so a grant recorded by onActivityResult or checkOverlayPermission
        // is seen at once.
        overlayPermission = prefs.getString("overlay", null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!overlayPermission.equals("yes")) {
                Toast.makeText(getApplicationContext(), "Ghost Mode needs Drawing permission.", Toast.LENGTH_LONG).show();
                requestOverlayPermission(MainActivity.this);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            String msg = null;
            if (stateMap.get("ghost_mode").equals("enabled")) {
                msg = "Do you want to disable Ghost Mode?";
                builder.setTitle("");
            } else if (stateMap.get("ghost_mode").equals("disabled")) {
                msg = "Ghost Mode protects your browsing session and provides security." +
                        "\n\nDo you want to enable Ghost Mode?";
                builder.setTitle("");
            }
            builder.setMessage(msg);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (stateMap.get("ghost_mode").equals("enabled")) {
                        disableGhostMode();
                        AppUtils.logDebug("Disable blazing ghost mode");
                    } else if (stateMap.get("ghost_mode").equals("disabled")) {
                        enableGhostMode();
                        AppUtils.logDebug("Enable blazing ghost mode");
                    }
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog ghostModeDialog = builder.create();
            ghostModeDialog.show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = null;
            if (stateMap.get("ghost_mode").equals("enabled")) {
                msg = "Do you want to disable Ghost Mode?";
                builder.setTitle("");
            } else if (stateMap.get("ghost_mode").equals("disabled")) {
                msg = "Ghost Mode protects your browsing session and provides security." +
                        "\n\nDo you want to enable Ghost Mode?";
                builder.setTitle("");
            }
            builder.setMessage(msg);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // As in the branch above, the choice follows ghost_mode, which also picked the
                    // message; blaze_ghost_mode stays "disabled" when enabling reused a stored port.
                    if (stateMap.get("ghost_mode").equals("enabled")) {
                        disableGhostMode();
                        AppUtils.logDebug("Disable blazing ghost mode");
                    } else if (stateMap.get("ghost_mode").equals("disabled")) {
                        enableGhostMode();
                        AppUtils.logDebug("Enable blazing ghost mode");
                    }
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog ghostModeDialog = builder.create();
            ghostModeDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Ghost Mode is not available for your Android OS. Please update your OS.", Toast.LENGTH_SHORT).show();
        }
    }

    public void openBookmarks() {
        startActivity(new Intent(this, BookmarkActivity.class));
    }

    public void setupBottomNav() {
        // The listener returns onBottomNavItem's result, so only the handled ids count as
        // selected.
        bottomNav.setOnNavigationItemSelectedListener(item -> onBottomNavItem(item));
    }

    /**
     * Opens the system overlay-permission screen for this package when the permission is missing;
     * the outcome is recorded in onActivityResult under REQUEST_CODE. Settings.canDrawOverlays
     * needs API 23, and the only caller is the API 23 branch of showGhostModeDialog.
     */
    public void requestOverlayPermission(Context ctx) {
        if (!Settings.canDrawOverlays(ctx)) {
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getApplicationContext().getPackageName()));
            // the result is checked in onActivityResult
            try {
                startActivityForResult(permissionIntent, REQUEST_CODE);
            } catch (Exception e) {
            }
        } else {
            // When permission is already held, the same b, c, a call sequence as in
            // onActivityResult runs with true passed to c.
            com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
            sharedPreference.b(MainActivity.this);
            sharedPreference.c(true);
            sharedPreference.a();
        }
    }

    /**
     * The new tab's fragment view is created only after the asynchronous commit, and loadUrl needs
     * that view; waiting 1000 ms gives it time, and the URL bar is filled meanwhile.
     */
    public void openUrlInNewTab(final String url) {
        openNewTab();
        urlInput.setText(url);
        urlInput.postDelayed(new Runnable() {
            public void run() {
                loadUrl(url);
            }
        }, 1000);

    }

    /**
     * Always builds the dialog but shows it only when checkSuspension returns true; the dialog is
     * not cancelable, so it stays over the app. Manual suspension ("9") and time-based suspension
     * get different texts, both quoting PROMOCODE as the user's id.
     */
    public void showSuspensionDialog() {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_account_suspension, null);
        final TextView suspensionMsg = dialogView.findViewById(R.id.suspension_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView).setCancelable(false);
        Dialog dialog = builder.create();
        try {
            String promoCode = dataStore.getSystemValue("PROMOCODE");
            String hours = dataStore.getSystemValue("SUSPEND_FOR_HOURS");
            // An empty or "0" SUSPEND_FOR_HOURS, which is the case for an auto-suspension started
            // by checkSuspension, is shown as 2 hours.
            if (hours.equals("") || hours.equals("0")) {
                hours = "2";
            }

            if (checkSuspension()) {
                if (dataStore.getSystemValue("SUSPENDED").equals("9")) {
                    // show permanent suspension dialog
                    String msg = "Your account is suspended due to policy violation. You can write us at hello@app.example if you think it's a mistake. Please mention your ID \"" + promoCode + "\" in mail.";
                    suspensionMsg.setText(msg);
                } else {
                    // show time based suspension dialog
                    String msg = "Your account is suspended for " + hours + " hours due to Ads policy violation. You can write us at hello@app.example if you think it's a mistake. Please mention your ID \"" + promoCode + "\" in mail.";
                    suspensionMsg.setText(msg);
                }
                dialog.show();
            }
        } catch (Exception e) {
            AppUtils.logDebug("suspended for key error");
        }
    }

    /**
     * Reloads through loadUrl when the tab has a recorded address, so a reload also rebuilds
     * searches and asset links. It calls webView.reload() only when the recorded address is empty,
     * and shows an error when none is recorded.
     */
    public void reloadPage() {
        Fragment fragment = currentTabFragment();
        View currentView = fragment.getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView == null) {
                Snackbar.make(urlInput, "Can not reload", 1500).show();
                return;
            }
            String url = currentUrl();
            if (url != null) {
                String[] parts;
                if (url.contains("file:///android_asset")) {
                    parts = url.split("(site_url=)");
                    url = parts[1].replace("&gm=0", "");
                }
                if (!url.equals("")) {
                    loadUrl(url);
                } else {
                    webView.reload();
                }
            } else {
                Snackbar.make(topBar, "Oops! Failed to reload", 3000).show();
            }
        }
    }

    /**
     * Switches Ghost Mode off in the map, the preferences and the database, and clears the proxy
     * from the last looked-up web view. The onion proxy task keeps running, since only onDestroy
     * stops it, and GHOSTMODE_PORT is kept, so the next enable reuses the route.
     */
    public void disableGhostMode() {
        AppUtils.logDebug("Disabling GhostMode");

        stateMap.put("ghost_mode", "disabled");
        stateMap.put("blaze_ghost_mode", "disabled");
        prefsEditor.putString("ghost_mode", "disabled");
        prefsEditor.putString("blaze_ghost_mode", "disabled");
        prefsEditor.apply();
        dataStore.updateSystemValue("GHOSTMODE_ENABLED", "false");
        try {
            // Disable ghost mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost_black, 0, 0, 0);
            } else {
                urlInput.setCompoundDrawables(ghostBlackDrawable, null, null, null);
            }
        } catch (Exception e) {
        }
        try {
            if (webView != null) {
                // Only the web view held in the field is cleared, which is the one from the most
                // recent tab lookup.
                ProxyManager.clearProxy(webView, "android.app.Application");
            }
        } catch (Exception e) {
        }

        Toast.makeText(getApplicationContext(), "Ghost Mode is disabled", Toast.LENGTH_SHORT).show();
        Snackbar.make(urlInput, "Ghost Mode is disabled", 4000).show();
    }

    public void openDownloads() {
        startActivity(new Intent(this, DownloadActivity.class));
    }

    /**
     * Pushes the current tab's address as a window after checks in this order: an address must
     * exist, the user must be logged in, the address must not already be a window link and must
     * pass AppUtils.isValidUrl, and a push of the same address must not have happened recently.
     */
    public void pushWindow() {
        String url = currentUrl();
        String errorMsg = "Window can't find any website to push";
        Snackbar error;
        if (url != null) {
            // check user logged in or not
            if (dataStore.getSystemValue("USERNAME").equals("") || !dataStore.getSystemValue("IS_LOGGED_IN").equals("1")) {
                final Snackbar s = Snackbar.make(topBar, "Please login to push Window", 3000);
                if (dataStore.getSystemValue("Window_First_RUN").equals("0")) {
                    s.setAction("Login", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSignIn();
                        }
                    });
                } else {
                    s.setAction("Login", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openWindowActivity();
                        }
                    });
                }
                s.show();
                return;
            }
            if (!url.contains("app.example/w/")) {
                // An address that fails isValidUrl falls through to the generic error message
                // below; for a valid one the ghost flag sent to the server is 1 when Ghost Mode is
                // on and 0 otherwise.
                if (AppUtils.isValidUrl(url)) {
                    // check for ghost mode and push accordingly
                    int ghostMode = (stateMap.get("ghost_mode").equals("enabled")) ? 1 : 0;
                    // check if site is pushed recently?
                    if (!dataStore.hasRecentWindowPush(url, 120)) {
                        // A push of the same address within the window given to
                        // hasRecentWindowPush(url, 120) is not repeated silently; the snackbar's
                        // Re-push action opens the dialog anyway.
                        showPushWindowDialog(url, ghostMode);
                    } else {
                        Snackbar s = Snackbar.make(topBar, "Window pushed few moments ago", 3000);
                        s.setAction("Re-push", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logDebug("repush window");
                                showPushWindowDialog(url, ghostMode);
                            }
                        });
                        s.show();
                    }
                    return;
                }
            } else {
                errorMsg = "Window can't push itself";
            }
            // Reached for a window link, with the "can't push itself" text, or for an address that
            // is not a valid URL, with the default text.
            error = Snackbar.make(topBar, errorMsg, 3000);
        } else {
            error = Snackbar.make(topBar, errorMsg, 3000);
        }
        error.show();
    }

    /**
     * A non-"0" GHOSTMODE_PORT means an onion route from GhostModeTask already exists this
     * session, so only the flags are set; otherwise blaze_ghost_mode is also enabled and a new
     * task is started after a short delay.
     */
    public void enableGhostMode() {
        if (!dataStore.getSystemValue("GHOSTMODE_PORT").equals("0")) {
            AppUtils.logDebug("no need to go via blaze");
            stateMap.put("blaze_ghost_mode", "disabled");
            stateMap.put("ghost_mode", "enabled");
            prefsEditor.putString("blaze_ghost_mode", "disabled");
            prefsEditor.putString("ghost_mode", "enabled");
            prefsEditor.apply();
        } else {
            AppUtils.logDebug("enabling blaze");
            stateMap.put("ghost_mode", "enabled");
            stateMap.put("blaze_ghost_mode", "enabled");
            prefsEditor.putString("ghost_mode", "enabled");
            prefsEditor.putString("blaze_ghost_mode", "enabled");
            prefsEditor.apply();
            dataStore.updateSystemValue("GHOSTMODE_TYPE", "");
        }
        // set pipe false
        dataStore.updateSystemValue("GHOSTMODE_ENABLED", "false");
        // Marks the mode in the database as not yet piped; onPostExecute sets GHOSTMODE_PIPE once
        // a port is ready.
        try {
            // ghost mode enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost, 0, 0, 0);
            } else {
                urlInput.setCompoundDrawables(ghostDrawable, null, null, null);
            }
        } catch (Exception e) {
            // do nothing
        }

        // loadUrl() sets pendingUrl only for window links, and clears it for any other address. So
        // enabling Ghost Mode from the window prompt goes straight on to the window that was
        // requested, once: it is cleared when that window opens.
        if (pendingUrl != null && !pendingUrl.equals("")) {
            // open browser as private mode
            openWindowBrowse(windowUrl, windowHash, 1);
            pendingUrl = "";
        }

        Toast.makeText(getApplicationContext(), "Ghost Mode is enabled", Toast.LENGTH_SHORT).show();
        Snackbar.make(urlInput, "Ghost Mode is enabled", 4000).show();

        // The task starts 1000 ms later through a Handler on this thread, after the messages above
        // are shown.
        if (dataStore.getSystemValue("GHOSTMODE_PORT").equals("0")) {
            AppUtils.logDebug("m init GM because port is 0");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGhostMode();
                }
            }, 1000);
        } else {
            AppUtils.logDebug("dont init GM becuase port is not 0 and route already exist");
        }
    }

    /**
     * POSTs the push to the personalizewindow endpoint with the device id, version, address,
     * URL-encoded title and ghost flag, plus the username when logged in. Success closes the
     * dialog and records the push locally; any failure keeps the dialog open with its progress bar
     * hidden, so the user can try again.
     */
    public void postWindow(String pushURL, String title, int ghostMode, final AlertDialog dialog) {
        RequestQueue queue = AppUtils.getRequestQueue(MainActivity.this);
        String url = AppUtils.baseUrl + "personalizewindow";
        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = (JSONObject) new JSONArray(response).get(0);
                    AppUtils.logDebug(response);
                    Snackbar pushSuccess;
                    // Only status "yes" in the first object of the reply's JSON array counts as
                    // success; insertWindowPush feeds the recent-push check in pushWindow.
                    if (object.getString("status").equals("yes")) {
                        dialog.dismiss();
                        pushSuccess = Snackbar.make(topBar, "Window pushed successfully", 3000);
                        pushSuccess.setAction("View", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openWindowActivity();
                                    }
                                }
                        );
                        pushSuccess.show();
                        // remember the pushed window locally
                        dataStore.insertWindowPush(pushURL, title, ghostMode);
                    } else {
                        // The progress bar is looked up through the dialog because postWindow
                        // receives only the dialog, not its views.
                        dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                        Snackbar.make(topBar, "Oops! Failed to push Window", 3000).show();
                    }
                } catch (JSONException ee) {
                    ee.printStackTrace();
                    dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                    Snackbar.make(topBar, "Oops! Failed to push Window", 3000).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                Snackbar.make(topBar, "Oops! Failed to push Window", 3000).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The request uses the user agent stored in USER_AGENT.
                headers.put("User-agent", dataStore.getSystemValue("USER_AGENT"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action", "push_window");
                params.put("window_url", pushURL);
                params.put("window_title", title);
                params.put("ghost_mode", String.valueOf(ghostMode));
                // The username is added only for logged-in users, although pushWindow already
                // requires a login before this point.
                if (isLoggedIn()) {
                    params.put("user", dataStore.getSystemValue("USERNAME"));
                }
                return params;
            }
        };
        // Same policy as fetchWindowByHash: a 10000 ms timeout and no retries, so the first
        // failure reaches the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

        });
        queue.add(request);
    }

    /**
     * Looks up the main views and sets the starting ghost icon. It must run before anything else
     * in onCreate that touches urlInput, topBar or bottomNav.
     */
    public void bindViews() {
        bottomBorder = findViewById(R.id.appbar_bottomborder);
        urlInput = findViewById(R.id.url_input);
        topBar = findViewById(R.id.topbar);
        bottomNav = findViewById(R.id.bottom_navigation);
        topBar.setVisibility(View.VISIBLE);

        windowPushButton = findViewById(R.id.floating_window_pushbtn);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // Places the push button near the bottom of the screen: for a 1920 px tall display, 1920 /
        // 1.29 gives a top margin of 1488 px.
        int topMargin = (int) (height / 1.29);
        setMargins(windowPushButton, 50, topMargin, 50, 50);
        windowPushButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white))); // fab background color
        windowPushButton.setRippleColor(getResources().getColor(R.color.yagi));  // fab click color


        // setCompoundDrawables, used before API 23, draws a drawable only with the bounds it
        // already has, so each preloaded drawable gets its intrinsic size here.
        ghostDrawable = getResources().getDrawable(R.drawable.ic_ghost);
        ghostDrawable.setBounds(0, 0, ghostDrawable.getIntrinsicWidth(), ghostDrawable.getIntrinsicHeight());
        ghostBlackDrawable = getResources().getDrawable(R.drawable.ic_ghost_black);
        ghostBlackDrawable.setBounds(0, 0, ghostBlackDrawable.getIntrinsicWidth(), ghostBlackDrawable.getIntrinsicHeight());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                urlInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ghost_black, 0, 0, 0);
            } else {
                urlInput.setCompoundDrawables(ghostBlackDrawable, null, null, null);
            }
        } catch (Exception e) {
        }
        eraseDrawable = getResources().getDrawable(R.drawable.ic_grey_erase);
        eraseDrawable.setBounds(0, 0, eraseDrawable.getIntrinsicWidth(), eraseDrawable.getIntrinsicHeight());
        // The extra bottom border under the app bar is shown only below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bottomBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the fragment whose tag is in current_tab, or null when no fragment carries that tag.
     */
    public Fragment currentTabFragment() {
        return fragmentManager.findFragmentByTag(stateMap.get("current_tab"));
    }

    /**
     * The tab's address comes from the "<tag>_url" entry rather than from the web view; "" is
     * returned when the tab has no view or no web view, and null when no entry was ever recorded.
     */
    public String currentUrl() {
        View currentView = currentTabFragment().getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null) {
                try {
                    return stateMap.get(stateMap.get("current_tab") + "_url");
                } catch (Exception e) {
                    return "";
                }
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Three cases: the app is not installed (NameNotFoundException), which returns the page's web
     * address; an installed versionCode at or above 3002850, which returns a deep link wrapping
     * that web address; and a lower versionCode, which returns a page-name deep link.
     */
    public String getFacebookUrl(Context context) {
        String facebookUrl = "https://www.facebook.com/exampleapp";
        String facebookPage = "exampleapp";
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + facebookUrl;
            } else { //older versions of fb app
                return "fb://page/" + facebookPage;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return facebookUrl; // normal web url
        }
    }

    /**
     * Same behaviour as onBackPressed for a tab with a web view: it steps back through its
     * history, or returns to the home tab when there is no earlier page. The web view field is
     * refreshed to the current tab's view on each call.
     */
    public void goBack() {
        Fragment fragment = currentTabFragment();
        View currentView = fragment.getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null) {
                if (webView.canGoBack()) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    String historyUrl = "";
                    // The URL bar is set to the previous history entry before goBack so it already
                    // shows the destination; at index 0 there is no earlier entry and the text is
                    // left unchanged.
                    if (history.getCurrentIndex() > 0) {
                        historyUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                    }
                    if (!historyUrl.isEmpty()) {
                        urlInput.setText(historyUrl);
                    }
                    webView.goBack();
                } else {
                    AppUtils.logDebug("cant go back pressed");
                    showHomeTab();
                    getWindow().getDecorView().clearFocus();
                    InputMethodManager imm = (InputMethodManager) urlInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
                    updateUrlIcons(false);
                    updateTabBadge();
                }
            }
        }
        try {
            // homeFragment is null until a home tab has been created; the resulting exception is
            // swallowed.
            homeFragment.releasePlayer();
        } catch (Exception e) {
            // suppress error
        }
    }

    /**
     * Bookmarks the page currently shown in the web view with its title and URL, and its favicon
     * as Base64 when there is one; a tab without a loaded URL shows "Can not bookmark" instead.
     */
    public void bookmarkPage() {
        Fragment fragment = currentTabFragment();
        View currentView = fragment.getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null && webView.getUrl() != null && !webView.getUrl().equals("")) {
                String favicon = "";
                if (webView.getFavicon() != null) {
                    if (!webView.getFavicon().equals("")) {
                        favicon = AppUtils.bitmapToBase64(webView.getFavicon());
                    }
                }
                dataStore.insertBookmark(webView.getTitle(), "", webView.getUrl(), favicon);
                Snackbar.make(urlInput, "Bookmarked successfully", 3000).show();
            } else {
                Snackbar.make(urlInput, "Can not bookmark", 1500).show();
            }
        }
    }

    public void goForward() {
        Fragment fragment = currentTabFragment();
        View currentView = fragment.getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null && webView.canGoForward()) {
                WebBackForwardList history = webView.copyBackForwardList();
                String historyUrl = "";
                // The forward entry exists only when currentIndex + 1 is below the list size: with
                // 3 entries and the current index 1, entry 2 is read.
                if (history.getCurrentIndex() + 1 < history.getSize()) {
                    historyUrl = history.getItemAtIndex(history.getCurrentIndex() + 1).getUrl();
                }
                if (!historyUrl.isEmpty()) {
                    urlInput.setText(historyUrl);
                }
                webView.goForward();
            } else {
                Snackbar.make(urlInput, "Can not go forward", 1500).show();
            }
        }
        try {
            homeFragment.releasePlayer();
        } catch (Exception e) {
            // suppress error
        }
    }

    /**
     * true hides the top bar; false clears the URL text and shows the bar, which is the call used
     * by every tab-switching method here.
     */
    public void setTopBarVisible(boolean action) {
        if (action) {
            topBar.setVisibility(View.GONE);
        } else {
            urlInput.setText("");
            topBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SETTINGS_PIN_LOCK "0" opens settings directly. With the lock on, a logged-in user goes to
     * WindowPINActivity, either to configure a PIN when none is stored or to authenticate and then
     * continue to SettingsActivity; a logged-out user only gets a Login snackbar.
     */
    public void openSettings() {
        Intent settingsIntent;
        if (dataStore.getSystemValue("SETTINGS_PIN_LOCK").equals("0")) {
            settingsIntent = new Intent(this, SettingsActivity.class);
        } else {
            // pin lock is enabled
            if (isLoggedIn()) {
                if (dataStore.getSystemValue("PIN").equals("")) {
                    // set new pin
                    settingsIntent = new Intent(this, WindowPINActivity.class);
                    settingsIntent.putExtra("pin_action", "configure");
                } else {
                    // ask enter your old pin and then go there
                    settingsIntent = new Intent(this, WindowPINActivity.class);
                    settingsIntent.putExtra("pin_action", "authenticate");
                    settingsIntent.putExtra("post_activity", "SettingsActivity");
                }
            } else {
                // redirect to login section
                final Snackbar s = Snackbar.make(topBar, "Please login to gain access", 3000);
                if (dataStore.getSystemValue("Window_First_RUN").equals("0")) {
                    s.setAction("Login", view -> onSignInClicked(view));
                } else {
                    s.setAction("Login", view -> onWindowLoginClicked(view));
                }
                s.show();
                return;
            }
        }
        startActivity(settingsIntent);
    }

    public void openHistory() {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /**
     * Shares the app's store link followed by the viral_tag_2 text through the system chooser.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://play.google.com/store/apps/details?id=in.torririx.yagi";
        shareBody = shareBody + "\n\n" + getString(R.string.viral_tag_2);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share YAGI Browser"));
    }

    public void resetBottomMenu() {
        // The menu is cleared before inflateMenu() loads home_bottom_menu, so the items come only
        // from that resource.
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(R.menu.home_bottom_menu);
    }

    /**
     * Shares the page URL followed by the viral_tag text; a tab with no loaded page shares the app
     * link instead.
     */
    public void sharePage() {
        View currentView = currentTabFragment().getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null && webView.getUrl() != null && !webView.getUrl().equals("")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = webView.getUrl();
                shareBody = shareBody + "\n\n" + getString(R.string.viral_tag);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                try {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                shareApp();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For REQUEST_CODE it records the overlay permission as "yes" or "no" in preferences,
        // which is what showGhostModeDialog checks next time, and runs the b, c, a sequence with c
        // given the matching boolean.
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the overlay permission screen
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if overlay setting was enabled.
            if (Settings.canDrawOverlays(this)) {
                com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
                sharedPreference.b(MainActivity.this);
                sharedPreference.c(true);
                sharedPreference.a();
                prefsEditor.putString("overlay", "yes");
            } else {
                com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
                sharedPreference.b(MainActivity.this);
                sharedPreference.c(false);
                sharedPreference.a();
                prefsEditor.putString("overlay", "no");
            }
            prefsEditor.apply();
        }

    }

    @Override
    public void onBackPressed() {
        // For a tab with a web view this mirrors goBack. Without a web view, the activity finishes
        // unless the tab manager is current, in which case the home tab is shown. It also finishes
        // when the current fragment has no view.
        View currentView = currentTabFragment().getView();
        if (currentView != null) {
            webView = currentView.findViewById(R.id.webview);
            if (webView != null) {
                if (webView.canGoBack()) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    String historyUrl = "";
                    if (history.getCurrentIndex() > 0) {
                        historyUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                    }
                    if (!historyUrl.isEmpty()) {
                        urlInput.setText(historyUrl);
                    }
                    webView.goBack();
                } else {
                    AppUtils.logDebug("cant go back pressed");
                    showHomeTab();
                    getWindow().getDecorView().clearFocus();
                    InputMethodManager imm = (InputMethodManager) urlInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
                    updateUrlIcons(false);
                    updateTabBadge();
                }
            } else {
                // Both finish paths call super.onBackPressed() and then finish().
                if (!stateMap.get("current_tab").equals("tabmanager")) { // not in tab manager, so close
                    super.onBackPressed();
                    finish();
                    return;
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    showHomeTab();
                    getWindow().getDecorView().clearFocus();
                    InputMethodManager imm = (InputMethodManager) urlInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
                    updateUrlIcons(false);
                    updateTabBadge();
                }
            }
            try {
                homeFragment.releasePlayer();
            } catch (Exception e) {
                // suppress error
            }
        } else {
            AppUtils.logDebug("fragment view not found back pressed");
            super.onBackPressed();
            finish();
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views are bound first, then the database, stateMap, fragment
        // manager and preferences are created before initializeSession and the tab restore read
        // them. Listeners, the badge, the download receiver and the player come after that.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        bindViews();
        // Assigned before the URL bar listeners are set, since onUrlTouch passes instance to the
        // Ghost Mode dialog.
        instance = this;
        // Initialize Audience Network ads
        AudienceNetworkAds.initialize(this);
        dataStore = new YagiDatabaseHelper(this);
        stateMap = new HashMap<>();
        fragmentManager = getSupportFragmentManager();

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        overlayPermission = prefs.getString("overlay", null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the actual overlay grant is read and stored as "yes" or "no" before
            // initializeSession runs.
            checkOverlayPermission(MainActivity.this);
        }
        // check if session ran for first time or restored
        initializeSession();
        // Check for overlay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // do nothing
        } else {
            // Below API 23 there is no runtime overlay grant to check, so the b, c, a sequence
            // runs with true.
            com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
            sharedPreference.b(MainActivity.this);
            sharedPreference.c(true);
            sharedPreference.a();
        }

        // Loading the rating pref config
        RateThisApp.Config ratingConfig = new RateThisApp.Config(3, 8);
        // RateThisApp decides from its own stored counters whether the rating dialog appears on
        // this launch.
        ratingConfig.setTitle(R.string.rate_title);
        ratingConfig.setMessage(R.string.rate_message);
        RateThisApp.init(ratingConfig);
        RateThisApp.onCreate(MainActivity.this);
        RateThisApp.showRateDialogIfNeeded(MainActivity.this);

        // listen url entry
        urlInput.setOnEditorActionListener(new UrlEditorActionListener());

        // url focus change
        urlInput.setOnFocusChangeListener((view, hasFocus) -> onUrlFocusChanged(view, hasFocus));

        // url touch
        urlInput.setOnTouchListener((view, event) -> onUrlTouch(view, event));


        setupBottomNav();

        // getOrCreateBadge makes sure the tabs item has a badge, which is then held in tabBadge
        // for updateTabBadge and updateBadgeForMode.
        bottomNav.getOrCreateBadge(R.id.bottom_all_tabs);
        tabBadge = bottomNav.getBadge(R.id.bottom_all_tabs);
        if (tabBadge != null) {
            tabBadge.setBackgroundColor(Color.parseColor("#ff7811"));
        }

        Intent intent = getIntent();
        // A launch with a data URI restores saved tabs and then opens that URI in a new tab; a
        // plain launch only restores saved tabs.
        if (intent.getData() != null) {
            restoreTabsFromIntent(intent.getData().toString());
        } else {
            restoreTabs();
        }

        // start service
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // HistoryDataService is started 45 seconds after creation with the
                // "test.action.start" action.
                Intent intent = new Intent(MainActivity.this, HistoryDataService.class);
                intent.setAction("test.action.start");
                startService(intent);
            }
        }, 45000);  // 45 seconds delay

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        windowPushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushWindow();
            }
        });

        // This player is the one enableAds resumes in onResume until createAdManager replaces it.
        adManager = new SimpleExoPlayer.Builder(MainActivity.this).build();
    }

    @Override
    protected void onDestroy() {
        AppUtils.logDebug("active Ghost Mode destroyed");
        // Stops the onion proxy only if Ghost Mode was started during this activity's life.
        if (ghostTask != null) ghostTask.stopGhostMode();
        try {
            homeFragment.releasePlayer();
        } catch (Exception e) {
            // suppress error
        }
        running = false;
        super.onDestroy();
        // The download receiver is removed after super.onDestroy(), so completions arriving later
        // are no longer recorded.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Coordinates are stored as decimal strings; the reverse-geocoded address list, at most
        // one entry, is stored in its toString form, and geocoding failures leave LOCATION
        // unchanged.
        dataStore.updateSystemValue("LATITUDE", Double.toString(loc.getLatitude()));
        dataStore.updateSystemValue("LONGITUDE", Double.toString(loc.getLongitude()));
        try {
            Geocoder gcd = new Geocoder(MainActivity.this, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            dataStore.updateSystemValue("LOCATION", addresses.toString()); // set YAGI location
        } catch (Exception e) {
            // do nothing
        }
    }

    // onNewIntent is called while app already running
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A data URI opens in a new tab, and a TAB_TAG extra switches to that tab; the "hometab"
        // tag also hides the push button. When both are present the tagged tab is opened last, and
        // the badge is refreshed in all cases.
        Uri data = intent.getData();
        String tagName = intent.getStringExtra("TAB_TAG");
        if (tagName != null && tagName.equals("hometab")) {
            setPushButtonVisible(false);
        }
        if (data != null) {
            openUrlInNewTab(data.toString());
        }
        if (tagName != null) {
            openTab(tagName);
        }

        updateTabBadge();
    }

    @Override
    protected void onPause() {
        // Playback is paused whenever the activity leaves the foreground and resumed in onResume.
        super.onPause();
        AppUtils.logDebug("m paused");
        disableAds();
    }

    @Override
    public void onProviderDisabled(String type) {
    }

    @Override
    public void onProviderEnabled(String type) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the four results add up to 0
            // only when all four were granted; one denial gives -1 and shows the warning.
            case 123: {
                // Sum of all grant result must be 0
                if (grantResults.length <= 0 || grantResults[0] + grantResults[1] + grantResults[2] + grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permissions denied. You will not be able to download files or location based Ghost Mode will not work.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Resumes the player paused in onPause.
        super.onResume();
        AppUtils.logDebug("m resumed");
        enableAds();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug("m on stop");
    }

    /**
     * Adds a new HomeFragment under the "hometab" tag each time it is called and makes home the
     * current tab; the bundle passes stateMap to the fragment.
     */
    public void showHomeTab() {
        setTopBarVisible(false);
        setPushButtonVisible(false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("map", stateMap);
        stateMap.put("current_tab", "hometab");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.fragment_container, homeFragment, "hometab");
        // Uses commit(), unlike the tab methods that use commitAllowingStateLoss.
        fragmentTransaction.commit();
    }

    public void shareText(String textToShare) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = textToShare;
        shareBody = shareBody + "\n\n" + getString(R.string.viral_tag);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * With openNew false it adds the home fragment hidden, so home becomes current_tab while the
     * container still shows other content; with true it only shows the top bar.
     */
    public void showHomeTabSimple(boolean openNew) {
        setTopBarVisible(false);
        if (!openNew) {
            setPushButtonVisible(false);
            Bundle bundle = new Bundle();
            bundle.putSerializable("map", stateMap);
            stateMap.put("current_tab", "hometab");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            homeFragment = new HomeFragment();
            homeFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.fragment_container, homeFragment, "hometab");
            fragmentTransaction.hide(homeFragment);
            fragmentTransaction.commit();
        }
    }

    public void setPushButtonVisible(boolean status) {
        if (status) {
            windowPushButton.setVisibility(View.VISIBLE);
        } else {
            windowPushButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the existing home fragment instead of creating one: the menu is reset, the keyboard
     * hidden, every fragment hidden in its own transaction, and then home is shown and made
     * current. If no "hometab" fragment exists, only a log line is written.
     */
    public void showTabManagerHome() {
        setTopBarVisible(false);
        setPushButtonVisible(false);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("hometab");
        if (fragment != null) {
            bottomNav.getMenu().clear();
            bottomNav.inflateMenu(R.menu.home_bottom_menu);
            getWindow().getDecorView().clearFocus();
            InputMethodManager imm = (InputMethodManager) urlInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
            updateUrlIcons(false);
            // hide all fragments
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                Fragment f = getSupportFragmentManager().getFragments().get(i);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(f);
                transaction.commit();
            }
            stateMap.put("current_tab", "hometab");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commit();
        } else {
            AppUtils.logDebug("home not found");
        }
    }

    public void openSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * Called from onCreate on API 23 and later; it stores the overlay grant as "yes" or "no" for
     * showGhostModeDialog and passes the same boolean to c.
     */
    public void checkOverlayPermission(Context ctx) {
        if (Settings.canDrawOverlays(ctx)) {
            com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
            sharedPreference.b(MainActivity.this);
            sharedPreference.c(true);
            sharedPreference.a();
            prefsEditor.putString("overlay", "yes");
        } else {
            com.trillion.jason.b_2.b_3 sharedPreference = new com.trillion.jason.b_2.b_3();
            sharedPreference.b(MainActivity.this);
            sharedPreference.c(false);
            sharedPreference.a();
            prefsEditor.putString("overlay", "no");
        }
        prefsEditor.apply();
    }

    /**
     * Same lock flow as openSettings, keyed on TAB_MANAGER_PIN_LOCK, with TabManagerActivity as
     * the destination after PIN authentication.
     */
    public void openTabManager() {
        Intent tabManagerIntent;
        if (dataStore.getSystemValue("TAB_MANAGER_PIN_LOCK").equals("0")) {
            tabManagerIntent = new Intent(this, TabManagerActivity.class);
        } else {
            // pin lock is enabled
            if (isLoggedIn()) {
                if (dataStore.getSystemValue("PIN").equals("")) {
                    // set new pin
                    tabManagerIntent = new Intent(this, WindowPINActivity.class);
                    tabManagerIntent.putExtra("pin_action", "configure");
                } else {
                    // ask enter your old pin and then go there
                    tabManagerIntent = new Intent(this, WindowPINActivity.class);
                    tabManagerIntent.putExtra("pin_action", "authenticate");
                    tabManagerIntent.putExtra("post_activity", "TabManagerActivity");
                }
            } else {
                // redirect to login section
                final Snackbar s = Snackbar.make(topBar, "Please login to gain access", 3000);
                if (dataStore.getSystemValue("Window_First_RUN").equals("0")) {
                    s.setAction("Login", view -> onTabSignInClicked(view));
                } else {
                    s.setAction("Login", view -> onTabWindowLoginClicked(view));
                }
                s.show();
                return;
            }
        }
        startActivity(tabManagerIntent);
    }

    /**
     * Needs ghost_mode in stateMap, which initializeSession sets; before that, equals would be
     * called on null.
     */
    public boolean isGhostModeEnabled() {
        if (stateMap.get("ghost_mode").equals("enabled")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Brings an existing tab back: it hides every fragment, shows the one with this tag and makes
     * it current, then puts its recorded address in the URL bar. If the fragment or its views are
     * missing, the NullPointerException is caught and nothing more happens.
     */
    public void openTab(String currentTagName) {
        setTopBarVisible(false);
        resetBottomMenu();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTagName);
        try {
            if (currentTagName != null && !currentTagName.equals("hometab")) {
                setPushButtonVisible(true);
            }
            // hide all fragments
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                Fragment f = getSupportFragmentManager().getFragments().get(i);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(f);
                transaction.commit();
            }
            View currentView = fragment.getView();
            if (currentView != null) {
                NestedScrollWebView tabWebView = currentView.findViewById(R.id.webview);
                RecyclerView tabRecycler = currentView.findViewById(R.id.tab_home_recyleview);
                try {
                    tabRecycler.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    // do nothing
                }
                try {
                    tabWebView.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    // do nothing
                }
                stateMap.put("current_tab", currentTagName); // set current tab name here
                String url = stateMap.get(currentTagName + "_url");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(fragment);
                transaction.commit();
                if (url != null) {
                    String[] parts;
                    if (url.contains("file:///android_asset")) {
                        parts = url.split("(site_url=)");
                        url = parts[1];
                    }
                    urlInput.setText(url);
                    // A page is loaded only when stateMap holds no "<tag>_rendered" entry for the
                    // tab; otherwise the web view keeps the content it already has.
                    if (stateMap.get(currentTagName + "_rendered") == null) {
                        new PageLoader(MainActivity.this, tabWebView, url, stateMap);
                    }
                }
            }
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    /**
     * Logged in means a non-empty USERNAME and IS_LOGGED_IN equal to "1"; both must hold.
     */
    public boolean isLoggedIn() {
        if (!dataStore.getSystemValue("USERNAME").equals("") && dataStore.getSystemValue("IS_LOGGED_IN").equals("1")) {
            return true;
        }
        return false;
    }

    public void reapplyProxy() {
        try {
            if (webView != null) {
                // The proxy is cleared only on the last looked-up web view.
                ProxyManager.clearProxy(webView, "android.app.Application");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the keyboard's Done action only; any other action returns false so the system
     * handles it.
     */
    private class UrlEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Clear focus from the UrlInput and hide the keyboard
                urlInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Reset compound Drawables
                updateUrlIcons(false);
                // Load Url
                String url = v.getText().toString().trim();
                // Typing exactly the text of the yagi_advance string opens the advance screen
                // instead of loading it as an address.
                String advanceAction = getResources().getString(R.string.yagi_advance);
                if (advanceAction.equals(url)) {
                    AppUtils.logDebug(url + " launch advance settings");
                    openAdvance();
                } else {
                    loadUrl(url);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Starts the onion proxy off the main thread and reports its local SOCKS port. Any failure
     * returns "". onPostExecute records the result, and stopGhostMode shuts the client down from a
     * separate thread.
     */
    private class GhostModeTask extends AsyncTask<String, Integer, String> {
        private OnionProxyManager torClient;
        private long startTime;

        @Override
        protected String doInBackground(String... urls) {
            // "" is the failure marker that onPostExecute checks; it is returned when boot fails
            // or any exception is thrown.
            String port = "";
            ghostSessionId = UUID.randomUUID().toString();
            // The session record is created with status 1 before the start; it is later updated to
            // 1 with the start time, to 0 on failure, or to 9 when stopped.
            dataStore.insertGhostModeRecord(ghostSessionId, 1, "");
            torClient = new AndroidOnionProxyManager(getApplicationContext(), "torfiles");
            AppUtils.logDebug("Opps test ghost");
            try {
                // startWithRepeat returns false when the onion client could not be booted.
                boolean boot = torClient.startWithRepeat(240, 5);

                if (!boot) {
                    AppUtils.logDebug("Ghost Mode Couldn't start");
                    // a client that did not boot never becomes ready: the start has failed
                    return port;
                }

                // This polls every 90 ms until isRunning() is true. The loop has no time limit, so
                // after a boot the task ends only after isRunning() becomes true or an exception
                // leaves the try block.
                while (!torClient.isRunning()) { // Waiting.
                    Thread.sleep(90);
                }
                // The SOCKS port number on the IPv4 localhost interface is returned as a string.
                int socksPort = torClient.getIPv4LocalHostSocksPort();
                AppUtils.logDebug("Ghost mode port :" + socksPort);
                port = Integer.toString(socksPort);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.logDebug(String.valueOf(e));
            }
            return port;
        }

        /**
         * Stops the onion client on a new thread, marks the record as stopped (status 9) with the
         * elapsed time, and sets ghost_mode to disabled. It then posts a UI reset that removes the
         * URL bar icons and clears the web view proxy; a stop that throws, for example before
         * torClient was created, still posts the UI reset.
         */
        protected void stopGhostMode() {
            new Thread(new Runnable() {
                // This Handler is created when the Runnable object is built, on the thread calling
                // stopGhostMode (onDestroy runs on the main thread), so the posted UI reset runs
                // on that thread's looper rather than on the worker.
                Handler handler = new Handler();

                @Override
                public void run() {
                    // The worker thread gets its own Looper before the blocking stop() call, and
                    // then loops so the thread keeps running.
                    Looper.prepare();
                    try {
                        torClient.stop();
                        // Elapsed milliseconds since onPreExecute, narrowed to int.
                        int currentTimestamp = (int) (System.currentTimeMillis() - startTime);

                        dataStore.updateGhostModeRecord(ghostSessionId, currentTimestamp, 9);
                        stateMap.put("ghost_mode", "disabled");
                        prefsEditor.putString("ghost_mode", "disabled");
                        prefsEditor.putInt("ghost_mode_port", 0);
                        prefsEditor.apply();
                    } catch (Exception e) {
                        // do nothing
                    }
                    // now remove custom UI
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                urlInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            } else {
                                urlInput.setCompoundDrawables(null, null, null, null);
                            }

                            if (webView != null) {
                                ProxyManager.clearProxy(webView, "android.app.Application");
                            }
                        }
                    };
                    handler.post(myRunnable);
                    Looper.loop();
                }
            }).start();
        }

        @Override
        protected void onPreExecute() {
            AppUtils.logDebug("Enabling Ghost Mode");
            // The start time is taken on the main thread just before doInBackground, so every
            // recorded duration includes the whole boot.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(String port) {
            // A non-empty port is stored as an int in instant_ghost_mode_port and as a string in
            // GHOSTMODE_PORT, and GHOSTMODE_PIPE is set to "true". For example "9050" is stored in
            // both, and a 35000 ms start is logged as 35 seconds; a failed start only updates the
            // record to status 0 with its duration.
            if (port != null && !port.equals("")) {
                // parseInt needs a numeric port; doInBackground only ever returns a port number or
                // "".
                prefsEditor.putInt("instant_ghost_mode_port", Integer.parseInt(port));
                prefsEditor.apply();
                dataStore.updateSystemValue("GHOSTMODE_PORT", port);
                dataStore.updateSystemValue("GHOSTMODE_PIPE", "true");
                int currentTimestamp = (int) (System.currentTimeMillis() - startTime);
                // save in db
                dataStore.updateGhostModeRecord(ghostSessionId, currentTimestamp, 1);
                AppUtils.logDebug("Ghost mode initialized in " + (currentTimestamp / 1000) + " seconds on port " + port);
                try {
                    new GhostStartedTask(MainActivity.this.getApplicationContext()).execute();
                } catch (Exception e) {
                    // Do nothing
                }
            } else {
                int currentTimestamp = (int) (System.currentTimeMillis() - startTime);
                dataStore.updateGhostModeRecord(ghostSessionId, currentTimestamp, 0);
                AppUtils.logDebug("Oops! Ghost Mode initialization failed in " + (currentTimestamp / 1000) + " seconds");
            }
        }
    }
}
