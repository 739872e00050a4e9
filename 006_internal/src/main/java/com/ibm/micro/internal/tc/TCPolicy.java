/*
 * Describes a connection policy as a named type plus retry, idle, duration, watermark, delay and
 * calendar settings, and builds each instance through one of five static create methods, the only
 * callers of the private setters. Each factory sets name and type, then copies its arguments into
 * fields. The calendar and message-based kinds also validate the priority and volume watermark
 * pairs, which sets the required flags. The calendar kind further validates the day, hour and
 * minute arrays before storing them. A validation failure surfaces as TCException and no policy is
 * returned.
 */
package com.ibm.micro.internal.tc;

public class TCPolicy {
	// Public constants for our standard policies
	public static final int POLICY_TYPE_UNDEFINED = -1;
	/**
	 * Type codes 0 to 4 pair one to one with the POLICY_NAME strings below, and each factory sets
	 * a matching pair.
	 */
	public static final int POLICY_TYPE_ALWAYS_CONNECTED = 0;
	public static final int POLICY_TYPE_CALENDAR = 1;
	public static final int POLICY_TYPE_MANUAL = 2;
	public static final int POLICY_TYPE_MESSAGE_BASED = 3;
	public static final int POLICY_TYPE_TARIFF_BASED = 4;

	/**
	 * Name reported by getName on a policy that never passed through a factory, matching the
	 * undefined type code.
	 */
	public static final String POLICY_NAME_UNDEFINED = "undefined-connection-policy-definition";
	public static final String POLICY_NAME_ALWAYS_CONNECTED = "AlwaysConnectedConnectionPolicyDefinition";
	public static final String POLICY_NAME_CALENDAR = "CalendarConnectionPolicyDefinition";
	public static final String POLICY_NAME_MANUAL = "ManualConnectionPolicyDefinition";
	public static final String POLICY_NAME_MESSAGE_BASED = "MessageBasedConnectionPolicyDefinition";
	public static final String POLICY_NAME_TARIFF_BASED = "TariffBasedConnectionPolicyDefinition";

	// Limits for the calendar-related parameters
	private static int MIN_DAY = 1;
	/**
	 * Inclusive bounds that checkArray applies to entries other than the all marker: days 1 to 7,
	 * hours 0 to 23, minutes 0 to 59.
	 */
	private static int MAX_DAY = 7;
	private static int MIN_HOUR = 0;
	private static int MAX_HOUR = 23;
	private static int MIN_MINUTE = 0;
	private static int MAX_MINUTE = 59;

	/**
	 * Type and name keep their undefined defaults unless a create method sets them, so a TCPolicy
	 * made with the implicit public constructor stays undefined.
	 */
	private int type = POLICY_TYPE_UNDEFINED;

	private String name = POLICY_NAME_UNDEFINED;
	// the interval between connection retries
	private int connectionRetryInterval;
	// the time we will continue trying to reestablish a connection
	private int connectionRetryDuration;

	/**
	 * Set only by the calendar, message-based and tariff-based factories, and 0 for the other
	 * kinds.
	 */
	private int idleTimeout;
	private int maximumConnectionDuration;

	/**
	 * Watermark pairs are validated by checkWatermarks, and a pair left at 0 and 0 means that
	 * criterion is not required.
	 */
	private int messagePriorityHighWatermark;
	private int messagePriorityLowWatermark;

	private int messageVolumeLowWatermark;
	private int messageVolumeHighWatermark;

	/**
	 * Set to true only by checkWatermarks, when the matching high watermark is strictly above the
	 * low one, and never reset to false.
	 */
	private boolean isPriorityRequired = false;
	private boolean isVolumeRequired = false;
	/**
	 * Calendar start times, stored as passed without copying, so the getters return the same
	 * arrays and a caller's later changes show through. They are null for every kind other than
	 * calendar.
	 */
	private int[] connectDaysOfWeek;

	private int[] connectHours;
	private int[] connectMinutes;

	/**
	 * Set only by the message-based and tariff-based factories.
	 */
	private int connectionDelay;

	/**
	 * Returns the stored array itself, not a copy, and the other two array getters behave the same
	 * way.
	 */
	public int[] getConnectDaysOfWeek() {
		return connectDaysOfWeek;
	}

	public int[] getConnectHours() {
		return connectHours;
	}

	public int getConnectionDelay() {
		return connectionDelay;
	}

	public int getConnectionRetryDuration() {
		return connectionRetryDuration;
	}

