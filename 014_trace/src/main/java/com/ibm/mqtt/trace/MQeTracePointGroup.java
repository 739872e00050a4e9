package com.ibm.mqtt.trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named set of trace points keyed by message number. Its bit mask is what trace points OR into
 * their groups mask.
 */
public class MQeTracePointGroup {

    //=============================================================================
    // Static data
    //=============================================================================

    public static short[] version = { 2, 0, 0, 2 };

    /**
     * Static and shared by every group. The low 48 bits (2^48 - 1) start out marked, so the
     * allocating constructor only hands out bits 48 to 62.
     */
    static long allocatedBits = 281474976710655L;

    String groupname;

    char abbr;

    long bitMask;

    /**
     * The data structure holding trace points belonging to the tracepointgroup
     */
    Hashtable tracePoints = new Hashtable();

    //=============================================================================
    // MQeTracePointGroup Methods
    //=============================================================================
    /**
     * Constructor which creates a new tracegroup for the passed formal name and
     * abbreviation. Assigns a bit mask value by ORing the allocated bits
     * against those of existing trace groups.
     * @param name -
     *                formal name of tracegroup
     * @parma abbreviation - char abbreviation for tracepoint group
     */

    public MQeTracePointGroup(String name, char abbreviation) throws Exception {
        groupname = name;
        abbr = abbreviation;

        boolean assigned = false;

        //get a bit mask for the group, do this by anding the existing pattern
        // agasint a group by group mask to discover the first unused position
        bitMask = 281474976710656L;

        //Use sign to determine of overflow, i.e. if negative (first bit is set)
        // then overflow has occurred
        while (bitMask > 0) {
            // Starting at bit 48 (2^48), the first bit not yet in allocatedBits is taken.
            if ((allocatedBits & bitMask) == 0) {
                //allocated found
                assigned = true;
                break;
            }
            // Shifting past bit 62 reaches the sign bit, the value turns negative and the loop
            // ends. At most 15 groups can therefore be allocated, and since bits are never
            // released, that limit holds for the life of the class.
            bitMask <<= 1;
        }

        // Here bitMask is negative and not a usable mask.
        if (!assigned) {
            Exception e = new Exception(
                    "Group list overflow, can not allocate bit mask for this group");
            throw e;
        }

        //or mask into allocated bits to ensure will not be used by another
        // newly created group
        allocatedBits |= bitMask;
    }

    /**
     * Constructor which creates a new tracegroup for the passed formal name and
     * abbreviation. Uses the bit range supplied instead of allocating its own.
     * Note this is a protected constructor.
     * @param name -
     *                formal name of tracegroup
     * @parma abbreviation - char abbreviation for tracepoint group
     */
    protected MQeTracePointGroup(String name, char abbreviation,
            long groupCode) {
        groupname = name;
        abbr = abbreviation;

        // The code is used as given and is not added to allocatedBits.
        bitMask = groupCode;
    }

    /**
     * Constructor which creates a new tracegroup holding the passed trace
     * points - no bitmask is allocated.
     * @param name -
     *                formal name of tracegroup
     * @parma abbreviation - char abbreviation for tracepoint group
     * @param tracePointArray -
     *                tracepoints to include in the group
     */
    public MQeTracePointGroup(String name, char abbreviation,
            MQeTracePoint[] tracePointArray) {
        groupname = name;
        abbr = abbreviation;

        // No bit mask is assigned here, so bitMask stays zero.
        int i = 0;

        try {
            // For duplicate message numbers the first point is kept. A null array or element
            // throws and is swallowed, and points added before it stay.
            for (; i < tracePointArray.length; i++) {
                String key = String.valueOf(tracePointArray[i]
                        .getMessageNumber());
                if (!tracePoints.containsKey(key)) {
                    tracePoints.put(key, tracePointArray[i]);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Method to return the formal name of the tracepoint group
     * @return groupname - formal name of groups
     */
    public String getName() {
        return groupname;
    }

    /**
     * Method to set or replace the formal name of this group
     * @param newName
     */
    public void setName(String newName) {
        groupname = newName;
    }

    /**
     * Method to get bit mask for this TracePointGroup
     * @return bitMask - bitMask for this group
     */
    public long getBitMask() {
        return bitMask;
    }

    /**
     * Method to set or replace the abbreviated identifier for this group
     * @param newAbbreviation
     */

    public void setAbbreviation(char newAbbreviation) {
        abbr = newAbbreviation;
    }

    /**
     * Method to return the TracePoint object for the messageNumber supplised
     * @param messageNumber
     * @return tracePoint with the messageNumber, null if not included in this
     *          group
     */
    public MQeTracePoint getTracePoint(short messageNumber) {
        // Keys are decimal strings of the message number, e.g. -5 is stored under "-5".
        String key = String.valueOf(messageNumber);

        return (MQeTracePoint) tracePoints.get(key);
    }

    /**
     * Method to add a TracePoint to this group
     * @param tracePoint
     * @return true if TracePoint is successfully added, false if the
     *          MessageNumber for the trace point already exists in this group
     */

    public boolean addTracePoint(MQeTracePoint tracePoint) {
        String key = String.valueOf(tracePoint.getMessageNumber());

        // An existing entry with the same message number is never replaced.
        if (!tracePoints.containsKey(key)) {

            tracePoints.put(key, tracePoint);
            return true;
        }

        return false;
    }

    /**
     * Method to remove a TracePoint from this group
     * @param msgNumber
     * @return true if TracePoint is successfully removed, false if the
     *          MessageNumber for the trace point doesn't exist in this group
     */

    public boolean removeTracePoint(short msgNumber) {
        String key = String.valueOf(msgNumber);

        // Only this table changes. The point's own groups mask is left as it was.
        if (null == tracePoints.remove(key)) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Method to return the TracePoints in this group as a TracePoints array
     * @return the array of TracePoints in this group
     */

    public MQeTracePoint[] getTracePoints() {
        int i = 0;

        int noOfElements = tracePoints.size();

        MQeTracePoint[] localTracePointArray = new MQeTracePoint[noOfElements];

        // Order follows Hashtable enumeration, not insertion order.
        Enumeration e = tracePoints.elements();

        while (e.hasMoreElements()) {
            localTracePointArray[i] = (MQeTracePoint) e.nextElement();
            i++;
        }

        return localTracePointArray;
    }

    /**
     * Method to determine if trace point with messageNumber is a member of this
     * group
     * @param msgNumber
     * @return true if the trace point is included in this group, false
     *          otherwise
     */
    public boolean contains(short msgNumber) {
        if (tracePoints.containsKey(String.valueOf(msgNumber))) {
            return true;
        } else {
            return false;
        }
    }

    //=============================================================================
    // End of MQeTracePointGroup
    //=============================================================================

}
