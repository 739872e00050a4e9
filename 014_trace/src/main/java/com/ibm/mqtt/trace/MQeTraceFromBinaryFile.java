/*
 * Decodes a binary trace file, named on the command line or by a caller, into readable records on
 * a PrintStream. The file is read whole into memory, wrapped in a ByteArrayInputStream and passed
 * to the inherited decodeBinary, along with the renderer and output stream held by the instance.
 * The outcome is kept in the isOk field. decodeBinaryFile returns it, and invokedFromCommandLine
 * turns it into the process exit code.
 */
package com.ibm.mqtt.trace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class MQeTraceFromBinaryFile extends MQeTraceFromBinary {

    // ============================================================================
    // CONSTRUCTORS
    // ============================================================================

    public MQeTraceFromBinaryFile(PrintStream out, MQeTraceRenderer renderer) {
        // Both setters run here, so a constructed decoder has its destination and formatting ready
        // before decodeBinaryFile is called.
        setOutputStream(out);
        setRenderer(renderer);
    }

    // ============================================================================
    // CONSTANT DEFINITIONS
    // ============================================================================

    public static short[] version = { 2, 0, 0, 2 };

    /**
     * Exit status passed to System.exit: 0 when the decode succeeded, -1 for a missing argument, a
     * missing file or a failed decode.
     */
    public static final int EXIT_CODE_WORKED = 0;
    public static final int EXIT_CODE_FAILED = -1;

    // Labels for use in outputting error messages
    public static final String LABEL_ERROR_TOO_FEW_PARAMETERS = "ERROR_TOO_FEW_PARAMETERS";
    public static final String LABEL_ERROR_FILE_DOES_NOT_EXIST = "ERROR_FILE_DOES_NOT_EXIST";
    public static final String LABEL_ERROR_UNHANDLED_EXCEPTION = "ERROR_UNHANDLED_EXCEPTION";
    public static final String LABEL_PARAMETERS_PASSED = "PARAMETERS_PASSED";
    public static final String LABEL_MIN_PARAMETERS_ALLOWED = "MIN_PARAMETERS_ALLOWED";
    public static final String LABEL_EXCEPTION_NAME = "EXCEPTION_NAME";
    public static final String LABEL_FILE_NAME = "FILE_NAME";
    public static final String LABEL_ERROR_INVALID_FILE_FORMAT = "ERROR_INVALID_FILE_FORMAT";

    // =============================================================
    // MEMBER VARIABLES
    // =============================================================
    FileInputStream in = null;

    private MQeTraceRenderer renderer = null;

    /**
     * Only args[0] is used as the file name; any further arguments are ignored.
     */
    private static final int MIN_COMMAND_LINE_PARAMETERS_ALLOWED = 1;

    // Output PrintStream
    private PrintStream outStream;

    // ============================================================================
    // MEMBER FUNCTIONS
    // ============================================================================

    public static void main(String args[]) {
        // Output goes to standard output. invokedFromCommandLine ends by calling System.exit, so
        // main never returns normally.
        MQeTraceRenderer renderer = new MQeTraceRenderer();
        MQeTraceFromBinaryFile me = new MQeTraceFromBinaryFile(System.out,
                renderer);

        me.invokedFromCommandLine(args);
    }

    public void setOutputStream(PrintStream out) {
        outStream = out;
    }

    // =============================================================
    // MQeTraceFromBinaryFile methods
    // =============================================================
    private boolean isOk = true;

    /**
     * Entry point for command-line decoder tool
     */
    private void invokedFromCommandLine(String[] args) {

        // With no arguments, the error lists the required minimum (1) and the count passed (0),
        // and no file is opened.
        if (args.length < MIN_COMMAND_LINE_PARAMETERS_ALLOWED) {
            logError(new String[] {
                    LABEL_ERROR_TOO_FEW_PARAMETERS,
                    LABEL_MIN_PARAMETERS_ALLOWED,
                    Integer.toString(MIN_COMMAND_LINE_PARAMETERS_ALLOWED),
                    LABEL_PARAMETERS_PASSED,
                    Integer.toString(args.length) });
            isOk = false;
        } else {
            decodeBinaryFile(args[0]);
        }
        // isOk is assigned on every path above, so it reflects this run only.
        int exitCode;

        if (isOk) {
            exitCode = EXIT_CODE_WORKED;
        } else {
            exitCode = EXIT_CODE_FAILED;
        }
        System.exit(exitCode);
    }

    /**
     * Given the passed file name, reformats the content (a binary trace file)
     * to standard output.
     * 
     * @return a boolean indication of whether the decode was successful
     */
    public boolean decodeBinaryFile(String fileName) {
        File sourceFile = new File(fileName);

        try {

            // A missing file is reported by name, and nothing is read or decoded.
            if (!sourceFile.exists()) {
                logError(new String[] {
                        LABEL_ERROR_FILE_DOES_NOT_EXIST, LABEL_FILE_NAME,
                        fileName });
                isOk = false;
            } else {
                try {
                    in = new FileInputStream(sourceFile);
                    // The buffer is sized from available(), so the whole file is loaded into one
                    // array before decoding starts.
                    byte[] array = new byte[in.available()];
                    in.read(array, 0, in.available());
                    ByteArrayInputStream bin = new ByteArrayInputStream(array);
                    // decodeBinary returns false on a truncated stream or any other exception,
                    // after it has already written or logged the reason.
                    isOk = decodeBinary(bin, outStream, renderer);
                } catch (FileNotFoundException ex) {
                    logError(new String[] {
                          LABEL_ERROR_FILE_DOES_NOT_EXIST, LABEL_FILE_NAME,
                          fileName });
                    isOk = false;
                } finally {
                    // The stream is closed whether decoding succeeded or threw. An IOException
                    // from close reaches the outer catch and marks the decode as failed.
                    if (in != null) {
                        in.close();
                    }
                }
            }

        } catch (Exception x) {

            // Any other exception, such as an I/O failure while reading, is logged with its text
            // and stack trace and counted as a failure.
            logError(new String[] { LABEL_ERROR_UNHANDLED_EXCEPTION,
                    LABEL_EXCEPTION_NAME, x.toString() });
            x.printStackTrace();
            isOk = false;

        }

        return isOk;
    }
    
    public void setRenderer(MQeTraceRenderer renderer) {
        this.renderer  = renderer;
    }
    //============================================================================
    // End of MQeTraceFromBinaryFile methods
    //============================================================================

}