	public int getConnectionRetryInterval() {
		return connectionRetryInterval;
	}

	public int[] getConnectMinutes() {
		return connectMinutes;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public int getMaximumConnectionDuration() {
		return maximumConnectionDuration;
	}

	public int getMessagePriorityHighWatermark() {
		return messagePriorityHighWatermark;
	}

	public int getMessagePriorityLowWatermark() {
		return messagePriorityLowWatermark;
	}

	public int getMessageVolumeHighWatermark() {
		return messageVolumeHighWatermark;
	}

	public int getMessageVolumeLowWatermark() {
		return messageVolumeLowWatermark;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public boolean isPriorityRequired() {
		return isPriorityRequired;
	}

	public boolean isVolumeRequired() {
		return isVolumeRequired;
	}

	/**
	 * Called only from checkWatermarks, after a priority pair passes with high above low.
	 */
	private void requirePriority() {
		isPriorityRequired = true;
	}

	private void requireVolume() {
		isVolumeRequired = true;
	}

	private void setConnectDaysOfWeek(int[] connectDaysOfWeek) {
		this.connectDaysOfWeek = connectDaysOfWeek;
	}

	private void setConnectHours(int[] connecthours) {
		this.connectHours = connecthours;
	}

	private void setConnectionDelay(int connectionDelay) {
		this.connectionDelay = connectionDelay;
	}

	private void setConnectionRetryDuration(int connectionRetryDuration) {
		this.connectionRetryDuration = connectionRetryDuration;
	}

	private void setConnectionRetryInterval(int connectionRetryInterval) {
		this.connectionRetryInterval = connectionRetryInterval;
	}

	private void setConnectMinutes(int[] connectMinutes) {
		this.connectMinutes = connectMinutes;
	}

	private void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	private void setMaximumConnectionDuration(int maximumConnectDuration) {
		this.maximumConnectionDuration = maximumConnectDuration;
	}

	private void setMessagePriorityHighWatermark(
			int messagePriorityHighWatermark) {
		this.messagePriorityHighWatermark = messagePriorityHighWatermark;
	}

	private void setMessagePriorityLowWatermark(int messagePriorityLowWatermark) {
		this.messagePriorityLowWatermark = messagePriorityLowWatermark;
	}

	private void setMessageVolumeHighWatermark(int messageVolumeHighWatermark) {
		this.messageVolumeHighWatermark = messageVolumeHighWatermark;
	}

	private void setMessageVolumeLowWatermark(int messageVolumeLowWatermark) {
		this.messageVolumeLowWatermark = messageVolumeLowWatermark;
	}

	private void setName(String name) {
		this.name = name;
	}

	/**
	 * The type is set only by the factory methods of this class.
	 * 
	 * @param type
	 */
	private void setType(int type) {
		this.type = type;
	}

	/**
	 * Formats an array as name=[v1,v2,...] for exception text, so connectHours holding {5,25}
	 * gives connectHours=[5,25]. The array must be non-null, which checkArray ensures before
	 * calling it.
	 */
	private static void appendNamedArray(StringBuffer buf, int[] a,
			String namesText) {
		buf.append(namesText);
		buf.append("=[");
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append(a[i]);
		}
		buf.append("]");
	}

	/**
	 * A null or empty array fails first. In an array longer than one, the all marker may not
	 * appear anywhere: at index 0 it is reported as not-only, and elsewhere as not-first with its
	 * index. Then every other entry must be non-negative and between min and max. For hours,
	 * {ALL_HOURS} passes, {ALL_HOURS,5} fails not-only, {5,ALL_HOURS} fails not-first at index 1,
	 * and {24} fails too-high with max 23.
	 */
	private static void checkArray(int[] a, String arrayName, int all,
			String allName, int min, int max) throws TCException {
		// Check that the array is non-null and not empty
		if (null == a) {
			throw TCException
					.newConnectionStartTimeParameterNullException(arrayName);
		} else if (0 == a.length) {
			throw TCException
					.newConnectionStartTimeParameterEmptyException(arrayName);
		}
		// If the array contains the magic value 'all', then it should contain
		// no other values
		if (a.length > 1) {
			if (all == a[0]) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, a, arrayName);
				throw TCException
						.newConnectionStartTimeParameterAllNotOnlyException(
								allName, arrayName, buf.toString());
			}
			for (int i = 1; i < a.length; i++) {
				if (all == a[i]) {
					StringBuffer buf = new StringBuffer();
					appendNamedArray(buf, a, arrayName);
					throw TCException
							.newConnectionStartTimeParameterAllNotFirstException(
									allName, arrayName, i, buf.toString());
				}
			}
		}
		// Check that the non-all values are positive and within the
		// permitted range
		for (int i = 0; i < a.length; i++) {
			// The negative test runs before the min test, so for days a 0 is reported as too low
			// while -3 is reported as negative. Entries equal to the all marker skip all three
			// tests, so a lone marker passes whatever its value.
			if (a[i] != all && a[i] < 0) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, a, arrayName);
				throw TCException
						.newConnectionStartTimeParameterNegativeException(a[i],
								arrayName, i, buf.toString());
			} else if (a[i] != all && a[i] < min) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, a, arrayName);
				throw TCException
						.newConnectionStartTimeParameterTooLowException(a[i],
								arrayName, i, buf.toString(), min);
			} else if (a[i] != all && a[i] > max) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, a, arrayName);
				throw TCException
						.newConnectionStartTimeParameterTooHighException(a[i],
								arrayName, i, buf.toString(), max);
			}
		}

	}

	/**
	 * Checks days, then hours, then minutes, so the first failing array decides which exception is
	 * thrown.
	 */
	private static void checkCalendarTimes(int[] connectDaysOfWeek,
			int[] connectHours, int[] connectMinutes) throws TCException {
		// -1 is the magic value meaning "all"
		checkArray(connectDaysOfWeek, "connectDaysOfWeek", Constants.ALL_DAYS, "ALL_DAYS",
				MIN_DAY, MAX_DAY);
		checkArray(connectHours, "connectHours", Constants.ALL_HOURS, "ALL_HOURS", MIN_HOUR,
				MAX_HOUR);
		checkArray(connectMinutes, "connectMinutes", Constants.ALL_MINUTES, "ALL_MINUTES",
				MIN_MINUTE, MAX_MINUTE);
	}

	/**
	 * Reads both pairs back from tcp, so a factory must set the watermarks before calling it. For
	 * each pair, equal and non-zero throws, 0 and 0 leaves the criterion off, high below low
	 * throws reversed, and high above low sets the required flag. For example, priority 8 and 3
	 * requires priority, 5 and 5 throws, 3 and 8 throws, and 0 and 0 passes without requiring it.
	 * Priority is checked before volume, so a bad priority pair is reported first.
	 */
	private static void checkWatermarks(TCPolicy tcp) throws TCException {
		if (tcp.getMessagePriorityHighWatermark() == tcp
				.getMessagePriorityLowWatermark()) {
			if (0 != tcp.getMessagePriorityHighWatermark()) {
				throw TCException.newPriorityWatermarksEqualException(tcp
						.getMessagePriorityHighWatermark());
			}
		} else if (tcp.getMessagePriorityHighWatermark() < tcp
				.getMessagePriorityLowWatermark()) {
			throw TCException.newPriorityWatermarksReversedException(
					tcp.getMessagePriorityHighWatermark(), tcp
							.getMessagePriorityLowWatermark());
		} else {
			tcp.requirePriority();
		}

		if (tcp.getMessageVolumeHighWatermark() == tcp
				.getMessageVolumeLowWatermark()) {
			if (0 != tcp.getMessageVolumeHighWatermark()) {
				throw TCException.newVolumeWatermarksEqualException(tcp
						.getMessageVolumeHighWatermark());
			}
		} else if (tcp.getMessageVolumeHighWatermark() < tcp
				.getMessageVolumeLowWatermark()) {
			throw TCException.newVolumeWatermarksReversedException(tcp
					.getMessageVolumeHighWatermark(), tcp
					.getMessageVolumeLowWatermark());
		} else {
			tcp.requireVolume();
		}
	}

	/**
	 * Sets only the retry settings, so idle, duration, watermarks and delay stay 0 and the
	 * calendar arrays stay null.
	 */
	public static TCPolicy createAlwaysConnected(int connectionRetryInterval,
			int connectionRetryDuration) {
		TCPolicy tcp = new TCPolicy();
		tcp.setName(POLICY_NAME_ALWAYS_CONNECTED);
		tcp.setType(POLICY_TYPE_ALWAYS_CONNECTED);
		tcp.setConnectionRetryInterval(connectionRetryInterval);
		tcp.setConnectionRetryDuration(connectionRetryDuration);
		return tcp;
	}

	/**
	 * Watermarks are stored before checkWatermarks because it reads them from tcp. The arrays are
	 * validated before they are stored, and on any TCException the partly built policy is
	 * discarded.
	 */
	public static TCPolicy createCalendar(int connectionRetryInterval,
			int connectionRetryDuration, int idleTimeout,
			int maxConnectDuration, int messagePriorityHighWatermark,
			int messagePriorityLowWatermark, int messageVolumeHighWatermark,
			int messageVolumeLowWatermark, int[] connectDaysOfWeek,
			int[] connectHours, int[] connectMinutes) throws TCException {
		TCPolicy tcp = new TCPolicy();
		tcp.setName(POLICY_NAME_CALENDAR);
		tcp.setType(POLICY_TYPE_CALENDAR);
		tcp.setConnectionRetryInterval(connectionRetryInterval);
		tcp.setConnectionRetryDuration(connectionRetryDuration);
		tcp.setIdleTimeout(idleTimeout);
		tcp.setMaximumConnectionDuration(maxConnectDuration);
		tcp.setMessagePriorityHighWatermark(messagePriorityHighWatermark);
		tcp.setMessagePriorityLowWatermark(messagePriorityLowWatermark);
		tcp.setMessageVolumeHighWatermark(messageVolumeHighWatermark);
		tcp.setMessageVolumeLowWatermark(messageVolumeLowWatermark);
		checkWatermarks(tcp);
		checkCalendarTimes(connectDaysOfWeek, connectHours, connectMinutes);
		tcp.setConnectDaysOfWeek(connectDaysOfWeek);
		tcp.setConnectHours(connectHours);
		tcp.setConnectMinutes(connectMinutes);
		return tcp;
	}

	/**
	 * Fills the same fields as createAlwaysConnected and differs only in name and type.
	 */
	public static TCPolicy createManual(int connectionRetryInterval,
			int connectionRetryDuration) {
		TCPolicy tcp = new TCPolicy();
		tcp.setName(POLICY_NAME_MANUAL);
		tcp.setType(POLICY_TYPE_MANUAL);
		tcp.setConnectionRetryInterval(connectionRetryInterval);
		tcp.setConnectionRetryDuration(connectionRetryDuration);
		return tcp;
	}

	/**
	 * Watermarks are validated as in the calendar factory, and the delay is stored only after they
	 * pass; no calendar arrays are set.
	 */
	public static TCPolicy createMessageBased(int connectionRetryInterval,
			int connectionRetryDuration, int idleTimeout,
			int maxConnectDuration, int messagePriorityHighWatermark,
			int messagePriorityLowWatermark, int messageVolumeHighWatermark,
			int messageVolumeLowWatermark, int connectionDelay)
			throws TCException {
		TCPolicy tcp = new TCPolicy();
		tcp.setName(POLICY_NAME_MESSAGE_BASED);
		tcp.setType(POLICY_TYPE_MESSAGE_BASED);
		tcp.setConnectionRetryInterval(connectionRetryInterval);
		tcp.setConnectionRetryDuration(connectionRetryDuration);
		tcp.setIdleTimeout(idleTimeout);
		tcp.setMaximumConnectionDuration(maxConnectDuration);
		tcp.setMessagePriorityHighWatermark(messagePriorityHighWatermark);
		tcp.setMessagePriorityLowWatermark(messagePriorityLowWatermark);
		tcp.setMessageVolumeHighWatermark(messageVolumeHighWatermark);
		tcp.setMessageVolumeLowWatermark(messageVolumeLowWatermark);
		checkWatermarks(tcp);
		tcp.setConnectionDelay(connectionDelay);
		return tcp;
	}

	/**
	 * Takes no watermarks and runs no checks, so both required flags stay false and no TCException
	 * is thrown.
	 */
	public static TCPolicy createTariffBased(int connectionRetryInterval,
			int connectionRetryDuration, int idleTimeout,
			int maxConnectDuration, int connectionDelay) {
		TCPolicy tcp = new TCPolicy();
		tcp.setName(POLICY_NAME_TARIFF_BASED);
		tcp.setType(POLICY_TYPE_TARIFF_BASED);
		tcp.setConnectionRetryInterval(connectionRetryInterval);
		tcp.setConnectionRetryDuration(connectionRetryDuration);
		tcp.setIdleTimeout(idleTimeout);
		tcp.setMaximumConnectionDuration(maxConnectDuration);
		tcp.setConnectionDelay(connectionDelay);
		return tcp;
	}

}
