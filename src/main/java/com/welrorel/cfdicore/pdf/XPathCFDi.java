package com.welrorel.cfdicore.pdf;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuter;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluador XPath de JasperReports hecho con el javax.xml.xpath del JDK (JasperReports usa Jaxen por omisión, que
 * no está en el proyecto). Entiende los prefijos cfdi, tfd y pago20 y los declarados en el documento, así las plantillas
 * consultan el XML de impresión con expresiones como /cfdi:Comprobante/cfdi:Conceptos/cfdi:Concepto.
 */
public class XPathCFDi implements JRXPathExecuterFactory, JRXPathExecuter {

    @Override
    public JRXPathExecuter getXPathExecuter() {
        return new XPathCFDi();
    }

    private Object evaluar(Node contexto, String expresion, QName tipo) throws JRException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new Prefijos(contexto));
        try {
            return xpath.evaluate(expresion, contexto, tipo);
        } catch (XPathExpressionException e) {
            throw new JRException("Expresión XPath inválida: " + expresion, e);
        }
    }

    @Override
    public NodeList selectNodeList(Node contexto, String expresion) throws JRException {
        return (NodeList) evaluar(contexto, expresion, XPathConstants.NODESET);
    }

    @Override
    public Object selectObject(Node contexto, String expresion) throws JRException {
        NodeList nodos = selectNodeList(contexto, expresion);
        return nodos.getLength() == 0 ? null : nodos.item(0);
    }

    /** Prefijos del CFDI, del timbre y de Pagos 2.0, y los declarados en el documento del nodo. */
    private static final class Prefijos implements NamespaceContext {
        private final Node nodo;

        Prefijos(Node nodo) {
            this.nodo = nodo;
        }

        @Override
        public String getNamespaceURI(String prefijo) {
            if ("cfdi".equals(prefijo)) return "http://www.sat.gob.mx/cfd/4";
            if ("tfd".equals(prefijo)) return "http://www.sat.gob.mx/TimbreFiscalDigital";
            if ("pago20".equals(prefijo)) return "http://www.sat.gob.mx/Pagos20";
            Document doc = nodo instanceof Document ? (Document) nodo : nodo.getOwnerDocument();
            String uri = doc == null || doc.getDocumentElement() == null ? null
                    : doc.getDocumentElement().lookupNamespaceURI(prefijo);
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        @Override
        public String getPrefix(String uri) {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String uri) {
            return null;
        }
    }
}
