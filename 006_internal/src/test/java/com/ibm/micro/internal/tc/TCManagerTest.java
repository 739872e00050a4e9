/*
 * Drives TCManager through one scenario per policy type and compares each returned TCState,
 * rendered as "level interval/duration", with the expected text. The test class is also the
 * manager's callback handler. Each callback pushes one string onto a blocking queue, which the
 * test thread reads with a timeout, so callbacks from timer threads can be checked in order. Every
 * test builds its manager through manager(), so tearDown can stop it.
 */
package com.ibm.micro.internal.tc;

import static org.junit.Assert.*;

import com.ibm.micro.logging.Logger;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

/** The older manager as its caller uses it, with a callback handler that records each call. */
public class TCManagerTest implements TCCallbackHandler {

    /**
     * A single -1 selects every day, hour or minute, as described in the calendar definition's
     * comment.
     */
    private static final int[] ALL = { -1 };

    /**
     * Callbacks may come from timer threads, so they go through a thread-safe queue that the test
     * thread waits on.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private TCManager manager;

    public boolean handleTimerEvent(TCState state) {
        calls.add("timer " + text(state));
        return true;
    }

    public void handleTimerException(TCException tce) {
        calls.add("exception " + tce.getType());
    }

    public void handleManualOverrideConnectionRetryDuration() {
        calls.add("manual retry duration");
    }

    public void handleManualOverrideConnectionRetryInterval() {
        calls.add("manual retry interval");
    }

    public void handlePolicyConnectionRetryDuration() {
        calls.add("policy retry duration");
    }

    public void handlePolicyConnectionRetryInterval() {
        calls.add("policy retry interval");
    }

    /**
     * For example, level 2, interval 30 and duration -2 give "2 30/-2"; every state assertion
     * compares against this form.
     */
    private static String text(TCState state) {
        return state.getLevel() + " " + state.getRetryInterval() + "/" + state.getRetryDuration();
    }

    /**
     * Waits up to three seconds for the next callback. If none arrives the test fails with "no
     * callback" instead of hanging.
     */
    private String next() throws InterruptedException {
        String call = calls.poll(3, TimeUnit.SECONDS);
        assertNotNull("no callback", call);
        return call;
    }

    /**
     * The manager is kept in a field so tearDown can stop it even when a test fails partway
     * through.
     */
    private TCManager manager(boolean wantsConnectionRetryTimers) {
        manager = new TCManager(new Logger("tc.test"), this, wantsConnectionRetryTimers);
        return manager;
    }

    @After
    public void tearDown() {
        // Some tests have already stopped their manager, so stop runs here a second time; this
        // relies on a repeated stop being harmless.
        if (null != manager) {
            manager.stop();
        }
    }

    @Test
    public void alwaysConnectedAndManualFollowManualControl() throws Exception {
        TCManager m = manager(false);
        // With a null policy, start gives level 2 with 30/-2, and transmitAsPolicy restores that
        // state after transmitStop.
        assertEquals("2 30/-2", text(m.start(null, 0, 0)));
        assertEquals("0 30/-2", text(m.transmitStop()));
        assertEquals("2 30/-2", text(m.transmitAsPolicy()));
        m.stop();
        // The same manager can be started again after stop; the manual policy starts at level 0
        // with its own 20/3.
        assertEquals("0 20/3", text(m.start(TCPolicy.createManual(20, 3), 0, 0)));
        assertEquals("2 30/-2", text(m.transmitStart()));
        // Explicit retry values replace 30/-2 in the returned state.
        assertEquals("2 5/10", text(m.transmitStart(5, 10, -1)));

        StringWriter out = new StringWriter();
        // The snapshot names the manual definition, so it reflects the policy most recently
        // started.
        m.writeStateSnapshot(out, 0, " ");
        assertTrue(out.toString(), out.toString().contains("<connection-policy name=\"ManualConnectionPolicyDefinition\">"));
    }

    @Test
    public void messageBasedConnectsOnWatermarksAndDisconnectsWhenIdle() throws Exception {
        TCManager m = manager(false);
        assertEquals("0 10/5", text(m.start(TCPolicy.createMessageBased(10, 5, 1, 600, 9, 4, 3, 0, 60), 0, 0)));
        // Level goes from 0 to 2 when a message is available, to 1 after one is sent, and back to
        // 2 on the next available message.
        assertEquals("2 10/5", text(m.notifyOutboundMessageAvailable(3, 5)));
        assertEquals("1 10/5", text(m.notifyOutboundMessageSent(0, 5)));
        assertEquals("2 10/5", text(m.notifyOutboundMessageAvailable(1, 9)));
        m.notifyConnected();
        m.notifyInboundMessageReceived();
        // After connecting and receiving, the idle timeout fires on a timer and drops the level to
        // 0.
        assertEquals("timer 0 10/5", next());
    }

