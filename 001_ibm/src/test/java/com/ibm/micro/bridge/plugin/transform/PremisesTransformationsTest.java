/*
 * Starts the bundle's activator once, with a proxy OSGi BundleContext whose only live service is a
 * serializer that counts its decodes. Each test then gets a transformation from the shared
 * TransformationRegistry by class name, initialises it from key/value pairs, and runs it on a
 * BridgeMessage whose topic is also its source resource name. Helpers build MBAF bodies with that
 * serializer, premises XML envelopes, and Java-serialized object messages. The tests share the
 * single activator and the static state of WebSphereStatusMonitor. The activator test stops and
 * restarts the bundle, and the heartbeat tests restart the monitor thread and poll its state.
 */
package com.ibm.micro.bridge.plugin.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esc.epc.Epc;
import com.ibm.esc.premises.StatusPage;
import com.ibm.esc.rfid.RfidMap;
import com.ibm.esc.rfid.RfidRead;
import com.ibm.esc.rfid.RfidReads;
import com.ibm.kimono.premises.bridge.util.PremisesBridgeUtility;
import com.ibm.kimono.premises.bridge.util.WebSphereStatusMonitor;
import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.BridgeMessageImp;
import com.ibm.micro.bridge.plugin.transform.bundle.Activator;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafObjectEncoder;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.witt.mbaf.MicroBrokerSerializer;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The premises transformations bundle: its activator, each transformation got from the
 * registry by class name as a bridge route gets it, the MBAF codecs, and wrong input.
 */
public class PremisesTransformationsTest
{
  /** SGTIN-96 tag 3.0614141.812345.6789. */
  private static final String SGTIN = "3074257BF7194E4000001A85";

  /**
   * The nine transformation class names that the activator test looks up. Each must be registered
   * after start and gone after stop.
   */
  private static final String[] NAMES = {PremisesToEdgeTransformation.class.getName(),
      AlertTransformation.class.getName(), HeartbeatTransformation.class.getName(),
      StartStopReadTransformation.class.getName(), TagReadTransformation.class.getName(),
      PrtJobStatusEventTransformation.class.getName(), PrintEventTransformation.class.getName(),
      ALETagReadTransformation.class.getName(), ApplicationPingTransformation.class.getName()};

  /** The serialization service, counting its decodes. */
  static class CountingSerializer extends MicroBrokerSerializer
  {
    /**
     * Raised on every decode through this subclass. A test compares the value before and after a
     * call to show which codec a transformation used.
     */
    int decodes;

    public Object decode(byte[] data) throws ClassNotFoundException, java.io.IOException
    {
      // Counted before delegating, so a decode that throws is still counted.
      decodes++;
      return super.decode(data);
    }
  }

  /**
   * The one object that the proxy context's getService returns. Tests encode bodies with it, so
   * the bodies are in the format the transformations decode.
   */
  private static final CountingSerializer SERVICE = new CountingSerializer();

  /**
   * A no-op listener passed to every registry lookup, because the lookup takes one; the tests do
   * not react to registrations.
   */
  private static final ProviderListener LISTENER = new ProviderListener()
  {
    public void serviceRegistered(Provider component) { }

    public void serviceUnregistered(Provider component) { }
  };

  /**
   * Shared by startBundle, stopBundle and the activator test, which stops this instance and starts
   * it again.
   */
  private static final Activator ACTIVATOR = new Activator();

  /**
   * Kept so that stop and restart are given the same proxy that start got.
   */
  private static BundleContext context;

