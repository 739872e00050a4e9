/*
 * Checks and holds the day, hour and minute sets at which a connection may start. The constructor
 * stores the three arrays and checks each one under the same rules, throwing a specific exception
 * at the first fault. The getters then expand a lone -1 into the full range, and toString renders
 * a short form.
 */
package com.ibm.micro.internal.tc.component.impl;

import com.ibm.micro.internal.tc.TransmissionControlException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterAllNotFirstException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterAllNotOnlyException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterEmptyException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterNegativeException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterNullException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterTooHighException;
import com.ibm.micro.internal.tc.exceptions.ConnectionStartTimeParameterTooLowException;

public class ConnectionStartTimeSpec {
	/**
	 * Full ranges returned when an array holds only -1: days 1 to 7, hours 0 to 23, minutes 0 to
	 * 59.
	 */
	private static int[] ALL_DAYS = { 1, 2, 3, 4, 5, 6, 7 };
	private static int[] ALL_HOURS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23 };
	private static int[] ALL_MINUTES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
			34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
			44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
			54, 55, 56, 57, 58, 59 };
	
	/**
	 * Bounds are read from the ends of the range arrays, so those arrays must stay ascending; they
	 * are declared first, so static initialisation finds them filled.
	 */
	private static int MIN_DAY = ALL_DAYS[0];
	private static int MAX_DAY = ALL_DAYS[ALL_DAYS.length-1];
	private static int MIN_HOUR = ALL_HOURS[0];
	private static int MAX_HOUR = ALL_HOURS[ALL_HOURS.length-1];
	private static int MIN_MINUTE = ALL_MINUTES[0];
	private static int MAX_MINUTE = ALL_MINUTES[ALL_MINUTES.length-1];
	
	private int[] startDays;
	private int[] startHours;
	private int[] startMinutes;

	/**
	 * The caller's arrays are stored, not copied, and checkArgs runs after they are stored; if a
	 * check fails the constructor throws and no instance is returned.
	 */
	public ConnectionStartTimeSpec(int[] startDays, int[] startHours, int[] startMinutes) throws TransmissionControlException {
		this.startDays = startDays;
		this.startHours = startHours;
		this.startMinutes = startMinutes;
		checkArgs();
	}
	
	// -1 as the only element stands for all values
	private void checkArgs() throws TransmissionControlException {
		checkArray(startDays, "startDays", -1, "ALL_DAYS", MIN_DAY, MAX_DAY);
		checkArray(startHours, "startHours", -1, "ALL_HOURS", MIN_HOUR, MAX_HOUR);
		checkArray(startMinutes, "startMinutes", -1, "ALL_MINUTES", MIN_MINUTE, MAX_MINUTE);
	}
	
	/**
	 * Checks run in a fixed order: null, empty, a misplaced -1, then per element negative, below
	 * min and above max. A lone {-1} skips the length test and passes the loop. For hours {3,-1}
	 * AllNotFirst is raised with index 1, and for {-1,3} AllNotOnly is raised.
	 */
	private void checkArray(int[] values, String arrayName, int all, String allName, int min, int max) throws TransmissionControlException {
		if (null == values) {
			throw new ConnectionStartTimeParameterNullException(arrayName);
		}
		
		if (0 == values.length) {
			throw new ConnectionStartTimeParameterEmptyException(arrayName);
		}
		
		if (values.length > 1) {
			if (all == values[0]) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, values, arrayName);
				throw new ConnectionStartTimeParameterAllNotOnlyException(allName, arrayName, buf.toString());  
			}
			for (int i=1; i<values.length; i++) {
				if (all == values[i]) {
					StringBuffer buf = new StringBuffer();
					appendNamedArray(buf, values, arrayName);
					throw new ConnectionStartTimeParameterAllNotFirstException(allName, arrayName, i, buf.toString());
				}
			}
		}
		
		// Negative is tested before min, so for minutes (min 0) a -5 raises the negative
		// exception, while for days a 0 passes that test and fails as too low.
		for (int i=0; i<values.length; i++) {
			if ((values[i] != all) && (values[i] < 0)) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, values, arrayName);
				throw new ConnectionStartTimeParameterNegativeException(values[i], arrayName, i, buf.toString());
			}
			if ((values[i] != all) && (values[i] < min)) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, values, arrayName);
				throw new ConnectionStartTimeParameterTooLowException(values[i], arrayName, i, buf.toString(), min);
			}
			if ((values[i] != all) && (values[i] > max)) {
				StringBuffer buf = new StringBuffer();
				appendNamedArray(buf, values, arrayName);
				throw new ConnectionStartTimeParameterTooHighException(values[i], arrayName, i, buf.toString(), max);
			}
		}
	}
	
	/**
	 * Checking index 0 is enough because checkArgs proved the array non-empty and that -1 can only
	 * stand alone.
	 */
	public int[] getStartDays() {
		return -1 == startDays[0] ? ALL_DAYS : startDays; 
	}
	
	public int[] getStartHours() {
		return -1 == startHours[0] ? ALL_HOURS : startHours; 
	}
	
	public int[] getStartMinutes() {
		return -1 == startMinutes[0] ? ALL_MINUTES : startMinutes; 
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		appendStartTimeArray(buf, startDays, -1, "day", "days");
		buf.append(", ");
		appendStartTimeArray(buf, startHours, -1, "hour", "hours");
		buf.append(", ");
		appendStartTimeArray(buf, startMinutes, -1, "minute", "minutes");
		buf.append("}");
		return buf.toString();
	}

	/**
	 * For {9} this writes day=9, for {1,3} it writes days=[1,3], and for {-1} it writes days=ALL.
	 */
	private void appendStartTimeArray(StringBuffer buf, int[] values, int all, String nameText, String namesText) {
		if (all == values[0]) {
			buf.append(namesText);
			buf.append("=ALL");
		}
		else {
			if (1 == values.length) {
				buf.append(nameText);
				buf.append("=");
				buf.append(values[0]);
			}
			else {
				appendNamedArray(buf, values, namesText);
			}
		}
	}

	private void appendNamedArray(StringBuffer buf, int[] values, String namesText) {
		buf.append(namesText);
		buf.append("=[");
		for (int i=0; i<values.length; i++) {
			if (i>0) buf.append(",");
			buf.append(values[i]);
		}
		buf.append("]");
	}

}
