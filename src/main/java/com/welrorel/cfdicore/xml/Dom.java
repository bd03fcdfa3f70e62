/*
 * Wraps the JDK parser and transformer for the xml package. Each new or parsed document comes from
 * a namespace-aware factory created fresh on every call, and texto serializes a whole document to
 * a string.
 */
package com.welrorel.cfdicore.xml;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Lectura y escritura de documentos DOM con espacios de nombres (JDK). */
final class Dom {

    private Dom() {
    }

    static Document nuevo() throws Exception {
        return fabrica().newDocumentBuilder().newDocument();
    }

    static Document leer(InputStream in) throws Exception {
        return fabrica().newDocumentBuilder().parse(in);
    }

    static Document leer(InputSource in) throws Exception {
        return fabrica().newDocumentBuilder().parse(in);
    }

    /** El documento como texto, con declaración XML en UTF-8. */
    static String texto(Document doc) throws Exception {
        // This changes the standalone flag of the caller's document itself, before serialization.
        doc.setXmlStandalone(true);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // The declaration names UTF-8, but the result is a Java string, so a caller writing bytes
        // must encode them as UTF-8 for the declaration to hold.
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    private static DocumentBuilderFactory fabrica() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without this, prefixed elements read from a file would carry no namespace URI.
        f.setNamespaceAware(true);
        return f;
    }
}
