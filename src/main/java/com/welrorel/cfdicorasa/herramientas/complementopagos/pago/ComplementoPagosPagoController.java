/*
 * Backs the modal window that captures one payment of a payment complement and the documents that
 * payment settles. bindings ties every input control to one ComplementoPagosPagoProperties object,
 * so edits go straight into that object and the documents table shows its registros list. Related
 * documents are added or reopened through a second modal window, which is filled with the selected
 * client's type "I" documents. Pressing agregarPago runs validar; only when it passes is the
 * edited object stored in retorno and the window hidden. Callers read the result with getPago, and
 * setCliente must be called before any document can be added.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos.pago;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoController;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoProperties;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.FxUtils;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;
import com.welrorel.cfdicore.ux.comboSearch.ComboSearchController;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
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
import javafx.util.converter.BigDecimalStringConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ComplementoPagosPagoController implements Initializable{
	
	private final Logger logger = Logger.getLogger(ComplementoPagosPagoController.class);
	private ValidacionesRegex regex = new ValidacionesRegex();
	
	/**
	 * Stays null until validation passes, so a window closed any other way makes getPago return
	 * null.
	 */
	private ComplementoPagosPagoProperties retorno;
	/**
	 * The object the controls are bound to. It is created empty in bindings unless update supplies
	 * one.
	 */
	private ComplementoPagosPagoProperties actualProperties;
	
	/**
	 * Needed before documents can be listed, because their lookup is by this client's RFC. validar
	 * also reads its RFC.
	 */
	private Clientes cliente;
	
    @FXML
    private DatePicker fechaPago;
    @FXML
    private TextField monto;
    @FXML
    private TextField numeroOperacion;
    @FXML
    private ComboBox<c_Moneda> moneda;
    @FXML
    private Button monedaSearch;
    @FXML
    private TextField tipoCambio;
    @FXML
    private ComboBox<c_FormaPago> formaPago;
    @FXML
    private Button formaPagoSearch;
    @FXML
    private TextField rfcEmisorCtaOrigen;
    @FXML
    private TextField nombreBancoOrd;
    @FXML
    private TextField cuentaOrd;
    @FXML
    private TextField rfcEmisorCtaBen;
    @FXML
    private TextField cuentaBen;
    @FXML
    private TableView<DocumentoRelacionadoProperties> tabla;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, String> t_serie;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, BigInteger> t_folio;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, String> t_uuid;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, BigDecimal> t_saldoAnterior;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, BigDecimal> t_montoPagado;
    @FXML
    private TableColumn<DocumentoRelacionadoProperties, BigDecimal> t_saldoRestante;
    
    @FXML
    private Button agregarDocumento;
    @FXML
    private Button eliminarDocumento;
    
    @FXML
    private Button agregarPago;
    
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// Binding first creates actualProperties when none exists, which the table and button
		// handlers below rely on.
		bindings();
		try {
			llenarCatalogos();
		} catch (Exception ex) {
			logger.error("Error al llenar catálogos.", ex);
			OpenCorasaDialogs.openStackTrace("Error al llenar catálogos.", ex);
		}

		// A double click on a non-empty row reopens that row's document in the related-document
		// window for editing, rather than adding a new one.
		tabla.setRowFactory(tv -> {
		    TableRow<DocumentoRelacionadoProperties> row = new TableRow<>();
		    
		    row.setOnMouseClicked(event -> {
		        if (event.getClickCount() == 2 && (!row.isEmpty())) {
		        	DocumentoRelacionadoProperties rowData = row.getItem();
		            if(rowData != null) {
		            	abrirDocumentosRelacionados(rowData);
		            }
		        }
		    });
		    return row ;
		});
		
		moneda.setOnKeyReleased(ComboSearchController.keyAction(c_Moneda.class, moneda));
		monedaSearch.setOnAction(ComboSearchController.searchAction(c_Moneda.class, moneda));
		formaPago.setOnKeyReleased(ComboSearchController.keyAction(c_FormaPago.class, formaPago));
		formaPagoSearch.setOnAction(ComboSearchController.searchAction(c_FormaPago.class, formaPago));
		
		// Passing null opens the related-document window in add mode, so the result is appended to
		// registros.
		agregarDocumento.setOnAction(ev -> abrirDocumentosRelacionados(null));
		// Nothing happens without a selected row or without confirmation. Because the table items
		// are bound to registrosProperty, removing from that list also removes the row.
		eliminarDocumento.setOnAction(ev -> {
			DocumentoRelacionadoProperties doc = tabla.getSelectionModel().getSelectedItem();
			if(doc != null) {
				if(OpenCorasaDialogs.confirmationDialog("Confirmación", "Está seguro que desea eliminar el documento relacionado?", "Si decide eliminarlo, la acción no podrá revertirse.")) {
					actualProperties.registrosProperty().getValue().remove(doc);
				}
			}
		});
		
		agregarPago.setOnAction(ev -> {
			if(validar()) {
				// Hands back the same bound object rather than a copy, so a caller that passed one
				// to update already sees the edits made in this window.
				retorno = actualProperties;
				agregarPago.getScene().getWindow().hide();
			}
		});
	}

	/**
	 * With null it adds a new related document; with a row it opens that row for editing. If the
	 * document lookup fails, documentos stays null and no window opens.
	 */
	private void abrirDocumentosRelacionados(DocumentoRelacionadoProperties docProperties) {
		//Validación de cliente
		if(cliente == null) {
			FxDialogs.messageDialog(tabla.getScene().getWindow(), "Error", "No puede agregar un documento relacionado.", "Primero debe seleccionar al cliente.", AlertType.ERROR);
			return;
		}
		
		//Obteniendo documentos
		List<Documentos> documentos = null;
		try {
			//Obteniendo documentos usando el rfc del CLIENTE
			documentos = DocumentosDAO.getDocumentoRFCCliente(cliente).stream()
				.filter(doc -> doc.getTipoComprobante().equalsIgnoreCase("I"))
				.collect(Collectors.toList());
			
		} catch (Exception ex) {
			logger.error("Ocurrió un error al cargar los documentos del cliente.", ex);
			OpenCorasaDialogs.openStackTrace("Ocurrió un error al cargar los documentos del cliente.", ex);
		}
		if(documentos != null) {
			try {
				// showAndWait below blocks until the modal child window closes, so the result can
				// be read right after it.
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ComplementoPagosPagoDocumentoRelacionado.fxml"));
				Parent root = loader.load();
				DocumentoRelacionadoController controller = loader.getController();
				controller.llenarDocumentos(documentos);
				if(docProperties != null) {
					controller.update(docProperties);
				}
				Scene scene = new Scene(root);
				Stage stage = new Stage();
				stage.setTitle("Agregar documento relacionado");
				stage.getIcons().add(Util.getLogoCorasa());
				stage.setScene(scene);
				stage.initOwner(tabla.getScene().getWindow());
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.showAndWait();
				
				DocumentoRelacionadoProperties docRel = controller.getDocumentoRelacionado();
				// Only the add case appends. An edited row is already in the list, and appending
				// it would show it twice.
				if(docRel != null && docProperties == null) {
					actualProperties.getRegistros().add(docRel);
				}
			} catch (Exception e) {
				logger.error("Ocurrió un error al abrir ventana para relación de documentos.", e);
				OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir ventana para relación de documentos.", e);
			}
		}
	}
	
	/**
	 * Validación de pagos
	 * @return true si todo es válido, de lo contrario false.
	 */
	private boolean validar() {
		// Each check runs only while flag is still true, so the user sees only the first problem
		// found. For example, a missing date stops the form of payment and amount from being
		// reported as well.
		boolean flag = true;
		Window parent = tabla.getScene().getWindow();
		if(actualProperties.getFechaPago() == null) {
			FxDialogs.messageDialog(parent, "Error", "La fecha del pago no puede ir en blanco", "Debe seleccionar una fecha de pago.", AlertType.WARNING);
			flag = false;
		}
		// A null FormaPago stops validation here, so the switch further down can read getFormaPago
		// without a null check on it.
		if(flag && actualProperties.getFormaPago() == null) {
			FxDialogs.messageDialog(parent, "Corrigiendo Error", "La forma de pago no puede ir en blanco", "Debe capturar la forma de pago con la que se realizó el pago.", AlertType.WARNING);
			flag = false;
		}
		if(flag && actualProperties.getMoneda() == null) {
			FxDialogs.messageDialog(parent, "Corrigiendo Error", "La moneda del pago no puede ir en blanco", "Debe capturar una moneda del catálogo.", AlertType.WARNING);
			flag = false;
		} else if(flag) {
			// For MXN the exchange rate is overwritten with 1 whatever was typed. For any other
			// currency it must be present and greater than zero; for example, 0 or -1 is rejected.
			if (!actualProperties.getMoneda().getC_Moneda().equalsIgnoreCase("MXN")) {
				if(actualProperties.getTipoCambio() == null) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "Cuando la moneda sea distinta de MXN, el tipo de cambio no puede ir en blanco", "Debe capturar el tipo de cambio.", AlertType.WARNING);
					flag = false;
				} else if (actualProperties.getTipoCambio().compareTo(BigDecimal.ZERO)<=0) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "El tipo de cambio debe ser mayor a cero.", "Debe capturar una tipo de cambio.", AlertType.WARNING);
					flag = false;
				}
			} else {
				actualProperties.setTipoCambio(BigDecimal.ONE);
			}
		}
		// An empty amount field reaches here as null, because BigDecimalStringConverter turns
		// empty text into null.
		if(flag && actualProperties.getMontoPagado() == null) {
			FxDialogs.messageDialog(parent, "Corrigiendo Error", "El monto pagado no puede ir en blanco", "Debe capturar el monto pagado.", AlertType.WARNING);
			flag = false;
		} else if(flag && actualProperties.getMontoPagado().compareTo(BigDecimal.ZERO)<=0) {
			FxDialogs.messageDialog(parent, "Corrigiendo Error", "El monto pagado debe ser mayor a cero.", "Debe capturar el monto de pago.", AlertType.WARNING);
			flag = false;
		}
		// The rules for the bank fields depend on the form-of-payment code. Codes in the case list
		// require those fields to be blank, and every other code gets format checks.
		if(flag && actualProperties.getFormaPago().getC_FormaPago() != null) {
			switch (actualProperties.getFormaPago().getC_FormaPago()) {
			case "01":
			case "08":
			case "12":
			case "13":
			case "14":
			case "15":
			case "17":
			case "23":
			case "24":
			case "25":
			case "26":
			case "27":
			case "30":
			case "31":
				// For the codes listed above, each field checked here must be blank or only
				// whitespace.
				if(flag && !StringUtils.isBlank(actualProperties.getRfcEmisorCtaOrigen())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "El rfc del banco emisor debe de ir en blanco debido a la forma de pago.", "Debe borrar el rfc del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				if(flag && !StringUtils.isBlank(actualProperties.getNombreBancoOrdenante())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "El nombre del banco emisor debe de ir en blanco debido a la forma de pago.", "Debe borrar el nombre del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				if(flag && !StringUtils.isBlank(actualProperties.getCuentaOrdenante())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "La cuenta del banco emisor debe de ir en blanco debido a la forma de pago.", "Debe borrar la cuenta del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				if(flag && !StringUtils.isBlank(actualProperties.getCuentaBeneficiario())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "La cuenta del banco receptor (beneficiario) debe de ir en blanco debido a la forma de pago.", "Debe borrar la cuenta del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				if(flag && !StringUtils.isBlank(actualProperties.getCuentaBeneficiario())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "La cuenta del banco receptor (beneficiario) debe de ir en blanco debido a la forma de pago.", "Debe borrar la cuenta del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				break;
	
			// Optional fields are only format-checked when filled in. Blank values pass.
			default:
				if(flag && !StringUtils.isBlank(actualProperties.getRfcEmisorCtaOrigen())
						&& !regex.isRFC(actualProperties.getRfcEmisorCtaOrigen())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "El rfc del banco emisor no tiene la sintaxis correcta.", "Debe corregir el RFC del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				if(flag) {
					// The bank name is required when the client's RFC is XEXX010101000, which the
					// messages treat as a foreign client. For any other RFC it must stay empty.
					if(cliente.getRfc().equalsIgnoreCase("XEXX010101000")  && StringUtils.isBlank(actualProperties.getNombreBancoOrdenante())) {
						FxDialogs.messageDialog(parent, "Corrigiendo Error", "El nombre del banco emisor es obligatorio ya que el cliente es extranjero.", "Debe capturar el nombre del banco emisor.", AlertType.WARNING);
						flag = false;
					} else if(!cliente.getRfc().equalsIgnoreCase("XEXX010101000") && !StringUtils.isBlank(actualProperties.getNombreBancoOrdenante())) {
						FxDialogs.messageDialog(parent, "Corrigiendo Error", "El nombre del banco emisor debe quedar vacío ya que el cliente no es extranjero.", "Debe borrar el nombre del banco emisor o cambiar a un cliente extranjero.", AlertType.WARNING);
						flag = false;
					}
				}
				// The expected account format depends on the form-of-payment code, which is passed
				// to the regex check along with the account.
				if(flag && !StringUtils.isBlank(actualProperties.getCuentaOrdenante())
						&& !regex.isCuentaOrdenante(actualProperties.getFormaPago().getC_FormaPago(), actualProperties.getCuentaOrdenante())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "La cuenta del banco emisor no tiene la expresión correcta según la forma de pago.", "Debe colocar correctamente la cuenta del banco emisor.", AlertType.WARNING);
					flag = false;
				}
				
				if(flag && !StringUtils.isBlank(actualProperties.getRfcEmisorCtaBeneficiario())
						&& !regex.isRFC(actualProperties.getRfcEmisorCtaBeneficiario())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "El rfc del banco beneficiario (receptor) no tiene la sintaxis correcta.", "Debe corregir el RFC del banco beneficiario (receptor).", AlertType.WARNING);
					flag = false;
				}
				
				if(flag && !StringUtils.isBlank(actualProperties.getCuentaBeneficiario())
						&& !regex.isCuentaBeneficiario(actualProperties.getFormaPago().getC_FormaPago(), actualProperties.getCuentaBeneficiario())) {
					FxDialogs.messageDialog(parent, "Corrigiendo Error", "La cuenta del banco receptor (beneficiario) no tiene la expresión correcta según la forma de pago.", "Debe colocar correctamente la cuenta del banco receptor (beneficiario).", AlertType.WARNING);
					flag = false;
				}
				break;
			}
		}
		// At least one related document is required. This check comes last, so it only reports
		// when every field above passed.
		if(flag && actualProperties.getRegistros().isEmpty()) {
			FxDialogs.messageDialog(parent, "Error", "Los documentos relacionados no pueden ir en blanco", "Debe capturar al menos un documentos relacionado.", AlertType.WARNING);
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Used to edit an existing payment: it swaps in the given object, relabels the submit text to
	 * "Actualizar Pago", and binds the controls to the new object.
	 */
	public void update(ComplementoPagosPagoProperties properties) {
		actualProperties = properties;
		properties.textButtonProperty().setValue("Actualizar Pago");
		
		bindings();
	}
	
	/**
	 * Must be set before adding documents. Without it abrirDocumentosRelacionados shows an error
	 * and returns.
	 */
	public void setCliente(Clientes cliente) {
		this.cliente = cliente;
	}

	/**
	 * Called from initialize and again from update, so the column factories and table setup are
	 * applied on each call.
	 */
	private void bindings() {
		// Makes sure there is always an object to bind, for a window opened to create a new
		// payment.
		if(actualProperties == null) {
			actualProperties = new ComplementoPagosPagoProperties();
		}
		fechaPago.valueProperty().bindBidirectional(actualProperties.fechaPagoProperty());
		// The amount and exchange-rate fields go through BigDecimalStringConverter, so empty text
		// becomes null rather than zero.
		monto.textProperty().bindBidirectional(actualProperties.montoPagadoProperty(), new BigDecimalStringConverter());
		numeroOperacion.textProperty().bindBidirectional(actualProperties.numeroOperacionProperty());
		moneda.valueProperty().bindBidirectional(actualProperties.monedaProperty());
		tipoCambio.textProperty().bindBidirectional(actualProperties.tipoCambioProperty(), new BigDecimalStringConverter());
		formaPago.valueProperty().bindBidirectional(actualProperties.formaPagoProperty());
		rfcEmisorCtaOrigen.textProperty().bindBidirectional(actualProperties.rfcEmisorCtaOrigenProperty());
		nombreBancoOrd.textProperty().bindBidirectional(actualProperties.nombreBancoOrdenanteProperty());
		cuentaOrd.textProperty().bindBidirectional(actualProperties.cuentaOrdenanteProperty());
		rfcEmisorCtaBen.textProperty().bindBidirectional(actualProperties.rfcEmisorCtaBeneficiarioProperty());
		cuentaBen.textProperty().bindBidirectional(actualProperties.cuentaBeneficiarioProperty());
		// Binding the items property shares the same list object, so adds and removals on
		// registros show up in the table at once.
		tabla.itemsProperty().bindBidirectional(actualProperties.registrosProperty());
		
		FxUtils.autoFitTable(tabla);
		t_serie.setCellValueFactory(cb -> cb.getValue().serieProperty());
		t_folio.setCellValueFactory(cb -> cb.getValue().folioProperty());
		t_uuid.setCellValueFactory(cb -> cb.getValue().idDocumentoProperty());
		t_saldoAnterior.setCellValueFactory(cb -> cb.getValue().saldoAnteriorProperty());
		t_montoPagado.setCellValueFactory(cb -> cb.getValue().importePagadoProperty());
		t_saldoRestante.setCellValueFactory(cb -> cb.getValue().saldoRestanteProperty());
		// A resize policy that only returns true, used together with the auto-fit call above.
		tabla.setColumnResizePolicy(param -> true );
		FxUtils.addAutoScroll(tabla);
		
	}
	
	/**
	 * Fills both combo boxes from the catalog tables. Exceptions go to initialize, which logs them
	 * and shows a stack-trace dialog.
	 */
	private void llenarCatalogos() throws Exception {
		List<c_Moneda> monedas = CatalogosDAO.getCatalogo(c_Moneda.class);
		// The catalog entry with code "XXX" is removed, so it can never be chosen as a payment
		// currency.
		monedas.removeIf(mon -> mon.getC_Moneda().equalsIgnoreCase("XXX"));
		moneda.itemsProperty().getValue().addAll(monedas);
		
		List<c_FormaPago> formas = CatalogosDAO.getCatalogo(c_FormaPago.class);
		// The form-of-payment entry with code "99" is removed, so it is never offered.
		formas.removeIf(forma -> forma.getC_FormaPago().equalsIgnoreCase("99"));
		formaPago.itemsProperty().getValue().addAll(formas);
	}
	
	/**
	 * Null unless the user submitted and validar passed; otherwise the bound object set in
	 * agregarPago.
	 */
	public ComplementoPagosPagoProperties getPago() {
		return retorno;
	}
}
