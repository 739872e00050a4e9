package com.ibm.micro.internal.tc;

/**
 * Interface which must be implemented by the transmission control
 * overseer i.e. whatever class is managing the transmission control.
 * Methods may be called by the transmission control when something
 * of interest happens.  
 */
public interface TCCallbackHandler
{
	/**
	 * Called by the transmission control to indicate events that occur
	 * because of time passing. Return false if encountering an event 
	 * where a pause in processing cannot be permitted. 
	 * For example:
	 * <ul>
	 * <li>The start of a new preferred policy period - could cause a policy change
	 * <li>Termination of an active policy period - could cause active policy to revert back to preferred
	 * <li>Notification of an end-of-period message set 
	 * </ul>
     *
     * @param tcState the transmission control state. 
	 */
	public boolean handleTimerEvent(TCState tcState); 
	
	/**
	 * Called by the transmission control following the receipt of an exception from
	 * the timer thread.   
	 * 
	 * @param tce the exception received by the timer thread.
	 */
	public void handleTimerException(TCException tce);
	
    /**
     * Called by the transmission control to indicate that the connection 
     * retry duration to be used for connections instigated by manual
     * control should be changed. It is the responsibility of the
     * overseer to reflect this in the ManualOverride object use to
     * modify manual control attempts.   
     * 
     * @see ManualOverride#setConnectionRetryDuration(int)
     */
    public void handleManualOverrideConnectionRetryDuration();
	
    /**
     * Called by the transmission control to indicate that the connection
     * retry interval to be used for connections instigated by manual
     * control should be changed. It is the responsibility of the
     * overseer to reflect this in the ManualOverride object use to
     * modify manual control attempts.   
     * 
     * @see ManualOverride#setConnectionRetryInterval(int)
     */
    public void handleManualOverrideConnectionRetryInterval();
	
    /**
     * Called by the transmission control to indicate that the connection 
     * retry duration to be used for connections instigated by policy
     * control should be changed. It is the responsibility of the
     * overseer to reflect this in the Policy object use to
     * modify policies.   
     * 
     * @see Policy#setConnectionRetryDuration(int, int, int)  
     */
    public void handlePolicyConnectionRetryDuration();
	
    /**
     * Called by the transmission control to indicate that the connection 
     * retry interval to be used for connections instigated by policy
     * control should be changed. It is the responsibility of the
     * overseer to reflect this in the Policy object use to
     * modify policies.
     *    
     * @see Policy#setConnectionRetryInterval(int, int, int)  
     */
    public void handlePolicyConnectionRetryInterval();
}
