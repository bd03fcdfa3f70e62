package com.welrorel.cfdicore.plugins;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import org.apache.log4j.Logger;

/**
 * Carga los {@link CorasaPlugin} de los jars de una carpeta (con un cargador de clases para todos los jars y
 * {@link ServiceLoader}) y guarda los cargados para {@link #getPlugins()}.
 */
public final class CargadorPlugins {

    private static final Logger LOG = Logger.getLogger(CargadorPlugins.class);
    private static volatile CorasaPlugin[] plugins = new CorasaPlugin[0];

    private CargadorPlugins() {
    }

    /**
     * Carga los plugins de los jars de la carpeta, reemplazando los cargados antes. Una carpeta inexistente o sin
     * jars no deja ningún plugin; un plugin que no se puede crear se omite y se registra.
     */
    public static void cargarPlugins(String carpeta) throws IOException {
        File[] jars = new File(carpeta).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".jar"));
        List<CorasaPlugin> cargados = new ArrayList<>();
        if (jars != null && jars.length > 0) {
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }
            ClassLoader cl = new URLClassLoader(urls, CorasaPlugin.class.getClassLoader());
            Iterator<CorasaPlugin> it = ServiceLoader.load(CorasaPlugin.class, cl).iterator();
            while (true) {
                try {
                    if (!it.hasNext()) {
                        break;
                    }
                    cargados.add(it.next());
                } catch (ServiceConfigurationError e) {
                    LOG.error("No se pudo cargar un plugin de " + carpeta, e);
                }
            }
        }
        plugins = cargados.toArray(new CorasaPlugin[0]);
        LOG.info(plugins.length + " plugins cargados de " + carpeta);
    }

    /** Los plugins cargados por la última llamada a {@link #cargarPlugins}; nunca null. */
    public static CorasaPlugin[] getPlugins() {
        return plugins.clone();
    }
}
