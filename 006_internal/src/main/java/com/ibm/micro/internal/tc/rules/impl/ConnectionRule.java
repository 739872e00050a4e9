/*
 * Base class that turns per-poll checks into an active or inactive flag. isActive keeps the flag
 * between calls. While inactive, it asks wantToStart. While active, it asks wantToStop and, if the
 * rule is still active, calls checkStateWhileActive, which does nothing unless a subclass
 * overrides it.
 */
package com.ibm.micro.internal.tc.rules.impl;

import com.ibm.micro.internal.tc.Constants;
import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.component.State;
import com.ibm.micro.internal.tc.rules.ManagedConnectionRule;
import com.ibm.micro.logging.Logger;

public abstract class ConnectionRule implements ManagedConnectionRule {
	protected Logger logger = null;
	/**
	 * Persists across isActive calls and is the only field this class changes after construction.
	 */
	protected boolean isActive = false;
	protected int connectionRetryInterval;
	protected int connectionRetryDuration;

	protected ConnectionRule(Logger logger, int connectionRetryInterval, int connectionRetryDuration){
	    this.logger = logger;
	    this.connectionRetryInterval = connectionRetryInterval;
	    this.connectionRetryDuration = connectionRetryDuration;
	}
	
	/**
	 * For rules that set their own retry values; both start as Constants.UNSET.
	 */
	protected ConnectionRule(Logger logger){
	    this.logger = logger;
	    this.connectionRetryInterval = Constants.UNSET;
	    this.connectionRetryDuration = Constants.UNSET;
	}
	
    /**
     * Example: when inactive, a true wantToStart returns true; on the next call, a true wantToStop
     * returns false and checkStateWhileActive is skipped.
     */
    public boolean isActive(State state) throws TransmissionControlException {
	    if (isActive == false) {
	        isActive = wantToStart(state);
	    }else{
            isActive = (wantToStop(state) == true) ? false : true;
            if (isActive == true) checkStateWhileActive(state);
        }
	    return isActive;
	}
	
	protected abstract boolean wantToStop(State state) throws TransmissionControlException;
	protected abstract boolean wantToStart(State state) throws TransmissionControlException;
    protected void checkStateWhileActive(State state) throws TransmissionControlException {}
    public int getConnectionRetryInterval(){
        return connectionRetryInterval;
    }
    public int getConnectionRetryDuration(){
    	return connectionRetryDuration;
    }
    
}
