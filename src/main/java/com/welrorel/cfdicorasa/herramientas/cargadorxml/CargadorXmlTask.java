/*
 * Loads CFDi invoice XML files and cancellation acknowledgment (acuse) XML files into the
 * database, either one file or every .xml file in a folder, as a JavaFX background task that
 * returns a Respuesta summary. The constructor validates the chosen path and provider into the
 * shared log, and call() stops at once if that failed; otherwise each file goes to cargar. cargar
 * uses the CFDi version found by XmlPath to tell an acuse from a CFDi, and posts one result row
 * per file to the table on the JavaFX thread. For a CFDi the client, the document, its payments,
 * its payroll and the raw XML are saved in that order, each using ids from the earlier saves; any
 * failure clears the task-wide success flag.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorxml;

import com.welrorel.cfdicore.Conversion;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.AcusesDAO;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.EmpleadosDAO;
import com.welrorel.cfdicore.bd.NominasDAO;
import com.welrorel.cfdicore.bd.PagosDAO;
import com.welrorel.cfdicore.bd.tablas.Acuses;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Empleados;
import com.welrorel.cfdicore.bd.tablas.Nominas;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.xml.AcuseXML;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.XmlPath;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.CFDi;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto.CFDiImpuesto;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.receptor.CFDiReceptor;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.receptor.CFDiReceptorDomicilio;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.CFDiComplementoNomina;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.otrospagos.CFDiComplementoNominaOtrosPagos;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.receptor.CFDiComplementoNominaReceptor;
import com.welrorel.cfdicore.xml.abstraccion.complemento.pagos.CFDiComplementoPagos;
import com.welrorel.cfdicore.xml.abstraccion.complemento.timbrefiscaldigital.CFDiComplementoTimbreFiscalDigital;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The task's value is the shared Respuesta log, which carries only the overall outcome; the
 * step-by-step trail of each file goes into that file's own table row instead.
 */
public class CargadorXmlTask extends Task<Respuesta> {

    private final Logger logger = Logger.getLogger(CargadorXmlController.class);

    /**
     * UI-bound properties that hold both the inputs (path, individual flag, provider, fixed local
     * serie) and the outputs (info label, progress bar, result table). The inputs are read on the
     * task thread, while the outputs are written only inside Platform.runLater.
     */
    private CargadorXmlProperties properties;
    /**
     * Task-wide result. prepara sets it to success, and after that every failing step anywhere
     * only ever sets it to false. One failed file among many is therefore enough to make call()
     * report errors.
     */
    private Respuesta log;

    /**
     * Validation runs here, on the thread that builds the task, so its outcome is already stored
     * in log before call() starts.
     */
    CargadorXmlTask(CargadorXmlProperties properties) {
        this.properties = properties;
        this.log = new Respuesta();
        this.prepara();
    }

    @Override
    protected Respuesta call() {
        // A failed validation is returned as it is, with prepara's general message and details,
        // and no file is read.
        if (!this.log.isExito()) {
            return this.log;
        }

        File file = new File(this.properties.stringRutaXmlProperty().get());
        // In individual mode prepara has already rejected a directory, so the path here names a
        // single existing file.
        if (this.properties.booleanIndividualProperty().get()) {
            this.cargar(file);
        } else {
            // The counter and the progress total are changed inside runLater lambdas, which can't
            // assign to local variables, so mutable holders are used instead.
            AtomicInteger i = new AtomicInteger(0);
            DoubleAdder aux = new DoubleAdder();
            // listFiles returns null when the path cannot be listed, and requireNonNull turns that
            // into a NullPointerException instead of an empty list. Only the XML files are kept, so
            // the count and the progress step cover just the files that are loaded.
            List<File> files = Arrays.stream(Objects.requireNonNull(file.listFiles()))
                    .filter(f -> f.getName().toLowerCase().endsWith(".xml")).collect(Collectors.toList());
            // Una carpeta vacía no tiene avance que repartir. The step is not rounded, so the bar
            // also moves with many files and ends full.
            Double sum = files.isEmpty() ? 0d : 1d / files.size();
            // Files are loaded one after another on the task thread. Cancellation is checked
            // before each file, so the file in progress always finishes and the remaining ones are
            // skipped. For example, with 4 files the step is 0.25, and after the third file the
            // label reads "3 de 4 - name" and the bar shows 0.75.
            files.stream()
                    .forEach(f -> {
                        if (!this.isCancelled()) {
                            this.cargar(f);
                            Platform.runLater(() -> {
                                this.properties.stringInfoLabelProperty().setValue(i.addAndGet(1) + " de " + files.size() + " - " + f.getName());
                                aux.add(sum);
                                this.properties.doubleProgressBarProperty().setValue(aux.doubleValue());
                            });
                        }
                    });
        }

        // The closing general message depends only on log's flag, which any failed file cleared.
        // The per-file details stay in the table rows.
        if (!this.log.isExito()) {
            this.log.setErrorGeneral("Ocurrieron errores al procesar los documentos.");
        } else {
            this.log.setErrorGeneral("Todos los documentos se cargaron de manera correcta.");
        }
        // This hint is appended in both branches, since the table rows carry the details for every
        // outcome.
        this.log.addErrorDetallado("Puede dar doble clic en el registro para más información.");

        return this.log;
    }

