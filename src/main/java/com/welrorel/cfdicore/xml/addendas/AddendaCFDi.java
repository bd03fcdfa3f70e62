package com.welrorel.cfdicore.xml.addendas;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/**
 * Addenda de etiquetas personalizadas (datos locales como FolioLocal, claveCliente, telefono...) que se agrega al
 * CFDI timbrado para formar el "XML de impresión".
 */
// Forma XML: <cfdi:Addenda><EtiquetasPersonalizadas><Etiquetas nombre="FolioLocal" valor="A15"/>...</EtiquetasPersonalizadas></cfdi:Addenda> (sin espacio de nombres propio).
public class AddendaCFDi {

    /** Nombre del elemento de la addenda. */
    public static final String ELEMENTO = "EtiquetasPersonalizadas";

    /** La lista de etiquetas de la addenda. */
    public static class EtiquetasPersonalizadas {
        public List<Etiquetas> etiquetas;
    }

    /** Una etiqueta: nombre y valor. */
    public static class Etiquetas {
        public String nombre;
        public String valor;
    }

    /** El elemento EtiquetasPersonalizadas con sus etiquetas, creado en el documento dado. */
    public static Element aElemento(Document doc, EtiquetasPersonalizadas ep) {
        Element raiz = doc.createElementNS(null, ELEMENTO);
        if (ep != null && ep.etiquetas != null) {
            for (Etiquetas et : ep.etiquetas) {
                if (et == null) continue;
                Element e = doc.createElementNS(null, "Etiquetas");
                e.setAttribute("nombre", et.nombre == null ? "" : et.nombre);
                e.setAttribute("valor", et.valor == null ? "" : et.valor);
                raiz.appendChild(e);
            }
        }
        return raiz;
    }

    /** Las etiquetas leídas de un elemento EtiquetasPersonalizadas. */
    public static EtiquetasPersonalizadas deElemento(Element raiz) {
        EtiquetasPersonalizadas ep = new EtiquetasPersonalizadas();
        ep.etiquetas = new ArrayList<>();
        for (Element e : Nodos.hijos(raiz, "Etiquetas")) {
            Etiquetas et = new Etiquetas();
            et.nombre = e.getAttribute("nombre");
            et.valor = e.getAttribute("valor");
            ep.etiquetas.add(et);
        }
        return ep;
    }
}
