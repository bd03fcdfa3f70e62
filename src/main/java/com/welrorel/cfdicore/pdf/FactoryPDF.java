package com.welrorel.cfdicore.pdf;

import java.io.File;


import com.welrorel.cfdicore.pdf.facturas.v40.PDF40;

/** Elige la clase de PDF según la versión (atributo Version) del CFDI. */
public class FactoryPDF {

    private FactoryPDF() {
    }

    public static PDF createPdfClass(File xml, File pdf) throws Exception {
        String version = PDF40.leerXML(xml).getDocumentElement().getAttribute("Version");
        if ("4.0".equals(version)) {
            return new PDF40(pdf);
        }
        throw new IllegalArgumentException("No hay representación impresa para la versión de CFDI \"" + version + "\" de " + xml.getName() + ".");
    }
}
