package com.ibm.micro.logging;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Trace target handed to a component by its caller. Each entry carries the calling class, the
 * method, a message id and its inserts, and is written through java.util.logging. The integer
 * levels run from 1 (severe) to 7 (finest): 5 is fine, 6 is finer and 7 is finest.
 */
public class Logger {

    /** The java.util.logging levels for the integer levels 1 to 7. */
    private static final Level[] LEVELS = {
        Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST };

    private final java.util.logging.Logger target;

    /**
     * @param name the name of the java.util.logging logger that receives the entries
     */
    public Logger(String name) {
        target = java.util.logging.Logger.getLogger(name);
    }

    /**
     * @param level an integer level from 1 (severe) to 7 (finest)
     * @return whether an entry at this level would be written
     */
    public boolean isLoggable(int level) {
        return target.isLoggable(LEVELS[Math.max(1, Math.min(7, level))]);
    }

    public void fine(String className, String methodName, String messageId) {
        log(Level.FINE, className, methodName, messageId, null);
    }

    public void fine(String className, String methodName, String messageId, Object[] inserts) {
        log(Level.FINE, className, methodName, messageId, inserts);
    }

    public void finer(String className, String methodName, String messageId) {
        log(Level.FINER, className, methodName, messageId, null);
    }

    public void finer(String className, String methodName, String messageId, Object[] inserts) {
        log(Level.FINER, className, methodName, messageId, inserts);
    }

    public void finest(String className, String methodName, String messageId, Object[] inserts) {
        log(Level.FINEST, className, methodName, messageId, inserts);
    }

    /**
     * Records a failure the caller caught and could not pass on (first failure data capture).
     * @param throwable the failure, written with its stack trace
     * @param dump whether the caller asked for a full dump; the entry is the same either way
     */
    public void ffdc(String className, String methodName, Throwable throwable, boolean dump) {
        target.logp(Level.SEVERE, className, methodName, "FFDC " + throwable, throwable);
    }

    private void log(Level level, String className, String methodName, String messageId, Object[] inserts) {
        if (target.isLoggable(level)) {
            target.logp(level, className, methodName,
                        null == inserts ? messageId : messageId + " " + Arrays.toString(inserts));
        }
    }
}
