package com.ibm.micro.internal.tc;

/**
 * Class encapsulating problems that may occur when finishing 
 * constructing or operating the transmission control. 
 */
@SuppressWarnings("serial")
public class TCException extends Exception
{
	/**
	 * When none of the elements of an array (e.g. array1) that should be
	 * reserved for use in parallel with the array value TCParameter.ALL 
	 * (e.g. array2) are also set to TCParameter.ALL.
	 */ 
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_ALL_NOT_FIRST = 1;
	/**
	 * When the specified array contains TCParameter.ALL and yet there
	 * are other non-empty arrays present.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_ALL_NOT_ONLY = 2;
	/**
	 * When a parameter value is MANDATORY but is empty.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_EMPTY = 3;
	/**
	 * When an array contains negative entries.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_NEGATIVE = 4;
	/**
	 * When a parameter value is both MANDATORY and is null.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_NULL = 5;
	/**
	 * When an array contains elements that are higher than the
	 * maximum value for their parameter.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_TOO_HIGH = 6;
	/**
	 * When an array contains elements that are lower than the
	 * minimum value for their parameter.
	 */
	public static final int TYPE_CONNECTION_START_TIME_PARAMETER_TOO_LOW = 7;
	/**
	 * When a priority watermark has an invalid value, perhaps
	 * because it matches the equivalent watermark.
	 */
	public static final int TYPE_PRIORITY_WATERMARKS_EQUAL = 8;
	/**
	 * When a priority watermark has an invalid value, perhaps
	 * because it does not increase or decrease in the appropriate
	 * direction compared to the equivalent watermark.
	 */
	public static final int TYPE_PRIORITY_WATERMARKS_REVERSED = 9;
	/**
	 * When a method has been called that cannot execute because
	 * the TC has not started. 
	 */
	public static final int TYPE_TC_NOT_STARTED = 10;
	/**
	 * When a method has been called that cannot execute because
	 * the TC has started. 
	 */
	public static final int TYPE_TC_STARTED = 11;
	/**
	 * When an exception has been thrown by the TC timer thread
	 * which it was unable to deal with.
	 */
	public static final int TYPE_TIMER = 12;
	/**
	 * When a method has been called that cannot execute because
	 * the transmission control has not started. 
	 */
	public static final int TYPE_TRANSMISSION_CONTROL_NOT_STARTED = 13;
	
	/**
	 * When a volume watermark has an invalid value, perhaps
	 * because it matches the equivalent watermark.
	 */
	public static final int TYPE_VOLUME_WATERMARKS_EQUAL = 14;
	/**
	 * When a volume watermark has an invalid value, perhaps
	 * because it does not increase or decrease in the appropriate
	 * direction compared to the equivalent watermark.
	 */
	public static final int TYPE_VOLUME_WATERMARKS_REVERSED = 15;
	
	/**
	 * The type decides which of the fields below are filled in. Each factory sets only its own
	 * subset, and the rest keep the Java defaults of 0 or null. Several fields are shared: value
	 * serves the negative, too-high, too-low and both watermark-equal types, while high and low
	 * serve both reversed types.
	 */
	private int type;
	private String allName;
	private String array;
	private String arrayName;
	private int high;
	private int index;
	private int low;
	private int max;
	private int min;
	private String parameterName;
	private String timerType;
	private int value;
	
	/**
	 * Constructor. 
	 */
	protected TCException(int type)
	{
		// Builds an instance with no cause and no detail message, so getMessage() returns null.
		// All detail fields stay at 0 or null until a factory assigns them.
		this.type = type;
	}
	
	/**
	 * Constructor. 
	 */
	private TCException(int type, Throwable cause)
	{
		// Exception(Throwable) takes its detail message from cause.toString(), or null when the
		// cause is null. Of the factories, only newTimerException can therefore yield a non-null
		// getMessage() and getCause().
		super(cause);
		this.type = type;
	}
	
	/**
	 * For internal use only.
	 * @return The name of the array that is reserved for ALL.
	 * @see {@link TCException#newConnectionStartTimeParameterAllNotFirstException(String, String, int, String)}
	 */
	public String getAllName()
	{
		return allName;
	}
	
	/**
	 * For internal use only.
	 * @return The array that has a TCParameter.ALL element but is not listed first.
	 * @see {@link TCException#newConnectionStartTimeParameterAllNotFirstException(String, String, int, String)}
	 */
	public String getArray()
	{
		return array;
	}
	
	/**
	 * For internal use only.
	 * @return The name of the the array that is not only the value of TCParameter.ALL.
	 * @see {@link TCException#newConnectionStartTimeParameterAllNotOnlyException(String, String, String)}
	 */
	public String getArrayName()
	{
		return arrayName;
	}
	
	/**
	 * For internal use only.
	 * @return The high watermark value.
	 * @see {@link TCException#newPriorityWatermarksReversedException(int, int)}
	 */
	public int getHigh()
	{
		return high;
	}
	
