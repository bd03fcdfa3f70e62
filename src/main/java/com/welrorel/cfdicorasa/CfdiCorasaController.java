/*
 * Runs the main window of a CFDi folder-monitoring tool. initialize first binds every control to
 * one CfdiCorasaProperties object, then reads the shared configuration, builds the plugin menu,
 * wires menu items to windows opened through CfdiCorasaApp, fills the company list and schedules a
 * one-time notice. Play starts an IniciarMonitoresTask on a daemon thread, and stop cancels it and
 * halts its monitors; the enabled state of both buttons lives in properties. Choosing a company
 * refills the branch list, and choosing a branch runs a ConsultaSaldoTask whose result becomes the
 * remaining-credits label. bindings must run before any other step, since it creates properties.
 */
package com.welrorel.cfdicorasa;

import com.welrorel.cfdicorasa.tasks.ConsultaSaldoTask;
import com.welrorel.cfdicorasa.tasks.IniciarMonitoresTask;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.ConfiguracionEmpresa;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.plugins.CargadorPlugins;
import com.welrorel.cfdicore.plugins.CorasaPlugin;
import com.welrorel.cfdicore.tablaDetalle.DetallesProperties;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Duration;

import org.apache.log4j.Logger;

public class CfdiCorasaController implements Initializable {
	private final Logger logger = Logger.getLogger(CfdiCorasaController.class);

	@FXML
	public Button btn_play;

	@FXML
	public Button btn_stop;

	/**
	 * Stays null when reading the configuration fails, and play then shows a notice instead of
	 * starting monitors.
	 */
	private ConfiguracionCFDi configuracion = null;
	/**
	 * Observable state shared by the controls and the listeners; created in bindings and bound
	 * both ways to the controls.
	 */
	private CfdiCorasaProperties properties;
	/**
	 * Task from the most recent play click; stop cancels this instance and stops its monitors.
	 */
	private IniciarMonitoresTask smt;

	@FXML
	private MenuItem configurador;
	@FXML
	private MenuItem consultaCreditos;
	@FXML
	private MenuItem consultaCfdi;
	@FXML
	private MenuItem cargadorCatalogos;
	@FXML
	private MenuItem generarPDF;
	@FXML
	private MenuItem reprocesarErrores;
	@FXML
	private MenuItem cargadorXml;
	@FXML
	private MenuItem facturacionGobierno;
	@FXML
	private MenuItem complementoPagos;
	@FXML
	private MenuItem quejaSugerencia;
	@FXML
	private MenuItem acercaDe;

	@FXML
	private ComboBox<ConfiguracionEmpresaCFDi> empresas;
	@FXML
	private ComboBox<ConfiguracionSucursalCFDi> sucursales;

	@FXML
	private Label restantes;
	@FXML
	private Label info;

	@FXML
	private TableView<MainTable> tabla;
	@FXML
	private Menu plugins;

	@FXML
	private TableColumn<MainTable, String> pdf;
	@FXML
	private TableColumn<MainTable, String> sucursal;
	@FXML
	private TableColumn<MainTable, String> xml;
	@FXML
	private TableColumn<MainTable, String> folio;
	@FXML
	private TableColumn<MainTable, String> mensaje;
	@FXML
	private TableColumn<MainTable, String> empresa;
	@FXML
	private TableColumn<MainTable, String> email;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Must come first: SysTray.getInstance and every listener below read properties, which
		// bindings creates.
		bindings();
		try {
			configuracion = ConfiguracionCFDi.getInstance();
			SysTray.getInstance(properties);
		} catch (Exception e) {
			// The failure is reported only when Sistema/config.xml exists; without that file the
			// error passes silently and configuracion stays null.
			File cnf = new File("Sistema" + File.separator + "config.xml");
			if(cnf.exists()){
				logger.error("Error al leer la configuración del sistema.");
				OpenCorasaDialogs.openStackTrace("Error al leer la configuración del sistema.", e);
			}
		}
		
