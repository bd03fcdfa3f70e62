/*
 * Backs the JavaFX configuration window. It loads the object returned by
 * ConfiguracionCFDi.getInstance() into the form and lets the user edit companies, their branches,
 * each branch's series, folders and print counts per voucher type, mail, printers, the signing
 * certificate, and the database and backup settings. The combo boxes hold the model objects
 * themselves, and one set of form fields is reused for whichever company, branch and voucher type
 * is selected. The selection listeners therefore copy the form into the outgoing object before
 * filling it from the incoming one. Edits stay in memory until guardar flushes the current
 * selection, saves each company through ConfiguracionDAO and writes the configuration file on a
 * worker thread.
 */
package com.welrorel.cfdicorasa.configuracion;

import com.welrorel.cfdicorasa.tasks.timers.BackupTimer;
import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.ConfiguracionDAO;
import com.welrorel.cfdicore.bd.catalogos.c_Estado;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.configuracion.ConfiguracionSucursal;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.email.EmailEnvio;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ConfiguradorController implements Initializable {

    /*
     * ComboBox
     */
    @FXML
    private ComboBox<ConfiguracionEmpresaCFDi> empresas;
    @FXML
    private ComboBox<ConfiguracionSucursalCFDi> sucursales;
    @FXML
    private ComboBox<Series> series;
    @FXML
    private ComboBox<c_TipoDeComprobante> carpetasComprobante;
    @FXML
    private ComboBox<String> distribucion;
    @FXML
    private ComboBox<c_Estado> domEstado;
    @FXML
    private ComboBox<c_Estado> expEstado;
    @FXML
    private ComboBox<String> bdComboTipoRespaldo;
    @FXML
    private ComboBox<String> mailJcbCifrado;
    @FXML
    private ComboBox<String> impresoraOriginal;
    @FXML
    private ComboBox<String> impresoraCopia;
    @FXML
    private ComboBox<c_TipoDeComprobante> impresoraComprobante;
    @FXML
    private ComboBox<c_RegimenFiscal> regimenFiscal;
    private final Logger logger = Logger.getLogger(ConfiguradorController.class);
    /**
     * Shared model that every handler edits. It stays null when loading fails in initialize, which
     * then returns before any listener is attached.
     */
    private ConfiguracionCFDi config;

    /* CheckBoxs
     */
    @FXML
    private CheckBox habilitarEmpresa;
    @FXML
    private CheckBox habilitarSucursal;
    @FXML
    private CheckBox pruebas;
    @FXML
    private CheckBox distribuidorCarpetas;
    @FXML
    private CheckBox corregirTxt;
    @FXML
    private CheckBox globosInformativos;
    @FXML
    private CheckBox habilitarTray;
    @FXML
    private CheckBox mailContadoXml;
    @FXML
    private CheckBox mailCreditoXml;
    @FXML
    private CheckBox mailConfirmacion;
    @FXML
    private CheckBox guardarPruebasBD;
    @FXML
    private CheckBox desglozarImpuestos;
    @FXML
    private CheckBox expidiendoSucursal;
    /*
     * RadioButtons
     */
    @FXML
    private ToggleGroup opcionesPacs;
    @FXML
    private ToggleGroup baseDeDatos;
    @FXML
    private RadioButton prodigia;
    @FXML
    private RadioButton fel;
    @FXML
    private RadioButton facturador;
    @FXML
    private RadioButton timbrador;
    @FXML
    private RadioButton mssql;
    @FXML
    private RadioButton mysql;
    @FXML
    private RadioButton postgres;
    @FXML
    private RadioButton mailContadoPdfO;
    @FXML
    private RadioButton mailContadoPdfC;
    @FXML
    private RadioButton mailCreditoPdfO;
    @FXML
    private RadioButton mailCreditoPdfC;
    @FXML
    private RadioButton impresoraUnica;
    @FXML
    private RadioButton impresoraTxt;

    /*
     * TextFields
     */
    @FXML
    private TextField contrato;
    @FXML
    private TextField cuenta;
    @FXML
    private TextField puertoAplicacion;
    @FXML
    private PasswordField contraseña;
    @FXML
    private PasswordField contraseñaAdministrativa;
    @FXML
    private TextField timeTray;

    @FXML
    private TextField carpetasTxtPrincipal;
    @FXML
    private TextField carpetasTxtCfdi;
    @FXML
    private TextField carpetasTxtXmlPrint;
    @FXML
    private TextField carpetasTxtPlantillaO;
    @FXML
    private TextField carpetasTxtPlantillaC;
    @FXML
    private TextField carpetasTxtPlantillaE;
    @FXML
    private TextField carpetasTxtPdfO;
    @FXML
    private TextField carpetasTxtPdfC;
    @FXML
    private TextField carpetasTxtPendientes;
    @FXML
    private TextField carpetasTxtErrores;
    @FXML
    private TextField carpetasTxtProcesados;
    @FXML
    private TextField carpetasTxtPruebas;

    @FXML
    private TextField mailTxtRemitente;
    @FXML
    private TextField mailTxtAsunto;
    @FXML
    private TextField mailTxtReceptor;
    @FXML
    private TextField mailTxtSmtp;
    @FXML
    private TextField mailTxtPuerto;
    @FXML
    private TextField mailTxtAdjunto;
    @FXML
    private PasswordField mailTxtContraseña;

    @FXML
    private TextField impresoraTxtLogo;
    @FXML
    private TextField impresoraContadoOriginal;
    @FXML
    private TextField impresoraContadoCopia;
    @FXML
    private TextField impresoraContadoEmail;
    @FXML
    private TextField impresoraCreditoOriginal;
    @FXML
    private TextField impresoraCreditoCopia;
    @FXML
    private TextField impresoraCreditoEmail;
    @FXML
    private TextField impresoraPaginaWeb;
    @FXML
    private TextField impresoraTelefono;
    @FXML
    private TextField impresoraCorreo;

    @FXML
    private TextField rfc;
    @FXML
    private TextField razonSocial;
    @FXML
    private TextField domCalle;
    @FXML
    private TextField domExterior;
    @FXML
    private TextField domInterior;
    @FXML
    private TextField domColonia;
    @FXML
    private TextField domCodigoPostal;
    @FXML
    private TextField domMunicipio;
    @FXML
    private TextField domLocalidad;

    @FXML
    private TextField expCalle;
    @FXML
    private TextField expExterior;
    @FXML
    private TextField expInterior;
    @FXML
    private TextField expColonia;
    @FXML
    private TextField expCodigoPostal;
    @FXML
    private TextField expMunicipio;
    @FXML
    private TextField expLocalidad;

    @FXML
    private TextField selloTxtCertificado;
    @FXML
    private TextField selloTxtNoCertificado;
    @FXML
    private TextField selloTxtLlave;
    @FXML
    private PasswordField selloTxtContraseña;

    @FXML
    private TextField bdTxtServidor;
    @FXML
    private TextField bdTxtInstancia;
    @FXML
    private TextField bdTxtBaseDatos;
    @FXML
    private TextField bdTxtUsuario;
    @FXML
    private TextField bdTxtContraseña;
    @FXML
    private TextField bdTxtRespaldo;
    @FXML
    private TextField bdTxtHr;
    @FXML
    private TextField bdTxtMin;
    @FXML
    private TextField bdTxtSeg;
    @FXML
    private TextField bdTxtNumResp;

    /*
     * HTMLEditor
     */
    @FXML
    private HTMLEditor mailTextMensaje;

    /*
     * Buttons
     */
    @FXML
    private Button agregarSucursal;
    @FXML
    private Button eliminarSucursal;
    @FXML
    private Button carpetasConfiguracionAutomatica;

    @FXML
    private Button carpetasBtnPrincipal;
    @FXML
    private Button carpetasBtnCfdi;

    @FXML
    private Button carpetasBtnXmlPrint;
    @FXML
    private Button carpetasBtnPlantillaO;

    @FXML
    private Button carpetasBtnPlantillaC;
    @FXML
    private Button carpetasBtnPlantillaE;

    @FXML
    private Button carpetasBtnPdfO;
    @FXML
    private Button carpetasBtnPdfC;

    @FXML
    private Button carpetasBtnPendientes;
    @FXML
    private Button carpetasBtnErrores;

    @FXML
    private Button carpetasBtnProcesados;
    @FXML
    private Button carpetasBtnPrueba;
    @FXML
    private Button mailBtnProbar;
    @FXML
    private Button mailBtnAdjunto;
    @FXML
    private Button impresoraBtnLogo;
    @FXML
    private Button selloBtnCertificado;
    @FXML
    private Button selloBtnLlave;
    @FXML
    private Button selloBtnExportar;
    @FXML
    private Button selloBtnCargar;
    @FXML
    private Button bdTxtProbarConexion;
    @FXML
    private Button bdBtnRespaldo;
    @FXML
    private Button agregarEmpresa;
    @FXML
    private Button eliminarEmpresa;
    @FXML
    private Button addSerie;
    @FXML
    private Button removeSerie;
    @FXML
    private Button guardar;
    @FXML
    private Button cancelar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Hides four controls. distribuidorChange can show distribucion again; the other three
        // stay hidden but are still loaded and saved with the company.
        habilitarTray.setVisible(false);
        guardarPruebasBD.setVisible(false);
        timeTray.setVisible(false);
        distribucion.setVisible(false);
        Arrays.asList(BackupTimer.opciones.values()).forEach(opc -> bdComboTipoRespaldo.getItems().add(opc.toString()));

        // With null flavor and attributes, lookupPrintServices returns every service found. Both
        // printer combos get the same names in the same order, and with no services they keep
        // their FXML items.
        PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        if (ps != null && ps.length > 0) {
            if (impresoraOriginal.getItems() != null) {
                impresoraOriginal.getItems().clear();
            }
            if (impresoraCopia.getItems() != null) {
                impresoraCopia.getItems().clear();
            }
            for (PrintService p : ps) {
                if (impresoraOriginal.getItems() != null) {
                    impresoraOriginal.getItems().add(p.getName());
                }
                if (impresoraCopia.getItems() != null) {
                    impresoraCopia.getItems().add(p.getName());
                }
            }
        }
        // Runs before any text is loaded: the folder and template fields go through
        // Util.fileExists, and the logo, attachment, certificate and key fields through
        // Util.fileExistsOpc.
        Util.fileExists(carpetasTxtPrincipal);
        Util.fileExists(carpetasTxtCfdi);
        Util.fileExists(carpetasTxtXmlPrint);
        Util.fileExists(carpetasTxtPlantillaO);
        Util.fileExists(carpetasTxtPlantillaC);
        Util.fileExists(carpetasTxtPlantillaE);
        Util.fileExists(carpetasTxtPdfO);
        Util.fileExists(carpetasTxtPdfC);
        Util.fileExists(carpetasTxtPendientes);
        Util.fileExists(carpetasTxtErrores);
        Util.fileExists(carpetasTxtProcesados);
        Util.fileExists(carpetasTxtPruebas);
        Util.fileExistsOpc(impresoraTxtLogo);
        Util.fileExistsOpc(mailTxtAdjunto);
        Util.fileExistsOpc(selloTxtCertificado);
        Util.fileExistsOpc(selloTxtLlave);

        try {
            // If loading throws, a dialog is shown only when Sistema/config.xml exists, relative
            // to the working directory. Either way the method returns before panels are disabled,
            // listeners are attached or catalogs are read.
            config = ConfiguracionCFDi.getInstance();
        } catch (Exception e) {
            File aux = new File("Sistema" + File.separator + "config.xml");
            if (aux.exists()) {
                logger.error("Error al cargar configuración del sistema.");
                OpenCorasaDialogs.openStackTrace("Error al cargar configuración del sistema.", e);
            }
            return;
        }

        // The application port loads before the companies: their enable flags are shown under it.
        if (config.getPuertoApp() != null) {
            puertoAplicacion.setText(config.getPuertoApp());
        }
        // A failure here is only logged. The checks just below then disable the panels, because
        // the combo stays empty.
        if (config.getEmpresas() != null && !config.getEmpresas().isEmpty()) {
            try {
                llenarEmpresas();
            } catch (Exception e) {
                logger.error("No se pudieron cargar las empresas.");
            }
        }
        // With no companies, every general control and the empresas combo itself are disabled.
        // agregarEmpresa is not in that set, so adding a company stays possible.
        if (empresas.getItems() == null || empresas.getItems().size() == 0) {
            deshabilitarPanelesGenerales(true);
        }
        if (sucursales.getItems() == null || sucursales.getItems().size() == 0) {
            deshabilitarPanelesSucursales(true);
        }
        // The database fields load only when a database name is configured.
        if (config.getDatabase() != null) {
            if (config.getServidor() != null) {
                bdTxtServidor.setText(config.getServidor());
            }
            if (config.getInstancia() != null) {
                // "MySQL" selects mysql and "PostgreSQL" selects postgres; any other string,
                // including a blank one, selects mssql. setSelected does not fire the onAction
                // handlers, so this switch does not set the disabled state of bdTxtInstancia.
                switch (config.getInstancia()) {
                    case "MySQL":
                        mysql.setSelected(true);
                        break;
                    case "PostgreSQL":
                        postgres.setSelected(true);
                        break;
                    default:
                        mssql.setSelected(true);
                        break;
                }
                bdTxtInstancia.setText(config.getInstancia());
            }
            if (config.getDatabase() != null) {
                bdTxtBaseDatos.setText(config.getDatabase());
            }
            if (config.getUss() != null) {
                bdTxtUsuario.setText(config.getUss());
            }
            if (config.getPass() != null) {
                bdTxtContraseña.setText(config.getPass());
            }
            if (config.getRutaRespaldo() != null) {
                bdTxtRespaldo.setText(config.getRutaRespaldo());
            }
            // With no stored type the first option is selected, so guardarConfiguracionGeneral
            // stores a real option whenever the combo has items.
            if (config.getTipoRespaldo() != null) {
                bdComboTipoRespaldo.getSelectionModel().select(config.getTipoRespaldo());
            } else {
                bdComboTipoRespaldo.getSelectionModel().selectFirst();
            }
            if (config.getHoraRespaldo() != null) {
                bdTxtHr.setText(config.getHoraRespaldo());
            }
            if (config.getMinutoRespaldo() != null) {
                bdTxtMin.setText(config.getMinutoRespaldo());
            }
            if (config.getSegundoRespaldo() != null) {
                bdTxtSeg.setText(config.getSegundoRespaldo());
            }
            if (config.getCantRespaldo() != null) {
                bdTxtNumResp.setText(config.getCantRespaldo());
            }
        }
        // Both fields share one listener body that reads both paths, so either field changing
        // re-checks the pair.
        selloCargaLista(selloTxtCertificado);
        selloCargaLista(selloTxtLlave);
        // On a company change, the outgoing company is saved first, then the branch still on
        // screen, which belongs to that company because sucursales has not been refilled yet. Then
        // the panels follow the new value and it is loaded. Going from company A with branch A1 to
        // company B stores A and A1 and shows B with its first branch.
        empresas.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends ConfiguracionEmpresaCFDi> observable,
                        ConfiguracionEmpresaCFDi oldValue, ConfiguracionEmpresaCFDi newValue) -> {
                    guardarConfiguracionEmpresa(oldValue);
                    if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                        guardarConfiguracionSucursal(sucursales.getSelectionModel().getSelectedItem());
                    }
                    deshabilitarPanelesGenerales(newValue == null);
                    llenarConfiguracionEmpresa(newValue);
                });
        // Saves the outgoing branch from the form before loading the incoming one. A null new
        // value, such as when the list is cleared, disables the branch panels instead.
        sucursales.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends ConfiguracionSucursalCFDi> observable,
                        ConfiguracionSucursalCFDi oldValue, ConfiguracionSucursalCFDi newValue) -> {
                    guardarConfiguracionSucursal(oldValue);
                    deshabilitarPanelesSucursales(newValue == null);
                    llenarConfiguracionSucursal(newValue);
                });
        series.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends Series> observable,
                        Series oldValue, Series newValue) -> {
                    removeSerie.setDisable(newValue == null);
                });
        // Stays null when the catalog read fails. The folder and print combos then stay empty and
        // the per-type fields are never filled.
        List<c_TipoDeComprobante> comps = null;
        try {
            comps = CatalogosDAO.getCatalogo(c_TipoDeComprobante.class);
        } catch (Exception e) {
            File aux = new File("Sistema" + File.separator + "config.xml");
            if (aux.exists()) {
                logger.error("Error al cargar catálogo de TipoComprobante.");
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de TipoComprobante.", e);
            }
        }

        if (comps != null && !comps.isEmpty()) {
            // llenarEmpresas ran before this combo had items, so the per-type part of the branch
            // load was skipped. These calls fill it now for the selected branch.
            carpetasComprobante.getItems().addAll(comps);
            carpetasComprobante.getSelectionModel().selectFirst();
            if (sucursales != null && !sucursales.getItems().isEmpty()) {
                llenarConfiguracionCarpetas(sucursales.getSelectionModel().getSelectedItem(),
                        carpetasComprobante.getSelectionModel().getSelectedItem());
            }

            impresoraComprobante.getItems().addAll(comps);
            impresoraComprobante.getSelectionModel().selectFirst();
            if (sucursales != null && !sucursales.getItems().isEmpty()) {
                // Both combos hold the same list and select its first entry, so the type from
                // carpetasComprobante passed here is the one impresoraComprobante shows.
                llenarConfiguracionImpresiones(sucursales.getSelectionModel().getSelectedItem(),
                        carpetasComprobante.getSelectionModel().getSelectedItem());
            }

        }
        // Saves the folder fields under the previous type before loading the new one. The null
        // checks cover the first selection, where there is no old value, and a cleared selection.
        carpetasComprobante.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends c_TipoDeComprobante> observable,
                        c_TipoDeComprobante oldValue, c_TipoDeComprobante newValue) -> {
                    if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                        ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
                        if (cs != null) {
                            if (oldValue != null) {
                                guardarConfiguracionCarpetas(cs, oldValue);
                            }
                            if (newValue != null) {
                                llenarConfiguracionCarpetas(cs, newValue);
                            }
                        }
                    }
                });
        // Same save-then-load swap for the six copy counts, keyed by the impresoraComprobante
        // type.
        impresoraComprobante.getSelectionModel().selectedItemProperty()
                .addListener((ObservableValue<? extends c_TipoDeComprobante> observable,
                        c_TipoDeComprobante oldValue, c_TipoDeComprobante newValue) -> {
                    if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                        ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
                        if (cs != null) {
                            guardarConfiguracionImpresiones(cs, oldValue);
                            llenarConfiguracionImpresiones(cs, newValue);
                        }
                    }
                });
        try {
            // One catalog read feeds both state combos. The filter accepts an item whose toString
            // contains the typed text in any case, or whose nombreEstado equals it exactly. Typing
            // "nor" matches any item whose text contains "Nor" or "nor".
            List<c_Estado> estados = CatalogosDAO.getCatalogo(c_Estado.class);
            FxUtils.autoCompleteComboBoxPlus(domEstado, (typedText, item) -> {
                c_Estado itemToCompare = item;
                return itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase())
                        || itemToCompare.getNombreEstado().equals(typedText);
            });
            domEstado.getItems().addAll(estados);

            FxUtils.autoCompleteComboBoxPlus(expEstado, (typedText, item) -> {
                c_Estado itemToCompare = item;
                return itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase())
                        || itemToCompare.getNombreEstado().equals(typedText);
            });
            expEstado.getItems().addAll(estados);
        } catch (Exception e) {
            File aux = new File("Sistema" + File.separator + "config.xml");
            if (aux.exists()) {
                logger.error("Error al cargar catálogo de estados.");
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de estados.", e);
            }
        }
        try {
            // Unlike the state filter, the description is compared in full but ignoring case,
            // along with the case-free substring match on toString.
            List<c_RegimenFiscal> regimenes = CatalogosDAO.getCatalogo(c_RegimenFiscal.class);
            regimenFiscal.getItems().addAll(regimenes);
            FxUtils.autoCompleteComboBoxPlus(regimenFiscal, (typedText, item) -> {
                c_RegimenFiscal itemToCompare = item;
                return itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase())
                        || itemToCompare.getDescripcion().toLowerCase().equals(typedText.toLowerCase());
            });
        } catch (Exception e) {
            File aux = new File("Sistema" + File.separator + "config.xml");
            if (aux.exists()) {
                logger.error("Error al cargar catálogo de RegimenFiscal.");
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de RegimenFiscal.", e);
            }
        }
    }

    /**
     * The listener ignores which field changed and reads both paths. The number is filled only
     * when the certificate path is a regular file and cleared otherwise. The load button is
     * enabled only when both paths exist, so a key path pointing at a directory still enables it.
     */
    private void selloCargaLista(TextField textfield) {
        textfield.textProperty().
                addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    File cert = new File(selloTxtCertificado.getText());
                    File key = new File(selloTxtLlave.getText());
                    if (cert.exists() && cert.isFile()) {
                        try {
                            String noCert = Crypto.getNoCertificado(cert);
                            selloTxtNoCertificado.setText(noCert);
                        } catch (Exception e) {
                            logger.error("Error al intentar leer el número del certificado.", e);
                            OpenCorasaDialogs.openStackTrace("Error al intentar leer el número del certificado.", e);
                        }
                    } else {
                        selloTxtNoCertificado.setText("");
                    }
                    if (cert.exists() && key.exists()) {
                        selloBtnCargar.setDisable(false);
                    } else {
                        selloBtnCargar.setDisable(true);
                    }
                });
    }

    @javafx.fxml.FXML
    void addSerie(ActionEvent event) {
        if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
            ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("Agregando");
            dialog.setHeaderText("Agregando nueva serie a la sucursal: " + cs.getNombre());
            dialog.setContentText("Introduzca la serie que desea agregar:");
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(serie -> {
                for (char c : serie.toCharArray()) {
                    if (!Character.isLetter(c)) {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("Ocurrió un error al cargar la serie.");
                        alert.setContentText("La serie solo debe contener letras.");
                        alert.showAndWait();
                        return;
                    }
                }
                try {
                    // Busca si alguna empresa ya tiene la serie en cualquiera de sus sucursales
                    ConfiguracionEmpresaCFDi ce = empresas.getItems().stream()
                            .filter(cfe -> cfe.getSucursales().stream()
                                    .map(ConfiguracionSucursal::getSeries)
                                    .flatMap(Collection::stream)
                                    .anyMatch(s1 -> s1.getSerie().equals(serie))
                            )
                            .findFirst().orElse(null);
                    // The duplicate search uses String.equals over every branch of every company
                    // in the combo, so "A" and "a" count as different series.
                    if (ce != null) {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("Ocurrió un error al cargar la serie.");
                        alert.setContentText("La serie " + serie + " ya existe en la empresa: " + ce.getRazonSocial()
                                + " por favor seleccione una distinta.");
                        alert.showAndWait();
                        return;
                    }

                    // Built with id -1 and the branch id, added to the branch object and to the
                    // combo. Selecting it enables removeSerie through the series listener.
                    Series s = new Series(-1, cs.getId_Sucursal(), serie);
                    cs.addSerie(s);
                    if (series.getItems() != null) {
                        series.getItems().add(s);
                        series.getSelectionModel().select(s);
                    }
                } catch (Exception e) {
                    logger.error("Error al cargar configuración de base de datos.", e);
                    OpenCorasaDialogs.openStackTrace("Error al cargar configuración de base de datos.", e);
                }
            });
        }
    }

    @javafx.fxml.FXML
    void removeSerie(ActionEvent event) {
        try {
            if (series.getSelectionModel() != null && series.getSelectionModel().getSelectedItem() != null) {
                Series serie = series.getSelectionModel().getSelectedItem();
                if (serie != null) {
                    Alert alert = new Alert(AlertType.CONFIRMATION);
                    alert.setTitle("Favor de confirmar");
                    alert.setHeaderText("Está seguro de querer eliminar esta serie?");
                    alert.setContentText(
                            "El cambio se aplicará inmediatamente incluso sin haber guardado la configuración");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {
                        series.getItems().remove(serie);
                        if (sucursales.getSelectionModel() != null
                                && sucursales.getSelectionModel().getSelectedItem() != null) {
                            ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel()
                                    .getSelectedItem();

                            series.getItems().remove(serie);
                            cs.removeSerie(serie.getSerie());
                            alert = new Alert(AlertType.INFORMATION);
                            alert.setTitle("Correcto");
                            alert.setHeaderText("Empresa eliminada correctamente.");
                            alert.setContentText("Se ha eliminado correctamente la serie: " + serie.getSerie());
                            alert.showAndWait();
                        }

                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error al intentar eliminar la serie", ex);
            OpenCorasaDialogs.openStackTrace("Error al intentar eliminar la serie", ex);
        }
    }

    @javafx.fxml.FXML
    void cambioFEL(ActionEvent event) {
        // Guarda los datos capturados para PROD y muestra los de FEL
        Platform.runLater(() -> {
            if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
                if (cs != null) {
                    cs.setContratoCSD(contrato.getText(), "PROD");
                    cs.setCuentaCSD(cuenta.getText(), "PROD");
                    cs.setContraseñaCSD(contraseña.getText(), "PROD");
                    contrato.setText(cs.getContratoCSD("FEL"));
                    cuenta.setText(cs.getCuentaCSD("FEL"));
                    contraseña.setText(cs.getContraseñaCSD("FEL"));
                }
            }
        });
    }

    @javafx.fxml.FXML
    void cambioPROD(ActionEvent event) {
        // Guarda los datos capturados para FEL y muestra los de PROD
        Platform.runLater(() -> {
            if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
                if (cs != null) {
                    cs.setContratoCSD(contrato.getText(), "FEL");
                    cs.setCuentaCSD(cuenta.getText(), "FEL");
                    cs.setContraseñaCSD(contraseña.getText(), "FEL");
                    contrato.setText(cs.getContratoCSD("PROD"));
                    cuenta.setText(cs.getCuentaCSD("PROD"));
                    contraseña.setText(cs.getContraseñaCSD("PROD"));
                }
            }
        });
    }

    @javafx.fxml.FXML
    void cancelar(ActionEvent event) {
        cancelar.getScene().getWindow().hide();
    }

    @javafx.fxml.FXML
    void guardar(ActionEvent event) {
        guardar.setText("Guardando . . .");
        guardar.setDisable(true);

        Thread t = new Thread(() -> {
            try {
                // The general tab goes first: it sets the application port under which the company
                // and branch enable flags are stored. Then the company and branch on screen are
                // flushed into their objects. The selection listeners save only on a change, so the
                // current edits would otherwise be missing from what is written.
                guardarConfiguracionGeneral();
                if (!config.getEmpresas().isEmpty() && empresas.getSelectionModel() != null
                        && empresas.getSelectionModel().getSelectedItem() != null) {
                    ConfiguracionEmpresaCFDi ce = empresas.getSelectionModel()
                            .getSelectedItem();
                    if (ce != null) {
                        guardarConfiguracionEmpresa(ce);
                        if (sucursales.getSelectionModel() != null
                                && sucursales.getSelectionModel().getSelectedItem() != null) {
                            ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel()
                                    .getSelectedItem();
                            guardarConfiguracionSucursal(cs);
                        }
                    }
                }

                // Each company is saved on its own. One that throws is logged and reported while
                // the loop goes on to the rest, and the configuration file is still written
                // afterwards.
                config.getEmpresas().forEach(ce -> {
                    try {
                        ConfiguracionDAO.saveConfiguracionesEmpresa(ce);
                    } catch (Exception e) {
                        logger.error("Error al guardar configuración de la empresa: " + ce.getRfc(), e);
                        OpenCorasaDialogs.openStackTrace("Error al guardar configuración de la empresa.", e);
                    }
                });
                // Written only after every company has been attempted. BackupTimer.getInstance is
                // called after the file is written.
                config.escribirConfiguracion(ConfiguracionCFDi.location);
                BackupTimer.getInstance();
                Platform.runLater(() -> {
                    Alert alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Correcto");
                    alert.setHeaderText("La configuración ha sido guardada.");
                    alert.setContentText("Se ha guardado la configuración correctamente.");
                    alert.showAndWait();
                    guardar.setText("Guardar");
                    guardar.setDisable(false);
                    guardar.getScene().getWindow().hide();
                });

            } catch (Exception e) {
                logger.error("Error al guardar la configuración.", e);
                Platform.runLater(() -> {
                    OpenCorasaDialogs.openStackTrace("Error al guardar la configuración.", e);
                    guardar.setText("Guardar");
                    guardar.setDisable(false);
                });
            }

        });
        t.start();
    }

    @javafx.fxml.FXML
    void addEmpresa(ActionEvent event) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Agregando");
        dialog.setHeaderText("Agregando nueva empresa.");
        dialog.setContentText("Ingrese el RFC de la nueva empresa:");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(stringRfc -> {
            stringRfc = stringRfc.toUpperCase();
            if (new ValidacionesRegex().isRFC(stringRfc)) {
                try {
                    ConfiguracionEmpresaCFDi ce = config.getEmpresa(stringRfc);
                    if (ce != null) {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("Ocurrió un error al cargar la empresa.");
                        alert.setContentText("La empresa con rfc " + stringRfc
                                + " ya existe por favor seleccione una distinta.");
                        alert.showAndWait();
                        return;
                    }
                    ce = new ConfiguracionEmpresaCFDi(-1, stringRfc, "");
                    config.addEmpresa(ce);
                    if (empresas.getItems() != null) {
                        empresas.getItems().add(ce);
                        empresas.getSelectionModel().select(ce);
                    }
                } catch (Exception e) {
                    logger.error("Error al conectar con base de datos.", e);
                    OpenCorasaDialogs.openStackTrace("Error al conectar con base de datos.", e);
                }
            } else {
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("Ocurrió un error al cargar la empresa.");
                alert.setContentText("El rfc " + stringRfc + " no es válido según la sintaxis de un RFC.");
                alert.showAndWait();
                return;
            }
        });
    }

    @javafx.fxml.FXML
    void removeEmpresa(ActionEvent event) {
        if (empresas.getSelectionModel() != null && empresas.getSelectionModel().getSelectedItem() != null) {
            ConfiguracionEmpresaCFDi ce = empresas.getSelectionModel().getSelectedItem();
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle("Favor de confirmar");
            alert.setHeaderText("Está seguro de querer eliminar esta empresa?");
            alert.setContentText("nEl cambio se aplicará inmediatamente incluso sin haber guardado la configuración");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                empresas.getItems().remove(ce);
                try {
                    config.removeEmpresa(ce.getRfc());
                    alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Correcto");
                    alert.setHeaderText("Empresa eliminada correctamente.");
                    alert.setContentText("Se ha eliminado correctamente la empresa: " + ce.getRfc());
                    alert.showAndWait();
                } catch (Exception ex) {
                    logger.error("Error al eliminar empresa.", ex);
                    OpenCorasaDialogs.openStackTrace("Error al eliminar empresa.", ex);

                }

            }
        }
    }

    /**
     * Empty handlers. The pruebas and globosInformativos checkboxes are read only when the company
     * is saved.
     */
    @javafx.fxml.FXML
    void modoPrueba(ActionEvent event) {
    }

    @javafx.fxml.FXML
    void globosInformativos(ActionEvent event) {
    }

    @javafx.fxml.FXML
    void distribuidorChange(ActionEvent event) {
        distribucion.setVisible(distribuidorCarpetas.isSelected());
    }

    @javafx.fxml.FXML
    void addSucursal(ActionEvent event) {
        if (empresas.getSelectionModel() != null && empresas.getSelectionModel().getSelectedItem() != null) {
            ConfiguracionEmpresaCFDi ce = empresas.getSelectionModel().getSelectedItem();
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("Agregando");
            dialog.setHeaderText("Agregando nueva sucursal a la empresa: " + ce.getRazonSocial());
            dialog.setContentText("Introduzca el nombre de la sucursal que desea agregar:");

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(nuevaSuc -> {
                ConfiguracionSucursalCFDi cs = ce.getSucursal(nuevaSuc);
                if (cs != null) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Ocurrió un error al cargar la sucursal.");
                    alert.setContentText("La sucursal " + nuevaSuc + " ya existe en la empresa: " + ce.getRazonSocial()
                            + " por favor seleccione una distinta.");
                    alert.showAndWait();
                    return;
                }
                cs = new ConfiguracionSucursalCFDi(-1, ce.getId_Empresa(), nuevaSuc, "");
                ce.addSucursal(cs);
                if (sucursales.getItems() != null) {
                    sucursales.getItems().add(cs);
                    sucursales.getSelectionModel().select(cs);
                }
            });
        }
    }

    @javafx.fxml.FXML
    void removeSucursal(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Confirmación");
        alert.setHeaderText("Está seguro de querer eliminar esta sucursal?");
        alert.setContentText("El cambio se aplicará inmediatamente incluso sin haber guardado la configuración.");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            if (sucursales.getSelectionModel() != null && sucursales.getSelectionModel().getSelectedItem() != null) {
                ConfiguracionSucursalCFDi cs = sucursales.getSelectionModel().getSelectedItem();
                sucursales.getItems().remove(cs);
                ConfiguracionEmpresaCFDi ce = empresas.getSelectionModel().getSelectedItem();
                try {
                    ce.removeSucursales(cs.getNombre());
                    alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Eliminada");
                    alert.setHeaderText("La sucursal ha sido eliminada.");
                    alert.setContentText("Sucursal " + cs.getNombre() + " eliminada de manera correcta de la empresa: "
                            + ce.getRazonSocial());
                    alert.showAndWait();
                } catch (Exception e) {
                    logger.error("Error al conectar con base de datos.", e);
                    OpenCorasaDialogs.openStackTrace("Error al conectar con base de datos.", e);

                }
            }
        }
    }

    @javafx.fxml.FXML
    void carpetasConfiguracionAutomatica(ActionEvent event) {
        String dir = Util.dirChooser(carpetasConfiguracionAutomatica.getScene().getWindow(), "");
        if (dir == null) {
            return;
        }
        if (new File(dir).exists()) {

            new File(dir + "CFDi" + File.separator).mkdirs();
            new File(dir + "XmlPrint" + File.separator).mkdirs();
            new File(dir + "Plantillas" + File.separator).mkdirs();
            new File(dir + "Pdf" + File.separator).mkdirs();
            new File(dir + "PdfC" + File.separator).mkdirs();
            new File(dir + "Pendientes" + File.separator).mkdirs();
            new File(dir + "Errores" + File.separator).mkdirs();
            new File(dir + "Procesados" + File.separator).mkdirs();
            new File(dir + "Prueba" + File.separator).mkdirs();

            try {
                // Icon, logos and both jasper templates are copied from the jar only when absent,
                // so files already in place are kept.
                if (!new File(dir + "LogoCorasa.ico").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/LogoCorasa.ico"), new File(dir + "LogoCorasa.ico"));
                }
                if (!new File(dir + "logo.png").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/logo.png"), new File(dir + "logo.png"));
                }
                if (!new File(dir + "piec_.png").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/piec_.png"), new File(dir + "piec_.png"));
                }
                if (!new File(dir + "pieo_.png").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/pieo_.png"), new File(dir + "pieo_.png"));
                }
                if (!new File(dir + "Plantillas" + File.separator + "factura.jasper").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/factura.jasper"), new File(dir + "Plantillas" + File.separator + "factura.jasper"));
                }
                if (!new File(dir + "Plantillas" + File.separator + "facturaC.jasper").exists()) {
                    Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/facturaC.jasper"),
                            new File(dir + "Plantillas" + File.separator + "facturaC.jasper"));
                }
                // Unlike the files above, the OpenSSL archive is exported and unzipped on every
                // run, into Sistema/OpenSSL under the working directory.
                File osslpath = new File("Sistema" + File.separator + "OpenSSL" + File.separator);
                osslpath.mkdirs();
                File osslzip = new File("Sistema" + File.separator + "OpenSSL" + File.separator + "OpenSSL.zip");
                Util.ExportResource(this.getClass().getResourceAsStream("/assets/SistemFiles/OpenSSL.zip"), osslzip);

                Util.unZip(osslzip, osslpath);
            } catch (Exception ex) {
                logger.error("Error al configurar automaticamente las carpetas.", ex);
                OpenCorasaDialogs.openStackTrace("Error al configurar automaticamente las carpetas.", ex);
            }

            // The fields are filled even if an export above failed. The E template is cleared
            // because no such template is exported.
            carpetasTxtPrincipal.setText(dir);
            carpetasTxtCfdi.setText(dir + "CFDi" + File.separator);
            carpetasTxtXmlPrint.setText(dir + "XmlPrint" + File.separator);
            carpetasTxtPlantillaO.setText(dir + "Plantillas" + File.separator + "factura.jasper");
            carpetasTxtPlantillaC.setText(dir + "Plantillas" + File.separator + "facturaC.jasper");
            carpetasTxtPlantillaE.setText("");
            carpetasTxtPdfO.setText(dir + "Pdf" + File.separator);
            carpetasTxtPdfC.setText(dir + "PdfC" + File.separator);
            carpetasTxtPendientes.setText(dir + "Pendientes" + File.separator);
            carpetasTxtErrores.setText(dir + "Errores" + File.separator);
            carpetasTxtProcesados.setText(dir + "Procesados" + File.separator);
            carpetasTxtPruebas.setText(dir + "Prueba" + File.separator);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPrincipal(ActionEvent event) {
        Window wind = carpetasTxtPrincipal.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtPrincipal.getText());
        if (dir != null) {
            carpetasTxtPrincipal.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnCfdi(ActionEvent event) {
        Window wind = carpetasTxtCfdi.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtCfdi.getText());
        if (dir != null) {
            carpetasTxtCfdi.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnXmlPrint(ActionEvent event) {
        Window wind = carpetasTxtXmlPrint.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtXmlPrint.getText());
        if (dir != null) {
            carpetasTxtXmlPrint.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPlantillaO(ActionEvent event) {
        Window wind = carpetasTxtPlantillaO.getScene().getWindow();
        File f = Util.fileChooser(wind, carpetasTxtPlantillaO.getText(), "jasper");
        if (f != null) {
            carpetasTxtPlantillaO.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPlantillaC(ActionEvent event) {
        Window wind = carpetasTxtPlantillaC.getScene().getWindow();
        File f = Util.fileChooser(wind, carpetasTxtPlantillaC.getText(), "jasper");
        if (f != null) {
            carpetasTxtPlantillaC.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPlantillaE(ActionEvent event) {
        Window wind = carpetasTxtPlantillaE.getScene().getWindow();
        File f = Util.fileChooser(wind, carpetasTxtPlantillaE.getText(), "jasper");
        if (f != null) {
            carpetasTxtPlantillaE.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPdfO(ActionEvent event) {
        Window wind = carpetasTxtPdfO.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtPdfO.getText());
        if (dir != null) {
            carpetasTxtPdfO.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPdfC(ActionEvent event) {
        Window wind = carpetasTxtPdfC.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtPdfC.getText());
        if (dir != null) {
            carpetasTxtPdfC.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPendientes(ActionEvent event) {
        Window wind = carpetasTxtPendientes.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtPendientes.getText());
        if (dir != null) {
            carpetasTxtPendientes.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnErrores(ActionEvent event) {
        Window wind = carpetasTxtErrores.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtErrores.getText());
        if (dir != null) {
            carpetasTxtErrores.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnProcesados(ActionEvent event) {
        Window wind = carpetasTxtProcesados.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtProcesados.getText());
        if (dir != null) {
            carpetasTxtProcesados.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void carpetasBtnPrueba(ActionEvent event) {
        Window wind = carpetasTxtPruebas.getScene().getWindow();
        String dir = Util.dirChooser(wind, carpetasTxtPruebas.getText());
        if (dir != null) {
            carpetasTxtPruebas.setText(dir);
        }
    }

    @javafx.fxml.FXML
    void impresoraUnica(ActionEvent event) {
        boolean flag = !impresoraUnica.isSelected();
        impresoraOriginal.setDisable(flag);
        impresoraCopia.setDisable(flag);
    }

    @javafx.fxml.FXML
    void impresoraBtnLogo(ActionEvent event) {
        Window wind = impresoraTxtLogo.getScene().getWindow();
        File f = Util.fileChooser(wind, impresoraTxtLogo.getText());
        if (f != null) {
            impresoraTxtLogo.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void expidiendoSucursal(ActionEvent event) {
        boolean flag = !expidiendoSucursal.isSelected();
        expCalle.setDisable(flag);
        expExterior.setDisable(flag);
        expInterior.setDisable(flag);
        expColonia.setDisable(flag);
        expCodigoPostal.setDisable(flag);
        expMunicipio.setDisable(flag);
        expLocalidad.setDisable(flag);
        expEstado.setDisable(flag);
    }

    @javafx.fxml.FXML
    void selloBtnCertificado(ActionEvent event) {
        Window wind = selloBtnCertificado.getScene().getWindow();
        File f = Util.fileChooser(wind, selloTxtCertificado.getText(), "cer");
        if (f != null) {
            selloTxtCertificado.setText(f.getAbsolutePath());
        }

    }

    @javafx.fxml.FXML
    void selloBtnLlave(ActionEvent event) {
        Window wind = selloBtnLlave.getScene().getWindow();
        File f = Util.fileChooser(wind, selloTxtLlave.getText(), "key");
        if (f != null) {
            selloTxtLlave.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void selloBtnExportar(ActionEvent event) {
        try {
            if (empresas.getSelectionModel() != null && empresas.getSelectionModel().getSelectedItem() != null) {
                ConfiguracionEmpresaCFDi ce = empresas.getSelectionModel().getSelectedItem();
                if (ce != null) {
                    Window wind = selloBtnExportar.getScene().getWindow();
                    String path = Util.dirChooser(wind, "");
                    if (path == null) {
                        return;
                    }

                    Certificate cert = Crypto.getCertificado(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc());
                    try (FileOutputStream out = new FileOutputStream(new File(path + ce.getRfc() + ".cer"))) {
                        IOUtils.write(cert.getEncoded(), out);
                    }

                    PrivateKey key = Crypto.getPrivateKey(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc());
                    try (FileOutputStream out = new FileOutputStream(new File(path + ce.getRfc() + ".key"))) {
                        IOUtils.write(key.getEncoded(), out);
                    }
                    Alert alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Correcto");
                    alert.setHeaderText("Sello exportado correctamente.");
                    alert.setContentText("Recuerde que la contraseña del sello es: " + ce.getContraseñaSello());
                    alert.showAndWait();
                }
            }
        } catch (Exception ex) {
            logger.error("Error al exportar certificado.", ex);
            OpenCorasaDialogs.openStackTrace("Error al exportar certificado.", ex);

        }

    }

    @javafx.fxml.FXML
    void selloBtnCargar(ActionEvent event) {
        try {
            if (empresas.getSelectionModel() != null && empresas.getSelectionModel().getSelectedItem() != null) {
                String certRfc = Crypto.getRfcFromCertificate(new File(selloTxtCertificado.getText()));
                ConfiguracionEmpresaCFDi ce = config.getEmpresa(certRfc);

                if (ce == null) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("No se pudo guardar el sello.");
                    alert.setContentText("No se cuenta con la empresa a la que se intentó dar de alta el sello: " + certRfc);
                    alert.showAndWait();
                    return;
                }
                if (!new ValidacionesRegex().isRFC(ce.getRfc())) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error en la información.");
                    alert.setContentText("El RFC: " + ce.getRfc() + " no se detectó como válido.");
                    alert.showAndWait();
                    return;
                }
                if (!Crypto.crearKeystore(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword())) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error en la información.");
                    alert.setContentText("Ocurrió un error al crear almacen de llaves.");
                    alert.showAndWait();
                    return;
                }

                if (Crypto.AliasEnKeystore(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc())) {
                    Alert alert = new Alert(AlertType.CONFIRMATION);
                    alert.setTitle("Advertencia");
                    alert.setHeaderText("Ya exste un registro.");
                    alert.setContentText("Ya existe un sello para este RFC, ¿Desea sobreescribirlo?");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() != ButtonType.OK) {
                        return;

                    }
                }

                if (!Crypto.verificarCertificado(selloTxtCertificado.getText(), selloTxtLlave.getText(), String.valueOf(selloTxtContraseña.getText()))) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error en la información.");
                    alert.setContentText("El certificado no corresponde a la llave privada o la contraseña es incorrecta.");
                    alert.showAndWait();
                    return;
                }
                if (!Crypto.importKey(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), selloTxtCertificado.getText(), selloTxtLlave.getText(), selloTxtContraseña.getText(), ce.getRfc())) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error en la información.");
                    alert.setContentText("Error al importar llave privada al keystore.");
                    alert.showAndWait();
                    return;
                }

                // Set only after a successful import, and kept on the company object with the PFX
                // string. If building the PFX fails, the password is already set while no PFX is
                // stored.
                ce.setContraseñaSello(selloTxtContraseña.getText());

                String pfx = Crypto.getPFXString(selloTxtCertificado.getText(), selloTxtLlave.getText(), String.valueOf(selloTxtContraseña.getText()), ConfiguracionCFDi.getPassword());
                if (pfx != null) {
                    ce.setPFX(pfx);
                    Alert alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Correcto");
                    alert.setHeaderText("Carga terminada.");
                    alert.setContentText("Los archivos han sido importados correctamente.");
                    alert.showAndWait();
                    return;
                } else {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error en la información.");
                    alert.setContentText("Ocurrió un error al generar la cadena pfx.");
                    alert.showAndWait();
                    return;
                }
            }
        } catch (Exception ex) {
            logger.error("Error al cargar sello en keystore.", ex);
            OpenCorasaDialogs.openStackTrace("Error al cargar sello en keystore.", ex);
            return;
        }
    }

    @javafx.fxml.FXML
    void mssql(ActionEvent event) {
        if (mssql.isSelected()) {
            bdTxtInstancia.setDisable(false);
            bdTxtInstancia.setText("");
        }
    }

    @javafx.fxml.FXML
    void mysql(ActionEvent event) {
        if (mysql.isSelected()) {
            bdTxtInstancia.setDisable(true);
            bdTxtInstancia.setText("MySQL");
        }
    }

    @javafx.fxml.FXML
    void postgres(ActionEvent event) {
        if (postgres.isSelected()) {
            bdTxtInstancia.setDisable(true);
            bdTxtInstancia.setText("PostgreSQL");
        }
    }

    @javafx.fxml.FXML
    void bdTxtProbarConexion(ActionEvent event) {
        bdTxtProbarConexion.setText("Probando . . .");
        bdTxtProbarConexion.setDisable(true);
        Thread t = new Thread(() -> {
            try {
                CFDiBD.testConnection(bdTxtServidor.getText(), bdTxtInstancia.getText(),
                        bdTxtBaseDatos.getText(), bdTxtUsuario.getText(), bdTxtContraseña.getText());
                Platform.runLater(() -> {
                    Alert alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Correcto");
                    alert.setHeaderText("Conexión Exitosa.");
                    alert.setContentText("La prueba de la conexión con la base de datos ha sido exitosa.");
                    alert.showAndWait();
                    bdTxtProbarConexion.setText("Probar conexión");
                    bdTxtProbarConexion.setDisable(false);
                });

            } catch (Exception e) {
                logger.error("Error al probar conexión a base de datos.", e);
                Platform.runLater(() -> {
                    OpenCorasaDialogs.openStackTrace("Error al probar conexión a base de datos.", e);
                    bdTxtProbarConexion.setText("Probar conexión");
                    bdTxtProbarConexion.setDisable(false);
                });
            }
        });
        t.start();
    }

    @javafx.fxml.FXML
    void mailBtnAdjunto(ActionEvent event) {
        Window wind = mailTxtAdjunto.getScene().getWindow();
        File f = Util.fileChooser(wind, mailTxtAdjunto.getText());
        if (f != null) {
            mailTxtAdjunto.setText(f.getAbsolutePath());
        }
    }

    @javafx.fxml.FXML
    void mailBtnProbar(ActionEvent event) {
        mailBtnProbar.setText("Probando . . .");
        mailBtnProbar.setDisable(true);
        Thread t = new Thread(() -> {
            try {
                EmailEnvio email = new EmailEnvio(
                        mailTxtRemitente.getText(),
                        mailTxtContraseña.getText(),
                        mailTxtSmtp.getText(),
                        Integer.parseInt(mailTxtPuerto.getText()),
                        mailJcbCifrado.getSelectionModel().getSelectedItem()
                );
                EmailObject obj = new EmailObject();
                obj.setAsunto(mailTxtAsunto.getText());
                obj.setMensaje(mailTextMensaje.getHtmlText());
                obj.setFecha(new Date());
                obj.setPara(mailTxtReceptor.getText());

                Respuesta respuesta = email.sendEmail(obj);
                Platform.runLater(() -> {
                    AlertType type;
                    String title;
                    String header;
                    String content;
                    if (respuesta.isExito()) {
                        type = AlertType.INFORMATION;
                        title = "Correcto";
                        header = "Prueba Exitosa";
                        content = "La prueba del correo ha sido exitosa.";
                    } else {
                        type = AlertType.ERROR;
                        title = "Error";
                        header = "Error al probar correo: " + respuesta.getErrorGeneral();
                        content = String.join("\n", respuesta.getErroresDetallados());
                    }
                    Alert alert = new Alert(type);
                    alert.setTitle(title);
                    alert.setHeaderText(header);
                    alert.setContentText(content);
                    alert.showAndWait();
                    mailBtnProbar.setText("Probar");
                    mailBtnProbar.setDisable(false);
                });

            } catch (Exception e) {
                logger.error("Error al probar envío de correos.", e);
                Platform.runLater(() -> {
                    OpenCorasaDialogs.openStackTrace("Error al probar envío de correos.", e);
                    mailBtnProbar.setText("Probar");
                    mailBtnProbar.setDisable(false);

                });
            }
        });
        t.start();
    }

    @FXML
    public void bdBtnRespaldo(ActionEvent event) {
        // A cancelled chooser leaves the field as it was.
        String dir = Util.dirChooser(carpetasConfiguracionAutomatica.getScene().getWindow(), "");
        if (dir != null) {
            bdTxtRespaldo.setText(dir);
        }
    }

    /**
     * Covers the company-level controls, including the empresas combo itself. initialize calls it
     * with true when there are no companies, and the company listener passes whether the new
     * selection is null.
     */
    private void deshabilitarPanelesGenerales(boolean flag) {
        empresas.setDisable(flag);
        habilitarEmpresa.setDisable(flag);
        pruebas.setDisable(flag);
        guardarPruebasBD.setDisable(flag);
        distribuidorCarpetas.setDisable(flag);
        globosInformativos.setDisable(flag);
        timeTray.setDisable(flag);
        habilitarTray.setDisable(flag);
        corregirTxt.setDisable(flag);

        rfc.setDisable(flag);
        razonSocial.setDisable(flag);
        regimenFiscal.setDisable(flag);
        domCalle.setDisable(flag);
        domExterior.setDisable(flag);
        domInterior.setDisable(flag);
        domColonia.setDisable(flag);
        domCodigoPostal.setDisable(flag);
        domMunicipio.setDisable(flag);
        domLocalidad.setDisable(flag);
        domEstado.setDisable(flag);

        selloTxtCertificado.setDisable(flag);
        selloTxtNoCertificado.setDisable(flag);
        selloTxtLlave.setDisable(flag);
        selloBtnCertificado.setDisable(flag);
        selloBtnLlave.setDisable(flag);
        selloBtnExportar.setDisable(flag);
        selloBtnCargar.setDisable(flag);
        selloTxtContraseña.setDisable(flag);

        bdTxtRespaldo.setDisable(flag);
        bdComboTipoRespaldo.setDisable(flag);
        bdTxtHr.setDisable(flag);
        bdTxtMin.setDisable(flag);
        bdTxtSeg.setDisable(flag);
        bdTxtNumResp.setDisable(flag);

        agregarSucursal.setDisable(flag);
        eliminarSucursal.setDisable(flag);
        eliminarEmpresa.setDisable(flag);

    }

    /**
     * Besides the empty-branch case, llenarConfiguracionSucursal calls it with false when the
     * branch expedites, which enables every branch control, the exp* fields included.
     */
    private void deshabilitarPanelesSucursales(boolean flag) {
        sucursales.setDisable(flag);
        habilitarSucursal.setDisable(flag);
        contrato.setDisable(flag);
        cuenta.setDisable(flag);
        contraseña.setDisable(flag);
        contraseñaAdministrativa.setDisable(flag);
        series.setDisable(flag);
        addSerie.setDisable(flag);
        removeSerie.setDisable(flag);
        prodigia.setDisable(flag);
        fel.setDisable(flag);
        eliminarSucursal.setDisable(flag);

        carpetasComprobante.setDisable(flag);
        carpetasConfiguracionAutomatica.setDisable(flag);
        carpetasBtnPrincipal.setDisable(flag);
        carpetasBtnCfdi.setDisable(flag);
        carpetasBtnXmlPrint.setDisable(flag);
        carpetasBtnPlantillaO.setDisable(flag);
        carpetasBtnPlantillaC.setDisable(flag);
        carpetasBtnPlantillaE.setDisable(flag);
        carpetasBtnPdfO.setDisable(flag);
        carpetasBtnPdfC.setDisable(flag);
        carpetasBtnPendientes.setDisable(flag);
        carpetasBtnErrores.setDisable(flag);
        carpetasBtnProcesados.setDisable(flag);
        carpetasBtnPrueba.setDisable(flag);

        carpetasTxtPrincipal.setDisable(flag);
        carpetasTxtCfdi.setDisable(flag);
        carpetasTxtXmlPrint.setDisable(flag);
        carpetasTxtPlantillaO.setDisable(flag);
        carpetasTxtPlantillaC.setDisable(flag);
        carpetasTxtPlantillaE.setDisable(flag);
        carpetasTxtPdfO.setDisable(flag);
        carpetasTxtPdfC.setDisable(flag);
        carpetasTxtPendientes.setDisable(flag);
        carpetasTxtErrores.setDisable(flag);
        carpetasTxtProcesados.setDisable(flag);
        carpetasTxtPruebas.setDisable(flag);

        mailTxtRemitente.setDisable(flag);
        mailTxtAsunto.setDisable(flag);
        mailTxtReceptor.setDisable(flag);
        mailTxtSmtp.setDisable(flag);
        mailTxtPuerto.setDisable(flag);
        mailTxtAdjunto.setDisable(flag);
        mailTxtContraseña.setDisable(flag);
        mailBtnProbar.setDisable(flag);
        mailBtnAdjunto.setDisable(flag);
        mailTextMensaje.setDisable(flag);
        mailJcbCifrado.setDisable(flag);
        mailContadoXml.setDisable(flag);
        mailCreditoXml.setDisable(flag);
        mailConfirmacion.setDisable(flag);
        mailContadoPdfO.setDisable(flag);
        mailContadoPdfC.setDisable(flag);
        mailCreditoPdfO.setDisable(flag);
        mailCreditoPdfC.setDisable(flag);

        impresoraUnica.setDisable(flag);
        impresoraTxt.setDisable(flag);
        impresoraComprobante.setDisable(flag);
        impresoraOriginal.setDisable(flag);
        impresoraCopia.setDisable(flag);
        impresoraContadoOriginal.setDisable(flag);
        impresoraContadoCopia.setDisable(flag);
        impresoraContadoEmail.setDisable(flag);
        impresoraCreditoOriginal.setDisable(flag);
        impresoraCreditoCopia.setDisable(flag);
        impresoraCreditoEmail.setDisable(flag);
        impresoraTxtLogo.setDisable(flag);
        impresoraPaginaWeb.setDisable(flag);
        impresoraTelefono.setDisable(flag);
        impresoraCorreo.setDisable(flag);
        impresoraBtnLogo.setDisable(flag);
        desglozarImpuestos.setDisable(flag);

        expCalle.setDisable(flag);
        expExterior.setDisable(flag);
        expInterior.setDisable(flag);
        expColonia.setDisable(flag);
        expCodigoPostal.setDisable(flag);
        expMunicipio.setDisable(flag);
        expLocalidad.setDisable(flag);
        expidiendoSucursal.setDisable(flag);
        expEstado.setDisable(flag);
    }

    /**
     * The explicit load after selectFirst is needed because initialize calls this before the
     * company listener is attached, so the selection alone would not fill the form.
     */
    private void llenarEmpresas() {
        empresas.getItems().clear();
        if (config.getEmpresas() != null && !config.getEmpresas().isEmpty()) {
            empresas.getItems().addAll(config.getEmpresas());
            if (!empresas.getItems().isEmpty()) {
                empresas.getSelectionModel().selectFirst();
                llenarConfiguracionEmpresa(empresas.getSelectionModel().getSelectedItem());
            }
        }
    }

    /**
     * Clearing first means a field that is null on this company shows blank instead of the
     * previous company's value. The branch list is then refilled, and its first branch is loaded
     * explicitly.
     */
    private void llenarConfiguracionEmpresa(ConfiguracionEmpresaCFDi ce) {
        if (ce != null) {
            limpiarConfiguracionEmpresa();
            //General
            // The enabled state is kept per application port: the one in its field, which guardar
            // writes.
            habilitarEmpresa.setSelected(ce.isHabilitarEmpresa(puertoAplicacion.getText()));

            pruebas.setSelected(ce.isPrueba());
            guardarPruebasBD.setSelected(ce.isGuardarPrueba());

            distribuidorCarpetas.setSelected(ce.isDistribuidor());

            if (ce.getDistribucion() != null) {
                distribucion.getSelectionModel().select(ce.getDistribucion());
            }

            globosInformativos.setSelected(ce.isGlobosInformativos());
            corregirTxt.setSelected(ce.isCorregirTXT());
            timeTray.setText(ce.getTimeTray());
            habilitarTray.setSelected(ce.isTray());

            // RFC
            if (ce.getRfc() != null) {
                rfc.setText(ce.getRfc());
            }
            if (ce.getRazonSocial() != null) {
                razonSocial.setText(ce.getRazonSocial());
            }
            // Regimen
            try {
                if (ce.getRegimenFiscal() != null && regimenFiscal.getSelectionModel() != null) {
                    regimenFiscal.getSelectionModel().select(ce.getRegimenFiscal());
                }
            } catch (Exception e) {
                logger.error("Error al cargar catálogo de régimenes fiscales.", e);
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de régimenes fiscales.", e);
            }

            //Direccion
            if (ce.getCalle() != null) {
                domCalle.setText(ce.getCalle());
            }
            if (ce.getNoExt() != null) {
                domExterior.setText(ce.getNoExt());
            }
            if (ce.getNoInt() != null) {
                domInterior.setText(ce.getNoInt());
            }
            if (ce.getColonia() != null) {
                domColonia.setText(ce.getColonia());
            }
            if (ce.getCp() != null) {
                domCodigoPostal.setText(ce.getCp());
            }
            if (ce.getMunicipio() != null) {
                domMunicipio.setText(ce.getMunicipio());
            }
            if (ce.getLocalidad() != null) {
                domLocalidad.setText(ce.getLocalidad());
            }

            try {
                if (ce.getEstado() != null && domEstado.getSelectionModel() != null) {
                    domEstado.getSelectionModel().select(ce.getEstado());
                }
            } catch (Exception ex) {
                logger.error("Error al cargar catálogo de estados.", ex);
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de estados.", ex);
            }

            // Sucursales
            sucursales.getItems().clear();
            if (ce.getSucursales() != null && !ce.getSucursales().isEmpty()) {
                sucursales.getItems().addAll(ce.getSucursales());
                if (!sucursales.getItems().isEmpty()) {
                    sucursales.getSelectionModel().selectFirst();
                    llenarConfiguracionSucursal(sucursales.getSelectionModel().getSelectedItem());
                }
            }
        }
    }

    /**
     * Resets only the company-level fields; the distribucion selection is not touched here.
     */
    private void limpiarConfiguracionEmpresa() {
        habilitarEmpresa.setSelected(false);
        pruebas.setSelected(false);
        guardarPruebasBD.setSelected(false);
        distribuidorCarpetas.setSelected(false);
        globosInformativos.setSelected(false);
        corregirTxt.setSelected(false);
        timeTray.setText("");
        habilitarTray.setSelected(false);
        // RFC
        rfc.setText("");
        razonSocial.setText("");
        // Regimen
        regimenFiscal.getSelectionModel().clearSelection();
        //Direccion
        domCalle.setText("");
        domExterior.setText("");
        domInterior.setText("");
        domColonia.setText("");
        domCodigoPostal.setText("");
        domMunicipio.setText("");
        domLocalidad.setText("");
        domEstado.getSelectionModel().clearSelection();
    }

    /**
     * PAC values other than "PROD" and "FEL" leave both buttons cleared. The credentials are read
     * under the stored PAC key, so the form shows the pair for the PAC last saved. The mail port
     * is shown only when it is above zero.
     */
    private void llenarConfiguracionSucursal(ConfiguracionSucursalCFDi cs) {
        if (cs != null) {
            limpiarConfiguracionSucursal();
            // PAC / Servicio
            if (cs.getPAC() != null) {
                switch (cs.getPAC()) {
                    case "PROD":
                        prodigia.setSelected(true);
                        break;
                    case "FEL":
                        fel.setSelected(true);
                        fel.setSelected(true);
                        break;
                    default:
                        break;
                }
            }
            if (cs.getServicio() != null) {
                switch (cs.getServicio()) {
                    case "Facturador":
                        facturador.setSelected(true);
                        break;
                    case "Timbrador":
                        timbrador.setSelected(true);
                        break;
                    default:
                        break;
                }
            }

            habilitarSucursal.setSelected(cs.isHabilitarSucursal(puertoAplicacion.getText()));
            if (cs.getContratoCSD(cs.getPAC()) != null) {
                contrato.setText(cs.getContratoCSD(cs.getPAC()));
            }
            if (cs.getCuentaCSD(cs.getPAC()) != null) {
                cuenta.setText(cs.getCuentaCSD(cs.getPAC()));
            }
            if (cs.getContraseñaCSD(cs.getPAC()) != null) {
                contraseña.setText(cs.getContraseñaCSD(cs.getPAC()));
            }
            if (cs.getAdminPassword() != null) {
                contraseñaAdministrativa.setText(cs.getAdminPassword());
            }

            // Series are reloaded on every branch change, and the first one is selected when any
            // exist.
            series.getItems().clear();
            if (cs.getSeries() != null) {
                series.getItems().addAll(cs.getSeries());
                if (!series.getItems().isEmpty()) {
                    series.getSelectionModel().selectFirst();
                }
            }

            // Tab Carpetas
            if (carpetasComprobante.getSelectionModel() != null && carpetasComprobante.getSelectionModel().getSelectedItem() != null) {
                c_TipoDeComprobante compCarp = carpetasComprobante.getSelectionModel().getSelectedItem();
                if (compCarp != null) {
                    llenarConfiguracionCarpetas(cs, compCarp);
                }
            }
            // tab Email
            if (cs.getRemitente() != null) {
                mailTxtRemitente.setText(cs.getRemitente());
            }
            if (cs.getAsunto() != null) {
                mailTxtAsunto.setText(cs.getAsunto());
            }
            if (cs.getReceptor() != null) {
                mailTxtReceptor.setText(cs.getReceptor());
            }
            if (cs.getSmtp() != null) {
                mailTxtSmtp.setText(cs.getSmtp());
            }
            if (cs.getPuerto() > 0) {
                mailTxtPuerto.setText(String.valueOf(cs.getPuerto()));
            }
            if (cs.getAdjuntoAdicional() != null) {
                mailTxtAdjunto.setText(cs.getAdjuntoAdicional());
            }
            if (cs.getContraseña() != null) {
                mailTxtContraseña.setText(cs.getContraseña());
            }
            if (cs.getMensaje() != null) {
                mailTextMensaje.setHtmlText(cs.getMensaje());
            }
            if (cs.getCifrado() != null && mailJcbCifrado.getSelectionModel() != null) {
                mailJcbCifrado.getSelectionModel().select(cs.getCifrado());
            }

            mailContadoXml.setSelected(cs.isXmlContado());
            mailCreditoXml.setSelected(cs.isXmlCredito());
            mailConfirmacion.setSelected(cs.isConfirmacionRecibido());
            mailContadoPdfO.setSelected(cs.isPdfOContado());
            mailContadoPdfC.setSelected(cs.isPdfCContado());
            mailCreditoPdfO.setSelected(cs.isPdfOCredito());
            mailCreditoPdfC.setSelected(cs.isPdfCCredito());

            // tab Impresoras
            impresoraUnica.setSelected(cs.isImpresoraUnica());
            impresoraTxt.setSelected(cs.isTomarTXT());
            if (cs.getImpresora() != null) {
                impresoraOriginal.getSelectionModel().select(cs.getImpresora());
            }
            if (cs.getImpresoraC() != null && impresoraCopia.getSelectionModel() != null) {
                impresoraCopia.getSelectionModel().select(cs.getImpresoraC());
            }

            if (impresoraComprobante.getSelectionModel() != null && impresoraComprobante.getSelectionModel().getSelectedItem() != null) {
                c_TipoDeComprobante compImp = impresoraComprobante.getSelectionModel().getSelectedItem();
                if (compImp != null) {
                    llenarConfiguracionImpresiones(cs, compImp);
                }
            }

            if (cs.getLogo() != null) {
                impresoraTxtLogo.setText(cs.getLogo());
            }
            if (cs.getPaginaWeb() != null) {
                impresoraPaginaWeb.setText(cs.getPaginaWeb());
            }
            if (cs.getTelefono() != null) {
                impresoraTelefono.setText(cs.getTelefono());
            }
            if (cs.getCorreo() != null) {
                impresoraCorreo.setText(cs.getCorreo());
            }
            desglozarImpuestos.setSelected(cs.isDesglozarImpuestos());

            //Expedido Sucursal
            expidiendoSucursal(null);
            if (cs.getcalle() != null) {
                expCalle.setText(cs.getcalle());
            }
            if (cs.getnoExterior() != null) {
                expExterior.setText(cs.getnoExterior());
            }
            if (cs.getnoInterior() != null) {
                expInterior.setText(cs.getnoInterior());
            }
            if (cs.getcolonia() != null) {
                expColonia.setText(cs.getcolonia());
            }
            if (cs.getcp() != null) {
                expCodigoPostal.setText(cs.getcp());
            }
            if (cs.getmunicipio() != null) {
                expMunicipio.setText(cs.getmunicipio());
            }
            if (cs.getlocalidad() != null) {
                expLocalidad.setText(cs.getlocalidad());
            }
            if (cs.isExpidiendoSucursal()) {
                expidiendoSucursal.setSelected(cs.isExpidiendoSucursal());
                deshabilitarPanelesSucursales(!cs.isExpidiendoSucursal());
            }
            try {
                if (cs.getEstado() != null && expEstado.getSelectionModel() != null) {
                    expEstado.getSelectionModel().select(cs.getEstado());
                }
            } catch (Exception ex) {
                logger.error("Error al cargar catálogo de estados.", ex);
                OpenCorasaDialogs.openStackTrace("Error al cargar catálogo de estados.", ex);
            }
        }
    }

    /**
     * Folder paths, copy counts, printer combos and series are not reset here. Their loaders
     * overwrite them: the folder loader writes "" for null values, and the counts are always set.
     */
    private void limpiarConfiguracionSucursal() {
        habilitarSucursal.setSelected(false);

        contrato.setText("");
        cuenta.setText("");
        contraseña.setText("");
        contraseñaAdministrativa.setText("");

        prodigia.setSelected(false);
        fel.setSelected(false);
        // tab Email
        mailTxtRemitente.setText("");
        mailTxtAsunto.setText("");
        mailTxtReceptor.setText("");
        mailTxtSmtp.setText("");
        mailTxtPuerto.setText("");
        mailTxtAdjunto.setText("");
        mailTxtContraseña.setText("");
        mailTextMensaje.setHtmlText("");

        mailContadoXml.setSelected(false);
        mailCreditoXml.setSelected(false);
        mailConfirmacion.setSelected(false);
        mailContadoPdfO.setSelected(false);
        mailContadoPdfC.setSelected(false);
        mailCreditoPdfO.setSelected(false);
        mailCreditoPdfC.setSelected(false);

        // tab Impresoras
        impresoraUnica.setSelected(false);
        impresoraTxt.setSelected(false);
        impresoraTxtLogo.setText("");
        impresoraPaginaWeb.setText("");
        impresoraTelefono.setText("");
        impresoraCorreo.setText("");
        //Expedido Sucursal
        expCalle.setText("");
        expExterior.setText("");
        expInterior.setText("");
        expColonia.setText("");
        expCodigoPostal.setText("");
        expMunicipio.setText("");
        expLocalidad.setText("");
        expidiendoSucursal.setSelected(false);
    }

    /**
     * The principal folder comes from the branch alone; every other path is looked up by the type
     * code from getC_TipoDeComprobante. A null path shows as blank, so paths of one type never
     * leak into another.
     */
    private void llenarConfiguracionCarpetas(ConfiguracionSucursalCFDi cs, c_TipoDeComprobante comp) {
        if (cs.getTxtPrincipal() != null) {
            carpetasTxtPrincipal.setText(cs.getTxtPrincipal());
        } else {
            carpetasTxtPrincipal.setText("");
        }
        if (cs.getTxtCfdi(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtCfdi.setText(cs.getTxtCfdi(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtCfdi.setText("");
        }
        if (cs.getTxtXmlPrint(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtXmlPrint.setText(cs.getTxtXmlPrint(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtXmlPrint.setText("");
        }
        if (cs.getTxtPlantillaO(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPlantillaO.setText(cs.getTxtPlantillaO(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPlantillaO.setText("");
        }
        if (cs.getTxtPlantillaC(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPlantillaC.setText(cs.getTxtPlantillaC(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPlantillaC.setText("");
        }
        if (cs.getTxtPlantillaE(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPlantillaE.setText(cs.getTxtPlantillaE(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPlantillaE.setText("");
        }
        if (cs.getTxtPdfO(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPdfO.setText(cs.getTxtPdfO(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPdfO.setText("");
        }
        if (cs.getTxtPdfC(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPdfC.setText(cs.getTxtPdfC(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPdfC.setText("");
        }
        if (cs.getTxtPendientes(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPendientes.setText(cs.getTxtPendientes(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPendientes.setText("");
        }
        if (cs.getTxtErrores(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtErrores.setText(cs.getTxtErrores(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtErrores.setText("");
        }
        if (cs.getTxtProcesados(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtProcesados.setText(cs.getTxtProcesados(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtProcesados.setText("");
        }
        if (cs.getTxtPrueba(comp.getC_TipoDeComprobante()) != null) {
            carpetasTxtPruebas.setText(cs.getTxtPrueba(comp.getC_TipoDeComprobante()));
        } else {
            carpetasTxtPruebas.setText("");
        }
    }

    /**
     * Each count is turned into text with String.valueOf. For the selected type, the
     * contado-original field shows getContadoO of that type's code.
     */
    private void llenarConfiguracionImpresiones(ConfiguracionSucursalCFDi cs, c_TipoDeComprobante comp) {
        impresoraContadoOriginal.setText(String.valueOf(cs.getContadoO(comp.getC_TipoDeComprobante())));
        impresoraContadoCopia.setText(String.valueOf(cs.getContadoC(comp.getC_TipoDeComprobante())));
        impresoraContadoEmail.setText(String.valueOf(cs.getContadoE(comp.getC_TipoDeComprobante())));
        impresoraCreditoOriginal.setText(String.valueOf(cs.getCreditoO(comp.getC_TipoDeComprobante())));
        impresoraCreditoCopia.setText(String.valueOf(cs.getCreditoC(comp.getC_TipoDeComprobante())));
        impresoraCreditoEmail.setText(String.valueOf(cs.getCreditoE(comp.getC_TipoDeComprobante())));
    }

    /**
     * Text fields always overwrite, so a blank field stores "". The régimen and state combos
     * overwrite only when a non-null value is read, so an emptied combo keeps the stored value.
     */
    private void guardarConfiguracionEmpresa(ConfiguracionEmpresaCFDi ce) {
        if (ce != null) {
            //General
            // Stored under the port in its field, which guardar writes, so a company left before the
            // first save keeps its flag.
            ce.setHabilitarEmpresa(habilitarEmpresa.isSelected(), puertoAplicacion.getText());
            ce.setPrueba(pruebas.isSelected());
            ce.setGuardarPrueba(guardarPruebasBD.isSelected());
            ce.setDistribuidor(distribuidorCarpetas.isSelected());
            if (distribucion.getSelectionModel() != null && distribucion.getSelectionModel().getSelectedItem() != null) {
                ce.setDistribucion(distribucion.getSelectionModel().getSelectedItem());
            }
            ce.setGlobosInformativos(globosInformativos.isSelected());
            ce.setCorregirTXT(corregirTxt.isSelected());
            ce.setTimeTray(timeTray.getText());
            ce.setTray(habilitarTray.isSelected());
            // RFC
            ce.setRfc(rfc.getText());
            ce.setRazonSocial(razonSocial.getText());

            if (regimenFiscal.getSelectionModel() != null && regimenFiscal.getSelectionModel().getSelectedItem() != null) {
                c_RegimenFiscal aux = FxUtils.getComboBoxValue(regimenFiscal);
                if (aux != null) {
                    ce.setRegimenFiscal(aux);
                }
            }

            //Direccion
            ce.setCalle(domCalle.getText());
            ce.setNoExt(domExterior.getText());
            ce.setNoInt(domInterior.getText());
            ce.setColonia(domColonia.getText());
            ce.setCp(domCodigoPostal.getText());
            ce.setMunicipio(domMunicipio.getText());
            ce.setLocalidad(domLocalidad.getText());

            if (domEstado.getSelectionModel() != null && domEstado.getSelectionModel().getSelectedItem() != null) {
                c_Estado aux = FxUtils.getComboBoxValue(domEstado);
                if (aux != null) {
                    ce.setEstado(aux);
                }
            }
        }
    }

    private void guardarConfiguracionSucursal(ConfiguracionSucursalCFDi cs) {
        if (cs != null) {
            cs.setHabilitarSucursal(habilitarSucursal.isSelected(), puertoAplicacion.getText());
            // The PAC is updated before the credentials are written, so they go under the PAC now
            // selected. After cambioFEL has loaded the FEL values, saving stores the fields under
            // "FEL".
            if (prodigia.isSelected()) {
                cs.setPAC("PROD");
            } else if (fel.isSelected()) {
                cs.setPAC("FEL");
            }
            if (facturador.isSelected()) {
                cs.setServicio("Facturador");
            } else if (timbrador.isSelected()) {
                cs.setServicio("Timbrador");
            }

            cs.setContratoCSD(contrato.getText(), cs.getPAC());
            cs.setCuentaCSD(cuenta.getText(), cs.getPAC());
            cs.setContraseñaCSD(contraseña.getText(), cs.getPAC());
            cs.setAdminPassword(contraseñaAdministrativa.getText());

            // Tab Carpetas
            if (carpetasComprobante.getSelectionModel() != null && carpetasComprobante.getSelectionModel().getSelectedItem() != null) {
                c_TipoDeComprobante compCarp = carpetasComprobante.getSelectionModel().getSelectedItem();
                if (compCarp != null) {
                    guardarConfiguracionCarpetas(cs, compCarp);

                }
            }
            // tab Email
            cs.setRemitente(mailTxtRemitente.getText());
            cs.setAsunto(mailTxtAsunto.getText());
            cs.setReceptor(mailTxtReceptor.getText());
            cs.setSmtp(mailTxtSmtp.getText());
            // Only text that passes Util.isEntero replaces the port. A blank or non-numeric value
            // keeps the previous port.
            if (Util.isEntero(mailTxtPuerto.getText())) {
                cs.setPuerto(Integer.parseInt(mailTxtPuerto.getText()));
            }
            cs.setAdjuntoAdicional(mailTxtAdjunto.getText());
            cs.setContraseña(mailTxtContraseña.getText());
            cs.setMensaje(mailTextMensaje.getHtmlText());

            if (mailJcbCifrado.getSelectionModel() != null && mailJcbCifrado.getSelectionModel().getSelectedItem() != null) {
                cs.setCifrado(mailJcbCifrado.getSelectionModel().getSelectedItem());
            }
            cs.setXmlContado(mailContadoXml.isSelected());
            cs.setXmlCredito(mailCreditoXml.isSelected());
            cs.setConfirmacionRecibido(mailConfirmacion.isSelected());
            cs.setPdfOContado(mailContadoPdfO.isSelected());
            cs.setPdfCContado(mailContadoPdfC.isSelected());
            cs.setPdfOCredito(mailCreditoPdfO.isSelected());
            cs.setPdfCCredito(mailCreditoPdfC.isSelected());

            // tab Impresoras
            cs.setImpresoraUnica(impresoraUnica.isSelected());
            cs.setTomarTXT(impresoraTxt.isSelected());
            if (impresoraOriginal.getSelectionModel() != null && impresoraOriginal.getSelectionModel().getSelectedItem() != null) {
                cs.setImpresora(impresoraOriginal.getSelectionModel().getSelectedItem());
            }
            if (impresoraCopia.getSelectionModel() != null && impresoraCopia.getSelectionModel().getSelectedItem() != null) {
                cs.setImpresoraC(impresoraCopia.getSelectionModel().getSelectedItem());
            }
            if (impresoraComprobante.getSelectionModel() != null && impresoraComprobante.getSelectionModel().getSelectedItem() != null) {
                c_TipoDeComprobante compImp = impresoraComprobante.getSelectionModel().getSelectedItem();
                if (compImp != null) {
                    guardarConfiguracionImpresiones(cs, compImp);
                }
            }
            cs.setLogo(impresoraTxtLogo.getText());
            cs.setPaginaWeb(impresoraPaginaWeb.getText());
            cs.setTelefono(impresoraTelefono.getText());
            cs.setCorreo(impresoraCorreo.getText());

            cs.setDesglozarImpuestos(desglozarImpuestos.isSelected());

            //Expedido por sucursal
            cs.setcalle(expCalle.getText());
            cs.setnoExterior(expExterior.getText());
            cs.setnoInterior(expInterior.getText());
            cs.setcolonia(expColonia.getText());
            cs.setcp(expCodigoPostal.getText());
            cs.setmunicipio(expMunicipio.getText());
            cs.setlocalidad(expLocalidad.getText());
            cs.setExpidiendoSucursal(expidiendoSucursal.isSelected());
            if (expEstado.getSelectionModel() != null && expEstado.getSelectionModel().getSelectedItem() != null) {
                c_Estado aux = FxUtils.getComboBoxValue(expEstado);
                if (aux != null) {
                    cs.setEstado(aux);
                }
            }
        }
    }

    /**
     * Each count is stored only when its text passes Util.isEntero. "2" is saved as 2, while blank
     * or "dos" leaves that count as it was for this type.
     */
    private void guardarConfiguracionImpresiones(ConfiguracionSucursalCFDi cs, c_TipoDeComprobante compImp) {
        if (Util.isEntero(impresoraContadoOriginal.getText())) {
            cs.setContadoO(Integer.parseInt(impresoraContadoOriginal.getText()), compImp.getC_TipoDeComprobante());
        }
        if (Util.isEntero(impresoraContadoCopia.getText())) {
            cs.setContadoC(Integer.parseInt(impresoraContadoCopia.getText()), compImp.getC_TipoDeComprobante());
        }
        if (Util.isEntero(impresoraContadoEmail.getText())) {
            cs.setContadoE(Integer.parseInt(impresoraContadoEmail.getText()), compImp.getC_TipoDeComprobante());
        }
        if (Util.isEntero(impresoraCreditoOriginal.getText())) {
            cs.setCreditoO(Integer.parseInt(impresoraCreditoOriginal.getText()), compImp.getC_TipoDeComprobante());
        }
        if (Util.isEntero(impresoraCreditoCopia.getText())) {
            cs.setCreditoC(Integer.parseInt(impresoraCreditoCopia.getText()), compImp.getC_TipoDeComprobante());
        }
        if (Util.isEntero(impresoraCreditoEmail.getText())) {
            cs.setCreditoE(Integer.parseInt(impresoraCreditoEmail.getText()), compImp.getC_TipoDeComprobante());
        }
    }

    /**
     * Every field is written under the given type code, blanks included, except the principal
     * path, which is shared by all types of the branch.
     */
    private void guardarConfiguracionCarpetas(ConfiguracionSucursalCFDi cs, c_TipoDeComprobante compCarp) {
        cs.setTxtPrincipal(carpetasTxtPrincipal.getText());
        cs.setTxtCfdi(carpetasTxtCfdi.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtXmlPrint(carpetasTxtXmlPrint.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPlantillaO(carpetasTxtPlantillaO.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPlantillaC(carpetasTxtPlantillaC.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPlantillaE(carpetasTxtPlantillaE.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPdfO(carpetasTxtPdfO.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPdfC(carpetasTxtPdfC.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPendientes(carpetasTxtPendientes.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtErrores(carpetasTxtErrores.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtProcesados(carpetasTxtProcesados.getText(), compCarp.getC_TipoDeComprobante());
        cs.setTxtPrueba(carpetasTxtPruebas.getText(), compCarp.getC_TipoDeComprobante());
    }

    /**
     * Copies the port and the database and backup fields into config as text, without validation.
     * It runs first in guardar so the port is set before the per-port flags are flushed.
     */
    private void guardarConfiguracionGeneral() {
        // Tab Base de datos
        config.setPuertoApp(puertoAplicacion.getText());
        config.setServidor(bdTxtServidor.getText());
        config.setInstancia(bdTxtInstancia.getText());
        config.setDatabase(bdTxtBaseDatos.getText());
        config.setUss(bdTxtUsuario.getText());
        config.setPass(bdTxtContraseña.getText());
        config.setRutaRespaldo(bdTxtRespaldo.getText());
        config.setTipoRespaldo(bdComboTipoRespaldo.getSelectionModel().getSelectedItem());
        config.setHoraRespaldo(bdTxtHr.getText());
        config.setMinutoRespaldo(bdTxtMin.getText());
        config.setSegundoRespaldo(bdTxtSeg.getText());
        config.setCantRespaldo(bdTxtNumResp.getText());
    }

    @FXML
    void bdBtnRespaldar(ActionEvent event) throws Exception {
        try {
            String path = bdTxtRespaldo.getText();
            if (new File(path).exists()) {
                String obs = "Respaldo manual CFDiCorasa";
                CFDiBD.getInstance().backupDB(path, obs, 0);
                Platform.runLater(()
                        -> FxDialogs.messageDialog(bdBtnRespaldo.getScene().getWindow(), "Correcto",
                                "El respaldo se ha creado de manera correcta en: " + path, null,
                                AlertType.INFORMATION)
                );
            } else {
                FxDialogs.messageDialog(bdBtnRespaldo.getScene().getWindow(), "Error al respaldar",
                        "Ocurrió un error al intentar realizar el respaldo de pruebas.",
                        "La ruta definida no existe.", AlertType.WARNING);
            }
        } catch (Exception e) {
            logger.error("Error al generar el respaldo de la base de datos.", e);
            OpenCorasaDialogs.openStackTrace("Error al generar el respaldo de la base de datos.", e);
        }
    }
}
