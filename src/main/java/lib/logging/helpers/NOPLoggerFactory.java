/*
 * Returns the shared NOPLogger singleton for every name, ignoring the name.
 */
package lib.logging.helpers;

import g.c.a_2;
import g.c.b_2;

public class NOPLoggerFactory implements a_2 {

	public NOPLoggerFactory() {
	}

	@Override
	public b_2 a(String name) {
		return NOPLogger.INSTANCE;
	}
}