    /**
     * The flag is set to success first and each failed check clears it without returning. All
     * problems are therefore collected in one pass: blank or missing path, a mismatch between the
     * individual flag and file versus folder, and a missing provider.
     */
    private void prepara() {
        this.log.setExito(true);

        if (StringUtils.isBlank(this.properties.stringRutaXmlProperty().get())) {
            this.log.setExito(false);
            this.log.addErrorDetallado("Debe seleccionar una ruta válida.");
        } else {
            File aux = new File(this.properties.stringRutaXmlProperty().get());
            if (!aux.exists()) {
                this.log.setExito(false);
                this.log.addErrorDetallado("No podrá continuar hasta haber definido la ruta a examinar.");
            } else if (this.properties.booleanIndividualProperty().get() && aux.isDirectory()) {
                this.log.setExito(false);
                this.log.addErrorDetallado("Ha seleccionado que es un archivo individual, sin embargo seleccionó una carpeta.");
            } else if (!this.properties.booleanIndividualProperty().get() && aux.isFile()) {
                this.log.setExito(false);
                this.log.addErrorDetallado("Ha seleccionado que es una carpeta, sin embargo seleccionó un archivo individual.");
            }
        }

        // The provider check fails when no provider is chosen, or when the chosen value equals
        // "otroPac" ignoring case (for example "OTROPAC") and its free-text field is blank.
        if (StringUtils.isBlank(this.properties.stringPacProperty().get())
                || (StringUtils.isBlank(this.properties.stringOtroPacTxtProperty().get())
                && this.properties.stringPacProperty().get().equalsIgnoreCase("otroPac"))) {
            this.log.setExito(false);
            this.log.addErrorDetallado("No podrá continuar hasta haber definido el campo del proveedor.");
        }

        // The general message is set only on failure. call() returns early in that case, so this
        // text is what the caller sees.
        if (!this.log.isExito()) {
            this.log.setErrorGeneral("Ocurrió un error al validar la información.");
        }
    }

    /**
     * Each file gets its own Respuesta that collects the trail of steps. Every failure clears both
     * this per-file flag and the task-wide log flag. Exceptions are caught here so that one
     * unreadable file doesn't stop the rest of a folder.
     */
    private void cargar(File file) {
        Respuesta cargaDoc = new Respuesta();
        cargaDoc.setExito(true);

        XmlPath path;
        try {
            path = new XmlPath(file);
        } catch (Exception e) {
            // With path null, neither loader runs and only the failed row is recorded below.
            path = null;
            this.log.setExito(false);
            cargaDoc.setExito(false);
            cargaDoc.setErrorGeneral("El documento no pudo ser analizado para su carga.");
            cargaDoc.addErrorDetallado("Ocurrió un error al crear el objeto XmlPath");
            this.logger.error("Ocurrió un error al crear el objeto XmlPath.", e);
        }

        if (path != null) {
            // A blank CFDi version is taken to mean the file is an acuse rather than a CFDi, and
            // it is parsed with AcuseXML.
            if (StringUtils.isBlank(path.getCFDiVersion())) {
                try {
                    cargaDoc.addErrorDetallado("Leyendo acuse para su carga.");
                    AcuseXML acuseXML = new AcuseXML(file);
                    this.cargarAcuse(acuseXML, cargaDoc);
                } catch (Exception e) {
                    this.log.setExito(false);
                    cargaDoc.setExito(false);
                    cargaDoc.setErrorGeneral("El acuse no pudo ser cargado.");
                    cargaDoc.addErrorDetallado("Ocurrió un error al cargar el acuse: " + e.getMessage());
                    this.logger.error("Ocurrió un error al cargar el acuse.", e);
                }
            } else {
                try {
                    cargaDoc.addErrorDetallado("Leyendo cfdi para su carga.");
                    CFDiXML cfdi = new CFDiXML(file);
                    this.cargarCfdi(cfdi, cargaDoc);
                } catch (Exception e) {
                    this.log.setExito(false);
                    cargaDoc.setExito(false);
                    cargaDoc.setErrorGeneral("El cfdi no pudo ser cargado.");
                    cargaDoc.addErrorDetallado("Ocurrió un error al cargar el cfdi: " + e.getMessage());
                    this.logger.error("Ocurrió un error al cargar el cfdi.", e);
                }
            }
        }

        // The final general message is chosen from the per-file flag and replaces any general
        // message set by the catch blocks above. The specific cause is kept in the detailed trail.
        if (cargaDoc.isExito()) {
            cargaDoc.addErrorDetallado("Proceso terminado exitosamente.");
            cargaDoc.setErrorGeneral("Cargado correctamente.");
        } else {
            cargaDoc.addErrorDetallado("Proceso terminado con errores.");
            cargaDoc.setErrorGeneral("Error al cargar.");
        }

        // Every processed file adds exactly one row to the table, whether it loaded or failed. The
        // table's list is shown on screen, so the row is added on the JavaFX thread.
        TablaCargadorXml carga = new TablaCargadorXml(file, cargaDoc);
        Platform.runLater(() -> this.properties.tablaProperty().get().add(carga));
    }

