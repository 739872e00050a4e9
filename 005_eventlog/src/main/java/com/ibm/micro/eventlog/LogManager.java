package com.ibm.micro.eventlog;

import com.ibm.micro.eventlog.formating.MessageFormat;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * The LogManager class provides a log interface to the
 * currently enabled message catalogs.
 */
public class LogManager implements ProviderListener {
    /**
     * LogManager message catalog
     */
    public static String MSG_CATALOG = "com.ibm.micro.eventlog.logmsgs";
    /**
     * Resource name attached to the manager's own events, such as 1000 and 1002.
     */
    public static String RESOURCE_NAME = "EventLog";

    /**
     * The user specified preferred destination implementation if not
     * set by registration processing.
     */
    public static String preferredDestination = null;

    /**
     * Log manager singleton instance
     */
    private static LogManager singleton = null;

    /**
     * Calendar instance for date stamping
     */
    private Calendar calendar = null;

    /**
     * The current implementation of the log destination being used.
     */
    private LogDestination currentDestination = null;

    /**
     * The default console destination
     */
    private LogDestination defaultConsoleDestination = null;

    /**
     * The log registry
     */
    private LogRegistry logRegistry = null;

    /**
     * A hashtable of message formats in which the key is the catalog identifier.
     */
    private Hashtable messageCatalogTable = null;

    /**
     * The catalog identifier of the log manager's own messages.
     */
    private String catalogId = null;

    /**
     * Returns the singleton LogManager instance, creating it on first use.
     * @return The LogManager singleton.
     */
    public static LogManager getInstance() {
        // Created lazily on first use. After close() clears the field, the next call builds a
        // fresh manager.
        if (singleton == null) {
            singleton = new LogManager();
        }
        return singleton;
    }

    /**
     * Constructs the LogManager and loads its own message catalog.
     */
    private LogManager() {

        defaultConsoleDestination = new ConsoleDestination();
        logRegistry = new LogRegistry();
        // The table must exist before the constructor registers the manager's own catalog at its
        // end.
        messageCatalogTable = new Hashtable(7);

        calendar = Calendar.getInstance();

        // load the message properties for the local catalog
        ResourceBundle resourceBundle = ResourceBundle.getBundle(MSG_CATALOG);

        // store the id of the local catalog
        catalogId = resourceBundle.getString("0");

        // add the message catalog
        addMessageCatalog(resourceBundle, catalogId);
        return;
    }

    /**
     * Adds the specified resource bundle to the catalog list under the specified key.
     * @param messageCatalog The message catalog
     * @param catalogIdentifier The catalog identifier
     */
    public void addMessageCatalog(ResourceBundle messageCatalog, String catalogIdentifier) {
        // Hashtable.put replaces any catalog already stored under this id and rejects a null id
        // with NullPointerException.
        MessageFormat messageFormat = new MessageFormat(messageCatalog);

        // add the message format to the catalog table
        messageCatalogTable.put(catalogIdentifier, messageFormat);
        return;
    }

    /**
     * Translates the event key and formats the message.
     * @param msgKey The event key, which must correspond to a valid
     * programmed event in the message catalog
     * @param inserts The array string inserts. This may be null.
     * @return String The message as a string, translated
     * and formatted, or null if the catalog could not be located
     */
    protected String formatMessage(
            String catalogIdentifier,
            long msgKey,
            String resourceName,
            int severity,
            Object[] inserts) {
        String returnString = null;

        // Hashtable.get rejects a null id with NullPointerException, so callers must pass a
        // non-null catalog id.
        MessageFormat messageFormat =
                (MessageFormat) messageCatalogTable.get(catalogIdentifier);

        if (messageFormat != null) {
            // format the message
            returnString = messageFormat.getString(String.valueOf(msgKey), inserts);
            StringBuffer buffer = new StringBuffer();
            // format the log message
            buffer.append(catalogIdentifier);
            // Example: catalog id "LOG", key 42 and resource "EventLog" give "LOG42 EventLog "
            // followed by the message text. The id and the key are joined with no separator.
            buffer.append(msgKey);
            buffer.append(" ");
            buffer.append(resourceName);
            buffer.append(" ");
            buffer.append(returnString);
            returnString = buffer.toString();

        }
        return returnString;
    }

    /**
     * Return the log destination implementation.
     * @return The implementation of the log destination, if one is
     * registered; otherwise the default console implementation.
     */
    private LogDestination getLogDestination() {
        // Falls back to the console whenever no registered destination is in use, both before any
        // registration and after the current one unregisters.
        if (currentDestination == null)
            return defaultConsoleDestination;
        else
            return currentDestination;
    }

    /**
     * Writes a message to the program log.
     * @param messageText The message text to write
     * @param severity The severity at which the event should be reported in the range
     *  1 to 4
     */
    public void log(String messageText, int severity) {

        getLogDestination().logMessage(severity, messageText, System.currentTimeMillis());

        return;
    }

    /**
     * Logs an event with the specified key.
     * If the catalog cannot be found the built in event 1002 is logged
     * instead.
     * @param catalogIdentifier The catalog identification for the event
     * @param msgKey The event to report
     * @param severity The severity for the event
     * @param resourceName The name of the resource to which the event pertains
     */
    public void log(String catalogIdentifier, long msgKey, int severity, String resourceName) {
        // format the log message
        String formattedMsg =
                formatMessage(catalogIdentifier, msgKey, resourceName, severity, null);
        // A missing catalog is reported as event 1002 at error severity; the requested severity is
        // not used.
        if (formattedMsg != null)
            getLogDestination().logMessage(severity, formattedMsg, System.currentTimeMillis());
        else
            logMissingCatalogMsg(catalogIdentifier, msgKey);
    }

