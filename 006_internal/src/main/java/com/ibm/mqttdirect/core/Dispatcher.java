package com.ibm.mqttdirect.core;

import com.ibm.micro.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A dispatcher with one named thread and a queue. Packets are handled in the order they were
 * dispatched. A handler that throws is told through its shutdown method, and the thread goes on
 * with the next packet.
 */
public class Dispatcher implements IDispatcher, Runnable {

    private static final String CLASS_NAME = "com.ibm.mqttdirect.core.Dispatcher";

    /** Queued after the last packet by stopDispatcher; the thread ends when it takes it. */
    private static final Object[] END = new Object[0];

    private final Logger logger;
    private final String threadName;
    private final BlockingQueue queue = new LinkedBlockingQueue();
    private Thread thread = null;
    private boolean isStopped = false;

    public Dispatcher(Logger logger, String threadName) {
        this.logger = logger;
        this.threadName = threadName;
    }

    public synchronized void startDispatcher() throws MqttDirectException {
        if (null != thread || isStopped) {
            throw new MqttDirectException("Dispatcher " + threadName + " has already been started");
        }
        thread = new Thread(this, threadName);
        thread.start();
    }

    /**
     * Does not wait for the thread: a handler still running may be waiting on the caller.
     */
    public synchronized void stopDispatcher() throws MqttDirectException {
        if (null == thread) {
            throw new MqttDirectException("Dispatcher " + threadName + " is not running");
        }
        if (!isStopped) {
            isStopped = true;
            queue.add(END);
        }
    }

    public void dispatchReceive(IProtocolHandler handler, IProtocolHandler source, Packet packet) {
        queue.add(new Object[] { Boolean.TRUE, handler, source, packet });
    }

    public void dispatchSend(IProtocolHandler handler, IProtocolHandler source, Packet packet) {
        queue.add(new Object[] { Boolean.FALSE, handler, source, packet });
    }

    public void run() {
        while (true) {
            Object[] work;
            try {
                work = (Object[]) queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (END == work) {
                return;
            }
            boolean isReceive = ((Boolean) work[0]).booleanValue();
            IProtocolHandler handler = (IProtocolHandler) work[1];
            IProtocolHandler source = (IProtocolHandler) work[2];
            Packet packet = (Packet) work[3];
            try {
                if (isReceive) {
                    handler.handleReceive(source, packet);
                } else {
                    handler.handleSend(source, packet);
                }
            } catch (Exception e) {
                logger.ffdc(CLASS_NAME, "run", e, false);
                if (isReceive) {
                    handler.shutdownReceive(source, e);
                } else {
                    handler.shutdownSend(source, e);
                }
            }
        }
    }
}
