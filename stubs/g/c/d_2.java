/* Stand-in for a shrunk logging API: the marker type that lib.logging's events carry. */
package g.c;

public interface d_2 {
}