    @Test
    public void calendarStartsDisconnectedAndConnectsOnPriority() throws Exception {
        TCManager m = manager(false);
        TCPolicy calendar = TCPolicy.createCalendar(10, 5, 60, 1, 9, 4, 0, 0, ALL, new int[] { 8, 20 }, ALL);
        assertEquals("0 10/5", text(m.start(calendar, 0, 0)));
        // A calendar policy starts at level 0, and a priority notification lifts it to 2.
        assertEquals("2 10/5", text(m.notifyOutboundMessageAvailable(1, 9)));
    }

    @Test
    public void tariffBasedConnectsAfterDelayAndDisconnectsAfterMaximumDuration() throws Exception {
        TCManager m = manager(false);
        assertEquals("0 10/5", text(m.start(TCPolicy.createTariffBased(10, 5, 60, 1, 0), 0, 0)));
        // Disconnecting lets the tariff timers run. One callback raises the level to 2 and a later
        // one drops it to 0, in that order.
        m.notifyDisconnected();
        assertEquals("timer 2 10/5", next());
        assertEquals("timer 0 10/5", next());
    }

    @Test
    public void retryTimersCallTheirHandlers() throws Exception {
        // Passing true asks for the connection retry timers, which report through the four retry
        // handler methods.
        TCManager m = manager(true);
        m.start(TCPolicy.createAlwaysConnected(1, 0), 0, 0);
        m.transmitStart(1, 0, -1);
        m.notifyDisconnectedAbnormally();
        Set<String> heard = new HashSet<>();
        // The four retry callbacks come from separate timers in no fixed order, so they are
        // collected into a set.
        for (int i = 0; i < 4; i++) {
            heard.add(next());
        }
        assertEquals(Set.of("manual retry duration", "manual retry interval", "policy retry duration",
                            "policy retry interval"), heard);
    }

    @Test
    public void timersFiringAfterStopDoNothing() throws Exception {
        TCManager m = manager(false);
        m.start(TCPolicy.createTariffBased(10, 5, 60, 60, 0), 0, 0);
        m.stop();
        // Calling the timer handlers directly after stop imitates timers that fire late. Neither
        // call may reach the callback handler within 300 ms.
        m.handlePolicyIdleTimeout();
        m.handleReconnectionInterval();
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopEndsTheTimerThreads() throws Exception {
        // Threads already alive before the test are counted first, so only threads added by the
        // test affect the check.
        long before = timerThreads();
        TCManager m = manager(true);
        for (int i = 0; i < 3; i++) {
            m.start(TCPolicy.createMessageBased(10, 5, 60, 600, 9, 4, 3, 0, 60), 0, 0);
            m.transmitStart(1, 1, 60);
            m.stop();
        }
        // Timer threads end asynchronously, so the count is polled for up to two seconds before
        // the assertion.
        long deadline = System.currentTimeMillis() + 2000;
        while (timerThreads() > before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(timerThreads() <= before);
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts every live
     * timer thread in the JVM.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void policiesAndCallsOutOfOrderAreRefused() throws Exception {
        // Priority watermarks 5 and 5 are equal and non-zero, volume watermarks 1 and 2 put high
        // below low, and a day of 0 is below the minimum 1.
        assertType(TCException.TYPE_PRIORITY_WATERMARKS_EQUAL, () -> TCPolicy.createMessageBased(10, 5, 1, 1, 5, 5, 0, 0, 1));
        assertType(TCException.TYPE_VOLUME_WATERMARKS_REVERSED, () -> TCPolicy.createMessageBased(10, 5, 1, 1, 0, 0, 1, 2, 1));
        assertType(TCException.TYPE_CONNECTION_START_TIME_PARAMETER_TOO_LOW,
                   () -> TCPolicy.createCalendar(10, 5, 1, 1, 0, 0, 0, 0, new int[] { 0 }, ALL, ALL));
        TCManager m = manager(false);
        // transmitStart is refused before start, and a second start is refused after the first.
        assertType(TCException.TYPE_TC_NOT_STARTED, () -> m.transmitStart());
        m.start(null, 0, 0);
        assertType(TCException.TYPE_TC_STARTED, () -> m.start(null, 0, 0));
    }

    /**
     * Lets lambdas that throw the checked TCException be passed to assertType.
     */
    private interface Call {
        Object run() throws TCException;
    }

    /**
     * Fails if the call returns normally, and otherwise checks the TCException's type code. Any
     * other exception propagates and fails the test.
     */
    private static void assertType(int type, Call call) {
        try {
            call.run();
            fail("expected TCException type " + type);
        } catch (TCException e) {
            assertEquals(type, e.getType());
        }
    }
}
