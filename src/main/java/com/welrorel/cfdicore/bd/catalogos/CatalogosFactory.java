package com.welrorel.cfdicore.bd.catalogos;

/**
 * Crea una instancia nueva del catálogo cuyo nombre de clase es el nombre de la hoja del libro del SAT.
 */
public class CatalogosFactory {

    /** Una instancia nueva del catálogo de la hoja, o null cuando la hoja no es un catálogo conocido. */
    public CatalogoSAT getCatalogo(String hoja) throws ReflectiveOperationException {
        if (hoja == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(CatalogoSAT.class.getPackageName() + "." + hoja.trim());
            if (!CatalogoSAT.class.isAssignableFrom(c)) {
                return null;
            }
            return (CatalogoSAT) c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
