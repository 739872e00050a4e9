package com.ibm.kimono.premises.bridge.util;

import com.ibm.esc.oaf.base.util.LogUtility;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML utility class.
 */
public class XmlUtility
{
    /**
     * Add an attribute and value to a particular element within the specified document.
     * 
     * @param newName
     *            the name of the new attribute
     * @param newValue
     *            the value of the new attribute
     * @param elementName
     *            the name of the XML element that will contain the new attribute
     * @param document
     *            the document to be updated
     * @return whether a new attribute was actually added; where a value of <code>true</code> denotes yes, and
     *         <code>false</code> denotes no
     */
    public static boolean addAttribute(String newName, String newValue, String elementName, Document document)
    {
        Element parentNode = (Element) document.getElementsByTagName(elementName).item(0);
        if (parentNode == null)
        {
            return false;
        }
        else
        {
            parentNode.setAttribute(newName, newValue);
            return true;
        }
    }

    /**
     * Add an attribute and value to a particular element within the managed document.
     * 
     * @param newName
     *            the name of the new attribute
     * @param newValue
     *            the value of the new attribute
     * @param elementName
     *            the name of the XML element that will contain the new attribute
     * @return whether a new attribute was actually added; where a value of <code>true</code> denotes yes, and
     *         <code>false</code> denotes no
     */
    public boolean addAttribute(String newName, String newValue, String elementName)
    {
        return addAttribute(newName, newValue, elementName, myDocument);
    }

    private static DocumentBuilder theDocumentBuilder;

    private static DocumentBuilderFactory theDocumentBuilderFactory = DocumentBuilderFactory.newInstance();

    private static Transformer theTransformer;

    private static TransformerFactory theTransformerFactory = TransformerFactory.newInstance();

    private Document myDocument;

    /**
     * Construct an instance of XmlUtility with the specified XML document.
     * 
     * @param document
     *            a concrete implementation of the W3C DOM Document interface that contains the XML content representing an
     *            event, as defined by the unified data schema
     */
    public XmlUtility(Document document)
    {
        if (document == null)
        {
            throw new IllegalArgumentException("the Document may not be null"); //$NON-NLS-1$
        }
        myDocument = document;
    }

    /**
     * Construct an instance of XmlUtility with the specified XML document.
     * 
     * @param xmlDocument
     *            string XML representing an event, as defined by the unified data schema
     * @exception IOException
     *                if there was a problem reading the input stream
     * @exception ParserConfigurationException
     *                if a DocumentBuilder cannot be created
     * @exception SAXException
     *                if any parse errors occur
     */
    public XmlUtility(String xmlDocument) throws IOException, ParserConfigurationException, SAXException
    {
        myDocument = getDocument(xmlDocument);
    }

    /**
     * Find the value of an attribute contained by the managed document.
     * 
     * @param attributeName
     *            the name of the attribute
     * @return the retrieved value
     */
    public String findAttributeValue(String attributeName)
    {
        return findAttributeValue(attributeName, myDocument);
    }

    /**
     * Find the value of an attribute contained within the specified document. NOTE: only the first occurrence of an attribute
     * within a document is returned.
     * 
     * @param attributeName
     *            the name of the attribute
     * @param document
     *            the document to parse
     * @return the retrieved value, or null if it cannot be found
     */
    public static String findAttributeValue(String attributeName, Document document)
    {
        String[] values = findAttributeValues(attributeName, document);
        return (values == null) || (values.length == 0) ? null : values[0];
    }

    /**
     * Find the value of an attribute contained by a particular element within the managed document.
     * 
     * @param attributeName
     *            the name of the attribute
     * @param elementName
     *            the name of the XML element that contains the attribute
     * @return the retrieved value
     */
    public String findAttributeValue(String attributeName, String elementName)
    {
        return findAttributeValue(attributeName, elementName, myDocument);
    }

    /**
     * Find the value of an attribute contained by a particular element within the specified document.
     * 
     * @param attributeName
     *            the name of the attribute
     * @param elementName
     *            the name of the XML element that contains the attribute
     * @param document
     *            the document to parse
     * @return the retrieved value, or null if it cannot be found
     */
    public static String findAttributeValue(String attributeName, String elementName, Document document)
    {
        Node node = document.getElementsByTagName(elementName).item(0);
        if (node == null)
        {
            return null;
        }

        node = node.getAttributes().getNamedItem(attributeName);
        if (node == null)
        {
            return null;
        }
        return node.getNodeValue().trim();
    }

