package com.welrorel.cfdicore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import org.apache.log4j.Logger;

/**
 * Direcciones y cuentas de los servicios externos (PAC, licencia, respaldo en la nube, correo de soporte).
 * Cada valor se toma, en este orden, de la propiedad del sistema del mismo nombre, de {@code Sistema/servicios.properties}
 * en la carpeta de trabajo o de {@code /servicios.properties} en el programa.
 */
public final class Servicios {

    private static final Logger LOG = Logger.getLogger(Servicios.class);

    private Servicios() {
    }

    public static String get(String clave) {
        String valor = System.getProperty(clave);
        if (valor != null) {
            return valor;
        }
        Properties p = new Properties();
        try (InputStream in = Servicios.class.getResourceAsStream("/servicios.properties")) {
            if (in != null) {
                p.load(in);
            }
            File local = new File("Sistema", "servicios.properties");
            if (local.exists()) {
                try (InputStream l = new FileInputStream(local)) {
                    p.load(l);
                }
            }
        } catch (IOException e) {
            LOG.error("No se pudo leer la configuración de servicios", e);
        }
        return p.getProperty(clave);
    }
}
