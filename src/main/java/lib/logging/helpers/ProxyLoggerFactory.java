/*
 * Creates one ProxyLogger per name and keeps them in a map, all sharing a single event queue for
 * calls made before delegates are set. setPostInitialization switches later-created proxies to
 * discard unset calls; proxies created before the switch still queue.
 */
package lib.logging.helpers;

import g.c.a_2;
import g.c.b_2;
import lib.logging.event.LoggingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ProxyLoggerFactory implements a_2 {

	/**
	 * Read when each proxy is created, so flipping it affects only proxies made afterwards.
	 */
	boolean postInitialization = false;
	final Map<String, ProxyLogger> loggers = new HashMap<>();
	final LinkedBlockingQueue<LoggingEvent> eventQueue = new LinkedBlockingQueue<>();

	public ProxyLoggerFactory() {

	}

	@Override
	public synchronized b_2 a(String name) {
		ProxyLogger logger = loggers.get(name);
		if (logger == null) {
			logger = new ProxyLogger(name, eventQueue, postInitialization);
			loggers.put(name, logger);
		}
		return logger;
	}

	public void clear() {
		loggers.clear();
		eventQueue.clear();
	}

	public LinkedBlockingQueue<LoggingEvent> getEventQueue() {
		return eventQueue;
	}

	/**
	 * Returns a copy, so callers can iterate it while new loggers are added.
	 */
	public synchronized List<ProxyLogger> getLoggers() {
		return new ArrayList<>(loggers.values());
	}

	public void setPostInitialization() {
		postInitialization = true;
	}
}
