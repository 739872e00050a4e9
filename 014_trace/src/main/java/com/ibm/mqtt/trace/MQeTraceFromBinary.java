package com.ibm.mqtt.trace;

import com.ibm.mqtt.MQe;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.PrintStream;

/**
 * Decodes a binary trace stream. It writes one header record, then body records up to and
 * including a footer record, each passed in order to MQeTraceToReadable.outputRecord.
 */
public class MQeTraceFromBinary {

    //============================================================================
    // CONSTANT DEFINITIONS
    //============================================================================

    public static short[] version = { 2, 0, 0, 2 };

    private static final int FORMAT_VERSION_SUPPORTED = 1;
    private static final int BYTES_IN_A_SHORT = 2;
    private static final int BYTES_IN_A_INT = 4;
    private static final int BYTES_IN_A_LONG = 8;

    // Labels for use in outputting error messages
    public static final String LABEL_ERROR_HEADER_INVALID_MAGIC_NUMBER = "ERROR_HEADER_INVALID_MAGIC_NUMBER";
    public static final String LABEL_ERROR_HEADER_UNSUPPORTED_FORMAT_VERSION = "ERROR_HEADER_UNSUPPORTED_FORMAT_VERSION";
    public static final String LABEL_NULL = "NULL";
    public static final String LABEL_EXPECTED_MAGIC_NUMBER = "EXPECTED_MAGIC_NUMBER";
    public static final String LABEL_WRONG_MAGIC_NUMBER_FOUND = "WRONG_MAGIC_NUMBER_FOUND";
    public static final String LABEL_FORMAT_VERSION_EXPECTED = "FORMAT_VERSION_EXPECTED";
    public static final String LABEL_WRONG_FORMAT_VERSION_FOUND = "WRONG_FORMAT_VERSION_FOUND";
    public static final String LABEL_UNEXPECTED_EXCEPTION = "UNEXPECTED_EXCEPTION";    
    
    // Should be false for production builds
    private static final boolean DEBUG = false;

    private static final String ERROR_INDENT_STRING = "    ";

    //============================================================================
    // MEMBER FUNCTIONS
    //============================================================================    

    protected static void logError(String[] error) {
        // Failures while formatting or printing are swallowed, so reporting an error never raises
        // a new one.
        try {
            System.err.println(getErrorMessage(error));
        } catch (Exception ex) {
            // Ignore
        }
    }
    
    /**
     * The array holds a message label first, then label/value pairs. For example {"A", "K", "v"}
     * gives "A    K : v\n", and a null value is shown as "NULL". If the last label has no value,
     * the read past the end is caught and printed, and the text built so far is returned.
     */
    private static String getErrorMessage(String[] error) {
        String output = lookupNLSMessage(error[0]); // First element is always
                                                    // the error message number
        try {
            int i = 1;

            // Start looking at second element in array and process in pairs,
            // for each pair the first element will be the key for a
            // message insert and the second the value of the insert itself
            while (i < error.length) {
                String errorNumber = error[i];
                String errorInsert = error[i + 1];

                if (errorInsert == null) {
                    errorInsert = lookupNLSMessage(LABEL_NULL);
                }

                String nlsMessage = lookupNLSMessage(errorNumber);
                output = new StringBuffer().append(output).append(
                        ERROR_INDENT_STRING).append(nlsMessage)
                        .append(" : ").append(errorInsert).append("\n")
                        .toString();

                i = i + 2; // Move onto next pair
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception").append(
                    ex.toString()).toString());
        }

