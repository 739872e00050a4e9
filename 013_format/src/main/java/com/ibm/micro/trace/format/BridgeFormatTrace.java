package com.ibm.micro.trace.format;

/**
 * Formatter of bridge binary trace. This class takes the input and output file names
 * as command line arguments and formats the input file into human-readable form,
 * written to the output file (which defaults to System.out).
 */
public class BridgeFormatTrace extends FormatTrace {
	
	public static final String copyright = "Licensed Materials - Property of Example Corp. " +
		                                   "(C) Copyright Example Corp. 2004, 2005. All Rights Reserved. " +
	                                       "Example Corp is a registered trademark of Example Corp.";
	
	private TraceResource bridgeTracePoints = null;


	/**
	 * Main entry point - starts the formatting process
	 */	
	public static void main(String[] args) {
		// The constructor does all the work. Errors are printed, not thrown.
		new BridgeFormatTrace(args);
	}
	
	public BridgeFormatTrace(String[] arguments) {
		format(arguments);
	}
	
	public TraceResource getTracePoints() {
		// Built on first use and reused for the rest of this instance's life.
		if (bridgeTracePoints == null) {
			bridgeTracePoints = new BridgeTraceResource();
		}
		return bridgeTracePoints;
	}
}
