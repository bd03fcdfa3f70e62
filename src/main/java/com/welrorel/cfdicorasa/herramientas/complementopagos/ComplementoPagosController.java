/*
 * Drives a JavaFX form for composing a payment complement. The form collects the company, series
 * and folio, issue date and time, the receiving client, and a table of payments. Every control is
 * bound both ways to one ComplementoPagosProperties model, so handlers read and write the model
 * instead of the widgets. Payments are added or edited in a modal child window, and an existing
 * TXT can be loaded into the form through setPago. Generation first runs validar, then locks the
 * form and hands the model to Pagos2Txt on a background daemon thread; when that work succeeds,
 * the window closes or the form is unlocked again.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoController;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoProperties;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoProperties;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;
import com.welrorel.cfdicore.ux.comboSearch.ComboSearchController;
import com.welrorel.cfdicore.ux.converters.IntegerConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.Logger;

/**
 * FXML Controller class
 *
 */
public class ComplementoPagosController implements Initializable {

    /**
     * Errors go to both this logger and a stack-trace dialog, so failures are recorded and also
     * shown to the user.
     */
    private final Logger logger = Logger.getLogger(ComplementoPagosController.class);

    /**
     * Holds every client, loaded once in initialize; the company listener filters it instead of
     * querying the database again for each company change.
     */
    List<Clientes> ctes;

    /**
     * Backing model that all the controls bind to. bindings() creates it, so nothing may touch it
     * before bindings() has run.
     */
    private ComplementoPagosProperties properties;

    @FXML
    private ComboBox<ConfiguracionEmpresaCFDi> empresas;
    @FXML
    private TextField serieFolio;
    @FXML
    private DatePicker fechaComp;
    @FXML
    private TextField hora;
    @FXML
    private TextField minuto;
    @FXML
    private TextField segundo;
    @FXML
    private ComboBox<Clientes> receptor;
    @FXML
    private Button clienteSearch;
    @FXML
    private TableView<ComplementoPagosPagoProperties> tabla;
    @FXML
    private TableColumn<ComplementoPagosPagoProperties, LocalDate> fechaPago;
    @FXML
    private TableColumn<ComplementoPagosPagoProperties, c_FormaPago> formaPago;
    @FXML
    private TableColumn<ComplementoPagosPagoProperties, BigDecimal> montoPago;
    @FXML
    private TableColumn<ComplementoPagosPagoProperties, Integer> numsDocs;
    @FXML
    private Button agregar;
    @FXML
    private Button eliminar;
    @FXML
    private Button generarComplemento;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must run first, because it creates the properties model that every handler below reads.
        bindings();

        try {
            // All clients are read in one call; the company listener below narrows this list per
            // company.
            ctes = ClientesDAO.getClientes();

        } catch (Exception e) {
            logger.error("Error al obtener los clientes.", e);
            OpenCorasaDialogs.openStackTrace("Error al obtener los clientes.", e);
        }

        // Each company change rebuilds the receptor list, keeping only the clients whose company
        // id matches the chosen one. For example, picking company 2 leaves only the clients with
        // id_Empresa 2.
        empresas.valueProperty().addListener((ObservableValue<? extends ConfiguracionEmpresaCFDi> observable, ConfiguracionEmpresaCFDi oldValue, ConfiguracionEmpresaCFDi newValue) -> {
            // The old list is cleared first, so clients from the previous company never stay in
            // the list.
            receptor.getItems().clear();

            receptor.itemsProperty().getValue().addAll(ctes.stream()
                    .filter(cte -> cte.getId_Empresa() == newValue.getId_Empresa())
                    .collect(Collectors.toList()));
        });

        try {
            // Companies are added only after the listener is attached, so a value chosen later
            // always refills the receptor list.
            llenarCatalogos();
        } catch (Exception ex) {
            logger.error("Error al llenar catálogos.", ex);
            OpenCorasaDialogs.openStackTrace("Error al llenar catálogos.", ex);
        }

        /**
         * Evento para realizar la combosearch
         */
        receptor.setOnKeyReleased(ComboSearchController.keyAction(Clientes.class, receptor));
        // The search button and the key handler above both act on the receptor combo, so they
        // share its filtering behavior.
        clienteSearch.setOnAction(ComboSearchController.searchAction(Clientes.class, receptor));