	/**
	 * For internal use only.
	 * @return The index of the problem element.
	 * @see {@link TCException#newConnectionStartTimeParameterAllNotFirstException(String, String, int, String)}
	 */
	public int getIndex()
	{
		// Returns 0 for types whose factory records no index, which cannot be told apart from a
		// problem at index 0; check getType() first.
		return index;
	}
	
	/**
	 * For internal use only.
	 * @return The low watermark value.
	 * @see {@link TCException#newPriorityWatermarksReversedException(int, int)}
	 */
	public int getLow()
	{
		return low;
	}
	
	/**
	 * For internal use only.
	 * @return The maximum allowed value.
	 * @see {@link TCException#newConnectionStartTimeParameterTooHighException(int, String, int, String, int)}
	 */
	public int getMax()
	{
		return max;
	}
	
	/**
	 * For internal use only.
	 * @return The minimum allowed value.
	 * @see {@link TCException#newConnectionStartTimeParameterTooLowException(int, String, int, String, int)}
	 */
	public int getMin()
	{
		return min;
	}
	
	/**
	 * For internal use only.
	 * @return The name of a parameter that has an empty or null value when it should not.
	 * @see {@link TCException#newConnectionStartTimeParameterEmptyException(String)}
	 */
	public String getParameterName()
	{
		return parameterName;
	}
	
	/**
	 * For internal use only.
	 * @return The name of the timer that encountered the exception.
	 * @see {@link TCException#newTimerException(String, Throwable)}
	 */
	public String getTimerType()
	{
		return timerType;
	}
	
	/**
	 * @return An identifier for the exception type.
	 */
	public int getType()
	{
		// Values run from 1 to 15, one per TYPE_ constant. TYPE_TC_NOT_STARTED and
		// TYPE_TRANSMISSION_CONTROL_NOT_STARTED are separate codes, so a check for one does not
		// match the other.
		return type;
	}
	
