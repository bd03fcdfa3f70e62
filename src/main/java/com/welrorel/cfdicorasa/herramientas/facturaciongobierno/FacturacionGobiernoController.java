/*
 * Builds a single-concept invoice from a JavaFX form and writes it as a TXT file. bindings()
 * creates one FacturacionGobiernoProperties object and binds the form controls to it, so the rest
 * of the class reads values only through that object. The tax table's rows live in its registros
 * list, and a separate modal window opened by agregar fills them. When timbrar is pressed,
 * validar() checks the fields, generarTXT() maps them into a Comprobante, and after TXT validation
 * the file is written to the branch's pending folder. The form state is then saved as JSON, and
 * initialize reloads it on the next start.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno;

import com.google.gson.Gson;
import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.impuestos.FacturacionGobiernoImpuestosController;
import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.json.FacturacionGobiernoJson;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.ImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.TotalImpuestosLocales;
import com.welrorel.cfdicore.txt.DatosAdicionales;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.DatosLocales;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosRetenidos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.ux.EditCell;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public class FacturacionGobiernoController implements Initializable {

	private final Logger logger = Logger.getLogger(FacturacionGobiernoController.class);
	/**
	 * Relative path resolved against the working directory; it is read once in initialize and
	 * overwritten after every successful generation.
	 */
	private final String jsonLocation = "Sistema/facturagobierno.json";

	@FXML
	public TableView<TablaImpuestos> tabla;

	/**
	 * Created lazily by whichever needs it first: leerConfiguracion at startup or the timbrar
	 * handler when saving.
	 */
	private Gson gson;

	/**
	 * The shared model behind every control; it stays null until bindings() runs, and every later
	 * step depends on it.
	 */
	private FacturacionGobiernoProperties properties;

	@FXML
	private ComboBox<ConfiguracionEmpresaCFDi> empresas;
	@FXML
	private TextField serieFolio;
	@FXML
	private TextField condicionesPago;
	@FXML
	private DatePicker fecha;
	@FXML
	private ComboBox<c_FormaPago> formaPago;
	@FXML
	private ComboBox<c_Moneda> moneda;
	@FXML
	private ComboBox<c_MetodoPago> metodoPago;
	@FXML
	private TextField rfc;
	@FXML
	private TextField nombre;
	@FXML
	private TextField dir1;
	@FXML
	private TextField dir2;
	@FXML
	private TextField dir3;
	@FXML
	private TextField email;
	@FXML
	private ComboBox<c_UsoCFDI> usoCfdi;
	@FXML
	private ComboBox<c_ClaveProdServ> claveProducto;
	@FXML
	private ComboBox<c_ClaveUnidad> claveUnidad;
	@FXML
	private TextField subtotal;
	@FXML
	private TextField descuento;
	@FXML
	private TextArea descripcion;

	@FXML
	private TableColumn<TablaImpuestos, String> nombreImportes;
	@FXML
	private TableColumn<TablaImpuestos, String> importes;
	@FXML
	private Label total;

	@FXML
	private Button agregar;
	@FXML
	private Button eliminar;
	@FXML
	private Button timbrar;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The three startup steps sit in separate try blocks so that a failure in one still lets
		// the next run. bindings must come first: it creates properties and loads the product and
		// unit catalogs that leerConfiguracion searches.
		try {
			bindings();
		} catch (Exception ex) {
			logger.error("Error al sincronizar los parámetros para la factura de gobierno.", ex);
			OpenCorasaDialogs.openStackTrace("Error al sincronizar los parámetros para la factura de gobierno.", ex);
		}
		try {
			llenarComboBox();
		} catch (Exception ex) {
			logger.error("Error al cargar los parámetros para la factura de gobierno.", ex);
			OpenCorasaDialogs.openStackTrace("Error al cargar los parámetros para la factura de gobierno.", ex);
		}
		try {
			// On a first run there is no saved file and the form starts empty; a read or parse
			// failure only shows a dialog.
			File lastConf = new File(jsonLocation);
			if (lastConf.exists()) {
				leerConfiguracion(lastConf);
			}
		} catch (Exception ex) {
			logger.error("Error al cargar configuración.", ex);
			OpenCorasaDialogs.openStackTrace("Error al cargar configuración.", ex);
		}

		// The tax window edits the same properties object, so rows it adds show up in tabla
		// through the binding.
		agregar.setOnAction(ev -> abrirVentanaImpuestoNuevo());

		// Deletion needs a selected row and a confirmation; with no selection an error dialog is
		// shown instead.
		eliminar.setOnAction(ev -> {
			TablaImpuestos ti = tabla.getSelectionModel().getSelectedItem();
			if (ti != null) {
				if (OpenCorasaDialogs.confirmationDialog("Confirmación",
						"Está seguro que desea eliminar este impuesto?",
						"Una vez realizada está acción no puede revertirse.")) {
					// Removing from the bound list also removes the row from properties.registros,
					// so it is left out of the generated TXT.
					tabla.itemsProperty().getValue().remove(ti);
				}
			} else {
				FxDialogs.messageDialog(eliminar.getScene().getWindow(), "Error al eliminar",
						"Para eliminar un impuesto de la tabla, primero es necesario seleccionarlo.", null,
						AlertType.ERROR);
			}
		});

		timbrar.setOnAction(ev -> {
			// validar() shows its own dialog for the first failed check and returns false, so
			// nothing is built in that case.
			if (validar()) {
				try {
					TXT txt = generarTXT();
					// The built document is checked before anything touches disk; only a
					// successful result leads to writing.
					Respuesta respuesta = txt.validar();
					Window parent = timbrar.getScene().getWindow();
					if (respuesta.isExito()) {
						// The file goes to the pending folder of the branch matched by serie in
						// validar(). The file name is the serie-folio text plus ".txt".
						String file = properties.getEmpresa().getSucursalSerie(Util.separarSerieFolio(properties.getStringSerieFolio())[0]).getTxtPendientes("I")
								+ properties.getStringSerieFolio() + ".txt";

						// Only reached after validar() confirmed a branch exists for this serie,
						// so the folder lookup above has a branch to use.
						txt.escribirTXT(file);

						// Saving the JSON has its own try so that a failure here still reports
						// success and closes the window, because the TXT is already written.
						try {
							if (gson == null) {
								gson = new Gson();
							}
							FacturacionGobiernoJson json = new FacturacionGobiernoJson();
							// Copies the current form values into the serializable object that
							// leerConfiguracion reads back on the next start.
							json.update(properties);

							Util.writeFile(new File(jsonLocation), gson.toJson(json));

						} catch (Exception ex) {
							logger.error("Error al guardar configuración.", ex);
							OpenCorasaDialogs.openStackTrace("Error al guardar configuración.", ex);
						}

						FxDialogs.messageDialog(parent, "Correcto", "Archivo generado correctamente.",
								"Asegurese de tener encendido el facturador/timbrador.", AlertType.INFORMATION);
						// Closes the form window after success; on the error path below it stays
						// open so the user can correct the data.
						parent.hide();
					} else {
						// Shows the general error, with each detailed error on its own line as the
						// expandable text.
						FxDialogs.messageDialog(parent, "Error",
								"Ocurrió un error al validar la información: " + respuesta.getErrorGeneral(),
								String.join("\n", respuesta.getErroresDetallados()), AlertType.ERROR);
					}
				} catch (Exception ex) {
					// Catches anything thrown while building or writing, such as a BigDecimal
					// parse of a non-numeric tax importe.
					logger.error("Error al generar el archivo TXT.", ex);
					OpenCorasaDialogs.openStackTrace("Error al generar el archivo TXT.", ex);
				}
			}
		});
	}

	/**
	 * Checks run in a fixed order, and every check after the first block is guarded by flag, so at
	 * most one error dialog appears and later fields are not examined. The checks test for null
	 * and, for numeric fields, for format and sign. The result gates generarTXT, which assumes all
	 * of them passed.
	 */
	private boolean validar() {
		boolean flag = true;
		ValidacionesRegex regex = new ValidacionesRegex();
		Window parent = timbrar.getScene().getWindow();

		if (properties.getEmpresa() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"Debe seleccionar la empresa a la que generará la factura.", AlertType.ERROR);
			flag = false;
		} else if (properties.getStringSerieFolio() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo serie y folio es obligatorio.", AlertType.ERROR);
			flag = false;
		} else {
			// The serie is the first part returned by Util.separarSerieFolio. A branch must exist
			// for it because the timbrar handler uses the same lookup to find the output folder.
			String serie = Util.separarSerieFolio(properties.getStringSerieFolio())[0];
			if (properties.getEmpresa().getSucursalSerie(serie) == null) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"No se encontró una sucursal con esa serie activa.", AlertType.ERROR);
				flag = false;
			}
		}

		if (flag && properties.getDateFecha() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo fecha es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getFormaPago() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo forma de pago es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getMetodoPago() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo método de pago es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getStringRfc() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo rfc receptor es obligatoria.", AlertType.ERROR);
			flag = false;
		} else {
			if (flag && !regex.isRFC(properties.getStringRfc())) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"El rfc no tiene la estructura correcta.", AlertType.ERROR);
				flag = false;
			}
		}

		if (flag && properties.getStringNombre() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo nombre receptor es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getUsoCfdi() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo uso de cfdi es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getClaveProducto() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo clave de producto es obligatoria.", AlertType.ERROR);
			flag = false;
		}
		if (flag && properties.getClaveUnidad() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo clave de unidad es obligatoria.", AlertType.ERROR);
			flag = false;
		}

		if (flag && properties.getStringSubtotal() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo subtotal es obligatoria.", AlertType.ERROR);
			flag = false;
		} else {
			if (flag && !Util.isNumero(properties.getStringSubtotal())) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"El campo subtotal debe ser un campo numérico.", AlertType.ERROR);
				flag = false;
			} else if (flag && new BigDecimal(properties.getStringSubtotal()).compareTo(BigDecimal.ZERO) < 0) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"El campo subtotal debe ser mayor o igual a cero.", AlertType.ERROR);
				flag = false;
			}
		}

		if (flag && properties.getStringDescuento() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo descuento/amortización es obligatoria.", AlertType.ERROR);
			flag = false;
		} else {
			if (flag && !Util.isNumero(properties.getStringDescuento())) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"El campo descuento/amortización debe ser un campo numérico.", AlertType.ERROR);
				flag = false;
			} else if (flag && new BigDecimal(properties.getStringDescuento()).compareTo(BigDecimal.ZERO) < 0) {
				FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
						"El campo descuento/amortización debe ser mayor o igual a cero.", AlertType.ERROR);
				flag = false;
			}
		}

		if (flag && properties.getStringDescripcion() == null) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"El campo descripción es obligatoria.", AlertType.ERROR);
			flag = false;
		}

		// At least one row is required, federal or local; a form with only local taxes passes this
		// check.
		if (flag && (properties.getRegistros() == null || properties.getRegistros().isEmpty())) {
			FxDialogs.messageDialog(parent, "Error", "Error al validar la generación del TXT.",
					"Debe agregar al menos un impuesto.", AlertType.ERROR);
			flag = false;
		}

		return flag;
	}

	/**
	 * Assumes validar() passed. Subtotal and descuento are parsed from their strings again at each
	 * use and scaled to 2 decimals with HALF_UP, so "100.005" becomes 100.01 everywhere. Federal
	 * rows feed both the document-level taxes and the concept taxes, and local rows feed an
	 * optional complement.
	 */
	private TXT generarTXT() {
		TXT txt = new TXT(true);

		Comprobante comprobante = new Comprobante();

		DatosLocales dl = new DatosLocales();
		dl.setSerieFolio(properties.getStringSerieFolio());
		comprobante.setDatosLocales(dl);

		Receptor receptor = new Receptor();
		// The receptor RFC also serves as the client key.
		receptor.setClaveCliente(properties.getStringRfc());
		receptor.setRfc(properties.getStringRfc());
		receptor.setNombre(properties.getStringNombre());
		receptor.setDomicilio1(properties.getStringDir1());
		receptor.setDomicilio2(properties.getStringDir2());
		receptor.setDomicilio3(properties.getStringDir3());
		receptor.setEmail(properties.getStringEmail());
		receptor.setUsoCfdi(properties.getUsoCfdi());
		comprobante.setReceptor(receptor);

		comprobante.setClaveCfdi(new c_TipoDeComprobante("I", null, null, null));
		// Uses the day from the date picker plus the current clock time, truncated to whole
		// seconds.
		comprobante.setFechaEmision(properties.getDateFecha().atTime(java.time.LocalTime.now().withNano(0)));
		comprobante.setCondicionPago(properties.getStringCondicionesPago());
		comprobante.setFormaPago(properties.getFormaPago());
		comprobante.setMetodoPago(properties.getMetodoPago());
		comprobante.setMoneda(properties.getMoneda());
		comprobante.setSubtotal(new BigDecimal(properties.getStringSubtotal()).setScale(2, RoundingMode.HALF_UP));
		comprobante.setDescuento(new BigDecimal(properties.getStringDescuento()).setScale(2, RoundingMode.HALF_UP));
		// The total comes from the formatted label text, so strip its prefix and thousands separators
		comprobante.setTotal(new BigDecimal(properties.getStringTotal().replace("Total: $", "").replaceAll(",", ""))
				.setScale(2, RoundingMode.HALF_UP));
		// Reads the postal code of the selected company; validar() already rejected a missing
		// company.
		comprobante.setLugarExpedicion(properties.empresaProperty().getValue().getCp());
		comprobante.setExportacion("01");

		// Adds an extra label pair that matches the form calling the descuento field
		// "descuento/amortización".
		txt.addEtiquetas(new DatosAdicionales("DESCUENTO", "AMORTIZACIÓN"));

		Impuestos impuestos = new Impuestos();
		// Only Federal rows are used here, and the type string must be exactly "Trasladado" or
		// "Retenido"; any other value is skipped. A transferred rate is entered as a percentage
		// and divided by 100 to 6 decimals, so 16 becomes 0.160000. Retained entries get no rate
		// or factor.
		properties.registrosProperty().getValue().stream()
				.filter(reg -> reg.getClase() == TablaImpuestos.claseImpuesto.Federal).forEach(reg -> {
					switch (reg.getTipoImpuesto()) {
					case "Trasladado":
						ImpuestosTrasladados it = new ImpuestosTrasladados();
						it.setTipoFactor("Tasa");
						it.setTasaCuota(reg.getTasaCuota().divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP));
						it.setImpuestoTraslado(reg.getImpuesto());
						it.setImporteTraslado(new BigDecimal(reg.getImporte()).setScale(2, RoundingMode.HALF_UP));
						impuestos.addListaTrasladados(it);
						break;
					case "Retenido":
						ImpuestosRetenidos ir = new ImpuestosRetenidos();
						ir.setImpuestoRetencion(reg.getImpuesto());
						ir.setImporteRetencion(new BigDecimal(reg.getImporte()).setScale(2, RoundingMode.HALF_UP));
						impuestos.addListaRetenidos(ir);
						break;
					}
				});

		// Totals are set only when the list has entries, so with no retained rows the retained
		// total stays unset. For example, transferred importes of 160.00 and 8.00 give 168.00.
		if (impuestos.getListaTrasladados() != null && !impuestos.getListaTrasladados().isEmpty()) {
			impuestos.setTotalImpuestosTrasladados(
					impuestos.getListaTrasladados().stream().map(im -> im.getImporteTraslado()).reduce(BigDecimal.ZERO,
							BigDecimal::add).setScale(2, RoundingMode.HALF_UP));
		}
		if (impuestos.getListaRetenidos() != null && !impuestos.getListaRetenidos().isEmpty()) {
			impuestos.setTotalImpuestosRetenidos(
					impuestos.getListaRetenidos().stream().map(im -> im.getImporteRetencion()).reduce(BigDecimal.ZERO,
							BigDecimal::add).setScale(2, RoundingMode.HALF_UP));
		}
		comprobante.setImpuestos(impuestos);

		// The concept has quantity one, and both its unit value and its importe equal the
		// subtotal.
		DetalleConcepto concepto = new DetalleConcepto();
		concepto.setClaveProdServ(properties.getClaveProducto());
		concepto.setClaveUnidad(properties.getClaveUnidad());
		concepto.setCantidad(BigDecimal.ONE);
		concepto.setDescripcion(properties.getStringDescripcion());
		concepto.setValorUnitario(new BigDecimal(properties.getStringSubtotal()).setScale(2, RoundingMode.HALF_UP));
		concepto.setImporte(new BigDecimal(properties.getStringSubtotal()).setScale(2, RoundingMode.HALF_UP));
		concepto.setDescuento(new BigDecimal(properties.getStringDescuento()).setScale(2, RoundingMode.HALF_UP));

		properties.registrosProperty().getValue().stream()
				.filter(reg -> reg.getClase() == TablaImpuestos.claseImpuesto.Federal).forEach(reg -> {
					// Unlike the document-level list, this adds every Federal row whatever its
					// type, and retained rows also get the Tasa factor and a rate.
					ImpuestosConcepto ic = new ImpuestosConcepto();
					ic.setTipoImpuesto(reg.getTipoImpuesto());
					// Every tax shares the same base, subtotal minus descuento: 1000 with a
					// descuento of 200 gives 800.00.
					ic.setBase(new BigDecimal(properties.getStringSubtotal())
							.subtract(new BigDecimal(properties.getStringDescuento())).setScale(2, RoundingMode.HALF_UP));
					ic.setImpuesto(reg.getImpuesto());
					ic.setTipoFactor("Tasa");
					ic.setTasaCuota(reg.getTasaCuota().divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP));
					ic.setImporte(new BigDecimal(reg.getImporte()).setScale(2, RoundingMode.HALF_UP));

					concepto.addImpuestosConcepto(ic);
				});

		// The code is "02" when any concept tax has a positive importe and "01" otherwise, for
		// example when all importes are zero.
		concepto.setObjetoImp(new c_ObjetoImp(concepto.getImpuestosConcepto().stream()
				.anyMatch(imp -> imp != null && imp.getImporte() != null && imp.getImporte().compareTo(BigDecimal.ZERO) > 0) 
					? "02" : "01", 
				null, null, null));

		comprobante.addConceptos(concepto);

		// The complement is built and added only if at least one Local row exists. Local rates
		// stay as the entered percentage at 2 decimals, unlike federal rates, which are divided by
		// 100.
		properties.registrosProperty().getValue().stream()
				.filter(reg -> reg.getClase() == TablaImpuestos.claseImpuesto.Local).findAny().ifPresent(present -> {
					TotalImpuestosLocales ils = new TotalImpuestosLocales();
					properties.registrosProperty().getValue().stream()
							.filter(reg -> reg.getClase() == TablaImpuestos.claseImpuesto.Local).forEach(reg -> {
								ImpuestosLocales il = new ImpuestosLocales();
								il.setTipoImpuesto(reg.getTipoImpuesto());
								il.setTasaImpuesto(reg.getTasaCuota().setScale(2, RoundingMode.HALF_UP));
								il.setNombreImpuesto(reg.getNombreImpuesto());
								il.setImporteImpuesto(new BigDecimal(reg.getImporte()).setScale(2, RoundingMode.HALF_UP));

								ils.addImpuestosLocales(il);
							});
					if (ils.getImpuestosLocales() != null && !ils.getImpuestosLocales().isEmpty()) {
						// Each total filters by type ignoring case, and both are always set, so
						// one retained local tax of 50 gives a transferred total of 0.00 and a
						// retained total of 50.00.
						ils.setTotalImpuestosTrasladados(ils.getImpuestosLocales().stream()
								.filter(il -> il.getTipoImpuesto().equalsIgnoreCase("Trasladado"))
								.map(il -> il.getImporteImpuesto()).reduce(BigDecimal.ZERO, BigDecimal::add)
								.setScale(2, RoundingMode.HALF_UP));
						ils.setTotalImpuestosRetenidos(ils.getImpuestosLocales().stream()
								.filter(il -> il.getTipoImpuesto().equalsIgnoreCase("Retenido"))
								.map(il -> il.getImporteImpuesto()).reduce(BigDecimal.ZERO, BigDecimal::add)
								.setScale(2, RoundingMode.HALF_UP));
					}
					comprobante.addComplementos(ils);
				});

		txt.setComprobante(comprobante);
		return txt;
	}

	/**
	 * Loads the tax form from the classpath and hands it the shared properties. It is
	 * application-modal and owned by this window, and showAndWait blocks until it closes. Load
	 * failures are logged and shown instead of being thrown.
	 */
	private void abrirVentanaImpuestoNuevo() {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/FacturacionGobiernoImpuestos.fxml"));
			Parent root = loader.load();
			FacturacionGobiernoImpuestosController controller = loader.getController();
			controller.setFacturaProperties(properties);

			Scene scene = new Scene(root);
			Stage stage = new Stage();
			stage.setTitle("Agregar nuevo impuesto");
			stage.getIcons().add(Util.getLogoCorasa());
			stage.setScene(scene);
			stage.initOwner(tabla.getScene().getWindow());
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.showAndWait();
		} catch (Exception e) {
			logger.error("Ocurrió un error al abrir la ventana de un nuevo impuesto.", e);
			OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir la ventana de un nuevo impuesto.", e);
		}
	}

	/**
	 * properties.update copies the saved values, but the restored product and unit keys are
	 * separate objects from the combo items. They are therefore matched to catalog items by code,
	 * ignoring case, and selected; the selection listeners from bindings then write the catalog
	 * instance back into properties. With no match, null is selected.
	 */
	private void leerConfiguracion(File lastConf) throws Exception {
		if (gson == null) {
			gson = new Gson();
		}

		String json = Util.readFile(lastConf);
		FacturacionGobiernoJson obj = gson.fromJson(json, FacturacionGobiernoJson.class);
		properties.update(obj);

		if (properties.getClaveProducto() != null) {
			c_ClaveProdServ clp = claveProducto.getItems().stream()
					.filter(cl -> cl.getC_ClaveProdServ().equalsIgnoreCase(properties.getClaveProducto().getC_ClaveProdServ())).findFirst()
					.orElse(null);
			claveProducto.getSelectionModel().select(clp);
		}
		if (properties.getClaveUnidad() != null) {
			c_ClaveUnidad clu = claveUnidad.getItems().stream()
					.filter(cl -> cl.getC_ClaveUnidad().equalsIgnoreCase(properties.getClaveUnidad().getC_ClaveUnidad())).findFirst()
					.orElse(null);
			claveUnidad.getSelectionModel().select(clu);
		}
	}

	/**
	 * Binds each control bidirectionally to its property, so user edits and programmatic updates
	 * such as properties.update both reach the other side. The product and unit combos are the
	 * exception: their items come from the catalogs, and a selection listener pushes values one
	 * way into properties. That is why leerConfiguracion selects them explicitly.
	 */
	private void bindings() throws Exception {
		properties = new FacturacionGobiernoProperties();

		empresas.valueProperty().bindBidirectional(properties.empresaProperty());
		serieFolio.textProperty().bindBidirectional(properties.stringSerieFolioProperty());
		condicionesPago.textProperty().bindBidirectional(properties.stringCondicionesPagoProperty());
		fecha.valueProperty().bindBidirectional(properties.dateFechaProperty());
		formaPago.valueProperty().bindBidirectional(properties.formaPagoProperty());
		moneda.valueProperty().bindBidirectional(properties.monedaProperty());
		metodoPago.valueProperty().bindBidirectional(properties.metodoPagoProperty());

		rfc.textProperty().bindBidirectional(properties.stringRfcProperty());
		nombre.textProperty().bindBidirectional(properties.stringNombreProperty());
		dir1.textProperty().bindBidirectional(properties.stringDir1Property());
		dir2.textProperty().bindBidirectional(properties.stringDir2Property());
		dir3.textProperty().bindBidirectional(properties.stringDir3Property());
		email.textProperty().bindBidirectional(properties.stringEmailProperty());
		usoCfdi.valueProperty().bindBidirectional(properties.usoCfdiProperty());

		// The items list is wrapped in a new property that nothing else holds, so the binding only
		// serves to set the catalog as the combo's items.
		claveProducto.itemsProperty().bindBidirectional(
				new SimpleObjectProperty<>(FXCollections.observableArrayList(CatalogosDAO.getCatalogo(c_ClaveProdServ.class))));
		claveProducto.getSelectionModel().selectedItemProperty().addListener(ev -> {
			properties.claveProductoProperty().setValue(FxUtils.getComboBoxValue(claveProducto));
		});
		claveUnidad.itemsProperty().bindBidirectional(
				new SimpleObjectProperty<>(FXCollections.observableArrayList(CatalogosDAO.getCatalogo(c_ClaveUnidad.class))));
		claveUnidad.getSelectionModel().selectedItemProperty().addListener(ev -> {
			properties.claveUnidadProperty().setValue(FxUtils.getComboBoxValue(claveUnidad));
		});
		subtotal.textProperty().bindBidirectional(properties.stringSubtotalProperty());
		descuento.textProperty().bindBidirectional(properties.stringDescuentoProperty());
		descripcion.textProperty().bindBidirectional(properties.stringDescripcionProperty());

		// The total label shares its text with stringTotal; generarTXT parses this formatted text,
		// so its format matters there.
		total.textProperty().bindBidirectional(properties.stringTotalProperty());

		tabla.itemsProperty().bindBidirectional(properties.registrosProperty());
		timbrar.textProperty().bindBidirectional(properties.stringTimbrarProperty());
		// The button's caption and disabled state are both driven from the properties object.
		timbrar.disableProperty().bindBidirectional(properties.disableTimbrarProperty());

		FxUtils.autoFitTable(tabla);

		nombreImportes.setCellValueFactory(cb -> cb.getValue().nombreProperty());

		importes.setCellValueFactory(cb -> cb.getValue().importeProperty());
		importes.setCellFactory(column -> {
			return EditCell.createStringEditCell();
		});
		// A committed edit stores the raw string in the row. It is not checked here; generarTXT
		// parses it later, and non-numeric text fails there with an exception dialog.
		importes.setOnEditCommit(ev -> {
			ev.getRowValue().setImporte(ev.getNewValue());
		});

		FxUtils.addAutoScroll(tabla);

		// Any change to the row list resets the resize policy to a callback that always returns
		// true.
		properties.registrosProperty().addListener(ev -> tabla.setColumnResizePolicy(param -> true));

		// Autocomplete matches the typed text as a case-insensitive substring of the code or the
		// description; only the unit combo checks for a null description.
		FxUtils.autoCompleteComboBoxPlus(claveProducto, (typedText, itemToCompare) -> itemToCompare.getC_ClaveProdServ()
				.toLowerCase().contains(typedText.toLowerCase())
				|| itemToCompare.getDescripcion().toLowerCase().contains(typedText.toLowerCase()));

		FxUtils.autoCompleteComboBoxPlus(claveUnidad,
				(typedText, itemToCompare) -> itemToCompare.getC_ClaveUnidad().toLowerCase()
						.contains(typedText.toLowerCase())
						|| (itemToCompare.getDescripcion() != null && itemToCompare.getDescripcion().toLowerCase()
								.contains(typedText.toLowerCase())));
	}

	/**
	 * addAll appends, so these lists would hold duplicates if this ran more than once; initialize
	 * calls it once, after bindings and before the saved state is read.
	 */
	private void llenarComboBox() throws Exception {
		empresas.getItems().addAll(ConfiguracionCFDi.getInstance().getEmpresas());
		formaPago.getItems().addAll(CatalogosDAO.getCatalogo(c_FormaPago.class));
		moneda.getItems().addAll(CatalogosDAO.getCatalogo(c_Moneda.class));
		metodoPago.getItems().addAll(CatalogosDAO.getCatalogo(c_MetodoPago.class));
		usoCfdi.getItems().addAll(CatalogosDAO.getCatalogo(c_UsoCFDI.class));
	}
}
