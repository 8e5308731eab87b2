/*
 * Carries one logging call recorded by QueuedLogger so it can be replayed later. It keeps the
 * proxy logger that recorded it and the call's argument array.
 */
package lib.logging.event;

import g.c.e.b_2;
import g.c.e.c_2;
import lib.logging.helpers.ProxyLogger;

public class LoggingEvent implements c_2 {

	/**
	 * The proxy that recorded the event, letting a consumer route the event back to that proxy's
	 * delegate.
	 */
	ProxyLogger logger;
	Object[] args;

	public ProxyLogger getLogger() {
		return logger;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public void setLevel(b_2 level) {

	}

	public void setLogger(ProxyLogger proxyLogger) {
		this.logger = proxyLogger;
	}

	public void setLoggerName(String name) {

	}

	public void setMessage(String msg) {

	}

	public void setThreadName(String threadName) {

	}

	public void setThrowable(Throwable throwable) {

	}

	public void setTimeStamp(long timeStamp) {

	}
}
