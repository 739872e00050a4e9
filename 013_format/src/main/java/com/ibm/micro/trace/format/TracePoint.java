package com.ibm.micro.trace.format;

/** 
 * This class encapsulates the properties of a message.
 *
 * Including the message template, the message number, the 
 * source class name, source method name, source line number and the trace level.
 */
public class TracePoint
{
  private short msgNumber;
  
  private String template;
  
  /**
   * The name of the java method which generated the message
   */
  private String sourceMethod;
  private String sourceClassName;
  /**
   * The line number in the source code at which the traced message was logged
   */
  private short sourceLineNumber;
  /**
   * The trace level of this message
   */
  private byte traceLevel;
  
  /**
   * Constructor.
   * 
   * @param messageNumber the number of message
   * @param template the template of this message
   * @param sourceClassName the name of the java class
   * @param sourceMethod the name of the java method 
   * @param sourceLineNumber line number
   * @param traceLevel the trace level
   */
  public TracePoint(short messageNumber, String template, String sourceClassName, String sourceMethod, short sourceLineNumber, byte traceLevel)
  {
    msgNumber = messageNumber;
    this.template = template;
    this.sourceClassName = sourceClassName;
    this.sourceMethod = sourceMethod;
    this.sourceClassName = sourceClassName;
    this.sourceLineNumber = sourceLineNumber;
    this.traceLevel = traceLevel;
  }

  /**
  * Get the number of message
  */
  public short getMessageNumber()
  {
    return msgNumber;
  }
  
  /**
  * Set the number of message.
  */
  public void setMessageNumber(short messageNumber)
  {
    this.msgNumber = messageNumber;
  }
  
  /**
  * Get the template of this message
  */
  public String getTemplate()
  {
    return this.template;
  }
  
  /**
  * Set the template of this message.
  */
  public void setTemplate(String template)
  {
    this.template = template;
  }
  
  /**
  * Get the name of the java method which generated this message.
  */
  public String getSourceMethod()
  {
    return this.sourceMethod;
  }
  
  /**
  * Set the name of the java method which generated this message.
  */
  public void setSourceMethod(String methodName)
  {
    this.sourceMethod = methodName;
  }
  
  /**
  * Set the name of the java class which generated this message.
  */
  public void setSourceClassName(String className)
  {
    this.sourceClassName = className;
  }
  
  /**
  * Get the name of the java class which generated this message.
  */
  public String getSourceClassName()
  {
    return this.sourceClassName;
  }
  
  /**
  * Set the line number in the source code at which the traced message was logged
  */
  public void setSourceLineNumber(short lineNumber)
  {
    this.sourceLineNumber = lineNumber;
  }
  
  public short getSourceLineNumber()
  {
    return this.sourceLineNumber;
  }
 
  /**
  * Get the trace level
  */
  public byte getTraceLevel()
  {
    return this.traceLevel;
  }
  
  /**
  * Set the trace level.
  */
  public void setTraceLevel(byte traceLevel)
  {
    this.traceLevel = traceLevel;
  }
  
  /**
  * Insert the parameter bindings into the message text.
  * @param theTemplate the template.
  * @param inserts the inserts.
  * @return the formatted message
  */
  public static String format(String theTemplate, Object[] inserts)
  {
    // The capacity is only a starting size, and the buffer grows if inserts are long. Example:
    // "PINGREQ ClientId:{0}" with inserts {"c1"} gives "PINGREQ ClientId:c1". A null template
    // throws NullPointerException here.
    int length = theTemplate.length() * 2;
    StringBuffer buffer = new StringBuffer(length);

    int index = 0;
    int copyIndex = 0;
    boolean ok = true;

    while (ok)
    {
      int first = theTemplate.indexOf('{',index);
      if (first == -1)
      {
        /* Nothing more to process */
        ok = false;
      }
      else
      {
        int last = theTemplate.indexOf('}',first);

        if (last == -1)
        {
          /* Nothing more to process */
          ok = false;
        }
        else
        {
          // The next search starts just after this '{', not after the '}', unless the span is
          // replaced or written back below. Because of this, a '{' inside a skipped span can still
          // open a placeholder. "{abc{0}" keeps "{abc" as text and replaces {0}.
          index = first + 1;
          /* Only placeholders of at most two characters are substituted */
          if (last < (first+3))
          {
            // Index text of 0 to 2 characters covers {0} to {99}. A longer span such as {100} is
            // left in place and copied later with the remaining text.
            String number = theTemplate.substring(first+1,last);

            buffer.append(theTemplate.substring(copyIndex,first));
            
            try
            {
              int value = Integer.parseInt(number,10);
              // A null inserts array throws NullPointerException, which is not caught here. A null
              // element is written as "null".
              buffer.append(inserts[value]);
            }
            catch (NumberFormatException nfe)
            {
              // Empty or non-numeric index text, such as {} or {x}, is written back unchanged.
              buffer.append("{");
              buffer.append(number);
              buffer.append("}");
            }
            catch (ArrayIndexOutOfBoundsException aioobe)
            {
              // An index outside the array is written back unchanged. Examples are {5} with three
              // inserts, or {-1}.
              buffer.append("{");
              buffer.append(number);
              buffer.append("}");
            }
     
            copyIndex = last+1;
            index = copyIndex;
          }
        }
      }
    }

    /* Append the remainder of the format text */
    buffer.append(theTemplate.substring(copyIndex));
    
    return buffer.toString();
  }
}
