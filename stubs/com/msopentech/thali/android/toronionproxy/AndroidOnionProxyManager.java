/* Stand-in for the Thali Tor onion-proxy client's AndroidOnionProxyManager: holds a free port on 127.0.0.1, reaches no Tor network. */
package com.msopentech.thali.android.toronionproxy;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import com.msopentech.thali.toronionproxy.OnionProxyManager;

public class AndroidOnionProxyManager implements OnionProxyManager {

    private ServerSocket socket;

    /** The context and the working directory name are taken as the client takes them; nothing is written there. */
    public AndroidOnionProxyManager(Context context, String workingSubDirectoryName) {
    }

    /** Binds a free port on 127.0.0.1 and keeps it until stop(). */
    @Override
    public synchronized boolean startWithRepeat(int secondsBeforeTimeOut, int numberOfRetries) throws IOException {
        if (socket == null) {
            // Ignores the timeout and the retry count and starts no Tor process; nothing ever
            // reads from this socket, so a SOCKS client that connects to the port gets no reply.
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        return true;
    }

    @Override
    public synchronized boolean isRunning() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public synchronized int getIPv4LocalHostSocksPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Releases the port. */
    @Override
    public synchronized void stop() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
