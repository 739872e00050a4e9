package com.ibm.kimono.premises.bridge.util;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.util.Properties;

/**
 * A properties encapsulator that provides default values when properties are not found or if they cannot be parsed as the requested data type.
 */
public class PropertiesUtility
{

  /**
   * The constructor.
   * 
   * @param theProperties The properties. This value may be <code>null</code>.
   */
  public PropertiesUtility(final Properties theProperties)
  {
    // The Properties object is held by reference, so later changes to it are seen by every getter.
    // The protected field is read on each call, so a subclass that reassigns it also affects later
    // lookups.
    myProperties = theProperties;
  }

  /**
   * A wrapper for getBooleanProperty('key', boolean, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present or not defined.
   * 
   * @return The boolean value from the properties.
   */
  public boolean getBooleanProperty(final String theKey, final boolean theDefault)
  {
    return getBooleanProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a boolean.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present or not defined.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The boolean value from the properties.
   */
  public static boolean getBooleanProperty(String theKey, boolean theDefault, Properties theProperties)
  {
    // Boolean.valueOf yields true only for "true" in any case. Any other stored text, such as
    // "yes" or "1", gives false rather than the default, and no parse warning is logged. A missing
    // or empty value falls back to String.valueOf(theDefault), which parses back to the same
    // boolean.
    return Boolean.valueOf(getProperty(theKey, String.valueOf(theDefault), theProperties)).booleanValue();
  }

  /**
   * A wrapper for getByteProperty('key', byte, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The byte value from the properties.
   */
  public byte getByteProperty(final String theKey, final byte theDefault)
  {
    return getByteProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a byte.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The byte value from the properties.
   */
  public static byte getByteProperty(String theKey, byte theDefault, Properties theProperties)
  {
    // The default is turned into text and parsed back, so a missing key returns theDefault through
    // the normal parse path. That case logs one warning, from getProperty; a stored value that
    // does not parse logs a second one.
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // Only decimal text from -128 to 127 with an optional sign parses. "200", "0x10" and "5 "
      // with a trailing space all throw and fall back to the default.
      return Byte.parseByte(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getByteProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as a byte; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * A wrapper for getDoubleProperty('key', double, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The double value from the properties.
   */
  public double getDoubleProperty(final String theKey, final double theDefault)
  {
    return getDoubleProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a double.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The double value from the properties.
   */
  public static double getDoubleProperty(String theKey, double theDefault, Properties theProperties)
  {
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // Unlike the integer types, parseDouble trims surrounding whitespace and accepts "NaN",
      // "Infinity", exponents and a trailing "d" or "f", so "2.5d" reads as 2.5.
      return Double.parseDouble(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getDoubleProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as a double; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * A wrapper for getFloatProperty('key', float, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The float value from the properties.
   */
  public float getFloatProperty(final String theKey, final float theDefault)
  {
    return getFloatProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a float.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The float value from the properties.
   */
  public static float getFloatProperty(String theKey, float theDefault, Properties theProperties)
  {
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // A value beyond float range does not fail: "1e40" parses to Infinity and "1e-50" to 0.0.
      // Only malformed text falls back to the default.
      return Float.parseFloat(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getFloatProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as a float; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * A wrapper for getIntegerProperty('key', int, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The int value from the properties.
   */
  public int getIntegerProperty(final String theKey, final int theDefault)
  {
    return getIntegerProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a integer.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The int value from the properties.
   */
  public static int getIntegerProperty(String theKey, int theDefault, Properties theProperties)
  {
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // Only decimal text within int range parses. "2147483648" overflows and falls back to the
      // default, as does "10 " with trailing whitespace.
      return Integer.parseInt(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getIntegerProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as an integer; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * A wrapper for getLongProperty('key', long, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The long value from the properties.
   */
  public long getLongProperty(final String theKey, final long theDefault)
  {
    return getLongProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a long.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The long value from the properties.
   */
  public static long getLongProperty(String theKey, long theDefault, Properties theProperties)
  {
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // An "L" suffix, as in "10L", is not accepted and falls back to the default.
      return Long.parseLong(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getLongProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as a long; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * Returns the encapsulated properties.
   * 
   * @return the encapsulated properties; may be <code>null</code>.
   */
  public Properties getProperties()
  {
    return myProperties;
  }

  /**
   * A wrapper for getProperty('key', Properties) that uses our own myProperties instance variable.
   * 
   * @return the String value from the properties. May return <code>null</code>.
   */
  public String getProperty(final String theKey)
  {
    // Returns null for a missing or empty value and logs no warning, unlike getProperty(String,
    // String).
    return getProperty(theKey, myProperties);
  }

  /**
   * Returns the specified property or <code>null</code>.
   * 
   * @param theKey
   *          property key; must not be <code>null</code>.
   * @param theProperties
   *          properties to query; may be <code>null</code>.
   * 
   * @return property value if present otherwise <code>null</code>.
   */
  public static String getProperty(String theKey, Properties theProperties)
  {
    String result = null;

    if (theProperties != null)
    {
      // Properties.getProperty also consults any defaults list the Properties was built with.
      result = theProperties.getProperty(theKey);

      // An empty value counts as absent, so a "key=" line reads as null. This overload logs
      // nothing in either case.
      if ((result != null) && (result.length() < 1))
        result = null;
    }

    return result;
  }

  /**
   * A wrapper for getProperty(key, value, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present or not defined. May be any value.
   * 
   * @return The String value from the properties; <code>null</code> only if the default is <code>null</code>.
   */
  public String getProperty(final String theKey, final String theDefault)
  {
    return getProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a String.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present or not defined.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The string value from the properties; <code>null</code> only if the default is <code>null</code>.
   */
  public static String getProperty(String theKey, String theDefault, Properties theProperties)
  {
    String result = null;

    // Null properties are allowed and give the default with a warning. A PropertiesUtility built
    // on null therefore logs on every lookup.
    if (theProperties == null)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class,
              "getProperty() -> the properties argument was null; default value of '" + theDefault
                  + "' will be used");
      result = theDefault;
    }
    else
    {
      result = theProperties.getProperty(theKey);

      // Missing and empty values are handled alike. The default is returned as given, even when it
      // is null.
      if ((result == null) || (result.length() < 1))
      {
        LogUtility
            .logWarning(
                PropertiesUtility.class, "getProperty() -> property '" + theKey
                    + "' not found; default value of '" + theDefault + "' will be used");
        result = theDefault;
      }
    }

    return result;
  }

  /**
   * A wrapper for getShortProperty('key', short, Properties) that uses our own myProperties instance variable.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * 
   * @return The short value from the properties.
   */
  public short getShortProperty(final String theKey, final short theDefault)
  {
    return getShortProperty(theKey, theDefault, myProperties);
  }

  /**
   * Interprets the specified string property as a short.
   * 
   * @param theKey, the name of the property to be retrieved. If not present the theDefault value is used.
   * @param theDefault, the default value- returned if the property is not present, not defined or not parsable.
   * @param theProperties, the properties to look at when looking for the specific property.
   * 
   * @return The short value from the properties.
   */
  public static short getShortProperty(String theKey, short theDefault, Properties theProperties)
  {
    String temp = getProperty(theKey, String.valueOf(theDefault), theProperties);
    try
    {
      // Values outside -32768 to 32767 fall back to the default, as do whitespace and non-decimal
      // text.
      return Short.parseShort(temp);
    }
    catch (NumberFormatException eNumberFormat)
    {
      LogUtility
          .logWarning(
              PropertiesUtility.class, "getShortProperty() -> property '" + theKey
                  + "' with value '" + temp
                  + "' could not be parsed as a short; default value of '" + theDefault
                  + "' will be used");
    }

    return theDefault;
  }

  /**
   * Returns the string representation of the encapsulated properties.
   * 
   * @return String representation of the encapsulated properties.
   */
  public String toString()
  {
    return String.valueOf(myProperties);
  }

  /** The properties map. */
  protected Properties myProperties;
}
