package lib.logging.helpers;

/**
 * Logger that discards every call; the single shared INSTANCE serves every logger name, so
 * identity says nothing about the name asked for.
 */
public class NOPLogger extends AbstractLogger{
	/**
	 * The unique INSTANCE of the NOPLogger class.
	 */
	public static final NOPLogger INSTANCE = new NOPLogger();

	/**
	 * Protected so callers go through INSTANCE; subclasses may exist but cannot change the final
	 * logging methods below.
	 */
	protected NOPLogger() {}

	/**
	 * Always returns the string value "NOP".
	 */
	@Override
	public String a() {
		return "NOP";
	}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            A non-used message
	 */
	@Override
	final public void b(String msg) {}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            A non-used message
	 * @param t
	 *            A non-used throwable cause
	 */
	@Override
	final public void c(String msg, Throwable t) {}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            A non-used message
	 * @param t
	 *            A non-used throwable cause
	 */
	@Override
	final public void d(String msg, Throwable t) {}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            A non-used message
	 * @param t
	 *            A non-used throwable cause
	 */
	@Override
	final public void e(String msg, Throwable t) {}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            The message that isn't logged
	 */
	@Override
	final public void f(String msg) {}

	/**
	 * A NOP implementation.
	 * 
	 * @param msg
	 *            A non-used message
	 */
	@Override
	final public void g(String msg) {}
}
