/*
 * Describes one trace message: its number, a template text with '#' substitution markers, the
 * class, method and line it comes from, and a bit mask of the groups it belongs to. getMessage
 * fills the template's markers from an argument array, in order. Groups add or remove their bits
 * through addGroup and removeGroup, using each group's getBitMask value. Null method names are
 * replaced by a placeholder both in the constructors and in the setter. Null class names are
 * replaced only in the setter.
 */
package com.ibm.mqtt.trace;

public class MQeTracePoint {

    // =============================================================================
    // CONSTRUCTORS
    // =============================================================================
    public MQeTracePoint(short messageNumber, String template,
            String sourceClassName, String sourceMethod, short sourceLineNumber) {

        msgNumber        = messageNumber;
        this.template         = template;
        // A null method becomes "Unknown", whereas setSourceMethod uses UNKNOWN_SOURCE_METHOD,
        // "unknown". The template and class name are stored as given, even when null.
        if (sourceMethod != null ) {
        	this.sourceMethod = sourceMethod;
        } else {
        	this.sourceMethod = "Unknown";
        }
        this.sourceClassName  = sourceClassName;
        this.sourceLineNumber = sourceLineNumber;
    }

    public MQeTracePoint(MQeTracePoint existingTracePoint)
            throws NullPointerException {

        // Copies every field, including the groups mask, through the protected constructor. A null
        // argument throws NullPointerException at the first getter call.
        this(existingTracePoint.getMessageNumber(), existingTracePoint
                .getTemplate(), existingTracePoint.getSourceClassName(),
                existingTracePoint.getSourceMethod(), existingTracePoint
                        .getSourceLineNumber(), existingTracePoint
                        .getGroupsBitMask());
    }

    /**
     * This constructor creates a trace point that belongs to the groups in
     * the passed groups mask. Programmatically created trace points
     * intended for use by developers should use the 5 argument public
     * constructor which does not have any groups mask argument declared.
     * @param messageNumber
     * @param template
     * @param sourceClassName
     * @param sourceMethod
     * @param sourceLineNumber
     * @param groupsMask
     */
    protected MQeTracePoint(short messageNumber, String template,
            String sourceClassName, String sourceMethod,
            short sourceLineNumber, long groupsMask) {

        msgNumber        = messageNumber;
        this.template         = template;
        if (sourceMethod != null ) {
        	this.sourceMethod = sourceMethod;
        } else {
        	this.sourceMethod = "Unknown";
        }
        this.sourceClassName  = sourceClassName;
        this.sourceLineNumber = sourceLineNumber;
        // A zero mask leaves groupsBitMask at its default of zero, so the trace point starts in no
        // group.
        if (groupsMask != 0) {
            groupsBitMask = groupsMask;
        }
    }

    // =============================================================================
    // STATIC DATA
    // =============================================================================

    public static short[] version = { 2, 0, 0, 2 };

    private short msgNumber;

    private String template;

    private String sourceMethod;

    /**
     * Holds the fully qualified classname of the source method
     */
    private String sourceClassName;

    private short sourceLineNumber;

    /**
     * Holds a bit mask which represents which groups this trace point
     * belongs to
     */
    private long groupsBitMask;

    /**
     * This constant indicates the minim value that may be used for a user
     * defined message number
     */
    public static final int MESSAGE_NUMBER_USER_DEFINED_MINIMUM = 0;

    /**
     * This constant indicates the maximum value that may be used for a user
     * defined message number
     */
    public static final int MESSAGE_NUMBER_USER_DEFINED_MAXIMUM = 32767;

    /**
     * Separates the labels and values in the toString output.
     */
    final static String TEMPLATE_DELIMETER = ":";

    private static final String EMPTY_STRING = "";

    /**
     * getMessage compares only the first character of this string.
     */
    public final static String SUBSTITUTION_MARKER = "#";

    //Should be false for production builds
    private static final boolean DEBUG = false;

    /**
     * These placeholders are what the setters store when they are given null.
     */
    public final static String UNKNOWN_SOURCE_CLASS_NAME = "unknown";

    public final static short UNKNOWN_SOURCE_LINE_NUMBER = -1;

    public final static String UNKNOWN_SOURCE_METHOD = "unknown";

    public final static String UNKNOWN_TEMPLATE = "";

    /**
     * getMessage substitutes this text for a null argument.
     */
    private static final String NULL_STRING = "null";

