package com.ibm.micro.bridge.plugin.transform.mbaf;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Transformation implementation that encodes a <code>string</code>
 * or </code>byte-array</code> message to an <code>mbaf-object</code> 
 * message (a serialised java object).
 * 
 * <p>This transformation follows the MBAF specification in how it encodes
 * the message, but it reads in a <code>string</code> or </code>byte-array</code>
 * message and replaces it with an <code>mbaf-object</code> message.
 * 
 * <p>For each method exposed by this class, a corresponding method in
 * <code>MbafObjectDecoder</code> exists which reverses the action of
 * this class.
 */
public class MbafObjectEncoder
	extends MbafBaseTransformation
{
	/** Property, default value and description strings. */
	/** Property name for the custom property used to send the object type with the message. */
	public static final String PROPERTY_MBAF_OBJECT_TYPE = "mbaf.object.type"; //$NON-NLS-1$
	/** 
	 * Property value for a <code>String</code> <code>mbaf-object</code> type. 
	 * If anything other than a <code>String</code>, <code>object</code>, <code>Boolean</code>, 
	 * <code>Byte</code>, <code>Short</code>, <code>Integer</code>, <code>Long</code>, 
	 * <code>Float</code> or <code>Double</code> is specified as an <code>mbaf-object</code> type, 
	 * then a <code>BridgeException</code> will be thrown when the message is encoded.
	 */
	public static final String MBAF_OBJECT_TYPE_STRING = "string"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_OBJECT = "object"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_BOOLEAN = "boolean"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_BYTE = "byte"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_SHORT = "short"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_INT = "int"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_LONG = "long"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_FLOAT = "float"; //$NON-NLS-1$
	public static final String MBAF_OBJECT_TYPE_DOUBLE = "double"; //$NON-NLS-1$
		
	/**
	 * Transforms the <code>Bridge</code> message as follows:
	 * <ul><li>The <code>type</code> of the <code>mbaf-object</code> message is determined
	 * by the <code>PROPERTY_MBAF_OBJECT_TYPE</code> property value.</li>
	 * <li>The <code>string</code> or </code>byte-array</code> message bytes are converted 
	 * into a Java object of the specified type.</li>
	 * <li>The transformation then encodes the object
	 * using the MBAF encoding service and returns the newly encoded message as an
	 * <code>mbaf-object</code> message.</li></ul>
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
		// get the MBAF object type property, which specifies the to-be-returned
		// object type from the input bridge message body
		String objectType = inputBridgeMessage.getProperty(PROPERTY_MBAF_OBJECT_TYPE, MBAF_OBJECT_TYPE_STRING);
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inputBridgeMessage.getMessageBody());
		ObjectInputStream inputStream = null;
		
		try
		{
			inputStream = new ObjectInputStream(byteArrayInputStream);
			inputStream.setObjectInputFilter(OBJECT_FILTER);
			
			if (MBAF_OBJECT_TYPE_BOOLEAN.equals(objectType))
			{
				boolean rawObject = inputStream.readBoolean();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_BYTE.equals(objectType))
			{
				byte rawObject = inputStream.readByte();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_DOUBLE.equals(objectType))
			{
				double rawObject = inputStream.readDouble();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_FLOAT.equals(objectType))
			{
				float rawObject = inputStream.readFloat();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_INT.equals(objectType))
			{
				int rawObject = inputStream.readInt();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_LONG.equals(objectType))
			{
				long rawObject = inputStream.readLong();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_OBJECT.equals(objectType))
			{
				Object rawObject = inputStream.readObject();
					
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			if (MBAF_OBJECT_TYPE_SHORT.equals(objectType))
			{
				short rawObject = inputStream.readShort();
				
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else	// default to string
			if (MBAF_OBJECT_TYPE_STRING.equals(objectType))
			{
				String rawObject = inputStream.readUTF();
					
				inputBridgeMessage.setMessageBody(encode(rawObject));
			}
			else
			{
				LogUtility.logError(this, new StringBuffer("doTransform() -> unrecognized object type property = ").append(objectType).toString()); //$NON-NLS-1$
				throw new BridgeException(new StringBuffer("unrecognized object type property = ").append(objectType).toString()); //$NON-NLS-1$
			}
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			LogUtility.logError(this, "doTransform() -> the class of the object read from the ObjectInputStream could not be found", classNotFoundException); //$NON-NLS-1$
			throw new BridgeException(classNotFoundException.getMessage());
		}
		catch (IOException ioException)
		{
			try
			{
				String message = ioException.getMessage();
				
				// a body not written with an ObjectOutputStream is encoded as a string
				if (message != null && message.indexOf("invalid stream header") != -1) //$NON-NLS-1$
				{
					String messageString = new String(inputBridgeMessage.getMessageBody());
					LogUtility.logDebug(this, 
						new StringBuffer("doTransform() -> detected message body not using ObjectOutputStream; assuming body is a String; body = ").append(messageString).toString(), //$NON-NLS-1$
						ioException);
					inputBridgeMessage.setMessageBody(encode(messageString));
				}
				else
				{
					ioException.fillInStackTrace();
					throw ioException;
				}
			}
			catch (IOException innerIoException)
			{
				LogUtility.logError(this, "doTransform() -> IO error while reading from or writing to the object streams", innerIoException); //$NON-NLS-1$
				throw new BridgeException(innerIoException.getMessage());
			}
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ioException)
				{
					LogUtility.logDebug(this, "decode() -> unable to close the ObjectInputStream", ioException); //$NON-NLS-1$
				}
			}
		}
		
		LogUtility.logDebug(this, 
			new StringBuffer("doTransform() -> encoded message = ").append(getBridgeMessageInfo(inputBridgeMessage)).toString()); //$NON-NLS-1$
		
		return inputBridgeMessage;
	}
}
