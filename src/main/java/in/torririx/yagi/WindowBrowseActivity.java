/*
 * Hosts a single window's page in a WebView, taking the page address, window hash and ghost-mode
 * flag from the launching intent and handing them to YagiWebController in onCreate. The options
 * menu drives sharing, copying, reloading and pushing of the address shown in urlInput. A push
 * goes pushWindow, then showPushDialog, then sendPushRequest, which posts to the server and
 * records a success in the local database. Switching mode restarts the activity with the same url
 * and hash and the other flag value, and onPrepareOptionsMenu offers only the switch that applies.
 * Leaving through backToWindows clears cookies on Lollipop and later and opens WindowActivity.
 */
package in.torririx.yagi;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.snackbar.Snackbar;
import com.tobiasrohloff.view.NestedScrollWebView;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowBrowseActivity extends AppCompatActivity {
    /**
     * Address from the launching intent, set only in onCreate; both reload-in-mode methods reuse
     * it, so a mode switch restarts on this first page rather than the one currently shown.
     */
    private String url;
    /**
     * Hash from the launching intent; shareWindow builds its share link from it and skips sharing
     * when it is empty.
     */
    private String windowHash;
    private Menu menu;
    private NestedScrollWebView webView;
    public Toolbar toolbar;
    /**
     * Read from the static MainActivity.instance in onCreate; shareWindowLink and sendPushRequest
     * call methods on it.
     */
    private MainActivity mainActivity;
    /**
     * Address bar; reloading, copying, sharing and pushing all read the page address from its
     * text, and onBackPressed writes the previous history entry into it.
     */
    private EditText urlInput;
    /**
     * These three are filled by contextMenuHandler from a message's data bundle.
     */
    private String currentUrl;
    private String currentTitle;
    private String currentSrc;
    /**
     * Set from the "ghostmode" extra, defaulting to 0; 1 switches the menu to the normal-mode
     * reload and makes pushes carry ghost_mode 1.
     */
    private int ghostMode = 0;

    private YagiDatabaseHelper prefs;

    /**
     * Reads url, title and src strings from the message's bundle; when url is the empty literal,
     * src becomes the current address instead.
     */
    private Handler contextMenuHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            currentUrl = (String) msg.getData().get("url");
            currentTitle = (String) msg.getData().get("title");
            currentSrc = (String) msg.getData().get("src");
            if (currentUrl == "")
            {
               currentUrl = currentSrc;
            }

        }
    };

    /**
     * Inflates the window anchor menu and wires its first two items by position: item 0 copies the
     * link from result.getExtra(), item 1 shares it. Both listeners return false, so the menu's
     * normal item handling still runs after them.
     */
    private void buildAnchorContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        menu.setHeaderIcon(R.mipmap.logo);
        menu.setHeaderTitle(getString(R.string.menu_header));

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.anchor_contextmenu_window, menu);

        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String url = result.getExtra();
                //Copy to clipboard
                copyToClipboard(url);
                return false;
            }
        });

        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String url = result.getExtra();
                // The shared text is the link, two line breaks, then the viral_tag string.
                url += "\n\n" + getString(R.string.viral_tag);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));

                return false;
            }
        });

    }

    /**
     * Uses the legacy text clipboard below Honeycomb and a plain-text ClipData from Honeycomb on,
     * then confirms with a four-second snackbar anchored on the toolbar.
     */
    private void copyToClipboard(String texttoCopy) {
        // Gets a handle to the clipboard service.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(texttoCopy);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied to clipboard", texttoCopy);
            clipboard.setPrimaryClip(clip);
        }

        Snackbar.make(toolbar, "Copied to clipboard", 4000).show();
    }

    private void buildImageContextMenu(WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {

    }

    private void buildEditTextContextMenu(WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {

    }

    private void resetWindow() {
    }

    private void showGhostModeEnabled() {
        Snackbar.make(toolbar, "Ghost Mode is enabled", 3000).show();
    }

    /**
     * Copies the address bar's text, not the WebView's own URL, under the clip label "Source
     * Text".
     */
    private void copySourceText() {
        String text = urlInput.getText().toString();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Source Text", text);
        clipboard.setPrimaryClip(clip);
        Snackbar.make(toolbar, getString(R.string.copy_link_message), 3000).show();
    }

    /**
     * The buttons get null listeners at build time and real ones in onShow, because getButton
     * returns them only once the dialog is shown. A listener set directly on the button keeps a
     * Push tap from dismissing the dialog, so it stays open with its progress bar while the
     * request runs.
     */
    private void showPushDialog(final String pageUrl, final int ghostMode) {
        // get dialog_window_push.xml view
        LayoutInflater inflater = LayoutInflater.from(this);
        final View pushWindowView = inflater.inflate(R.layout.dialog_window_push, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(pushWindowView);

        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Push", null);



        final EditText title = pushWindowView.findViewById(R.id.window_title);
        TextView url = pushWindowView.findViewById(R.id.window_url);
        final ProgressBar progressBar = pushWindowView.findViewById(R.id.window_progressbar);

        url.setText("URL: " + pageUrl);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Outside taps and the back key no longer close the dialog; only Cancel or a successful
        // push dismisses it.
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button pushButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                pushButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        progressBar.setVisibility(View.VISIBLE);

                        String customTitle = "";
                        AppUtils.logDebug(title.getText().toString());

                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(title.getWindowToken(), 0);

                        try {
                            // The title is form-encoded, then each plus becomes %20, so "My page"
                            // is sent as "My%20page"; if encoding throws, the empty title is sent.
                            customTitle = URLEncoder.encode(title.getText().toString(), "UTF-8").replace("+", "%20");
                        } catch (Exception e) {

                        }
                            // The dialog is passed along so the response handlers can dismiss it
                            // or hide its progress bar.
                            sendPushRequest(pageUrl, customTitle, ghostMode, alertDialog);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                        alertDialog.dismiss();
                    }
                });
            }
        });
        // show it
        alertDialog.show();
    }

    /**
     * Restarts this activity with the same url and hash and ghostmode 1; the new instance shows
     * the mode snackbar and picks its menu in its own onCreate and onPrepareOptionsMenu.
     */
    private void reloadInGhostMode() {
        AppUtils.logDebug("m reloading in ghost mode");
        Intent windowBrowseActivityIntent = new Intent(this, WindowBrowseActivity.class);
        windowBrowseActivityIntent.putExtra("url", url);
        windowBrowseActivityIntent.putExtra("windowhash", windowHash);
        windowBrowseActivityIntent.putExtra("ghostmode", 1);
        finish();
        startActivity(windowBrowseActivityIntent);
    }

    /**
     * Same restart as reloadInGhostMode, with ghostmode 0.
     */
    private void reloadInNormalMode() {
        AppUtils.logDebug("m reloading in normal mode");
        Intent windowBrowseActivityIntent = new Intent(this, WindowBrowseActivity.class);
        windowBrowseActivityIntent.putExtra("url", url);
        windowBrowseActivityIntent.putExtra("windowhash", windowHash);
        windowBrowseActivityIntent.putExtra("ghostmode", 0);
        finish();
        startActivity(windowBrowseActivityIntent);
    }

    /**
     * Loads the address bar's page again (the site, when an error page is shown), and does
     * nothing if the WebView is absent.
     */
    private void reloadPage() {
        if(webView != null) {
            String url = this.urlInput.getText().toString();
            // For an address ending in site_url=S&gm=0, index 1 of the split is S&gm=0 and the
            // replace leaves just S.
            if (url.contains("file:///android_asset")) {
                url = url.split("(site_url=)")[1];
                url = url.replace("&gm=0", "");
            }
            webView.loadUrl(url);
        }
    }

    /**
     * Hands the address bar text to MainActivity.shareText.
     */
    private void shareWindowLink() {
        String url = this.urlInput.getText().toString();
        mainActivity.shareText(url);
    }

    /**
     * Shares a link built from the window hash through a chooser; nothing happens when the hash is
     * empty, and any exception, a null hash included, is swallowed.
     */
    private void shareWindow() {
		try {
			if(!this.windowHash.equals("")) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://windowshare.example/w/" + this.windowHash);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Share YAGI Window"));
			}
		} catch(Exception e) {
			
		}
        
    }

    /**
     * Checks in order a stored USERNAME plus IS_LOGGED_IN equal to "1", an address that is not a
     * window share link, and AppUtils.isValidUrl; each failed check shows its own snackbar. When
     * prefs.hasRecentWindowPush(pageUrl, 120) is true, a Re-push action is offered instead of
     * opening the dialog at once.
     */
    public void pushWindow() {
        final String pageUrl = this.urlInput.getText().toString();
        if(!prefs.getSystemValue("USERNAME").equals("") && prefs.getSystemValue("IS_LOGGED_IN").equals("1")) {
            if (pageUrl.contains("windowshare.example/w/")) {
                Snackbar.make(toolbar, "Window can't push itself", 3000).show();
            } else {
                if (AppUtils.isValidUrl(pageUrl)) {
                    AppUtils.logDebug("hello m push button: " + pageUrl);
                    // Only a ghostMode of exactly 1 is pushed as 1; any other value pushes as 0.
                    int ghostModeInt = 0;
                    if (ghostMode == 1) {
                        ghostModeInt = 1;
                    }

                    if(prefs.hasRecentWindowPush(pageUrl, 120) == false) {
                        showPushDialog(pageUrl, ghostModeInt);
                    } else {
                        // A final copy so the anonymous Re-push listener can capture it.
                        final int ghostModeArg = ghostModeInt;
                        Snackbar snackbar = Snackbar.make(toolbar, "Window pushed few moments ago", 3000).setAction("Re-push", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logDebug("repush window");
                                showPushDialog(pageUrl, ghostModeArg);
                            }
                        });

                        snackbar.show();
                    }
                } else {
                    Snackbar.make(toolbar, "Window can't find any website to push", 3000).show();
                }
            }
        } else {
            Snackbar.make(toolbar, "Please login to push Window", 3000).show();
        }
    }

    /**
     * POSTs the push to personalizewindow. A success dismisses the dialog and records the push
     * locally. A failure status, a parse error or a network error leaves the dialog open for
     * another try, with its progress bar hidden, and says the push failed.
     */
    public void sendPushRequest(final String windowUrl, final String windowTitle, final int ghost, final AlertDialog dialog) {
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        // Posts to the personalizewindow endpoint under AppUtils.baseUrl.
        String url = AppUtils.baseUrl + "personalizewindow";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(response);
                    JSONObject jsnobject = null;
                    // The reply must be a JSON array whose first element carries "status".
                    // Anything else throws JSONException and counts as a failed push.
                    jsnobject = (JSONObject) jsonArray.get(0);
                    AppUtils.logDebug(response);
                    if(jsnobject.getString("status").equals("yes")) {
                        dialog.dismiss();
                        Snackbar.make(toolbar, "Window pushed successfully", 3000).show();
                        // The local push record is written only after the server answers yes.
                        prefs.insertWindowPush(windowUrl, windowTitle, ghost);
                    } else {
                        dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                        Snackbar.make(toolbar, "Oops! Failed to push Window", 3000).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                    Snackbar.make(toolbar, "Oops! Failed to push Window", 3000).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.findViewById(R.id.window_progressbar).setVisibility(View.GONE);
                Snackbar.make(toolbar, "Oops! Failed to push Window", 3000).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", prefs.getSystemValue("USER_AGENT"));
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action", "push_window");
                params.put("window_url", windowUrl);
                params.put("window_title", windowTitle);
                params.put("ghost_mode", String.valueOf(ghost));

                if(mainActivity.isLoggedIn()) {
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }
                return params;
            }
        };
        // Ten-second timeout and no retries: retry rethrows the error at once, so the first
        // failure goes straight to the error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
        requestQueue.add(stringRequest);
    }

    public void backToWindows()
    {
        // Cookie clearing uses calls added in Lollipop, so older devices keep their cookies; flush
        // persists the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            AppUtils.logDebug("cookies removed");
        }
        Intent windowActivityIntent = new Intent(WindowBrowseActivity.this, WindowActivity.class);
        startActivity(windowActivityIntent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Steps back in WebView history when possible, first writing the previous entry's URL into
        // the address bar; with no history it leaves through backToWindows.
        if (webView != null && webView.canGoBack()) {
            String previousUrl;
            WebBackForwardList history = webView.copyBackForwardList();
            // At index 0 there is no earlier entry, and the empty string leaves the address bar
            // unchanged.
            if (history.getCurrentIndex() > 0)
                previousUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
            else
                previousUrl = "";


            if (!previousUrl.isEmpty())
                urlInput.setText(previousUrl);


            webView.goBack();
        } else {
            backToWindows();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window_browse);

        mainActivity = MainActivity.instance;
        prefs = new YagiDatabaseHelper(this);
        toolbar = findViewById(R.id.window_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // Get Web view
        webView = findViewById(R.id.window_browse_webview);
        urlInput = findViewById(R.id.url_input);

        // toolbar
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // requireNonNull throws if setSupportActionBar left no action bar; otherwise the title is
        // hidden from the toolbar.
        Objects.requireNonNull(supportActionBar).setDisplayShowTitleEnabled(false);

        // Toolbar click
        // On click listener
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWindows();
            }
        });

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        windowHash = intent.getStringExtra("windowhash");
        // Missing extras leave url and windowHash null and ghostMode 0.
        ghostMode = intent.getIntExtra("ghostmode", 0);

        HashMap<String, String> wbOptions = new HashMap<>();
        // The controller gets the WebView, starting url and ghost flag; the activity keeps no
        // reference to it.
        YagiWebController webController = new YagiWebController(this, webView, url, ghostMode);

        if (ghostMode == 1) {
            Snackbar.make(toolbar, "Accessing in Ghost Mode", 4000).show();
        } else {
            Snackbar.make(toolbar, "Accessing in Normal Mode", 4000).show();
        }

        // Lets long-presses on the WebView reach onCreateContextMenu.
        registerForContextMenu(webView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, v, contextMenuInfo);
        // The hit type picks the builder: anchors get the copy and share menu, email hits go to
        // buildImageContextMenu and phone hits to buildEditTextContextMenu; other types add
        // nothing here.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            buildAnchorContextMenu(result, menu, v, contextMenuInfo);
        }
        else if(result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
            buildImageContextMenu(result, menu, v, contextMenuInfo);
        }
        else if(result.getType() == WebView.HitTestResult.PHONE_TYPE) {
            buildEditTextContextMenu(result, menu, v, contextMenuInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.window_browse_menu, menu);

        this.menu = menu;
        return true;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        resetWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share_window:
                shareWindow();
                return true;
            case R.id.share_window_link:
                shareWindowLink();
                return true;
            case R.id.refresh_window:
                reloadPage();
                return true;
            case R.id.copy_window_link:
                copySourceText();
                return true;
            case R.id.push_window_link:
                pushWindow();
                break;
            case R.id.ghostmode_window:
                // Show ghost mode
                showGhostModeEnabled();
                break;
            case R.id.reload_window_normal_mode:
                // reload in normal mode
                reloadInNormalMode();
                break;
            case R.id.reload_window_ghost_mode:
                // reload in ghost mode
                reloadInGhostMode();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In ghost mode it shows the ghost-mode notice and the normal-mode reload and hides the
        // ghost-mode reload; otherwise the reverse, so only the switch to the other mode is
        // offered.
        if(this.ghostMode == 1) {
            // Offer reloading in normal mode
            menu.findItem(R.id.ghostmode_window).setVisible(true);
            menu.findItem(R.id.reload_window_normal_mode).setVisible(true);
            menu.findItem(R.id.reload_window_ghost_mode).setVisible(false);
        } else {
            menu.findItem(R.id.ghostmode_window).setVisible(false);
            menu.findItem(R.id.reload_window_normal_mode).setVisible(false);
            menu.findItem(R.id.reload_window_ghost_mode).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