    /**
     * Works out the serie and folio, then the local serie and folio, then finds the branch and
     * company configuration from the local serie. Saving follows the order client, document,
     * payments and payroll, then raw XML, because each later row needs the id and UUID from an
     * earlier save.
     */
    private void cargarCfdi(CFDiXML cfdi, Respuesta cargaDoc) {
        cargaDoc.addErrorDetallado("Iniciando carga de cfdi.");

        CFDi xml = cfdi.getXml();
        cargaDoc.addErrorDetallado("Definiendo etiquetas con serie y folio local.");
        // When attributes are absent, the serie becomes empty and the folio becomes "-1".
        String serie = xml.getSerie() == null ? "" : xml.getSerie();
        String folio = xml.getFolio() == null ? "-1" : xml.getFolio();
        String serieL = null;
        String folioL = null;
        // The local folio is first taken from the CFDi label "FolioLocal", matched ignoring case.
        // If that label is absent, the raw file text is searched for a <folioLocal valor="...">
        // element, which the String overload matches case-sensitively.
        String aux = getEtiqueta(xml, "FolioLocal");
        if (aux == null) {
            try {
                String xmlOriginal = Util.readFile(cfdi.getFile());
                aux = getEtiqueta(xmlOriginal, "folioLocal");
            } catch (Exception e) {
                cargaDoc.addErrorDetallado("Error al intentar leer documento y extraer etiqueta 3.2");
                this.logger.error("Error al intentar leer documento y extraer etiqueta 3.2", e);
            }
        }
        if (aux != null) {
            // Util.separarSerieFolio splits the combined value, giving the serie at index 0 and
            // the folio at index 1.
            String[] auxArray = Util.separarSerieFolio(aux);
            serieL = auxArray[0];
            folioL = auxArray[1];
        }
        // When no local serie was found, the fixed serie from the properties is used and the
        // CFDi's own folio becomes the local folio.
        if (serieL == null) {
            cargaDoc.addErrorDetallado("Definiendo serie " + this.properties.stringSerieLocalProperty().get() + " como fija.");
            serieL = this.properties.stringSerieLocalProperty().get();
            folioL = xml.getFolio();
        }

        cargaDoc.addErrorDetallado("Leyendo configuración de la empresa y sucursal correspondiente.");
        ConfiguracionEmpresaCFDi ce = null;
        ConfiguracionSucursalCFDi cs = null;
        try {
            // The local serie picks the branch, and the branch's company id picks the company. ce
            // stays null if either lookup finds nothing.
            cs = ConfiguracionCFDi.getInstance().getSucursal(serieL);
            if (cs != null) {
                ce = ConfiguracionCFDi.getInstance().getEmpresaId(cs.getId_Empresa());
            }
            // Se detiene todo el proceso si no hay configuración o si no se encontró una sucursal.
            if (ce == null) {
                this.log.setExito(false);
                cargaDoc.setExito(false);
                cargaDoc.addErrorDetallado("Error al leer configuración de empresa y sucursal, el proceso se detendrá.");
            }
        } catch (Exception e) {
            this.log.setExito(false);
            cargaDoc.setExito(false);
            cargaDoc.addErrorDetallado("Error al leer configuración de empresa y sucursal, el proceso se detendrá.");
            this.logger.error("Error al leer configuración de empresa y sucursal", e);
        }

        // Inicia el guardado de la información en la base de datos.
        if (ce != null) {
            cargaDoc.addErrorDetallado("Configuración correcta. Comenzando la carga.");
            Clientes cl = this.definirCliente(xml, cargaDoc, ce.getId_Empresa());

            try {
                cargaDoc.addErrorDetallado("Guardando/Actualizando cliente");
                // The value returned by guardarCliente replaces cl, so the client id checked below
                // is the one from the save.
                cl = ClientesDAO.guardarCliente(cl);
                cargaDoc.addErrorDetallado("Cliente guardado correctamente.");
            } catch (Exception e) {
                this.log.setExito(false);
                cargaDoc.setExito(false);
                cargaDoc.addErrorDetallado("Error al guardar/actualizar cliente en la base de datos.");
                this.logger.error("Error al guardar/actualizar cliente en la base de datos", e);
            }

            Documentos documento = null;

            // The document is built and saved only when the client has a positive id.
            if (cl.getId_Cliente() > 0) {
                Documentos doc = this.definirDocumento(xml, cargaDoc, serie, folio, serieL, folioL, ce.getId_Empresa(), cs.getId_Sucursal(), cl.getId_Cliente());

                try {
                    cargaDoc.addErrorDetallado("Guardando/Actualizando documento");
                    documento = DocumentosDAO.guardarDocumento(doc);
                    cargaDoc.addErrorDetallado("Documento guardado correctamente.");
                } catch (Exception e) {
                    this.log.setExito(false);
                    cargaDoc.setExito(false);
                    cargaDoc.addErrorDetallado("Error al guardar/actualizar documento en la base de datos.");
                    this.logger.error("Error al guardar/actualizar documento en la base de datos", e);
                }
            }

            // Payments, payroll and raw XML all need the saved document's id and UUID, so they are
            // skipped when the document save failed.
            if (documento != null) {
                if (xml.getPagos() != null && !xml.getPagos().isEmpty()) {
                    final Documentos finalDocumento = documento;
                    // Each non-empty payments complement becomes a list of Pagos rows. Each row is
                    // saved in its own try, so one failed save doesn't stop the others.
                    xml.getPagos().stream().filter(p -> p != null && !p.getPagos().isEmpty())
                            .forEach(pags -> this.definirPago(pags, cargaDoc, finalDocumento.getId_Documento(), finalDocumento.getUUID())
                                    .stream().filter(Objects::nonNull).forEach(pag -> {
                                        try {
                                            cargaDoc.addErrorDetallado("Guardando/Actualizando pago.");
                                            PagosDAO.guardarPago(pag);
                                            cargaDoc.addErrorDetallado("Pago guardado correctamente.");
                                        } catch (Exception e) {
                                            this.log.setExito(false);
                                            cargaDoc.setExito(false);
                                            cargaDoc.addErrorDetallado("Error al guardar/actualizar pago en la base de datos.");
                                            this.logger.error("Error al guardar/actualizar pago en la base de datos", e);
                                        }
                                    }));
                }

                // For each payroll complement, the employee is saved first and then the payroll
                // row. A failed employee save doesn't prevent the payroll row from being saved.
                if (xml.getNomina() != null && !xml.getNomina().isEmpty()) {
                    final Clientes finalCl = cl;
                    final Documentos finalDocumento = documento;
                    xml.getNomina().stream().filter(Objects::nonNull)
                            .forEach(nom -> {
                                // The employee's name and RFC come from the saved client, that is,
                                // from the CFDi receiver, and not from the payroll complement.
                                Empleados emp = this.definirEmpleado(nom, cargaDoc, finalCl.getId_Cliente(), finalCl.getRazonSocial(), finalCl.getRfc());
                                try {
                                    cargaDoc.addErrorDetallado("Guardando/Actualizando empleado.");
                                    EmpleadosDAO.guardarEmpleado(emp);
                                    cargaDoc.addErrorDetallado("Empleado guardado correctamente.");
                                } catch (Exception e) {
                                    this.log.setExito(false);
                                    cargaDoc.setExito(false);
                                    cargaDoc.addErrorDetallado("Error al guardar/actualizar empleado en la base de datos.");
                                    this.logger.error("Error al guardar/actualizar empleado en la base de datos", e);
                                }

                                Nominas nomina = this.definirNomina(nom, cargaDoc, finalDocumento.getId_Documento(), finalDocumento.getUUID());
                                try {
                                    cargaDoc.addErrorDetallado("Guardando/Actualizando nomina.");
                                    NominasDAO.guardarNomina(nomina);
                                    cargaDoc.addErrorDetallado("Nomina guardado correctamente.");
                                } catch (Exception e) {
                                    this.log.setExito(false);
                                    cargaDoc.setExito(false);
                                    cargaDoc.addErrorDetallado("Error al guardar/actualizar pago en la base de datos.");
                                    this.logger.error("Error al guardar/actualizar pago en la base de datos", e);
                                }
                            });
                }

                // The raw XML is stored last and is still stored when a payment or payroll save
                // failed before it.
                com.welrorel.cfdicore.bd.tablas.CFDi cfDi = this.definirCFDiTabla(cfdi, cargaDoc, documento.getId_Documento(), documento.getUUID());
                try {
                    cargaDoc.addErrorDetallado("Guardando/Actualizando CFDi");
                    CfdiDAO.guardarCFDi(cfDi);
                    cargaDoc.addErrorDetallado("CFDi guardado correctamente.");
                } catch (Exception e) {
                    this.log.setExito(false);
                    cargaDoc.setExito(false);
                    cargaDoc.addErrorDetallado("Error al guardar/actualizar CFDi en la base de datos.");
                    this.logger.error("Error al guardar/actualizar CFDi en la base de datos", e);
                }
            }
        }
    }

