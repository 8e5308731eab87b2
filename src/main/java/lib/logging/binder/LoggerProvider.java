/*
 * Process-wide singleton that always hands out a NOPLoggerFactory, so every logger obtained
 * through it discards its messages. The factory's class name is computed once and exposed for
 * callers.
 */
package lib.logging.binder;

import g.c.a_2;
import lib.logging.helpers.NOPLoggerFactory;

public class LoggerProvider {

	private static final LoggerProvider INSTANCE = new LoggerProvider();

	public static String version = "1.6.99";

	private static final String factoryClassName = NOPLoggerFactory.class.getName();

	private final a_2 loggerFactory;

	private LoggerProvider() {
		// Fixed at construction; no other factory can be installed.
		this.loggerFactory = new NOPLoggerFactory();
	}

	public final static LoggerProvider getInstance() {
		return INSTANCE;
	}

	public a_2 getLoggerFactory() {
		return this.loggerFactory;
	}

	public String getFactoryClassName() {
		return factoryClassName;
	}
}
