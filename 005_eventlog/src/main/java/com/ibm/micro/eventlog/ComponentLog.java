package com.ibm.micro.eventlog;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The ComponentLog class is used by a component (a class or set of classes) to
 * write messages through the {@link com.ibm.micro.eventlog.EventLog} class.
 * The component supplies a message catalog as a resource bundle, using a key
 * of "0" to define the catalog id. Messages are then logged by their numeric
 * key, together with the resource name given to the constructor.
 */
public class ComponentLog {
    /**
     * The name of the component or catalog
     * being used.
     */
    String catalogName = null; // the name of the message file
    
    /**
     * The name of the resource to which the current
     * log refers.
     */
    String resourceName = null;// resource sourceing the event
    
    /**
     * The ffdc interface to use for this component log.
     */
    FFDC ffdc = null;

    /**
     * Constructs an event log for the component. The log constructor
     * initializes the component's catalog.
     * @param messageCatalog The resource bundle containing
     * the component's message catalog
     * @param resourceName The resource for which the log messages
     * in this class are logged
     */
    public ComponentLog(ResourceBundle messageCatalog, String resourceName) {
        // If the bundle has no key "0", getString throws before either field is assigned, so
        // catalogName and resourceName both stay null and the catalog is not added. Event 1000 is
        // then reported from the log manager's own catalog, naming the resource given here.
        try {
            // The value under key "0" is both the catalog id printed before every message key and
            // the key under which the catalog is registered with the event log.
            this.catalogName = messageCatalog.getString("0");
            this.resourceName = resourceName;
            // Registering under an id already in use replaces the earlier catalog, so logs sharing
            // an id all use the bundle added last.
            EventLog.addMessageCatalog(messageCatalog, catalogName);
        } catch (MissingResourceException mrException) {
            //report the missing log id in its native catalog
            EventLog.error(LogManager.getInstance().getLogCatalogId(), 1000, LogManager.RESOURCE_NAME,
                    new Object[] { resourceName });
        }
    }