    /**
     * Logs the details of the catalog and key that is missing,
     * as an error from the log manager's own catalog.
     * @param catalogIdentifier The catalog identifier
     * @param msgKey The message key
     */
    private void logMissingCatalogMsg(String catalogIdentifier, long msgKey) {
        // Severity 1 is error. The inserts are the missing catalog id and the key, so the event
        // text can name both.
        log(
                getLogCatalogId(),
                1002,
                EventLog.LOG_ERROR,
                RESOURCE_NAME,
                new Object[] { catalogIdentifier, new Long(msgKey)});
    }

    /**
     * Logs an event with the specified key and inserts.
     * @param catalogIdentifier The catalog identifier
     * @param msgKey The message to write
     * @param severity The severity at which the event has happened
     * @param resourceName The name of the component or resource to which
     * the event pertains
     * @param inserts The array of strings to insert into the message
     */
    public void log(
            String catalogIdentifier,
            long msgKey,
            int severity,
            String resourceName,
            Object[] inserts) {
        // format the log message
        String formattedMsg =
                formatMessage(catalogIdentifier, msgKey, resourceName, severity, inserts);
        if (formattedMsg != null)
            getLogDestination().logMessage(severity, formattedMsg, System.currentTimeMillis());
        else
            logMissingCatalogMsg(catalogIdentifier, msgKey);
    }

    /**
     * Logs an event with the specified key and inserts.
     * @param catalogIdentifier The catalog identifier
     * @param msgKey The message to write
     * @param severity The severity at which the event has happened
     * @param resourceName The name of the component or resource to which
     * the event pertains
     * @param inserts The array of strings to insert into the message
     * @param exception The throwable that was caught
     */
    public void log(
            String catalogIdentifier,
            long msgKey,
            int severity,
            String resourceName,
            Object[] inserts,
            Throwable exception) {
        // format the log message
        String formattedMsg =
                formatMessage(catalogIdentifier, msgKey, resourceName, severity, inserts);
        // On a missing catalog the throwable is not logged; only event 1002 is written.
        if (formattedMsg != null)
            getLogDestination().logMessage(
                    severity,
                    formattedMsg,
                    exception,
                    System.currentTimeMillis());
        else
            logMissingCatalogMsg(catalogIdentifier, msgKey);
    }

    /**
     * Removes the specified message catalog from the message catalog table.
     * @param catalogIdentifier <code>String</code> catalog identifier
     */
    public void removeMessageCatalog(String catalogIdentifier) {
        messageCatalogTable.remove(catalogIdentifier);
    }

    /**
     * A component has been registered.
     * If no logging implementation is in use at this time, then the
     * service is used as the implementation.
     * @param service The registered service
     */
    public void serviceRegistered(Provider service) {
        // The first registered destination wins, and later registrations are ignored while it is
        // current. The cast requires every service reported here to be a LogDestination.
        if (currentDestination == null) {
            currentDestination = (LogDestination) service;
        }
    }

    /**
     * A component has been unregistered
     * @param service The unregistered service
     */
    public void serviceUnregistered(Provider service) {
        // This is a reference comparison. Once the current destination leaves, logging falls back
        // to the console. Destinations that are already registered are not taken up until a new
        // registration event arrives.
        if ((LogDestination) service == currentDestination) {
            currentDestination = null;
        }
    }

    /**
     * Sets the preferred destination and listens for it to be registered
     * in the log registry. A null destination is ignored.
     */
    public void setPreferredDestination(String aDestinationString) {
        if (aDestinationString != null) {
            // The field is static, so it survives close() and is shared by any later manager.
            preferredDestination = aDestinationString;

            try {
                logRegistry.addDestinationListener(preferredDestination, this);
            } catch (Exception e) {
                // Registry failures are printed and not rethrown, and the preferred destination
                // stays recorded.
                e.printStackTrace();
            }
        }
    }

    /**
     * Translates the specified event key, but does not format it.
     * @param catalogIdentifier The catalog identifier of the message catalog
     * @param msgKey The event key, which must correspond to a valid
     * programmed event in the message catalog
     * @return String The message
     */
    protected String translate(String catalogIdentifier, long msgKey, Object[] inserts) {
        MessageFormat messageFormat =
                (MessageFormat) messageCatalogTable.get(catalogIdentifier);

        // catalogIdentifier must name a registered catalog; the result of the lookup is used
        // directly.
        String returnString = messageFormat.getString(String.valueOf(msgKey), inserts);

        return returnString;
    }

    /**
     * Returns the catalog identifier of the log manager's own messages.
     * @return The catalog identifier
     */
    protected String getLogCatalogId() {
        return catalogId;
    }

    /**
     * Closes the log manager, discarding any catalogs, the log registry and
     * set and default log implementations.
     */
    protected static void close() {
        // Fields are cleared so the old instance keeps no catalogs, registry or destinations. The
        // static preferredDestination is left as it is.
        if (singleton != null) {
            singleton.messageCatalogTable = null;
            singleton.currentDestination = null;
            singleton.defaultConsoleDestination = null;
            singleton.logRegistry = null;
            singleton = null;
        }
    }

    /**
     * @return The log registry
     */
    public LogRegistry getLogRegistry() {
        return logRegistry;
    }
}