		// Runs after the configuration is read, because its company filter uses configuracion's
		// application port.
		cargarPlugins();
		
		
		// After the configurator call returns, the company list is rebuilt from ConfiguracionCFDi
		// so edited companies show up.
		configurador.setOnAction(ev -> {
			CfdiCorasaApp.abrirConfigurador(btn_play.getScene().getWindow());
			llenarEmpresas();
		});
		consultaCreditos.setOnAction(ev -> CfdiCorasaApp.abrirCreditosRestantes(btn_play.getScene().getWindow()));
		consultaCfdi.setOnAction(ev -> {
			try {
				// Looks for CFDiConsultas.jar in the working directory and hands it to
				// Util.abrirArchivo; if it is absent, an error dialog is shown instead.
				File consultas = new File("." + File.separator + "CFDiConsultas.jar");
				if (consultas.exists()) {
					Util.abrirArchivo(consultas);
				} else {
					FxDialogs.messageDialog(tabla.getScene().getWindow(), "Error", "Error al abrir consultas.",
							"No existe el archivo \"CFDiConsultas.jar\" en la carpeta.", Alert.AlertType.ERROR);
				}
			} catch (Exception e) {
				logger.error("Error al abrir consultas.", e);
				OpenCorasaDialogs.openStackTrace("Error al abrir consultas.", e);
			}
		});
		cargadorCatalogos.setOnAction(ev -> CfdiCorasaApp.abrirCargadorCatalogos(btn_play.getScene().getWindow()));
		generarPDF.setOnAction(ev -> CfdiCorasaApp.abrirGeneradorPdf(btn_play.getScene().getWindow()));
		reprocesarErrores.setOnAction(ev -> CfdiCorasaApp.abrirReprocesarErrores(btn_play.getScene().getWindow()));
		cargadorXml.setOnAction(ev -> CfdiCorasaApp.abrirCargadorXml(btn_play.getScene().getWindow()));
		facturacionGobierno.setOnAction(ev -> CfdiCorasaApp.abrirFacturacionGobierno(btn_play.getScene().getWindow()));
		complementoPagos.setOnAction(ev -> CfdiCorasaApp.abrirComplementoPagos(btn_play.getScene().getWindow()));
		quejaSugerencia.setOnAction(ev -> CfdiCorasaApp.abrirQuejaSugerencia(btn_play.getScene().getWindow()));
		acercaDe.setOnAction(ev -> CfdiCorasaApp.abrirAboutBox(btn_play.getScene().getWindow()));
		
		btn_play.setOnAction(evt -> {
			// Monitoring starts only when the configuration lists at least one company.
			if(configuracion != null && configuracion.getEmpresas() != null && !configuracion.getEmpresas().isEmpty()) {
				// The buttons flip before the task starts, so a second click cannot launch a
				// second task.
				properties.disablePlayBtnProperty().setValue(true);
				properties.disableStopBtnProperty().setValue(false);
				
				smt = new IniciarMonitoresTask(configuracion, properties);
				// A finished task whose Respuesta reports failure has its detailed errors shown
				// one per line, and the buttons are restored; a successful result leaves stop
				// enabled.
				smt.setOnSucceeded(ev -> {
					Respuesta respuesta = smt.getValue();
					if(!respuesta.isExito()) {
						String errs = String.join("\n", respuesta.getErroresDetallados());
						FxDialogs.messageDialog(btn_play.getScene().getWindow(), "Error", "No se pudo iniciar el monitor de carpetas debido a los siguientes errores:", errs,
								Alert.AlertType.ERROR);
						properties.disablePlayBtnProperty().setValue(false);
						properties.disableStopBtnProperty().setValue(true);
					}
				});
				
				// Daemon thread, so a running monitor task does not keep the JVM alive after the
				// window closes.
				Thread t = new Thread(smt);
				t.setDaemon(true);
				t.start();
			}else {
				FxDialogs.messageDialog(null, "Error", "No  se pudo iniciar el monitor.", "La configuración no encuentra empresas para monitorear.", Alert.AlertType.INFORMATION);
			}
		});
		btn_stop.setOnAction(evt -> {
			// cancel(true) interrupts the task thread; detenerMonitores then stops the monitors
			// the task had already started.
			smt.cancel(true);
			smt.detenerMonitores();
			properties.disablePlayBtnProperty().setValue(false);
			properties.disableStopBtnProperty().setValue(true);
		});

