/*
 * Builds, parses and serialises W3C DOM documents. Each build or parse gets a fresh factory that
 * refuses DOCTYPE declarations and leaves entity references unexpanded, so any XML with a DOCTYPE
 * fails to parse.
 */
package com.calvitra.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** DOM helpers for the statistics XML kept in folders. */
public final class XMLUtils {

    private XMLUtils() {
    }

    public static Document newDocument() throws Exception {
        return factory().newDocumentBuilder().newDocument();
    }

    public static Document parse(final String xml) throws Exception {
        return factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The document as text; with indent the elements are written one per line. */
    public static String convertDocToString(final Document doc, final boolean indent) throws Exception {
        // A transformer made without a stylesheet copies the DOM unchanged; only the indent
        // setting differs between the two outputs.
        final Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        final StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static DocumentBuilderFactory factory() throws Exception {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
        // With this feature set, parse throws on any DOCTYPE, even a well-formed one.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        return dbf;
    }

    /** The text of a CDATA or text node (its content); "" for null or another kind of node. */
    public static String getCDataText(final org.w3c.dom.Node node) {
        // CharacterData also covers comment nodes, whose text is returned too; a null node fails
        // the instanceof test and gives the empty string.
        return node instanceof org.w3c.dom.CharacterData data ? data.getData() : "";
    }
}