    /**
     * Builds an unsaved Clientes row. The key is the "claveCliente" label, or the receiver RFC
     * when that label is absent. The address depends on the version: 3.0 and 3.2 use the receiver
     * Domicilio, 3.3 uses the labels clidomicilio1 to clidomicilio3, and any other version leaves
     * the address unset.
     */
    private Clientes definirCliente(CFDi xml, Respuesta cargaDoc, int idEmp) {
        cargaDoc.addErrorDetallado("Configurando cliente.");

        Clientes cl = new Clientes();

        CFDiReceptor r = xml.getReceptor();

        String aux = this.getEtiqueta(xml, "claveCliente");
        if (aux == null) {
            aux = r.getReceptorRfc();
        }
        cl.setClave(aux);
        cl.setId_Empresa(idEmp);
        cl.setContacto(getEtiqueta(xml, "contacto"));
        cl.setTelefono(getEtiqueta(xml, "telefono"));
        cl.setEmail(getEtiqueta(xml, "correo"));
        cl.setRfc(r.getReceptorRfc());
        cl.setRazonSocial(r.getReceptorNombre());

        // For example, calle "Juárez", noExterior "10", no interior, colonia "Centro", CP "44100",
        // municipio "Guadalajara" and estado "Jalisco" give "Juárez No. 10 " (with a trailing
        // space), "Col. Centro CP: 44100" and "Guadalajara, Jalisco".
        if (xml.getVersion().equalsIgnoreCase("3.0") || xml.getVersion().equalsIgnoreCase("3.2")) {
            try {
                CFDiReceptorDomicilio domicilio = r.getDomicilio();
                String calle = domicilio.getCalle() == null ? "" : domicilio.getCalle();
                String noExt = domicilio.getNoExterior() == null ? "" : "No. " + domicilio.getNoExterior();
                String noInt = domicilio.getNoInterior() == null ? "" : "Int. " + domicilio.getNoInterior();
                String colonia = domicilio.getColonia() == null ? "" : "Col. " + domicilio.getColonia();
                String cp = domicilio.getCodigoPostal() == null ? "" : "CP: " + domicilio.getCodigoPostal();

                List<String> vars = new ArrayList<>();
                if (domicilio.getLocalidad() != null) vars.add(domicilio.getLocalidad());
                if (domicilio.getMunicipio() != null) vars.add(domicilio.getMunicipio());
                if (domicilio.getEstado() != null) vars.add(domicilio.getEstado());
                if (domicilio.getPais() != null) vars.add(domicilio.getPais());

                cl.setDomicilio1(calle + " " + noExt + " " + noInt);
                cl.setDomicilio2(colonia + " " + cp);
                cl.setDomicilio3(String.join(", ", vars));
            } catch (Exception e) {
                cargaDoc.addErrorDetallado("Ocurrió un error al cargar domicilio de cliente, el sistema continuará el proceso.");
            }

        } else if (xml.getVersion().equalsIgnoreCase("3.3")) {
            cl.setDomicilio1(getEtiqueta(xml, "clidomicilio1"));
            cl.setDomicilio2(getEtiqueta(xml, "clidomicilio2"));
            cl.setDomicilio3(getEtiqueta(xml, "clidomicilio3"));
        }
        return cl;
    }

