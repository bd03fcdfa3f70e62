/*
 * Runs a form where the user picks a document and records the part of a payment applied to it,
 * with every control bound to the entry held in actualProperties. initialize binds the controls,
 * loads the currency and payment-method catalogs, wires the combo search handlers and recomputes
 * the remaining balance as the balance fields change. Choosing a document fills the entry from it
 * and its registered payments. update swaps in an existing entry for editing; the add button
 * validates, stores the entry in retorno and hides the window, where getDocumentoRelacionado picks
 * it up.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado;

import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.PagosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;
import com.welrorel.cfdicore.ux.comboSearch.ComboSearchController;
import com.welrorel.cfdicore.ux.converters.BigDecimalConverter;
import com.welrorel.cfdicore.ux.converters.BigIntegerConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.apache.log4j.Logger;

public class DocumentoRelacionadoController implements Initializable{
    
    private final Logger logger = Logger.getLogger(DocumentoRelacionadoController.class);
    /**
     * Stays null until the add button passes validation, so a caller that gets null back knows the
     * window closed without an accepted entry.
     */
    private DocumentoRelacionadoProperties retorno = null;
    /**
     * The entry the controls are bound to; bindings creates a blank one when none exists, and
     * update replaces it.
     */
    private DocumentoRelacionadoProperties actualProperties;
    
    @FXML
    private ComboBox<Documentos> documento;
    @FXML
    private Button docSearch;
    @FXML
    private TextField serie;
    @FXML
    private TextField folio;
    @FXML
    private ComboBox<c_Moneda> moneda;
    @FXML
    private Button monedaSearch;
    @FXML
    private ComboBox<c_MetodoPago> metodoPago;
    @FXML
    private Button metodoSearch;
    @FXML
    private TextField tipoCambio;
    @FXML
    private TextField numeroParcialidad;
    @FXML
    private TextField saldoAnterior;
    @FXML
    private TextField importePagado;
    @FXML
    private TextField saldoRestante;
    @FXML
    private Button agregar;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must run before the listeners below. It creates actualProperties when none was given,
        // and the documento listener it adds dereferences it.
        bindings();
        
        try{
            // A catalog failure is logged and shown in a dialog, and the rest of initialize still
            // runs, leaving the currency and method lists empty.
            llenarCatalogos();
        }catch(Exception ex){
            logger.error("Error al llenar catálogos.", ex);
            OpenCorasaDialogs.openStackTrace("Error al llenar catálogos.", ex);
        }
        
        // These listen to the text fields rather than to the entry and read actualProperties each
        // time they fire, so they follow whichever entry update has bound; they also fire when
        // llenarDocumento sets the previous balance and the binding pushes it into the text.
        saldoAnterior.textProperty().addListener(recalcularRestante());
        importePagado.textProperty().addListener(recalcularRestante());
        
        documento.setOnKeyReleased(ComboSearchController
                .keyAction(Documentos.class, documento));
        docSearch.setOnAction(ComboSearchController
                .searchAction(Documentos.class, documento));
        
        moneda.setOnKeyReleased(ComboSearchController
                .keyAction(c_Moneda.class, moneda));
        monedaSearch.setOnAction(ComboSearchController
                .searchAction(c_Moneda.class, moneda));
        
        metodoPago.setOnKeyReleased(ComboSearchController
                .keyAction(c_MetodoPago.class, metodoPago));
        metodoSearch.setOnAction(ComboSearchController
                .searchAction(c_MetodoPago.class, metodoPago));
        
        // Only a valid entry is handed back; an invalid one leaves the window open after validar
        // shows its error dialog.
        agregar.setOnAction(event -> {
            if(validar()){
                // Hands over the bound entry object itself, not a copy.
                retorno = actualProperties;
                agregar.getScene().getWindow().hide();
            }
        });
        
    }
    
    /**
     * Builds a new listener on each call, each applying one rule: when both amounts are present
     * the remaining balance is their difference rounded to two places, half up, so 1000.00 minus
     * 250.555 gives 749.445, stored as 749.45. If either amount is null the last result is kept,
     * and a payment above the balance yields a negative value that validar rejects later.
     */
    private ChangeListener recalcularRestante(){
        return (observable, oldValue, newValue) -> {
                        if(actualProperties.getSaldoAnterior() != null && actualProperties.getImportePagado() != null){
                            actualProperties.setSaldoRestante(actualProperties.getSaldoAnterior()
                                    .subtract(actualProperties.getImportePagado())
                                    .setScale(2, RoundingMode.HALF_UP));
                        }
                    };
    }
    
    /**
     * Checks fields in a fixed order and stops at the first failure, so the user sees one error
     * dialog at a time. Equal amounts pass: the previous balance may equal the document total, and
     * the payment may equal the previous balance. The payment must be above zero.
     */
    private boolean validar(){
        boolean flag = true;
        // The document is judged by idDocumento, which llenarDocumento fills from the document's
        // UUID and the documento listener clears when the combo is emptied.
        if(actualProperties.getIdDocumento() == null){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El documento no puede ir en blanco",
                    "Debe seleccionar un documento de la lista para agregar.",
                    Alert.AlertType.ERROR);
            flag = false;
        }
        if(flag && actualProperties.getMoneda() == null){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "La moneda no puede ir en blanco",
                    "Debe capturar la moneda con la que se generó el documento.",
                    Alert.AlertType.ERROR);
            flag = false;
        }
        if(flag && actualProperties.getNumParcialidad() == null){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El número de parcialidad no puede ir en blanco",
                    "Debe capturar una parcialidad. En caso que solo sea un "
                            + "movimiento debemos colocar el número 1.",
                    Alert.AlertType.ERROR);
            flag = false;
        }
        // The total comparison below reads the entry's document, which llenarDocumento sets before
        // it sets idDocumento. With a total of 500, a previous balance of 500 passes and 500.01
        // fails.
        if(flag && actualProperties.getSaldoAnterior() == null){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El saldo anterior del comprobante no puede ir en blanco",
                    "Debe capturar el saldo del documento (antes de realizar el abono).",
                    Alert.AlertType.ERROR);
            flag = false;
        } else if(flag && actualProperties.documentoProperty().getValue().getTotal()
                .compareTo(actualProperties.getSaldoAnterior()) < 0){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El saldo anterior del comprobante no puede ser mayor que el total del documento",
                    "Debe capturar el saldo correcto del documento.",
                    Alert.AlertType.ERROR);
            flag = false;
        }
        // The comparison with the previous balance at the end never sees a null balance, because
        // flag stays true only when the null check above passed. With a balance of 300, payments
        // of 0 and 300.01 fail and 300 passes.
        if(flag && actualProperties.getImportePagado() == null){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El importe pagado del comprobante no puede ir en blanco",
                    "Debe capturar el importe que se le aplicará al documento.",
                    Alert.AlertType.ERROR);
            flag = false;
        } else if(flag && actualProperties.getImportePagado().compareTo(BigDecimal.ZERO) <= 0){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El importe pagado del comprobante debe ser mayor a cero",
                    "Debe capturar el importe que se le aplicará al documento.",
                    Alert.AlertType.ERROR);
            flag = false;
        } else if(flag && actualProperties.getSaldoAnterior()
                .compareTo(actualProperties.getImportePagado()) < 0){
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Error",
                    "El importe pagado del comprobante no puede ser mayor que el saldo anterior",
                    "Debe capturar el saldo anterior correctamente.",
                    Alert.AlertType.ERROR);
            flag = false;
        }
        return flag;
    }
    
    /**
     * Appends to whatever the combo already lists, so calling it twice with the same documents
     * lists them twice; a failure is logged and shown rather than thrown.
     */
    public void llenarDocumentos(List<Documentos> docs){
        try{
            documento.itemsProperty().getValue().addAll(docs);
        }catch(Exception ex){
            logger.error("Error al llenar documentos de la ventana.", ex);
            OpenCorasaDialogs.openStackTrace("Error al llenar documentos de la ventana.", ex);
        }
    }
    
    public void update(DocumentoRelacionadoProperties properties){
        // The combo leaves the blank entry first, so binding the edited entry's document does not
        // fire the blank entry's document listener and refill the saved values.
        documento.valueProperty().unbindBidirectional(actualProperties.documentoProperty());
        actualProperties = properties;
        // Written to the entry before bindings runs; binding the button text then copies this
        // value onto the button.
        properties.textButtonProperty().setValue("Actualizar Documento");
        bindings();
    }
    
    /**
     * Each bindBidirectional first copies the entry's current value into the control, so after
     * update the form shows the edited entry's saved values.
     */
    private void bindings(){
        if(actualProperties == null){
            actualProperties = new DocumentoRelacionadoProperties();
        }
        documento.valueProperty().bindBidirectional(actualProperties.documentoProperty());
        serie.textProperty().bindBidirectional(actualProperties.serieProperty());
        folio.textProperty().bindBidirectional(actualProperties.folioProperty(), new BigIntegerConverter());
        metodoPago.valueProperty().bindBidirectional(actualProperties.metodoPagoProperty());
        moneda.valueProperty().bindBidirectional(actualProperties.monedaProperty());
        tipoCambio.textProperty().bindBidirectional(actualProperties.tipoCambioProperty(),
                new BigDecimalConverter());
        numeroParcialidad.textProperty().bindBidirectional(actualProperties.numParcialidadProperty(),
                new BigIntegerConverter());
        saldoAnterior.textProperty().bindBidirectional(actualProperties.saldoAnteriorProperty(),
                new BigDecimalConverter());
        importePagado.textProperty().bindBidirectional(actualProperties.importePagadoProperty(),
                new BigDecimalConverter());
        saldoRestante.textProperty().bindBidirectional(actualProperties.saldoRestanteProperty(),
                new BigDecimalConverter());
        agregar.textProperty().bindBidirectional(actualProperties.textButtonProperty());
        // Added after the combo is bound, so only a document chosen afterwards fills the entry.
        actualProperties.documentoProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                llenarDocumento(newValue);
            } else{
                // Emptying the combo clears idDocumento, so validar's first check rejects the
                // entry until another document is chosen.
                actualProperties.setIdDocumento(null);
            }
        });
    }
    
    /**
     * Exceptions from the catalog lookups propagate to initialize, which reports them; items are
     * appended to the combos' current lists.
     */
    private void llenarCatalogos() throws Exception{
        moneda.itemsProperty().getValue().addAll(CatalogosDAO.getCatalogo(c_Moneda.class));
        metodoPago.itemsProperty().getValue().addAll(CatalogosDAO.getCatalogo(c_MetodoPago.class));
    }
    
    private void llenarDocumento(Documentos doc){
        // When called from the documento listener the property already holds doc, so this set
        // raises no second change event.
        actualProperties.setDocumento(doc);
        
        try{
            // The next installment follows the payments already registered for the document
            List<Pagos> pagos = PagosDAO.getPagos(doc.getId_Documento());
            // With two registered payments of 300 and 200 on a total of 1000, the installment
            // becomes 3 and the previous balance 500. With an empty list the installment is 1 and
            // the balance is the total; with a null list the installment is left as it was.
            if(pagos != null){
                actualProperties.setNumParcialidad(new BigInteger(String.valueOf(pagos.size()+1)));
                if(pagos.size()>0){
                    BigDecimal abonado = pagos
                            .stream()
                            .map(Pagos::getMonto)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    actualProperties.setSaldoAnterior(doc.getTotal().subtract(abonado));
                }else{
                    actualProperties.setSaldoAnterior(doc.getTotal());
                }
            }else{
                actualProperties.setSaldoAnterior(doc.getTotal());
            }
            // The warning appears after every calculation that completes, including the case where
            // the balance is simply the total.
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Calculando "
                    + "saldo anterior", "Por favor verifique el saldo anterior del "
                            + "documento", "El saldo anterior se ha calculado en base al saldo "
                            + "del documento menos los complementos de pago referenciados.",
                    Alert.AlertType.WARNING);
        }catch(Exception e){
            // A failure here leaves installment and balance as they were, and the remaining fields
            // below are still filled.
            logger.error("Error al calcular el saldo anterior del documento.", e);
            OpenCorasaDialogs.openStackTrace("Error al calcular el saldo anterior del documento.", e);
        }
        
        // A null UUID leaves idDocumento untouched.
        if(doc.getUUID() != null){
            try {
                actualProperties.setIdDocumento(doc.getUUID());
            } catch (Exception ex) {
                actualProperties.setIdDocumento(null);
            }
        }
        // The currency code is looked up in the catalog; a missing code or a failed lookup falls
        // back to an entry built with the code MXN and no other data.
        if(doc.getMoneda() != null){
            try {
                actualProperties.setMoneda(CatalogosDAO.getCatalogo(c_Moneda.class, doc.getMoneda()));
            } catch (Exception ex) {
                actualProperties.setMoneda(new c_Moneda("MXN", null, null, null, null));
            }
        }else{
            actualProperties.setMoneda(new c_Moneda("MXN", null, null, null, null));
        }
        // A null serie keeps whatever serie the entry already had.
        if(doc.getSerie() != null){
            actualProperties.setSerie(doc.getSerie());
        }
        // The folio goes through its string form to become a BigInteger.
        actualProperties.setFolio(new BigInteger(doc.getFolio()+""));
        
        // Copied as is, including null.
        actualProperties.setTipoCambio(doc.getTipoCambios());
        
        // A document marked PPD gets the catalog entry; any other method triggers a warning and a
        // locally built PPD entry, and a failed catalog lookup gives the same PPD entry without a
        // dialog.
        if(doc.getMetodoPago() != null){
            try {
                if(doc.getMetodoPago().equalsIgnoreCase("PPD")){
                    actualProperties.setMetodoPago(CatalogosDAO
                            .getCatalogo(c_MetodoPago.class, doc.getMetodoPago()));
                }else{
                    FxDialogs.messageDialog(documento.getScene().getWindow(), "Corrigiendo Error",
                            "El documento no tiene método de pago, sin embargo la guía dice que debe ser PPD",
                            "Se ha fijado PPD como método de pago.",
                            Alert.AlertType.WARNING);
                    actualProperties.setMetodoPago(new c_MetodoPago("PPD",
                            "Pago en parcialidades o diferido", null, null));
                }
            } catch (Exception ex) {
                actualProperties.setMetodoPago(new c_MetodoPago("PPD",
                            "Pago en parcialidades o diferido", null, null));
            }
        }else{
            // A document without a method is set to PPD the same way, after the warning.
            FxDialogs.messageDialog(documento.getScene().getWindow(), "Corrigiendo Error",
                            "El documento no tiene método de pago, sin embargo la guía dice que debe ser PPD",
                            "Se ha fijado PPD como método de pago.",
                            Alert.AlertType.WARNING);
            actualProperties.setMetodoPago(new c_MetodoPago("PPD",
                            "Pago en parcialidades o diferido", null, null));
        }
    }
    
    /**
     * Returns null unless the add button accepted an entry; otherwise returns the same object the
     * form was bound to.
     */
    public DocumentoRelacionadoProperties getDocumentoRelacionado(){
        return retorno;
    }
    
}
