/*
 * Stands in for a logger that is not bound yet. Each call becomes a LoggingEvent stamped with the
 * time, level, owning proxy, message, throwable and calling thread, and is appended to the queue
 * shared with the proxy's factory. Levels are fixed per method: b and e record ERROR, c and f
 * record INFO, d and g record WARN.
 */
package lib.logging.event;

import g.c.d_2;
import g.c.e.b_2;
import lib.logging.helpers.ProxyLogger;

import java.util.Queue;

public class QueuedLogger implements g.c.b_2 {

	String name;
	ProxyLogger proxyLogger;
	Queue<LoggingEvent> queue; // Tread safe LinkedBlockingQueue that this is sharing

	public QueuedLogger(ProxyLogger proxyLogger, Queue<LoggingEvent> eventQueue) {
		this.proxyLogger = proxyLogger;
		// The name is copied from the proxy once, at construction.
		this.name = proxyLogger.a();
		this.queue = eventQueue;
	}

	private void log(b_2 level, String msg, Object[] args, Throwable throwable) {
		// No marker is passed on this path, so every event's marker is null.
		record(level, null, msg, args, throwable);
	}

	private void record(b_2 level, d_2 marker, String msg, Object[] args, Throwable throwable) {

		LoggingEvent loggingEvent = new LoggingEvent();
		loggingEvent.setTimeStamp(System.currentTimeMillis());
		loggingEvent.setLevel(level);
		loggingEvent.setLogger(proxyLogger);
		loggingEvent.setLoggerName(name);
		loggingEvent.setMessage(msg);
		loggingEvent.setArgs(args);
		loggingEvent.setThrowable(throwable);
		loggingEvent.setThreadName(Thread.currentThread().getName());

		this.queue.add(loggingEvent);
	}

	@Override
	public String a() {
		return this.name;
	}

	@Override
	public void b(String s) {
		log(b_2.ERROR, s, null, null);
	}

	@Override
	public void c(String s, Throwable throwable) {
		log(b_2.INFO, s, null, throwable);
	}

	@Override
	public void d(String s, Throwable t) {
		log(b_2.WARN, s, null, t);
	}

	@Override
	public void e(String s, Throwable t) {
		log(b_2.ERROR, s, null, t);
	}

	@Override
	public void f(String s) {
		log(b_2.INFO, s, null, null);
	}

	@Override
	public void g(String s) {
		log(b_2.WARN, s, null, null);
	}
}
