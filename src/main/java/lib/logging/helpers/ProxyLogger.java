/*
 * Named logger that forwards every call to a delegate that can be installed later. Until a
 * delegate is set, calls either go to a lazily made QueuedLogger that queues events on the
 * factory's shared queue, or, when ignoreUnset is true, to the no-op logger. Once a delegate
 * exists, queued events can be replayed through logEvent by reflection. Equality and hashing use
 * only the name.
 */
package lib.logging.helpers;

import g.c.b_2;
import g.c.e.c_2;
import lib.logging.event.LoggingEvent;
import lib.logging.event.QueuedLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

public class ProxyLogger implements b_2 {

	/**
	 * Volatile so a delegate installed by one thread is seen by threads already logging through
	 * this proxy.
	 */
	private volatile b_2 delegate;
	private Boolean logMethodAvailable;
	private Method logMethod;
	private QueuedLogger queuedLogger;	
	private final String name;
	private Queue<LoggingEvent> eventQueue;
	private final boolean ignoreUnset;

	public ProxyLogger(String name, Queue<LoggingEvent> eventQueue, boolean ignoreUnset) {
		this.name = name;
		this.eventQueue = eventQueue;
		this.ignoreUnset = ignoreUnset;
	}

	/**
	 * Creates the queued logger on first use and reuses it afterwards.
	 */
	private b_2 queued() {
		if (queuedLogger == null) {
			queuedLogger = new QueuedLogger(this, eventQueue);
		}
		return queuedLogger;
	}

	@Override
	public String a() {
		return name;
	}

	@Override
	public void b(String s) {
		delegate().b(s);
	}

	@Override
	public void c(String s, Throwable throwable) {
		delegate().c(s, throwable);
	}

	@Override
	public void d(String s, Throwable t) {
		delegate().d(s, t);
	}

	@Override
	public void e(String s, Throwable t) {
		delegate().e(s, t);

	}

	/**
	 * Only instances of exactly ProxyLogger are compared, and two are equal when their names
	 * match, in line with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (ProxyLogger.class != obj.getClass())
			return false;

		ProxyLogger other = (ProxyLogger) obj;

		if (!this.name.equals(other.name))
			return false;

		return true;
	}

	@Override
	public void f(String s) {
		delegate().f(s);
	}

	@Override
	public void g(String s) {
		delegate().g(s);
	}

	/**
	 * Chooses the target per call: an installed delegate wins, otherwise ignoreUnset selects the
	 * no-op logger, otherwise events are queued.
	 */
	b_2 delegate() {
		if (delegate != null)
			return delegate;
		if (ignoreUnset)
			return NOPLogger.INSTANCE;
		return queued();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Looks up a public log method taking c_2 on the delegate's class and caches the answer on the
	 * first call, keeping it even if setDelegate later installs another delegate. A delegate must
	 * be set first, or getClass throws NullPointerException.
	 */
	public boolean hasLogMethod() {
		if (this.logMethodAvailable != null)
			return logMethodAvailable;
		try {
			this.logMethod = this.delegate.getClass().getMethod("log", c_2.class);
			this.logMethodAvailable = true;
		} catch (NoSuchMethodException e) {
			this.logMethodAvailable = false;
		}
		return logMethodAvailable;
	}

	public boolean isDelegateNop() {
		return delegate instanceof NOPLogger;
	}

	public boolean isDelegateMissing() {
		return this.delegate == null;
	}

	/**
	 * Replays an event only when the delegate has the log method; any reflective failure leaves
	 * the event unlogged without raising.
	 */
	public void logEvent(c_2 event) {
		if (hasLogMethod()) {
			try {
				logMethod.invoke(this.delegate, event);
			} catch (IllegalAccessException e) {

			} catch (IllegalArgumentException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	public void setDelegate(b_2 delegate) {
		this.delegate = delegate;
	}
}