		empresas.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<ConfiguracionEmpresaCFDi>) (observable, oldValue, newValue) -> {
					// Habilitar o deshabilitar sucursales según disponibilidad.
					ConfiguracionEmpresaCFDi nuevaEmpresa = newValue;
					// A null selection, as when the company list is cleared, empties and disables
					// the branch list.
					if (nuevaEmpresa == null) {
						properties.disableSucursalesProperty().setValue(true);
						properties.sucursalesProperty().getValue().clear();
					} else {
						properties.disableSucursalesProperty().setValue(false);
						properties.sucursalesProperty().getValue().clear();
						properties.sucursalesProperty().getValue().addAll(nuevaEmpresa.getSucursales());
						// A company with exactly one branch gets it selected at once, which fires
						// the branch listener and its credit query.
						if (sucursales.getItems().size() == 1) {
							sucursales.getSelectionModel().selectFirst();
						}
					}
				});

		sucursales.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<ConfiguracionSucursalCFDi>) (observable, oldValue, newValue) -> {
					ConfiguracionSucursalCFDi nuevaSucursal = newValue;
					if (nuevaSucursal != null) {
						// selectedEmpresa is the company combo's own selected-item property, so
						// this is the company currently chosen.
						ConfiguracionEmpresaCFDi ce = properties.selectedEmpresa.getValue();
						ConsultaSaldoTask cst = new ConsultaSaldoTask(ce, nuevaSucursal);
						Thread t = new Thread(cst);
						t.setDaemon(true);
						t.start();
						
						// The task's result goes through String.valueOf into stringRestantes,
						// which is bound to the restantes label.
						cst.setOnSucceeded(ev -> {
							properties.setStringRestantes(String.valueOf(cst.getValue()));
						});
					}
				});

		tabla.setOnMousePressed(event -> {
			// A primary-button double-click on a selected row opens a details window titled with
			// its folio and showing its respuesta.
			if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
				if(tabla.getSelectionModel().getSelectedItem() != null) {
					new DetallesProperties(tabla.getScene().getWindow(), "Detalle de operación: "
							+ tabla.getSelectionModel().getSelectedItem().folioProperty().getValue(),
							tabla.getSelectionModel().getSelectedItem().respuestaProperty().get());
				}
			}
		});
		
		// Filled once the company and branch listeners are in place, so a single company selected here
		// also fills its branches and asks for their credits.
		llenarEmpresas();
		
		restantes.setOnMousePressed(ev -> {
			if (ev.isPrimaryButtonDown() && ev.getClickCount() == 2) {
				// Double-clicking the credits label logs the current memory usage.
				logger.info("Memory Usage: " + Util.getMemUsage());
			}
		});
		
		// Scheduled last; the notice appears about two seconds later, over the loaded window.
		nuevoMensaje();
	}

	private void bindings() {
		// The single properties instance that every binding and listener in this controller uses.
		properties = new CfdiCorasaProperties();

		// Plugins menu visibility follows visiblePlugins, which cargalo sets to true once a plugin
		// is added.
		plugins.visibleProperty().bindBidirectional(properties.visiblePluginsProperty());
		
		btn_play.disableProperty().bindBidirectional(properties.disablePlayBtnProperty());
		btn_stop.disableProperty().bindBidirectional(properties.disableStopBtnProperty());

		empresas.itemsProperty().bindBidirectional(properties.empresasProperty());
		empresas.disableProperty().bindBidirectional(properties.disableEmpresasProperty());
		// Assigned, not bound: selectedEmpresa becomes the combo's read-only selection property
		// itself and always reflects the current choice.
		properties.selectedEmpresa = empresas.getSelectionModel().selectedItemProperty();

		sucursales.itemsProperty().bindBidirectional(properties.sucursalesProperty());
		sucursales.disableProperty().bindBidirectional(properties.disableSucursalesProperty());
		properties.selectedSucursal = sucursales.getSelectionModel().selectedItemProperty();

		restantes.textProperty().bindBidirectional(properties.stringRestantesProperty());
		info.textProperty().bindBidirectional(properties.stringInformationProperty());

		tabla.itemsProperty().bindBidirectional(properties.registrosProperty());
		
		// On every change to CfdiCorasaApp.enProceso, stop is disabled while the list has entries
		// and enabled when it is empty, overriding whatever play or stop last set.
		CfdiCorasaApp.enProceso.addListener((ListChangeListener<? super String>) c -> {
			if (CfdiCorasaApp.enProceso.isEmpty()) {
				properties.disableStopBtnProperty().setValue(false);
			} else {
				properties.disableStopBtnProperty().setValue(true);
			}
		});

		// Table layout helpers from FxUtils; each column below reads its matching property from
		// the MainTable row.
		FxUtils.autoFitTable(tabla);
		pdf.setCellValueFactory(cb -> cb.getValue().pdfProperty());
		sucursal.setCellValueFactory(cb -> cb.getValue().sucursalProperty());
		xml.setCellValueFactory(cb -> cb.getValue().xmlProperty());
		folio.setCellValueFactory(cb -> cb.getValue().folioProperty());
		mensaje.setCellValueFactory(cb -> cb.getValue().mensajeProperty());
		empresa.setCellValueFactory(cb -> cb.getValue().empresaProperty());
		email.setCellValueFactory(cb -> cb.getValue().emailProperty());
		// The resize callback returns true for every request.
		tabla.setColumnResizePolicy(param -> true);
		// addAutoScroll comes from FxUtils and is applied to the results table after its columns
		// are set.
		FxUtils.addAutoScroll(tabla);
	}

	
	/**
	 * Loads every plugin under plugins/ and adds a menu item only for a plugin whose lowercase
	 * name contains one of six keywords and whose enabled companies include an RFC listed for that
	 * keyword. The else-if chain means only the first matching keyword is checked; a plugin
	 * matching no keyword is never shown. Any exception stops the loop, so plugins after the
	 * failing one are skipped.
	 */
	private void cargarPlugins() {
		try {
			String ruta = "plugins" + File.separator;
			CargadorPlugins.cargarPlugins(ruta);
			CorasaPlugin[] cp = CargadorPlugins.getPlugins();
			for (CorasaPlugin plugin : cp) {
				// RFCs of companies enabled for the configured application port; the list is
				// rebuilt for each plugin.
				List<String> rfcs = ConfiguracionCFDi.getInstance().getEmpresas()
						.stream()
						.filter(ce -> ce.isHabilitarEmpresa(configuracion.getPuertoApp()))
						.map(ConfiguracionEmpresa::getRfc)
						.collect(Collectors.toList());
				
				// With no enabled companies, no plugin is added to the menu.
				if(rfcs != null && rfcs.size() > 0) {
					// Matching is a substring test on the lowercased name, so a name such as
					// "Plugin XYZ" passes as "plugin xyz".
					if(plugin.getNombrePlugin().toLowerCase().contains("mvplus")) {
						if (rfcs.contains("COA0106136Z4") ||
		            		   rfcs.contains("CCD150617EI6") ||
		            		   rfcs.contains("BLU030120GCA") ||
		            		   rfcs.contains("PAGM8607036T5") ||
		            		   rfcs.contains("BACE620710MS5") ||
		            		   rfcs.contains("DAE1211222J3") ||
		            		   rfcs.contains("COR080213GV1") ||
		            		   rfcs.contains("GCF1609051Y7") ||
		            		   rfcs.contains("BECF69010354A") ||
		            		   rfcs.contains("KUVK000108DL6") ||
		            		   rfcs.contains("OOPD660317SUA") ||
		            		   rfcs.contains("TIGD9305033F2") ||
		            		   rfcs.contains("PME01051484A") ||
		            		   rfcs.contains("FEB131230ERA") ||
		            		   rfcs.contains("HEGM710112NZ7") ||
		            		   rfcs.contains("BUAH980610V79") ||
		            		   rfcs.contains("MIMA980612Q89") ||
		            		   rfcs.contains("GCF1609051Y7")
		            		  ) {
							cargalo(plugin);
		            	}
		            }
                    else if (plugin.getNombrePlugin().toLowerCase().contains("mybusinesspos")) {
		            	if (rfcs.contains("COA0106136Z4") ||
		            		   rfcs.contains("CCD150617EI6") ||
		            		   rfcs.contains("MOCC840324II2") ||
		            		   rfcs.contains("RRC790326LK5") ||
		            		   rfcs.contains("LOPL671218ME2") ||
		            		   rfcs.contains("RELC9607243B0") ||
		            		   rfcs.contains("FFI110119RY8") ||
		            		   rfcs.contains("CPN940104HI1")  ||
		            		   rfcs.contains("TMS860822UB9") ||
		            		   rfcs.contains("ASC0709259I0") ||
		            		   rfcs.contains("LAVS450310HB3") ||
		            		   rfcs.contains("MOBO861105Q83") ||
		            		   rfcs.contains("SASA920106S38") ||
		            		   rfcs.contains("PRP890414HL7") ||
		            		   rfcs.contains("MOMM8001164Y6") ||
		            		   rfcs.contains("RMS2311019N4") ||
		            		   rfcs.contains("FCA080205I53") ||
		            		   rfcs.contains("HPA030613PKA") ||
		            		   rfcs.contains("SMS920219GP6") ||
		            		   rfcs.contains("COCC511116NQ9") ||
		            		   rfcs.contains("RAVE601107D95") ||
		            		   rfcs.contains("DJS9001249K4") ||
		            		   rfcs.contains("JIRB7508019S1") ||
		            		   rfcs.contains("LAOF880709E47") ||
		            		   rfcs.contains("LAEF580825FR5") ||
		            		   rfcs.contains("PHA180430KY9") ||
		            		   rfcs.contains("FFI110119RY8")) {
							cargalo(plugin);
		            	}
	                }
                    else if (plugin.getNombrePlugin().toLowerCase().contains("divisor")) {
		            	if (rfcs.contains("COA0106136Z4") ||
		            		   rfcs.contains("CCD150617EI6") ||
		            		   rfcs.contains("SNO991222686")
		            		   ) {
							cargalo(plugin);
		            	}
	                }
                    else if (plugin.getNombrePlugin().toLowerCase().contains("tactica")) {
		            	if (rfcs.contains("COA0106136Z4") || 
		            		   rfcs.contains("CCD150617EI6") || 
		            		   rfcs.contains("HCM050202PD9")) {
							cargalo(plugin);
		            	}
	                }
                    else if (plugin.getNombrePlugin().toLowerCase().contains("pacificsoft")) {
		            	if (rfcs.contains("COA0106136Z4") || 
		            		   rfcs.contains("CCD150617EI6") || 
		            		   rfcs.contains("DUCL540825N63")) {
							cargalo(plugin);
		            	}
	                }
                    else if (plugin.getNombrePlugin().toLowerCase().contains("extractor des")) {
		            	if (rfcs.contains("COA0106136Z4") || 
		            		   rfcs.contains("CCD150617EI6") ||
		            		   rfcs.contains("GIAL850403LT8")) {
							cargalo(plugin);
		            	}
	                }
				}
			}
		} catch (Exception e) {
			logger.error("Error al cargar plugins.", e);
			OpenCorasaDialogs.openStackTrace("Error al cargar plugins al sistema.", e);
		}
	}

	/**
	 * Plugins are not started here; inicializar runs only when the user picks the menu item, and
	 * its failure is logged and shown in a stack-trace dialog.
	 */
	private void cargalo(CorasaPlugin p) {
		MenuItem add = new MenuItem(p.getNombrePlugin());
		add.setOnAction(ev -> {
			try {
				p.inicializar();
			} catch (Exception e) {
				logger.error("No se pudo inicializar el plugin.", e);
				OpenCorasaDialogs.openStackTrace("No se pudo inicializar el plugin.", e);
			}
		});
		
		// The item gets the shortcut that the plugin itself reports.
		add.setAccelerator(p.getAccelerator());
		
		plugins.getItems().add(add);
		// The Plugins menu becomes visible as soon as one item exists.
		properties.visiblePluginsProperty().setValue(true);
	}

	/**
	 * Replaces the company list with the configuration's current companies; clearing the list
	 * first also drops the selection, which the company listener answers by emptying the branches.
	 */
	private void llenarEmpresas() {
		try {
			properties.getEmpresas().clear();
			properties.empresasProperty().getValue().addAll(ConfiguracionCFDi.getInstance().getEmpresas());

			// A single company is selected automatically, which in turn fills its branches.
			if(empresas.getItems().size() == 1) {
				empresas.getSelectionModel().selectFirst();
			}
		} catch (Exception e) {
			logger.error("Error al llenar empresas en configuración." , e);
			OpenCorasaDialogs.openStackTrace("Error al llenar empresas en configuración.", e);
		}
	}
	
	/**
	 * Shows a one-time notice read from mensaje.txt in the working directory. It runs later on the
	 * FX thread after a pause of 2000 ms, which a PauseTransition times so the window keeps responding.
	 */
	private void nuevoMensaje() {
		PauseTransition pausa = new PauseTransition(Duration.millis(2000));
		pausa.setOnFinished(ev -> Platform.runLater(() -> {
			try {
				File mensaje = new File("mensaje.txt");
				if(mensaje.exists()) {
					// The file's first line is the dialog title, the second is its header, and
					// every further line joins into the body; a five-line file gives a body of
					// lines three to five.
					String[] msg = Util.readFile(mensaje).split("\n");
					// A file with fewer than three lines shows nothing.
					if(msg.length >= 3) {
						String[] aux = Arrays.copyOfRange(msg, 2, msg.length);
						System.out.println(btn_play.getScene().getWindow());
						System.out.println(msg[0]);
						System.out.println(msg[1]);
						System.out.println(String.join("\n", aux));
						System.out.println(Alert.AlertType.INFORMATION);
						FxDialogs.messageDialog(btn_play.getScene().getWindow(), msg[0], msg[1], String.join("\n", aux), Alert.AlertType.INFORMATION);
					}
					// The file is deleted whether or not it was shown, so the notice appears at
					// most once.
					mensaje.delete();
				} 
			} catch (Exception e) {
				logger.error("Ocurrió un error al abrir mensaje.", e);
				OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir mensaje.", e);
			}
		}));
		// play only starts the pause, so this method returns at once and initialize finishes
		// without waiting.
		pausa.play();
	}
}
