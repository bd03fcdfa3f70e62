/*
 * Drives a dialog that collects one tax entry, either federal (tax class, catalog tax, rate) or
 * local (tax class, name, rate), and adds it to an invoice model supplied by the caller.
 * initialize binds each control two-way to a FacturacionGobiernoImpuestosProperties instance,
 * fills the tax combo from the catalog, and wires the add button. On click, validar checks the
 * fields of whichever tab is selected and records that choice in the properties. The handler then
 * builds a TablaImpuestos from those properties, passes it to the model given through
 * setFacturaProperties, and closes the window.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno.impuestos;

import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.FacturacionGobiernoProperties;
import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.TablaImpuestos;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class FacturacionGobiernoImpuestosController implements Initializable {

    private final Logger logger = Logger.getLogger(FacturacionGobiernoImpuestosController.class);
    /**
     * Created in bindings, so it stays null until initialize runs; the controls read and write it
     * through two-way bindings.
     */
    private FacturacionGobiernoImpuestosProperties properties;
    /**
     * Receives each accepted tax entry; the caller supplies it through setFacturaProperties.
     */
    private FacturacionGobiernoProperties facturaProperties;

    @FXML
    private TabPane tab;
    @FXML
    private ComboBox<String> federalClase;
    @FXML
    private ComboBox<c_Impuesto> federalImpuesto;
    @FXML
    private TextField federalTasa;
    @FXML
    private ComboBox<String> localClase;
    @FXML
    private TextField localNombre;
    @FXML
    private TextField localTasa;

    @FXML
    private Button agregar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // bindings must run before the button handler is wired, because the handler and validar
        // both read the properties object it creates.
        bindings();

        agregar.setOnAction(ev -> {
            // validar also sets cualClase from the selected tab, so the class read on the next
            // line depends on it having run first; when it returns false no entry is built and the
            // window stays open.
            if (validar()) {
                TablaImpuestos tablaImpuestos = new TablaImpuestos();
                tablaImpuestos.setClase(properties.getCualClase());
                // Only the fields of the chosen class are copied and the other tab's values are
                // ignored, so filling in both tabs still adds a single entry.
                if (tablaImpuestos.getClase() == TablaImpuestos.claseImpuesto.Federal) {
                    tablaImpuestos.setTipoImpuesto(properties.getFederalClaseImpuesto());
                    tablaImpuestos.setImpuesto(properties.getFederalImpuesto());
                    // The rate text has passed validar's numeric check by now. BigDecimal keeps
                    // the scale as written, so "0.160000" becomes 0.160000 with scale 6.
                    tablaImpuestos.setTasaCuota(new BigDecimal(properties.getFederalTasa()));
                } else {
                    tablaImpuestos.setTipoImpuesto(properties.getLocalClaseImpuesto());
                    tablaImpuestos.setNombreImpuesto(properties.getLocalNombreImpuesto());
                    tablaImpuestos.setTasaCuota(new BigDecimal(properties.getLocalTasa()));
                }

                // Requires setFacturaProperties to have been called first, or facturaProperties
                // is still null here.
                facturaProperties.addRegistroProperty(tablaImpuestos);

                // Reached only after a successful add, so when validation fails the fields stay on
                // screen for correction.
                agregar.getScene().getWindow().hide();
            }
        });

    }

    public void setFacturaProperties(FacturacionGobiernoProperties facturaProperties) {
        this.facturaProperties = facturaProperties;
    }

    /**
     * Returns true when the selected tab's fields are complete. Each check runs only while flag is
     * still true, so a click shows at most one error dialog, for the first failing field in the
     * order class, tax or name, rate.
     */
    private boolean validar() {
        boolean flag = true;

        Window parent = tab.getScene().getWindow();

        // La primera pestaña corresponde a impuestos federales, la otra a locales
        if (tab.getSelectionModel().isSelected(0)) {
            String header = "Error al agregar Impueso Federal.";
            // The add handler relies on this side effect: the class is recorded here and is not
            // bound to any control.
            properties.cualClaseProperty().setValue(TablaImpuestos.claseImpuesto.Federal);
            if (flag) {
                if (properties.federalClaseImpuestoProperty().getValue() == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe seleccionar la clase del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                }
            }

            if (flag) {
                if (properties.federalImpuestoProperty().getValue() == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe seleccionar el tipo del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                }
            }

            if (flag) {
                String aux = properties.federalTasaProperty().getValue();
                if (aux == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe capturar la tasa del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                } else {
                    if (!Util.isNumero(aux)) {
                        FxDialogs.messageDialog(parent, "Error", header, "La tasa del impuesto debe ser un campo numérico.", Alert.AlertType.ERROR);
                        flag = false;
                    } else if (new BigDecimal(aux).compareTo(BigDecimal.ZERO) < 0) {
                        FxDialogs.messageDialog(parent, "Error", header, "La tasa del impuesto debe ser igual o mayor a cero.", Alert.AlertType.ERROR);
                        flag = false;
                    }
                }
            }
        } else {
            String header = "Error al agregar Impueso Local.";
            properties.cualClaseProperty().setValue(TablaImpuestos.claseImpuesto.Local);
            if (flag) {
                if (properties.localClaseImpuestoProperty().getValue() == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe seleccionar la clase del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                }
            }

            if (flag) {
                if (properties.localNombreImpuestoProperty().getValue() == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe capturar el nombre del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                }
            }

            if (flag) {
                String aux = properties.localTasaProperty().getValue();
                if (aux == null) {
                    FxDialogs.messageDialog(parent, "Error", header, "Debe capturar la tasa del impuesto.", Alert.AlertType.ERROR);
                    flag = false;
                } else {
                    if (!Util.isNumero(aux)) {
                        FxDialogs.messageDialog(parent, "Error", header, "La tasa del impuesto debe ser un campo numérico.", Alert.AlertType.ERROR);
                        flag = false;
                    } else if (new BigDecimal(aux).compareTo(BigDecimal.ZERO) < 0) {
                        FxDialogs.messageDialog(parent, "Error", header, "La tasa del impuesto debe ser igual o mayor a cero.", Alert.AlertType.ERROR);
                        flag = false;
                    }
                }
            }
        }

        return flag;
    }

    private void bindings() {
        // Each controller instance gets its own properties object, so values do not carry over
        // between instances.
        properties = new FacturacionGobiernoImpuestosProperties();

        // bindBidirectional first copies the property's current value into the control, so every
        // control starts empty; after that, edits flow both ways.
        federalClase.valueProperty().bindBidirectional(properties.federalClaseImpuestoProperty());
        federalImpuesto.valueProperty().bindBidirectional(properties.federalImpuestoProperty());
        federalTasa.textProperty().bindBidirectional(properties.federalTasaProperty());
        localClase.valueProperty().bindBidirectional(properties.localClaseImpuestoProperty());
        localNombre.textProperty().bindBidirectional(properties.localNombreImpuestoProperty());
        localTasa.textProperty().bindBidirectional(properties.localTasaProperty());

        try {
            // The catalog rows become the combo's choices, so validar only has to check that one
            // was picked.
            federalImpuesto.itemsProperty().getValue().addAll(CatalogosDAO.getCatalogo(c_Impuesto.class));
        } catch (Exception ex) {
            // A failed load is logged and shown with its stack trace, and the dialog still opens
            // with an empty tax list, in which case no federal entry can pass validation.
            logger.error("Error al cargar el catálogo de impuestos.", ex);
            OpenCorasaDialogs.openStackTrace("Error al cargar el catálogo de impuestos.", ex);
        }
    }
}
