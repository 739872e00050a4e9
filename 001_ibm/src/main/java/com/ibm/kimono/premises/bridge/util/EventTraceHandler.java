package com.ibm.kimono.premises.bridge.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;

/**
 * A handler for writing premises trace data.
 */
public class EventTraceHandler
{
  /**
   * Gets the singleton event trace handler.
   * 
   * @return The singleton event trace handler; never <code>null</code>.
   */
  public static Handler getHandler()
  {
    if (theHandler == null)
      synchronized (EventTraceHandler.class)
      {
        // The second check under the lock means two threads that both pass the first check still
        // create only one FileHandler.
        if (theHandler == null)
        {
          // fixed location and rotation settings; the runtime properties are not consulted
          boolean append = DEFAULT_APPEND;
          // With a count of 1, FileHandler keeps a single file. Once the file passes the limit, it
          // is reopened without appending, so about 2,000,000 bytes at most are kept.
          int count = 1;
          int limit = DEFAULT_LIMIT;
          // The relative path resolves against the working directory. The logs directory must
          // already exist, or the FileHandler constructor throws IOException.
          String pattern = "../../../logs/bridge_tagevent_trace.log";

          // A failure leaves theHandler null, so the next call tries again. Callers get an
          // unchecked exception that carries only the IOException message.
          try
          {
            theHandler = new FileHandler(pattern, limit, count, append);
          }
          catch (final IOException eIO)
          {
            //Rethrow exception as a runtime exception
            throw new RuntimeException(eIO.getMessage());
          }
        }
      }

    return theHandler;
  }

  /** The default state of the append flag. */
  public static final boolean DEFAULT_APPEND = true;
  /** The default rotation count. */
  public static final int DEFAULT_COUNT = 10;
  /** The default log-file size-limit. */
  public static final int DEFAULT_LIMIT = 2000000;
  /** The default log-file path pattern. */
  public static final String DEFAULT_PATTERN = "C:/IBM/RFID/logs/bridge_tagevent_trace.log";
  /** A runtime property to access the state of the append flag. */
  public static final String PROPERTY_APPEND =
      "com.ibm.rfid.premises.sysman.logging.heartbeat.handler.append";
  /** A runtime property to access the rotation count. */
  public static final String PROPERTY_COUNT =
      "com.ibm.rfid.premises.sysman.logging.heartbeat.handler.count";
  /** A runtime property to access the log-file size-limit. */
  public static final String PROPERTY_LIMIT =
      "com.ibm.rfid.premises.sysman.logging.heartbeat.handler.limit";
  /** A runtime property to access the log-file path pattern. */
  public static final String PROPERTY_PATTERN =
      "com.ibm.rfid.premises.sysman.logging.heartbeat.handler.pattern";

  /** The singleton event trace handler. */
  private static volatile Handler theHandler;
}
