package com.ibm.micro.trace.format;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Abstract class that is the root class of all MicroBroker binary trace formatters.
 * This is an abstract class that contains the bulk of the processing that occurs
 * to format the trace.
 */
public abstract class FormatTrace {
	
	// The output which the formatted trace should be written to.
	private OutputStreamWriter outStream;
		
	// Binary trace log file to be formatted
	private FileInputStream inStream;

	/**
	 * Format the trace.
	 */
	public void format(String[] arguments) {
		// Errors are reported on System.out and not passed on, so the process ends normally either
		// way.
		try {
			processArguments(arguments);
			TraceResource tracePoints = getTracePoints();
			BinaryTraceFormatter formatter = new BinaryTraceFormatter(tracePoints,inStream,outStream);
			formatter.format();
		} catch (IOException ioe) {
			System.out.println("ERROR: IOException whilst formatting.");
			ioe.printStackTrace();
		} catch (ArgException ae) {
			System.out.println(ae.getMessage());
			printHelp();
		} finally {
			// The files opened by processArguments are closed; System.out stays open.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream instanceof FileWriter) {
					outStream.close();
				}
			} catch (IOException ioe) {}
		}
	}

	/**
	 * Gets the TraceResources for a component
	 */
	public abstract TraceResource getTracePoints();
		
	/**
	 * Prints the command line options to System.out
	 */
	public void printHelp() {
		
		System.out.println("");
		System.out.println(getClass().getName() + " -i <Input file> -o <Output file>");

	}
	
	/**
	 * Process the command line arguments
	 */
	private void processArguments(String[] theArguments) 
	  throws ArgException,IOException {
		            
		String inputFile = null;
		String outputFile = null;
		
		// There should be an even number of arguments
		if ((theArguments.length!=2) && (theArguments.length!=4)) {
			throw new ArgException("ERROR: Incorrect number of arguments");
		}
		
		for (int i=0; i<theArguments.length; i+=2) {
			
			if (theArguments[i].charAt(0) != '-') {
				throw new ArgException("ERROR: No '-' command line switch found '" + theArguments[i] + "'");
			} else {
				// Only the second character is read, so "-input" counts as "-i". A repeated switch
				// keeps the last value.
				char flag = theArguments[i].charAt(1);
				switch (flag) {
					case 'i':
						inputFile = theArguments[i+1];
						break;
					case 'o':
						outputFile = theArguments[i+1];
						break;
					default:
						throw new ArgException("ERROR: Unrecognised command line switch '" + theArguments[i] + "'");
				}
			}
		}

		// Assign the output file if set, else use System.out
		if (outputFile != null) {
			// The output is created, and truncated if it exists, before the input file is checked.
			// This differs from the appending File constructor of BinaryTraceFormatter.
			outStream = new FileWriter(outputFile,false); 
		} else {
			outStream = new OutputStreamWriter(System.out);
		}

		// Assign the input file if set, else throw an exception as
		// an input file is required.
		if (inputFile != null) {
			// A missing file raises FileNotFoundException, reported through the IOException branch
			// of format().
			inStream = new FileInputStream(inputFile);
		} else {
			throw new ArgException("ERROR: No Input file specified!");
		}
		
	} // processArguments

} // FormatTrace
