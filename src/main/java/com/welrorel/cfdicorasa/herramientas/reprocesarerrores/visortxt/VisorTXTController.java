/*
 * Lets a user fix a TXT comprobante file that failed validation and then send it back to
 * processing. cargarInformacion must run after initialize: it parses the file into txt, fills the
 * bound VisorTxtProperties and the tables, and shows the current validation errors. Both buttons
 * copy the form back into the comprobante and rewrite the file through actualizarTxt, then hand
 * over to reprocesarArchivo. Recalcular first rebuilds the amounts and taxes from the concepts and
 * asks the user to confirm. reprocesarArchivo validates again and, on success, moves the file into
 * the branch's pending folder and closes the window.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt;

import com.welrorel.cfdicorasa.herramientas.reprocesarerrores.TablaReprocesarErrores;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoRelacion;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.ComprobanteRelacionado;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosRetenidos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.ux.FxDialogs;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.log4j.Logger;

import static com.welrorel.cfdicore.Util.moveFile;
import static com.welrorel.cfdicore.Util.separarSerieFolio;
import static com.welrorel.cfdicore.Util.tryCurrency;
import static com.welrorel.cfdicore.ux.EditCell.createStringEditCell;
import static com.welrorel.cfdicore.ux.FxUtils.autoFitTable;
import static com.welrorel.cfdicore.ux.OpenCorasaDialogs.confirmationDialog;
import static com.welrorel.cfdicore.ux.OpenCorasaDialogs.openStackTrace;
import static java.math.BigDecimal.ZERO;
import static java.math.RoundingMode.HALF_UP;
import static javafx.scene.control.Alert.AlertType.ERROR;

public class VisorTXTController implements Initializable {

	private final Logger logger = Logger.getLogger(VisorTXTController.class);

	/**
	 * Holds the JavaFX properties the controls are bound to; created in bindings(), so it is null
	 * until initialize has run.
	 */
	private VisorTxtProperties properties;
	/**
	 * The row being repaired; its getFile() path is read, rewritten and finally moved. It is set
	 * only by cargarInformacion.
	 */
	private TablaReprocesarErrores tre;
	/**
	 * The parsed document; the form is copied into it and it is written back to disk. It stays
	 * null until cargarInformacion runs, and both recalcularTxt and actualizarTxt do nothing while
	 * it is null.
	 */
	private TXT txt;

	@FXML
	private TextField rfc;
	@FXML
	private TextField razonSocial;
	@FXML
	private TextField cp;
	@FXML
	private ComboBox<c_RegimenFiscal> regimenFiscal;
	@FXML
	private DatePicker fechaEmision;
	@FXML
	private ComboBox<c_FormaPago> formaPago;
	@FXML
	private ComboBox<c_MetodoPago> metodoPago;
	@FXML
	private TextField condiciones;
	@FXML
	private ComboBox<c_UsoCFDI> usoCfdi;
	@FXML
	private ComboBox<c_TipoRelacion> tipoRelacion;
	@FXML
	private TableView<VisorTxTFoliosRelacionados> tablaFolio;
	@FXML
	private TableColumn<VisorTxTFoliosRelacionados, String> folios;
	@FXML
	private TableView<VisorTxtConceptos> tablaConceptos;
	@FXML
	private TableColumn<VisorTxtConceptos, String> claveLocal;
	@FXML
	private TableColumn<VisorTxtConceptos, String> claveSAT;
	@FXML
	private TableColumn<VisorTxtConceptos, String> unidad;
	@FXML
	private TableColumn<VisorTxtConceptos, String> unidadSat;
	@FXML
	private TableColumn<VisorTxtConceptos, String> descripcion;
	@FXML
	private TextArea erroresText;
	@FXML
	private Button recalcular;
	@FXML
	private Button reprocesar;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// bindings must run first. Binding a combo's itemsProperty makes it take the list held in
		// properties, so catalog items added before the binding would be lost.
		bindings();
		try {
			// A catalog load failure is reported but not rethrown, so the window still opens with
			// whatever combos were filled before the failure.
			llenarComboBox();
		} catch (Exception ex) {
			logger.error("Error al cargar los parámetros para el reproceso de errores.", ex);
			openStackTrace("Error al cargar los parámetros para el reproceso de errores.",
					ex);
		}

		recalcular.setOnAction(ev -> recalcularTxt());
		// Edits are written to the file before validating, so the file on disk reflects the form
		// even when validation fails again. If the file could not be written, nothing is validated
		// or moved.
		reprocesar.setOnAction(ev -> {
			if (actualizarTxt()) {
				reprocesarArchivo();
			}
		});
	}

	/**
	 * Rebuilds every derived amount in the comprobante from its concepts, then shows old and new
	 * values. Only on confirmation does it save and reprocess. These values are computed from the
	 * data already in txt; form edits are copied in afterwards by actualizarTxt. When there are no
	 * concepts, nothing is recomputed and every value in the dialog stays zero.
	 */
	private void recalcularTxt() {
		if (txt != null) {
			// Each "Ant" value is the amount before recalculation and each "Act" the amount after.
			// A pair stays zero when its stored value is absent.
			BigDecimal subtAnt = ZERO;
			BigDecimal trasAnt = ZERO;
			BigDecimal retnAnt = ZERO;
			BigDecimal totlAnt = ZERO;

			BigDecimal subtAct = ZERO;
			BigDecimal trasAct = ZERO;
			BigDecimal retnAct = ZERO;
			BigDecimal totlAct = ZERO;

			Comprobante comp = txt.getComprobante();

			if (comp.getConceptos() != null && !comp.getConceptos().isEmpty()) {
				comp.getConceptos().forEach(conc -> {
					// Example: unit value 50 × quantity 2 gives an import of 100. Any stored
					// import is overwritten.
					conc.setImporte(conc.getValorUnitario().multiply(conc.getCantidad()));
					// A discount of zero or less is dropped. It then counts as no discount for the
					// tax base below and is left out of the comprobante discount.
					if (conc.getDescuento() != null &&
							conc.getDescuento().compareTo(ZERO) <= 0) {
						conc.setDescuento(null);
					}
					if (conc.getImpuestosConcepto() != null && !conc.getImpuestosConcepto().isEmpty()) {
						conc.getImpuestosConcepto().forEach(imp -> {
							BigDecimal base = imp.getBase();
							BigDecimal descuento = conc.getDescuento() == null ? ZERO : conc.getDescuento();
							// The base is only lowered, never raised, to import minus discount.
							// Example: import 100 and discount 10 cap a base of 120 at 90, while a
							// base of 80 is kept.
							if (base.compareTo(conc.getImporte().subtract(descuento)) > 0) {
								imp.setBase(conc.getImporte().subtract(descuento));
							}
							if (imp.getTipoFactor().equals("Exento")) {
								imp.setTasaCuota(null);
								imp.setImporte(null);
							} else {
								if (imp.getTasaCuota() != null) {
									// The rate is normalised to six decimals, so 0.16 becomes
									// 0.160000 before it multiplies the base: 90 × 0.160000 =
									// 14.4. The concept-level import is not rounded here.
									imp.setTasaCuota(imp.getTasaCuota().setScale(6, HALF_UP));
								}
								BigDecimal tasa = imp.getTasaCuota();
								// Without a rate the import cannot be computed and is left as it was.
								if (tasa != null) {
									imp.setImporte(imp.getBase().multiply(tasa));
								}
							}
						});
					}
				});

				// The comprobante discount is the two-decimal sum of the remaining concept
				// discounts. With none left it becomes 0.00, not null.
				comp.setDescuento(comp.getConceptos().stream()
						.filter(con -> con.getDescuento() != null)
						.map(con -> con.getDescuento())
						.reduce(ZERO, BigDecimal::add)
						.setScale(2, HALF_UP));

				if (comp.getImpuestos() != null) {
					Impuestos impuestos = comp.getImpuestos();
					if (impuestos.getListaTrasladados() != null && !impuestos.getListaTrasladados().isEmpty()) {
						impuestos.getListaTrasladados().stream()
								.filter(impT -> impT != null && impT.getImpuestoTraslado() != null)
								.forEach(impT -> {
									if (impT.getTasaCuota() != null) {
										impT.setTasaCuota(impT.getTasaCuota().setScale(6, HALF_UP));
									}
									// The base of each transferred total is the sum of the bases
									// of concept taxes of type "Trasladado" with the same tax code
									// (case-insensitive) and the same rate. Rates are compared
									// with compareTo, so 0.16 matches 0.160000, and two null rates
									// also match. Example: one concept base of 90 at 0.160000
									// gives 90, and 90 × 0.160000 rounds to 14.40.
									BigDecimal suma = comp.getConceptos().stream()
											.filter(con -> con.getImpuestosConcepto() != null)
											.map(DetalleConcepto::getImpuestosConcepto)
											.flatMap(Collection::stream)
											.filter(impCon -> impCon.getImpuesto() != null &&
													impCon.getImpuesto().getC_Impuesto() != null)
											.filter(impCon -> impCon.getTipoImpuesto().equalsIgnoreCase("Trasladado"))
											.filter(impCon -> impCon.getImpuesto().getC_Impuesto()
													.equalsIgnoreCase(impT.getImpuestoTraslado().getC_Impuesto()))
											.filter(impCon -> (impCon.getTasaCuota() == null && impT.getTasaCuota() == null)
													|| (impCon.getTasaCuota() != null && impT.getTasaCuota() != null &&
													impCon.getTasaCuota().compareTo(impT.getTasaCuota()) == 0))
											.map(ImpuestosConcepto::getBase)
											.reduce(ZERO, BigDecimal::add);
									impT.setBase(suma);
									// Without a rate the import is left as it was.
									if (impT.getTipoFactor().equals("Exento")) {
										impT.setImporteTraslado(null);
									} else if (impT.getTasaCuota() != null) {
										impT.setImporteTraslado(
												impT.getBase().multiply(impT.getTasaCuota())
														.setScale(2, HALF_UP));
									}
								});
					}
					if (impuestos.getListaRetenidos() != null && !impuestos.getListaRetenidos().isEmpty()) {
						impuestos.getListaRetenidos().stream()
								.filter(impR -> impR != null && impR.getImpuestoRetencion() != null)
								.forEach(impR -> {
									// The retained amount is the sum of the imports of concept
									// taxes of type "Retenido" with the same tax code. Unlike
									// transferred taxes, these are not split by rate and the base
									// is not set.
									BigDecimal suma = comp.getConceptos().stream()
											.filter(con -> con.getImpuestosConcepto() != null)
											.map(DetalleConcepto::getImpuestosConcepto)
											.flatMap(Collection::stream)
											.filter(impCon -> impCon.getImpuesto() != null &&
													impCon.getImpuesto().getC_Impuesto() != null)
											.filter(impCon -> impCon.getTipoImpuesto().equalsIgnoreCase("Retenido"))
											.filter(impCon -> impCon.getImpuesto().getC_Impuesto()
													.equalsIgnoreCase(impR.getImpuestoRetencion().getC_Impuesto()))
											.map(ImpuestosConcepto::getImporte)
											.reduce(ZERO, BigDecimal::add);
									impR.setImporteRetencion(suma);
								});
					}
					// Totals are recomputed only when a previous total was present. Otherwise the
					// dialog shows zero for both before and after, and the null total adds nothing
					// to the grand total. Null per-tax amounts are skipped in the sum.
					if (impuestos.getTotalImpuestosRetenidos() != null && impuestos.getListaRetenidos() != null) {
						retnAnt = impuestos.getTotalImpuestosRetenidos();
						impuestos.setTotalImpuestosRetenidos(
								impuestos.getListaRetenidos().stream()
										.map(ImpuestosRetenidos::getImporteRetencion)
										.filter(Objects::nonNull)
										.reduce(ZERO, BigDecimal::add)
										.setScale(2, HALF_UP));
						retnAct = impuestos.getTotalImpuestosRetenidos();
					}
					if (impuestos.getTotalImpuestosTrasladados() != null && impuestos.getListaTrasladados() != null) {
						trasAnt = impuestos.getTotalImpuestosTrasladados();
						impuestos.setTotalImpuestosTrasladados(
								impuestos.getListaTrasladados().stream()
										.map(ImpuestosTrasladados::getImporteTraslado)
										.filter(Objects::nonNull)
										.reduce(ZERO, BigDecimal::add)
										.setScale(2, HALF_UP));
						trasAct = impuestos.getTotalImpuestosTrasladados();
					}
				}

				// The subtotal is the two-decimal sum of the concept imports computed above, and
				// is only replaced when one already existed.
				if (comp.getSubtotal() != null) {
					subtAnt = comp.getSubtotal();
					comp.setSubtotal(
							comp.getConceptos().stream()
									.map(DetalleConcepto::getImporte)
									.reduce(ZERO, BigDecimal::add)
									.setScale(2, HALF_UP));
					subtAct = comp.getSubtotal();
				}

				// The previous total is captured before it is overwritten. Total = subtotal −
				// discount − retained + transferred. Example: 100.00 − 10.00 − 0 + 14.40 = 104.40.
				// Without a subtotal the total is left as it was.
				totlAnt = comp.getTotal();
				BigDecimal total = comp.getSubtotal();
				if (total != null && comp.getDescuento() != null) {
					total = total.subtract(comp.getDescuento());
				}
				if (total != null && comp.getImpuestos() != null) {
					if (comp.getImpuestos().getTotalImpuestosRetenidos() != null) {
						total = total.subtract(comp.getImpuestos().getTotalImpuestosRetenidos());
					}
					if (comp.getImpuestos().getTotalImpuestosTrasladados() != null) {
						total = total.add(comp.getImpuestos().getTotalImpuestosTrasladados());
					}
				}
				if (total != null) {
					comp.setTotal(total);
				}
				totlAct = comp.getTotal();
			}

			// If the user cancels, the recalculated values stay in the in-memory comprobante but
			// the file is not rewritten. A later Reprocesar click will still save them together
			// with the form.
			if (confirmationDialog("Confirmación de recalculo.",
					"Es necesario que confirme el recálculo de los totales del documento.",
					"Subtotal Anterior: " + tryCurrency(subtAnt)
							+ "\tSubtotal Recalculado: " + tryCurrency(subtAct)
							+ "\nImp. Tras. Anterior: " + tryCurrency(trasAnt)
							+ "\tImp. Tras. Recalculado: " + tryCurrency(trasAct)
							+ "\nImp. Ret. Anterior: " + tryCurrency(retnAnt)
							+ "\tImp. Ret. Recalculado: " + tryCurrency(retnAct)
							+ "\nTotal Anterior: " + tryCurrency(totlAnt)
							+ "\tTotal Recalculado: " + tryCurrency(totlAct))) {
				if (actualizarTxt()) {
					reprocesarArchivo();
				}
			}
		}
	}

	/**
	 * Requires txt and tre to have been loaded by cargarInformacion. On failure the window stays
	 * open and the error area is replaced with the new detailed errors. On success the file leaves
	 * the error folder.
	 */
	private void reprocesarArchivo() {
		Respuesta resp = txt.validar();
		if (!resp.isExito()) {
			FxDialogs.messageDialog(reprocesar.getScene().getWindow(), "Error al reprocesar.",
					"El archivo aún mantiene problemas de validación.",
					"Verifique el documento e intente reprocesar de nuevo.",
					ERROR);
			properties.erroresProperty().setValue(String.join("\n", resp.getErroresDetallados()));
		} else {
			// Only the series part of the local serie-folio is used to choose the branch
			// configuration.
			String serie = separarSerieFolio(txt.getComprobante().getDatosLocales().getSerieFolio())[0];
			ConfiguracionSucursalCFDi cs = null;
			try {
				cs = ConfiguracionCFDi.getInstance().getSucursal(serie);
			} catch (Exception e) {
				logger.error("Error al leer la configuración para reprocesar el archivo.", e);
				openStackTrace("Error al leer la configuración para reprocesar el archivo.", e);
			}
			// If the configuration lookup fails or returns no branch, the file is not moved and
			// the window stays open.
			if (cs != null) {
				File aux = new File(tre.getFile());
				// The destination is the pending-TXT folder for the comprobante type, with the
				// file's own name appended directly to the path the configuration returns.
				String destination = cs.getTxtPendientes(txt
						.getComprobante()
						.getClaveCfdi()
						.getC_TipoDeComprobante()) + aux.getName();
				moveFile(tre.getFile(), destination);
				// The window is hidden after moveFile has been called; nothing here checks the
				// outcome of the move.
				reprocesar.getScene().getWindow().hide();
			}
		}
	}

	/**
	 * Wires every control to properties. Each selectedX field is the combo's selection property
	 * itself, so actualizarTxt always reads the current choice. Edits in the table cells are
	 * written into the row objects when they are committed.
	 */
	private void bindings() {
		properties = new VisorTxtProperties();

		rfc.textProperty().bindBidirectional(properties.rfcProperty());
		razonSocial.textProperty().bindBidirectional(properties.razonSocialProperty());
		cp.textProperty().bindBidirectional(properties.cPProperty());
		regimenFiscal.itemsProperty().bindBidirectional(properties.regimenFiscalProperty());
		// After this, properties.selectedRegimenFiscal is non-null, so the null checks in
		// actualizarTxt only matter if bindings has not run.
		properties.selectedRegimenFiscal = regimenFiscal.getSelectionModel().selectedItemProperty();
		fechaEmision.valueProperty().bindBidirectional(properties.fechaProperty());
		formaPago.itemsProperty().bindBidirectional(properties.formasPagoProperty());
		properties.selectedFormaPago = formaPago.getSelectionModel().selectedItemProperty();
		metodoPago.itemsProperty().bindBidirectional(properties.metodoPagoProperty());
		properties.selectedMetodoPago = metodoPago.getSelectionModel().selectedItemProperty();
		condiciones.textProperty().bindBidirectional(properties.condicionesPagoProperty());
		usoCfdi.itemsProperty().bindBidirectional(properties.usoCfdiProperty());
		properties.selectedUsoCfdi = usoCfdi.getSelectionModel().selectedItemProperty();
		tipoRelacion.itemsProperty().bindBidirectional(properties.tipoRelacionProperty());
		properties.selectedTipoRelacion = tipoRelacion.getSelectionModel().selectedItemProperty();
		erroresText.textProperty().bindBidirectional(properties.erroresProperty());
		tablaFolio.itemsProperty().bindBidirectional(properties.foliosRelacionadosProperty());
		autoFitTable(tablaFolio);
		folios.setCellValueFactory(cb -> cb.getValue().folioProperty());
		folios.setCellFactory(column -> createStringEditCell());
		folios.setOnEditCommit(ev -> ev.getRowValue().setFolio(ev.getNewValue()));
		// A resize policy that returns true for every request lets each column be resized freely,
		// without the table redistributing widths.
		tablaFolio.setColumnResizePolicy(param -> true);
		tablaConceptos.itemsProperty().bindBidirectional(properties.tablaConceptosProperty());
		autoFitTable(tablaConceptos);
		claveLocal.setCellValueFactory(cb -> cb.getValue().claveLocalProperty());
		claveLocal.setCellFactory(column -> createStringEditCell());
		claveLocal.setOnEditCommit(ev -> ev.getRowValue().setClaveLocal(ev.getNewValue()));
		claveSAT.setCellValueFactory(cb -> cb.getValue().claveSatProperty());
		claveSAT.setCellFactory(column -> createStringEditCell());
		claveSAT.setOnEditCommit(ev -> ev.getRowValue().setClaveSat(ev.getNewValue()));
		unidad.setCellValueFactory(cb -> cb.getValue().unidadProperty());
		unidad.setCellFactory(column -> createStringEditCell());
		unidad.setOnEditCommit(ev -> ev.getRowValue().setUnidad(ev.getNewValue()));
		unidadSat.setCellValueFactory(cb -> cb.getValue().unidadSatProperty());
		unidadSat.setCellFactory(column -> createStringEditCell());
		unidadSat.setOnEditCommit(ev -> ev.getRowValue().setUnidadSat(ev.getNewValue()));
		descripcion.setCellValueFactory(cb -> cb.getValue().descripcionProperty());
		descripcion.setCellFactory(column -> createStringEditCell());
		descripcion.setOnEditCommit(ev -> ev.getRowValue().setDescripcion(ev.getNewValue()));
		tablaConceptos.setColumnResizePolicy(param -> true);
	}

	/**
	 * Appends each catalog in turn. An exception from any lookup stops the rest, so later combos
	 * stay empty.
	 */
	private void llenarComboBox() throws Exception {
		CatalogosDAO.getCatalogo(c_RegimenFiscal.class)
				.forEach(cat -> regimenFiscal.getItems().add(cat));
		CatalogosDAO.getCatalogo(c_FormaPago.class)
				.forEach(cat -> formaPago.getItems().add(cat));
		CatalogosDAO.getCatalogo(c_MetodoPago.class)
				.forEach(cat -> metodoPago.getItems().add(cat));
		CatalogosDAO.getCatalogo(c_TipoRelacion.class)
				.forEach(cat -> tipoRelacion.getItems().add(cat));
		CatalogosDAO.getCatalogo(c_UsoCFDI.class)
				.forEach(cat -> usoCfdi.getItems().add(cat));
	}

	/**
	 * Call once on a fresh controller after initialize. Concept and folio rows are appended to the
	 * bound lists, so loading twice would duplicate them. Parse errors from the TXT constructor
	 * and catalog lookups propagate to the caller. tre is stored before parsing, so it is set even
	 * if parsing throws.
	 */
	public void cargarInformacion(TablaReprocesarErrores tre) throws Exception {
		File file = new File(tre.getFile());
		this.tre = tre;
		txt = new TXT(file, true);
		if (txt.getComprobante() != null) {
			Comprobante comp = txt.getComprobante();
			if (comp.getReceptor() != null) {
				Receptor rec = txt.getComprobante().getReceptor();
				properties.rfcProperty().setValue(rec.getRfc());
				properties.razonSocialProperty().setValue(rec.getNombre());
				properties.cPProperty().setValue(rec.getCodigoPostal());
				if (rec.getRegimenFiscal() != null) {
					// The combo is selected with a fresh lookup from the catalog, by the code
					// stored in the receptor, rather than with the object from the file.
					regimenFiscal.getSelectionModel()
							.select(CatalogosDAO.getCatalogo(c_RegimenFiscal.class, rec.getRegimenFiscal()
									.getC_RegimenFiscal()));
				}
				if (rec.getUsoCfdi() != null) {
					usoCfdi.getSelectionModel()
							.select(CatalogosDAO.getCatalogo(c_UsoCFDI.class, rec.getUsoCfdi()
									.getC_UsoCFDI()));
				}
			}
			properties.fechaProperty().setValue(comp.getFechaEmision().toLocalDate());
			if (comp.getFormaPago() != null) {
				formaPago.getSelectionModel()
						.select(CatalogosDAO.getCatalogo(c_FormaPago.class, comp.getFormaPago()
								.getC_FormaPago()));
			}
			if (comp.getMetodoPago() != null) {
				metodoPago.getSelectionModel()
						.select(CatalogosDAO.getCatalogo(c_MetodoPago.class, comp.getMetodoPago()
								.getC_MetodoPago()));
			}
			properties.condicionesPagoProperty().setValue(comp.getCondicionPago());
			if (comp.getComprobanteRelacionado() != null && !comp.getComprobanteRelacionado().isEmpty()) {
				// Only one relation type is shown, taken from any related comprobante.
				// actualizarTxt later applies the selected type to every folio.
				Optional<c_TipoRelacion> opt = comp.getComprobanteRelacionado().stream()
						.map(ComprobanteRelacionado::getTipoRelacion)
						.findAny();
				if (opt.isPresent()) {
					tipoRelacion.getSelectionModel()
							.select(CatalogosDAO.getCatalogo(c_TipoRelacion.class, opt.get()
									.getC_TipoRelacion()));
				}
			}

			// One row is added per concept, in list order. actualizarTxt relies on row i matching
			// concept i.
			if (comp.getConceptos() != null && !comp.getConceptos().isEmpty()) {
				comp.getConceptos().stream()
						.map(VisorTxtConceptos::new)
						.forEach(con -> properties.tablaConceptosProperty().get().add(con));
			}
			if (comp.getComprobanteRelacionado() != null && !comp.getComprobanteRelacionado().isEmpty()) {
				comp.getComprobanteRelacionado().stream()
						.map(VisorTxTFoliosRelacionados::new)
						.forEach(rel -> properties.foliosRelacionadosProperty().get().add(rel));
			}

			// The file is validated as loaded, so the error area shows why it failed. It is left
			// unchanged when validation passes or returns no details.
			Respuesta resp = txt.validar();

			if (!resp.isExito() &&
					resp.getErroresDetallados() != null && resp.getErroresDetallados().size() > 0) {
				properties.erroresProperty().setValue(String.join("\n", resp.getErroresDetallados()));
			}
		}
	}

	/**
	 * Copies the form back into the comprobante and rewrites the file at its original path. It
	 * does nothing before cargarInformacion has loaded a TXT. Returns false only when the file
	 * could not be written.
	 */
	private boolean actualizarTxt() {
		if (txt != null) {
			if (txt.getComprobante() != null) {
				Comprobante comp = txt.getComprobante();
				if (comp.getReceptor() != null) {
					Receptor rec = comp.getReceptor();
					rec.setRfc(properties.rfcProperty().get());
					rec.setNombre(properties.razonSocialProperty().get());
					rec.setCodigoPostal(properties.cPProperty().get());
					if (properties.selectedRegimenFiscal != null) {
						rec.setRegimenFiscal(properties.selectedRegimenFiscal.get());
					}
					if (properties.selectedUsoCfdi != null) {
						rec.setUsoCfdi(properties.selectedUsoCfdi.get());
					}
				}

				// Only the date comes from the picker; the time of day from the file is kept.
				// Example: an issue time of 10:15:30 with a newly picked date gives that date at
				// 10:15:30, and any fraction of a second is dropped.
				LocalDateTime aux = comp.getFechaEmision();
				comp.setFechaEmision(properties.fechaProperty().get()
						.atTime(aux.getHour(), aux.getMinute(), aux.getSecond()));
				if (properties.selectedFormaPago != null) {
					comp.setFormaPago(properties.selectedFormaPago.get());
				}
				if (properties.selectedMetodoPago != null) {
					comp.setMetodoPago(properties.selectedMetodoPago.get());
				}
				comp.setCondicionPago(properties.condicionesPagoProperty().get());

				// Related comprobantes are rebuilt only when the folio table has rows. Each folio
				// is paired with the single selected relation type. With an empty table, the
				// existing related comprobantes are left untouched.
				if (properties.selectedTipoRelacion != null &&
						properties.foliosRelacionadosProperty().get() != null &&
						!properties.foliosRelacionadosProperty().get().isEmpty()) {
					if (comp.getComprobanteRelacionado() != null) {
						comp.getComprobanteRelacionado().clear();
					} else {
						comp.setComprobanteRelacionado(new ArrayList<>());
					}
					properties.foliosRelacionadosProperty().get().forEach(fr ->
							comp.addComprobanteRelacionado(new ComprobanteRelacionado(
									properties.selectedTipoRelacion.get(), fr.getFolio()))
					);
				}

				// Concepts are updated in place by index, using the table row with the same
				// position, and then reassigned as a new list in the same order. The table needs
				// at least as many rows as there are concepts.
				if (comp.getConceptos() != null && !comp.getConceptos().isEmpty()) {
					List<DetalleConcepto> conceptos = new ArrayList<>();
					for (int i = 0; i < comp.getConceptos().size(); i++) {
						VisorTxtConceptos auxCon = properties.tablaConceptosProperty().get().get(i);
						DetalleConcepto con = comp.getConceptos().get(i);
						con.setClaveArticulo(auxCon.getClaveLocal());
						// An existing SAT product key object only has its code replaced. When the
						// concept has none, a new one is created that carries only the code.
						if (con.getClaveProdServ() != null) {
							con.getClaveProdServ().setC_ClaveProdServ(auxCon.getClaveSat());
						} else {
							con.setClaveProdServ(new c_ClaveProdServ(auxCon.getClaveSat(),
									null, null, null, null));
						}
						con.setUnidad(auxCon.getUnidad());
						// Same rule for the SAT unit key: update the code if present, otherwise
						// create an entry that carries only the code.
						if (con.getClaveUnidad() != null) {
							con.getClaveUnidad().setC_ClaveUnidad(auxCon.getUnidadSat());
						} else {
							con.setClaveUnidad(new c_ClaveUnidad(auxCon.getUnidadSat(), null,
									null, null, null));
						}
						con.setDescripcion(auxCon.getDescripcion());
						conceptos.add(con);
					}
					comp.setConceptos(conceptos);
				}
			}

			// The comprobante is first written to a temporary file beside the old one, which is
			// replaced only after that write succeeds. A write error is only logged and shown, and
			// leaves the old file as it was.
			try {
				File file = new File(tre.getFile());
				File nuevo = new File(tre.getFile() + ".tmp");
				txt.escribirTXT(nuevo.getPath());
				file.delete();
				Files.move(nuevo.toPath(), file.toPath());
			} catch (Exception e) {
				logger.error("Ocurrió un error al actualizar el TXT, consulte con soporte técnico.", e);
				openStackTrace("Ocurrió un error al actualizar el TXT, consulte con soporte técnico.", e);
				return false;
			}
		}
		// true is also returned when txt is null, so callers go on to reprocesarArchivo in that
		// case.
		return true;
	}
}
