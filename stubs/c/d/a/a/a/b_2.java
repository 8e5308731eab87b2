/* Stand-in for a shrunk Tor onion-proxy client's Android manager: holds a free port on 127.0.0.1, reaches no Tor network. */
package c.d.a.a.a;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import c.d.a.b.c_2;

public class b_2 implements c_2 {

    private ServerSocket socket;

    /** The context and the working directory name are taken as the client takes them; nothing is written there. */
    public b_2(Context context, String workDirectoryName) {
    }

    /** Binds a free port on 127.0.0.1 and keeps it until m(). */
    @Override
    public synchronized boolean l(int timeoutSeconds, int tries) throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        return true;
    }

    @Override
    public synchronized boolean j() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public synchronized int e() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Releases the port. */
    @Override
    public synchronized void m() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