    /**
     * Find all occurrences of attributes contained within the managed document.
     * 
     * @param attributeName
     *            the name of the attribute
     * @return an array of all the retrieved attribute values, or null if there is no document
     */
    public String[] findAttributeValues(String attributeName)
    {
        return findAttributeValues(attributeName, myDocument);
    }

    /**
     * Find all occurrences of attributes contained within the specified document.
     * 
     * @param attributeName
     *            the name of the attribute
     * @param document
     *            the document to parse
     * @return an array of all the retrieved attribute values, or NULL if the document is null
     */
    public static String[] findAttributeValues(String attributeName, Document document)
    {
        if (document == null)
        {
            return null;
        }
        Collection values = new ArrayList();
        findAttributeValues(attributeName, document.getChildNodes(), values);
        return (String[]) values.toArray(new String[values.size()]);
    }

    private static void findAttributeValues(String attributeName, NodeList nodeList, Collection collection)
    {
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            if (nodeList.item(i).getAttributes() != null)
            {
                Node attribute = nodeList.item(i).getAttributes().getNamedItem(attributeName);
                if (attribute != null)
                {
                    collection.add(nodeList.item(i).getAttributes().getNamedItem(attributeName).getNodeValue().trim());
                }
            }
            findAttributeValues(attributeName, nodeList.item(i).getChildNodes(), collection);
        }
    }

    /**
     * Find the value of an element contained by the managed document.
     * 
     * @param elementName
     *            the name of the element
     * @return the retrieved value
     */
    public String findElementValue(String elementName)
    {
        return findElementValue(elementName, myDocument);
    }

    /**
     * Find the value of particular element referenced by name and found extent contained by the managed document.
     * 
     * @param elementName
     *            the name of the element
     * @param nthFoundElement
     *            the occurrence of the element found for the given element name
     * @return the retrieved value
     */
    public String findElementValue(String elementName, int nthFoundElement)
    {
        return findElementValue(elementName, myDocument, nthFoundElement);
    }

    /**
     * Find the value of an element contained by the specified document.
     * 
     * @param elementName
     *            the name of the element
     * @param document
     *            the document to parse
     * @return the retrieved value, or null if it cannot be found
     */
    public static String findElementValue(String elementName, Document document)
    {
        return findElementValue(elementName, document, 0);
    }

    /**
     * Find the value of an element contained by the specified document.
     * 
     * @param elementName
     *            the name of the element
     * @param document
     *            the document to parse
     * @param nthFoundElement
     *            the occurrence of the element found for the given element name
     * @return the retrieved value, or null if it cannot be found
     */
    public static String findElementValue(String elementName, Document document, int nthFoundElement)
    {
        if ((elementName == null) || (document == null))
        {
            return null;
        }

        Node node = document.getElementsByTagName(elementName).item(nthFoundElement);
        if (node == null)
        {
            return null;
        }
        node = node.getFirstChild();
        return node instanceof Text ? node.getNodeValue().trim() : null;
    }

    /**
     * Find the value of an element or attribute contained within the specified document. This attempts to find elements
     * first, followed by attributes.
     * 
     * @param name
     *            the name of the element or attribute
     * @param document
     *            the document to parse
     * @return the retrieved value, or null if it cannot be found
     */
    public static String findValue(String name, Document document)
    {
        String value = findElementValue(name, document);
        return value == null ? findAttributeValue(name, document) : value;
    }

    /**
     * Retrieve the XML document that this utility is managing.
     * 
     * @return a W3C <code>Document</code> instance that contains the XML content representing an event, as defined by the
     *         unified data schema
     */
    public Document getDocument()
    {
        return myDocument;
    }

    /**
     * Retrieve an XML <code>Document</code> instance based on the given source XML document. NOTE: this is intended for general
     * use only. Use with caution, as instantiating the DOM representation of an XML document is expensive.
     * 
     * @param xmlDocument
     *            source XML document
     * @return the corresponding XML document
     * @exception IOException
     *                if there was a problem reading the input stream
     * @exception ParserConfigurationException
     *                if a DocumentBuilder cannot be created
     * @exception SAXException
     *                if any parse errors occur
     */
    public static Document getDocument(String xmlDocument) throws IOException, ParserConfigurationException, SAXException
    {
        if (theDocumentBuilder == null)
        {
            // Create a document builder instance
            initializeDocumentBuilder();
        }

        // Parse an XML document contained by the input source
        InputSource source = new InputSource(new StringReader(xmlDocument));
        synchronized (theDocumentBuilder)
        {
            return theDocumentBuilder.parse(source);
        }
    }

    /**
     * Retrieve the String XML contained by the managed document.
     * 
     * @return a String representation of the managed document
     * @exception TransformerConfigurationException
     *                if a Transformer with the requested features cannot be created
     * @exception TransformerException
     *                if it is not possible to create a Transformer instance
     */
    public String getXml() throws TransformerConfigurationException, TransformerException
    {
        return getXml(myDocument);
    }

    /**
     * Retrieve the String XML contained by the specified document.
     * 
     * @param document
     *            the document to parse
     * @return a String representation of a document
     * @exception TransformerConfigurationException
     *                if a Transformer with the requested features cannot be created
     * @exception TransformerException
     *                if it is not possible to create a Transformer instance
     */
    public static String getXml(Document document) throws TransformerConfigurationException, TransformerException
    {
        if (theTransformer == null)
        {
            // Create a transformer instance
            initializeTransformer();
        }

        Source source = new DOMSource(document);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        synchronized (theTransformer)
        {
            theTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); //$NON-NLS-1$
            theTransformer.transform(source, result);
        }
        return stringWriter.toString();
    }

    /**
     * Retrieve the String XML contained by the specified element.
     * 
     * @param node
     *            the node to parse
     * @return a String representation of a node
     * @exception TransformerConfigurationException
     *                if a Transformer with the requested features cannot be created
     * @exception TransformerException
     *                if it is not possible to create a Transformer instance
     */
    public static String getXml(Node node) throws TransformerConfigurationException, TransformerException
    {
        if (theTransformer == null)
        {
            // Create a transformer instance
            initializeTransformer();
        }

        Source source = new DOMSource(node);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        synchronized (theTransformer)
        {
            theTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            theTransformer.transform(source, result);
        }
        return stringWriter.toString();
    }

    private static synchronized void initializeDocumentBuilder() throws ParserConfigurationException
    {
        if (theDocumentBuilder == null)
        {
            // Do not resolve external entities while parsing
            try
            {
                theDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                theDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            }
            catch (ParserConfigurationException e)
            {
                LogUtility.logDebug(XmlUtility.class, "initializeDocumentBuilder() -> unable to disable external entities", e); //$NON-NLS-1$
            }
            theDocumentBuilder = theDocumentBuilderFactory.newDocumentBuilder();
            synchronized (theDocumentBuilder)
            {
                theDocumentBuilder.setErrorHandler(new ErrorHandler()
                    {
                        public void error(SAXParseException e)
                        {
                            LogUtility.logDebug(this, "error() -> recoverable error in XML document", e); //$NON-NLS-1$
                        }

                        public void fatalError(SAXParseException e)
                        {
                            LogUtility.logError(this, "fatalError() -> unrecoverable error in XML document", e); //$NON-NLS-1$
                        }

                        public void warning(SAXParseException e)
                        {
                            LogUtility.logDebug(this, "warning() -> warning in XML document", e); //$NON-NLS-1$
                        }
                    });
            }
        }
    }

    private static synchronized void initializeTransformer() throws TransformerConfigurationException
    {
        if (theTransformer == null)
        {
            theTransformer = theTransformerFactory.newTransformer();
            synchronized (theTransformer)
            {
                theTransformer.setErrorListener(new ErrorListener()
                    {
                        public void error(TransformerException e)
                        {
                            LogUtility.logDebug(this, "error() -> recoverable error in XML document", e); //$NON-NLS-1$
                        }

                        public void fatalError(TransformerException e)
                        {
                            LogUtility.logError(this, "fatalError() -> unrecoverable error in XML document", e); //$NON-NLS-1$
                        }

                        public void warning(TransformerException e)
                        {
                            LogUtility.logDebug(this, "warning() -> warning in XML document", e); //$NON-NLS-1$
                        }
                    });
            }
        }
    }
}
