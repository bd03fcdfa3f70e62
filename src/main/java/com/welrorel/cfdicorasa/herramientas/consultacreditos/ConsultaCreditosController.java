/*
 * Fills a table with the remaining credits of every company branch in the CFDI configuration.
 * initialize first calls bindings, which creates the properties and binds the table to their list;
 * it must run first, because the loop adds rows to that list. For each branch it gets a Pacs
 * instance, asks comprobantesRestantes, and appends one row per successful response. Rows reach
 * the screen through the binding.
 */
package com.welrorel.cfdicorasa.herramientas.consultacreditos;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pacs.Pacs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.log4j.Logger;

public class ConsultaCreditosController implements Initializable {
    private final Logger logger = Logger.getLogger(ConsultaCreditosController.class);
    private ConsultaCreditosProperties properties;
    @FXML
    private TableView<TablaConsultaCreditos> tabla;
    @FXML
    private TableColumn<TablaConsultaCreditos, String> sucursal;
    @FXML
    private TableColumn<TablaConsultaCreditos, String> rfc;
    @FXML
    private TableColumn<TablaConsultaCreditos, Number> restantes;
    
    public ConsultaCreditosController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bindings();
        try {
            ConfiguracionCFDi.getInstance().getEmpresas().forEach((ce) -> {
                ce.getSucursales().forEach((cs) -> {
                    // Each branch is queried on its own. An exception for one branch drops only
                    // that row, is logged, and the rest still load.
                    try {
                        Pacs pacs = Pacs.getInstance(ce, cs);
                        Respuesta respuesta = pacs.comprobantesRestantes();
                        // A response that is not a success adds no row for that branch, and
                        // nothing is logged.
                        if(respuesta.isExito()){
                            // Text that Util.isEntero rejects leaves the count at 0, e.g. a
                            // response of "n/a" gives a row showing 0 credits.
                            long creditos = 0;
                            if(Util.isEntero(respuesta.getRespuesta().toString()))
                                creditos = Long.parseLong(respuesta.getRespuesta().toString());
                            TablaConsultaCreditos t = new TablaConsultaCreditos(ce.getRfc(), cs.getNombre(), creditos);
                            properties.tablaProperty().get().add(t);
                        }
                    } catch (Exception e) {
                        logger.error("Error al consultar los créditos restantes de la sucursal " + cs.getNombre() + ".", e);
                    }
                });
            });            
        }catch(Exception e) {
            logger.error("Error al conectar con base de datos, contacte a soporte técnico.", e);            
            OpenCorasaDialogs.openStackTrace("Error al conectar con base de datos, contacte a soporte técnico.", e);
        } 
    }
    
    private void bindings(){
        properties = new ConsultaCreditosProperties();
        
        // Because the items are bound to the property's list, adding to
        // properties.tablaProperty().get() updates the table directly.
        tabla.itemsProperty().bindBidirectional(properties.tablaProperty());
        FxUtils.autoFitTable(tabla);
        
        rfc.setCellValueFactory(cb -> cb.getValue().rfcProperty());
        sucursal.setCellValueFactory(cb -> cb.getValue().sucursalProperty());
        // The long count is exposed as a LongProperty, which fits the Number column type.
        restantes.setCellValueFactory(cb -> cb.getValue().restantesProperty());        
        
        // The policy accepts every resize request by always returning true.
        tabla.setColumnResizePolicy((TableView.ResizeFeatures param) -> {
            return true; 
        });
    }
    
}
