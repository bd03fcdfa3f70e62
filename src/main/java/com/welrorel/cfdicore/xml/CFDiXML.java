package com.welrorel.cfdicore.xml;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.CFDi;
import com.welrorel.cfdicore.xml.addendas.AddendaCFDi;

/**
 * Un CFDI (4.0 o 3.x) leído de un archivo o de su texto, con su vista {@link CFDi}; permite agregarle la addenda de
 * etiquetas y escribir así el "XML de impresión".
 */
public class CFDiXML {

    private static final Logger logger = Logger.getLogger(CFDiXML.class);

    private final File file;
    private final Document doc;
    private final CFDi cfdi;

    /** Lee el CFDI de un archivo. */
    public CFDiXML(File file) throws Exception {
        this.file = file;
        this.doc = Dom.leer(new InputSource(file.toURI().toString()));
        this.cfdi = comprobante();
    }

    /** Lee el CFDI de su texto XML (no de una ruta). */
    public CFDiXML(String xml) throws Exception {
        this.file = null;
        this.doc = Dom.leer(new InputSource(new StringReader(xml)));
        this.cfdi = comprobante();
    }

    private CFDi comprobante() throws Exception {
        Element raiz = doc.getDocumentElement();
        if (!Nodos.nombre(raiz).equals("Comprobante")) {
            throw new Exception("El XML no es un CFDI: su raíz es " + raiz.getNodeName());
        }
        return new CFDi(raiz);
    }

    /** La vista del comprobante; refleja las etiquetas agregadas con {@link #setEtiquetas}. */
    public CFDi getXml() {
        return cfdi;
    }

    /** El archivo de origen, o null si se leyó de texto. */
    public File getFile() {
        return file;
    }

    /** Pone las etiquetas como addenda (cfdi:Addenda/EtiquetasPersonalizadas), reemplazando las que hubiera. */
    public void setEtiquetas(AddendaCFDi.EtiquetasPersonalizadas etiquetas) throws Exception {
        Element raiz = doc.getDocumentElement();
        quitarEtiquetas(doc);
        Element addenda = Nodos.hijo(raiz, "Addenda");
        if (addenda == null) {
            String prefijo = raiz.getPrefix();
            addenda = doc.createElementNS(raiz.getNamespaceURI(), (prefijo == null ? "" : prefijo + ":") + "Addenda");
            raiz.appendChild(addenda);
        }
        addenda.appendChild(AddendaCFDi.aElemento(doc, etiquetas));
    }

    /** Escribe el XML (con la addenda de etiquetas si se agregó) en UTF-8. */
    public void escribirXML(File destino) throws Exception {
        Files.write(destino.toPath(), Dom.texto(doc).getBytes(StandardCharsets.UTF_8));
        logger.debug("XML escrito en " + destino);
    }

    /**
     * El texto del XML: con la addenda de etiquetas si {@code conEtiquetas} (el que se guarda en la base de datos),
     * o sin ella.
     */
    public String leerXML(boolean conEtiquetas) throws Exception {
        if (conEtiquetas) return Dom.texto(doc);
        Document copia = (Document) doc.cloneNode(true);
        quitarEtiquetas(copia);
        return Dom.texto(copia);
    }

    /** La cadena original del comprobante (Anexo 20, CFDI 4.0), p. ej. para verificar su Sello. */
    public String getCadenaOriginal() {
        return CadenaOriginal.generar(doc.getDocumentElement());
    }

    private static void quitarEtiquetas(Document d) {
        Element raiz = d.getDocumentElement();
        for (Element addenda : Nodos.hijos(raiz, "Addenda")) {
            Nodos.hijos(addenda, AddendaCFDi.ELEMENTO).forEach(addenda::removeChild);
            if (Nodos.hijos(addenda, AddendaCFDi.ELEMENTO).isEmpty() && addenda.getElementsByTagName("*").getLength() == 0) {
                raiz.removeChild(addenda);
            }
        }
    }
}
