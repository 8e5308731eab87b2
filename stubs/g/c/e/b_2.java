/* Stand-in for a shrunk logging API: the levels that lib.logging's events use. */
package g.c.e;

public enum b_2 {
    ERROR, INFO, WARN
}
