/* Stand-in for a shrunk Tor onion-proxy client library: the proxy manager type. */
package c.d.a.b;

public interface c_2 {

    /** Starts the proxy, waiting up to timeoutSeconds for each of the given tries; true once it runs. */
    boolean l(int timeoutSeconds, int tries) throws Exception;

    /** True while the proxy runs. */
    boolean j();

    /** The SOCKS port on 127.0.0.1. */
    int e();

    /** Stops the proxy. */
    void m() throws Exception;
}
