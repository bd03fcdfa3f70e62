/*
 * Stamps or cancels one TXT document. The constructor finds the branch configuration from the
 * series and the company from that branch, then parses the TXT. If parsing succeeds it also
 * creates `Pacs` and `Procesos` and reports progress to the log and the tray. `procesar` then
 * validates the TXT and takes one of two paths. The stamping path checks for an earlier run,
 * stamps through the PAC, writes the XML, makes and prints the PDFs, prepares the email and saves
 * client and document. The cancellation path cancels through the PAC and records the result. Both
 * paths then move the file, call `threadsTerminados` and return a `MainTable` row; `Procesos`
 * keeps the step log that becomes the response's detailed errors.
 */
package com.welrorel.cfdicorasa.cfdi;

import com.welrorel.cfdicorasa.CfdiCorasaProperties;
import com.welrorel.cfdicorasa.MainTable;
import com.welrorel.cfdicorasa.SysTray;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pacs.Pacs;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.xml.CFDiXML;

import java.awt.TrayIcon;
import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FacturaPAC {
    private Pacs pacs;
    private Procesos procesos;

    private final File file;
    private final TXT txt;
    private final ConfiguracionEmpresaCFDi ce;
    private final ConfiguracionSucursalCFDi cs;
    private final String serie;
    private final String folio;

    /**
     * Timbra un TXT
     *
     * @param file  El archivo txt que será timbrado
     * @param serie Serie del TXT
     * @param folio Folio del TXT
     */
    public FacturaPAC(File file, String serie, String folio) throws Exception {
        this.file = file;
        this.serie = serie;
        this.folio = folio;

        // The branch is looked up by series, so the series alone decides both the branch and,
        // through it, the company.
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();

        this.cs = c.getSucursal(serie);
        // If `getSucursal` returns null, `cs.getId_Empresa()` throws `NullPointerException` out of
        // the constructor.
        this.ce = c.getEmpresaId(cs.getId_Empresa());

        // Blocks the calling thread for one second before the TXT is read; an interrupt ends
        // construction with `InterruptedException`.
        Thread.sleep(1000);
        this.txt = new TXT(file, this.ce.isCorregirTXT());
        if (this.txt.getRespuesta().isExito()) {
            // `pacs` is set only when parsing succeeded; `procesar` reaches it only on paths that
            // need that same success.
            this.pacs = Pacs.getInstance(this.ce, this.cs);
            this.procesos = new Procesos(this.ce, this.cs, serie, folio);
            procesos.addRegistro("Leyendo archivo TXT.");
            // Each step goes to the `Procesos` log and to the tray. The no-argument
            // `getInstance()` means the tray must already exist, or this throws
            // `NullPointerException`.
            SysTray.getInstance().mostrarMensaje(file.getName(), "Leyendo archivo TXT.", TrayIcon.MessageType.INFO,
                    this.ce.isGlobosInformativos());
            procesos.addRegistro("Leyendo configuración para el proceso.");
            SysTray.getInstance()
                    .mostrarMensaje(file.getName(), "Leyendo configuración para el proceso.", TrayIcon.MessageType.INFO,
                            this.ce.isGlobosInformativos());
            procesos.addRegistro("Estableciendo comunicación con el PAC.");
            SysTray.getInstance()
                    .mostrarMensaje(file.getName(), "Estableciendo comunicación con el PAC.", TrayIcon.MessageType.INFO,
                            this.ce.isGlobosInformativos());
        } else {
            // These assignments reassign the parameters, not the fields. `Procesos` gets an empty
            // series and folio, while `this.serie` and `this.folio` keep the values passed in for
            // the result row.
            serie = "";
            folio = "";
            this.procesos = new Procesos(this.ce, this.cs, serie, folio);
            procesos.addRegistro("Leyendo archivo TXT.");
        }
    }

    /**
     * Proceso de generación del archivo y emisión del mismo
     */
    public MainTable procesar(CfdiCorasaProperties properties) {
        // Each of these stays null unless its step runs; at the end `xmlFile`, `pdfO` and
        // `correos` fill the row. `sb` collects text from the stamping call and is handed to
        // `moviendoProcesados`.
        CFDiXML cfdi = null;
        File xmlFile = null;
        File pdfO = null, pdfC = null, pdfE = null;
        StringBuilder sb = new StringBuilder();
        Respuesta resp = new Respuesta();
        Clientes cl = null;
        String correos = null;

        // The receipt type code from the parsed TXT, or "SINTIPO" when the comprobante, its
        // claveCfdi or the type is missing.
        String type = (this.txt != null && this.txt.getComprobante() != null
                && this.txt.getComprobante().getClaveCfdi() != null ?
                this.txt.getComprobante().getClaveCfdi().getC_TipoDeComprobante() : "SINTIPO");

        // Because of `&&`, `validacionTXT` runs only when parsing succeeded.
        if (this.txt.getRespuesta().isExito() && this.procesos.validacionTXT(file, this.txt)) {
            // - Continuar en los procesos de facturación, validado más adelante
            // Validar si la factura ya se procesó en cuyo caso debe moverse la misma a timbrados y
            // quedar registro del error en éste caso, es decir, si existe el CFDi o un proceso de cancelación
            // Este código se ejecuta si el documento NO es de cancelación
            if (this.txt.getCancelacion() == null) {
                // Inside this branch `getCancelacion()` is null, so this flag is always false.
                boolean cancelacion = this.txt.getCancelacion() != null;
                String xmlTimbrado;
                // A false result is taken to mean the document was already stamped. The response
                // fails, and the TXT's detailed errors are copied into the log.
                if (!procesos.procesadoAnteriormente(this.file, cancelacion, type)) {
                    resp.setExito(false);
                    resp.setErrorGeneral("El documento ha sido timbrado anteriormente");
                    this.txt.getRespuesta().getErroresDetallados().forEach(ed -> procesos.addRegistro(ed));
                } else {
                    Object paraTimbrado;
                    // For a "PROD" PAC (any case), or a service name containing "tim" in lower
                    // case such as "Timbrado", a local XML built from the TXT is sent. Otherwise
                    // the TXT object itself is sent.
                    if (cs.getPAC().equalsIgnoreCase("PROD") || cs.getServicio().toLowerCase().contains("tim")) {
                        //generando XML temporal
                        paraTimbrado = procesos.crearXmlLocal(this.txt);
                    } else {
                        //enviando obj TXT
                        paraTimbrado = this.txt;
                    }
                    // A null result means nothing was stamped; `sb` receives the text this step
                    // produces.
                    xmlTimbrado = procesos.procesoTimbrado(properties, paraTimbrado, pacs, 1, sb);
                    if (xmlTimbrado != null) {
                        // Success is set as soon as a stamped XML exists. Later failures only
                        // change the message to "Timbrado con errores", so the file is still moved
                        // as a success and no error report is sent.
                        resp.setExito(true);
                        resp.setErrorGeneral("Timbrado correctamente");
                        // The last argument is false here and true on the cancellation path.
                        xmlFile = procesos.generacionCfdiLimpio(xmlTimbrado, type, false);
                        if (xmlFile != null) {
                            cfdi = procesos.construirCFDiXML(xmlFile);
                        } else {
                            resp.setErrorGeneral("Timbrado con errores");
                        }
                        // Without a parsed `CFDiXML`, whether `xmlFile` was null or the build
                        // failed, all printing, email and database steps are skipped.
                        if (cfdi != null) {
                            boolean cred = false;
                            procesos.agregandoEtiquetasXml(cfdi, this.txt);
                            File xmlPrintFile = procesos.generandoXmlPrint(cfdi, type);
                            // The print XML is the source for all three PDFs. When it is null, the
                            // stamped XML is backed up instead and no PDF is made, but email and
                            // database steps still run.
                            if (xmlPrintFile != null) {
                                procesos.respaldarDocumento(xmlPrintFile);
                                cred = procesos.definiendoCredito(this.txt);
                                // Takes the printer named in the TXT's local data, or null when
                                // that data is missing.
                                String txtImp = (this.txt.getComprobante() != null
                                        && this.txt.getComprobante().getDatosLocales() != null ?
                                        this.txt.getComprobante().getDatosLocales().getImpresora() : null);
                                // Each PDF (original, copy, email) is made only when the branch
                                // has a non-blank template path for this type and that file
                                // exists. A missing template skips that PDF without marking an
                                // error.
                                if (!StringUtils.isBlank(cs.getTxtPlantillaO(type)) && new File(cs.getTxtPlantillaO(type)).exists()) {
                                    pdfO = procesos.generandoPdfOriginal(xmlPrintFile, type, false);
                                    if (pdfO != null) {
                                        String impresoraO = procesos.configurandoImpresoraOriginal(txtImp);
                                        // A null printer means the PDF was made but not printed,
                                        // and this is not counted as an error.
                                        if (impresoraO != null) {
                                            procesos.imprimiendoOriginales(pdfO, impresoraO, cred, type);
                                        }
                                    } else {
                                        resp.setErrorGeneral("Timbrado con errores");
                                    }
                                }
                                if (!StringUtils.isBlank(cs.getTxtPlantillaC(type)) && new File(cs.getTxtPlantillaC(type)).exists()) {
                                    pdfC = procesos.generandoPdfCopia(xmlPrintFile, type, false);
                                    if (pdfC != null) {
                                        String impresoraC = procesos.configurandoImpresoraCopia(txtImp);
                                        if (impresoraC != null) {
                                            procesos.imprimiendoCopias(pdfC, impresoraC, cred, type);
                                        }
                                    } else {
                                        resp.setErrorGeneral("Timbrado con errores");
                                    }
                                }
                                if (!StringUtils.isBlank(cs.getTxtPlantillaE(type)) && new File(cs.getTxtPlantillaE(type)).exists()) {
                                    pdfE = procesos.generandoPdfEmail(xmlPrintFile, type, false);
                                    if (pdfE != null) {
                                        // The email PDF takes its printer from the same
                                        // copy-printer setting as the copies.
                                        String impresoraE = procesos.configurandoImpresoraCopia(txtImp);
                                        if (impresoraE != null) {
                                            procesos.imprimiendoEmail(pdfE, impresoraE, cred, type);
                                        }
                                    } else {
                                        resp.setErrorGeneral("Timbrado con errores");
                                    }
                                }
                            } else {
                                resp.setErrorGeneral("Timbrado con errores");
                                procesos.respaldarDocumento(xmlFile);
                            }
                            // Built from whichever PDFs exist; any missing PDF is passed as null.
                            correos = procesos.configurandoCorreos(this.txt, xmlFile, cfdi, pdfO, pdfC, pdfE, cred, false);
                            //Guarda el cliente en la BD si no está registrado
                            cl = procesos.guardandoCliente(cfdi, this.txt);
                            // The steps chain: the document is saved under the client's id, and
                            // the print XML is saved against that document. A null at any step
                            // marks errors and skips the steps after it.
                            if (cl != null) {
                                //Guarda el documento en la BD
                                Documentos doc = procesos.guardandoDocumento(cl.getId_Cliente(), cfdi);
                                //Guarda el XML de impresión del documento
                                if (doc != null) {
                                    procesos.guardandoXmlPrint(doc, cfdi);
                                } else {
                                    resp.setErrorGeneral("Timbrado con errores");
                                }
                            } else {
                                resp.setErrorGeneral("Timbrado con errores");
                            }
                        } else {
                            resp.setErrorGeneral("Timbrado con errores");
                        }
                    } else {
                        resp.setExito(false);
                        resp.setErrorGeneral("Comprobante no timbrado");
                    }
                }
            } else {
                // Este código se ejecuta si el documento es de cancelación:
                // Se valida si existe el CFDi del cual se está pidiendo su
                // cancelación y si ya está cancelado se realiza el proceso
                // de generación de movimiento en BD, generación de PDF's,
                // generación de correos, etc.
                Documentos documentos = procesos.getDocumentoCancelacion();
                if (documentos != null) {
                    // cl is still null here; the cancellation takes the client id from the document.
                    String acuse = procesos.procesoCancelacion(pacs, this.txt.getCancelacion(), documentos, cl);
                    // A null acuse means the PAC did not cancel, and the response fails.
                    if (acuse != null) {
                        xmlFile = procesos.generacionCfdiLimpio(acuse, type, true);
                        if (xmlFile != null) {
                            resp.setExito(true);
                            resp.setErrorGeneral("Cancelado correctamente");
                            procesos.respaldarDocumento(xmlFile);
                            // Cancellation PDFs get no print XML and the cancel flag set to true.
                            // Each missing PDF marks errors but does not stop the steps that
                            // follow.
                            pdfO = procesos.generandoPdfOriginal(null, type, true);
                            if (pdfO == null) {
                                resp.setErrorGeneral("Cancelado con errores");
                            }
                            pdfC = procesos.generandoPdfCopia(null, type, true);
                            if (pdfC == null) {
                                resp.setErrorGeneral("Cancelado con errores");
                            }
                            pdfE = procesos.generandoPdfEmail(null, type, true);
                            if (pdfE == null) {
                                resp.setErrorGeneral("Cancelado con errores");
                            }
                            correos = procesos.configurandoCorreos(this.txt, xmlFile, null, pdfO, pdfC, pdfE, false, true);
                            boolean ex = procesos.cancelandoDocumento(documentos);
                            // false: the PAC cancelled it, but the database still holds it as active.
                            if (!ex) {
                                resp.setErrorGeneral("Cancelado con errores");
                            }
                            // The acuse is stored even when `cancelandoDocumento` returned false.
                            procesos.guardandoAcuseCancelacion(documentos, acuse);
                        } else {
                            resp.setErrorGeneral("Cancelado con errores");
                        }
                    } else {
                        resp.setExito(false);
                        resp.setErrorGeneral("Comprobante no cancelado");
                    }
                } else {
                    resp.setExito(false);
                    resp.setErrorGeneral("Documento para la cacncelación no encontrado");
                }
            }
        } else {
            resp.setExito(false);
            // This branch also covers TXT files that failed to parse, since the constructor
            // created `Procesos` for them too.
            resp.setErrorGeneral("El TXT no pasó la validación");
            this.txt.getRespuesta().getErroresDetallados().forEach(ed -> procesos.addRegistro(ed));
        }
        // Only `moviendoProcesados` gets "I" in place of "SINTIPO"; earlier calls in this method
        // already received "SINTIPO".
        if (type.equalsIgnoreCase("SINTIPO")) {
            type = "I";
        }
        // The full step log kept by `Procesos` replaces whatever detailed errors `resp` had.
        resp.setErroresDetallados(procesos.getRegistro());
        procesos.moviendoProcesados(this.file, type, resp.isExito(), sb.toString());
        procesos.threadsTerminados();
        // Only failed responses are reported here. A result with errors but `isExito` true, such
        // as "Timbrado con errores", is not sent.
        if (!resp.isExito()) {
            procesos.enviarErrorAlProcesar(resp);
        }
        MainTable tabla = new MainTable();
        tabla.setEmpresa(this.ce.getRfc());
        tabla.setSucursal(this.cs.getNombre());
        // Uses the fields, so the original series and folio appear even when the constructor
        // blanked them for `Procesos`; for example "A" and "123" show as "A123".
        tabla.setFolio(this.serie + this.folio);
        if (xmlFile != null) {
            // Only file names go into the row, never full paths.
            tabla.setXml(xmlFile.getName());
        }
        if (pdfO != null) {
            tabla.setPdf(pdfO.getName());
        }
        tabla.setEmail(correos);
        tabla.setMensaje(resp.getErrorGeneral());
        tabla.setRespuesta(resp);
        return tabla;
    }
}