  @BeforeClass
  public static void startBundle() throws Exception
  {
    // Turns off the root logger, so the errors logged for the dropped inputs below print nothing.
    Logger.getLogger("").setLevel(Level.OFF);
    // Every method of this proxy returns null. Only its identity matters: the context hands out
    // SERVICE only when getService is given this exact object.
    final ServiceReference reference = (ServiceReference) Proxy.newProxyInstance(
        ServiceReference.class.getClassLoader(), new Class[] {ServiceReference.class}, (p, m, a) -> null);
    // Answers getServiceReference only for the serialization service name and getService only for
    // that reference; every other call returns null. So the activator can find no service but the
    // counting serializer.
    context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
        new Class[] {BundleContext.class}, (p, m, a) -> {
          if (m.getName().equals("getServiceReference"))
            return MicroBrokerSerializationService.SERVICE_NAME.equals(a[0]) ? reference : null;
          return m.getName().equals("getService") && a[0] == reference ? SERVICE : null;
        });
    ACTIVATOR.start(context);
    // Waits up to about five seconds for the monitor thread to settle at STATE_STOPPED, so later
    // tests do not race its first check.
    awaitState(WebSphereStatusMonitor.STATE_STOPPED);
  }

  @AfterClass
  public static void stopBundle() throws Exception
  {
    ACTIVATOR.stop(context);
  }

  @Test
  public void activatorRegistersFactoriesWithServiceAndStartsMonitor() throws Exception
  {
    TransformationRegistry registry = TransformationRegistry.getInstance();
    for (int i = 0; i < NAMES.length; i++)
      assertNotNull(NAMES[i], registry.getTransformationFactory(NAMES[i], LISTENER));
    // The static thread field is set while the monitor runs.
    assertNotNull(WebSphereStatusMonitor.myThread);
    int decodes = SERVICE.decodes;
    transformation(AlertTransformation.class).doTransformation(message("edge/c1/alert/t", SERVICE.encode("x")));
    // Exactly one more decode shows that the alert transformation decoded through the service the
    // activator got from the context.
    assertEquals(decodes + 1, SERVICE.decodes);

    ACTIVATOR.stop(context);
    for (int i = 0; i < NAMES.length; i++)
      assertNull(NAMES[i], registry.getTransformationFactory(NAMES[i], LISTENER));
    assertNull(WebSphereStatusMonitor.myThread);
    // Starts the bundle again, so tests that run after this one still find the factories and the
    // monitor.
    ACTIVATOR.start(context);
  }

  @Test
  public void tagReadGivesPremisesXml() throws Exception
  {
    // The location door7 comes from the topic. Only the first read is reported, with antenna 2,
    // count 3 and discovery 1000, and the reader R&D's becomes R&amp;D&apos;s. The dts value is
    // not fixed by the test, so only the text before and after it is compared.
    String xml = transform(TagReadTransformation.class, "site/portal/door7/tags", SERVICE.encode((Object) tags(SGTIN)));
    assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='"));
    assertTrue(xml, xml.endsWith("<event location='door7' type='tag_read'><rfid-tag-data antenna='2' count='3' discovery='1000' "
        + "reader='R&amp;D&apos;s' tagid='" + SGTIN + "'/></event></ibmprem:ibm-premises-unified-format>"));
  }

  @Test
  public void tagReadConvertsEpcFormats() throws Exception
  {
    RfidMap map = tags(SGTIN);
    // An 8-byte EPC, read once by reader r, added beside the 96-bit tag.
    map.put(new Epc(new byte[] {0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78}), new RfidReads(new RfidRead[] {new RfidRead("r", 1, 1, 5)}));
    // The primary format property sets what goes into tagid; the secondary one adds a PREMISES_
    // field holding the second form.
    String xml = transform(TagReadTransformation.class, "site/portal/door7", SERVICE.encode((Object) map),
        "message.epcprimaryfmt", "tag_uri", "message.epcsecondaryfmt", "id_uri");
    assertTrue(xml, xml.contains("tagid='urn:epc:tag:sgtin-96:3.0614141.812345.6789'>  "
        + "<rfid-tag-field name='PREMISES_id_uri' value='urn:epc:id:sgtin:0614141.812345.6789'/></rfid-tag-data>"));
    // a 64-bit tag is reported as a raw URI in both formats
    assertTrue(xml, xml.contains("tagid='urn:epc:raw:64.x1234567812345678'>  "
        + "<rfid-tag-field name='PREMISES_raw_uri' value='urn:epc:raw:64.x1234567812345678'/></rfid-tag-data>"));
  }

  @Test
  public void tagReadAggregatedMapGivesArguments() throws Exception
  {
    RfidMap map = tags(SGTIN);
    // A data extension on the map comes out as an argument element ahead of the tag data.
    map.putDataExtension("tag.aggregation", "true");
    String xml = transform(TagReadTransformation.class, "site/portal/door7", SERVICE.encode((Object) map));
    assertTrue(xml, xml.contains("type='tag_read'><argument name='tag.aggregation' value='true'/><rfid-tag-data "));
  }

  @Test
  public void aleTagReadGivesTagListWithConfiguredEntryForEveryRead() throws Exception
  {
    RfidMap map = new RfidMap();
    // Two reads of one tag: unlike the premises format, the ALE list has an entry for each of
    // them.
    map.put(new Epc(fromHex(SGTIN)), new RfidReads(new RfidRead[] {new RfidRead("a&b", 1, 2, 10), new RfidRead("c", 3, 4, 20)}));
    // Each ~ in the entry template is filled in order with antenna, count, reader, tag id and
    // time. For example RfidRead("a&b", 1, 2, 10) gives a='1' n='2' r='a&amp;b' ts='10'.
    String xml = transform(ALETagReadTransformation.class, "t", SERVICE.encode((Object) map),
        "message.entry", "<Read a='~' n='~' r='~' id='~' ts='~'/>");
    assertEquals("<?xml version='1.0' encoding='UTF-8'?> <TagList xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
        + "xsi:noNamespaceSchemaLocation='tagList.xsd'><Read a='1' n='2' r='a&amp;b' id='" + SGTIN + "' ts='10'/>"
        + "<Read a='3' n='4' r='c' id='" + SGTIN + "' ts='20'/></TagList>", xml);
  }

  @Test
  public void alertGivesEvent() throws Exception
  {
    // The controller is the segment after edge (ctl1), and the type is alert_ followed by the last
    // segment (temp). The body is escaped, while $ is kept as it is.
    String xml = transform(AlertTransformation.class, "edge/ctl1/alert/temp", SERVICE.encode("R&D's $1"));
    assertTrue(xml, xml.endsWith("<event controller='ctl1' type='alert_temp'><argument name='message' value='R&amp;D&apos;s $1'/>"
        + "</event></ibmprem:ibm-premises-unified-format>"));
    // a topic that ends with the label has no segment after it
    assertNull(PremisesBridgeUtility.extractTopicSegment("edge/ctl1/alert", "alert"));
  }

  @Test
  public void heartbeatDroppedWhileStatusPageDownAndPassedWhileUp() throws Exception
  {
    // No status page is listening yet, so the new monitor thread settles at STOPPED.
    restartMonitor();
    awaitState(WebSphereStatusMonitor.STATE_STOPPED);
    // While the monitor reports STOPPED, the heartbeat transformation drops the message and
    // returns null.
    assertNull(transformation(HeartbeatTransformation.class).doTransformation(message("edge/ctl1/hb", SERVICE.encode("alive"))));

    // Serves a status page on the default port that the monitor checks.
    StatusPage page = new StatusPage(StatusPage.DEFAULT_PORT);
    page.start();
    try
    {
      restartMonitor();
      // A fresh monitor thread is needed so that it rechecks the page and reaches RUNNING.
      awaitState(WebSphereStatusMonitor.STATE_RUNNING);
      String xml = transform(HeartbeatTransformation.class, "edge/ctl1/hb", SERVICE.encode("a<b"));
      assertTrue(xml, xml.endsWith("<event controller='ctl1' type='heartbeat'><argument name='message' value='a&lt;b'/>"
          + "</event></ibmprem:ibm-premises-unified-format>"));
    }
    finally
    {
      // Stopped in finally, so the port is free for the silent-socket test whatever the result
      // here.
      page.stop();
    }
  }

  @Test(timeout = 30000)
  public void statusPageThatNeverAnswersCountsAsStopped() throws Exception
  {
    // Binds the status port on loopback with a backlog of one and never accepts or answers.
    // determineCurrentState must still return STOPPED, and the 30 second timeout fails the test if
    // it blocks instead.
    ServerSocket silent = new ServerSocket(StatusPage.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
    try
    {
      assertEquals(WebSphereStatusMonitor.STATE_STOPPED, new WebSphereStatusMonitor().determineCurrentState());
    }
    finally
    {
      silent.close();
    }
  }

  @Test
  public void sampleHeartbeatEscapesControllerAndBody() throws Exception
  {
    // The sample transformation reads a plain byte body rather than an MBAF one, and it is built
    // directly instead of being taken from the registry.
    Transformation heartbeat = new com.ibm.micro.bridge.plugin.transform.mbaf.sample.HeartbeatTransformation();
    heartbeat.initialise(new Properties());
    // The controller is taken from the topic segment after hb, so R&D$1 comes out as R&amp;D$1.
    String xml = new String(heartbeat.doTransformation(message("edge/hb/R&D$1", "a<b".getBytes())).getMessageBody());
    assertTrue(xml, xml.endsWith("<event controller='R&amp;D$1' type='heartbeat'><argument name='message' value='a&lt;b'/>"
        + "</event></ibmprem:ibm-premises-unified-format>"));
  }

  @Test
  public void applicationPingGivesEventWhileServerRuns() throws Exception
  {
    // Sets the shared monitor state by hand, so the ping is handled as it is while the server
    // runs.
    WebSphereStatusMonitor.currentState = WebSphereStatusMonitor.STATE_RUNNING;
    String xml = transform(ApplicationPingTransformation.class, "edge/ctl2/applping", SERVICE.encode("p&1"));
    assertTrue(xml, xml.endsWith("<event controller='ctl2' type='appl_ping'><argument name='payload' value='p&amp;1'/>"
        + "</event></ibmprem:ibm-premises-unified-format>"));
  }

  @Test
  public void startStopReadGivesReadingEvent() throws Exception
  {
    // With no start/stop properties set, the value OFF maps to stop_reading at the location taken
    // from the topic.
    String xml = transform(StartStopReadTransformation.class, "receiving/portal/door7/status", SERVICE.encode("OFF"));
    assertTrue(xml, xml.endsWith("<event location='door7' type='stop_reading'/></ibmprem:ibm-premises-unified-format>"));
  }

  @Test
  public void printJobStatusGivesResponse() throws Exception
  {
    Hashtable status = new Hashtable();
    status.put("$JOBID", "j1");
    status.put("$JOBSTATUS", "done");
    status.put("$DATA", "printed");
    String xml = transform(PrtJobStatusEventTransformation.class, "printing/status", SERVICE.encode((Object) status));
    // The keys $JOBID, $JOBSTATUS and $DATA become the printjobid, value and message attributes.
    assertTrue(xml, xml.contains("<response type='sc_printstatus'><sc_printresult printjobid='j1' value='done' message='printed' />"));
  }

  @Test
  public void printEventSetsPrinterTopicAndKeepsBody() throws Exception
  {
    Hashtable job = new Hashtable();
    job.put("$PRINTER_NAME", "p7");
    byte[] body = SERVICE.encode((Object) job);
    BridgeMessage result = transformation(PrintEventTransformation.class).doTransformation(message("printing/job", body));
    // The value under $PRINTER_NAME (p7) is placed into the target topic.
    assertEquals("printing/printer/p7/command/printjob", result.getResourceName());
    // The body is passed on byte for byte, undecoded.
    assertArrayEquals(body, result.getMessageBody());
  }

  @Test
  public void premisesToEdgeGivesTopicAndMbafBody() throws Exception
  {
    Transformation toEdge = transformation(PremisesToEdgeTransformation.class);
    // start_reading at door7 becomes ON on that portal's command topic.
    assertToEdge("receiving/portal/door7/command/portal", "ON", toEdge, "<request type='start_reading' location='door7'/>");
    // An external_validation result becomes its value followed by ED (okED) on the feedback topic.
    assertToEdge("receiving/portal/door7/command/feedback", "okED", toEdge,
        "<response type='external_validation'><location>door7</location><result value='ok'/></response>");
    assertToEdge("edge/c9/applping/toedge", "pong", toEdge,
        "<event type='appl_pong' controller='c9'><argument name='payload' value='pong'/></event>");
    // reload_config with a controllerid argument goes to restart/ plus that id, with an empty
    // payload.
    assertToEdge("restart/c9", "", toEdge, "<request type='reload_config'><argument name='controllerid' value='c9'/></request>");
  }

  @Test
  public void mbafFromServiceDecodedByFallback() throws Exception
  {
    // encoded by the service, decoded by a transformation without it
    Transformation tagRead = new TagReadTransformationFactory().getTransformation();
    // No epc format properties are set, so the tag id stays in hex, as in the first tag read test.
    tagRead.initialise(new Properties());
    String xml = new String(tagRead.doTransformation(message("site/portal/d1", SERVICE.encode((Object) tags(SGTIN)))).getMessageBody());
    assertTrue(xml, xml.contains("tagid='" + SGTIN + "'"));
  }

  @Test
  public void objectOfClassNotWrittenByProjectIsNotRead() throws Exception
  {
    // decoded by the fallback codec of a transformation without the service
    Transformation printEvent = new PrintEventTransformationFactory().getTransformation();
    printEvent.initialise(new Properties());
    Hashtable job = new Hashtable();
    job.put("$PRINTER_NAME", "p7");
    // A body holding only strings passes the fallback codec.
    assertNotNull(printEvent.doTransformation(message("printing/job", SERVICE.encode((Object) job))));
    // Adding a java.util.Date makes the fallback codec refuse the whole body, so the message is
    // dropped.
    job.put("$SENT", new Date(0));
    assertNull(printEvent.doTransformation(message("printing/job", SERVICE.encode((Object) job))));
    // nor one nested deeper than the bodies the project writes
    Hashtable deep = new Hashtable();
    deep.put("$PRINTER_NAME", "p7");
    Hashtable level = deep;
    // Thirty levels of tables below the top one; the codec rejects the body as a whole.
    for (int i = 0; i < 30; i++)
    {
      Hashtable next = new Hashtable();
      level.put("$NEXT", next);
      level = next;
    }
    assertNull(printEvent.doTransformation(message("printing/job", SERVICE.encode((Object) deep))));
    // read by the encoder from a message of the object type
    MbafObjectEncoder encoder = new MbafObjectEncoder();
    // The encoder reads plain Java serialization when the message property marks the body as an
    // object. It accepts an RfidMap but refuses a Date and the deep nesting.
    encoder.initialise(new Properties());
    assertNotNull(encoder.doTransformation(objectMessage(tags(SGTIN))));
    assertNull(encoder.doTransformation(objectMessage(new Date(0))));
    assertNull(encoder.doTransformation(objectMessage(deep)));
  }

  @Test
  public void wrongInputIsDropped() throws Exception
  {
    // a payload of the wrong type
    assertNull(transformation(TagReadTransformation.class).doTransformation(message("site/portal/d1", SERVICE.encode("tags"))));
    assertNull(transformation(ALETagReadTransformation.class).doTransformation(message("t", SERVICE.encode(7))));
    assertNull(transformation(AlertTransformation.class).doTransformation(message("edge/c/alert/t", SERVICE.encode((Object) new Hashtable()))));
    assertNull(transformation(PrintEventTransformation.class).doTransformation(message("p", SERVICE.encode("p7"))));
    assertNull(transformation(TagReadTransformation.class).doTransformation(message("site/portal/d1", "not mbaf".getBytes())));
    // an unknown type attribute, and reload_config for something other than a controller
    Transformation toEdge = transformation(PremisesToEdgeTransformation.class);
    // open_door is not a type the edge transformation knows.
    assertNull(toEdge.doTransformation(message("premises", xml("<request type='open_door' location='d1'/>"))));
    // reload_config needs a controllerid argument, so a site argument alone is dropped.
    assertNull(toEdge.doTransformation(message("premises", xml("<request type='reload_config'><argument name='site' value='s'/></request>"))));
    // a start/stop value other than the configured ones
    Transformation startStop = transformation(StartStopReadTransformation.class, "message.start.in", "GO", "message.stop.in", "HALT");
    assertNull(startStop.doTransformation(message("receiving/portal/d1", SERVICE.encode("ON"))));
    assertNotNull(startStop.doTransformation(message("receiving/portal/d1", SERVICE.encode("GO"))));
  }

  private static void assertToEdge(String topic, String payload, Transformation toEdge, String event) throws Exception
  {
    BridgeMessage result = toEdge.doTransformation(message("premises/in", xml(event)));
    assertEquals(topic, result.getResourceName());
    // The outgoing body is decoded with the same service that the tests encode with, and compared
    // with the expected payload.
    assertEquals(payload, SERVICE.decode(result.getMessageBody()));
  }

  private static byte[] xml(String event)
  {
    // Wraps one element in the premises envelope with a fixed dts, as the edge transformation
    // expects to read it.
    return ("<?xml version='1.0' encoding='UTF-8'?><ibmprem:ibm-premises-unified-format dts='2024-01-01T00:00:00' "
        + "xmlns:ibmprem='http://www.ibm.com'>" + event + "</ibmprem:ibm-premises-unified-format>").getBytes();
  }

  /** One tag read twice; only the first read is reported by default. */
  private static RfidMap tags(String hex)
  {
    RfidMap map = new RfidMap();
    // The reader name holds & and ' so that escaping can be checked. The read at time 2000 is the
    // one dropped by default.
    map.put(new Epc(fromHex(hex)), new RfidReads(new RfidRead[] {new RfidRead("R&D's", 2, 3, 1000), new RfidRead("x", 4, 1, 2000)}));
    return map;
  }

  private static byte[] fromHex(String hex)
  {
    // 24 hex digits give 12 bytes; parseHex throws on an odd length or a non-hex digit.
    return java.util.HexFormat.of().parseHex(hex);
  }

  /**
   * The properties alternate key and value, so an odd count throws on properties[i + 1]. The
   * lookup needs the activator to have registered the factory, and each call returns a freshly
   * initialised transformation.
   */
  private static Transformation transformation(Class type, String... properties) throws Exception
  {
    TransformationFactory factory = (TransformationFactory) TransformationRegistry.getInstance()
        .getTransformationFactory(type.getName(), LISTENER);
    Transformation transformation = factory.getTransformation();
    Properties config = new Properties();
    for (int i = 0; i < properties.length; i += 2)
      config.setProperty(properties[i], properties[i + 1]);
    transformation.initialise(config);
    return transformation;
  }

  private static String transform(Class type, String topic, byte[] body, String... properties) throws Exception
  {
    // Only for inputs that are expected to pass: a dropped message returns null and makes
    // getMessageBody throw.
    return new String(transformation(type, properties).doTransformation(message(topic, body)).getMessageBody());
  }

  private static BridgeMessage message(String topic, byte[] body)
  {
    BridgeMessageImp message = new BridgeMessageImp(topic, body, new Properties());
    // The resource name and the source resource name both carry the topic, so either one gives the
    // same segments.
    message.setSourceResourceName(topic);
    return message;
  }

  private static BridgeMessage objectMessage(Object object) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(object);
    out.close();
    Properties properties = new Properties();
    // Without this property the encoder would not treat the bytes as a serialized Java object.
    properties.setProperty(MbafObjectEncoder.PROPERTY_MBAF_OBJECT_TYPE, MbafObjectEncoder.MBAF_OBJECT_TYPE_OBJECT);
    return new BridgeMessageImp("t", bytes.toByteArray(), properties);
  }

  private static void restartMonitor()
  {
    // The old thread is stopped before the state is reset to UNKNOWN, so the state that awaitState
    // sees comes from the new thread's first check.
    WebSphereStatusMonitor.cleanupThread();
    WebSphereStatusMonitor.currentState = WebSphereStatusMonitor.STATE_UNKNOWN;
    WebSphereStatusMonitor.initializeThread();
  }

  private static void awaitState(int state) throws InterruptedException
  {
    // Polls every 50 ms up to 100 times, about five seconds, then asserts, so a timeout fails with
    // the last state seen.
    for (int i = 0; i < 100 && WebSphereStatusMonitor.currentState != state; i++)
      Thread.sleep(50);
    assertEquals(state, WebSphereStatusMonitor.currentState);
  }
}
