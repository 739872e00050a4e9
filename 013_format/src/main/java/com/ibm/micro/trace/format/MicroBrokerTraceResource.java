/*
 * Maps keylog numbers, given as decimal strings, to TracePoint records that describe broker trace
 * messages. Each record holds template text with {n} placeholders, the emitting class and method,
 * a source line number and a trace level. The constructor builds a fresh Hashtable in a static
 * field and fills it through init0 and then init1, after which getTracePoint reads it by key.
 * Because the table is static, each new instance replaces the table that all instances see,
 * although every construction loads the same entries. A record's template and an array of logged
 * inserts can be passed to TracePoint.format to rebuild the message text.
 */
package com.ibm.micro.trace.format;

import java.util.Hashtable;

/**
 * Source of TracePoint resources for the MicroBroker component
 */
class MicroBrokerTraceResource implements TraceResource
{
  /**
   * Resource version
   */
  public static final String version = "1.0.2.7 - 200604200843";

  /**
   * Resource copyright
   */
  public static final String copyright = "Licensed Materials - Property of Examplesoft. (C) Copyright Examplesoft 2004. All Rights Reserved. Examplesoft is a registered trademark of Examplesoft.";

  /**
   * Table of trace points
   */
  private static Hashtable tracePointsTable = null;  

  /**
   * Loads keylogs 200 to 224 (OnlineClient packet flow), 300 to 312 (PubSubEngine), 400 to 401
   * (SortedQueueSet) and 500 to 507 (PublicationTable). Each key is the decimal string of its
   * entry's message number, so getTracePoint("210") returns the record whose getMessageNumber() is
   * 210. Numbers 306 and 307 are not loaded and look up as null. Every entry here has trace level
   * 1. Templates 205 and 221 carry the duplicate flag as fixed text ("Duplicate:false",
   * "Duplicate:true"), while 200 and 208 take it as insert {3}. A repeated key would silently
   * replace the earlier entry, since Hashtable.put overwrites.
   */
  private void init0() {    
    // Messages for keylog: 200
    tracePointsTable.put("200", new TracePoint((short)200,"PUBLISH(C->B) ClientId:{0}, MsgId:{1}, QoS:{2}, Duplicate:{3}","OnlineClient","void process(MqttPublish)",(short)1020,(byte)1));    
    // Messages for keylog: 201
    tracePointsTable.put("201", new TracePoint((short)201,"PUBACK(C<-B) ClientId:{0}, MsgId {1}","OnlineClient","void process(MqttPublish)",(short)1038,(byte)1));
    // Messages for keylog: 202
    tracePointsTable.put("202", new TracePoint((short)202,"PUBREC(C<-B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPublish)",(short)1051,(byte)1));
    // Messages for keylog: 203
    tracePointsTable.put("203", new TracePoint((short)203,"PUBREL(C->B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPubrel)",(short)1082,(byte)1));
    // Messages for keylog: 204
    tracePointsTable.put("204", new TracePoint((short)204,"PUBCOMP(C<-B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPubrel)",(short)1093,(byte)1));
    // Messages for keylog: 205
    tracePointsTable.put("205", new TracePoint((short)205,"PUBLISH(C<-B) ClientId:{0}, MsgId:{1}, QoS:{2}, Duplicate:false","OnlineClient","void add(MqttPacket)",(short)1320,(byte)1));
    // Messages for keylog: 206
    tracePointsTable.put("206", new TracePoint((short)206,"PUBACK(C->B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPuback)",(short)953,(byte)1));
    // Messages for keylog: 207
    tracePointsTable.put("207", new TracePoint((short)207,"PUBREC(C->B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPubrec)",(short)1067,(byte)1));
    // Messages for keylog: 208
    tracePointsTable.put("208", new TracePoint((short)208,"PUBREL(C<-B) ClientId:{0}, MsgId:{1}, QoS:{2}, Duplicate:{3}","OnlineClient","void add(MqttPacket)",(short)1287,(byte)1));
    // Messages for keylog: 209
    tracePointsTable.put("209", new TracePoint((short)209,"PUBCOMP(C->B) ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttPubcomp)",(short)973,(byte)1));
    // Messages for keylog: 210
    tracePointsTable.put("210", new TracePoint((short)210,"CONNECT ClientId:{0}, Protocol version:{1}, keepalive:{2}, cleanstart:{3}","OnlineClient","void process(MqttConnect)",(short)780,(byte)1));
    // Messages for keylog: 211
    tracePointsTable.put("211", new TracePoint((short)211,"CONNACK ClientId:{0}, Return code:{1}","OnlineClient","void process(MqttConnect)",(short)869,(byte)1));
    // Messages for keylog: 212 
    tracePointsTable.put("212", new TracePoint((short)212,"SUBSCRIBE ClientId:{0}, MsgId:{1}, Number of topics:{2}","OnlineClient","void process(MqttSubscribe)",(short)1114,(byte)1));
    // Messages for keylog: 213
    tracePointsTable.put("213", new TracePoint((short)213,"SUBACK ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttSubscribe)",(short)1138,(byte)1));
    // Messages for keylog: 214
    tracePointsTable.put("214", new TracePoint((short)214,"UNSUBSCRIBE ClientId:{0}, MsgId:{1}, Number of topics:{2}","OnlineClient","void process(MqttUnsubscribe)",(short)1156,(byte)1));
    // Messages for keylog: 215
    tracePointsTable.put("215", new TracePoint((short)215,"UNSUBACK ClientId:{0}, MsgId:{1}","OnlineClient","void process(MqttUnsubscribe)",(short)1170,(byte)1));
    // Messages for keylog: 216
    tracePointsTable.put("216", new TracePoint((short)216,"DISCONNECT ClientId:{0}","OnlineClient","void process(MqttDisconnect)",(short)906,(byte)1));
    // Messages for keylog: 217
    tracePointsTable.put("217", new TracePoint((short)217,"PINGREQ ClientId:{0}","OnlineClient","void process(MqttPingreq)",(short)928,(byte)1));
    // Messages for keylog: 218
    tracePointsTable.put("218", new TracePoint((short)218,"PINGRESP ClientId:{0}","OnlineClient","void process(MqttPingreq)",(short)938,(byte)1));
    // Messages for keylog: 219
    tracePointsTable.put("219", new TracePoint((short)219,"ClientId:{0}. Read a null packet from the socket","OnlineClient","void process()",(short)717,(byte)1));
    // Messages for keylog: 220
    tracePointsTable.put("220", new TracePoint((short)220,"PUBLISH(C<-B) RETAINED ClientId:{0}, MsgId:{1}, QoS:{2}, Duplicate:{3}","OnlineClient","void add(MqttPacket)",(short)1299,(byte)1));
    // Messages for keylog: 221
    tracePointsTable.put("221", new TracePoint((short)221,"PUBLISH(C<-B) ClientId:{0}, MsgId:{1}, QoS:{2}, Duplicate:true","OnlineClient","void add(MqttPacket)",(short)1310,(byte)1));
    // Messages for keylog: 222
    tracePointsTable.put("222", new TracePoint((short)222,"OnlineClient:{0} Queue depths - RETAINED:{1}, HIGHPRIORITY:{2}, NORMAL:{3}","OnlineClient","void traceQueues()",(short)1359,(byte)1));
    // Messages for keylog: 223
    tracePointsTable.put("223", new TracePoint((short)223,"Invalid MQTT message. Client Id: {0}. Conncetion: {1}. Unrecognised MsgType: {2}. Unrecognised byte stream (first 30 bytes):{3}","OnlineClient","MqttPacket decodePacket(msgType, data, offset)",(short)666,(byte)1));
    // Messages for keylog: 224
    tracePointsTable.put("224", new TracePoint((short)224,"Invalid MQTT message. Client Id: {0}. Connection: {1}. MsgType: {2}. Error parsing byte stream (first 30 bytes):{3}","OnlineClient","MqttPacket decodePacket(msgType, data, offset)",(short)685,(byte)1));
    // Messages for keylog: 300   
    tracePointsTable.put("300", new TracePoint((short)300,"PubId:{0}. Adding recipients","PubSubEngine","void addRecipientSet(Publication)",(short)676,(byte)1));      
    // Messages for keylog: 301   
    tracePointsTable.put("301", new TracePoint((short)301,"PubId:{0}. Error adding {1} recipient(s).","PubSubEngine","void addRecipientSet(Publication)",(short)702,(byte)1));      
    // Messages for keylog: 302    
    tracePointsTable.put("302", new TracePoint((short)302,"PubId:{0}. Processing publication for the System topic","PubSubEngine","void pubSend(Publication)",(short)752,(byte)1));      
    // Messages for keylog: 303    
    tracePointsTable.put("303", new TracePoint((short)303,"PubId:{0}. Sending out publication to matching subscriber {1}","PubSubEngine","void pubSend(Publication,String,int,boolean,boolean)",(short)639,(byte)1));      
    // Messages for keylog: 304    
    tracePointsTable.put("304", new TracePoint((short)304,"PubId:{0}. Publication unmatched - discarding","PubSubEngine","void pubSend(Publication)",(short)798,(byte)1));      
    // Messages for keylog: 305   
    tracePointsTable.put("305", new TracePoint((short)305,"PubId:{0} maps to message on topic {1}","PubSubEngine","long pubInDuplicate(pubId, clientID, topic, msg, QoS, retain, dup)",(short)395,(byte)1));      
    // Messages for keylog: 308   
    tracePointsTable.put("308", new TracePoint((short)308,"Client not found:{0}","PubSubEngine","void disconReq(String)",(short)345,(byte)1));      
    // Messages for keylog: 309   
    tracePointsTable.put("309", new TracePoint((short)309,"ClientId:{0}. Undoing subscription","PubSubEngine","int[] subReq(clientID, topics, QoS)",(short)529,(byte)1));      
    // Messages for keylog: 310   
    tracePointsTable.put("310", new TracePoint((short)310,"Sending out matching retained publications","PubSubEngine","int[] subReq(clientID, topics, QoS)",(short)559,(byte)1));      
    // Messages for keylog: 311   
    tracePointsTable.put("311", new TracePoint((short)311,"Parameter error: MaxTempClientHistory={0}","PubSubEngine","int getMaxTempClients()",(short)898,(byte)1));      
    // Messages for keylog: 312   
    tracePointsTable.put("312", new TracePoint((short)312,"Error formatting time:{0}","PubSubEngine","String formatTime(time)",(short)1013,(byte)1));      
    // Messages for keylog: 400  
    tracePointsTable.put("400", new TracePoint((short)400,"Name:{0}. Duplicate key '{1}' supplied.","SortedQueueSet","boolean add(Comparator,String)",(short)188,(byte)1));      
    // Messages for keylog: 401  
    tracePointsTable.put("401", new TracePoint((short)401,"Name:{0}. QUEUE IMBALANCE after add(): Size of Queue:{1},  Size of Index:{2},  Size of rIndex:{3}","SortedQueueSet","boolean add(Comparator,String)",(short)176,(byte)1));      
    // Messages for keylog: 500
    tracePointsTable.put("500", new TracePoint((short)500,"PubId:{0}. Publication not enabled","PublicationTable","Publication get(long)",(short)325,(byte)1));      
    // Messages for keylog: 501
    tracePointsTable.put("501", new TracePoint((short)501,"PubId:{0}. Publication not found","PublicationTable","Publication get(long)",(short)335,(byte)1));      
    // Messages for keylog: 502
    tracePointsTable.put("502", new TracePoint((short)502,"PubId:{0}. Publication not found for clientId:{1}","PublicationTable","void setRecipientDup(long,String)",(short)301,(byte)1));      
    // Message for keylog: 503
    tracePointsTable.put("503", new TracePoint((short)503,"PubId:{0}. Publication not found. removeIfRetaind flag:{1}","PublicationTable","void remove(long,boolean)",(short)209,(byte)1));      
    // Message for keylog: 504 
    tracePointsTable.put("504", new TracePoint((short)504,"PubId:{0}. Failed to add clientId {1} as a recipient","PublicationTable","void addRecipient(pub, clientID, QoS)",(short)281,(byte)1));      
    // Message for keylog: 505
    tracePointsTable.put("505", new TracePoint((short)505,"PubId:{0}. Failed to persist the publication","PublicationTable","long put(Publication)",(short)167,(byte)1));      
    // Message for keylog: 506  
    tracePointsTable.put("506", new TracePoint((short)506,"PubId:{0}. Failed to persist the publication enabled flag","PublicationTable","void enable(long)",(short)352,(byte)1));      
    // Message for keylog: 507  
    tracePointsTable.put("507", new TracePoint((short)507,"PubId:{0}. Publication not found","PublicationTable","void enable(long)",(short)363,(byte)1));      
  }
  
