/*
 * Reacts to WebView page events for one YagiWebController. It records history, tracks the
 * controller's pageLoaded and redirecting flags across redirects, and sends each finished page's
 * HTML to the controller's htmlBridge. It swaps failed main-page loads for bundled error pages and
 * asks the user to decide on HTTP auth and SSL errors. Clicked links are routed into the WebView,
 * to other apps, or to the start page for onion addresses. The auth prompt is built here, while
 * its buttons and dismissal are handled by the Auth* listeners, which reach back through
 * controller for the Activity context and the handler.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONTokener;

import java.net.URISyntaxException;

class YagiWebViewClient extends WebViewClient {

    /**
     * Also read by the auth listeners, which cast controller.context to Activity, so the
     * controller must be built with an Activity.
     */
    final YagiWebController controller;

    YagiWebViewClient(YagiWebController ctrl) {
        controller = ctrl;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }



    /**
     * On Marshmallow and later, history is written here, when the new page first becomes visible.
     * onPageFinished writes history only below Marshmallow, so the two never both record the same
     * load.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String favIcon = "";
            if(view.getFavicon() != null && !view.getFavicon().equals("")){
                favIcon = AppUtils.bitmapToBase64(view.getFavicon());
            }
            // The row's incognito value is 1 when the controller is in mode 1 and 0 otherwise; the
            // other literal arguments are passed unchanged.
            int isIncognitoMode = controller.mode == 1 ? 1 : 0;
            controller.settings.insertHistory(view.getTitle(), view.getUrl(), favIcon, 1, isIncognitoMode, 1, "");
        }
    }


    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // pageLoaded becomes true only when no redirect is pending.
        if(!controller.redirecting
        ){
            controller.pageLoaded = true;
        }

        // If a redirect was flagged, this call only clears it, and the finish work (hiding the
        // progress bar, history below Marshmallow, HTML capture) waits for the next finish. For
        // example, a link overridden before the first page finished sets redirecting; the next
        // onPageFinished clears it, and the following one sets pageLoaded and captures the HTML.
        if(controller.pageLoaded && !controller.redirecting){

            controller.progressBar.setVisibility(View.GONE);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                //****************
                //INSERT HISTORY
                //****************
                String favIcon = "";

                if(view.getFavicon() != null && !view.getFavicon().equals("")){
                    favIcon = AppUtils.bitmapToBase64(view.getFavicon());
                }
                int isIncognitoMode = controller.mode == 1 ? 1 : 0;
                controller.settings.insertHistory(view.getTitle(), view.getUrl(), favIcon, 1, isIncognitoMode, 1, "");
            }

            //Read the page's HTML and hand it to the controller's HTML bridge; the page itself
            //gets no native object to call
            controller.webView.evaluateJavascript("'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // the script's result comes back as a JSON value, here a string
                            try {
                                // A JavaScript string comes back JSON-quoted with escaped inner
                                // quotes, and nextValue turns it back into plain text. A script
                                // result of null becomes JSONObject.NULL, which the instanceof
                                // check drops.
                                Object html = new JSONTokener(value).nextValue();
                                if (html instanceof String) {
                                    controller.htmlBridge.sourceHTML((String) html);
                                }
                            } catch (JSONException e) {
                                // no HTML came back: nothing is kept
                            }
                        }
                    });
        }else{
            controller.redirecting = false;
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Page started loading
        super.onPageStarted(view, url, favicon);
        // Every new load clears pageLoaded, so shouldOverrideUrlLoading treats overrides made
        // before the next finish as redirects.
        controller.pageLoaded = false;

    }

    /**
     * Serves both the legacy callback and the Marshmallow overload below. Three WebView net::
     * descriptions are matched first as text. Everything else is decided by errorCode, and only
     * when failingUrl equals the view's original URL, so that a failed subresource does not
     * replace the page.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {

        AppUtils.logDebug(description + " " + Integer.toString(errorCode) + " " + Boolean.toString(controller.redirecting));
        if(description.equals("net::ERR_SOCKS_CONNECTION_FAILED")){
            AppUtils.logDebug("Socks error");
            controller.loadGenericErrorPage(failingUrl);
        }
        else if(description.equals("net::ERR_NAME_NOT_RESOLVED")){
            AppUtils.logDebug("name not resolved " + view.getUrl());
            // An unresolved host goes to the start page only when it is the URL currently shown.
            if(view.getUrl() != null && view.getUrl().equals(failingUrl)){
                controller.loadStartPage(failingUrl);
            }
        }
        else if(description.equals("net::ERR_INTERNET_DISCONNECTED")){
            AppUtils.logDebug("Internet not working");

            //Load internet related errors
            controller.loadOfflinePage(failingUrl);
        }else{
            if(view.getOriginalUrl() != null && view.getOriginalUrl().equals(failingUrl)){
                // Error codes outside these seven cases load no replacement page.
                switch (errorCode){
                    case WebViewClient.ERROR_UNKNOWN:
                        controller.loadGenericErrorPage(failingUrl);
                        break;
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        controller.loadBlockedPage(failingUrl);
                        break;
                    case WebViewClient.ERROR_CONNECT:
                        controller.loadFailedPage(failingUrl);
                        break;
                    case WebViewClient.ERROR_IO:
                        controller.loadTimeoutPage(failingUrl);
                        break;
                    case WebViewClient.ERROR_TIMEOUT:
                        controller.loadRefusedPage(failingUrl);
                        break;
                    case WebViewClient.ERROR_REDIRECT_LOOP:
                        controller.loadUnreachablePage(failingUrl);
                        break;
                    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                        controller.loadResetPage(failingUrl);
                        break;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Converts the resource error into the legacy arguments so that both callbacks share one
        // mapping. It fires for subresources too, and the URL checks in the legacy method decide
        // whether to act.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }


    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, String realm)
    {
        // Stored BLAZE credentials are sent without asking, but only while blaze_ghost_mode is
        // "enabled" and the host equals the BLAZE_URL row exactly. Any other host gets the sign-in
        // dialog, and the handler stays pending until one of the dialog listeners proceeds or
        // cancels it.
        if(controller.blazeGhostMode.equals("enabled") && host.equals(controller.settings.getSystemValue("BLAZE_URL"))){
            handler.proceed(controller.settings.getSystemValue("BLAZE_USER"), controller.settings.getSystemValue("BLAZE_PASSWORD"));
        }else{
            //Inflate the layout
            View layout = LayoutInflater.from(controller.context).inflate(R.layout.dialog_basicauth, null);

            // build dialog
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(controller.context);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setCancelable(true);
            // the call back of what happens if you cancel the alert
            alertDialogBuilder.setNegativeButton("Cancel", null);
            // the call back of what happens if you say ok for the alert
            alertDialogBuilder.setPositiveButton("Sign in", null);

            final TextView basicauthTitle    = (TextView) layout.findViewById(R.id.basicauth_title);
            final EditText usernameInput = (EditText) layout.findViewById(R.id.basicauth_username);
            final EditText passwordInput = (EditText) layout.findViewById(R.id.basicauth_password);
            final AlertDialog        alertDialog = alertDialogBuilder.create();
            basicauthTitle.setText(host + " requires a username and password.");
            // Button listeners can only be attached once the dialog is shown, so the show listener
            // does that. The dismiss listener covers the back key and touches outside, since the
            // dialog is cancelable.
            alertDialog.setOnShowListener(new AuthDialogShowListener(this, alertDialog, handler, usernameInput, passwordInput));
            alertDialog.setOnDismissListener(new AuthDialogDismissListener(this, handler));

            // show the alert
            alertDialog.show();

        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(controller.context);
        // The primary error picks the message; any other code keeps the generic text. The load
        // waits until one of the buttons calls proceed or cancel.
        final int err = error.getPrimaryError();

        String message = "SSL Certificate error.";
        switch (err)
        {
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
        }
        message += " Do you want to continue anyway?";

        builder.setTitle("SSL Certificate Error");
        builder.setMessage(message);
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.proceed();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.cancel();
            }
        });
        final Dialog dialog = builder.create();
        // show throws when the Activity's window is no longer valid, for example after the
        // Activity finished; that exception is ignored here.
        try{
            dialog.show();
        }catch (Exception e){

        }
    }


    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest webResourceRequest) {
        // Returning null lets WebView fetch every request itself.
        return null;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();

            if(URLUtil.isValidUrl(url)){
                controller.urlInput.setText(url);
            }else{
                AppUtils.logDebug("URL is not valid " + url);
            }

            if (AppUtils.isNotOnionUrl(url)) {
                // An override made before the current page finished counts as a redirect, and
                // onPageFinished then skips the interrupted page.
                if(!controller.pageLoaded){
                    controller.redirecting = true;
                }

                if (url.startsWith("intent://")) {


                    AppUtils.logDebug("it stats intent " + url);
                    try {

                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing the component and selector limit the
                            // page-supplied intent to activities that accept browser links, rather
                            // than any specific component the link names.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);

                            AppUtils.logDebug("its not found intent");
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            // MATCH_DEFAULT_ONLY finds only activities that can take an implicit
                            // intent. If there is none, the browser_fallback_url extra is tried
                            // instead.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {

                                AppUtils.logDebug("info found");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                return true;
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null && fallbackUrl.startsWith("market://"))
                                {

                                    AppUtils.logDebug("its fallback market " + url);
                                    try
                                    {
                                        Intent browserFallbackUrl = new Intent(Intent.ACTION_VIEW);
                                        browserFallbackUrl.setData(Uri.parse(fallbackUrl));
                                        ((Activity) view.getContext()).startActivity(browserFallbackUrl);
                                        return true;
                                    }
                                    catch (ActivityNotFoundException anfe)
                                    {
                                        AppUtils.logDebug("fallbcak market not found");
                                        Uri uri = Uri.parse(url);
                                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                                        return false;
                                    }

                                }
                                // A missing extra gives null, which isNetworkUrl rejects.
                                if (!URLUtil.isNetworkUrl(fallbackUrl)) {
                                    // no app and no web page to fall back to: the link is left
                                    return true;
                                }
                                AppUtils.logDebug("fallback found " + fallbackUrl);
                                view.loadUrl(fallbackUrl);
                                return false;
                            }


                        }
                        AppUtils.logDebug("m not able to get intent");

                    } catch (URISyntaxException e) {
                        //
                    }
                } else if (url.startsWith("market://")) {

                    AppUtils.logDebug("it stats market " + url);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        Activity host = (Activity) view.getContext();
                        host.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException anfe) {
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        return false;
                    }
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    // pageLoaded is cleared before the load so that onPageFinished treats the new
                    // page as a fresh one.
                    controller.pageLoaded = false;
                    view.loadUrl(url);
                    return true;
                } else {

                    AppUtils.logDebug("it starts nothing");
                    //other scheme, hand it to an external app
                    try {
                        // Only valid URLs are handed to another app, after which the WebView shows
                        // the start page for that link. If no app can open it, the exception is
                        // ignored and false leaves the URL to WebView.
                        if (URLUtil.isValidUrl(url)){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            controller.context.startActivity(intent);
                            //now load start page
                            controller.loadStartPage(url);
                            return true;
                        }
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }else{
                // Onion addresses are never loaded here; the start page receives the address
                // instead.
                controller.loadStartPage(url);
            }
        }//end api check
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(URLUtil.isValidUrl(url))
        {
            controller.urlInput.setText(url);
        }else{
            AppUtils.logDebug("URL is not valid" + url);
        }
        if (AppUtils.isNotOnionUrl(url))
        {
            if (!controller.pageLoaded)
            {
                controller.redirecting = true;
            }

            if (url.startsWith("intent://")) {
                try {
                    Context context = view.getContext();
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();
                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (!URLUtil.isNetworkUrl(fallbackUrl)) {
                                // no app and no web page to fall back to: the link is left
                                return true;
                            }
                            view.loadUrl(fallbackUrl);
                            return false;
                        }
                    }
                } catch (URISyntaxException e) {

                }
            } else if(url.startsWith("market://"))
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    Activity host = (Activity) view.getContext();
                    host.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException anfe)
                {
                    Uri uri = Uri.parse(url);
                    view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                    return false;
                }
            }
            else
            {

                // Here non-http schemes such as mailto: are also passed to view.loadUrl.
                controller.pageLoaded = false;
                view.loadUrl(url);
                return true;
            }
        }else{
            // As in the request version, onion links load the start page with the address in
            // site_url.
            controller.loadStartPage(url);
        }
        return false;
    }


}
