package com.welrorel.cfdicore.xml.abstraccion;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Lectura de nodos DOM de un CFDI de cualquier versión: elementos por nombre local (sin importar el espacio de
 * nombres, p. ej. cfd/3 o cfd/4, pago10 o pago20) y atributos sin distinguir mayúsculas (3.2 usa "version",
 * 3.3/4.0 "Version").
 */
public final class Nodos {

    private Nodos() {
    }

    /** El nombre local de un nodo, sin prefijo. */
    public static String nombre(Node n) {
        String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    /** Los hijos directos con ese nombre local, en orden del documento. */
    public static List<Element> hijos(Element e, String nombre) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombre(n).equals(nombre)) l.add((Element) n);
        }
        return l;
    }

    /** El primer hijo directo con ese nombre local, o null. */
    public static Element hijo(Element e, String nombre) {
        List<Element> l = hijos(e, nombre);
        return l.isEmpty() ? null : l.get(0);
    }

    /** El valor del primer atributo presente entre los nombres dados (sin distinguir mayúsculas), o null. */
    public static String texto(Element e, String... nombres) {
        if (e == null) return null;
        NamedNodeMap m = e.getAttributes();
        for (String nombre : nombres) {
            for (int i = 0; i < m.getLength(); i++) {
                Attr a = (Attr) m.item(i);
                if (nombre(a).equalsIgnoreCase(nombre)) return a.getValue();
            }
        }
        return null;
    }

    /** El atributo como BigDecimal, o null si falta o no es un número. */
    public static BigDecimal decimal(Element e, String... nombres) {
        String s = texto(e, nombres);
        try {
            return s == null || s.isBlank() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** El atributo "aaaa-mm-ddThh:mm:ss" (se ignoran fracciones y zona) como LocalDateTime, o null. */
    public static LocalDateTime fechaHora(Element e, String... nombres) {
        String s = texto(e, nombres);
        try {
            s = s.trim();
            return s.length() >= 19 ? LocalDateTime.parse(s.substring(0, 19)) : LocalDate.parse(s.substring(0, 10)).atStartOfDay();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** El atributo "aaaa-mm-dd" como LocalDate, o null. */
    public static LocalDate fecha(Element e, String... nombres) {
        String s = texto(e, nombres);
        try {
            return LocalDate.parse(s.trim().substring(0, 10));
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
