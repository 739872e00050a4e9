/*
 * Drives a transmission control component built for a broker through the calls a broker makes, and
 * checks the on/off changes its listener reports. Before each test, setUp creates and initialises
 * the component and routes its asynchronous errors into a list; after each test, tearDown stops
 * the component and requires that list to be empty. Each test starts the component with a
 * connection policy and feeds it events or manual commands. It then reads the reported changes in
 * order from a blocking queue. The later tests check the exceptions for bad policy parameters, for
 * events that cannot be handled and for calls out of order.
 */
package com.ibm.micro.internal.tc;

import static org.junit.Assert.*;

import com.ibm.micro.internal.tc.component.impl.TransmissionControlImpl;
import com.ibm.micro.internal.tc.events.MessageEvent;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.events.TransmissionStateEvent;
import com.ibm.micro.internal.tc.events.impl.MessageReceivedEventImpl;
import com.ibm.micro.internal.tc.events.impl.MessageSentEventImpl;
import com.ibm.micro.internal.tc.events.impl.MessageToSendEventImpl;
import com.ibm.micro.internal.tc.events.impl.PhysicalConnectionEventImpl;
import com.ibm.micro.internal.tc.events.impl.TransmissionStateEventImpl;
import com.ibm.micro.internal.tc.exceptions.*;
import com.ibm.micro.internal.tc.policyDefinitions.*;
import com.ibm.micro.logging.Logger;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The component as a broker uses it: from the factory, fed events, heard through a listener. */
public class TransmissionControlComponentTest {

    /**
     * A lone -1 stands for every day, hour or minute. The parameter test refuses -1 when it is not
     * first, or when it is not the only value.
     */
    private static final int[] ALL = { -1 };

    /**
     * The listener may run on another thread, so events are queued and read with a timeout. The
     * listener casts every event to TransmissionStateEvent, so any other event type would fail
     * inside it.
     */
    private final BlockingQueue<TransmissionStateEvent> heard = new LinkedBlockingQueue<>();
    /**
     * Collects errors that the component reports outside a call, which no call could throw back to
     * the test.
     */
    private final List<TransmissionControlException> asyncErrors = new CopyOnWriteArrayList<>();
    private TransmissionControlComponent tc;

    @Before
    public void setUp() throws Exception {
        tc = TransmissionControlFactory.createTransmissionControlForBroker();
        tc.initialise(new Logger("tc.test"), asyncErrors::add);
        tc.registerTransmissionControlListener(e -> heard.add((TransmissionStateEvent) e));
    }

    @After
    public void tearDown() throws Exception {
        tc.stop();
        // Comparing the text rather than checking isEmpty puts any collected errors into the
        // failure message.
        assertEquals("[]", asyncErrors.toString());
    }

    /** The next change the listener hears, as "on|off interval/duration". */
    private String next() throws InterruptedException {
        TransmissionStateEvent e = heard.poll(3, TimeUnit.SECONDS);
        assertNotNull("no transmission state event", e);
        // An event with transmit on, interval 20 and duration 3 reads "on 20/3".
        return (e.isTransmit() ? "on " : "off ") + e.getRetryInterval() + "/" + e.getRetryDuration();
    }

    private void assertNothingHeard() throws InterruptedException {
        // Silence is judged only within this 300 ms window, so a change that comes later would go
        // unnoticed here.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    private static MessageBasedConnectionPolicyDefinition messageBased(int prioHigh, int prioLow, int volHigh, int volLow) {
        // Only the watermarks vary. The leading 10 and 5 are what the listener reports while this
        // policy transmits, as in "on 10/5".
        return new MessageBasedConnectionPolicyDefinitionImpl(10, 5, 60, 600, prioHigh, prioLow, volHigh, volLow, 60);
    }

    private static CalendarConnectionPolicyDefinition calendar(int[] days, int[] hours, int[] minutes) {
        // The four zeros are the watermark pairs. The watermark test sets the last pair to 1 and 2
        // and gets a volume-reversed refusal.
        return new CalendarConnectionPolicyDefinitionImpl(10, 5, 60, 1, 0, 0, 0, 0, days, hours, minutes);
    }

