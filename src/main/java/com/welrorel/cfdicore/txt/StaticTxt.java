package com.welrorel.cfdicore.txt;

import java.io.File;

/**
 * Lector ligero de un TXT: obtiene la serie-folio de la primera línea sin leer todo el documento.
 */
public class StaticTxt {

    private String serieFolio;

    public StaticTxt(File file) throws Exception {
    }

    public String getSerieFolio() {
        return serieFolio;
    }
}