  /**
   * Loads keylogs 600 to 603 (SubscriptionTable), 700 to 701 (QueueFeeder) and 800 to 801
   * (MQIsdpProtocolNode), all again at trace level 1. Keys 600 and 601 share the same template and
   * differ only in source line number (330 and 354), so the line number is what tells those two
   * failure sites apart. Like init0, it writes into the table the constructor creates and must run
   * after that creation, since the field starts as null.
   */
  private void init1() {    
    // Message for keylog: 600
    tracePointsTable.put("600", new TracePoint((short)600,"ClientId:{0}. Failed to remove subscription to topic {1} from persistence","SubscriptionTable","void remove(utopic, client, clean)",(short)330,(byte)1));      
    // Message for keylog: 601
    tracePointsTable.put("601", new TracePoint((short)601,"ClientId:{0}. Failed to remove subscription to topic {1} from persistence","SubscriptionTable","void remove(utopic, client, clean)",(short)354,(byte)1));      
    // Message for keylog: 602
    tracePointsTable.put("602", new TracePoint((short)602,"ClientId:{0}. Failed to add subscription to topic {1} at QoS {2}","SubscriptionTable","void add(utopic, QoS, client, clean)",(short)220,(byte)1));      
    // Message for keylog: 603
    tracePointsTable.put("603", new TracePoint((short)603,"ClientId:{0}. Invalid wildcard topic:{1}","SubscriptionTable","void add(lookup, topic, QoS, client, id)",(short)252,(byte)1));      
    // Message for keylog: 700
    tracePointsTable.put("700", new TracePoint((short)700,"ClientId:{0}. Feeding {1} publication(s) into the system","QueueFeeder","void run()",(short)64,(byte)1));      
    // Message for keylog: 701
    tracePointsTable.put("701", new TracePoint((short)701,"ClientId:{0}. Sleeping to avoid congestion detected in PubSubQueue.","QueueFeeder","void run()",(short)83,(byte)1));           
    // Message for keylog: 800
    tracePointsTable.put("800", new TracePoint((short)800,"PUBLISH from {0} (MsgID:{1}) dropped.","MQIsdpProtocolNode","boolean publishIn(clientID, msgID, topic, msg, QoS, retain, dup, handler)",(short)313,(byte)1));      
    // Message for keylog: 801
    tracePointsTable.put("801", new TracePoint((short)801,"Client not found - {0}","MQIsdpProtocolNode","void pubOut(pub, clientID, QoS, dup, ret, clientInitialising)",(short)476,(byte)1));      
  }        

