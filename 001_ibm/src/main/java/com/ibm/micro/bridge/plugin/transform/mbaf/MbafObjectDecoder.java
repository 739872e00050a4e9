package com.ibm.micro.bridge.plugin.transform.mbaf;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.regex.Pattern;

/**
 * Transformation implementation that decodes an <code>mbaf-object</code>
 * message (a serialized java object) and converts it to a <code>string</code>
 * or </code>byte-array</code> message.
 * 
 * <p>This transformation follows the MBAF specification in how it decodes
 * the message, but it replaces the MBAF generated message with a <code>
 * string</code> or </code>byte-array</code> message.
 * 
 * <p>For each method exposed by this class, a corresponding method in
 * <code>MbafObjectEncoder</code> exists which reverses the action of
 * this class.
 */
public class MbafObjectDecoder
	extends MbafBaseTransformation
{
	/** Property, default value and description strings. */
	
	/** 
	 * Default regular expression for all object types that should be
	 * treated as <code>String</code>s. Classes whose name, or whose superclass
	 * name, matches this expression are treated as <code>String</code>s.
	 */
	public static final String DEFAULT_TREAT_AS_STRING_REGEX = "java.lang.Boolean|java.lang.Number|java.lang.String|java.lang.StringBuffer"; //$NON-NLS-1$
	/** Property name prefix for additional regular expressions matching classes to treat as string. */ 
	public static final String PROPERTY_TREAT_AS_STRING = "mbaf.decoder.tostring."; //$NON-NLS-1$


	/** The <code>Pattern</code> matcher for classes to treat as strings. */
	private Pattern myPattern;


	/**
	 * Allows for the initialisation of the <code>Transformation</code> 
	 * instance.  
	 * 
	 * @throws Exception if an error occurs during initialisation.
	 */
	public void doInitialize() throws Exception
	{ 
		// extend the default regular expression with those in the properties;
		// the index of the property names starts with 0 and is incremented for 
		// each further regular expression; the first property that's missing 
		// ends the search for further properties
		String regex = DEFAULT_TREAT_AS_STRING_REGEX;
		int count = 0; 
		String value = null;
		
		while ((value = getProperty(PROPERTY_TREAT_AS_STRING + count++)) != null)
		{
			regex = regex.concat("|").concat(value); //$NON-NLS-1$
		}
		
		// precompile the regular expression
		myPattern =  Pattern.compile(regex);
	}
	/**
	 * Transforms the <code>Bridge</code> message as follows:
	 * <ul><li>The <code>mbaf-object</code> bytes are decoded (using the MBAF 
	 * encoding service) into a Java object.</li>
	 * <li>The transformation uses <code>getClass</code> on the object to determine 
	 * if the object should be treated as a string and, if so, calls <code>toString()</code> 
	 * on the object and returns a <code>string</code> message;</li>
	 * <li>Otherwise, the object is converted into a byte array using 
	 * standard Java serialization (<code>ObjectOutputStream</code>).</li></ul>
	 * 
	 * @param inputBridgeMessage the <code>Bridge</code> message to transform.
	 * 
	 * @return a transformed <code>Bridge</code> message.
	 * 
	 * @throws BridgeException if any processing error occurs.
	 */
	protected BridgeMessage doTransform(BridgeMessage inputBridgeMessage) 
		throws BridgeException
	{
		try
		{
			// decode the message body to an object using MBAF decoding service
			Object object = decode(inputBridgeMessage.getMessageBody());
			
			// treat the object as a string?
			boolean treatAsString = treatAsString(object);
			
			// true, convert the object to string using the toString method
			if (treatAsString)
			{
				inputBridgeMessage.setMessageBody(object.toString().getBytes());
			}
			else	// false, serialize the object into a byte array using standard
					// Java serialization
			{
				ObjectOutputStream outputStream = null;
				
					try
					{
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						outputStream = new ObjectOutputStream(byteArrayOutputStream);
					
						outputStream.writeObject(object);
						outputStream.flush();
					
						inputBridgeMessage.setMessageBody(byteArrayOutputStream.toByteArray());
					}
					finally
					{
						if (outputStream != null)
						{
							try
							{
								outputStream.close();
							}
							catch (IOException ioException)
							{
								LogUtility.logDebug(this, "decode() -> unable to close the ObjectOutputStream", ioException); //$NON-NLS-1$
							}
						}
					}
			}
			
			LogUtility.logDebug(this, 
				new StringBuffer("doTransform() -> decoded message = ").append(getBridgeMessageInfo(inputBridgeMessage)).toString()); //$NON-NLS-1$
				
			return inputBridgeMessage;
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			LogUtility.logError(this, "doTransform() -> the class of the object read from the ObjectInputStream could not be found", classNotFoundException); //$NON-NLS-1$
			throw new BridgeException(classNotFoundException.getMessage());
		}
		catch (IOException ioException)
		{
			LogUtility.logError(this, "doTransform() -> IO error while reading from or writing to the object streams", ioException); //$NON-NLS-1$
			throw new BridgeException(ioException.getMessage());
		}
	}
	/**
	 * Returns true when the class of the specified object, or one of its
	 * superclasses, should be treated as a <code>String</code> type.
	 * 
	 * <p>The determination is done by matching the class names against the
	 * precompiled regular expression.
	 * 
	 * @param object the object to test.
	 * 
	 * @return true when the class of the object to test should be treated
	 * 		as a <code>String</code> type.
	 * 
	 * @see #treatAsString(Class, MutableBoolean)
	 */
	private boolean treatAsString(Object object)
	{
		// create a boolean to be updated by the recursive method
		MutableBoolean treatAsString = new MutableBoolean();
		// recursively determine if any of the object's classes are of interest
		treatAsString(object.getClass(), treatAsString);
		// return the found value
		return treatAsString.getBooleanValue();
	}
	/**
	 * Recursively validates the specified <code>Class</code> with the
	 * precompiled <code>Pattern</code>, and continues validating (until
	 * <code>null</code>) by calling <code>getSuperclass()</code> on the
	 * specified class. When it finds a <code>Class</code> that matches the 
	 * <code>Pattern</code> it sets the specified out parameter 
	 * <code>MutableBoolean</code> (parameter 2) to <b>true</b> and returns,
	 * otherwise it is left alone.
	 * 
	 * <p>This method returns early if a matching class is found, otherwise
	 * it returns only after checking all superclasses up to <code>Object</code>.
	 * 
	 * @param classToTest the <code>Class</code> to be tested; if <code>null
	 * 		</code> is passed then this method immediately returns. 
	 * @param treatAsString the found value; set to <b>true</b> only when the 
	 * 		specified class passes the precompiled pattern test.
	 */
	private void treatAsString(Class classToTest, MutableBoolean treatAsString)
	{
		// get out of here when reach beyond object class in class hierarchy;
		// there's nothing left to check
		if (classToTest == null) return;
		
		// check hierarchy of specified class; the argument is an out parameter
		// that can be set by multiple classes in the hierarchy
		if (myPattern.matcher(classToTest.getName()).matches())
		{
			// indicate that this class matches one of the ones to treat as a
			// string type
			treatAsString.setBooleanValue(true);
		}
		else
		{
			// didn't find a matching class, so recurse up the class hierarchy
			treatAsString(classToTest.getSuperclass(), treatAsString);
		}
	}	
	/**
	 * Mutable boolean class to return a match. Also, most importantly, allows
	 * for <code>treatAsString</code> to be a non-static method yet still be
	 * used in a thread-safe manner.
	 * 
	 * <p><i>This implementation is thread-safe.</i>
	 */
	class MutableBoolean 
	{
		/** The embedded Boolean object. */
		private Boolean myBoolean = new Boolean(false);
		
		
		/**
		 * Convenience constructor, which sets the initial boolean value to false.
		 * 
		 * @see #setBooleanValue(boolean)  
		 */
		MutableBoolean()
		{
			// does nothing, sets default initial value to false
		}
		
		
		/**
		 * Convenience constructor, sets the initial boolean value to 
		 * specified argument.
		 * 
		 * @param initialState the initial state of this mutable Boolean.
		 * 
		 * @see #setBooleanValue(boolean)   
		 */
		MutableBoolean(boolean initialState)
		{
			setBooleanValue(initialState);
		}

		
		/**
		 * Returns the boolean value (<b>true</b> or false) of this object.
		 * 
		 * @return the current boolean value of this object.
		 */
		synchronized boolean getBooleanValue()
		{
			// return boolean value of embedded object
			return myBoolean;
		}

		
		/**
		 * Sets value if different from current value.
		 * 
		 * @param value value to set.
		 */
		synchronized void setBooleanValue(boolean value)
		{
			if (value != getBooleanValue())
			{
				myBoolean = new Boolean(value);
			}
		}
	}
}