        return output;
    }

    /**
     * Returns the message text for the passed error label.
     * 
     * @return String - the error label itself
     * @param errorIndex - the error label
     */
    private static String lookupNLSMessage(String errorIndex) {
        // Just return the error label
        return errorIndex;
    }
    
    // ============================================================
    // MQeTraceFromBinary processing of data stream
    // ============================================================

    /**
     * Decodes the passed binary trace data and writes it in readable form
     * to the passed output stream.
     */
    public static boolean decodeBinary(ByteArrayInputStream in,
            PrintStream outStream, MQeTraceRenderer renderer) {
        // The header must be decoded first because the body starts where the header ended.
        try {
            processHeader(in, outStream, renderer);
            processBody(in, outStream, renderer);
        } catch (EOFException eof) {
            unexpectedEndOfStreamReached(outStream, renderer);

            return false;
        } catch (Exception ex) {
            logError(new String[] { LABEL_UNEXPECTED_EXCEPTION });

            return false;
        }

        return true;
    }
    
    /**
     * Header layout: int magic number, short format version, four shorts of version,
     * length-prefixed ASCII sccsid, then a long timestamp. With an empty sccsid that is 4 + 2 + 8
     * + 2 + 8 = 24 bytes.
     */
    private static void processHeader(ByteArrayInputStream in,
            PrintStream outStream, MQeTraceRenderer renderer) throws Exception {

        int magicNumber = 0;
        short formatVersion = 0;
        short[] version = { 0, 0, 0, 0 };
        String sccsid = null;
        long timeStampMilliSecs = 0;

        // the biggest data item we will read in this method will be a long (8
        // bytes, so allocate a buffer at least this big)
        byte[] data = new byte[BYTES_IN_A_LONG];

        // -----------------------
        // magic number
        // -----------------------

        data = read(in, BYTES_IN_A_INT);

        magicNumber = MQe.byteToInt(data, 0);

        // A mismatch is logged but not thrown. The header record is still written, with the later
        // fields left at zero or null.
        if (-17978438 != magicNumber) {
            logError(new String[] { LABEL_ERROR_HEADER_INVALID_MAGIC_NUMBER,
                    LABEL_EXPECTED_MAGIC_NUMBER,
                    Integer.toString(-17978438),
                    LABEL_WRONG_MAGIC_NUMBER_FOUND,
                    Integer.toString(magicNumber) });
        } else {

            // -----------------------
            // format version
            // -----------------------

            data = read(in, BYTES_IN_A_SHORT);

            formatVersion = MQe.byteToShort(data, 0);

            // As with the magic number, a mismatch leaves version, sccsid and time unread and the
            // body is still processed.
            if (FORMAT_VERSION_SUPPORTED != formatVersion) {
                logError(new String[] {
                        LABEL_ERROR_HEADER_UNSUPPORTED_FORMAT_VERSION,
                        LABEL_FORMAT_VERSION_EXPECTED,
                        Integer.toString(FORMAT_VERSION_SUPPORTED),
                        LABEL_WRONG_FORMAT_VERSION_FOUND,
                        Integer.toString(formatVersion) });
            } else {

                // -----------------------
                // version
                // -----------------------

                for (int i = 0; i < 4; i++) {
                    data = read(in, BYTES_IN_A_SHORT);
                    version[i] = MQe.byteToShort(data, 0);
                }

                // -----------------------
                // sccsid
                // -----------------------

                sccsid = decodeAsciiString(in);

                // -----------------------
                // time
                // -----------------------

                data = read(in, BYTES_IN_A_LONG);
                timeStampMilliSecs = MQe.byteToLong(data, 0);

            }
        }

        // sccsid is null here when either header check failed.
        String[] inserts = { Integer.toString(magicNumber),
                Integer.toString(formatVersion),
                Integer.toString(version[0]), Integer.toString(version[1]),
                Integer.toString(version[2]), Integer.toString(version[3]),
                sccsid };
        
        // The header is output as an ordinary record with message number -23400 and placeholder
        // thread and hash values.
        MQeTraceToReadable.outputRecord(outStream, renderer, timeStampMilliSecs /* time */,
            (short) -23400 /* messageNumber: header record */,
            "unknown" /* threadName */, 0 /* threadHashcode */,
            "com.ibm.mqe.trace.MQeTraceFromBinary" /* tracingClassName */, 0/* hashCode */,
            0 /*traceEventType*/, inserts);
    }

    /**
     * Reads a number of bytes (specified by the bytesToRead argument) into a
     * byte array (of the same size), which is then returned.
     * 
     * @param in -
     *                the stream to read from
     * @param bytesToRead - the number of bytes to read
     * @throws EOFException
     */
    private static byte[] read(ByteArrayInputStream in, int bytesToRead)
            throws EOFException {
        // A short read, including -1 at end of stream, becomes EOFException, so callers never get
        // a partly filled array.
        byte[] targetBuffer = new byte[bytesToRead];
        int bytesRead = in.read(targetBuffer, 0, bytesToRead);

        if (bytesRead != bytesToRead) {
            throw new EOFException("Unexpected end of data reached");
        }

        return targetBuffer;
    }

    /**
     * On receipt of this event we just rewrite it reporting unexpected
     * end-of-stream
     */
    private static void unexpectedEndOfStreamReached(PrintStream outStream,
            MQeTraceRenderer renderer) {

        MQeTraceToReadable.outputRecord(outStream, renderer, Long.MAX_VALUE/* time */,
                (short) -23401/* messageNumber: unexpected end of stream */,
                null/*threadName*/,0/* threadHashcode */,
                null/* tracingClassName */, 0/*hashCode */,
                2097154L /* traceEventType */, new String[0]);
    }

    /**
     * Responsible for reading sequential records (i.e. method entries,
     * messages, method exits etc.) until a FOOTER record is
     * encountered.
     */
    private static void processBody(ByteArrayInputStream in,
            PrintStream outStream, MQeTraceRenderer renderer)
            throws EOFException {

        // The loop has no other exit: only a footer record or an exception ends it.
        while (!processBodyRecord(in, outStream, renderer)) {
            // until we receive FOOTER indicator continue to process records
        }
    }

    /**
     * Responsible for reading the next body record.
     * 
     * @return boolean a value to indicate if the last record read was the
     *         FOOTER record
     */
    private static boolean processBodyRecord(ByteArrayInputStream in,
            PrintStream outStream, MQeTraceRenderer renderer)
            throws EOFException {

        // Body record layout: long time, short message number, ASCII thread name, int thread hash,
        // ASCII class name, int hash, short insert count, then that many Unicode strings. With
        // empty strings and no inserts a record takes 8 + 2 + 2 + 4 + 2 + 4 + 2 = 24 bytes.
        boolean foundFooter = false;

        // the biggest data item we will read in this method will be a long (8
        // bytes, so allocate a buffer at least this big)
        byte[] data = new byte[BYTES_IN_A_LONG];

        // -----------------------
        // time
        // -----------------------
        long timeStampMilliSecs = 0;

        data = read(in, BYTES_IN_A_LONG);
        timeStampMilliSecs = MQe.byteToLong(data, 0);

        // -----------------------
        // message number
        // -----------------------
        short messageNumber = 0;

        data = read(in, BYTES_IN_A_SHORT);
        messageNumber = MQe.byteToShort(data, 0);
        
        // footer record numbers
        if ((messageNumber == -24000) ||
            (messageNumber == -24001) ||
            (messageNumber == -24002)) {
            // The footer is still decoded and output in full. The flag only stops the loop after
            // this record.
            foundFooter = true;
        }

        // -----------------------
        // thread name
        // -----------------------
        String threadName = null;

        threadName = decodeAsciiString(in);

        // -----------------------
        // thread hashcode
        // -----------------------
        int threadHashCode = 0;

        data = read(in, BYTES_IN_A_INT);
        threadHashCode = MQe.byteToInt(data, 0);

        // -----------------------
        // traceClassName
        // -----------------------
        String tracingClassName = null;
        String tracingClassNameRaw = decodeAsciiString(in);

        // Empty names are passed through without expansion.
        if (tracingClassNameRaw.equals("")) {
            tracingClassName = tracingClassNameRaw;
        } else {
            tracingClassName = expandClassName(tracingClassNameRaw);
        }

        // -----------------------
        // hashCode
        // -----------------------
        int hashCode = 0;

        data = read(in, BYTES_IN_A_INT);
        hashCode = MQe.byteToInt(data, 0);

        // number of inserts
        data = read(in, BYTES_IN_A_SHORT);

        short insertsToRead = MQe.byteToShort(data, 0);

        String[] inserts;
        // The count is a signed short. A value above 32767 reads as negative and this allocation
        // throws.
        inserts = new String[insertsToRead];

        // decode each insert as a Unicode string
        for (int i = 0; i < insertsToRead; i++) {
        	inserts[i] = decodeUnicodeString(in);
        }

        // Output the decoded record
        MQeTraceToReadable.outputRecord(outStream, renderer, timeStampMilliSecs /* time */,
            messageNumber /* messageNumber */, threadName /* threadName */,
            threadHashCode /* threadHashcode */, tracingClassName /* tracingClassName */, hashCode /* hashcode */,
            0 /* traceEventType */, inserts);

        return foundFooter;
    }

    /**
     * The 2-byte length counts bytes and is signed, so at most 32767 bytes can be read. A larger
     * value reads as negative.
     */
    private static String decodeAsciiString(ByteArrayInputStream in)
            throws EOFException {
        // strings are always preceded by the length as a 2-byte data
        // before processing can take place now read in that length
        byte[] shortData = read(in, BYTES_IN_A_SHORT);
        short length = MQe.byteToShort(shortData, 0);

        // convert the bytes to an ascii string
        return MQe.byteToAscii(read(in, length));
    }

    private static String decodeUnicodeString(ByteArrayInputStream in)
            throws EOFException {
        // strings are always preceded by the length as a 2-byte data
        // before processing can take place now read in that length
        byte[] shortData = read(in, BYTES_IN_A_SHORT);
        short length = MQe.byteToShort(shortData, 0);

        // Allocate byte array big enough to store the original
        // number of bytes translated to Unicode (which is x2)
        int bytesToRead = length * BYTES_IN_A_SHORT;
        byte[] data = read(in, bytesToRead);

        // Build Unicode string
        return MQe.byteToUnicode(data);
    }

    /**
     * Takes the passed class name (which if it begins with an abbreviation
     * token ending in ':') is expanded to the qualified name of the class.
     * 
     * @param originalClassName
     * @return the fully expanded class name
     */
    private static String expandClassName(String originalClassName) {
        String result = originalClassName;

        if (null != originalClassName) {

            // does className begin with an abbreviated class?
            int firstColon = originalClassName.indexOf(':');

            // if so, then replace token by its fully qualified name of the package
            if (firstColon != -1) {

                // The token keeps its colon: "X:Foo" gives "X:", which is compared against
                // abbreviations in that form.
                String shortVersion = originalClassName.substring(0,
                        firstColon + 1);

                boolean found = false;

                // search static data area for fully expanded version
                for (int i = 0; (!found) && (i < MQeTraceToBinary.prefixes.length); i = i + 2) {

                    // prefixes is read in pairs, the expansion at the even index and its
                    // abbreviation at the next one. The first matching pair wins, and the result
                    // is the expansion followed by the text after the first colon.
                    if (shortVersion.equals(MQeTraceToBinary.prefixes[i + 1])) {

                        found = true;

                        result = new StringBuffer().append(
                                MQeTraceToBinary.prefixes[i]).append(
                                originalClassName.substring(firstColon + 1))
                                .toString();
                    }
                }
            }
        }

        // Names with no colon or no matching abbreviation come back unchanged.
        return result;
    }
    // ============================================================
    // End of MQeTraceFromBinary processing of data stream
    // ============================================================

}
