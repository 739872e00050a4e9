package com.ibm.kimono.premises.bridge.util;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * A miscellaneous utility class for use with premises bridges.
 */
public class PremisesBridgeUtility
{
  /**
   * Escapes <code>String</code>s containing characters that require escaping with a <b><code>"\"</code></b>, characters
   * that require XML entity encoding with the corresponding XML encoding.
   * 
   * @param theString
   *          String to regex-escape. Must not be <code>null</code>.
   * @return regex-escaped String. Will not be <code>null</code>.
   */
  public static String escapeRegexSpecialCharacters(final String theString)
  {
    // Every character other than an ASCII letter or digit gets a backslash in front, including
    // spaces and non-ASCII letters. "\\\\$1" is a literal backslash followed by the captured
    // character.
    String temp = theRegexEscapePattern.matcher(theString).replaceAll("\\\\$1");

    // XML encoding must come second; done first, the '&' and ';' it inserts would be
    // backslash-escaped too. "a.b&c" becomes "a\.b\&c", then "a\.b\&amp;c".
    temp = xmlEscape(temp);

    return temp;
  }

  /**
   * Formats the specified epoch time as a date string.
   * 
   * @param theTime
   *          The epoch time.
   * 
   * @return The formatted string.
   */
  public static String formatDate(final long theTime)
  {
    // SimpleDateFormat is not thread-safe, so all calls share the one instance under its lock.
    // Output uses the JVM default time zone and names none.
    synchronized (theDateFormatter)
    {
      return theDateFormatter.format(new Date(theTime));
    }
  }

  /**
   * Extracts the specified topic segment from a topic.
   * 
   * @param theTopic
   *          the topic.
   * @param theSourceLabel
   *          the label value to key off of within the topic.
   * @return the segment.
   */
  public static String extractTopicSegment(String theTopic, String theSourceLabel)
  {
    String result = null;

    // split drops trailing empty strings but keeps a leading one, so "/a/b" yields "", "a", "b".
    String[] topicNodes = theTopic.split("/");
    for (int i = 0; i < topicNodes.length; i++)
    {
      // The match ignores case and the loop does not stop, so the segment after the last match is
      // returned. The result is null when nothing matches or the last match is the last segment.
      // "site/READER/r1/tag" with label "reader" gives "r1".
      if (topicNodes[i].equalsIgnoreCase(theSourceLabel))
      {
        result = i + 1 < topicNodes.length ? topicNodes[i + 1] : null;
      }
    }
    return result;
  }

  /**
   * Extracts a topic segment at the specified index.
   * 
   * @param theTopic
   *          the topic to parse.
   * @param theIndex
   *          the index to obtain the contents of.
   * @return topic segment.
   */
  public static String extractTopicSegment(String theTopic, int theIndex)
  {
    String result = null;
    String[] array = theTopic.split("/");

    // The index counts from 0 on the split array, so "/a/b" needs index 1 for "a". A negative
    // index is not caught here and ends in ArrayIndexOutOfBoundsException.
    if (array.length <= theIndex)
    {
      LogUtility.logWarning(PremisesBridgeUtility.class,
          "extractTopicSegment() -> topic '" + theTopic + "' does not have " + (theIndex + 1)
              + " segments");

      throw new IllegalArgumentException("topic '" + theTopic + "' does not have "
          + (theIndex + 1) + " segments; transformation halted");
    }

    result = array[theIndex];

    return result;
  }

  /**
   * Returns the specified string with only XML entities encoded.
   * 
   * @param theString
   *          String to entity-encode. Must not be <code>null</code>.
   * 
   * @return entity-encoded String. Will not be <code>null</code>.
   */
  private static String xmlEscape(final String theString)
  {
    int i = 0;
    final int length = theString.length();
    // Twice the length is only a starting size. The buffer grows if needed, since one '&' becomes
    // five characters.
    final StringBuffer result = new StringBuffer(length * 2);

    while (i < length)
      escape(result, theString.charAt(i++));

    return result.toString();
  }

  /**
   * Appends the provided character to the <code>StringBuffer</code>. If the character is one for which an XML entity
   * escape exists it will written to the <code>StringBuffer</code> as the corresponding XML entity.
   * 
   * @param theBuffer
   *          <code>StringBuffer</code> to which to append. Must not be <code>null</code>.
   * @param theCharacter
   *          character for which to append.
   */
  private static void escape(final StringBuffer theBuffer, final char theCharacter)
  {
    // These are the five XML predefined entities; every other character, control characters
    // included, passes through unchanged.
    switch (theCharacter)
    {
      case '&':
        theBuffer.append("&amp;");
        return;

      case '\"':
        theBuffer.append("&quot;");
        return;

      case '\'':
        theBuffer.append("&apos;");
        return;

      case '<':
        theBuffer.append("&lt;");
        return;

      case '>':
        theBuffer.append("&gt;");
        return;

      default:
        theBuffer.append(theCharacter);
        return;
    }
  }

  /** The formatter used by {@link #formatDate(long)}; access is synchronized on it. */
  private static DateFormat theDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /** A regular expression pattern for escaping special characters in a <code>String</code>. */
  private static Pattern theRegexEscapePattern = Pattern.compile("([^a-zA-Z0-9])");
}
