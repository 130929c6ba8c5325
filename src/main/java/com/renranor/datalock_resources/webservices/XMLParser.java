package com.renranor.datalock_resources.webservices;

import com.renranor.datalock_resources.utils.AppLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM helpers for the XML answers of the web services. The parser is not namespace aware, so a
 * prefixed tag such as "a:Ok" is looked up by its full name.
 */
public class XMLParser {

    private static final String TAG = "XMLParser";

    /**
     * Parses the response text. A response that is not well-formed XML gives an empty Document,
     * never null, so callers find no elements instead of failing.
     */
    public Document getDomElement(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        try {
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            AppLog.e(TAG, "Unparsable response: " + e.getMessage());
            return builder.newDocument();
        }
    }

    /**
     * Text of the first element named tag below item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        return nodes.item(0).getTextContent();
    }
}