    /**
     * Builds an unsaved Documentos row with estatus true. The stamp date and UUID come from a
     * non-null TimbreFiscalDigital if the CFDi has one; otherwise both stay unset.
     */
    private Documentos definirDocumento(CFDi xml, Respuesta cargaDoc, String serie, String folio, String serieL, String folioL, int idEmp, int idSuc, int idCli) {
        cargaDoc.addErrorDetallado("Configurando cliente.");
        Documentos documento = new Documentos();
        documento.setId_Empresa(idEmp);
        documento.setId_Sucursal(idSuc);
        documento.setId_Cliente(idCli);
        documento.setEstatus(true);

        documento.setFechaEmision(xml.getFechaEmision());
        AtomicReference<CFDiComplementoTimbreFiscalDigital> timbrado = new AtomicReference<>();
        xml.getTimbreFiscalDigital().stream().filter(Objects::nonNull).findAny().ifPresent(timbrado::set);
        if (timbrado.get() != null) documento.setFechaTimbrado(timbrado.get().getFechaTimbrado());
        documento.setSerie(serie);
        // A folio is stored only when Util.isEntero accepts it; otherwise the field is left unset.
        if (Util.isEntero(folio)) documento.setFolio(Long.parseLong(folio));
        documento.setSerieL(serieL);
        if (Util.isEntero(folioL)) documento.setFolioL(Long.parseLong(folioL));

        String aux = null;
        // In 3.0 and 3.2 the method is derived from the FormaDePago text. Any text containing
        // "parcialidad", such as "Pago en parcialidades", gives PPD, and anything else gives PUE.
        // Later versions read MetodoPago directly.
        if (xml.getVersion().equalsIgnoreCase("3.0") || xml.getVersion().equalsIgnoreCase("3.2")) {
            if (xml.getFormaDePago().toLowerCase().contains("parcialidad")) {
                aux = "PPD";
            } else {
                aux = "PUE";
            }
        } else {
            aux = xml.getMetodoDePago();
        }
        documento.setMetodoPago(aux);

        // Conversion.getClaveCFDI turns the comprobante type read from the XML into the value
        // stored.
        documento.setTipoComprobante(Conversion.getClaveCFDI(xml.getTipoDeComprobante()));
        aux = null;
        // In 3.0/3.2 the payment form is read from MetodoDePago, and only the first of a
        // comma-separated list is converted. For example, "01,02" uses "01". In 3.3 and 4.0
        // FormaPago is taken as it is.
        if (xml.getVersion().equalsIgnoreCase("3.0") || xml.getVersion().equalsIgnoreCase("3.2")) {
            if (xml.getMetodoDePago() != null) aux = Conversion.getFormaPago(xml.getMetodoDePago().split(",")[0]);
        } else {
            aux = xml.getFormaDePago();
        }
        // "NA" and "*", compared ignoring case, are stored as no payment form at all (null).
        if (aux != null) {
            if (aux.equalsIgnoreCase("NA") || aux.equalsIgnoreCase("*")) {
                aux = null;
            }
        }
        documento.setFormaPago(aux);

        documento.setMoneda(xml.getMoneda());
        documento.setTipoCambios(xml.getTipoCambio());
        if (timbrado.get() != null) documento.setUUID(timbrado.get().getUUID());

        CFDiImpuesto impuestos = xml.getImpuestos();
        if (impuestos != null) {
            documento.setTotalRetenidos(impuestos.getTotalImpuestosRetenidos());
            documento.setTotalTrasladados(impuestos.getTotalImpuestosTrasladados());
        }
        documento.setSubtotal(xml.getSubTotal());
        documento.setDescuento(xml.getDescuento());
        documento.setTotal(xml.getTotal());
        // The provider saved is the value selected in the properties.
        documento.setPAC(this.properties.stringPacProperty().get());
        return documento;
    }

