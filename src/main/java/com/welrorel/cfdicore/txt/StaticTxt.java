package com.welrorel.cfdicore.txt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Lector ligero de un TXT: obtiene la serie-folio del primer registro DL o CANC sin armar el documento.
 */
public class StaticTxt {

    private String serieFolio;

    /** Lee las líneas hasta el primer registro DL o CANC; lanza IOException sólo si el archivo no se puede leer. */
    public StaticTxt(File file) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String s;
            while ((s = br.readLine()) != null) {
                s = s.replace("\uFEFF", "").trim();
                if (s.startsWith("DL|") || s.startsWith("CANC|")) {
                    try {
                        serieFolio = LineaTxt.leer(s).texto("serieFolio");
                    } catch (IllegalArgumentException e) {
                        serieFolio = null;
                    }
                    break;
                }
            }
        }
    }

    /** La serie-folio (p. ej. "A15"), o null si el archivo no la trae. */
    public String getSerieFolio() {
        return serieFolio;
    }
}
