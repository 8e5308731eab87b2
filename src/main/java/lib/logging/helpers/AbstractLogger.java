/*
 * Base for named loggers: subclasses supply a(), and toString reports the class name with that
 * name, such as "lib.logging.helpers.NOPLogger(NOP)".
 */
package lib.logging.helpers;

import g.c.b_2;

public abstract class AbstractLogger extends SerializableLogger implements b_2 {

	@Override
	public abstract String a();

	@Override
	public String toString() {
		return getClass().getName() + "(" + a() + ")";
	}

}