    /**
     * Builds one unsaved Pagos row for each non-null payment, and each row carries the document id
     * and UUID. The ordering account's RFC is stored as the emitter RFC and the beneficiary
     * account's RFC as the receiver RFC.
     */
    private List<Pagos> definirPago(CFDiComplementoPagos pags, Respuesta cargaDoc, int idDoc, String uuid) {
        cargaDoc.addErrorDetallado("Configurando Pagos.");

        return pags.getPagos().stream().filter(Objects::nonNull).map(pag -> {
            Pagos pago = new Pagos();
            pago.setId_Documento(idDoc);
            pago.setUUID(uuid);
            pago.setFormaPago(pag.getFormaDePagoP());
            pago.setFechaPago(pag.getFechaPago());
            pago.setMonto(pag.getMonto());
            pago.setNumOperacion(pag.getNumOperacion());
            pago.setRfcEmisor(pag.getRfcEmisorCtaOrd());
            pago.setCuentaEmisora(pag.getCtaOrdenante());
            pago.setRfcReceptor(pag.getRfcEmisorCtaBen());
            pago.setCuentaReceptora(pag.getCtaBeneficiario());
            return pago;
        }).collect(Collectors.toList());
    }

    /**
     * Without a receptor in the complement, the employee keeps only its client id and is still
     * returned and saved.
     */
    private Empleados definirEmpleado(CFDiComplementoNomina nom, Respuesta cargaDoc, int idCli, String nombre, String rfc) {
        cargaDoc.addErrorDetallado("Configurando Pagos.");
        Empleados empleado = new Empleados();
        empleado.setId_Cliente(idCli);

        CFDiComplementoNominaReceptor r = nom.getReceptor();
        if (r != null) {
            empleado.setNumeroEmpleado(r.getNumEmpleado());
            empleado.setNombre(nombre);
            empleado.setRfc(rfc);
            empleado.setNumeroSeguroSocial(r.getNumSeguridadSocial());
            empleado.setCURP(r.getCurp());
            // The state and the union flag are read only for payroll version 1.2. A failure
            // reading them clears both success flags.
            if (nom.getVersion().equalsIgnoreCase("1.2")) {
                try {
                    empleado.setEstado(r.getClaveEntFed());
                    // Any value containing "s", ignoring case, counts as unionized. For example,
                    // "Sí" gives true and "No" gives false. The attribute is optional; without it
                    // the employee is not unionized.
                    empleado.setSindicalizado(r.getSindicalizado() != null && r.getSindicalizado().toLowerCase().contains("s"));
                } catch (Exception e) {
                    this.log.setExito(false);
                    cargaDoc.setExito(false);
                    cargaDoc.addErrorDetallado("Error al cargar parámetros de nómina 1.2");
                    this.logger.error("Error al cargar parámetros de nómina 1.2", e);
                }

            }
            // These fields are read for every version whenever a receptor exists.
            empleado.setFechaInicioLaboral(r.getFechaInicioRelLaboral());
            empleado.setSalarioDiario(r.getSalarioBaseCotApor());
            empleado.setSueldoIntegrado(r.getSalarioDiarioIntegrado());
            empleado.setPeriodicidad(r.getPeriodicidadPago());
            empleado.setTipoRegimen(r.getTipoRegimen());
            empleado.setTipoContrato(r.getTipoContrato());
            empleado.setTipoJornada(r.getTipoJornada());
            empleado.setPuesto(r.getPuesto());
            empleado.setDepartamento(r.getDepartamento());
            empleado.setBanco(r.getBanco());
            empleado.setCuentaBancaria(r.getCuentaBancaria());
        }
        return empleado;
    }

