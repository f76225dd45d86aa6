package com.ixletec.protostyle.util;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Static utility methods for working with DOM elements.
 *
 */
public class DOMUtil {

    private static final String TAG = DOMUtil.class.getSimpleName();

    /** Returns the xml content of a node. */
    public static String getNodeXML(Node node) {
        String nodeXML = "";

        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();

            // No XML declaration
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // Pretty formatting
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            //create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(node);
            trans.transform(source, result);
            nodeXML = sw.toString();

        } catch (TransformerException e) {
            ProtostyleLog.e(TAG, e, "Error transforming a Node to XML");
        }

        return nodeXML;
    }

    /** Returns the xml content of a set of nodes (NodeList) */
    public static String getNodeXML(NodeList nodeList, String parentElementName) {
        String nodeXML = "";
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element rootElement = doc.createElement(parentElementName);

            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                Node cloned = doc.adoptNode(nodeList.item(i).cloneNode(true));
                rootElement.appendChild(cloned);
            }

            nodeXML = DOMUtil.getNodeXML(rootElement);

        } catch (ParserConfigurationException e) {
            ProtostyleLog.e(TAG, e, "Error transforming a Node to XML");
        }

        return nodeXML;
    }

    /** Returns a map of string values representing the attributes contained by the DOM node. */
    public static Map<String, String> asNameValueMap(Node node) {
        Map<String, String> values = new HashMap<String, String>();
        NamedNodeMap attributes = node.getAttributes();

        int attrLength = attributes.getLength();

        for (int i = 0; i < attrLength; i++) {
            Node attribute = attributes.item(i);
            values.put(attribute.getNodeName(), attribute.getNodeValue());
        }

        if (node.hasChildNodes()) {
            NodeList childList = node.getChildNodes();

            final int len = childList.getLength();

            for (int i = 0; i < len; i++) {
                Node childNode = childList.item(i);

                if (childNode.getNodeType() == Node.ELEMENT_NODE &&
                    "property".equals(childNode.getNodeName())) {
                    attributes = childNode.getAttributes();
                    Node propertyName = attributes.getNamedItem("name");
                    Node propertyValue = attributes.getNamedItem("value");

                    // Verify the values, they can't be null
                    if (propertyName != null && propertyValue != null) {
                        values.put(propertyName.getTextContent(),
                            propertyValue.getTextContent());
                    }
                }
            }
        }

        return values;
    }

    /**
     * Static utility method that returns the attribute value of the attribute with the given name.
     */
    public static String getAttributeValue(NamedNodeMap attributes, String name) {
        if (attributes != null) {
            Node attr = attributes.getNamedItem(name);

            if (attr != null) {
                return attr.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Static utility method that returns the attribute value of the attribute with the given name.
     * If not found or if null, it will return the given default value.
     */
    public static String getAttributeValue(
        NamedNodeMap attributes, String name, String defaultValue) {
        String result = getAttributeValue(attributes, name);

        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

}
