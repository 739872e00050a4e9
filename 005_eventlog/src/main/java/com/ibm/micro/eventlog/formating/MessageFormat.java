package com.ibm.micro.eventlog.formating;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the messages of one message catalog: the text stored under a key,
 * with its {0}..{n} placeholders filled from the inserts.
 */
public class MessageFormat {

    private ResourceBundle messageCatalog;

    public MessageFormat(ResourceBundle messageCatalog) {
        this.messageCatalog = messageCatalog;
    }

    /**
     * @param key The message key
     * @param inserts The inserts, which may be null or empty
     * @return The formatted text, or a text naming the key and the inserts
     * when the catalog has no such key
     */
    public String getString(String key, Object[] inserts) {
        Object[] values = (inserts == null) ? new Object[0] : inserts;
        try {
            // Plain replacement of each {i} by the insert's text, so numbers keep their digits
            // (no grouping) and quotes in the catalog text stay as written.
            String text = messageCatalog.getString(key);
            for (int i = 0; i < values.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(values[i]));
            }
            return text;
        } catch (MissingResourceException e) {
            StringBuffer buffer = new StringBuffer("Message " + key + " not found in catalog " + messageCatalog.getString("0"));
            for (int i = 0; i < values.length; i++) {
                buffer.append(i == 0 ? ": " : ", ").append(values[i]);
            }
            return buffer.toString();
        }
    }
}