    // =============================================================================
    // MEMBER FUNCTIONS
    // =============================================================================

    public short getMessageNumber() {
        return msgNumber;
    }

    public void setMessageNumber(short messageNumber) {
        msgNumber = messageNumber;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        // Converting null to an empty string means getMessage later returns an empty message
        // instead of failing.
        if (null == template) {
            this.template = EMPTY_STRING;
        } else {
            this.template = template;
        }
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    protected long getGroupsBitMask() {

        return groupsBitMask;
    }

    public void setSourceMethod(String methodName) {
        if (null == methodName) {
            this.sourceMethod = UNKNOWN_SOURCE_METHOD;
        } else {
            this.sourceMethod = methodName;
        }
    }

    public void setSourceClassName(String className) {
        if (null == className) {
            this.sourceClassName = UNKNOWN_SOURCE_CLASS_NAME;
        } else {
            this.sourceClassName = className;
        }
    }

    public String getSourceClassName() {
        return this.sourceClassName;
    }

    public void setSourceLineNumber(short lineNumber) {
        this.sourceLineNumber = lineNumber;
    }

    public short getSourceLineNumber() {
        return this.sourceLineNumber;
    }

    public String toString() {
        StringBuffer localBuff = new StringBuffer();
        // Produces text such as "Message:5:Template:a#b:Method:run". The class name and line
        // number are not included.
        localBuff.append("Message");
        localBuff.append(TEMPLATE_DELIMETER);
        localBuff.append(String.valueOf(this.msgNumber));
        localBuff.append(TEMPLATE_DELIMETER);
        localBuff.append("Template");
        localBuff.append(TEMPLATE_DELIMETER);
        localBuff.append(this.template);
        localBuff.append(TEMPLATE_DELIMETER);
        localBuff.append("Method");
        localBuff.append(TEMPLATE_DELIMETER);
        localBuff.append(this.sourceMethod);
        return localBuff.toString();
    }

    protected void addGroup(MQeTracePointGroup group) {

        // OR is idempotent, so adding the same group twice leaves the mask unchanged.
        groupsBitMask = (group.getBitMask() | groupsBitMask);

    }

    protected void removeGroup(MQeTracePointGroup group) {

        // XOR runs only when the masks share a bit. For a group mask of 2 and a groupsBitMask of
        // 6, the result is 4. Removing a group the point is not in changes nothing.
        if ((group.getBitMask() & groupsBitMask) != 0) {

            groupsBitMask = (group.getBitMask() ^ groupsBitMask);

        }
    }

    // convenience methods
    public String getMessage(Object[] args) {
        StringBuffer outputString = new StringBuffer();
        String temp = getTemplate();
        short lastTokenIndex = -1;
        short tokenCount = 0;
        String replacementString = null;
        try {
            short strLength = (short) temp.length();

            // With null args, the template is returned unchanged, markers included.
            if (args != null) {

                for (short i = 0; i < strLength; i++) {
                    if (temp.charAt(i) == SUBSTITUTION_MARKER.charAt(0)) {
                        // Copies the literal text between the previous marker (or the start) and
                        // this one.
                        outputString.append(temp.substring(
                                lastTokenIndex + 1, i));
                        lastTokenIndex = i;
                        // Arguments are used in order. Once they run out, each further marker
                        // stays as '#', and extra arguments are ignored. Example: template
                        // "a#b#c#" with {"X", null} gives "aXbnullc#".
                        if (tokenCount < args.length) {
                            if (null == args[tokenCount]) {
                                replacementString = NULL_STRING;
                            } else {
                                replacementString = args[tokenCount].toString();
                            }
                            outputString.append(replacementString);
                        } else {
                            outputString.append(SUBSTITUTION_MARKER);
                        }
                        tokenCount++;
                    }
                }

                // Appends any text after the last marker. When the template ends with a marker,
                // nothing remains to append.
                if (lastTokenIndex < strLength - 1) {
                    outputString.append(temp.substring(lastTokenIndex + 1,
                            strLength));
                }
            } else {
                outputString.append(temp);
            }
        } catch (Exception e) {
            // A null template makes temp.length() throw. The exception is printed to standard
            // output, and the text built so far, here empty, is returned.
            System.out.println(new StringBuffer().append(
                    "MQeTracePoint#getMessage").append(e.toString())
                    .toString());
        }

        return (outputString.toString());
    }

}
