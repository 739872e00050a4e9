package com.ibm.micro.bridge;

/**
 * Called only after the uncaught exception has already been logged, and only for core-group
 * threads.
 */
public interface BridgeThreadGroupListener {

	/**
	 * @param bridgeName
	 *        The name of the bridge the thread belonged to.
	 * @param theThread
	 *        The thread in which the exception occured.
	 * @param theProblem
	 *        The throwable instance thrown when the problem occurred.
	 */
	public void exceptionOccured(String bridgeName, Thread theThread, Throwable theProblem);

}
