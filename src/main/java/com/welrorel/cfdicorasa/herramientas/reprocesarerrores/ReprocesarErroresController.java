/*
 * Lists the text files of a configured error folder in a table and lets the user move, delete or
 * open each one. Initialize binds the combo box and table to a shared ReprocesarErroresProperties,
 * fills the combo with every branch's error folders, and starts a ReprocesarErroresWatcher for the
 * selected folder that fills the table's list. Choosing another folder clears the list and
 * replaces the watcher, and hiding the window stops it. The buttons act only on files on disk and
 * never edit the table themselves.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores;

import com.welrorel.cfdicorasa.CfdiCorasaApp;
import com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt.VisorTXTController;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.ux.FormattedTableCellFactory;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class ReprocesarErroresController implements Initializable {
    private final Logger logger = Logger.getLogger(ReprocesarErroresController.class);

    /**
     * Shared with the view through bidirectional bindings, so the list the watcher fills is the
     * list the table shows; it is null until bindings creates it.
     */
    private ReprocesarErroresProperties properties;
    /**
     * The watcher for the selected folder; at most one is live, since the selection listener stops
     * the old one before creating another.
     */
    private ReprocesarErroresWatcher rw;

    @FXML
    private Button reprocesar;
    @FXML
    private Button eliminar;
    @FXML
    private Button abrir;
    @FXML
    private ComboBox<String> Ruta;
    @FXML
    private TableView<TablaReprocesarErrores> tabla;
    @FXML
    private TableColumn<TablaReprocesarErrores, String> folioC;
    @FXML
    private TableColumn<TablaReprocesarErrores, String> fechaC;
    @FXML
    private TableColumn<TablaReprocesarErrores, String> clienteC;
    @FXML
    private TableColumn<TablaReprocesarErrores, String> archivoC;
    @FXML
    private TableColumn<TablaReprocesarErrores, BigDecimal> totalC;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must run first, because the configuration loading below adds folders to properties.
        bindings();

        // A closed window is not shown again, so hiding it stops the folder's watcher. During
        // initialize the view has no scene yet, so this is set once the window exists.
        Platform.runLater(() -> Ruta.getScene().getWindow().setOnHidden(ev -> {
            if (rw != null) {
                rw.detener();
            }
        }));

        //Obtenemos las rutas configuradas de la base de datos.
        try {
            // Gathers the error folders of every branch of every company, drops duplicates,
            // filters out nulls before a File is built from them, and keeps only folders that
            // exist on disk.
            ConfiguracionCFDi.getInstance()
                    .getEmpresas().stream()
                    .map(ConfiguracionEmpresaCFDi::getSucursales)
                    .flatMap(Collection::stream)
                    .map(ConfiguracionSucursalCFDi::getTxtErrores)
                    .flatMap(Collection::stream)
                    .distinct()
                    .filter(Objects::nonNull)
                    .filter((carpeta) -> (new File(carpeta)).exists())
                    .forEach(carpeta -> {
                        properties.rutasProperty().get().add(carpeta);
                    });

        } catch (Exception e) {
            logger.error("Error al cargar configuracion de la base de datos.", e);
            OpenCorasaDialogs.openStackTrace("Error al cargar configuracion de la base de datos.", e);
            // During initialize the view has no scene yet, so the window is hidden once it exists.
            Platform.runLater(() -> Ruta.getScene().getWindow().hide());
        }

        // Each new selection empties the table before stopping the old watcher and starting one on
        // the new folder, so no rows from the old folder remain.
        Ruta.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            properties.tablaProperty().get().clear();

            if (rw != null) {
                rw.detener();
                rw = null;
            }

            rw = new ReprocesarErroresWatcher(newValue, properties.tablaProperty());

            rw.start();
        });

        // Selecting the first folder fires the listener above, so a folder is watched as soon as
        // the view opens; with no folders, no watcher starts.
        if (Ruta.getItems().size() > 0) {
            Ruta.getSelectionModel().selectFirst();
        }

        // Moves the selected file into its branch's pending folder so it is processed again;
        // nothing happens if no row is selected or no branch matches the series.
        reprocesar.setOnAction(ev -> {
            try {
                TablaReprocesarErrores rt = tabla.getSelectionModel().getSelectedItem();

                if (rt != null) {
                    // Only the series part of the folio picks the branch, the same lookup the
                    // watcher uses to accept the row.
                    String serie = Util.separarSerieFolio(rt.getFolio())[0];
                    ConfiguracionSucursalCFDi cs = ConfiguracionCFDi.getInstance()
                            .getSucursal(serie);

                    if (cs != null) {
                        File file = new File(rt.getFile());

                        // The name is appended with no separator, so the pending path must end
                        // with one: "C:/pend/" and "A12.txt" give "C:/pend/A12.txt".
                        String destination = cs.getTxtPendientes(rt.getClaveComprobante()) + file.getName();

                        Util.moveFile(rt.getFile(), destination);
                    }
                }
            } catch (Exception e) {
                logger.error("Error al leer el registro de la tabla.", e);
                OpenCorasaDialogs.openStackTrace("Error al leer el registro de la tabla.", e);
            }
        });

        // Deletes the selected file only after the user confirms; as with reprocessing, the row
        // itself is not removed here.
        eliminar.setOnAction(ev -> {

            TablaReprocesarErrores rt = tabla.getSelectionModel().getSelectedItem();

            if (rt != null) { //Si elegimos una fila y despues damos aceptar, borrar.
                if (OpenCorasaDialogs.confirmationDialog("Confirmación", "Para eliminar el archivo es necesario que confirma una vez más.", "Está seguro que desea eliminar el archivo: " + rt.getFile() + " ? ")) {
                    File f = new File(rt.getFile());
                    f.delete();
                }
            }
        });

        // A double click opens the row's file; empty rows have no item and are skipped.
        tabla.setRowFactory(tv -> {
            TableRow<TablaReprocesarErrores> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    TablaReprocesarErrores rowData = row.getItem();

                    Util.abrirArchivo(new File(rowData.getFile()));

                }
            });
            return row;
        });

        // Files whose document type is "P", in any case, open in the payment complement screen;
        // any other or null type opens in the TXT viewer, which blocks until closed.
        abrir.setOnAction(ev -> {
            try {
                TablaReprocesarErrores rt = tabla.getSelectionModel().getSelectedItem();

                if (rt != null) {
                    if (rt.getTipoDocumento() != null && rt.getTipoDocumento().equalsIgnoreCase("P")) {
                        CfdiCorasaApp.abrirComplementoPagos(abrir.getScene().getWindow(), new TXT(new File(rt.getFile()), false));
                    } else {
                        // Given the view's location, the loader opens and closes its stream itself.
                        FXMLLoader loader = new FXMLLoader(VisorTXTController.class.getResource("/fxml/VisorTXT.fxml"));
                        Parent root = loader.load();
                        VisorTXTController controller = loader.getController();

                        controller.cargarInformacion(rt);

                        Scene scene = new Scene(root);
                        Stage stage = new Stage();

                        stage.setTitle("Reprocesando archivo: " + rt.getFolio());
                        stage.setScene(scene);

                        stage.initModality(Modality.APPLICATION_MODAL);

                        stage.showAndWait();
                    }
                }
            } catch (Exception e) {
                logger.error("Error al abrir el archivo.", e);
                OpenCorasaDialogs.openStackTrace("Error al abrir el archivo.", e);
            }
        });
    }

    /**
     * Creates the shared properties and wires the view to them: each column reads one property of
     * a row, and totals show as right-aligned currency.
     */
    private void bindings() {
        properties = new ReprocesarErroresProperties();

        FormattedTableCellFactory currency = new FormattedTableCellFactory();
        currency.setAlignment(TextAlignment.RIGHT);
        currency.setFormat(Util.getCurrencyFormat());

        Ruta.itemsProperty().bindBidirectional(properties.rutasProperty());

        tabla.itemsProperty().bindBidirectional(properties.tablaProperty());
        FxUtils.autoFitTable(tabla);
        folioC.setCellValueFactory(cb -> cb.getValue().folioProperty());
        fechaC.setCellValueFactory(cb -> cb.getValue().fechaProperty());
        clienteC.setCellValueFactory(cb -> cb.getValue().clienteProperty());
        totalC.setCellFactory(currency);
        totalC.setCellValueFactory(cb -> cb.getValue().totalProperty());
        archivoC.setCellValueFactory(cb -> cb.getValue().fileProperty());
        // Accepts every column resize request as given.
        tabla.setColumnResizePolicy(param -> true);
    }
}
