package com.welrorel.cfdicore.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Acuse de cancelación: los UUID que cancela (elementos UUID o atributos UUID) y su texto completo. */
public class AcuseXML {

    private final String acuse;
    private final Document doc;

    public AcuseXML(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        this.acuse = new String(bytes, StandardCharsets.UTF_8);
        this.doc = Dom.leer(new ByteArrayInputStream(bytes));
    }

    /** Los UUID cancelados, sin repetir, en orden del documento. */
    public String[] getUUIDAcuse() throws Exception {
        Set<String> uuids = new LinkedHashSet<>();
        NodeList nl = doc.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String v = Nodos.nombre(e).equals("UUID") ? e.getTextContent() : Nodos.texto(e, "UUID");
            if (v != null && !v.isBlank()) uuids.add(v.trim());
        }
        return uuids.toArray(new String[0]);
    }

    /** El texto completo del acuse. */
    public String getAcuse() throws Exception {
        return acuse;
    }
}
