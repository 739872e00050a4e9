package com.ibm.micro.eventlog;

import java.util.ResourceBundle;

/**
 * The EventLog is the static interface shared by all event logging
 * users.
 */
public class EventLog {

    /**
     * Error severity
     */
    public static final int LOG_ERROR = 1;
    /**
     * Warning severity
     */
    public static final int LOG_WARNING = 2;
    /**
     * Information severity
     */
    public static final int LOG_INFO = 3;
    /**
     * Debug severity
     */
    public static final int LOG_DEBUG = 4;

    /**
     * The log manager
     */
    private static LogManager logManager = null;

    /**
     * Adds the message catalog specified by the resource bundle to the
     * message catalog list under the specified key.
     * @param messageCatalog The message catalog
     * @param catalogIdentifier The catalogue identifer to associate the catalog with
     */
    public static void addMessageCatalog(ResourceBundle messageCatalog, String catalogIdentifier) {
        // Registering under an existing id replaces that catalog for every user of the id.
        getLogManager().addMessageCatalog(messageCatalog, catalogIdentifier);
    }

    /**
     * Removes the specified message catalog from the log manager
     * @param catalogIdentifier The catalog identifier
     */
    public static void removeMessageCatalog(String catalogIdentifier) {
        // After removal, keyed messages for this id are logged as event 1002 instead of their own
        // text.
        getLogManager().removeMessageCatalog(catalogIdentifier);
    }

    /**
     * Formats the specified message and returns it as 
     * a string, prefixed with the catalog identifier, message key
     * and resource name.
     * @param catalogIdentifier
     * @param msgKey
     * @param resourceName
     * @param inserts
     * @return the formatted message, or null if the catalog is not found
     */
    public static String formatMessage(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts) {
        // The severity passed here does not change the text. The result is null when no catalog is
        // registered under the id, and nothing is logged in that case.
        return getLogManager().formatMessage(catalogIdentifier, msgKey, resourceName, LOG_INFO, inserts);
    }

    /**
     * Logs a message to the current log destination and severity.
     * Inserts are insert positions {0} .. {n} that must be numbered
     * sequentially starting at 0.
     * @param catalogIdentifier The message catalog
     * @param msgKey The message identifier to log
     * @param severity The severity - error warning, information or debug
     * @param resourceName The identifier of the resource reporting the event
     */
    public static void log(String catalogIdentifier, long msgKey, int severity, String resourceName) {
        // When the catalog is not registered, event 1002 is logged at error severity with the
        // catalog id and key as inserts, whatever severity was asked for.
        getLogManager().log(catalogIdentifier, msgKey, severity, resourceName);
    }

    /**
     * Logs a message to the current log destination and severity.
     * Inserts are insert positions {0} .. {n} that must be numbered
     * sequentially starting at 0.
     * @param catalogIdentifier The message catalog
     * @param msgKey The message identifier to log
     * @param severity The severity
     * @param resourceName The identifier of the resource reporting the event
     * @param inserts The array of inserts.
     */
    public static void log(
            String catalogIdentifier,
            long msgKey,
            int severity,
            String resourceName,
            Object[] inserts) {
        // The key-only overload formats with a null inserts array, so passing null here gives the
        // same result as that overload.
        getLogManager().log(catalogIdentifier, msgKey, severity, resourceName, inserts);
    }

    /**
     * Logs a message and exception trace to the current log destination and
     * severity.
     * Inserts are insert positions {0} .. {n} that must be numbered
     * sequentially starting at 0.
     * @param catalogIdentifier The message catalog
     * @param msgKey The message identifier to log
     * @param severity The severity
     * @param resourceName The identifier of the resource reporting the event
     * @param inserts The array of inserts.
     * @param ex The throwable to report to the log
     */
    public static void log(
            String catalogIdentifier,
            long msgKey,
            int severity,
            String resourceName,
            Object[] inserts,
            Throwable ex) {
        // The throwable goes to the destination together with the message; ConsoleDestination
        // appends its full stack trace. If the catalog is missing, only event 1002 is logged and
        // the throwable is dropped.
        getLogManager().log(catalogIdentifier, msgKey, severity, resourceName, inserts, ex);
    }

    /**
     * Logs a debug message directly to the current log destination
     * @param messageText the message text to log
     */
    public static void debug(String messageText) {
        // The text goes to the destination as given, without catalog lookup and without the
        // catalog id, key and resource name prefix.
        getLogManager().log(messageText, LOG_DEBUG);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     */
    public static void debug(String catalogIdentifier, long msgKey, String resourceName) {
        // The debug, info, warning and error methods differ only in the fixed severity they pass
        // on: 4, 3, 2 and 1.
        log(catalogIdentifier, msgKey, LOG_DEBUG, resourceName);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     */
    public static void debug(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts) {
        log(catalogIdentifier, msgKey, LOG_DEBUG, resourceName, inserts);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     * @param ex The throwable to report
     */
    public static void debug(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts,
            Throwable ex) {
        log(catalogIdentifier, msgKey, LOG_DEBUG, resourceName, inserts, ex);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     */
    public static void info(String catalogIdentifier, long msgKey, String resourceName) {
        log(catalogIdentifier, msgKey, LOG_INFO, resourceName);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     */
    public static void info(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts) {
        log(catalogIdentifier, msgKey, LOG_INFO, resourceName, inserts);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     * @param ex The throwable to report
     */
    public static void info(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts,
            Throwable ex) {
        log(catalogIdentifier, msgKey, LOG_INFO, resourceName, inserts, ex);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     */
    public static void warning(String catalogIdentifier, long msgKey, String resourceName) {
        log(catalogIdentifier, msgKey, LOG_WARNING, resourceName);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     */
    public static void warning(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts) {
        log(catalogIdentifier, msgKey, LOG_WARNING, resourceName, inserts);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     * @param ex The throwable to report
     */
    public static void warning(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts,
            Throwable ex) {
        log(catalogIdentifier, msgKey, LOG_WARNING, resourceName, inserts, ex);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     */
    public static void error(String catalogIdentifier, long msgKey, String resourceName) {
        // Error severity sends console output to standard error rather than standard out.
        log(catalogIdentifier, msgKey, LOG_ERROR, resourceName);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     */
    public static void error(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts) {
        log(catalogIdentifier, msgKey, LOG_ERROR, resourceName, inserts);
    }

    /**
     * Logs an event with the specified key.
     * @param catalogIdentifier The message catalog
     * @param msgKey The event key
     * @param resourceName The name of the resource 
     * to which the message relates
     * @param inserts The array of inserts.
     * @param ex The throwable to report
     */
    public static void error(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            Object[] inserts,
            Throwable ex) {
        log(catalogIdentifier, msgKey, LOG_ERROR, resourceName, inserts, ex);
    }

    /**
     * Get the log manager, creating it if needed.
     */
    private static LogManager getLogManager() {
        // The manager is created on first use, and again on the first call after close(). A new
        // manager holds only its own catalog.
        return LogManager.getInstance();
    }

    /**
     * Closes the log manager.  This should normally be run once
     * at the end of the program.
     */
    public static void close() {
        // Every catalog added with addMessageCatalog and any registered destination is discarded.
        // Components must add their catalogs again before logging, or their messages become event
        // 1002.
        LogManager.close();
    }
}
