package com.ibm.mqtt.trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps trace groups and trace points for rendering. Groups and size are static, so every renderer
 * shares one group table, while tracePoints holds only the points added through addGroup for this
 * instance.
 */
public class MQeTraceRenderer {

	public static short[] version = new short[] { 2, 0, 0, 2 };

	static int size = 0;

	/**
	 * Keyed by the decimal string of a group's bit mask, e.g. 16L is stored under "16".
	 */
	static Hashtable Groups = new Hashtable();

	Hashtable tracePoints = new Hashtable();

	static final private char GROUP_ERROR_CODE = 'E';
	static final private char GROUP_WARNING_CODE = 'W';
	static final private char GROUP_ENTRY_CODE = '>';
	static final private char GROUP_EXIT_CODE = '<';
	static final private char GROUP_ADAPTER_CALLING_CODE = 'A';
	static final private char GROUP_ADAPTER_RETURNED_CODE = 'R';
	static final private char GROUP_RULE_CALLING_CODE = 'U';
	static final private char GROUP_RULE_RETURNED_CODE = 'L';
	static final private char GROUP_BRIDGE_CODE = 'G';
	static final private char GROUP_COMMS_OUTGOING_CODE = 'C';
	static final private char GROUP_CHANNEL_MANAGEMENT_CODE = 'N';
	static final private char GROUP_MESSAGE_STATE_CODE = 'M';
	static final private char GROUP_THREAD_CONTROL_CODE = 'O';
	static final private char GROUP_MESSAGE_STORE_CODE = 'V';
	static final private char GROUP_ADMINISTRATION_CODE = 'H';
	static final private char GROUP_EXCEPTION_CODE = 'X';
	static final private char GROUP_JMS_CODE = 'J';
	static final private char GROUP_SECURITY_CODE = 'S';
	static final private char GROUP_COMMS_INCOMING_CODE = 'Y';
	static final private char GROUP_TRANSACTION_CODE = 'Z';
	static final private char GROUP_API_CODE = 'P';
	static final private char GROUP_INFO_CODE = 'D';
	static final private char GROUP_MQSERIES_CODE = 'Q';

	private static final boolean DEBUG = true;

