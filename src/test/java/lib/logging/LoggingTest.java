package lib.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import g.c.b_2;
import lib.logging.binder.LoggerProvider;
import lib.logging.helpers.NOPLogger;
import lib.logging.helpers.ProxyLogger;
import lib.logging.helpers.ProxyLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoggingTest {

    @Test
    public void providerHandsOutTheSharedNopLogger() {
        b_2 logger = LoggerProvider.getInstance().getLoggerFactory().a("any");
        assertSame(NOPLogger.INSTANCE, logger);
        assertEquals("NOP", logger.a());
    }

    @Test
    public void proxyQueuesUntilADelegateIsSetThenForwards() {
        ProxyLoggerFactory factory = new ProxyLoggerFactory();
        ProxyLogger proxy = (ProxyLogger) factory.a("net");
        assertSame(proxy, factory.a("net"));

        proxy.b("early");
        proxy.f("early too");
        assertEquals(2, factory.getEventQueue().size());
        assertSame(proxy, factory.getEventQueue().peek().getLogger());

        List<String> seen = new ArrayList<>();
        proxy.setDelegate(new NOPLogger() {
        });
        assertTrue(proxy.isDelegateNop());
        proxy.setDelegate(recorder(seen));
        proxy.g("late");
        assertEquals(List.of("late"), seen);
        assertEquals(2, factory.getEventQueue().size());
    }

    @Test
    public void proxiesMadeAfterInitializationDropCallsUntilADelegateIsSet() {
        ProxyLoggerFactory factory = new ProxyLoggerFactory();
        factory.setPostInitialization();
        ProxyLogger proxy = (ProxyLogger) factory.a("late");
        proxy.b("dropped");
        assertTrue(factory.getEventQueue().isEmpty());
        assertTrue(proxy.isDelegateMissing());
    }

    private static b_2 recorder(List<String> seen) {
        return new b_2() {
            public String a() { return "recorder"; }
            public void b(String s) { seen.add(s); }
            public void c(String s, Throwable t) { seen.add(s); }
            public void d(String s, Throwable t) { seen.add(s); }
            public void e(String s, Throwable t) { seen.add(s); }
            public void f(String s) { seen.add(s); }
            public void g(String s) { seen.add(s); }
        };
    }
}
