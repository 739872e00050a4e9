/*
 * Stand-in for the RFID platform's logging utility: only the members that the premises
 * transformations call, written over java.util.logging. Each message goes to the logger named
 * after the calling class (the object's class, or the Class passed in).
 */
package com.ibm.esc.oaf.base.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging methods at debug, info, warning and error level.
 */
public class LogUtility
{
  /** Logger used when no caller is given. */
  private static final String DEFAULT_LOGGER = "com.ibm.esc.oaf";

  /**
   * Logs a debug message.
   *
   * @param message the message
   */
  public static void logDebug(String message)
  {
    log(null, Level.FINE, message, null);
  }

  /**
   * Logs a debug message for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   */
  public static void logDebug(Object caller, String message)
  {
    log(caller, Level.FINE, message, null);
  }

  /**
   * Logs a debug message and an exception for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   * @param throwable the exception
   */
  public static void logDebug(Object caller, String message, Throwable throwable)
  {
    log(caller, Level.FINE, message, throwable);
  }

  /**
   * Logs an informational message for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   */
  public static void logInfo(Object caller, String message)
  {
    log(caller, Level.INFO, message, null);
  }

  /**
   * Logs a warning for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   */
  public static void logWarning(Object caller, String message)
  {
    log(caller, Level.WARNING, message, null);
  }

  /**
   * Logs an error for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   */
  public static void logError(Object caller, String message)
  {
    log(caller, Level.SEVERE, message, null);
  }

  /**
   * Logs an error and an exception for a caller.
   *
   * @param caller the calling object or its class
   * @param message the message
   * @param throwable the exception
   */
  public static void logError(Object caller, String message, Throwable throwable)
  {
    log(caller, Level.SEVERE, message, throwable);
  }

  /**
   * Logs an error and an exception.
   *
   * @param message the message
   * @param throwable the exception
   */
  public static void logError(String message, Throwable throwable)
  {
    log(null, Level.SEVERE, message, throwable);
  }

  private static void log(Object caller, Level level, String message, Throwable throwable)
  {
    String name = caller == null ? DEFAULT_LOGGER
        : (caller instanceof Class ? (Class) caller : caller.getClass()).getName();
    Logger.getLogger(name).log(level, message, throwable);
  }
}
