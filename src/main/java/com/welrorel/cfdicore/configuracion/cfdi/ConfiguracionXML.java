/*
 * Serializes the configuration tree to XML by reflection and rebuilds it, walking each instance
 * field from the superclass down. escribir wraps the root object in a configuracion element and
 * recurses through escribirObjeto. leer parses the file, and leerObjeto rebuilds each object
 * through its no-argument constructor, finding each field's element by name among the direct
 * children. Field names are the contract between both sides. The reader fills maps and lists in
 * place, so the classes must create those fields themselves.
 */
package com.welrorel.cfdicore.configuracion.cfdi;

import com.welrorel.cfdicore.bd.catalogos.CatalogoSAT;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Pasa la configuración a XML y de vuelta. Cada campo de un objeto es un elemento con el nombre del campo: texto,
 * números y booleanos como su texto; los mapas por clave como elementos {@code <valor clave="...">}; las listas como
 * un elemento por objeto; los catálogos del SAT como atributos con sus campos. Los campos null y los mapas vacíos no se
 * escriben.
 */
final class ConfiguracionXML {

    private ConfiguracionXML() {
    }

    static void escribir(Object raiz, File archivo) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document d = f.newDocumentBuilder().newDocument();
        Element e = d.createElement("configuracion");
        d.appendChild(e);
        escribirObjeto(d, e, raiz);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Sets the indentation to two spaces per nesting level through the xalan output property.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.transform(new DOMSource(d), new StreamResult(archivo));
    }

    /**
     * The root element's tag is not checked; only its children are read as fields of clase.
     */
    static <T> T leer(File archivo, Class<T> clase) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        DocumentBuilder b = f.newDocumentBuilder();
        return leerObjeto(b.parse(archivo).getDocumentElement(), clase);
    }

    private static void escribirObjeto(Document d, Element e, Object o) throws Exception {
        for (Field f : campos(o.getClass())) {
            Object v = f.get(o);
            // Empty maps are left out, but empty lists still produce an empty element, which reads
            // back as no items.
            if (v == null || v instanceof Map && ((Map<?, ?>) v).isEmpty()) {
                continue;
            }
            Element h = d.createElement(f.getName());
            if (v instanceof Map) {
                for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
                    // Null values are skipped. A null key writes a valor without clave, which
                    // leerObjeto turns back into a null key.
                    if (en.getValue() != null) {
                        Element valor = d.createElement("valor");
                        if (en.getKey() != null) {
                            valor.setAttribute("clave", en.getKey().toString());
                        }
                        valor.setTextContent(en.getValue().toString());
                        h.appendChild(valor);
                    }
                }
            } else if (v instanceof List) {
                for (Object item : (List<?>) v) {
                    // The tag is the item's simple class name, but the reader ignores it and
                    // builds each item as the list's declared element type.
                    Element i = d.createElement(item.getClass().getSimpleName());
                    escribirObjeto(d, i, item);
                    h.appendChild(i);
                }
            } else if (v instanceof CatalogoSAT) {
                CatalogoSAT cat = (CatalogoSAT) v;
                // Names and values are paired by index, so both calls must return the same order
                // and length. Null values become absent attributes.
                List<String> nombres = CatalogoSAT.variableNames(cat.getClass());
                List<Object> valores = cat.variableValues(cat);
                for (int i = 0; i < nombres.size(); i++) {
                    if (valores.get(i) != null) {
                        h.setAttribute(nombres.get(i), valores.get(i).toString());
                    }
                }
            } else {
                // Strings, ints and booleans go through toString, matching what convertir parses
                // back.
                h.setTextContent(v.toString());
            }
            e.appendChild(h);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T leerObjeto(Element e, Class<T> clase) throws Exception {
        // setAccessible lets private constructors work, but a class with no no-argument
        // constructor cannot be loaded.
        Constructor<T> k = clase.getDeclaredConstructor();
        k.setAccessible(true);
        T o = k.newInstance();
        for (Field f : campos(clase)) {
            Element h = hijo(e, f.getName());
            // A missing element leaves the field as the constructor made it: an empty map or list,
            // 0, false or null.
            if (h == null) {
                continue;
            }
            Class<?> tipo = f.getType();
            if (Map.class.isAssignableFrom(tipo)) {
                Class<?> tv = argumento(f, 1);
                // Keys are always attribute strings, and when a clave appears twice the last value
                // wins.
                Map<String, Object> m = (Map<String, Object>) f.get(o);
                for (Element valor : hijos(h)) {
                    m.put(valor.hasAttribute("clave") ? valor.getAttribute("clave") : null,
                            convertir(valor.getTextContent(), tv));
                }
            } else if (List.class.isAssignableFrom(tipo)) {
                Class<?> te = argumento(f, 0);
                List<Object> l = (List<Object>) f.get(o);
                for (Element item : hijos(h)) {
                    l.add(leerObjeto(item, te));
                }
            } else if (CatalogoSAT.class.isAssignableFrom(tipo)) {
                // Missing attributes become null entries in valores, which keeps each position
                // aligned with variableNames.
                CatalogoSAT cat = (CatalogoSAT) tipo.getDeclaredConstructor().newInstance();
                List<Object> valores = new ArrayList<>();
                for (String n : CatalogoSAT.variableNames((Class<? extends CatalogoSAT>) tipo)) {
                    valores.add(h.hasAttribute(n) ? h.getAttribute(n) : null);
                }
                cat.setValues(cat, valores);
                f.set(o, cat);
            } else {
                f.set(o, convertir(h.getTextContent(), tipo));
            }
        }
        return o;
    }

    private static Object convertir(String texto, Class<?> tipo) {
        if (tipo == int.class || tipo == Integer.class) {
            // Non-numeric text throws NumberFormatException, which leaves leer, and through
            // getInstance makes ConfiguracionCFDi.cargada return null and fall back to defaults.
            return Integer.valueOf(texto.trim());
        }
        if (tipo == boolean.class || tipo == Boolean.class) {
            return Boolean.valueOf(texto.trim());
        }
        // Any other type gets the raw, untrimmed text, so a field of another type fails at f.set.
        return texto;
    }

    private static Class<?> argumento(Field f, int i) {
        // Works when the type argument is a plain class: for Map<String, Integer>, index 1 gives
        // Integer.class.
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[i];
    }

    private static Element hijo(Element e, String nombre) {
        for (Element h : hijos(e)) {
            // Only direct children match, so a nested object's field with the same name, such as
            // estado inside a sucursal, is not picked up for the outer object.
            if (h.getTagName().equals(nombre)) {
                return h;
            }
        }
        return null;
    }

    private static List<Element> hijos(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Skips the whitespace text nodes that indentation leaves between elements.
            if (n instanceof Element) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /** Los campos de instancia de la clase y sus superclases, de la más general a la más concreta. */
    private static List<Field> campos(Class<?> c) {
        List<Field> l = new ArrayList<>();
        // Superclass fields come first. getDeclaredFields gives no guaranteed order, which does
        // not matter because reading looks fields up by name.
        if (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
            l.addAll(campos(c.getSuperclass()));
        }
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            // Static fields are left out, such as the singleton, logger and file path of
            // ConfiguracionCFDi, and so are transient and synthetic fields.
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                f.setAccessible(true);
                l.add(f);
            }
        }
        return l;
    }
}
