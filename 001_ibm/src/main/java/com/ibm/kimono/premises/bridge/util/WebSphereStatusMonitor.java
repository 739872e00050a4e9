package com.ibm.kimono.premises.bridge.util;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * This thread periodically polls the local WebSphere heartbeat to track its status.
 */
public class WebSphereStatusMonitor implements Runnable
{
  /** Unknown WebSphere state constant. */
  public static final int STATE_UNKNOWN = 0;
  /** Running WebSphere state constant. */
  public static final int STATE_RUNNING = 1;
  /** Stopped WebSphere state constant. */
  public static final int STATE_STOPPED = 2;
  
  /** Thread handle. */
  public static Thread myThread = null;
  
  /** Current WebSphere state as last determined by the monitor thread. */
  public static volatile int currentState = STATE_UNKNOWN;
  
  /** WebSphere status thread interval property key. */
  public static final String PROPERTY_WAS_STATUS_THREAD_ITERVAL = "was.status.thread.interval";

  /** Default WebSphere status thread interval. */
  public static final int DEFAULT_WAS_STATUS_THREAD_ITERVAL = 120;

  /** Connect and read timeout of one poll, in milliseconds; a page that does not answer counts as stopped. */
  private static final int POLL_TIMEOUT = 10000;

  /** WebSphere status thread interval, in seconds. */
  private int myInterval = DEFAULT_WAS_STATUS_THREAD_ITERVAL;

  /**
   * Get WebSphere status to determine whether it is running.
   * 
   * @return The status of the WebSphere
   */
  public  int determineCurrentState()
  {
    // There are three outcomes. RUNNING when a line contains the marker text. UNKNOWN when the
    // page is read but never contains it. STOPPED when anything throws, including a refused
    // connection, a poll timeout or an HTTP error status.
    int result = STATE_UNKNOWN;
    
    try
    {
      URL url = new URL("http://localhost:9080/ibmrfidadmin/premises.sl?action=getheartbeat");
      URLConnection conn = url.openConnection();
      conn.setConnectTimeout(POLL_TIMEOUT);
      conn.setReadTimeout(POLL_TIMEOUT);

      // read back response
      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream())))
      {
        String inputLine = null;

        while ((inputLine = br.readLine()) != null)
        {
          if (inputLine.indexOf("Server is up running") != -1)
          {
            result = STATE_RUNNING;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
       LogUtility.logDebug(this, "WebSphereStatusMonitor Thread : WebSphere ConnectorException : " + e);
       result = STATE_STOPPED;
    }
    return result;
  }

  /**
   * Run method used when initiated.
   * 
   * @see Runnable#run()
   */
  public void run()
  {
    // isAlive() is always true for the running thread, so only the interrupt flag ends this loop.
    while (Thread.currentThread().isAlive() && !Thread.currentThread().isInterrupted())
    {
      currentState = determineCurrentState();
      
      if (currentState == STATE_RUNNING) LogUtility.logDebug(this, "WebSphere status is running.");
      else if (currentState == STATE_STOPPED) LogUtility.logDebug(this, "WebSphere status is stopped.");
      else LogUtility.logDebug(this, "WebSphere status is unknow.");
      
      try
      {
        // myInterval is in seconds; 120 gives a 120000 ms sleep.
        Thread.sleep(myInterval * 1000);
      }
      catch (InterruptedException e)
      {
        // Setting the flag again is what stops the loop: the while test sees it and run() returns.
        // An interrupt during the HTTP call leaves the flag set, so the next sleep throws at once
        // and the loop still ends.
        LogUtility.logError(this, "thread was interrupted", e);

        // restore the thread's interrupted state because we've handled the InterruptedException.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Initialize the status monitor thread.
   */
  public static  synchronized void initializeThread()
  {
    // The state is reset even when a thread is already running; its next poll sets it again.
    currentState = STATE_UNKNOWN;
    if (myThread == null)
    {
      myThread = new Thread(new WebSphereStatusMonitor(), "WebSphereStatusMonitor");
      // As a daemon, the monitor never keeps the JVM from exiting.
      myThread.setDaemon(true);
      myThread.start();
    }
  }

  /**
   * Clean up the thread by interrupting it.
   */
  public static synchronized void cleanupThread()
  {
    if (myThread != null)
    {
      myThread.interrupt();
      // Clearing the reference lets a later initializeThread() start a new thread while the old
      // one winds down.
      myThread = null;
    }
  }
  
  /**
   * Starts the monitor thread and periodically prints the current status.
   * 
   * @param args - assuming none
   */
  public static void main(String[] args)
  {
    WebSphereStatusMonitor.initializeThread();
    while (true)
    {
      System.out.println("Main : In infinite while loop");
      
      try
      {
        Thread.sleep(60000);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        continue;
      }
      
      System.out.println("WebSphere Status from WebSphereStatusMonitor = " + WebSphereStatusMonitor.currentState);
      
    }
  }
}
