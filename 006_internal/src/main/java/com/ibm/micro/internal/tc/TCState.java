/*
 * Holds a connection level together with its retry interval and duration, fixed at construction
 * because no setter exists. The comparison methods let callers test the level and the retry values
 * separately or together, and toString shows all three with the level given by name.
 */
package com.ibm.micro.internal.tc;

public class TCState {
	/**
	 * Level codes, and getLevelAsString renders any other value as UNKNOWN(n).
	 */
	public static final int DISCONNECTED = 0;
	public static final int INBOUND_ONLY_FLOWS = 1;
	public static final int INBOUND_OUTBOUND_FLOWS = 2;

	private int level;
	private int retryInterval;
	private int retryDuration;

	public TCState(int level, int retryInterval, int retryDuration) {
		this.level = level;
		this.retryInterval = retryInterval;
		this.retryDuration = retryDuration;
	}

	/**
	 * Takes a TCState, so it overloads rather than overrides Object.equals. A null argument throws
	 * NullPointerException in levelEquals.
	 */
	public boolean equals(TCState tcs2) {
		return levelEquals(tcs2) && retryEquals(tcs2);
	}

	public int getLevel() {
		return level;
	}

	public String getLevelAsString() {
		if (DISCONNECTED == level) {
			return "DISCONNECTED";
		} else if (INBOUND_ONLY_FLOWS == level) {
			return "INBOUND_ONLY_FLOWS";
		} else if (INBOUND_OUTBOUND_FLOWS == level) {
			return "INBOUND_OUTBOUND_FLOWS";
		} else {
			return new StringBuffer().append("UNKNOWN(").append(level).append(
					")").toString();
		}
	}

	public int getRetryDuration() {
		return retryDuration;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public boolean levelEquals(TCState tcs2) {
		return getLevel() == tcs2.getLevel();
	}

	public boolean retryEquals(TCState tcs2) {
		return getRetryDuration() == tcs2.getRetryDuration()
				&& getRetryInterval() == tcs2.getRetryInterval();
	}

	/**
	 * Level 2, interval 10 and duration 60 give {level=INBOUND_OUTBOUND_FLOWS, retryInterval=10,
	 * retryDuration=60}.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		buf.append("level=");
		buf.append(getLevelAsString());
		buf.append(", ");
		buf.append("retryInterval=");
		buf.append(retryInterval);
		buf.append(", ");
		buf.append("retryDuration=");
		buf.append(retryDuration);
		buf.append("}");
		return buf.toString();
	}

}
