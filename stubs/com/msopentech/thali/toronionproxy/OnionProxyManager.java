/* Stand-in for the Thali Tor onion-proxy client library's OnionProxyManager: the proxy manager type. */
package com.msopentech.thali.toronionproxy;

public interface OnionProxyManager {

    /** Starts the proxy, waiting up to secondsBeforeTimeOut for each of the given tries; true once it runs. */
    boolean startWithRepeat(int secondsBeforeTimeOut, int numberOfRetries) throws Exception;

    /** True while the proxy runs. */
    boolean isRunning();

    /** The SOCKS port on 127.0.0.1. */
    int getIPv4LocalHostSocksPort();

    /** Stops the proxy. */
    void stop() throws Exception;
}
