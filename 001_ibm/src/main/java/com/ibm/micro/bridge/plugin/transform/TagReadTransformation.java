package com.ibm.micro.bridge.plugin.transform;

import com.ibm.esc.epc.Epc;
import com.ibm.esc.epc.service.EpcService;
import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.esc.rfid.RfidMap;
import com.ibm.esc.rfid.RfidRead;
import com.ibm.esc.rfid.RfidReads;
import com.ibm.esc.rfid.service.RfidService;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.kimono.premises.bridge.util.XmlUtility;
import com.ibm.micro.bridge.BridgeException;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A transformation in the Premises Bridge product which transforms decoded
 * RFID tag read maps into the unified message format.
 * 
 */
public class TagReadTransformation extends MbafBaseTransformation {

  private static final String COPYRIGHT = "(C) COPYRIGHT Acme Systems Inc., 2003, 2004. All Rights Reserved * Licensed Materials - Property of Acme US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme.";
   
  /**
   * The default value for 
   * the <code>location.index</code> property.
   */
  public static final String DEFAULT_LOCATION_INDEX = "2";

  /**
   * The default value for the <code>message.entry</code> property.
   */
  public static final String DEFAULT_MESSAGE_ENTRY = "<rfid-tag-data antenna='~' count='~' discovery='~' reader='~' tagid='~'/>";
  
  /**
   * The default value for the <code>message.tagdataentry</code> property.
   */
  public static final String DEFAULT_MESSAGE_TAGDATAENTRY = "<rfid-tag-data antenna='~' count='~' discovery='~' reader='~' tagid='~'>";
  
  /**
   * The default value for the <code>message.tagdataentry.suffix</code> property.
   */
  public static final String DEFAULT_MESSAGE_TAGDATAENTRY_SUFFIX = "</rfid-tag-data>";

  /**
   * The default value for the <code>message.prefix</code> property.
   */
  public static final String DEFAULT_MESSAGE_PREFIX = "<?xml version='1.0' encoding='UTF-8'?>"
      + "<ibmprem:ibm-premises-unified-format dts='~' xmlns:ibmprem='http://www.acme.example'"
      + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
      + " xsi:schemaLocation='http://www.acme.example IBMPremisesUnifiedMessageFormat.xsd'><event location='~' type='tag_read'>";

  /**
   * The default value for the <code>message.regex</code> property.
   */
  public static final String DEFAULT_MESSAGE_REGEX = "~";

  /**
   * The default value for the <code>message.suffix</code> property.
   */
  public static final String DEFAULT_MESSAGE_SUFFIX = "</event></ibmprem:ibm-premises-unified-format>";

  /**
   * The default value for the <code>message.filter</code> property.
   */
  public static final boolean DEFAULT_MESSAGE_FILTER = true;

  /**
   * The default value for the <code>message.tagmetadataentry</code> property.
   */
  public static final String DEFAULT_TAGMETADATA_ENTRY = "<rfid-tag-field name='~' value='~'/>";
  
  /**
   * The default value for the <code>message.epcprimaryfmt</code> property.
   */
  public static final String DEFAULT_PRIMARYEPCFORMAT = "raw";
  
  /**
   * The default value for the <code>message.epcsecondaryfmt</code> property.
   */
  public static final String DEFAULT_SECONDARYEPCFORMAT = "none";
  
  /**
   * The raw URN prefix used for tag IDs longer than 64 bits.
   */
  public static final String URN_RAW_PREFIX_96 = "urn:epc:raw:96.x";
  
  /**
   * The raw URN prefix used for tag IDs of at most 64 bits.
   */
  public static final String URN_RAW_PREFIX_64 = "urn:epc:raw:64.x";

  /**
   * The name of the property who's value is the index in a topic segment
   * indicating the aggregator Agent's location.
   */
  public static final String PROPERTY_LOCATION_INDEX = "location.index";

  /**
   * The name of the property who's value indicates the format of an entry for
   * multiple tag reads, using <code>TagReadData</code> elements
   * to provide multiple tag reads per message.
   */
  public static final String PROPERTY_MESSAGE_ENTRY = "message.entry";

