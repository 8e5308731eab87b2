/*
 * Both methods only touch four system properties. setProxy writes the same host and port for http
 * and https, and clearProxy removes all four, returning them to unset. Calls are not counted, so
 * one clearProxy undoes any number of setProxy calls.
 */
package in.torririx.yagi.proxy;

import android.webkit.WebView;

/**
 * Routes the web views' traffic through a proxy at host:port (Ghost Mode: the Blaze proxy or the
 * local Ghost Mode client) and undoes it. The WebView API has no per-view proxy setting, so this
 * sets the process-wide proxy properties (http.proxyHost/Port, https.proxyHost/Port) that the web
 * view's network stack and java.net connections read; every web view of the app shares them. The
 * web view and the application class name of the callers are not needed for that.
 */
public class ProxyManager {

    public static void setProxy(WebView webView, String host, int port, String applicationClassName) {
        System.setProperty("http.proxyHost", host);
        // System properties hold strings, so the port is stored as text.
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", Integer.toString(port));
    }

    public static void clearProxy(WebView webView, String applicationClassName) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