    @Test
    public void alwaysConnectedTransmitsUntilManualStopAndSnapshotShowsRuleValues() throws Exception {
        tc.start(new AlwaysConnectedConnectionPolicyDefinitionImpl(20, 3));
        assertEquals("on 20/3", next());
        assertTrue(tc.isTransmit());
        tc.transmitStop();
        // A manual stop reports 30/-2, the same values that start(null) reports, not the policy's
        // 20/3. transmitAsPolicy brings the policy's values back.
        assertEquals("off 30/-2", next());
        assertFalse(tc.isTransmit());
        tc.transmitAsPolicy();
        assertEquals("on 20/3", next());

        StringWriter out = new StringWriter();
        tc.writeStateSnapshot(out, 0, "  ");
        String xml = out.toString();
        // With indent 0 and unit "  ", the rule's children sit six spaces deep, and its duration
        // is written before its interval.
        assertTrue(xml, xml.contains("<rule type=\"DefaultConnected\">\n      <retry-duration>3</retry-duration>\n      <retry-interval>20</retry-interval>"));
        assertTrue(xml, xml.contains("<connection-policy type=\"AlwaysConnected\">"));
        assertTrue(xml, xml.endsWith("</transmission-control>\n"));
    }

    @Test
    public void aListenerRemovedDuringDeliveryLeavesTheNextItsEvent() throws Exception {
        BlockingQueue<TransmissionControlEvent> last = new LinkedBlockingQueue<>();
        tc.registerTransmissionControlListener(new TransmissionControlListener() {
            public void handleEvent(TransmissionControlEvent e) throws TransmissionControlException {
                // The listener removes itself while the component is delivering to it. The test
                // then requires that the listener registered after it still gets the first event.
                tc.removeTransmissionControlListener(this);
            }
        });
        tc.registerTransmissionControlListener(last::add);
        tc.start(null);
        assertEquals("on 30/-2", next());
        assertNotNull(last.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void componentBuiltWithoutThreadNameStarts() throws Exception {
        // Stops the factory-built component first, because the test replaces the field and
        // tearDown stops only the new one.
        tc.stop();
        tc = new TransmissionControlImpl();
        tc.initialise(new Logger("tc.test"), asyncErrors::add);
        tc.registerTransmissionControlListener(e -> heard.add((TransmissionStateEvent) e));
        tc.start(null);
        assertEquals("on 30/-2", next());
    }

    @Test
    public void calendarOfEveryMinuteStartsAndEndsAfterMaximumDuration() throws Exception {
        tc.start(calendar(ALL, ALL, ALL));
        assertEquals("on 10/5", next());
        // With no manual action, the every-minute calendar goes on with its own values, then off
        // with -1/0.
        assertEquals("off -1/0", next());
    }

    @Test
    public void manualPolicyFollowsManualStartsAndTheirIdleTimeout() throws Exception {
        tc.start(new ManualConnectionPolicyDefinitionImpl(20, 3));
        assertEquals("off 30/-2", next());
        tc.transmitStart();
        assertEquals("on 30/-2", next());
        // Under the manual policy, the timed start reports its own 5/10 and keeps those values
        // when it times out. Under a message-based policy, the manual-start test below falls back
        // to "off -1/0".
        tc.transmitStart(5, 10, 1);
        assertEquals("on 5/10", next());
        assertEquals("off 5/10", next());
    }

    @Test
    public void messageBasedFollowsVolumeAndPriorityWatermarks() throws Exception {
        // Counts must be set before start, as the ordering test shows. Counting the initial 2, one
        // message to send meets the volume high watermark of 3, and three sends bring the count to
        // the low watermark of 0.
        tc.initialiseMessageCounts(2, 5);
        tc.start(messageBased(9, 4, 3, 0));
        assertEquals("off -1/0", next());
        // A physical connection and a received message alone change nothing.
        tc.handleEvent(new PhysicalConnectionEventImpl(true));
        tc.handleEvent(new MessageReceivedEventImpl());
        assertNothingHeard();
        tc.handleEvent(new MessageToSendEventImpl(5));
        assertEquals("on 10/5", next());
        assertTrue(tc.isTransmit());
        tc.handleEvent(new MessageSentEventImpl(5));
        tc.handleEvent(new MessageSentEventImpl(5));
        assertNothingHeard();
        tc.handleEvent(new MessageSentEventImpl(5));
        assertEquals("off -1/0", next());
        // A single message at priority 9, the high priority watermark, turns transmission on with
        // the volume far below 3.
        tc.handleEvent(new MessageToSendEventImpl(9));
        assertEquals("on 10/5", next());
        tc.handleEvent(new MessageSentEventImpl(2));
        assertEquals("off -1/0", next());
    }

    @Test
    public void tariffBasedConnectsAfterDelayAndDisconnectsAfterMaximumDuration() throws Exception {
        // The tariff policy reports off first, goes on with 10/5 only after its delay, then goes
        // off again.
        tc.start(new TariffBasedConnectionPolicyDefinitionImpl(10, 5, 60, 1, 0));
        assertEquals("off -1/0", next());
        assertEquals("on 10/5", next());
        assertEquals("off -1/0", next());
    }

    @Test
    public void manualStartAfterStopTakesItsValuesAndTimesOut() throws Exception {
        // Zero pairs pass the checks; the watermark test also puts 0, 0 beside each faulty pair.
        // The policy starts off.
        tc.start(messageBased(0, 0, 0, 0));
        assertEquals("off -1/0", next());
        tc.transmitStop();
        assertEquals("off 30/-2", next());
        tc.transmitStart(5, 10, 1);
        assertEquals("on 5/10", next());
        assertEquals("off -1/0", next());
    }

    @Test
    public void restartWithNullPolicyIsAlwaysConnected() throws Exception {
        tc.start(messageBased(9, 4, 3, 0));
        assertEquals("off -1/0", next());
        // Starting again while started is allowed and replaces the policy. A null policy transmits
        // with 30/-2 and leaves no definition.
        tc.start(null);
        assertEquals("on 30/-2", next());
        assertNull(tc.getConnectionPolicyDefinition());
    }

    @Test
    public void watermarksEqualOrReversedAreRefused() throws Exception {
        assertStartFails(PriorityWatermarksEqualException.class, messageBased(5, 5, 0, 0));
        assertStartFails(PriorityWatermarksReversedException.class, messageBased(3, 7, 0, 0));
        assertStartFails(VolumeWatermarksEqualException.class, messageBased(0, 0, 4, 4));
        // The calendar policy is used here because its last watermark pair of 1, 2 is what gets
        // refused as reversed.
        assertStartFails(VolumeWatermarksReversedException.class,
            new CalendarConnectionPolicyDefinitionImpl(10, 5, 60, 1, 0, 0, 1, 2, ALL, ALL, ALL));
    }

    @Test
    public void connectionStartParametersAreChecked() throws Exception {
        // Each array is checked in turn: null, empty, a negative other than -1, hour 24, day 0, -1
        // after another value, and -1 beside another value.
        assertStartFails(ConnectionStartTimeParameterNullException.class, calendar(null, ALL, ALL));
        assertStartFails(ConnectionStartTimeParameterEmptyException.class, calendar(ALL, new int[0], ALL));
        assertStartFails(ConnectionStartTimeParameterNegativeException.class, calendar(ALL, ALL, new int[] { 5, -2 }));
        assertStartFails(ConnectionStartTimeParameterTooHighException.class, calendar(ALL, new int[] { 24 }, ALL));
        assertStartFails(ConnectionStartTimeParameterTooLowException.class, calendar(new int[] { 0 }, ALL, ALL));
        assertStartFails(ConnectionStartTimeParameterAllNotFirstException.class, calendar(new int[] { 2, -1 }, ALL, ALL));
        assertStartFails(ConnectionStartTimeParameterAllNotOnlyException.class, calendar(ALL, ALL, new int[] { -1, 3 }));
    }

    private void assertStartFails(Class<?> expected, ConnectionPolicyDefinition cpd) {
        try {
            tc.start(cpd);
            fail("expected " + expected.getSimpleName());
        } catch (TransmissionControlException e) {
            // Compares exact classes, so a subclass of the expected exception fails the test.
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void eventsThatCannotBeHandledAreRefused() throws Exception {
        tc.start(null);
        try {
            // A transmission state event is something the component reports, so handing one to it
            // is refused.
            tc.handleEvent(new TransmissionStateEventImpl(true, 7, 8));
            fail();
        } catch (TransmissionStateEventUnexpectedException expected) {
        }
        try {
            // Anonymous subclasses of the event interfaces match no event kind the component
            // knows.
            tc.handleEvent(new MessageEvent() { });
            fail();
        } catch (UnrecognisedSubClassException expected) {
        }
        try {
            tc.handleEvent(new TransmissionControlEvent() { });
            fail();
        } catch (UnrecognisedSubClassException expected) {
        }
    }

    @Test
    public void callsBeforeInitialiseOrStartAreRefused() throws Exception {
        // This client-built component is never initialised. The shared tc is initialised but not
        // yet started, which is the case the next two calls check.
        TransmissionControlComponent fresh = TransmissionControlFactory.createTransmissionControlForClient();
        try {
            fresh.start(null);
            fail();
        } catch (ObjectUninitialisedException expected) {
        }
        try {
            tc.transmitStart();
            fail();
        } catch (ObjectNotStartedException expected) {
        }
        try {
            tc.isTransmit();
            fail();
        } catch (ObjectNotStartedException expected) {
        }
        tc.start(null);
        try {
            // Once the component is started, message counts can no longer be set.
            tc.initialiseMessageCounts(1, 1);
            fail();
        } catch (ObjectStartedException expected) {
        }
    }
}
