package com.ibm.micro.bridge.plugin.transform.mbaf;

/**
 * Constant fields that indicate the various object types that can be
 * encoded by the MBAF encoding service. This consists of <code>char</code>,
 * <code>String</code>, <code>Boolean</code>, <code>Byte</code>, <code>Short
 * </code>, <code>Integer</code>, <code>Long</code>, <code>Float</code> and 
 * <code>Double</code>.
 * 
 * <p>Also features the special values <b>OBJECT_TYPE_NULL</b> for nulls and 
 * <code>OBJECT_TYPE_OBJECT</code>
 * to indicate that the object itself, rather than a specific type, is encoded.  
 */
public interface MbafObjectTypeConstants
{
	/** The objectType value, which is a null pointer. */
	public static final int OBJECT_TYPE_NULL = 0;
	/** The objectType value, which is a Byte. */
	public static final int OBJECT_TYPE_BYTE = 1;
	/** The objectType value, which is a Short. */
	public static final int OBJECT_TYPE_SHORT = 2;
	/** The objectType value, which is an Integer. */
	public static final int OBJECT_TYPE_INT = 4;
	/** The objectType value, which is a Long. */
	public static final int OBJECT_TYPE_LONG = 8;
	/** The objectType value, which is a Float. */
	public static final int OBJECT_TYPE_FLOAT = 6;
	/** The objectType value, which is a Double. */
	public static final int OBJECT_TYPE_DOUBLE = 7;
	/** The objectType value, which is a Char. */
	public static final int OBJECT_TYPE_CHAR = 9;
	/** The objectType value, which is a Boolean. */
	public static final int OBJECT_TYPE_BOOLEAN = 3;
	/** The objectType value, which is a String. */
	public static final int OBJECT_TYPE_STRING = 5;
	/** The objectType value, which is a generic object. */
	public static final int OBJECT_TYPE_OBJECT = 10;
}
