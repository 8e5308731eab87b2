/*
 * Sets up and drives one NestedScrollWebView for a browsing session. The constructor reads stored
 * preferences and settings rows and decides whether WebView traffic goes through a proxy. After a
 * 500 ms delay, initialize() configures the view, installs the chrome client, a YagiWebViewClient
 * and a download listener, and loads the first address. YagiWebViewClient shares the pageLoaded
 * and redirecting flags, mode, settings, urlInput and progressBar with this class, and calls the
 * load*Page methods to replace a failed load with a bundled asset page. The proxy choice is
 * recorded in the GHOSTMODE_TYPE and GHOSTMODE_ENABLED settings rows so that later controllers can
 * see what is already set.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;
import com.tobiasrohloff.view.NestedScrollWebView;

import in.torririx.yagi.proxy.ProxyManager;
import in.torririx.yagi.utils.JsHtmlBridge;
import in.torririx.yagi.utils.YagiDatabaseHelper;

public class YagiWebController
{
    /**
     * Name of the SharedPreferences file the constructor reads ghost_mode, blaze_ghost_mode and
     * instant_ghost_mode_port from.
     */
    private String prefsName = "YAGI";

    //it is set to true after page loaded
    boolean pageLoaded = false;
    /**
     * Set by YagiWebViewClient when a link is overridden before the current page finished. The
     * next onPageFinished then skips its finish work once and clears the flag.
     */
    boolean redirecting = false;

    //Initial URL to load
    private String homeUrl;

    /**
     * A value of 1 selects the proxied route in the constructor and marks history rows as
     * incognito; any other value clears the proxy.
     */
    int mode = 0;

    //SharedPreferences
    private SharedPreferences prefs;
    /**
     * Read with a null default. The mode 1 branch calls ghostMode.equals, so the preference must
     * be stored before a mode 1 controller is built.
     */
    private String ghostMode;
    /**
     * Set only in the constructor, and only ever to "1". It is passed as the gm query parameter of
     * the start and offline pages.
     */
    private String gmFlag;
    private int proxyPort = 0;
    /**
     * YagiWebViewClient compares this with "enabled" on every HTTP auth request, so it must be
     * stored before such a request arrives.
     */
    String blazeGhostMode;

    Context context;
    NestedScrollWebView webView;
    EditText urlInput;
    ProgressBar progressBar;
    /**
     * Key/value store for the GHOSTMODE_*, BLAZE_* and USER_AGENT rows and for history;
     * YagiWebViewClient reads and writes it too.
     */
    YagiDatabaseHelper settings;
    private FrameLayout fullscreenContainer;
    private AppBarLayout appBar;
    //keeps the HTML of each loaded page; YagiWebViewClient reads it from the page
    JsHtmlBridge htmlBridge;

    /**
     * ctx must be the Activity whose layout holds url_input, progressbar, fullscreen and topbar,
     * because all four are looked up there and later casts assume an Activity. The address bar
     * shows url as given, while homeUrl gets a scheme added by AppUtils.addHttpIfMissing.
     */
    public YagiWebController(Context ctx, NestedScrollWebView web, String url, int mode)
    {
        //initialize
        context = ctx;
        settings = new YagiDatabaseHelper(context);
        webView = web;
        homeUrl = AppUtils.addHttpIfMissing(url);
        this.mode = mode;
        urlInput = (EditText) ((Activity) context).findViewById(R.id.url_input);
        progressBar = (ProgressBar) ((Activity) context).findViewById(R.id.progressbar);
        fullscreenContainer = (FrameLayout) ((Activity)context).findViewById(R.id.fullscreen);
        appBar = (AppBarLayout)  ((Activity)context).findViewById(R.id.topbar);

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        ghostMode = prefs.getString("ghost_mode", null);
        blazeGhostMode = prefs.getString("blaze_ghost_mode", null);
        proxyPort = prefs.getInt("instant_ghost_mode_port", 0);

        //Store URLs in edit text
        urlInput.setText(url);

        gmFlag = "1";
        // Proxy choice for mode 1. If GHOSTMODE_ENABLED is "false" and no type is recorded, BLAZE
        // is used when GHOSTMODE_PORT is "0" and a BLAZE_URL exists. Otherwise the local INSTANT
        // proxy is used when the pipe is "true", the port row is not "0" and IS_PAGE_LOADING is
        // "false". A recorded BLAZE or INSTANT type switches to INSTANT under those same three
        // conditions. If GHOSTMODE_ENABLED is already "true", the INSTANT proxy is applied again
        // under those conditions.
        if (mode == 1)
        {
            //if work in ghost mode
            AppUtils.logDebug("m mode " + settings.getSystemValue("GHOSTMODE_TYPE"));
            if (ghostMode.equals("enabled") && settings.getSystemValue("GHOSTMODE_ENABLED").equals("false"))
            {
                if (settings.getSystemValue("GHOSTMODE_TYPE").equals(""))
                {
                    // With GHOSTMODE_PORT at "0" only the BLAZE route is tried here; the INSTANT
                    // branch below also requires a non-zero port.
                    if (settings.getSystemValue("GHOSTMODE_PORT").equals("0"))
                    {
                        if (!settings.getSystemValue("BLAZE_URL").equals(""))
                        {
                            AppUtils.logDebug("Connecting through Blaze 1");
                            settings.updateSystemValue("GHOSTMODE_TYPE", "BLAZE");
                            settings.updateSystemValue("GHOSTMODE_ENABLED", "true");
                            // BLAZE_PORT must hold a decimal integer, since Integer.parseInt
                            // throws NumberFormatException on anything else, including an empty
                            // row.
                            ProxyManager.setProxy(this.webView, settings.getSystemValue("BLAZE_URL"), Integer.parseInt(settings.getSystemValue("BLAZE_PORT")),"android.app.Application");
                        }
                        else
                        {
                            AppUtils.logDebug("Blaze url not found");
                        }
                    }
                    else if (settings.getSystemValue("GHOSTMODE_PIPE").equals("true") && !settings.getSystemValue("GHOSTMODE_PORT").equals("0") && settings.getSystemValue("IS_PAGE_LOADING").equals("false"))
                    {
                        AppUtils.logDebug("Blaze discarded and GM route enabled 1");
                        //disable blaze and use GM
                        ProxyManager.clearProxy(this.webView,"android.app.Application");
                        settings.updateSystemValue("GHOSTMODE_TYPE", "INSTANT");
                        settings.updateSystemValue("GHOSTMODE_ENABLED", "true");
                        ProxyManager.setProxy(this.webView,"127.0.0.1",proxyPort,"android.app.Application");
                    }
                }
                else
                {
                    if (settings.getSystemValue("GHOSTMODE_TYPE").equals("BLAZE"))
                    {
                        if (settings.getSystemValue("GHOSTMODE_PIPE").equals("true") && !settings.getSystemValue("GHOSTMODE_PORT").equals("0") && settings.getSystemValue("IS_PAGE_LOADING").equals("false"))
                        {
                            AppUtils.logDebug("Blaze discarded and GM route enabled 2");
                            //disable blaze and use GM
                            ProxyManager.clearProxy(this.webView,"android.app.Application");
                            settings.updateSystemValue("GHOSTMODE_TYPE", "INSTANT");
                            settings.updateSystemValue("GHOSTMODE_ENABLED", "true");
                            ProxyManager.setProxy(this.webView,"127.0.0.1",proxyPort,"android.app.Application");
                        }
                    }
                    else
                    {
                        if (settings.getSystemValue("GHOSTMODE_TYPE").equals("INSTANT"))
                        {
                            if (settings.getSystemValue("GHOSTMODE_PIPE").equals("true") && !settings.getSystemValue("GHOSTMODE_PORT").equals("0") && settings.getSystemValue("IS_PAGE_LOADING").equals("false"))
                            {
                                AppUtils.logDebug("Blaze discarded and GM route enabled 3");
                                //Its still in GM
                                ProxyManager.clearProxy(this.webView,"android.app.Application");
                                settings.updateSystemValue("GHOSTMODE_TYPE", "INSTANT");
                                settings.updateSystemValue("GHOSTMODE_ENABLED", "true");
                                ProxyManager.setProxy(this.webView,"127.0.0.1",proxyPort,"android.app.Application");
                            }
                        }
                    }
                }
            }
            else
            {
                // Already enabled: each new mode 1 controller sets the INSTANT proxy again while
                // the three conditions hold, and otherwise leaves the existing proxy as it is.
                if (ghostMode.equals("enabled") && settings.getSystemValue("GHOSTMODE_ENABLED").equals("true"))
                {
                    //it is already connected
                    //keeping connected
                    if (settings.getSystemValue("GHOSTMODE_PIPE").equals("true") && !settings.getSystemValue("GHOSTMODE_PORT").equals("0") && settings.getSystemValue("IS_PAGE_LOADING").equals("false"))
                    {
                        if (settings.getSystemValue("GHOSTMODE_TYPE").equals("INSTANT") && !settings.getSystemValue("GHOSTMODE_TYPE").equals("INSTANT"))
                        {
                            AppUtils.logDebug("Unknown Mode so keep last mode");
                            //keep last enabled type
                        }
                        else
                        {
                            //enable gm again
                            AppUtils.logDebug("Blaze discarded and GM route enabled 4");
                            //Its still in GM
                            ProxyManager.clearProxy(this.webView,"android.app.Application");
                            settings.updateSystemValue("GHOSTMODE_TYPE", "INSTANT");
                            settings.updateSystemValue("GHOSTMODE_ENABLED", "true");
                            ProxyManager.setProxy(this.webView,"127.0.0.1",proxyPort,"android.app.Application");
                        }
                    }
                }
                else
                {
                    AppUtils.logDebug("Type not defined");
                    // type not defined so do nothing
                }
            }
        }
        else
        {
            //if work in normal mode
            ProxyManager.clearProxy(webView,"android.app.Application");
        }

        //Bind events
        //init after delay of 0.5 sec
        final Handler handler = new Handler();
        // Posted to the Handler of the thread that built this controller. Until it runs, webView
        // has no clients, settings or page, and htmlBridge is still null.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initialize();
            }
        }, 500);
    }


    /**
     * Loads the bundled 2.html asset, with the target in site_url and gmFlag in gm.
     * YagiWebViewClient uses it for onion addresses, unresolved hosts and links handed to other
     * apps. The url is concatenated into the query without encoding.
     */
    final void loadStartPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/2.html?site_url=" + url + "&gm=" + gmFlag);
        }
    }


    /**
     * Like loadStartPage but loads 2_internet.html; YagiWebViewClient uses it for
     * net::ERR_INTERNET_DISCONNECTED.
     */
    final void loadOfflinePage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/2_internet.html?site_url=" + url + "&gm=" + gmFlag);
        }
    }

    /**
     * This and the other error pages pass only site_url and no gm flag, and each does nothing
     * while webView is null. YagiWebViewClient.onReceivedError picks which one to load from the
     * error code.
     */
    final void loadBlockedPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/5.html?site_url=" + url);
        }
    }

    final void loadTimeoutPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/7.html?site_url=" + url);
        }
    }

    final void loadUnreachablePage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/9.html?site_url=" + url);
        }
    }

    final void loadRefusedPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/8.html?site_url=" + url);
        }
    }

    final void loadResetPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/10.html?site_url=" + url);
        }
    }


    /**
     * Called once from initialize, before YagiWebViewClient is installed, so htmlBridge already
     * exists by the time any onPageFinished reads it. The user agent is set first so that every
     * later load carries it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(){

        applyUserAgent();
        WebSettings webSettings = this.webView.getSettings();

        //Enable JavaScript and the HTML source bridge, which is not exposed to the pages
        webSettings.setJavaScriptEnabled(true);
        htmlBridge = new JsHtmlBridge(context, "window");

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTPS pages may not load plain-HTTP subresources; older
            // releases keep WebView's default.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Because the agent is reset before it is read, calling this again rebuilds the same string
     * instead of appending user_agent a second time. The final string is also saved in the
     * USER_AGENT settings row.
     */
    private void applyUserAgent()
    {
        //Reset to the default user agent, strip WebView markers and append the app's agent
        webView.getSettings().setUserAgentString("");
        // Only a Version/ token followed by whitespace is removed, together with that whitespace.
        // For example, "(Linux; Android X; wv) AppleWebKit/Y (KHTML, like Gecko) Version/Z
        // Chrome/W" becomes "(Linux; Android X) AppleWebKit/Y (KHTML, like Gecko) Chrome/W", and
        // then a space and R.string.user_agent are appended.
        String ua = webView.getSettings().getUserAgentString().replace("; wv", "").replaceAll("Version/[a-zA-Z0-9.]+\\s", "") + " " + context.getResources().getString(R.string.user_agent);
        webView.getSettings().setUserAgentString(ua);
        settings.updateSystemValue("USER_AGENT", ua);
    }

    /**
     * Undoes the FLAG_FULLSCREEN added in onShowCustomView once page content leaves fullscreen.
     */
    private void showStatusBar()
    {
        ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        ((Activity)context).getWindow().clearFlags(
                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    /**
     * Used by YagiWebViewClient for ERROR_CONNECT.
     */
    final void loadFailedPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/6.html?site_url=" + url);
        }
    }
    /**
     * Used for ERROR_UNKNOWN and for net::ERR_SOCKS_CONNECTION_FAILED.
     */
    final void loadGenericErrorPage(String url)
    {
        if(webView != null){
            webView.loadUrl("file:///android_asset/1.html?site_url=" + url);
        }
    }

    /**
     * Scheduled by the constructor. The order matters: configureWebView creates htmlBridge and the
     * user agent, then the clients are installed, and only then is the first URL loaded, so the
     * first page already goes through YagiWebViewClient.
     */
    @SuppressWarnings("deprecation")
    public void initialize()
    {
        configureWebView();

        // Set Webview chrome client
        webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks every console message as handled, so none are passed on to
                // the default handling.
                return true;
            }

            @Override
            public void onHideCustomView()
            {
                // Reverses onShowCustomView step by step: the status bar comes back, the screen
                // may sleep again, orientation follows the sensor, and the app bar and WebView
                // return in place of the fullscreen container.
                super.onHideCustomView();
                showStatusBar();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // Removing the custom view leaves the container empty, so the next
                // onShowCustomView adds a single fresh view.
                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
                appBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // Used when page content such as video goes fullscreen. The view WebView hands
                // over is shown in the fullscreen container, in landscape with the screen kept on,
                // while the app bar and WebView are hidden.
                super.onShowCustomView(view, callback);

                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((Activity) context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                appBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view);

            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // update the progress bar
                progressBar.setVisibility(View.VISIBLE);
                // WebView reports progress from 0 to 100. The bar is made visible on every update
                // and hidden at 100, so it reappears for each new load; onPageFinished also hides
                // it.
                if (progress < 100) {
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);

            }
        });

        // Set Webview Client
        webView.setWebViewClient(new YagiWebViewClient(this));

        //For download request client
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                if (!URLUtil.isNetworkUrl(url))
                {
                    //DownloadManager fetches only http and https addresses, not a page's blob or data link
                    Toast.makeText(context, "This file can't be downloaded.", Toast.LENGTH_LONG).show();
                } else if (AppUtils.checkStoragePermission(context))
                {
                    // The page's cookies for this URL and the user agent WebView passes in are
                    // copied into the request, so the download is sent with the same session as
                    // the page.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // The same guessed file name is used both as the notification title and as the
                    // file name in the public Downloads directory.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue hands the transfer to the system DownloadManager; progress and
                    // completion then appear in its notification, not in this app.
                    dm.enqueue(request);
                    Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(context, "File storage permission is required.", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Load webview
        if(AppUtils.isNotOnionUrl(homeUrl)){
            //Load default address which user provided
            webView.loadUrl(homeUrl);
        }else{
            // Onion addresses are not loaded directly; they go to the bundled start page with the
            // address in site_url.
            loadStartPage(homeUrl);
        }
    }



}