  /**
   * The name of the property who's value indicates the format of the beginning
   * of a message.
   */
  public static final String PROPERTY_MESSAGE_PREFIX = "message.prefix";

  /**
   * The name of the property who's value is the regular expression to
   * search for in the entry, suffix, and prefix values.
   */
  public static final String PROPERTY_MESSAGE_REGEX = "message.regex";

  /**
   * The name of the property who's value indicates the format of the end of a
   * message.
   */
  public static final String PROPERTY_MESSAGE_SUFFIX = "message.suffix";

  /**
   * The name of the property who's value indicates whether the message body
   * should contain only one tagdata entry per tag. Default is true,
   * or one tagdata entry per tag.
   */
  public static final String PROPERTY_MESSAGE_FILTER = "message.filter";
  
  /**
   * The name of the property who's value indicates the format of an entry for
   * multiple tag reads, using <code>tagdata</code> elements
   * to provide multiple tag reads per message.
   * This must be used if the tagdata entry has metadata.
   */
  public static final String PROPERTY_MESSAGE_TAGDATAENTRY = "message.tagdataentry";

  /**
   * The name of the property who's value indicates the format of an tag metadata
   * entry for this tag.
   */
  public static final String PROPERTY_MESSAGE_TAGMETADATAENTRY = "message.tagmetadataentry";

  /**
   * The name of the property who's value indicates the format of the end of a
   * tagdataentry.
   */
  public static final String PROPERTY_MESSAGE_TAGDATAENTRY_SUFFIX = "message.tagdataentry.suffix";
  
  /**
   * The name of the property who's value indicates the primary EPC format
   * for the report for this tag: none, raw, raw_uri, tag_uri or id_uri.
   */
  public static final String PROPERTY_PRIMARYEPCFORMAT = "message.epcprimaryfmt";
  
  /**
   * The name of the property who's value indicates the secondary EPC 
   * format for the report for this tag: none, raw, raw_uri, tag_uri or id_uri.
   */
  public static final String PROPERTY_SECONDARYEPCFORMAT = "message.epcsecondaryfmt";
  
 
  /**
   * Only the presence of this data extension key marks a map as aggregated; its value is never
   * compared.
   */
  public static final String AGGREGATOR_AGENT_EXTENSION_KEY = "tag.aggregation";
  
  public static final String AGGREGATOR_AGENT_EXTENSION_VALUE = "true";
  
  /**
   * The generic value that gets stored in the metadata tag section
   * 
   */
  public static final String AGGREGATOR_METADATA_ENTRY = "<argument name='~' value='~'/>";
  
 
  /**
   * Prefix of the metadata key that carries the secondary-format tag ID, followed by the secondary
   * format name.
   */
  public static final String TAGCONVERSION_KEY_PREFIX = "PREMISES_";
  
  // this is the format that tag atributes can be reported in
  public static final String NONE = "none";
  
  public static final String RAW = "raw";
  
  /**
   * Whenever conversion is on, raw_uri is forced for tag IDs of 64 bits or less, whatever format
   * is configured.
   */
  public static final String RAW_URI = "raw_uri";
  
  public static final String TAG_URI = "tag_uri";
  
  public static final String ID_URI = "id_uri";
  
  // indicates if we'll convert the tag ID to the primary format
  private boolean primaryConversionIsOn = false;
  
  // indicates if we'll generate an extended id datum for the tag ID
  private boolean secondaryConversionIsOn = false;
  
  /**
   * Per-tag state shared with getConvString: doTransform resets it to the 96-bit prefix for each
   * tag type and switches it to the 64-bit prefix for short converted IDs.
   */
  private String URN_RAW_PREFIX = URN_RAW_PREFIX_96; 
  

  /**
   * The index in a typical topic segment of the location.
   */
  protected int myLocationIndex = Integer.parseInt(DEFAULT_LOCATION_INDEX);

  /**
   * The format of an entry for multiple tag reads, using tag data elements
   * within rfid tag data elements to provide multiple tag reads per message.
   */
  protected String myMessageEntry = DEFAULT_MESSAGE_ENTRY;

