package com.ibm.micro.bridge;

import com.ibm.micro.eventlog.FFDC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class is used to dump the current state of the MicroBroker Bridge Engine to the local hosts
 * filesystem in the event of a serious exception occurring within MicroBroker Bridge.
 */
public class BridgeFFDC implements FFDC {
	
	/** The directory. */
	private String directory;
	
	/** The location. */
	private URL location;
	
	/** The bridge. */
	private Bridge bridge;

	/**
	 * Create a BridgeFFDC instance.
	 * @param theBridge 
	 */
	public BridgeFFDC(Bridge theBridge) {
		super();

		this.bridge = theBridge;

		// Get the current FFDC filespace directory from the bridge
		directory = bridge.getDumpDirectory();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.eventlog.FFDC#setFFDCLocation(java.net.URL)
	 */
	public void setFFDCLocation(URL location) {
		this.location = location;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.eventlog.FFDC#setFFDCLocation(java.lang.String)
	 */
	public void setFFDCLocation(String directory) {
		this.directory = directory;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.eventlog.FFDC#performFFDC(java.lang.Thread, java.lang.Throwable)
	 */
	public void performFFDC(Thread theThread, Throwable theException) {
		// Obtain epoch timestamp
		long dumpTime = System.currentTimeMillis();

		// Generate file name based upon timestamp
		StringBuffer fileName = new StringBuffer();
		// Named from the same millisecond timestamp as the trace file, e.g. FFDC.<millis>.txt, so
		// the two can be matched.
		fileName.append("FFDC.");
		fileName.append(dumpTime);
		fileName.append(".txt");

		// Create handle to dumpfile
		// - check where filespace for FFDC dump files from the bridge
		// - if none then use location specified by bridge object
		if (directory == null) {
			// Reached after setFFDCLocation(null); falls back to the bridge's dump directory.
			directory = bridge.getDumpDirectory();
		}

		File file = new File(directory, fileName.toString());

		FileOutputStream dumpFile;
		try {
			dumpFile = new FileOutputStream(file);
		} catch (Throwable t) {
			// A failed open is not reported here; the null stream later sends this run to the 2504
			// report, which carries the original exception.
			file = null;
			dumpFile = null;
		}

		// Dump stack trace to buffer
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		theException.printStackTrace(new PrintStream(bos));

		if (dumpFile != null) {
			try {
				dumpFile.write(">>>>Start FFDC\n".getBytes());

				// Output Timestamp
				dumpFile.write("FFDC timestamp:".getBytes());
				dumpFile.write(new Date(dumpTime).toString().getBytes());
				dumpFile.write("\n".getBytes());

				dumpFile.write("FFDC occurred on thread ".getBytes());
				dumpFile.write(theThread.getName().getBytes());
				dumpFile.write("(TID:".getBytes());
				// The thread's hash code stands in for a thread id in the dump.
				dumpFile.write(Integer.toString(theThread.hashCode()).getBytes());
				dumpFile.write(")\n".getBytes());

				// Dump exception message followed by stack trace
				if (theException.getMessage() != null) {
					dumpFile.write(theException.getMessage().getBytes());
					dumpFile.write('\n');
				}

				dumpFile.write(bos.toString().getBytes());
				dumpFile.write('\n');
			} catch (IOException ioe) {
				// The stream is closed, and nulling it makes javaDump log 2500 and return at once,
				// and sends the end of this method to the 2504 branch.
				try {
					dumpFile.close();
				} catch (IOException e) { /* ignore */
				}
				dumpFile = null;
				bridge.getLog().error(2500L, new Object[] { ioe });
			}
		}

		// Dump JVM properties and active bridge threads
		javaDump(dumpTime,this.bridge, dumpFile);

		if (dumpFile != null) {
			try {
				dumpFile.write("\n>>>>End FFDC".getBytes());
				dumpFile.close();
			} catch (IOException ioe) { /* ignore */
			}
				// Logged once a stream was opened, whether or not the end marker and close
				// succeeded.
				bridge.getLog().error(2501L, new Object[] { file.getAbsolutePath() });
			} else {
				// Used only when no dump file could be written, so the exception still reaches the
				// log.
				bridge.getLog().error(2504L, null,theException);
		}
	}
	
	/**
	 * Writes the JVM system properties and the active threads of the bridge thread groups to the
	 * supplied dump file, then attempts a bridge trace dump and an IBM JVM dump.
	 * 
	 * @param dumpTime the dump time
	 * @param bridge the bridge
	 * @param dumpFile the dump file
	 */
	public static void javaDump(long dumpTime,Bridge bridge,FileOutputStream dumpFile) {
		StringBuffer returnValue = new StringBuffer("");
		
		// Every later step writes to this stream, so nothing further is attempted without it.
		if (dumpFile == null) {
			// Cannot proceed without a dump file; bridge may be null too, so log through the
			// bridge instance
			Bridge.getBridge().getLog().error(2500L, new Object[] { "DumpFile null reference"});	
			return;
		}
		if (bridge != null) {
			try {
				dumpFile.write("JVM properties:\n".getBytes());

				// Retrieve system properties
				Properties props = System.getProperties();

				// Retrieve an Enumeration from the system Properties instance
				Enumeration props_enum = props.keys();

				// Output each system property in the form "<property>=<property value>"
				while (props_enum.hasMoreElements()) {
					dumpFile.write("    ".getBytes());
					// Keys and values are cast to String; only IOException is caught below.
					String key = (String) props_enum.nextElement();
					dumpFile.write(key.getBytes());
					dumpFile.write('=');
					dumpFile.write(((String) props.get(key)).getBytes());
					dumpFile.write('\n');
				}

				// Dump Threads in each group MicroBroker Bridge Core and MicroBroker Bridge
				// Peripheral
				for (int groupIndex = 0; groupIndex < 2; ++groupIndex) {
					// Retrieve Thread Group from Bridge object - dependent on loop iteration i.e.
					// MicroBroker Bridge Core (first loop) and MicroBroker Bridge Peripheral
					// (second loop)
					ThreadGroup tGroup = (groupIndex == 0) ? bridge.getCoreThreadGroup() : 
						bridge.getPeripheralThreadGroup();

					// Group 0 is the core group and group 1 the peripheral group, each written
					// under its own heading.
					dumpFile.write("Active Threads (".getBytes());
					dumpFile.write(tGroup.getName().getBytes());
					dumpFile.write("):\n".getBytes());

					// Retrieve estimate of active threads in this Thread Group
					Thread[] list = new Thread[tGroup.activeCount()];
					int count = tGroup.enumerate(list);

					// Iterate through list of active threads in this Thread Group - name
					// printed followed by the return value of Thread.toString()
					for (int threadIndex = 0; threadIndex < count; ++threadIndex) {
						dumpFile.write("    ".getBytes());
						dumpFile.write(list[threadIndex].getName().getBytes());
						dumpFile.write(": ".getBytes());
						dumpFile.write(list[threadIndex].toString().getBytes());
						dumpFile.write('\n');
					}
				}
			} catch (IOException ioe) {
				bridge.getLog().error(2500L, new Object[] { ioe });
			}
		} else {
			// Report the missing bridge reference through the bridge instance; the trace dump
			// below needs the bridge, so stop here as for a missing dump file
			Bridge.getBridge().getLog().error(2500L, new Object[] { "Bridge null reference"});
			return;
		}
		// Attempt to dump MicroBroker Bridge Trace
		tryMicrobrokerBridgeDump(dumpTime, bridge, dumpFile);
		// Attempt to a heap and thread dump
		tryIbmJvmDump(dumpFile);
	}

	// Try to dump the MicroBroker Bridge Trace to a timestamp based filename
	/**
	 * Try microbroker bridge dump.
	 * @param dumpTime 
	 * @param bridge 
	 * @param dumpFile 
	 */
	public static void tryMicrobrokerBridgeDump(long dumpTime, Bridge bridge, FileOutputStream dumpFile) {
		try {

			// Generate file name for trace dump
			String fileName = bridge.getLog().getCatalogName() + dumpTime + ".trc";

			// Create a handle to the trace file
			File traceFile = new File(bridge.getDumpDirectory(), fileName);

			
			// Dump current trace to file
			Bridge.getTraceGroup().dumpTrace(traceFile.getAbsolutePath());
			bridge.getLog().error(2083L, new Object[] { traceFile.getAbsolutePath()});

			// Update MicroBroker Bridge dump containing details of the trace filename and
			// location
			String msg = "\nTrace recorded in file:"
					+ traceFile.getAbsolutePath();
			// Only the path is written here; the trace itself goes to its own file.
			dumpFile.write(msg.getBytes());

		} catch (IOException ioe) {
			// Record in the MicroBroker Bridge dump that the trace could not be captured
			try {
				String msg = "\nFailed to capture trace:" + ioe;
				// A failure to write this note is dropped, since the dump file is the only place
				// to record it.
				dumpFile.write(msg.getBytes());
			} catch (IOException ioe2) {
				// Exception thrown even attempting to update MicroBroker Bridge dump file
			}
		}
	}

	// Try to dump the IBM JVM heap and java threads
	/**
	 * Try ibm jvm dump.
	 * @param dumpFile 
	 */
	public static void tryIbmJvmDump(FileOutputStream dumpFile) {
		try {
			// Looked up by reflection so this runs on JVMs without com.ibm.jvm.Dump; a missing
			// class is caught below and logged as 2502.
			Class dumpClass = Class.forName("com.ibm.jvm.Dump");
			// A null parameter-type list selects the no-argument method.
			Method m = dumpClass.getMethod("HeapDump", null);
			m.invoke(null, null);
			// Not attempted if HeapDump threw, because both share one try block.
			m = dumpClass.getMethod("JavaDump", null);
			m.invoke(null, null);

			// Indicate success of IBM JVM dump method invocation to MicroBroker Bridge
			Bridge.getBridge().getLog().error(2503L, new Object[] { System.getProperty("user.dir")});
			// Update MicroBroker Bridge dump
			String dumpMsg = "\nGenerated an IBM JVM dump (Files Snap*, heapdump* and javacore*) in "
					+ System.getProperty("user.dir");
			dumpFile.write(dumpMsg.getBytes());
		} catch (Exception e) {
			// Indicate failure of IBM JVM dump method invocation to MicroBroker Bridge
			Bridge.getBridge().getLog().error(2502L,new Object[] { e });
		}
	}
}
