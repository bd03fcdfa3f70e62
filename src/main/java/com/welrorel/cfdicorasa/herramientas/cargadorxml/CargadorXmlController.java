/*
 * Runs the XML loading screen: the user picks one XML file or a folder, a PAC and a local serie,
 * and a background task does the import while results fill a table. Every control is bound both
 * ways to one CargadorXmlProperties instance, so the controller and the task both drive the screen
 * by writing properties, not widgets. When a run starts, all inputs are locked and old results are
 * cleared. When the task succeeds, a summary dialog appears and the inputs are unlocked.
 * Double-clicking a result row opens its details. At startup a failed database check closes the
 * module.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorxml;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.tablaDetalle.DetallesProperties;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class CargadorXmlController implements Initializable {
	
	private final Logger logger= Logger.getLogger(CargadorXmlController.class);

	/**
	 * Shared state between this screen and the import task. It is created in bindings(), so it is
	 * null until initialize runs.
	 */
	private CargadorXmlProperties properties;
	@FXML
	private Button cargarXmls,
			examinar;
	@FXML
	private ToggleGroup pacs;
	@FXML
	private TextField rutaXml;
	@FXML
	private RadioButton fel,
			fd,
			prod,
			otroPac;
	@FXML
	private TextField otroPacTxt;
	@FXML
	private CheckBox individual;
	@FXML
	private TextField serieLocal;
	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label infoLabel;
	@FXML
	private TableView<TablaCargadorXml> tabla;
	@FXML
	private TableColumn<TablaCargadorXml, String> documento,
			mensaje;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		// This must run first because it creates properties, which every handler below reads.
		bindings();
		
		examinar.setOnAction(ev -> {
			Window w = individual.getScene().getWindow();
			// In single-file mode the chooser is filtered to xml, and cancelling it leaves the
			// path unchanged. In folder mode the directory chooser's result is written straight
			// into the path.
			if (properties.booleanIndividualProperty().getValue()) {
				File file = Util.fileChooser(w, properties.stringRutaXmlProperty().getValue(), "xml");
				if (file != null) {
					properties.stringRutaXmlProperty().setValue(file.getAbsolutePath());
				}
			} else {
				properties.stringRutaXmlProperty().setValue(Util.dirChooser(w, properties.stringRutaXmlProperty().getValue()));
			}
		});
		
		pacs.selectedToggleProperty().addListener(ev -> {
			// The fx:id of the chosen radio button (fel, fd, prod or otroPac) becomes the PAC
			// value, so renaming an id in the FXML changes what is stored.
			properties.stringPacProperty().setValue(((RadioButton) pacs.selectedToggleProperty().getValue()).getId());
			// The free-text PAC field is enabled only for the otroPac button, compared
			// case-insensitively.
			properties.disableOtroPacTxtProperty().setValue(!properties.stringPacProperty().get().equalsIgnoreCase("otroPac"));
		});

		cargarXmls.setOnAction(ev -> {

			// Locks every input, the load button included, so the settings cannot change while a
			// run is in progress.
			setDisable(true);
			properties.stringCargarXmlsProperty().set("Importando...");
			// Empties the shared result list in place, together with the progress and label, so no
			// rows or status from an earlier run remain.
			properties.tablaProperty().get().clear();
			properties.doubleProgressBarProperty().setValue(0);
			properties.stringInfoLabelProperty().setValue("");
			
			// The task gets the shared properties object itself, not copies of its values.
			CargadorXmlTask cargador = new CargadorXmlTask(properties);
			
			Thread t = new Thread(cargador);
			// A daemon thread does not keep the JVM alive once the application's other threads
			// end.
			t.setDaemon(true);
			t.start();

			// Task events arrive on the FX thread, so the dialog and property writes here are
			// legal. On success the general message alone is shown as INFORMATION. Otherwise the
			// detailed errors are joined with commas, for example ["A","B"] becomes "A,B", and
			// shown as a WARNING.
			cargador.setOnSucceeded(evt -> {
				if (!cargador.isCancelled()) {
					Respuesta log = cargador.getValue();
					FxDialogs.messageDialog(cargarXmls.getScene().getWindow(), log.isExito() ? "Correcto" : "Error", log.getErrorGeneral(),
							log.isExito() ? null : String.join(",", log.getErroresDetallados()),
							log.isExito() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);

					// setDisable(false) also enables the free-text PAC field, so the next line has
					// to re-apply its rule.
					setDisable(false);
					// As in the PAC listener, the free-text field stays enabled only for "otroPac".
					properties.disableOtroPacTxtProperty().setValue(!"otroPac".equalsIgnoreCase(properties.stringPacProperty().get()));
					properties.stringCargarXmlsProperty().setValue("Cargar XMLs");
				}
			});
			// Closing the window during a run cancels the task with interruption. Each click on
			// the load button replaces the previous close handler.
			cargarXmls.getScene().getWindow().setOnCloseRequest(evt -> cargador.cancel(true));

		});
		
		// Only a double press of the primary button on a selected row opens the details window,
		// titled with that row's file name.
		tabla.setOnMousePressed(event -> {
			TablaCargadorXml seleccionado = tabla.getSelectionModel().getSelectedItem();
			if (event.isPrimaryButtonDown() && event.getClickCount() == 2 && seleccionado != null) {
				new DetallesProperties(tabla.getScene().getWindow(),
						"Detalle de movimiento: " + seleccionado.documentoProperty().get(),
						seleccionado.respuestaProperty().get());
			}
		});
		
		// getInstance is used only as a connectivity probe. On failure the module's window is
		// hidden. During initialize the view has no scene yet, so the message has no owner and the
		// window is hidden once it exists.
		try {
			//Verifica la conexión con la base de datos
			CFDiBD.getInstance();
		} catch (Exception ex) {
			logger.error("Error al conectarse con la base de datos desde cargador XML.", ex);
			FxDialogs.messageDialog(null, "Error", "Ocurri\u00f3 un error al conectarse con la base de datos.", 
					"El m\u00f3dulo se cerrar\u00e1 debido a este error.", Alert.AlertType.ERROR);
			Platform.runLater(() -> infoLabel.getScene().getWindow().hide());
		}
		
	}

	private void bindings() {
		// The single properties instance for this screen. The bidirectional bindings below carry
		// user edits and code writes in both directions.
		properties = new CargadorXmlProperties();
		cargarXmls.textProperty().bindBidirectional(properties.stringCargarXmlsProperty());
		cargarXmls.disableProperty().bindBidirectional(properties.disableCargarXmlsProperty());
		examinar.disableProperty().bindBidirectional(properties.disableExaminarProperty());
		rutaXml.textProperty().bindBidirectional(properties.stringRutaXmlProperty());
		rutaXml.disableProperty().bindBidirectional(properties.disableRutaXmlProperty());
		fel.disableProperty().bindBidirectional(properties.disableFelProperty());
		fd.disableProperty().bindBidirectional(properties.disableFdProperty());
		prod.disableProperty().bindBidirectional(properties.disableProdProperty());
		otroPac.disableProperty().bindBidirectional(properties.disableOtroProperty());
		otroPacTxt.textProperty().bindBidirectional(properties.stringOtroPacTxtProperty());
		otroPacTxt.disableProperty().bindBidirectional(properties.disableOtroPacTxtProperty());
		individual.selectedProperty().bindBidirectional(properties.booleanIndividualProperty());
		individual.disableProperty().bindBidirectional(properties.disableIndividualProperty());
		serieLocal.textProperty().bindBidirectional(properties.stringSerieLocalProperty());
		serieLocal.disableProperty().bindBidirectional(properties.disableSerieLocalProperty());
		progressBar.progressProperty().bindBidirectional(properties.doubleProgressBarProperty());
		infoLabel.textProperty().bindBidirectional(properties.stringInfoLabelProperty());
		FxUtils.autoFitTable(tabla);
		// Because the items are bound both ways, replacing the list with setTabla swaps the
		// table's rows.
		tabla.itemsProperty().bindBidirectional(properties.tablaProperty());
		// Cells read each row's own properties, so a change to a row's message shows up without
		// rebuilding the table.
		documento.setCellValueFactory(cb -> cb.getValue().documentoProperty());
		mensaje.setCellValueFactory(cb -> cb.getValue().mensajeProperty());
	}
	
	/**
	 * Sets all ten disable flags to the same value. It leaves the table, progress and label alone,
	 * and it sets the free-text PAC flag regardless of the PAC chosen.
	 */
	private void setDisable(boolean flag) {
		properties.disableRutaXmlProperty().setValue(flag);
		properties.disableExaminarProperty().setValue(flag);
		properties.disableFelProperty().setValue(flag);
		properties.disableFdProperty().setValue(flag);
		properties.disableProdProperty().setValue(flag);
		properties.disableOtroProperty().setValue(flag);
		properties.disableOtroPacTxtProperty().setValue(flag);
		properties.disableIndividualProperty().setValue(flag);
		properties.disableSerieLocalProperty().setValue(flag);
		properties.disableCargarXmlsProperty().setValue(flag);
	}
}