	/**
	 * For internal use only.
	 * @return The parameter value that resulted in the exception.
	 * @see {@link TCException#newConnectionStartTimeParameterNegativeException(int, String, int, String)}
	 */
	public int getValue()
	{
		// Also holds the shared watermark value for the two equal types. Returns 0 for types that
		// set nothing here.
		return value;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when elements of an array 
	 * are supposed to be reserved for use with TCParameter.ALL but
	 * none are actually set to TCParameter.ALL. 
	 * 
	 * @param allName the name of the array which has TCParameter.ALL reserved for the first element
	 * @param arrayName the name of the array that contains the problem element
	 * @param index the index of the problem element
	 * @param array the name of the array with an element reserved for use by TCParameter.ALL
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterAllNotFirstException(String allName, String arrayName, int index, String array)
	{
		// The factory only builds the instance; the caller throws it. No value, min or max is
		// recorded, so those getters return 0.
		TCException tce =  new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_ALL_NOT_FIRST);
		tce.allName = allName;
		tce.arrayName = arrayName;
		tce.index = index;
		tce.array = array;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when elements of an array
	 * contain TCParameter.ALL but are not the only elements in 
	 * that array (because they should be).
	 * 
	 * @param allName the name of the array containing the only legitimate element with TCParameter.ALL in it
	 * @param array the array that has elements reserved for use by TCParameter.ALL but contains more than one element
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterAllNotOnlyException(String allName, String arrayName, String array)
	{
		// No index is recorded here, so getIndex() returns 0 even though arrayName and array are
		// set.
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_ALL_NOT_ONLY);
		tce.allName = allName;
		tce.arrayName = arrayName;
		tce.array = array;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when a mandatory parameter is 
	 * specified as an empty array in {@link Control#setConnectionStartTime(int[], int[], int[])}.
	 * 
	 * @param parameterName the name of the empty parameter
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterEmptyException(String parameterName)
	{
		// Shares parameterName with the null type, so only getType() separates an empty parameter
		// from a null one.
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_EMPTY);
		tce.parameterName = parameterName;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when an array contains negative elements.
	 * 
	 * @param value the parameter value
	 * @param arrayName the name of the array that contained a negative element
	 * @param index the index of the negative element
	 * @param array the name of the array
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterNegativeException(int value, String arrayName, int index, String array)
	{
		// min and max stay 0 here; the offending number is in getValue().
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_NEGATIVE);
		tce.value = value;
		tce.arrayName = arrayName;
		tce.index = index;
		tce.array = array;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * Constructor for an exception used when a parameter is specified
	 * as null in {@link Control#setConnectionStartTime(int[], int[], int[])}.
	 *
	 * @param parameterName the name of the null parameter.
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterNullException(String parameterName)
	{
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_NULL);
		tce.parameterName = parameterName;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when an array contains an element that is higher than
	 * the maximum value for its parameter.
	 * 
	 * @param value the offending element value
	 * @param arrayName the name of the array containing the offending element
	 * @param index the index of the offending element
	 * @param array the name of the array containing the offending element
	 * @param max the maximum allowed value for this parameter
	 * 
	 * @see	{@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterTooHighException(int value, String arrayName, int index, String array, int max)
	{
		// Example: value 12 against max 10 gives getValue() 12 and getMax() 10. getMin() is 0
		// because this factory never sets min.
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_TOO_HIGH);
		tce.value = value;
		tce.arrayName = arrayName;
		tce.index = index;
		tce.array = array;
		tce.max = max;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when an array contains an element that is lower than
	 * the minimum value for its parameter.
	 * 
	 * @param value the offending element value
	 * @param arrayName the name of the array containing the offending element
	 * @param index the index of the offending element
	 * @param array the name of the array containing the offending element
	 * @param min the minimum allowed value for this parameter
	 * 
	 * @see {@link Control#setConnectionStartTime(int[], int[], int[])}
	 */
	public static TCException newConnectionStartTimeParameterTooLowException(int value, String arrayName, int index, String array, int min)
	{
		// Mirrors the too-high factory with min in place of max, so getMax() stays 0.
		TCException tce = new TCException(TYPE_CONNECTION_START_TIME_PARAMETER_TOO_LOW);
		tce.value = value;
		tce.arrayName = arrayName;
		tce.index = index;
		tce.array = array;
		tce.min = min;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when both priority watermarks are set to the same value.
	 *  
	 * @param value the value set for both watermarks.
	 * 
	 * @see {@link Control#setPriorityWatermarks(int, int)}
	 */
	public static TCException newPriorityWatermarksEqualException(int value)
	{
		// The common value goes in value, not in high or low, so getHigh() and getLow() return 0
		// for this type.
		TCException tce = new TCException(TYPE_PRIORITY_WATERMARKS_EQUAL);
		tce.value = value;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when the low priority watermark is 
	 * higher than the high priority watermark.
	 *  
	 * @param high the high priority watermark value
	 * @param low the low priority watermark value 
	 * 
	 * @see {@link Control#setPriorityWatermarks(int, int)}
	 */
	public static TCException newPriorityWatermarksReversedException(int high, int low)
	{
		// Records both sides in high and low, and value stays 0. The volume factory uses the same
		// fields, so only getType() tells priority from volume.
		TCException tce = new TCException(TYPE_PRIORITY_WATERMARKS_REVERSED);
		tce.high = high;
		tce.low = low;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when an operation is attempted
	 * but cannot take effect because the TC has not yet started. 
	 * 
	 * @see {@link TransmissionControl#startTransmission()}
	 */
	public static TCException newTCNotStartedException()
	{
		// Carries no details and no cause; getType() is the only information.
		TCException tce = new TCException(TYPE_TC_NOT_STARTED);
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when the TC should not have started
	 * yet but it has been asked to do so nonetheless.
	 * 
	 * @see {@link TransmissionControl#startTransmission()}
	 */
	public static TCException newTCStartedException()
	{
		// Same shape as the not-started factory, with only the type code differing.
		TCException tce = new TCException(TYPE_TC_STARTED);
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when the TC can do nothing about
	 * an exception received from one of its timers. 
	 *  
	 * @param timerType the name of the timer that encountered the exception
	 * @param cause Throwable received from the timer
	 * 
	 * @see {@link TCTimer}
	 */
	public static TCException newTimerException(String timerType, Throwable cause)
	{
		// The only factory that passes a cause; timerType names the timer that failed.
		TCException tce = new TCException(TYPE_TIMER, cause);
		tce.timerType = timerType;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when a TC method has been called
	 * that cannot succeed because the TC is not started. 
	 * 
	 * @see {@link TCParameter}
	 */
	public static TCException newTransmissionControlNotStartedException()
	{
		// A separate code from TYPE_TC_NOT_STARTED, even though both describe an unstarted
		// transmission control.
		TCException tce = new TCException(TYPE_TRANSMISSION_CONTROL_NOT_STARTED);
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when both volume watermarks are set to the same value.
	 *  
	 * @param value the value set for both watermarks.
	 * 
	 * @see {@link Control#setVolumeWatermarks(int, int)}
	 */
	public static TCException newVolumeWatermarksEqualException(int value)
	{
		// Same field layout as the priority equal factory; only the type code differs.
		TCException tce = new TCException(TYPE_VOLUME_WATERMARKS_EQUAL);
		tce.value = value;
		return tce;
	}
	
	/**
	 * For internal use only.
	 * <p/>
	 * Constructor for an exception used when the low volume watermark is 
	 * higher than the high volume watermark.
	 *  
	 * @param high the high volume watermark value
	 * @param low the low volume watermark value 
	 * 
	 * @see {@link Control#setVolumeWatermarks(int, int)}
	 */
	public static TCException newVolumeWatermarksReversedException(int high, int low)
	{
		// Same field layout as the priority reversed factory; only the type code differs.
		TCException tce = new TCException(TYPE_VOLUME_WATERMARKS_REVERSED);
		tce.high = high;
		tce.low = low;
		return tce;
	}
}