    /**
     * Writes a message to the program log.
     * @param messageText The message text to write
     */
    public void debug(String messageText) {
        // Logged at debug severity exactly as given, with no catalog lookup and no catalog id or
        // resource name prefix.
        EventLog.debug(messageText);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey The event key, which must correspond to a valid
     *  programmed event in the log catalog
     */
    public void debug(long msgKey) {
        // If this log's catalog is not registered, for example after close(), the log manager
        // writes event 1002 naming the catalog and key instead.
        EventLog.debug(catalogName, msgKey, resourceName);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey - The event key, which must correspond to a valid
     *  programmed event in the message catalog
     * @param inserts - The array of inserts to insert into the message
     *  text
     */
    public void debug(long msgKey, Object[] inserts) {
        EventLog.debug(catalogName, msgKey, resourceName, inserts);
    }

    /**
     * Writes the message to the program log.
     * @param msgKey - The event key, which must correspond to a valid
     *  programmed event in the message catalog
     * @param inserts  - The array of inserts to insert into the message
     *  text
     * @param ex - The throwable that was caught
     */
    public void debug(long msgKey, Object[] inserts, Throwable ex) {
        EventLog.debug(catalogName, msgKey, resourceName, inserts, ex);
    }

    /**
     * Writes a message key to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     */
    public void error(long msgKey) {
        EventLog.error(catalogName, msgKey, resourceName);
    }

    /**
     * Writes a message key to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     * @param inserts The array of inserts to insert into the message
     *  text
     */
    public void error(long msgKey, Object[] inserts) {
        EventLog.error(catalogName, msgKey, resourceName, inserts);
    }

    /**
     * Writes the message to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     * @param inserts The array of inserts for the specified message
     * @param ex The throwable that was caught
     */
    public void error(long msgKey, Object[] inserts, Throwable ex) {
        EventLog.error(catalogName, msgKey, resourceName, inserts, ex);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     */
    public void info(long msgKey) {
        EventLog.info(catalogName, msgKey, resourceName);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     * @param inserts The array of inserts for the specified message
     */
    public void info(long msgKey, Object[] inserts) {
        EventLog.info(catalogName, msgKey, resourceName, inserts);
    }

    /**
     * Writes the message to the program log.
     * @param msgKey The event key, which must correspond to a valid
     * programmed event in the message catalog
     * @param inserts The array of inserts for the specified message
     * @param ex The throwable that was caught
     */
    public void info(long msgKey, Object[] inserts, Throwable ex) {
        EventLog.info(catalogName, msgKey, resourceName, inserts, ex);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey The event key, which must correspond
     * to a valid programmed event in the message catalog
     */
    public void warning(long msgKey) {
        EventLog.warning(catalogName, msgKey, resourceName);
    }

    /**
     * Writes a message to the program log.
     * @param msgKey The event key, which must correspond to a valid
     * programmed event in the message catalog
     * @param inserts The array of inserts to insert into the message
     */
    public void warning(long msgKey, Object[] inserts) {
        EventLog.warning(catalogName, msgKey, resourceName, inserts);
    }

    /**
     * Write the message to the program log.
     * @param msgKey The event key, which must correspond to a
     *  valid programmed event in the message catalog
     * @param inserts The array of inserts to insert into the
     *  message text
     * @param ex The throwable that was caught
     */
    public void warning(long msgKey, Object[] inserts, Throwable ex) {
        EventLog.warning(catalogName, msgKey, resourceName, inserts, ex);
    }

    /**
     * Removes this component's message catalog from the event log.
     */
    public void close() {
        // Removal is by catalog id, so any other ComponentLog registered under the same id also
        // loses the catalog. Its keyed messages then come out as event 1002.
        EventLog.removeMessageCatalog(catalogName);
    }

    /**
     * @return The name of the resource for which this log is being used.
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * @param string Set the resource name
     */
    public void setResourceName(String string) {
        // Only messages written after this call carry the new name; the catalog is unaffected.
        resourceName = string;
    }

    /**
     * Get an identifier for the component, being the last part of the
     * name of the component's message catalog.
     * @return The part of the catalog name after the last package separator,
     * or the whole name if there is none.
     */
    private String getComponentIdentifier(String messageCatalogName) {
        // For example "com.ibm.micro.msgs" gives "msgs" and "msgs" gives "msgs". A name whose only
        // dot is at index 0, such as ".msgs", is returned whole because the test is greater than
        // 0. A trailing dot gives an empty string.
        String identifier = null;
        int lastPackageSeparator = messageCatalogName.lastIndexOf('.');
        if (lastPackageSeparator > 0) {
            identifier =
                    messageCatalogName.substring(
                            lastPackageSeparator + 1,
                            messageCatalogName.length());
        } else {
            identifier = messageCatalogName;
        }
        return identifier;
    }

    /**
     * Sets the FFDC interface to use for this component log.
     * @param ffdc the FFDC interface.
     */
    public void setFfdc(FFDC ffdc) {
        this.ffdc = ffdc;
    }

    /**
     * Writes the throwable to the ffdc log, using the current thread.
     */
    public void ffdc(Throwable theThrowable) {
        ffdc(Thread.currentThread(), theThrowable);
    }

    /**
     * Writes the throwable to the ffdc log. If no ffdc interface is set
     * for this log, the throwable is logged as an error instead.
     * @param theThread the thread with which the error occurred.
     */
    public void ffdc(Thread theThread, Throwable theThrowable) {
        if (ffdc != null) {
            ffdc.performFFDC(theThread, theThrowable);
        } else {
            // Key 1003 is looked up in this component's catalog, not the log manager's, so a
            // component catalog used without an FFDC interface must define event 1003.
            error(1003, null, theThrowable);
        }
    }

    /**
     * Logs the message and performs FFDC
     */
    public void ffdc(long msgKey, Object[] inserts, Throwable ex) {
        // The message is logged first so it precedes the capture output. Without an FFDC interface
        // it is followed by event 1003 carrying the throwable.
        error(msgKey, inserts);
        ffdc(ex);
    }

    public String getCatalogName() {
        return catalogName;
    }
    
    public String formatMessage(long msgKey, Object[] inserts) {
    	// Returns null if the catalog is not registered; unlike the log methods, no event 1002 is
    	// written.
    	return EventLog.formatMessage(catalogName, msgKey, resourceName, inserts);
    }
}
