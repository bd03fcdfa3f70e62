package com.welrorel.cfdicore.pdf;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.printing.PDFPageable;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

/**
 * Representación impresa (PDF) de un comprobante, en el archivo dado al constructor: la genera desde el XML de
 * impresión (cada versión de CFDI a su manera), le estampa una imagen (p. ej. "cancelado") y la imprime.
 */
public abstract class PDF {

    private static final Logger logger = Logger.getLogger(PDF.class);

    /** El archivo PDF. */
    protected final File pdf;

    protected PDF(File pdf) {
        this.pdf = pdf;
    }

    /** Llena la plantilla JasperReports compilada con el XML de impresión y escribe el PDF; ce y cs pueden ser null. */
    public abstract void generar(File xmlPrint, File plantilla, ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) throws Exception;

    /** Estampa la imagen, centrada y semitransparente, en cada página del PDF ya existente. */
    public void agregarImagen(URL imagen) throws Exception {
        if (imagen == null) {
            throw new IllegalArgumentException("No se encontró la imagen a estampar en " + pdf);
        }
        byte[] bytes;
        try (InputStream in = imagen.openStream()) {
            bytes = IOUtils.toByteArray(in);
        }
        try (PDDocument doc = PDDocument.load(Files.readAllBytes(pdf.toPath()))) {
            PDImageXObject img = PDImageXObject.createFromByteArray(doc, bytes, imagen.getFile());
            PDExtendedGraphicsState transparencia = new PDExtendedGraphicsState();
            transparencia.setNonStrokingAlphaConstant(0.5f);
            for (PDPage pagina : doc.getPages()) {
                PDRectangle caja = pagina.getMediaBox();
                float escala = Math.min(1f, caja.getWidth() * 0.8f / img.getWidth());
                float ancho = img.getWidth() * escala, alto = img.getHeight() * escala;
                try (PDPageContentStream cs = new PDPageContentStream(doc, pagina, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    cs.setGraphicsStateParameters(transparencia);
                    cs.drawImage(img, caja.getLowerLeftX() + (caja.getWidth() - ancho) / 2,
                            caja.getLowerLeftY() + (caja.getHeight() - alto) / 2, ancho, alto);
                }
            }
            doc.save(pdf);
        }
        logger.info("Imagen agregada al PDF " + pdf);
    }

    /** Imprime el PDF en la impresora (javax.print) con ese nombre; falla si no existe. */
    public void Imprimir(String impresora, int copias) throws Exception {
        PrintService servicio = null;
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (impresora != null && ps.getName().equalsIgnoreCase(impresora.trim())) {
                servicio = ps;
                break;
            }
        }
        if (servicio == null) {
            throw new PrinterException("No existe la impresora \"" + impresora + "\"; no se imprimió " + pdf.getName() + ".");
        }
        try (PDDocument doc = PDDocument.load(pdf)) {
            PrinterJob trabajo = PrinterJob.getPrinterJob();
            trabajo.setPrintService(servicio);
            trabajo.setJobName(pdf.getName());
            trabajo.setPageable(new PDFPageable(doc));
            trabajo.setCopies(Math.max(1, copias));
            trabajo.print();
        }
        logger.info(copias + " copia(s) de " + pdf + " enviadas a " + impresora);
    }
}
