/*
 * Stand-in for the RFID platform's tag read map: only the members that the premises
 * transformations call, plus putDataExtension to fill it. A Hashtable of tag (RfidService)
 * to RfidReads, with named String data extensions; serializable, as it travels MBAF-encoded.
 */
package com.ibm.esc.rfid;

import java.util.Hashtable;
import java.util.Set;

/**
 * The reads of one reader cycle, keyed by tag, with data extensions (name to value).
 */
public class RfidMap extends Hashtable<Object, Object>
{
  private static final long serialVersionUID = 1L;

  /** The data extensions: String name to String value. */
  private final Hashtable dataExtensions = new Hashtable();

  /**
   * Returns a data extension.
   *
   * @param key the extension name
   * @return its value, or null when absent
   */
  public String getDataExtension(String key)
  {
    return (String) dataExtensions.get(key);
  }

  /**
   * Sets a data extension.
   *
   * @param key the extension name
   * @param value its value
   */
  public void putDataExtension(String key, String value)
  {
    dataExtensions.put(key, value);
  }

  /**
   * @return the names of the data extensions
   */
  public Set dataExtensionKeySet()
  {
    return dataExtensions.keySet();
  }
}