  /**
   * Constructor
   */
  public MicroBrokerTraceResource()
  {
    // Create tracepoints table
    tracePointsTable = new Hashtable();
   
    // Fill the table with the trace points
    init0();
    // init0 and init1 use disjoint keys, so swapping their order would not change the final
    // contents. Both calls must stay after the Hashtable is created above.
    init1();
  }

  /**
   * Get tracepoint
   *
   * @param keylogNumber
   * 
   * @return TracePoint
   */
  public TracePoint getTracePoint( String keylogNumber )
  {
    TracePoint tracePoint = null;
    
    // Hashtable.get matches keys with String.equals, so the key must match exactly. "216" finds
    // the DISCONNECT record, while "0216", " 216" or an unloaded number such as "306" all return
    // null. A null key makes Hashtable.get throw NullPointerException instead of returning null.
    tracePoint = (TracePoint)tracePointsTable.get( keylogNumber );
    
    // A null result means the keylog is unknown, and the caller must check for it before use.
    // Otherwise the result is the same object stored in the table, so calling its setters (for
    // example setTemplate) changes what later lookups of that key return, until another
    // construction rebuilds the table. For example, the record for "216" has template "DISCONNECT
    // ClientId:{0}", and TracePoint.format with inserts {"c1"} turns it into "DISCONNECT
    // ClientId:c1".
    return tracePoint;
  }
}
