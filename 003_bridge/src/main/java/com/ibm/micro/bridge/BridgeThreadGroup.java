package com.ibm.micro.bridge;

import java.util.Hashtable;

public class BridgeThreadGroup extends ThreadGroup {

	private ThreadGroup coreThreadGroup;
	private ThreadGroup peripheralThreadGroup;

	private BridgeThreadGroupListener listener;

	private String bridgeName;
	/**
	 * Shared by every bridge in the JVM and keyed by bridge name; entries are never removed.
	 */
	private static Hashtable tgCollection = new Hashtable();

	/**
	 * Returns the thread group for the named bridge, creating and caching it on first use so that
	 * repeated calls for the same bridge share one thread group.
	 * @param bridgeName 
	 */
	public static BridgeThreadGroup getInstance(String bridgeName) {
		if (tgCollection.containsKey(bridgeName)) {
			return (BridgeThreadGroup) tgCollection.get(bridgeName);
		} else {
			BridgeThreadGroup tg = new BridgeThreadGroup(bridgeName);
			// Only set through getInstance; a group built directly reports a null bridge name to
			// the listener.
			tg.bridgeName = bridgeName;
			tgCollection.put(bridgeName, tg);
			return tg;
		}
	}

	public BridgeThreadGroup(String bridgeName) {
		super(bridgeName);
		coreThreadGroup = new ThreadGroup(this, "MicroBrokerBridgeCore");
		peripheralThreadGroup = new ThreadGroup(this, "MicroBrokerBridgePeripheral");
	}

	/**
	 * Creates no core or peripheral subgroups, so their getters return null and the listener is
	 * never called.
	 */
	public BridgeThreadGroup(ThreadGroup theParent, String name) {
		super(theParent, name);
	}

	/**
	 * Gets the thread group for the core bridge threads.
	 */
	public ThreadGroup getCoreThreadGroup() {
		return coreThreadGroup;
	}

	/**
	 * Gets the thread group for the peripheral bridge threads.
	 */
	public ThreadGroup getPeripheralThreadGroup() {
		return peripheralThreadGroup;
	}

	private void log(Thread theThread, Throwable theProblem) {
		if (theProblem instanceof BridgeException) {
			BridgeException e = (BridgeException)theProblem;
			// BridgeExceptions are logged by their message id and inserts, and all other
			// throwables go to FFDC.
			Bridge.getBridge().getLog().error(e.getMsgId(), e.getInserts(), theProblem);
		} else {
			Bridge.getBridge().getLog().ffdc(theThread, theProblem);
		}
	}

	/**
	 * Override the default handling of uncaught exceptions. Work out what kind of exception it is
	 * and call the appropriate Bridge logging method.
	 */
	public void uncaughtException(Thread theThread, Throwable theProblem) {
		log(theThread, theProblem);

		// Only threads directly in the core group reach the listener; threads in the peripheral
		// group or its subgroups are just logged.
		if (listener != null && theThread.getThreadGroup().equals(this.getCoreThreadGroup())) {
			listener.exceptionOccured(bridgeName,theThread, theProblem);
		}
	}

	public void setListener(BridgeThreadGroupListener theListener) {
		listener = theListener;
	}
}
