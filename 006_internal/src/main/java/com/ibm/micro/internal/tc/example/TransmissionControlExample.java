package com.ibm.micro.internal.tc.example;

import com.ibm.micro.internal.tc.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.tc.TransmissionControlComponent;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.TransmissionControlFactory;
import com.ibm.micro.internal.tc.TransmissionControlListener;
import com.ibm.micro.internal.tc.events.TransmissionControlEvent;
import com.ibm.micro.internal.tc.events.TransmissionStateEvent;
import com.ibm.micro.internal.tc.events.impl.MessageSentEventImpl;
import com.ibm.micro.internal.tc.events.impl.MessageToSendEventImpl;
import com.ibm.micro.internal.tc.events.impl.PhysicalConnectionEventImpl;
import com.ibm.micro.internal.tc.policyDefinitions.MessageBasedConnectionPolicyDefinitionImpl;
import com.ibm.micro.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs a transmission control component under a message based policy: transmit when 3 messages
 * wait or one of priority 9 or more, stop at 0 messages or priority 4 or less. It feeds message
 * and connection events and prints each transmit on/off that its listener receives.
 */
public class TransmissionControlExample {

    public static void main(String[] args) throws Exception {
        final BlockingQueue received = new LinkedBlockingQueue();

        TransmissionControlComponent tc = TransmissionControlFactory.createTransmissionControlForBroker();
        tc.initialise(new Logger("com.ibm.micro.internal.tc"), new TransmissionControlAsynchronousExceptionHandler() {
            public void handleAsynchronousTransmissionControlException(TransmissionControlException e) {
                System.out.println("timer error: " + e.getMessage());
            }
        });
        tc.registerTransmissionControlListener(new TransmissionControlListener() {
            public void handleEvent(TransmissionControlEvent event) {
                received.add(event);
            }
        });

        // Retry every 10 s for 5 min, idle timeout 60 s, at most 600 s connected, priority
        // watermarks 9/4, volume watermarks 3/0, connection delay 60 min.
        tc.start(new MessageBasedConnectionPolicyDefinitionImpl(10, 5, 60, 600, 9, 4, 3, 0, 60));
        print("start (message based)", received);

        feed(tc, "physical connection up", new PhysicalConnectionEventImpl(true), received);
        for (int i = 1; i <= 3; i++) {
            feed(tc, "message to send, priority 5 (" + i + " waiting)", new MessageToSendEventImpl(5), received);
        }
        for (int i = 2; i >= 0; i--) {
            feed(tc, "message sent (" + i + " waiting)", new MessageSentEventImpl(5), received);
        }
        feed(tc, "message to send, priority 9 (1 waiting)", new MessageToSendEventImpl(9), received);
        feed(tc, "message sent, highest priority left 2 (0 waiting)", new MessageSentEventImpl(2), received);
        feed(tc, "physical connection down", new PhysicalConnectionEventImpl(false), received);

        tc.stop();
    }

    private static void feed(TransmissionControlComponent tc, String what, TransmissionControlEvent event,
                             BlockingQueue received) throws Exception {
        tc.handleEvent(event);
        print(what, received);
    }

    /**
     * Prints what was fed, then the transmission states the listener got for it.
     */
    private static void print(String what, BlockingQueue received) throws InterruptedException {
        System.out.println(what);
        TransmissionStateEvent state;
        while (null != (state = (TransmissionStateEvent) received.poll(200, TimeUnit.MILLISECONDS))) {
            System.out.println("  -> transmit " + (state.isTransmit() ? "on" : "off")
                               + ", retry interval " + state.getRetryInterval()
                               + " s, retry duration " + state.getRetryDuration() + " min");
        }
    }
}
