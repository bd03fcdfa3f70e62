package com.welrorel.cfdicorasa.herramientas.reprocesarerrores;

import com.welrorel.cfdicore.txt.StaticTxt;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.Receptor;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Una fila de la tabla de Reprocesar errores: un TXT de una carpeta de errores con su serie-folio, fecha de emisión,
 * cliente (nombre del receptor, o su RFC si no trae nombre), total y tipo de comprobante, leídos del propio TXT.
 * Si el TXT no arma un comprobante (mal formado, o de cancelación), la serie-folio se toma con {@link StaticTxt} y
 * los demás datos quedan vacíos.
 */
public class TablaReprocesarErrores {

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StringProperty folio = new SimpleStringProperty();
    private final StringProperty fecha = new SimpleStringProperty();
    private final StringProperty cliente = new SimpleStringProperty();
    private final StringProperty file = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();
    private String claveComprobante;

    /**
     * Lee el TXT. Lanza IOException si el archivo no se puede leer o no trae serie-folio (sin ella no se sabe a qué
     * sucursal pertenece).
     */
    public TablaReprocesarErrores(File archivo) throws IOException {
        file.set(archivo.getAbsolutePath());
        TXT txt = new TXT(archivo, false);
        Comprobante comp = txt.getComprobante();
        String serieFolio = null;
        if (comp != null) {
            if (comp.getDatosLocales() != null) {
                serieFolio = comp.getDatosLocales().getSerieFolio();
            }
            if (comp.getFechaEmision() != null) {
                fecha.set(comp.getFechaEmision().format(FECHA));
            }
            Receptor rec = comp.getReceptor();
            if (rec != null) {
                cliente.set(rec.getNombre() != null ? rec.getNombre() : rec.getRfc());
            }
            total.set(comp.getTotal());
            if (comp.getClaveCfdi() != null) {
                claveComprobante = comp.getClaveCfdi().getC_TipoDeComprobante();
            }
        }
        if (serieFolio == null) {
            serieFolio = new StaticTxt(archivo).getSerieFolio();
        }
        if (serieFolio == null || serieFolio.trim().isEmpty()) {
            throw new IOException("El archivo " + archivo.getName() + " no trae la serie-folio.");
        }
        folio.set(serieFolio);
    }

    /** Ruta completa del TXT. */
    public String getFile() {
        return file.get();
    }

    public String getFolio() {
        return folio.get();
    }

    /** Clave de c_TipoDeComprobante (I, E, T, N, P) del TXT, o null si no la trae. */
    public String getClaveComprobante() {
        return claveComprobante;
    }

    /** El tipo de documento: la misma clave de c_TipoDeComprobante ("P" abre el complemento de pagos). */
    public String getTipoDocumento() {
        return claveComprobante;
    }

    public StringProperty folioProperty() {
        return folio;
    }

    public StringProperty fechaProperty() {
        return fecha;
    }

    public StringProperty clienteProperty() {
        return cliente;
    }

    public StringProperty fileProperty() {
        return file;
    }

    public ObjectProperty<BigDecimal> totalProperty() {
        return total;
    }
}
