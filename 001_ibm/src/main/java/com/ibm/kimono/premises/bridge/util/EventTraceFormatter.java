package com.ibm.kimono.premises.bridge.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats tag event data as delimited trace lines.
 */
public class EventTraceFormatter
    extends Formatter
{
  /**
   * Default constructor; initializes instance properties.
   */
  public EventTraceFormatter()
  {
    // initialize() runs after the field initializers, so myDateFormatter already exists when the
    // pattern is applied. A subclass override runs before that subclass's own fields are
    // initialized.
    initialize();
  }

  /** {@inheritDoc} */
  public String format(final LogRecord theRecord)
  {
    String temp;
    final StringBuffer buffer = new StringBuffer();
    //timestamp
    buffer.append(this.myDateFormatter.format(new Date(theRecord.getMillis())));
    buffer.append(this.myFieldDelimiter);
    //message, followed by the first eight String parameters (place-holder when absent)
    temp = theRecord.getMessage();
    // getMessage() is the raw text: {0}-style parameters are not substituted into it, and a null
    // message is appended as "null".
    buffer.append(temp);
    buffer.append(this.myFieldDelimiter);
    // Only String parameters are printed. A missing, null or non-String value (an Integer, say)
    // becomes the place-holder, so every line has the same number of fields.
    temp = getStringParameter(theRecord.getParameters(), 0);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 1);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 2);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 3);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 4);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 5);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 6);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    buffer.append(this.myFieldDelimiter);
    temp = getStringParameter(theRecord.getParameters(), 7);
    buffer.append((temp == null) ? this.myPlaceHolder : temp);
    // Every field, the last included, is followed by the delimiter. Message "m" with parameters
    // {"a"} gives: timestamp, tab, "m", tab, "a", tab, then seven "--" each followed by a tab,
    // then the line terminator.
    buffer.append(this.myFieldDelimiter);
    //platform line terminator
    buffer.append(this.myLineDelimiter);

    return buffer.toString();
  }

  /**
   * Gets a String parameter from the specified values.
   * 
   * @param theValues
   *          An array of values from which to extract the String.
   * @param theOffset
   *          The offset of the parameter.
   * @return The String parameter; may be <code>null</code>.
   */
  public static String getStringParameter(final Object[] theValues, final int theOffset)
  {
    String result = null;

    // Yields null for a null array or an offset past the end.
    if ((theValues != null) && (theValues.length > theOffset))
      if (theValues[theOffset] instanceof String)
        result = (String) theValues[theOffset];

    return result;
  }

  /**
   * Initializes the formatter.
   */
  protected void initialize()
  {
    this.myFieldDelimiter = DEFAULT_DELIMITER_FIELD;
    this.myLineDelimiter = DEFAULT_DELIMITER_LINE;
    this.myPlaceHolder = DEFAULT_PLACEHOLDER;
    this.myTimestampFormat = DEFAULT_TIMESTAMP_FORMAT;
    // The pattern is applied only when the instance is a SimpleDateFormat; otherwise the locale's
    // default style stays.
    if (this.myDateFormatter instanceof SimpleDateFormat)
      ((SimpleDateFormat) this.myDateFormatter).applyPattern(this.myTimestampFormat);
  }

  /** The standard field-delimiter characters. */
  public static final String DEFAULT_DELIMITER_FIELD = "\t";
  /** The platform-standard line-delimiter characters. */
  public static final String DEFAULT_DELIMITER_LINE = System.getProperty("line.separator");
  /** The default place-holder used for missing data. */
  public static final String DEFAULT_PLACEHOLDER = "--";
  /** The default format of the time stamp. */
  public static final String DEFAULT_TIMESTAMP_FORMAT = "MMM d HH:mm:ss yyyy";

  /** The format of the timestamp. */
  protected DateFormat myDateFormatter = DateFormat.getDateTimeInstance();
  /** The field-delimiter character(s). */
  protected String myFieldDelimiter = DEFAULT_DELIMITER_FIELD;
  /** The line-delimiter character(s). */
  protected String myLineDelimiter = DEFAULT_DELIMITER_LINE;
  /** The place-holder used for missing data. */
  protected String myPlaceHolder = DEFAULT_PLACEHOLDER;
  /** The timestamp format. */
  protected String myTimestampFormat = DEFAULT_TIMESTAMP_FORMAT;
}