        /**
         * Abrir ventana detalle de pago
         *
         */
        tabla.setRowFactory(tv -> {
            // A custom row factory is used so each row can handle its own double-click.
            TableRow<ComplementoPagosPagoProperties> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                // Only a double-click on a row that holds data opens the editor; clicks on the
                // blank filler rows below the data do nothing.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    ComplementoPagosPagoProperties rowData = row.getItem();

                    if (rowData != null) {
                        abrirDetallePago(rowData);
                    }
                }
            });
            return row;
        });

        agregar.setOnAction(ev -> {
            // A null argument tells abrirDetallePago to open an empty editor and append the result
            // as a new payment.
            abrirDetallePago(null);
        });

        eliminar.setOnAction(ev -> {
            ComplementoPagosPagoProperties pag = tabla.getSelectionModel().getSelectedItem();

            // Does nothing when no row is selected; otherwise removal needs explicit confirmation,
            // because it cannot be undone.
            if (pag != null) {
                if (OpenCorasaDialogs.confirmationDialog("Confirmación", "Está seguro que desea eliminar el pago seleccionado?", "Si decide eliminarlo, la acción no podrá revertirse.")) {
                    // Removing from the model's list updates the table through its items binding.
                    properties.registrosProperty().getValue().remove(pag);
                }
            }
        });

        generarComplemento.setOnAction(ev -> {

            // Nothing starts unless every required field passes validar.
            if (validar()) {
                properties.setTextButton("Procesando Complemento");
                // disableTask is bound to almost every control, so this single flag locks the
                // whole form while the complement is processed.
                properties.setDisableTask(true);
                // The window is captured now so the success handler can close this same form
                // afterwards.
                Window parent = generarComplemento.getScene().getWindow();

                Pagos2Txt pagos2Txt = new Pagos2Txt(parent, properties);
                Thread t = new Thread(pagos2Txt);
                // As a daemon thread, the worker does not keep the JVM running if the application
                // exits mid-task.
                t.setDaemon(true);
                t.start();

                // The success handler receives the Boolean result: true closes the form, false
                // restores the button text and unlocks the controls so the user can correct input
                // and retry.
                pagos2Txt.setOnSucceeded((evt) -> {

                    try {
                        Boolean flag = pagos2Txt.get();

                        if (flag) {
                            parent.hide();
                        } else {
                            properties.setTextButton("Generar Complemento de Pago");
                            properties.setDisableTask(false);
                        }

                    } catch (Exception ex) {
                        logger.error("Error al escribir complemento de pagos.", ex);
                        OpenCorasaDialogs.openStackTrace("Error al escribir complemento de pagos.", ex);
                    }
                });
            }
        });
    }

    /**
     * Checks the fields in a fixed order and shows a warning for only the first failure. Each
     * later check also tests flag, so once one check fails the rest are skipped.
     */
    private boolean validar() {
        boolean flag = true;
        Window parent = tabla.getScene().getWindow();

        // The company is checked first, because the series, folio and clients all depend on it.
        if (properties.getConfiguracionEmpresa() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo empresa no puede ir en blanco", "Debe capturar una empresa.", Alert.AlertType.WARNING);
            flag = false;
        }

        if (flag && properties.getSerieFolio() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo serie y folio no puede ir en blanco", "Debe capturar una serie y folio.", Alert.AlertType.WARNING);
            flag = false;
        }

        if (flag && properties.getFechaComp() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo fecha del comprobante no puede ir en blanco", "Debe capturar una fecha para el comprobante.", Alert.AlertType.WARNING);
            flag = false;
        }

        if (flag && properties.getCliente() == null) {
            FxDialogs.messageDialog(parent, "Error", "El cliente no puede ir en blanco", "Debe seleccionar un cliente.", Alert.AlertType.WARNING);
            flag = false;
        }

        // The time parts accept only values that fit a clock: for example, hora 23 passes, while
        // 24 or -1 fails the range check.
        if (flag && properties.getHora() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo hora no puede ir en blanco", "Se debe capturar la hora del comprobante.", Alert.AlertType.WARNING);
            flag = false;
        } else if (flag && (properties.getHora() < 0 || properties.getHora() > 23)) {
            FxDialogs.messageDialog(parent, "Error", "El campo hora está fuera del rango", "Debe ser un valor entre 0 y 23.", Alert.AlertType.WARNING);
            flag = false;
        }

        if (flag && properties.getMinuto() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo minuto no puede ir en blanco", "Se debe capturar el minuto del comprobante.", Alert.AlertType.WARNING);
            flag = false;
        } else if (flag && (properties.getMinuto() < 0 || properties.getMinuto() > 59)) {
            FxDialogs.messageDialog(parent, "Error", "El campo minuto está fuera del rango", "Debe ser un valor entre 0 y 59.", Alert.AlertType.WARNING);
            flag = false;
        }

        if (flag && properties.getSegundo() == null) {
            FxDialogs.messageDialog(parent, "Error", "El campo segundo no puede ir en blanco", "Se debe capturar el minuto del comprobante.", Alert.AlertType.WARNING);
            flag = false;
        } else if (flag && (properties.getSegundo() < 0 || properties.getSegundo() > 59)) {
            FxDialogs.messageDialog(parent, "Error", "El campo segundo está fuera del rango", "Debe ser un valor entre 0 y 59.", Alert.AlertType.WARNING);
            flag = false;
        }

        // At least one payment row is required; an empty table blocks generation.
        if (flag && properties.getRegistros().isEmpty()) {
            FxDialogs.messageDialog(parent, "Error", "Los pagos relacionados no pueden ir en blanco", "Debe capturar al menos un complemento de pago.", Alert.AlertType.WARNING);
            flag = false;
        }

        return flag;
    }

    /**
     * Opens the payment editor as a modal window. A null rowData means a new payment; a non-null
     * one means editing that existing row.
     */
    private void abrirDetallePago(ComplementoPagosPagoProperties rowData) {
        // A client is required first, because the editor is given that client when it is set up.
        if (properties.getCliente() == null) {
            FxDialogs.messageDialog(tabla.getScene().getWindow(), "Error", "No puede agregar un pago.", "Primero debe seleccionar al cliente.", Alert.AlertType.ERROR);
        } else {
            try {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ComplementoPagosPago.fxml"));
                Parent root = loader.load();
                ComplementoPagosPagoController controller = loader.getController();
                // The editor gets the chosen client before it is shown.
                controller.setCliente(properties.getCliente());

                if (rowData != null) {
                    // When editing, the existing row's values are passed into the editor.
                    controller.update(rowData);
                }

                Scene scene = new Scene(root);
                Stage stage = new Stage();
                stage.setTitle("Agregar nuevo pago");
                stage.getIcons().add(Util.getLogoCorasa());
                stage.setScene(scene);
                stage.initOwner(agregar.getScene().getWindow());
                stage.initModality(Modality.APPLICATION_MODAL);
                // showAndWait blocks until the modal editor closes, so getPago below reads the
                // editor's final state.
                stage.showAndWait();

                // A null pago means the editor produced nothing, so the table is left as it was.
                ComplementoPagosPagoProperties pag = controller.getPago();
                if (pag != null) {
                    // Only new payments are appended; an edited row is already in the list, so
                    // adding it again would show it twice.
                    if (rowData == null) {
                        properties.getRegistros().add(pag);
                    }
                }

            } catch (Exception e) {
                logger.error("Ocurrió un error al abrir la ventana para agregar un nuevo pago.", e);
                OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir la ventana para agregar un nuevo pago.", e);
            }
        }
    }

    private void llenarCatalogos() throws Exception {
        // Companies come from the ConfiguracionCFDi singleton, not from the database.
        empresas.itemsProperty().getValue().addAll(ConfiguracionCFDi.getInstance().getEmpresas());
    }

    /**
     * Creates the model if it does not exist, ties each control to its model property, and sets
     * the default date and time.
     */
    private void bindings() {

        // The null check lets the method run with an existing model without replacing it.
        if (properties == null) {
            properties = new ComplementoPagosProperties();
        }

        empresas.valueProperty().bindBidirectional(properties.configuracionEmpresaProperty());
        // Every control bound to disableTaskProperty shares one disable state, so one
        // setDisableTask call locks or unlocks all of them together.
        empresas.disableProperty().bindBidirectional(properties.disableTaskProperty());

        serieFolio.textProperty().bindBidirectional(properties.serieFolioProperty());
        serieFolio.disableProperty().bindBidirectional(properties.disableTaskProperty());

        fechaComp.valueProperty().bindBidirectional(properties.fechaCompProperty());
        fechaComp.disableProperty().bindBidirectional(properties.disableTaskProperty());

        // IntegerConverter turns the text of the time fields into Integer values, so validar can
        // range-check numbers instead of strings.
        hora.textProperty().bindBidirectional(properties.horaProperty(), new IntegerConverter());
        hora.disableProperty().bindBidirectional(properties.disableTaskProperty());

        minuto.textProperty().bindBidirectional(properties.minutoProperty(), new IntegerConverter());
        minuto.disableProperty().bindBidirectional(properties.disableTaskProperty());

        segundo.textProperty().bindBidirectional(properties.segundoProperty(), new IntegerConverter());
        segundo.disableProperty().bindBidirectional(properties.disableTaskProperty());

        receptor.valueProperty().bindBidirectional(properties.clienteProperty());
        // The receptor and its search button follow a separate disableCliente flag, so setPago can
        // lock the client while the other fields stay editable.
        receptor.disableProperty().bindBidirectional(properties.disableClienteProperty());

        clienteSearch.disableProperty().bindBidirectional(properties.disableClienteProperty());

        tabla.itemsProperty().bindBidirectional(properties.registrosProperty());
        tabla.disableProperty().bindBidirectional(properties.disableTaskProperty());

        generarComplemento.textProperty().bindBidirectional(properties.textButtonProperty());
        generarComplemento.disableProperty().bindBidirectional(properties.disableTaskProperty());

        agregar.disableProperty().bindBidirectional(properties.disableTaskProperty());

        eliminar.disableProperty().bindBidirectional(properties.disableTaskProperty());

        // The date and time are taken from one LocalDateTime, so they all describe the same
        // instant; for example, 14:05:09 fills hora 14, minuto 5 and segundo 9.
        LocalDateTime ldt = LocalDateTime.now();

        properties.setFechaComp(ldt.toLocalDate());
        properties.setHora(ldt.getHour());
        properties.setMinuto(ldt.getMinute());
        properties.setSegundo(ldt.getSecond());

        tabla.itemsProperty().bindBidirectional(properties.registrosProperty());
        FxUtils.autoFitTable(tabla);

        // Each column reads an observable property of the row, so edits to a row's properties show
        // up in the table.
        fechaPago.setCellValueFactory(cb -> {
            return cb.getValue().fechaPagoProperty();
        });

        formaPago.setCellValueFactory(cb -> {
            return cb.getValue().formaPagoProperty();
        });

        montoPago.setCellValueFactory(cb -> {
            return cb.getValue().montoPagadoProperty();
        });

        // The document-count column shows each payment's size property, which setPago fills from
        // the number of related documents.
        numsDocs.setCellValueFactory(cb -> {
            return cb.getValue().sizeProperty();
        });

        tabla.setColumnResizePolicy((TableView.ResizeFeatures param) -> {
            return true;
        });

        FxUtils.addAutoScroll(tabla);
    }

    /**
     * Fills the form from an existing TXT: header fields, the client, then one table row per
     * payment found in its payment complements. A null txt leaves the form unchanged.
     */
    public void setPago(TXT txt) throws Exception {
        if (txt != null) {

            // The series is the first element returned by separarSerieFolio, and the company is
            // then looked up by that series.
            String serie = Util.separarSerieFolio(txt.getComprobante().getDatosLocales().getSerieFolio())[0];

            ConfiguracionEmpresaCFDi ce = ConfiguracionCFDi.getInstance().getEmpresaSerie(serie);
            Comprobante comprobante = txt.getComprobante();

            // The company is set before the client, so the listener has already refilled the
            // receptor list with that company's clients when the client is selected.
            properties.setConfiguracionEmpresa(ce);
            properties.setSerieFolio(comprobante.getDatosLocales().getSerieFolio());
            // The date and the three time parts all come from the comprobante's issue timestamp.
            properties.setFechaComp(comprobante.getFechaEmision().toLocalDate());
            properties.setHora(comprobante.getFechaEmision().getHour());
            properties.setMinuto(comprobante.getFechaEmision().getMinute());
            properties.setSegundo(comprobante.getFechaEmision().getSecond());
            // The client is found by its key within the resolved company, so the same key under
            // another company is not matched.
            properties.setCliente(ClientesDAO.getClienteClave(comprobante.getReceptor().getClaveCliente(), ce.getId_Empresa()));
            // This locks the client selector and its search button, so a loaded complement keeps
            // its original client.
            properties.setDisableCliente(true);
                    
            // Only complements of type PagosPadre are used; any other complement type in the
            // comprobante is skipped.
            txt.getComprobante().getComplementos().stream()
                    .filter(complementos -> complementos instanceof PagosPadre)
                    .map(complementos -> ((PagosPadre) complementos).getPagos())
                    .forEach(pagoPadre -> {
                        pagoPadre.stream()
                                .forEach(pago -> {
                                    // One table row per payment.
                                    ComplementoPagosPagoProperties pagoProperties = new ComplementoPagosPagoProperties();
                                    // The source pago object is kept on the row alongside the
                                    // values copied into individual fields.
                                    pagoProperties.setPago(pago);
                                    pagoProperties.setFechaPago(pago.getFechaPago().toLocalDate());
                                    try {
                                        // When the catalog lookup fails, the raw forma de pago
                                        // from the TXT is kept, so the row still has a value; the
                                        // moneda below is handled the same way.
                                        pagoProperties.setFormaPago(CatalogosDAO.getCatalogo(c_FormaPago.class, pago.getFormaPago().getC_FormaPago()));
                                    } catch (Exception e) {
                                        pagoProperties.setFormaPago(pago.getFormaPago());
                                    }
                                    try {
                                        pagoProperties.setMoneda(CatalogosDAO.getCatalogo(c_Moneda.class, pago.getMoneda().getC_Moneda()));
                                    } catch (Exception e) {
                                        pagoProperties.setMoneda(pago.getMoneda());
                                    }
                                    pagoProperties.setTipoCambio(pago.getTipoCambio());
                                    pagoProperties.setMontoPagado(pago.getMonto());
                                    pagoProperties.setNumeroOperacion(pago.getNumOperación());
                                    pagoProperties.setRfcEmisorCtaOrigen(pago.getRfcEmisor());
                                    pagoProperties.setNombreBancoOrdenante(pago.getNomBanco());
                                    pagoProperties.setCuentaOrdenante(pago.getCtaOrdenante());
                                    pagoProperties.setRfcEmisorCtaBeneficiario(pago.getRfcEmisorBen());
                                    pagoProperties.setCuentaBeneficiario(pago.getCtaBeneficiario());
                                    // The size is taken from the related documents before they are
                                    // copied, so the count column matches the number of rows added
                                    // below.
                                    pagoProperties.setSize(pago.getDocumentosRelacionados().size());
                                    pago.getDocumentosRelacionados().stream().forEach((pagoDocumentoRelacionado) -> {
                                        DocumentoRelacionadoProperties documentoRelacionadoProperties = new DocumentoRelacionadoProperties();
                                        try {
                                            // A failed document lookup is ignored, leaving the
                                            // related entry without a linked Documentos while its
                                            // other fields are still filled from the TXT.
                                            Documentos documento = DocumentosDAO.getDocumento(pagoDocumentoRelacionado.getIdDocumento());
                                            documentoRelacionadoProperties.setDocumento(documento);
                                        } catch (Exception e1) {
                                        
                                        }
                                        documentoRelacionadoProperties.setIdDocumento(pagoDocumentoRelacionado.getIdDocumento());
                                        documentoRelacionadoProperties.setSerie(pagoDocumentoRelacionado.getSerie());
                                        // The folio is converted to a BigInteger only when it is a
                                        // whole number; any other folio leaves the folio field
                                        // unset.
                                        if(Util.isEntero(pagoDocumentoRelacionado.getFolio())){
                                            documentoRelacionadoProperties.setFolio(new BigInteger(pagoDocumentoRelacionado.getFolio()));
                                        }
                                        try {
                                            // As with the payment, a failed currency lookup falls
                                            // back to the currency stored in the TXT.
                                            documentoRelacionadoProperties.setMoneda(CatalogosDAO.getCatalogo(c_Moneda.class, pagoDocumentoRelacionado.getMoneda().getC_Moneda()));
                                        } catch (Exception e1) {
                                            documentoRelacionadoProperties.setMoneda(pagoDocumentoRelacionado.getMoneda());
                                        }
                                        documentoRelacionadoProperties.setTipoCambio(pagoDocumentoRelacionado.getTipoCambio());
                                        documentoRelacionadoProperties.setNumParcialidad(pagoDocumentoRelacionado.getNumParcialidad());
                                        // The previous balance, amount paid and remaining balance
                                        // are copied directly from the TXT, without recalculation.
                                        documentoRelacionadoProperties.setSaldoAnterior(pagoDocumentoRelacionado.getImpSaldoAnt());
                                        documentoRelacionadoProperties.setImportePagado(pagoDocumentoRelacionado.getImpPagado());
                                        documentoRelacionadoProperties.setSaldoRestante(pagoDocumentoRelacionado.getImpSaldoInsoluto());
                                        pagoProperties.getRegistros().add(documentoRelacionadoProperties);
                                    });
                                    // Each payment row is added only after all its related
                                    // documents are attached, so the table row appears with its
                                    // full detail.
                                    properties.getRegistros().add(pagoProperties);
                                });
                    });
        }
    }
}
