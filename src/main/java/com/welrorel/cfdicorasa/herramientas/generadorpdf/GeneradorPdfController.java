/*
 * Drives a JavaFX screen that turns a chosen XML file and a .jasper template into a PDF.
 * initialize first creates the shared GeneradorPdfProperties and binds each control to it both
 * ways, so the handlers change the screen only by setting properties. The generate handler checks
 * that both paths exist, asks for an output file, looks up branch and company settings from the
 * XML's series, then runs GeneradorPdfTask on a daemon thread. The two browse buttons only fill in
 * the path fields.
 */
package com.welrorel.cfdicorasa.herramientas.generadorpdf;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.xml.XmlPath;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class GeneradorPdfController implements Initializable{
	
	private final Logger logger = Logger.getLogger(GeneradorPdfController.class);
	
	/**
	 * Created in bindings(), so it is null until initialize runs; the same instance is handed to
	 * every GeneradorPdfTask, which reads the path values from it.
	 */
	private GeneradorPdfProperties properties;
	
	@FXML
	private TextField XmlTxt;

	@FXML
	private TextField plantillaTxt;

	@FXML
	private Button generar;

	@FXML
	private Button plantillaBtn;

	@FXML
	private Button XmlBtn;

	@FXML
	private ProgressIndicator working;
	
	@FXML
	private Label info;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Must run first: it creates properties, which every handler below dereferences.
		bindings();

		Util.fileExistsOpc(XmlTxt);
		Util.fileExistsOpc(plantillaTxt);

		generar.setOnAction(event->{
			
			// Collects validation failures; it starts as a success and either missing file clears
			// it.
			Respuesta resp = new Respuesta();
			resp.setExito(true);
			
			properties.stringInfoLabelProperty().setValue("Validando Plantilla.");
			File jasper = new File(properties.stringPlantillaTxtProperty().getValue());
			if(!jasper.exists()){
				resp.setExito(false);
				resp.setErrorGeneral("No se ha encontrado la plantilla");
				resp.addErrorDetallado("Asegurese de haber seleccionado un archivo válido.");
				properties.stringInfoLabelProperty().setValue("No se ha encontrado la plantilla");
			}
			properties.stringInfoLabelProperty().setValue("Validando XML");
			File xml = new File(properties.stringXmlTxtProperty().getValue());
			// Both checks run even after the first fails, so with both files missing the general
			// error and the info label end with the XML message, and addErrorDetallado has been
			// called twice.
			if(!xml.exists()){
				resp.setExito(false);
				resp.setErrorGeneral("No se ha encontrado el xml.");
				resp.addErrorDetallado("Asegurese de haber seleccionado un archivo válido.");
				properties.stringInfoLabelProperty().setValue("No se ha encontrado el xml.");
			}
			
			if(resp.isExito()){
				// The button is locked and the spinner shown before the save dialog, so a second
				// click cannot start another run; both are undone in the else branch when no file
				// comes back.
				properties.visibleWorkingProperty().setValue(true);
				properties.disableGenerarProperty().setValue(true);
				
				properties.stringInfoLabelProperty().setValue("Seleccione donde desea guardar el archivo.");
				File pdf = Util.createFile(generar.getScene().getWindow(),"pdf");
				
				properties.stringInfoLabelProperty().setValue("Preparando parámetros para configurar.");
				// Both stay null when the lookup throws or the series has no branch, and are then
				// passed to the task as null.
				ConfiguracionEmpresaCFDi ce = null;
				ConfiguracionSucursalCFDi cs = null;
				try {
					// The branch is looked up by the XML's series; the company comes from the branch
					XmlPath paths = new XmlPath(xml);
					cs = ConfiguracionCFDi.getInstance().getSucursal(paths.getSerie());
					// Without a branch there is no company id, so ce stays null.
					if(cs!=null)
						ce = ConfiguracionCFDi.getInstance().getEmpresaId(cs.getId_Empresa());
				} catch (Exception e) {
					// A lookup failure is only logged and reported; generation still goes ahead
					// with whatever was found.
					logger.error("Error al obtener configuración de empresa y/o sucursal.", e);
					properties.stringInfoLabelProperty().setValue("No se pudo obtener la configuración de la empresa.");
				}
				
				if(pdf!=null) {
				properties.stringInfoLabelProperty().setValue("Generando PDF.");
				GeneradorPdfTask task = new GeneradorPdfTask(properties, pdf, ce, cs);

				// A daemon thread does not keep the JVM alive, so an unfinished generation does
				// not block exit after the window closes.
				Thread t = new Thread(task);
				t.setDaemon(true);
				t.start();

				// Runs on the FX thread. call() catches its exceptions and returns null, so a
				// failed generation still arrives here as a success whose value is null.
				task.setOnSucceeded(workerEvent -> {

					if (!task.isCancelled()) {
						Boolean bol = task.getValue();
						if(bol==null)
							properties.stringInfoLabelProperty().setValue("Error al generar PDF.");
						else if(bol)
							properties.stringInfoLabelProperty().setValue("PDF generado correctamente.");
						else
							properties.stringInfoLabelProperty().setValue("Generación de PDF cancelada.");

					}
					
					// The controls are restored whatever value the task returned.
					properties.visibleWorkingProperty().setValue(false);
					properties.disableGenerarProperty().setValue(false);
					
				});

				// Closing the window cancels the task with interruption; a cancelled task does not
				// fire onSucceeded, so the status label is not updated in that case.
				generar.getScene().getWindow().setOnCloseRequest(windowEvent -> task.cancel(true));
				}else{
					properties.visibleWorkingProperty().setValue(false);
					properties.disableGenerarProperty().setValue(false);
				}
			}else{
				// Shows the last general error and the detailed messages joined with commas.
				FxDialogs.messageDialog(generar.getScene().getWindow(),"Error",resp.getErrorGeneral(),String.join(",", resp.getErroresDetallados()), Alert.AlertType.WARNING);
			}
			
			
		});

		plantillaBtn.setOnAction(event->{
			Window wind = plantillaTxt.getScene().getWindow();

			// The current field text and the extension go to Util.fileChooser; a null result
			// leaves the field unchanged.
			File file = Util.fileChooser(wind,plantillaTxt.getText(),"jasper");
			if(file!=null)
				properties.stringPlantillaTxtProperty().setValue(file.getAbsolutePath());
		});

		XmlBtn.setOnAction(event->{
			Window wind = XmlTxt.getScene().getWindow();

			File file = Util.fileChooser(wind,XmlTxt.getText(),"xml");
			if(file!=null)
				properties.stringXmlTxtProperty().setValue(file.getAbsolutePath());
		});
	}

	/**
	 * Because the bindings are bidirectional, a handler that sets a property updates its control,
	 * and typing in a path field updates the property that the click handler and the task read.
	 */
	private void bindings(){

		properties = new GeneradorPdfProperties();

		XmlTxt.textProperty().bindBidirectional(properties.stringXmlTxtProperty());
		XmlTxt.disableProperty().bindBidirectional(properties.disableXmlTxtProperty());
		XmlBtn.disableProperty().bindBidirectional(properties.disableXmlBtnProperty());
		
		plantillaTxt.textProperty().bindBidirectional(properties.stringPlantillaTxtProperty());
		plantillaTxt.disableProperty().bindBidirectional(properties.disablePlantillaTxtProperty());
		plantillaBtn.disableProperty().bindBidirectional(properties.disablePlantillaBtnProperty());
		
		generar.textProperty().bindBidirectional(properties.stringGenerarProperty());
		generar.disableProperty().bindBidirectional(properties.disableGenerarProperty());
		working.visibleProperty().bindBidirectional(properties.visibleWorkingProperty());
		info.textProperty().bindBidirectional(properties.stringInfoLabelProperty());

	}
}
