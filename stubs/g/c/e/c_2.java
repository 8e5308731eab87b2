/* Stand-in for a shrunk logging API: the logging-event type that lib.logging's events implement. */
package g.c.e;

public interface c_2 {
}