  /**
   * The format of the beginning of a message.
   */
  protected String myMessagePrefix = DEFAULT_MESSAGE_PREFIX;

  /**
   * The regular expression to search for in the entry, suffix, and prefix
   * values.
   */
  protected String myMessageRegex = DEFAULT_MESSAGE_REGEX;

  /**
   * The format of the end of a message.
   */
  protected String myMessageSuffix = DEFAULT_MESSAGE_SUFFIX;
  
  /**
   * The format of an entry for multiple tag reads, using tag data elements
   * within rfid tag data entry elements to provide multiple tag reads per message.
   */
  protected String myMessageTagDataEntry = DEFAULT_MESSAGE_TAGDATAENTRY;
 
  /**
   * The format of the end of a tag data entry.
   */
  protected String myMessageTagDataEntrySuffix = DEFAULT_MESSAGE_TAGDATAENTRY_SUFFIX;
  
  /**
   * The format of a tag metadata entry within a tag data entry.
   */
  protected String myMessageTagMetaDataEntry = DEFAULT_TAGMETADATA_ENTRY;
 
  /**
   * The format of the primary epc tag format
   */
  protected String tagPrimaryFmt = DEFAULT_PRIMARYEPCFORMAT;
  
  /**
   * The formate of the secondary epc tag format
   */
  protected String tagSecondaryFmt = DEFAULT_SECONDARYEPCFORMAT;
  
  /**
   * The primary format as configured. doTransform may overwrite tagPrimaryFmt with raw_uri for a
   * short tag, so it restores the field from this value before each tag type.
   */
  protected String orig_tagPrimFmt;
  
  /**
   * The secondary format as configured, restored into tagSecondaryFmt before each tag type for the
   * same reason.
   */
  protected String orig_tagSecFmt;
  
  /* (non-Javadoc)
   * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation#doInitialize()
   */
  protected void doInitialize() throws Exception {
    // retrieve properties
    myLocationIndex = getIntegerProperty(
        PROPERTY_LOCATION_INDEX, Integer.parseInt(DEFAULT_LOCATION_INDEX));
    myMessageEntry = getProperty(PROPERTY_MESSAGE_ENTRY, DEFAULT_MESSAGE_ENTRY);
    myMessagePrefix = getProperty(PROPERTY_MESSAGE_PREFIX, DEFAULT_MESSAGE_PREFIX);
    myMessageRegex = getProperty(PROPERTY_MESSAGE_REGEX, DEFAULT_MESSAGE_REGEX);
    myMessageSuffix = getProperty(PROPERTY_MESSAGE_SUFFIX, DEFAULT_MESSAGE_SUFFIX);
    myMessageTagDataEntry = getProperty(PROPERTY_MESSAGE_TAGDATAENTRY, DEFAULT_MESSAGE_TAGDATAENTRY);
    myMessageTagDataEntrySuffix = getProperty(PROPERTY_MESSAGE_TAGDATAENTRY_SUFFIX, DEFAULT_MESSAGE_TAGDATAENTRY_SUFFIX);
    myMessageTagMetaDataEntry = getProperty(PROPERTY_MESSAGE_TAGMETADATAENTRY, DEFAULT_TAGMETADATA_ENTRY);  
    tagPrimaryFmt = getProperty(PROPERTY_PRIMARYEPCFORMAT, DEFAULT_PRIMARYEPCFORMAT);
    tagSecondaryFmt = getProperty(PROPERTY_SECONDARYEPCFORMAT, DEFAULT_SECONDARYEPCFORMAT);
    // Keep the configured formats, because the working fields are overwritten per tag in
    // doTransform.
    orig_tagPrimFmt = tagPrimaryFmt;
    orig_tagSecFmt = tagSecondaryFmt;
    
    // compute whether we need to convert the epc tags to share upstream
    if (!tagPrimaryFmt.equalsIgnoreCase(RAW) && !tagPrimaryFmt.equalsIgnoreCase(NONE)) {
      // Only formats other than raw and none need an Epc object; raw passes the tag ID through
      // unchanged.
      primaryConversionIsOn = true;
    }
    if (tagSecondaryFmt != null && !tagSecondaryFmt.equalsIgnoreCase(NONE)) {
        secondaryConversionIsOn = true;
      }

  }

