package com.welrorel.cfdicore.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Lectura rápida, por XPath, de unos pocos atributos de un CFDI. Sobre un XML que no es CFDI (p. ej. un acuse de
 * cancelación) sus métodos devuelven null sin lanzar excepción.
 */
public class XmlPath {

    private static final String COMPROBANTE = "/*[local-name()='Comprobante']";

    private final Document doc;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlPath(File file) throws Exception {
        this.doc = Dom.leer(new InputSource(file.toURI().toString()));
    }

    public XmlPath(InputStream in) throws Exception {
        this.doc = Dom.leer(in);
    }

    /** cfdi:Comprobante@Version (3.2: @version); null si no es un CFDI. */
    public String getCFDiVersion() {
        return valor(COMPROBANTE + "/@*[local-name()='Version' or local-name()='version']");
    }

    /** cfdi:Comprobante@Serie, o null. */
    public String getSerie() {
        return valor(COMPROBANTE + "/@Serie");
    }

    /** cfdi:Receptor@DomicilioFiscalReceptor, o null. */
    public String getReceptorCP() {
        return valor(COMPROBANTE + "/*[local-name()='Receptor']/@DomicilioFiscalReceptor");
    }

    /** cfdi:Receptor@RegimenFiscalReceptor, o null. */
    public String getReceptorRegimen() {
        return valor(COMPROBANTE + "/*[local-name()='Receptor']/@RegimenFiscalReceptor");
    }

    private String valor(String expresion) {
        try {
            String s = xpath.evaluate(expresion, doc);
            return s == null || s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }
}