	/**
	 * Groups is static, so each new renderer puts fresh groups under the built-in keys, replacing
	 * the entries already there. Groups under other keys stay, and size is recounted from the
	 * table.
	 */
	public MQeTraceRenderer() {
		String name = null;

		// Registers the built-in groups, keyed by their bit mask
		name = new String("ERROR");
		Groups.put(String.valueOf(1L), new MQeTracePointGroup(name, GROUP_ERROR_CODE, 1L));
		name = new String("WARNING");
		Groups.put(String.valueOf(2L), new MQeTracePointGroup(name, GROUP_WARNING_CODE, 2L));
		name = new String("ENTRY");
		Groups.put(String.valueOf(4L), new MQeTracePointGroup(name, GROUP_ENTRY_CODE, 4L));
		name = new String("EXIT");
		Groups.put(String.valueOf(8L), new MQeTracePointGroup(name, GROUP_EXIT_CODE, 8L));
		name = new String("ADAPTER_CALLING");
		Groups.put(String.valueOf(16L), new MQeTracePointGroup(name, GROUP_ADAPTER_CALLING_CODE, 16L));
		name = new String("ADAPTER_RETURNED");
		Groups.put(String.valueOf(32L), new MQeTracePointGroup(name, GROUP_ADAPTER_RETURNED_CODE, 32L));
		name = new String("RULE_CALLING");
		Groups.put(String.valueOf(64L), new MQeTracePointGroup(name, GROUP_RULE_CALLING_CODE, 64L));
		name = new String("RULE_RETURNED");
		Groups.put(String.valueOf(128L), new MQeTracePointGroup(name, GROUP_RULE_RETURNED_CODE, 128L));
		name = new String("BRIDGE");
		Groups.put(String.valueOf(256L), new MQeTracePointGroup(name, GROUP_BRIDGE_CODE, 256L));
		name = "MQSERIES";
		Groups.put(String.valueOf(8388608L), new MQeTracePointGroup(name, GROUP_MQSERIES_CODE, 8388608L));
		name = new String("COMMS_OUTGOING");
		Groups.put(String.valueOf(512L), new MQeTracePointGroup(name, GROUP_COMMS_OUTGOING_CODE, 512L));
		name = new String("CHANNEL_MANAGEMENT");
		Groups.put(String.valueOf(1024L), new MQeTracePointGroup(name, GROUP_CHANNEL_MANAGEMENT_CODE, 1024L));
		name = new String("MESSAGE_STATE");
		Groups.put(String.valueOf(2048L), new MQeTracePointGroup(name, GROUP_MESSAGE_STATE_CODE, 2048L));
		name = new String("THREAD_CONTROL");
		Groups.put(String.valueOf(4096L), new MQeTracePointGroup(name, GROUP_THREAD_CONTROL_CODE, 4096L));
		name = new String("MESSAGE_STORE");
		Groups.put(String.valueOf(8192L), new MQeTracePointGroup(name, GROUP_MESSAGE_STORE_CODE, 8192L));
		name = new String("ADMIN");
		Groups.put(String.valueOf(16384L), new MQeTracePointGroup(name, GROUP_ADMINISTRATION_CODE, 16384L));
		name = new String("EXCEPTION");
		Groups.put(String.valueOf(32768L), new MQeTracePointGroup(name, GROUP_EXCEPTION_CODE, 32768L));
		name = new String("JMS");
		Groups.put(String.valueOf(65536L), new MQeTracePointGroup(name, GROUP_JMS_CODE, 65536L));
		name = new String("SECURITY");
		Groups.put(String.valueOf(131072L), new MQeTracePointGroup(name, GROUP_SECURITY_CODE, 131072L));
		name = new String("COMMS_INCOMING");
		Groups.put(String.valueOf(262144L), new MQeTracePointGroup(name, GROUP_COMMS_INCOMING_CODE, 262144L));
		name = new String("TRANSACTION");
		Groups.put(String.valueOf(524288L), new MQeTracePointGroup(name, GROUP_TRANSACTION_CODE, 524288L));
        name = new String("API");
        Groups.put(String.valueOf(1048576L), new MQeTracePointGroup(name, GROUP_API_CODE, 1048576L));
        name = new String("INFO");
        Groups.put(String.valueOf(2097152L), new MQeTracePointGroup(name, GROUP_INFO_CODE, 2097152L));
		// Counts every entry in the shared table, not just the built-in groups, because groups
		// added earlier survive.
		size = Groups.size();
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Loads a ResourceTable and updates MQeTracePointGroup : For
	 * every read TracePoint it checks all the groups it is member of. And for
	 * each group it adds that TracePoint to the corresponding MQeTracePointGroup
	 * ////////////////////////////////////////////////////////////////////////
	 */
	public void loadResourceTable() {

		MQeTraceResource msgResource = null;
		long msgGroups = 0;
		long groupBitMask = 0;

		Enumeration e;
		MQeTracePointGroup currGroup = null;

		// A point joins a group only when all of the group's bits are set in its own mask. For
		// example, mask 1048580 = 1048576 (API) + 4 (ENTRY) joins both groups, while a mask of 0
		// joins none. Any exception ends the load, leaving the groups filled up to that point.
		try {
			msgResource = new MQeTraceResource();
			for (Enumeration msgTpEnum = msgResource.getKeys(); msgTpEnum.hasMoreElements();) {
				MQeTracePoint msgObject = (MQeTracePoint) msgResource.handleGetObject((String) msgTpEnum.nextElement());
				msgGroups = msgObject.getGroupsBitMask();
				for (e = Groups.elements(); e.hasMoreElements();) {
					currGroup = (MQeTracePointGroup) e.nextElement();
					groupBitMask = currGroup.getBitMask();
					if ((msgGroups & groupBitMask) == groupBitMask)
						currGroup.addTracePoint(msgObject);
				}
			}

		} catch (Exception ex) {
		}
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Add a MessageGroup to Hashtable. To add, the MessageGroup's
	 * bitMask is used as a unique key. Every member trace point of the group
	 * gets this group added to it and is registered as a trace point.
	 * //////////////////////////////////////////////////////////////////////
	 */

	public boolean addGroup(MQeTracePointGroup newGroup) {
		// Only the mask key counts as identity. The first clash returns false before the table or
		// any trace point is touched.
		long mask = newGroup.getBitMask();

		for (Enumeration maskChk = Groups.keys(); maskChk.hasMoreElements();) {
			String key = (String) maskChk.nextElement();
			if ((String.valueOf(mask).equals(key)) || newGroup.getName() == ((MQeTracePointGroup) Groups.get(key)).getName()) {
				System.out.println(mask + "This bitMask already exsists. Please give a unique bitMask");
				return false;
			}
		}

		// The group is stored before its members are registered. If the put fails, the method
		// returns false with no member changed.
		try {
			Groups.put((String.valueOf(mask)), newGroup);
			size++;
			System.out.println("size of hashtable is:" + size);
		}

		catch (NullPointerException ne) {
			return false;
		}

		MQeTracePoint[] memberTracePoints = newGroup.getTracePoints();

		// Each member gets the group added and is then registered here. addTracePoint refuses
		// numbers defined in MQeTraceResource, so only custom points end up in tracePoints.
		for (int i = 0; i < memberTracePoints.length; i++) {
			memberTracePoints[i].addGroup(newGroup);
			addTracePoint(memberTracePoints[i]);
		}

		return true;
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Removes a MessageGroup from Hashtable. The MessageGroup to be
	 * removed is identified only by the BitMask of the given group. Member trace
	 * points left without any group are removed as well.
	 * //////////////////////////////////////////////////////////////////////
	 */
	public boolean

	removeGroup(MQeTracePointGroup group) {
		// Only the mask of the argument is used. The members come from the stored group, which may
		// be a different instance.
		long mask = group.getBitMask();

		MQeTracePointGroup removedGroup = (MQeTracePointGroup) Groups.remove(String.valueOf(mask));
		if (null == removedGroup)
			return false;

		MQeTracePoint[] memberTracePoints = removedGroup.getTracePoints();

		for (int i = 0; i < memberTracePoints.length; i++) {

			memberTracePoints[i].removeGroup(removedGroup);

			// Once a point has no group bits left, it is dropped from this renderer's own table.
			if (memberTracePoints[i].getGroupsBitMask() == 0)
				removeTracePoint(memberTracePoints[i].getMessageNumber());
		}

		// Runs only after a group was actually removed.
		size--;

		return true;
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Get all Groups added to the MessageRenderer. Enumerates the
	 * elements of the Groups Hashtable //
	 * //////////////////////////////////////////////////////////////////////
	 */
	public static MQeTracePointGroup[] getGroups() {

		System.out.println("Coming into the getGroups() method of MQeTraceGRoups class ");
		int count = 0;
		int i = 0;

		// The array is sized from the table before enumerating. Its order is the Hashtable's and
		// has no meaning.
		count = Groups.size();

		MQeTracePointGroup[] tracePointGroups = new MQeTracePointGroup[count];

		for (Enumeration groupEnum = Groups.elements(); groupEnum.hasMoreElements();) {
			tracePointGroups[i] = (MQeTracePointGroup) groupEnum.nextElement();
			count++;
			i++;
		}

		return tracePointGroups;
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Get MessageGroup with the given key from Groups //
	 * //////////////////////////////////////////////////////////////////////
	 */
	public static MQeTracePointGroup getGroup(String key) {
		// Expects the decimal mask string, e.g. "1024". Returns null for an unknown key.
		return (MQeTracePointGroup) Groups.get(key);
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Adds a TracePoint to Hashtable. The message number is used
	 * as KEY. Trace points already defined in MQeTraceResource are not added,
	 * nor is one whose message number is already present. This Method does not
	 * check for whether the tracepoint is in the group or not. //
	 * //////////////////////////////////////////////////////////////////////
	 */
	private boolean addTracePoint(MQeTracePoint tracePoint) {
		short msgnum = tracePoint.getMessageNumber();

		Object prevEntry = null;
		MQeTraceResource tpResource = new MQeTraceResource();

		// Built-in numbers are refused, so a custom point can never shadow a resource entry.
		if (null == tpResource.handleGetObject(java.lang.Integer.toString(msgnum))) {
			// If the number was already present, the earlier point is put back, so the first
			// registration wins and false is returned.
			if (null == (prevEntry = tracePoints.put(java.lang.Integer.toString(msgnum), tracePoint))) {
				return true;
			} else {
				tracePoints.put(java.lang.Integer.toString(msgnum), prevEntry);
				return false;
			}
		} else {
			System.out.println(" Returned without adding tp ");
			return false;
		}
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: Removes a Tracepoint from the Hashtable. Does not check
	 * whether the tracepoint is present in any group.
	 * //////////////////////////////////////////////////////////////////////
	 */
	private MQeTracePoint

	removeTracePoint(short msgNumber) {
		Object remEntry = null;

		// Returns null when the number was not registered here, including for built-in points.
		if (null == (remEntry = tracePoints.remove(java.lang.Integer.toString(msgNumber)))) {
			return null;

		} else {
			return (MQeTracePoint) remEntry;
		}
	}

	/*
	 * ////////////////////////////////////////////////////////////////////// //
	 * Description: getTracePoint is used get a Tracepoint. First it checks
	 * MQeTraceResource and gives any that is found; else checks the
	 * tracepoints hashtable. Else returns null.
	 * ////////////////////////////////////////////////////////////////////////
	 */
	public MQeTracePoint getTracePoint(short msgNumber) {

		// The resource is checked first. A custom point is returned only for a number the resource
		// does not define.
		MQeTraceResource msgResource = new MQeTraceResource();
		MQeTracePoint tracePoint = null;
		tracePoint = (MQeTracePoint) msgResource.handleGetObject(java.lang.Integer.toString(msgNumber));
		if (tracePoint == null) {
			return (MQeTracePoint) tracePoints.get(java.lang.Integer.toString(msgNumber));
		} else {
			return tracePoint;
		}
	}

	public String getMessage(short msgNumber, Object[] args) throws Exception {
		MQeTracePoint tracePoint = getTracePoint(msgNumber);
		// For an unknown number, the arguments are joined with no separator, e.g. {"a", 5} gives
		// "a5". A null array or null element throws NullPointerException.
		if (null == tracePoint) {
			StringBuffer tempStr = new StringBuffer();
			int i = 0;
			for (i = 0; i < args.length; i++) {
				tempStr = tempStr.append(args[i].toString());
			}
			return tempStr.toString();
		} else {
			return tracePoint.getMessage(args);
		}
	}

	public static String getBuildName() {
		return MQeTraceResource.buildName;
	}

	public static short[] getBuildVersion() {
		return MQeTraceResource.buildVersion;
	}

}
