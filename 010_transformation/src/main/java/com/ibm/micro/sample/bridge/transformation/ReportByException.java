package com.ibm.micro.sample.bridge.transformation;

import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;

import java.util.Arrays;
import java.util.Properties;

public class ReportByException implements Transformation
{
	/**
	 * Body of the last message passed on. It starts null, so a first message with a null body
	 * counts as a duplicate and is dropped.
	 */
	private byte[] lastValue = null;

	public ReportByException()
	{
    }

	/**
	 * Initialise the transformation
	 * 
	 * @param properties	a Properties object containing initialisation properties
	 * @throws BridgeException if initialisation fails
	 */
	public void initialise(Properties properties) throws BridgeException
	{
    }
	
	/**
	 * Transform a message from one form to another. In this case
	 * the original value will either be passed through unchanged
	 * or ignored (duplicate). 
	 * 
	 * @param message	the incoming message that is to be transformed
	 * @return BridgeMessage,	the transformed BridgeMessage.	
	 */
	public BridgeMessage doTransformation( BridgeMessage message )
	{
	    System.out.println("*************************************************************");
	    System.out.println("* WARNING: ReportByException transformation is sample code. *");
	    System.out.println("* This sample is provided to help you write your own        *");
	    System.out.println("* transformations, and is not intended for production use.  *");
	    System.out.println("*************************************************************");
	    
	    // Compares content, not identity. Returning null drops the message, so only changed values
	    // are passed on.
	    if( Arrays.equals(message.getMessageBody(), lastValue) ) {
            return null;
        }
        
        lastValue = message.getMessageBody();
        return message;
    }
}
