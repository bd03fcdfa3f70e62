package com.welrorel.cfdicore.txt;

import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.bd.catalogos.c_TipoRelacion;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Documento TXT en memoria: comprobante o cancelación, etiquetas y el último resultado de lectura o validación.
 * Lee y escribe el formato de líneas {@code ETIQUETA|campo=valor|...} descrito en el README ("Formato TXT").
 */
public class TXT {

    private static final Logger logger = Logger.getLogger(TXT.class);

    private Comprobante comprobante;
    private Cancelacion cancelacion;
    private List<DatosAdicionales> etiquetas = new ArrayList<>();
    private Respuesta respuesta;
    private final boolean corregir;
    private final boolean deArchivo;

    /**
     * TXT vacío que un programa llena y escribe.
     *
     * @param corregir si {@link #validar()} completa antes de revisar lo que puede deducir (ver validar)
     */
    public TXT(boolean corregir) {
        this.corregir = corregir;
        this.deArchivo = false;
        respuesta = exito();
    }

    /**
     * Lee un TXT. Un contenido mal formado no lanza excepción: queda en {@link #getRespuesta()} con un mensaje por
     * línea errónea (o uno solo si no está en UTF-8). Lanza IOException sólo si el archivo no se puede leer.
     */
    public TXT(File file, boolean corregir) throws IOException {
        this.corregir = corregir;
        this.deArchivo = true;
        List<String> errores = new ArrayList<>();
        try {
            String texto = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath())))
                    .toString();
            new LectorTxt(this).leer(Arrays.asList(texto.split("\r?\n|\r", -1)), errores);
        } catch (CharacterCodingException e) {
            errores.add("El archivo no está codificado en UTF-8.");
        }
        if (errores.isEmpty() && comprobante == null && cancelacion == null) {
            errores.add("El archivo no contiene un comprobante (DL/COMP) ni una cancelación (CANC).");
        }
        if (errores.isEmpty()) {
            respuesta = exito();
        } else {
            respuesta = new Respuesta();
            respuesta.setErrorGeneral("El archivo " + file.getName() + " no tiene el formato TXT correcto.");
            respuesta.setErroresDetallados(errores);
            logger.warn(respuesta.toString());
        }
    }

    private static Respuesta exito() {
        Respuesta r = new Respuesta();
        r.setExito(true);
        return r;
    }

    /** Escribe (o sobrescribe) el TXT en la ruta dada, en UTF-8 con fin de línea "\n". */
    public void escribirTXT(String ruta) throws IOException {
        Files.writeString(new File(ruta).toPath(), String.join("\n", EscritorTxt.lineas(this)) + "\n",
                StandardCharsets.UTF_8);
    }

    /**
     * Valida el documento, guarda el resultado (lo devuelve también {@link #getRespuesta()}) y nunca lanza. Con
     * {@code corregir} completa antes lo deducible: fecha de emisión (ahora), moneda (MXN), base de los traslados del
     * comprobante (suma de las bases de los conceptos con el mismo impuesto y tasa), tasas a 6 decimales, Exento sin
     * tasa ni importe y RFC del receptor en mayúsculas. Un TXT leído de archivo (el que se timbrará) debe traer además
     * el código postal y el régimen fiscal del receptor; uno armado en memoria por una herramienta puede no traerlos.
     */
    public Respuesta validar() {
        List<String> errores;
        try {
            if (corregir) {
                ValidadorTxt.corregir(this);
            }
            errores = ValidadorTxt.validar(this, deArchivo);
        } catch (RuntimeException e) {
            logger.error("Error al validar el TXT.", e);
            errores = new ArrayList<>();
            errores.add("Error inesperado al validar el TXT: " + e);
        }
        if (errores.isEmpty()) {
            respuesta = exito();
        } else {
            respuesta = new Respuesta();
            respuesta.setErrorGeneral("El TXT no pasó las validaciones.");
            respuesta.setErroresDetallados(errores);
        }
        return respuesta;
    }

    /** Resultado de la lectura o de la última validación; nunca null. */
    public Respuesta getRespuesta() {
        return respuesta;
    }

    public Comprobante getComprobante() {
        return comprobante;
    }

    public void setComprobante(Comprobante comprobante) {
        this.comprobante = comprobante;
    }

    /** La cancelación, o null si el TXT no es de cancelación. */
    public Cancelacion getCancelacion() {
        return cancelacion;
    }

    public void setCancelacion(Cancelacion cancelacion) {
        this.cancelacion = cancelacion;
    }

    /** Nunca null: lista vacía cuando no hay etiquetas; en el orden del archivo. */
    public List<DatosAdicionales> getEtiquetas() {
        return etiquetas;
    }

    public void setEtiquetas(List<DatosAdicionales> etiquetas) {
        this.etiquetas = etiquetas == null ? new ArrayList<>() : etiquetas;
    }

    public void addEtiquetas(DatosAdicionales etiqueta) {
        etiquetas.add(etiqueta);
    }

    // ---------- claves de catálogo ----------

    static String clave(Object c) {
        if (c == null) return null;
        if (c instanceof c_TipoDeComprobante) return ((c_TipoDeComprobante) c).getC_TipoDeComprobante();
        if (c instanceof c_FormaPago) return ((c_FormaPago) c).getC_FormaPago();
        if (c instanceof c_MetodoPago) return ((c_MetodoPago) c).getC_MetodoPago();
        if (c instanceof c_Moneda) return ((c_Moneda) c).getC_Moneda();
        if (c instanceof c_RegimenFiscal) return ((c_RegimenFiscal) c).getC_RegimenFiscal();
        if (c instanceof c_UsoCFDI) return ((c_UsoCFDI) c).getC_UsoCFDI();
        if (c instanceof c_TipoRelacion) return ((c_TipoRelacion) c).getC_TipoRelacion();
        if (c instanceof c_ClaveProdServ) return ((c_ClaveProdServ) c).getC_ClaveProdServ();
        if (c instanceof c_ClaveUnidad) return ((c_ClaveUnidad) c).getC_ClaveUnidad();
        if (c instanceof c_ObjetoImp) return ((c_ObjetoImp) c).getC_ObjetoImp();
        return ((c_Impuesto) c).getC_Impuesto();
    }
}
