/* Stand-in for a shrunk logging API (an SLF4J-shaped logger factory) that lib.logging implements. */
package g.c;

public interface a_2 {
    b_2 a(String name);
}
