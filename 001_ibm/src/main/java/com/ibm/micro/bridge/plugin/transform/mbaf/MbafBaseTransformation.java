/*
 * Abstract base for bridge message transformations. doTransformation logs the incoming message,
 * delegates to the subclass's doTransform, and turns any exception into a logged null result,
 * which it reports as a dropped message. initialise wraps the given properties in a
 * PropertiesUtility that all the typed property getters read, then runs the doInitialize hook, so
 * the getters work only after initialise. Each encode overload and decode use the injected
 * serialization service when one is set; otherwise they fall back to their own format on Java
 * object streams, an int type tag followed by the value. Decoding rejects unknown tags and limits
 * which classes an embedded object may contain.
 */
package com.ibm.micro.bridge.plugin.transform.mbaf;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.kimono.premises.bridge.util.PropertiesUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

abstract public class MbafBaseTransformation
  implements Transformation
{
  //// Public Methods ////////////////////////////////////////////////////////

  public MbafBaseTransformation()
  {
    // Intentionally blank
  }



  ////  Abstract Methods  ////////////////////////////////////////////////////

  abstract protected BridgeMessage doTransform(BridgeMessage message) throws BridgeException;



  ////  Protected Methods  ///////////////////////////////////////////////////

  protected Object decode( byte[] data )
    throws ClassNotFoundException, IOException
  {
    // The service is checked on every call, so a later setEncodingService, including one with
    // null, takes effect on the next encode or decode.
    if ( this.encodingService != null )
    {
        return this.encodingService.decode( data );
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Decode using internal routines");
        return decodeInternal( data );
    }
  }

  // Decode routine that occurs when you do not have access to the
  // MBAF serialization service.
  private Object decodeInternal( byte[] data )
    throws ClassNotFoundException, IOException
  {
    ObjectInputStream objectInput = null;
    Object object = null;
    int objectType = 0;

    try
    {
      // The ObjectInputStream constructor reads the stream header at once, so data must begin with
      // a header such as the one encodeInternal's ObjectOutputStream writes.
      objectInput = new ObjectInputStream( new ByteArrayInputStream( data ) );
      // The filter is installed before anything is read. It governs readObject in the OBJECT case,
      // while the primitive reads for the other tags are not checked by it.
      objectInput.setObjectInputFilter( OBJECT_FILTER );

      // The leading int is the tag encodeInternal writes first. Both sides must use the same
      // MbafObjectTypeConstants values, or decoding lands in the wrong case or the default.
      objectType = objectInput.readInt();
      switch( objectType )
      {
        case MbafObjectTypeConstants.OBJECT_TYPE_NULL:
        {
          object = null;
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_BYTE:
        {
          object = new Byte( objectInput.readByte() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_SHORT:
        {
          object = new Short( objectInput.readShort() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_BOOLEAN:
        {
          object = new Boolean( objectInput.readBoolean() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_INT:
        {
          object = new Integer( objectInput.readInt() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_STRING:
        {
          object = new String( objectInput.readUTF() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_FLOAT:
        {
          object = new Float( objectInput.readFloat() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_DOUBLE:
        {
          object = new Double( objectInput.readDouble() );
        }
        break;

        case MbafObjectTypeConstants.OBJECT_TYPE_LONG:
        {
          object = new Long( objectInput.readLong() );
        }
        break;

        // A CHAR tag is read like STRING and yields a String, not a Character.
        case MbafObjectTypeConstants.OBJECT_TYPE_CHAR:
        {
          object = new String( objectInput.readUTF() );
        }
        break;

        // A class outside OBJECT_FILTER's allow-list, or a graph over its limits, makes readObject
        // throw InvalidClassException. That exception passes to the caller after the finally block
        // runs.
        case MbafObjectTypeConstants.OBJECT_TYPE_OBJECT:
        {
          object = objectInput.readObject();
        }
        break;

        // An unknown tag is logged and then thrown as an IOException. The finally block below
        // still closes the stream.
        default:
        {
          LogUtility.logError(this, new StringBuffer("decode() -> unrecognized object type: ")
                              .append(objectType)
                              .append("; unable to decode message")
                              .toString());
          throw new IOException(new StringBuffer("unrecognized object type: ")
                                .append(objectType)
                                .append("; unable to decode message")
                                .toString());
        }
      }
    }
    finally
    {
      // A failure while closing is only logged, so it neither replaces the decoded result nor
      // hides an exception already propagating.
      if ( objectInput != null )
      {
        try
        {
          objectInput.close();  
        }
        catch( IOException exception )
        {
          LogUtility.logDebug(this, "decode() -> unable to close the ObjectInputStream", exception);
        }
      }
    }

    // Null is returned both for a NULL tag and for an OBJECT tag holding a null reference.
    return( object );
  }

  /**
   * Every encode overload follows this pattern: use the service if present, otherwise box the
   * primitive and pair it with the tag that decodeInternal maps back to the same wrapper type.
   */
  protected byte[] encode( boolean data )
   throws IOException
  { 
    if ( this.encodingService != null )
    {
       return this.encodingService.encode(data);
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");    
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_BOOLEAN, new Boolean(data) ); 
    }
  }

  protected byte[] encode( byte data )
   throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data); 
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_BYTE, new Byte(data) ); 
    }
  }
 
  protected byte[] encode( double data )
    throws IOException
  { 
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);  
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_DOUBLE, new Double(data) );
    }
  }

  protected byte[] encode( float data )
   throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);     
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_FLOAT, new Float(data) );
    }
  }
 
  protected byte[] encode( int data )
   throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);     
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_INT, new Integer(data) );
    }
  }

  protected byte[] encode( long data )
    throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);    
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_LONG, new Long(data) );
    }
  }

  protected byte[] encode( Object data )
   throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);    
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        // Everything passed as Object is tagged OBJECT, even a String or a boxed number, so
        // decoding goes through readObject and the filter. A class the filter does not allow
        // encodes without error but fails when decoded.
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_OBJECT, data );
    }
  }

  protected byte[] encode( short data )
   throws IOException
  {
    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);    
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_SHORT, new Short(data) );
    }
  }
  
  protected byte[] encode( String data )
   throws IOException
  {

    if ( this.encodingService != null )
    {
        return this.encodingService.encode(data);     
    } 
    else
    {
        LogUtility.logDebug("WARNING:  Encode using internal Routines");
        // writeUTF throws UTFDataFormatException when the string's modified UTF-8 form exceeds
        // 65535 bytes, so longer strings need the Object overload.
        return encodeInternal( MbafObjectTypeConstants.OBJECT_TYPE_STRING, data );
    }
  }

  // internal generic Encoder which can encode most base java objects
  private byte[] encodeInternal( int objectType, Object data )
    throws IOException
  {
    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    ObjectOutputStream objectOutput = null;
    byte[] bytes = null;

    try
    {
      // Creating the ObjectOutputStream writes the stream header into byteOutput, which is what
      // the ObjectInputStream in decodeInternal expects to read first.
      objectOutput = new ObjectOutputStream( byteOutput );

      objectOutput.writeInt(objectType);
      // Each case casts data to the wrapper that matches the tag, so a tag and value that do not
      // match throw ClassCastException. The NULL and default cases write the tag alone.
      switch(objectType)
      {
        case MbafObjectTypeConstants.OBJECT_TYPE_BYTE:
          objectOutput.writeByte( ((Byte) data).byteValue() );
          break;
      
        case MbafObjectTypeConstants.OBJECT_TYPE_SHORT:
          objectOutput.writeShort( ((Short) data).shortValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_BOOLEAN:
          objectOutput.writeBoolean( ((Boolean) data).booleanValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_INT:
          objectOutput.writeInt( ((Integer) data).intValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_STRING:
          objectOutput.writeUTF( (String)data );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_FLOAT:
          objectOutput.writeFloat( ((Float) data).floatValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_DOUBLE:
          objectOutput.writeDouble( ((Double) data).doubleValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_LONG:
          objectOutput.writeLong( ((Long) data).longValue() );
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_NULL:
          // object type only, no data
          break;

        case MbafObjectTypeConstants.OBJECT_TYPE_OBJECT:
          objectOutput.writeObject( data );
          break;

        default:
          break;
      }

       // ObjectOutputStream buffers primitive writes, so without the flush toByteArray could miss
       // the tag and value bytes.
       objectOutput.flush();
       bytes = byteOutput.toByteArray();
    }
    finally
    {
      // Closing happens after the bytes are copied out, so a close failure, which is only logged,
      // cannot lose the encoded result.
      if ( objectOutput != null )
      {
        try
        {
          objectOutput.close();  
        }
        catch( IOException exception )
        {
            LogUtility.logDebug(this, "decode() -> unable to close the ObjectOutputStream", exception);
        }
      
      }
    }
  
    return( bytes );
  }

  protected boolean getBooleanProperty( String name, boolean defaultValue )
  {
    // All property getters delegate to myPropertiesUtility, which is null until initialise runs.
    // Each one with a default passes that default on to PropertiesUtility.
    return( myPropertiesUtility.getBooleanProperty(name, defaultValue) );
  }

  protected String getBridgeMessageInfo( BridgeMessage message )
  {
    return( getBridgeMessageInfo(message, true) );
  }

  /**
   * Builds a one-line description for the debug log: properties, resource name, source resource
   * name, and optionally the body.
   */
  protected String getBridgeMessageInfo( BridgeMessage message, boolean includeBody )
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("properties=");
    buffer.append(message.getMessageProperties());
    buffer.append(",resourceName=");
    buffer.append(message.getResourceName());
    buffer.append(",sourceResourceName=");
    try
    {
      // getSourceResourceName can throw. The exception's message is put in its place, so the
      // description is still built and doTransformation's logging is not interrupted.
      buffer.append(message.getSourceResourceName());
    }
    catch(BridgeException bridgeException)
    {
      LogUtility.logDebug(this, "getBridgeMessageInfo() -> error while retrieving source resource name", bridgeException);
      buffer.append("[exceptionMessage=");
      buffer.append(bridgeException.getMessage());
      buffer.append("]");
    }
    
    if ( includeBody == true )
    {
      buffer.append(",body=");
      buffer.append(getMessageBodyAsString(message));
    }

    return( buffer.toString() );
  } 

  protected String getMessageBodyAsString( BridgeMessage message )
  {
    boolean foundNonPrintableCharacters = false;
    // The body bytes are decoded with the platform default charset, then each char that
    // isConsolePrintable rejects becomes '^', and the note is appended once at the end. For
    // example, the bytes of A, 0x01, B give "A^B [some chars substituted w/^]".
    String unformatedString = new String(message.getMessageBody());
    // The extra 40 chars leave room for the 29-char substitution note.
    StringBuffer buffer = new StringBuffer(unformatedString.length() + 40);

    for(int i=0; i<unformatedString.length(); i++)
    {
      char c = unformatedString.charAt(i);
      if ( isConsolePrintable(c) )
      {
        buffer.append(c);
      }
      else
      {
        buffer.append('^');
        foundNonPrintableCharacters = true;
      }
    }

    if ( foundNonPrintableCharacters )
    {
      buffer.append(" [some chars substituted w/^]"); 
    }

    return( buffer.toString() );
  }

  protected boolean isConsolePrintable(char character)
  {
    // ASCII letters and digits pass, as does any char Character.isWhitespace accepts, such as tab
    // or newline. A non-ASCII letter such as 'é' fails both tests and falls through to the switch,
    // which also rejects it.
    if ( ( character >= 'a' ) && ( character <= 'z' ) ||
         ( character >= 'A' ) && ( character <= 'Z' ) ||
         ( character >= '0' ) && ( character <= '9' ) ||
         ( Character.isWhitespace(character) ) )
    {
      return( true );
    }
    
    boolean result = false;

    // Only the ASCII punctuation listed here passes; every other char becomes '^' in
    // getMessageBodyAsString.
    switch(character)
    {
      case ' ':
      case '!':  // exclamation point
      case '"':  // double quote
      case '#':  // pound sign
      case '$':  // dollar sign
      case '%':  // percent sign
      case '&':  // ampersand
      case '\'':  // single quote
      case '(':  // left parenthesis
      case ')':  // right parenthesis
      case '*':  // asterisk
      case '+':  // plus sign
      case ',':  // comma
      case '-':  // hyphen (dash)
      case '.':  // period
      case '/':  // slash(forward slash)
          
      case ':':  // colon
      case ';':  // semi-colon
      case '<':  // left angle bracket:
      case '=':  // equal sign
      case '>':  // right angle bracket
      case '?':  // question mark
      case '@':  // at
          
      case '[': // left square bracket
      case '\\': // back slash
      case ']': // right square bracket
      case '^': // circumflex (caret)  
      case '_': // underscore
      case '`': // opening quote
          
      case '{': // left curly brace (bracket)
      case '|':  // vertical line
      case '}' :  // right curly brace (bracket)
      case '~' :  // tilde      
        result = true;
      break;
      
      default:
        result = false;
    }

    return( result );
  }

  protected byte getByteProperty( String name, byte defaultValue )
  {
    return( myPropertiesUtility.getByteProperty(name, defaultValue) );
  }

  protected double getDoubleProperty( String name, double defaultValue )
  {
    return( myPropertiesUtility.getDoubleProperty(name, defaultValue) );
  }

  protected float getFloatProperty( String name, float defaultValue )
  {
    return( myPropertiesUtility.getFloatProperty(name, defaultValue) );
  }

  protected int getIntegerProperty( String name, int defaultValue )
  {
    return( myPropertiesUtility.getIntegerProperty(name, defaultValue) );
  }

  protected long getLongProperty( String name, long defaultValue )
  {
    return( myPropertiesUtility.getLongProperty(name, defaultValue) );
  }

  protected String getProperty( String name )
  {
    return( myPropertiesUtility.getProperty(name) );
  }

  protected String getProperty( String name, String defaultValue )
  {
    return( myPropertiesUtility.getProperty(name, defaultValue) );
  }

  protected Properties getProperties()
  {
    return( myPropertiesUtility.getProperties() );
  }

  protected short getShortProperty( String name, short defaultValue )
  {
    return( myPropertiesUtility.getShortProperty(name, defaultValue) );
  }

  /**
   * Final, so subclasses customise setup through doInitialize. Every call replaces the
   * PropertiesUtility with one built on the new properties.
   */
  public final void initialise( Properties properties )
    throws BridgeException
  {
    LogUtility.logDebug(this, "initialise() -> entry");
    LogUtility.logDebug(this, new StringBuffer("initialise() -> properties = ")
                        .append(properties)
                        .toString());
    myPropertiesUtility = new PropertiesUtility(properties);

    try
    {
      // doInitialize runs after myPropertiesUtility is set, so the hook can already read
      // properties through the getters.
      doInitialize();
    }
    catch(Exception exception)
    {
      LogUtility.logError(this, new StringBuffer("initialise() -> error during initialization: ")
                          .append(exception.getMessage())
                          .toString(),
                          exception);

      // Any exception from doInitialize, checked or not, reaches the caller as a BridgeException
      // with the same message; the full exception is in the error log written just above.
      throw new BridgeException(exception.getMessage());
    }
      
    LogUtility.logDebug(this, "initialise() -> exit");
  }

  /**
   * Final, so every subclass gets the same entry and exit logging and exception handling around
   * its doTransform.
   */
  public final BridgeMessage doTransformation(BridgeMessage message)
    throws BridgeException
  {
    BridgeMessage result = null;

    LogUtility.logDebug(this, "doTransformation() -> entry");
    LogUtility.logDebug(this, new StringBuffer("doTransformation() -> original message = ")
                        .append(getBridgeMessageInfo(message))
                        .toString());

    try
    {
      // A subclass may return null on purpose; the exit logging reports that as a dropped message.
      result = doTransform(message);
    }
    catch(BridgeException be)
    {
      LogUtility.logError(this, new StringBuffer("doTransformation() -> error while transforming message: ")
                          .append(be.getMessage())
                          .toString(),
                          be);
    }    
    catch(Exception exception)
    {
      LogUtility.logError(this, new StringBuffer("doTransformation() -> error while transforming message: ")
                          .append(exception.getMessage())
                          .toString(),
                          exception);
    }

    if ( result != null )
    {
      LogUtility.logDebug(this, new StringBuffer("doTransformation() -> transformed message = ")
                          .append(getBridgeMessageInfo(result))
                          .toString());
    }
    else
    {
      LogUtility.logDebug(this, "doTransformation() -> returning null so message will be dropped");
    }
      
    LogUtility.logDebug(this, "doTransformation() -> exit");
    return( result );
  }
  
  //// Protected Methods /////////////////////////////////////////////////////

  protected void doInitialize()
    throws Exception
  {
    // intentionally blank
  }


  /**
   * Called by the bundle activator with the imported service on activation and with null on
   * deactivation, which brings back the internal encode and decode routines.
   */
  public void setEncodingService( MicroBrokerSerializationService encodingService )
  {
    this.encodingService = encodingService;  
  }

  // The classes a message body may hold: the values and maps the transformations read and write,
  // no deeper, larger or longer than such a body (a tag read map is 5 deep)
  protected static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
    "maxdepth=20;maxrefs=100000;maxarray=100000;maxbytes=10000000;java.lang.String;java.lang.Boolean;java.lang.Character;java.lang.Number;java.lang.Byte;java.lang.Short;"
    + "java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.StringBuffer;"
    + "java.util.Hashtable;java.util.Map$Entry;com.ibm.esc.rfid.*;com.ibm.esc.epc.*;!*" );

  // Internal Encoding Service
  private MicroBrokerSerializationService encodingService = null;

  /**
   * Assigned only in initialise and replaced on each call.
   */
  private PropertiesUtility myPropertiesUtility;

  private static final String COPYRIGHT =
  "(C) COPYRIGHT Example Systems Corp., 2003, 2004. " +
  "All Rights Reserved * " +
  "Licensed Materials - Property of Example Systems " +
  "US Government Users Restricted Rights - Use, duplication or disclosure " +
  "restricted by GSA ADP Schedule Contract with Example Systems Corp.";
}