    /**
     * Builds an unsaved Nominas row. Version 1.1 derives its totals from parts, version 1.2 copies
     * its totals, and any other version leaves the totals unset.
     */
    private Nominas definirNomina(CFDiComplementoNomina nom, Respuesta cargaDoc, int idDoc, String uuid) {
        cargaDoc.addErrorDetallado("Configurando Pagos.");
        Nominas nomina = new Nominas();
        nomina.setId_Documento(idDoc);
        nomina.setUUID(uuid);
        nomina.setTipoNomina(nom.getTipoNomina());
        nomina.setFechaInicial(nom.getFechaInicial());
        nomina.setFechaFinal(nom.getFechaFinal());
        nomina.setFechaPago(nom.getFechaPago());

        if (nom.getVersion().equalsIgnoreCase("1.1")) {
            try {
                if (nom.getPercepciones() != null) {
                    // Perceptions add exempt and taxed totals, skipping nulls. For example,
                    // 1000.00 and 2500.50 give 3500.50. Deductions take only
                    // TotalOtrasDeducciones, and become zero when that is null.
                    BigDecimal tp = BigDecimal.ZERO;
                    if (nom.getPercepciones().getTotalExento() != null) tp = tp.add(nom.getPercepciones().getTotalExento());
                    if (nom.getPercepciones().getTotalGravado() != null) tp = tp.add(nom.getPercepciones().getTotalGravado());
                    nomina.setTotalPercepciones(tp);
                }
                if (nom.getDeducciones() != null) {
                    BigDecimal td = BigDecimal.ZERO;
                    if (nom.getDeducciones().getTotalOtrasDeducciones() != null) td = td.add(nom.getDeducciones().getTotalOtrasDeducciones());
                    nomina.setTotalDeducciones(td);
                }
                if (nom.getOtrosPagosList() != null) {
                    BigDecimal top = BigDecimal.ZERO;
                    if (nom.getOtrosPagosList() != null && !nom.getOtrosPagosList().isEmpty()) {
                        // Other payments add the Importe of each entry, so 120 and 80 give 200. A
                        // null Importe makes the addition throw, and the catch below records that
                        // as a failure.
                        top = nom.getOtrosPagosList().stream().filter(Objects::nonNull).map(CFDiComplementoNominaOtrosPagos::getImporte).reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    nomina.setTotalOtrosPagos(top);
                }
            } catch (Exception e) {
                this.log.setExito(false);
                cargaDoc.setExito(false);
                cargaDoc.addErrorDetallado("Ocurrió un error al tomar los totales de la nomina.");
                this.logger.error("Ocurrió un error al tomar los totales de la nomina", e);
            }

        } else if (nom.getVersion().equalsIgnoreCase("1.2")) {
            try {
                nomina.setTotalPercepciones(nom.getTotalPercepciones());
                nomina.setTotalDeducciones(nom.getTotalDeducciones());
                nomina.setTotalOtrosPagos(nom.getTotalOtrosPagos());
            } catch (Exception e) {
                this.log.setExito(false);
                cargaDoc.setExito(false);
                cargaDoc.addErrorDetallado("Ocurrió un error al tomar los totales de la nomina.");
                this.logger.error("Ocurrió un error al tomar los totales de la nomina", e);
            }
        }
        return nomina;
    }

    /**
     * Stores the XML text obtained from leerXML(true), and reads the file as it is when that call
     * fails or returns null. If both fail, the row is returned with null text and is still saved.
     */
    private com.welrorel.cfdicore.bd.tablas.CFDi definirCFDiTabla(CFDiXML xml, Respuesta cargaDoc, int idDoc, String uuid) {
        cargaDoc.addErrorDetallado("Configurando Pagos.");
        com.welrorel.cfdicore.bd.tablas.CFDi cfDi = new com.welrorel.cfdicore.bd.tablas.CFDi();
        cfDi.setId_Documento(idDoc);
        cfDi.setUUID(uuid);
        String aux = null;
        try {
            aux = xml.leerXML(true);
        } catch (Exception e) {
            this.log.setExito(false);
            cargaDoc.setExito(false);
            cargaDoc.addErrorDetallado("Error al leer el XML para almacenarlo como cfdi en BD.");
            this.logger.error("Error al leer el XML para almacenarlo como cfdi en BD", e);
        }

        if (aux == null) {
            try {
                aux = Util.readFile(xml.getFile());
            } catch (Exception e) {
                this.log.setExito(false);
                cargaDoc.setExito(false);
                cargaDoc.addErrorDetallado("Error al leer el XML para almacenarlo como cfdi en BD.");
                this.logger.error("Error al leer el XML para almacenarlo como cfdi en BD", e);
            }
        }
        cfDi.setCFDi(aux);
        return cfDi;
    }

    /**
     * For each UUID in the acuse, checks whether an acuse already exists, which is only reported,
     * and then requires a document with that UUID. It saves the acuse XML linked to that document
     * and marks the document canceled. An existing acuse doesn't stop reprocessing.
     */
    private void cargarAcuse(AcuseXML acuseXML, Respuesta cargaDoc) {
        cargaDoc.addErrorDetallado("Iniciando carga de acuse.");

        List<String> UUID = null;
        try {
            cargaDoc.addErrorDetallado("Leyendo UUIDs del acuse.");
            // getUUIDAcuse gives an array, which is wrapped as a list. If reading fails, UUID
            // stays null and no UUID is processed.
            UUID = Arrays.asList(acuseXML.getUUIDAcuse());
        } catch (Exception e) {
            this.log.setExito(false);
            cargaDoc.setExito(false);
            cargaDoc.addErrorDetallado("Ocurrió un error al leer los UUIDs del acuse: " + e.getMessage());
            cargaDoc.addErrorDetallado(e.getMessage());
            this.logger.error("Ocurrió un error al leer los UUIDs del acuse.", e);
        }

        if (UUID != null) {
            UUID.stream().filter(Objects::nonNull)
                    .forEach(uuid -> {
                        // err is kept per UUID. A lookup failure or a missing document skips the
                        // save and the status change for that UUID only.
                        boolean err = false;

                        cargaDoc.addErrorDetallado("Procesando UUID " + uuid);

                        try {
                            cargaDoc.addErrorDetallado("Verificando si existe acuse en BD.");
                            Acuses acuse = AcusesDAO.getAcuse(uuid);
                            if (acuse != null) {
                                cargaDoc.addErrorDetallado("El documento ya se encontraba cancelado en la BD.");
                                cargaDoc.addErrorDetallado("El proceso intentará continuar por si algo estaba incompleto.");
                            }
                        } catch (Exception e) {
                            err = true;
                            this.log.setExito(false);
                            cargaDoc.setExito(false);
                            cargaDoc.addErrorDetallado("Ocurrió un error al validar si el acuse existia en BD: " + e.getMessage());
                            this.logger.error("Ocurrió un error al leer los UUIDs del acuse.", e);
                        }

                        if (!err) {

                            Documentos documento;
                            try {
                                cargaDoc.addErrorDetallado("Verificando si existe documento con ese UUID en BD.");
                                documento = DocumentosDAO.getDocumento(uuid);
                                if (documento == null) {
                                    err = true;
                                    this.log.setExito(false);
                                    cargaDoc.setExito(false);
                                    cargaDoc.addErrorDetallado("No se encuentra un documento con el UUID: " + uuid + " en la BD.");
                                } else {
                                    cargaDoc.addErrorDetallado("Documento encontrado, procesando . . .");
                                }
                            } catch (Exception e) {
                                err = true;
                                documento = null;
                                this.log.setExito(false);
                                cargaDoc.setExito(false);
                                cargaDoc.addErrorDetallado("Ocurrió un error al validar si existia un documento con el uuid " + uuid + " en BD: " + e.getMessage());
                                this.logger.error("Ocurrió un error al leer el documento con el uuid " + uuid + " en BD.", e);
                            }

                            if (!err) {
                                try {
                                    cargaDoc.addErrorDetallado("Preparando datos para la carga del acuse.");
                                    Acuses acuse = new Acuses();
                                    // The acuse row takes its id and UUID from the found document.
                                    // The whole acuse XML is stored for each UUID, so an acuse
                                    // with several UUIDs stores the same text several times.
                                    acuse.setId_Documento(documento.getId_Documento());
                                    acuse.setUUID(documento.getUUID());
                                    acuse.setAcuse(acuseXML.getAcuse());
                                    cargaDoc.addErrorDetallado("Cargando xml de acuse a BD.");
                                    AcusesDAO.guardaAcuseCancelacion(acuse);
                                    cargaDoc.addErrorDetallado("Acuse guardado correctamente en BD.");
                                } catch (Exception e) {
                                    this.log.setExito(false);
                                    cargaDoc.setExito(false);
                                    cargaDoc.addErrorDetallado("Ocurrió un error al cargar xml de acuse en BD: " + e.getMessage());
                                    this.logger.error("Ocurrió un error al cargar xml de acuse en BD.", e);
                                }

                                // The status change runs in its own try, so it still happens when
                                // saving the acuse failed.
                                try {
                                    cargaDoc.addErrorDetallado("Cambiando el estatus del documento.");
                                    AcusesDAO.setCanceladoDocumento(uuid);
                                    cargaDoc.addErrorDetallado("Estatus cambiado a cancelado.");
                                } catch (Exception e) {
                                    this.log.setExito(false);
                                    cargaDoc.setExito(false);
                                    cargaDoc.addErrorDetallado("Ocurrió un error al cambiar el estatus del documento: " + e.getMessage());
                                    this.logger.error("Ocurrió un error al cambiar el estatus del documento.", e);
                                }
                            }
                        }

                    });
        }
    }

    /**
     * Returns the value of the first label whose name matches ignoring case, so "FolioLocal" also
     * finds "foliolocal". It returns null when there are no labels or no match.
     */
    private String getEtiqueta(CFDi xml, String nombre) {
        String value = null;
        if (xml.getEtiquetas() != null && xml.getEtiquetas().etiquetas != null && !xml.getEtiquetas().etiquetas.isEmpty()) {
            value = xml.getEtiquetas().etiquetas.stream()
                    .filter(e -> e.nombre.equalsIgnoreCase(nombre.toLowerCase())).map(e -> e.valor).findFirst().orElse(null);
        }
        return value;
    }

    /**
     * Plain case-sensitive text search for the first <nombre valor=" and returns everything up to
     * the next double quote. For example, <folioLocal valor="A-15"/> gives "A-15". The attribute
     * must come first and use double quotes. Without a closing quote, indexOf returns -1 and
     * substring throws, and cargarCfdi catches that.
     */
    private String getEtiqueta(String xml, String nombre) {
        String value = null;
        String aux = "<" + nombre + " valor=\"";
        if (xml.contains(aux)) {
            int start = xml.indexOf(aux) + aux.length();
            int finish = xml.indexOf("\"", start);
            value = xml.substring(start, finish);
        }
        return value;
    }
}
