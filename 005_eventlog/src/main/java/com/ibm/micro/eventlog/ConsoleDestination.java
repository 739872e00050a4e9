package com.ibm.micro.eventlog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * The default Destination provides basic console logging
 */
public class ConsoleDestination implements LogDestination {

    /**
     * The constant for an error log entry
     */
    public static final int LOG_ERROR = 1;
    /**
     * the constant for a warning log entry
     */
    public static final int LOG_WARNING = 2;
    /**
     * The constant for an information log entry
     */
    public static final int LOG_INFO = 3;
    /**
     * The constant for a debug log entry
     */
    public static final int LOG_DEBUG = 4;

    /**
     * Writes the message to standard out for information and debug
     * severities, otherwise to standard error.
     */
    public void logMessage(int severity, String msg, long timeInMillis) {
        // Severity passes through unchanged, so the values 1 to 4 from EventLog select both the
        // output stream and the severity text.
        int mappedSeverity = mapSeverity(severity);
        StringBuffer buffer = formatMessage(msg, timeInMillis, mappedSeverity);

        // Anything other than info or debug, including out-of-range values, goes to standard
        // error.
        if (mappedSeverity == LOG_INFO || mappedSeverity == LOG_DEBUG)
            System.out.println(buffer.toString());
        else
            System.err.println(buffer.toString());
    }

    /**
     * Writes the message and the exception's stack trace to standard out for
     * information and debug severities, otherwise to standard error.
     */
    public void logMessage(int severity, String msg, Throwable exception, long timeInMillis) {
        // Callers pass a caught exception's cause, which may be null: then there is no stack trace.
        if (exception == null) {
            logMessage(severity, msg, timeInMillis);
            return;
        }
        int mappedSeverity = mapSeverity(severity);
        StringBuffer buffer = formatMessage(msg, timeInMillis, mappedSeverity);
        buffer.append("\n");
        // The stack trace is captured in memory so the message and the trace go out in a single
        // println and stay together on the stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(bos);

        exception.printStackTrace(printStream);
        buffer.append(bos.toString());

        printStream.close();
        buffer.append("\n");

        if (mappedSeverity == LOG_INFO || mappedSeverity == LOG_DEBUG)
            System.out.println(buffer.toString());
        else
            System.err.println(buffer.toString());
    }

    /**
     * @return The date, severity text and message in a buffer
     * @param msg
     * @param timeInMillis
     * @param mappedSeverity
     */
    private StringBuffer formatMessage(String msg, long timeInMillis, int mappedSeverity) {
        // Date.toString renders the time in the default time zone.
        StringBuffer buffer = new StringBuffer(new Date(timeInMillis).toString());
        buffer.append(" ");
        buffer.append(getSeverityString(mappedSeverity));
        buffer.append(" ");
        buffer.append(msg);
        return buffer;
    }

    /**
     * @return The class name of this destination.
     */
    public String getName() {
        return getClass().getName();
    }

    /**
     * @return The log destination type.
     */
    public String getType() {
        return LogDestination.TYPE;
    }

    /**
     * Maps the severity to this destination's severity.
     */
    public int mapSeverity(int severity) {
        // pass through
        return severity;
    }

    private String getSeverityString(int severity) {
        // The severity text is message key 1 to 4 of the log manager's own catalog, so that
        // catalog must be registered and must define those keys.
        return LogManager.getInstance().translate(LogManager.getInstance().getLogCatalogId(), severity, new Object[0]);
    }
}