  /* (non-Javadoc)
   * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation#doTransform(com.ibm.micro.bridge.BridgeMessage)
   */
  protected BridgeMessage doTransform(BridgeMessage message) throws BridgeException {
    // the decoded payload
    Object payload = null;
    // Taken before decoding so that, with tracing on, tag_btin_timestamp and tag_btout_timestamp
    // bracket the time spent in this transform.
    String tag_btin_timestamp = Long.toString(System.currentTimeMillis());
    // Decode, cast and topic parse failures are logged and rethrown as BridgeException. payload is
    // declared outside the try so the cast error can report its actual class.
    try {
      // decode the message body
      payload = decode(message.getMessageBody());
      // payload is now an RfidMap
      RfidMap map = (RfidMap)payload;
      // start building the resulting xml
      StringBuffer xml = new StringBuffer(myMessagePrefix
          .replaceFirst(myMessageRegex, PremisesBridgeUtility.formatDate(System.currentTimeMillis()))
          .replaceFirst(myMessageRegex, escapeAttributeValue(PremisesBridgeUtility.extractTopicSegment(message.getSourceResourceName(), "portal"))));
      // check to see if this TagRead packet is aggregated data      
      
      LogUtility.logInfo(this, "map.getDataExtension(AGGREGATOR_AGENT_EXTENSION_KEY) = " + map.getDataExtension(AGGREGATOR_AGENT_EXTENSION_KEY));     
      // if key is set, assume value is correct
      if (map.getDataExtension(AGGREGATOR_AGENT_EXTENSION_KEY) !=  null){
       // buildup the aggregation metadata 
        // prep the XML translation of the extension data
        Iterator it = map.dataExtensionKeySet().iterator();
        // For aggregated maps, every data extension becomes an argument element at event level,
        // including the aggregation key itself. It is written once, before any tag entry.
        while (it.hasNext()){
          String key = (String) it.next();
          String messageDataEntry = AGGREGATOR_METADATA_ENTRY;
          // Each replaceFirst fills the next placeholder in turn, so the key must be replaced
          // before the value.
          xml.append(messageDataEntry.replaceFirst(myMessageRegex, escapeAttributeValue(key))
                                     .replaceFirst(myMessageRegex, escapeAttributeValue(map.getDataExtension(key))));
       }
      }
      
      /* build the XML iteratively
       * The map is indexed by RfidService type (tag type) */      
     Iterator tagKeys = map.keySet().iterator();     
      // The map is read as a Hashtable with RfidService keys and RfidReads values. Hashtable
      // iteration order is unspecified, so tag entries come in no fixed order.
      while (tagKeys.hasNext()) {
        // the key to the map gives the tag type
        RfidService key = (RfidService)tagKeys.next();        
        
        // get the reads for the tag type
        RfidReads reads = (RfidReads)map.get(key);
        // if the RfidReads object was null, log a warning and go to the next
        // RfidReads object
        if (null == reads)
        { LogUtility.logWarning(this, "doTransform() -> RfidMap contained a null RfidReads object"); continue; }
        // get the RfidRead objects from the RfidReads object
        RfidRead[] readArray = reads.getRfidReads();
        // if the array of RfidRead objects was null, log a warning and go to the
        // next RfidReads object
        if (null == readArray)
        { LogUtility.logWarning(this, "doTransform() -> RfidReads contained a null RfidRead array"); continue; }
        
        // the map containing the tag metadata
        Map tag_metadata = new HashMap();
        // only send metadta if not aggregated case
        if (map.getDataExtension(AGGREGATOR_AGENT_EXTENSION_KEY) ==  null){          
          // For non-aggregated maps the extensions are copied afresh for each tag type, because
          // the secondary-format ID is added to this per-tag map further down.
          for (Iterator dataKeys = map.dataExtensionKeySet().iterator(); dataKeys.hasNext();) {          
            String data_key = (String)dataKeys.next();
            tag_metadata.put(data_key, map.getDataExtension(data_key));            
          }
        }       
        // check the map.  if not empty, then copy the tag meta data to the outgoing message
        if (!tag_metadata.isEmpty()) {
          // get a reference to the hashmap
          Map m = tag_metadata;
          // get a set of the entries
          Set set = m.entrySet();
          // Get an iterator
          Iterator iter = set.iterator();
          // and get the entry
          Map.Entry me = null;     
          // the outgoing message string buffer
          StringBuffer messageDataEntry = new StringBuffer();
          String messageDataEntryRegEx = null;
            // Display elements 
            while(iter.hasNext()) {
              me = (Map.Entry)iter.next();    
              messageDataEntryRegEx = AGGREGATOR_METADATA_ENTRY;
              // This runs inside the tag loop, so this event-level argument block is repeated once
              // per tag type, each time just ahead of that tag's entry. It always uses the
              // argument format, not the configurable metadata entry format.
              messageDataEntry.append(messageDataEntryRegEx.replaceFirst(myMessageRegex, escapeAttributeValue((String)me.getKey()))
                                    .replaceFirst(myMessageRegex, escapeAttributeValue((String)me.getValue())));              
            }
            // add the data to the xml stream
            LogUtility.logInfo(this, "doTransform() -> copied tag meta data to event section: " + messageDataEntry);

            // The secondary-ID key is added to tag_metadata only later, so it appears inside the
            // tag data entry but not in this argument block.
            xml.append(messageDataEntry);
          } 
        // reset the tag interpretation formats to what they are default to                                                    
        tagPrimaryFmt = orig_tagPrimFmt;
        // Restore the configured formats and the 96-bit prefix. Without this, a short tag would
        // leave raw_uri and the 64-bit prefix in place for a following longer tag.
        tagSecondaryFmt = orig_tagSecFmt;
        URN_RAW_PREFIX = URN_RAW_PREFIX_96;
        
        
        // switch the tag format type if len <= 64
        if (primaryConversionIsOn && key.getTagIdLength() < 65) {
          // for tags <= 64 bits a 64 bit format is returned
          tagPrimaryFmt = RAW_URI;
          // A length below 65 means at most 64 bits. For example, a 64-bit ID gets raw_uri with
          // urn:epc:raw:64.x, while a 96-bit ID keeps the configured format and urn:epc:raw:96.x.
          URN_RAW_PREFIX = URN_RAW_PREFIX_64;
        }        
        // check if secondary conversion is on
        if (secondaryConversionIsOn && key.getTagIdLength() < 65) {          
          // Forcing raw_uri here also changes the metadata key built below to PREMISES_raw_uri.
          tagSecondaryFmt = RAW_URI;
          URN_RAW_PREFIX = URN_RAW_PREFIX_64;
        }
              
        // now transform the id format
        String orig_tagid = key.toString();
        // tagid stays key.toString() unless primary conversion is on.
        String tagid = orig_tagid;
        if (primaryConversionIsOn || secondaryConversionIsOn) {
          byte[] tagid_bytes = key.getBytes();              
          // One Epc parse serves both formats. If it yields null or a conversion fails,
          // getConvString returns the current raw prefix plus the original ID.
          EpcService epc = Epc.createEpc(tagid_bytes, tagid_bytes.length);
          if (primaryConversionIsOn)
             tagid = getConvString(epc, tagPrimaryFmt, orig_tagid);      
          if (secondaryConversionIsOn) {
            String sec_tagid = getConvString(epc, tagSecondaryFmt, orig_tagid);
            // For example, secondary format tag_uri on a 96-bit tag gives the key
            // PREMISES_tag_uri.
            String tagConvKey = TAGCONVERSION_KEY_PREFIX + tagSecondaryFmt;
            // This makes tag_metadata non-empty, which switches this tag to the tag data entry
            // format and adds the closing suffix below.
            tag_metadata.put(tagConvKey, sec_tagid);
          }          
        }      
        
        // Read again for every tag type because the next line may replace it with the tag data
        // entry format. Without this reset, a later tag without metadata would open an element
        // that is never closed.
        myMessageEntry = getProperty(PROPERTY_MESSAGE_ENTRY, DEFAULT_MESSAGE_ENTRY);

        // switch to the TagData format for this packet if it has metadata
        if (!tag_metadata.isEmpty())
             myMessageEntry = myMessageTagDataEntry;
         
         // how many reads are we going to put into the final message
        // defaults to just one per
        int readIndex = 0;
        // With the filter on (the default), only readArray[0] is reported for each tag; otherwise
        // every read gets its own entry.
        if (getBooleanProperty(PROPERTY_MESSAGE_FILTER, DEFAULT_MESSAGE_FILTER)) {
          readIndex = Math.min(1, readArray.length);
        } else {
          // otherwise include every read
          readIndex = readArray.length;
        }
        
        // Placeholders are filled in the order antenna, count, discovery, reader, tag ID, so a
        // custom entry format must keep five placeholders in that order. Numeric values go in
        // unescaped.
        for (int index = 0; index < readIndex; index++) {
          // output it
          xml.append(myMessageEntry
              .replaceFirst(myMessageRegex, String.valueOf(readArray[index].getAntenna()))
              .replaceFirst(myMessageRegex, String.valueOf(readArray[index].getReadCount()))
              .replaceFirst(myMessageRegex, String.valueOf(readArray[index].getTimestamp()))
              .replaceFirst(myMessageRegex, escapeAttributeValue(readArray[index].getReaderName()))              
              .replaceFirst(myMessageRegex, escapeAttributeValue(tagid)));          
        }
        
        // add the tag meta data to the message
        if (!tag_metadata.isEmpty()){          
          // Field elements go between the opening tag data entry and its suffix. HashMap order is
          // unspecified, so field order varies.
          for (Iterator itr = tag_metadata.keySet().iterator(); itr.hasNext() ; ) {
            String tag_metadata_key = (String)itr.next();
            // format the meta data tag to be added to the message
            xml.append("  " + myMessageTagMetaDataEntry
                .replaceFirst(myMessageRegex, escapeAttributeValue(tag_metadata_key))
                .replaceFirst(myMessageRegex, escapeAttributeValue((String) tag_metadata.get(
                    tag_metadata_key))));
          }
          // Closes the element opened by the tag data entry format, which is used only when
          // metadata exists.
          xml.append(myMessageTagDataEntrySuffix);
        }
      }
      // finish the resulting xml string

      // add trace information if tag trace is turned on
      xml.append(myMessageSuffix);
      // Tracing is on only when the system property premises.tag.trace equals "enabled", ignoring
      // case. It is read per message.
      Boolean check_tracing_value = 
        new Boolean(System.getProperty("premises.tag.trace")!=null &&
            System.getProperty("premises.tag.trace").equalsIgnoreCase("enabled"));
      if (check_tracing_value.booleanValue()){
        try{
          // The finished document is parsed again to add both timestamps as attributes of the
          // event element. Any failure here fails the whole transform.
          XmlUtility xml_utility = new XmlUtility(xml.toString());
          xml_utility.addAttribute("tag_btin_timestamp", tag_btin_timestamp,"event");
          xml_utility.addAttribute("tag_btout_timestamp", 
                                   Long.toString(System.currentTimeMillis()), "event");
          xml =  new StringBuffer(xml_utility.getXml());        
        }   
        catch(Exception e){
          throw new BridgeException("trace log exception : " + e.getMessage());            
        }
      }      
      
      // set the resulting message body
      message.setMessageBody(xml.toString().getBytes("UTF-8"));
      LogUtility.logInfo(this, "doTransform() -> transformed message (after decoding) = "
          + getBridgeMessageInfo(message));
      // return the result
      return message;
    }
    catch (ClassCastException exception) {
      // log the exception
      LogUtility.logError(this, new StringBuffer("transformPayload() -> received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(RfidMap.class.getName()).toString());
      // throw a new exception
      throw new BridgeException(new StringBuffer("received payload of type ").append(payload == null ? "null" : payload.getClass().getName()).append("; expected ").append(RfidMap.class.getName()).toString());
    }
    catch (ClassNotFoundException exception) {
      // log the exception
      LogUtility.logError(this, "doTransform() -> error while decoding message body", exception);
      // throw a new exception
      throw new BridgeException(exception.getMessage());
    }
    catch (IllegalArgumentException exception) {
      // log the exception
      LogUtility.logError(this, "doTransform() -> error while parsing topic: " + exception.getMessage(), exception);
      // throw a new exception
      throw new BridgeException(exception.getMessage());
    }
    catch (IOException exception) {
      // log the exception
      LogUtility.logError(this, "doTransform() -> error while decoding message body", exception);
      // throw a new exception
      throw new BridgeException(exception.getMessage());
    }
  }
  
  // encode a value as XML attribute text and prepare it as a replacement string
  private static String escapeAttributeValue(String value) {
    if (value == null) {
      return value;
    }
    // The result becomes a replaceFirst replacement string: escapeRegexSpecialCharacters
    // regex-escapes it, so a '$' or '\' in the data is not read as a group reference, and also
    // XML-escapes it, so R&D's comes out as R&amp;D&apos;s.
    return PremisesBridgeUtility.escapeRegexSpecialCharacters(value);
  }

  // get a particular format string representing the epc type. 
  // the following values are valid: none, raw, raw_uri, tag_uri, id_uri
  // If the epcvalue is null, return the raw URN of the default value
  private String getConvString(EpcService epcvalue, String format, String defaultval){
	  // Every fallback uses URN_RAW_PREFIX as last set by doTransform for the current tag, for
	  // example urn:epc:raw:96.x followed by the original ID.
	  try {
	    // always return the original tag id value if the format is raw
	    if (format.trim().equalsIgnoreCase(RAW)) {
        return defaultval; 
	    // next, return the raw URN of the default id value if the epcvalue was null (cannot parse)
	    } else if (epcvalue == null) {
      // The null check comes after the raw test because raw needs no parsed EPC.
      return URN_RAW_PREFIX + defaultval;
	    // now return the raw id for this tag
	    } else if (format.trim().equalsIgnoreCase(RAW_URI)) {    
      // If epcvalue is not an RfidService, the cast throws ClassCastException, which the general
      // catch below turns into the raw URN fallback.
      return (((RfidService) epcvalue).toRawTag() == null) ? (URN_RAW_PREFIX + defaultval): ((RfidService) epcvalue).toRawTag();
	    // if the epcvalue returns a null tag_uri, return the raw URN to be safe
	    } else if (format.trim().equalsIgnoreCase(TAG_URI)) {
      return (epcvalue.toTag() == null) ? (URN_RAW_PREFIX + defaultval): epcvalue.toTag();
	    // if the epcvalue returns a null id_uri, return the raw URN to be safe
	    } else if (format.trim().equalsIgnoreCase(ID_URI)) {
      // Unrecognised format names fall through to the last branch and also get the raw URN.
      return (epcvalue.toId() == null) ? (URN_RAW_PREFIX + defaultval): epcvalue.toId();
	    } else {
        // fall through case returns the raw URN of the default value
        return URN_RAW_PREFIX + defaultval;
	    }
	  }
	  // on any conversion error, send back the raw URN of the original tag id
	  catch (java.lang.NullPointerException npe) {
      LogUtility.logInfo(this, "doTransform() -> getConvString error converting " + defaultval + " to format " + format +
	        " sending " + URN_RAW_PREFIX + defaultval);
    return URN_RAW_PREFIX + defaultval; 
	  }
	  catch (Exception e) {
      LogUtility.logInfo(this, "doTransform() -> getConvString error converting " + defaultval + " to format " + format +
	        " sending " + URN_RAW_PREFIX + defaultval);
    return URN_RAW_PREFIX + defaultval; 
	  }   
  }
}
