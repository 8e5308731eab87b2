/* Stand-in for a shrunk logging API (an SLF4J-shaped logger) that lib.logging implements. */
package g.c;

public interface b_2 {
    String a();

    void b(String msg);

    void c(String msg, Throwable t);

    void d(String msg, Throwable t);

    void e(String msg, Throwable t);

    void f(String msg);

    void g(String msg);
}
