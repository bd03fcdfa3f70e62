/*
 * Builds a payment-type ("P") CFDI text file from the payment data in ComplementoPagosProperties
 * and writes it to a pending-TXT folder, running as a JavaFX Task. call() assembles a Comprobante
 * with fixed zero amounts and a single fixed concept, and takes the receptor's postal code and
 * regime from a stored CFDI of the client. Each related document's taxes are read from that
 * invoice's own CFDI, scaled by the share of the invoice being paid, and grouped by tax key,
 * 6-decimal rate and factor type. Each payment then regroups its documents' taxes in the same way,
 * and totals are summed across payments before validation and writing.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoProperties;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoProperties;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.Complementos.Complementos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagoDocumentoRelacionado;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosRetenidos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosTrasladados;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagosTotales;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.DatosLocales;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.XmlPath;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.CFDi;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto.Impuestos.CFDiConceptoImpuestosRetencion;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto.CFDiImpuestoTraslado;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Runs on a background thread through Task. The Boolean result is true only when the TXT validated
 * and was written. It is false when validation reported errors or when the validate-and-write step
 * threw.
 */
public class Pagos2Txt extends Task<Boolean>{
	private final Logger logger = Logger.getLogger(Pagos2Txt.class);
	/**
	 * Owner window for the result dialogs that call() shows when it ends.
	 */
	private Window parent;
	/**
	 * Source of every value used: the client, the serie-folio, the emission date and time parts,
	 * the company configuration, and the payment records with their related documents.
	 */
	private ComplementoPagosProperties properties;
	/**
	 * Created afresh in each call(). It holds the assembled comprobante until the comprobante is
	 * validated and written.
	 */
	private TXT txt;
	private String ruta; 
	
	public Pagos2Txt(Window parent, ComplementoPagosProperties properties) {
		this.properties = properties;
		this.parent = parent;
	}

	@Override
	public Boolean call() throws Exception {
		
		txt = new TXT(true);
		// The CFDI of the document that DocumentosDAO.getLastDocumento returns for the client is
		// parsed only to read the receptor's postal code and tax regime in createReceptor. This
		// step and all the building below sit outside the try, so their exceptions leave call()
		// and fail the Task without a dialog.
		XmlPath xmlPath = new XmlPath(new ByteArrayInputStream(CfdiDAO.getCFDi(
				DocumentosDAO.getLastDocumento(properties.getCliente()).getId_Documento()).getCFDi()
				.getBytes(StandardCharsets.UTF_8)));
		Comprobante comp = new Comprobante();
		
		//seteamos datos locales del comprobante (Serie y folio)
		comp.setDatosLocales(createDatosLocales());
		//seteamos el receptor en el comprobante
		comp.setReceptor(createReceptor(xmlPath));
		//seteamos el concepto en el comprobante
		comp.setConceptos(crearConcepto());
		//agregamos los datos del comprobante
		setDatosComprobantes(comp);
		//agregamos el complemento Pago
		comp.addComplementos(createComplementoPago());
		//asignamos el comprobante al txt
		txt.setComprobante(comp);
		
		// Only validation, writing and the dialogs are guarded. An exception here is shown in a
		// stack-trace dialog, logged, and turned into a false result.
		try {
			// validar reports either success or a general error with detailed errors. The file is
			// written only on success.
			Respuesta respuesta = txt.validar();
			if(respuesta.isExito()) {
				// Output goes to the pending-TXT folder for "P" of the branch that has the serie,
				// named after the serie-folio.
				String path = properties.getConfiguracionEmpresa().getSucursalSerie(Util.separarSerieFolio(properties.getSerieFolio())[0]).getTxtPendientes("P");
				// The file name is the full serie-folio plus ".txt", appended directly to the
				// folder string returned for the branch. That branch is chosen by the first
				// element of Util.separarSerieFolio.
				txt.escribirTXT(path + properties.getSerieFolio() + ".txt");
				
				// Dialogs are queued with Platform.runLater because call() runs off the JavaFX
				// application thread, and only that thread may touch UI nodes.
				Platform.runLater(() -> FxDialogs.messageDialog(parent, "Correcto.", "Se ha generado correctamente el complemento de pago", null, Alert.AlertType.INFORMATION));
			} else {
				// The detailed errors are joined with newlines and passed as the dialog's detail
				// text.
				Platform.runLater(() -> FxDialogs.messageDialog(parent, "Error al generar pago.", respuesta.getErrorGeneral(), String.join("\n", respuesta.getErroresDetallados()), Alert.AlertType.ERROR));
			}
			
			// Same flag the dialogs report: true only when validation succeeded and the file was
			// written without throwing.
			return respuesta.isExito();
		} catch (Exception ex) {
			OpenCorasaDialogs.openStackTrace("Ocurrió un error al escribir txt.", ex);
			logger.error("Ocurrió un error la escribir txt.", ex);
			return false;
		}
			
	}

	/**
	 * Returns an empty DatosLocales when the serie-folio is null or blank, since
	 * StringUtils.isBlank covers both cases.
	 */
	private DatosLocales createDatosLocales() {
		DatosLocales dl = new DatosLocales();
		if(!StringUtils.isBlank(properties.getSerieFolio())) {
			dl.setSerieFolio(properties.getSerieFolio());
		}
		return dl;
	}
	
	/**
	 * Each client field is copied only when it is not blank, so missing data leaves the receptor
	 * field unset rather than empty. The postal code and regime come from the parsed XML instead
	 * of the client record. The client itself must not be null.
	 */
	private Receptor createReceptor(XmlPath xmlPath) {
		Receptor receptor = new Receptor();
		
		Clientes cl = properties.getCliente();
		
		if(!StringUtils.isBlank(cl.getClave())) {
			receptor.setClaveCliente(cl.getClave());
		}
		
		if(!StringUtils.isBlank(cl.getContacto())) {
			receptor.setContacto(cl.getContacto());
		}
		
		if(!StringUtils.isBlank(cl.getTelefono())) {
			receptor.setTelefono(cl.getTelefono());
		}
		
		if(!StringUtils.isBlank(cl.getEmail())) {
			receptor.setEmail(cl.getEmail());
		}
		
		if(!StringUtils.isBlank(cl.getRfc())) {
			receptor.setRfc(cl.getRfc());
		}
		
		if(!StringUtils.isBlank(cl.getRazonSocial())) {
			receptor.setNombre(cl.getRazonSocial());
		}
		
		receptor.setCodigoPostal(xmlPath.getReceptorCP());
		
		// Only the regime key is known here, so the other catalog fields are passed as null.
		receptor.setRegimenFiscal(new c_RegimenFiscal(xmlPath.getReceptorRegimen(), null, true, true, null, null));
		
		// The receptor use is fixed to CP01 for every payment document.
		receptor.setUsoCfdi(new c_UsoCFDI("CP01", null, true, true, null, null));
		
		if(!StringUtils.isBlank(cl.getDomicilio1())) {			
			receptor.setDomicilio1(cl.getDomicilio1());
		}
		
		if(!StringUtils.isBlank(cl.getDomicilio2())) {			
			receptor.setDomicilio2(cl.getDomicilio2());
		}
		
		if(!StringUtils.isBlank(cl.getDomicilio3())) {			
			receptor.setDomicilio3(cl.getDomicilio3());
		}
		
		return receptor;
	}
	
	/**
	 * Sets the fixed header of a payment comprobante: type P, currency XXX, subtotal and total
	 * zero, and exportacion 01. The place of issue is the company's postal code.
	 */
	private void setDatosComprobantes(Comprobante comp) {
		comp.setClaveCfdi(new c_TipoDeComprobante("P", null, null, null));
		comp.setMoneda(new c_Moneda("XXX",null, null, null, null));
		comp.setSubtotal(BigDecimal.ZERO);
		comp.setTotal(BigDecimal.ZERO);
		comp.setExportacion("01");
		comp.setLugarExpedicion(properties.getConfiguracionEmpresa().getCp());
		
		// The emission date-time is the chosen day at the chosen hour, minute and second. A null
		// time part throws here, which is outside call()'s try.
		comp.setFechaEmision(properties.getFechaComp()
				.atTime(properties.getHora().intValue(), 
						properties.getMinuto().intValue(), 
						properties.getSegundo().intValue()));
	}

	/**
	 * Builds the single fixed concept: key 84111506, unit ACT, quantity one, zero unit value and
	 * amount, and tax object 01. The returned list always has exactly one element.
	 */
	private List<DetalleConcepto> crearConcepto(){
		List<DetalleConcepto> conceptos = new ArrayList<>();
		
		DetalleConcepto concepto = new DetalleConcepto();
		concepto.setClaveProdServ(new c_ClaveProdServ("84111506", null, null, null, null));
		concepto.setCantidad(BigDecimal.ONE);
		concepto.setClaveUnidad(new c_ClaveUnidad("ACT", null, null, null, null));
		concepto.setDescripcion("Pago");
		concepto.setValorUnitario(BigDecimal.ZERO);
		concepto.setImporte(BigDecimal.ZERO);
		concepto.setObjetoImp(new c_ObjetoImp("01", null, null, null));
		
		conceptos.add(concepto);
		
		return conceptos;
	}
	
	/**
	 * Creates one RecepcionPagos per payment record, in record order. Totals are computed only
	 * after the loop because they read every payment already added.
	 */
	private Complementos createComplementoPago() throws Exception {
		PagosPadre pagos = new PagosPadre();
		for(ComplementoPagosPagoProperties pag: properties.getRegistros()) {
			pagos.addPagos(createPago(pag));
		}
		
		pagos.setRecepcionPagosTotales(createPagosTotales(pagos.getPagos()));
		return pagos;
	}
	
	/**
	 * Each field comes from a helper that returns null when no matching value exists, so totals
	 * for absent taxes stay null rather than zero. Retention keys 002, 001 and 003 feed the IVA,
	 * ISR and IEPS setters. Transfer totals are split by IVA rate and matched with compareTo, so
	 * 0.16 also matches 0.160000.
	 */
	private RecepcionPagosTotales createPagosTotales(List<RecepcionPagos> pagos) {
		RecepcionPagosTotales totales = new RecepcionPagosTotales ();
		
		totales.setTotalRetencionesIVA(groupRetencionByImpuesto(pagos, "002"));
		totales.setTotalRetencionesISR(groupRetencionByImpuesto(pagos, "001"));
		totales.setTotalRetencionesIEPS(groupRetencionByImpuesto(pagos, "003"));
		
		totales.setTotalTrasladosBaseIVA16(groupIvaTrasladoByBase(pagos, new BigDecimal(".16")));
		totales.setTotalTrasladosImpuestoIVA16(groupIvaTrasladoByImporte(pagos, new BigDecimal(".16")));
		
		totales.setTotalTrasladosBaseIVA8(groupIvaTrasladoByBase(pagos, new BigDecimal(".08")));
		totales.setTotalTrasladosImpuestoIVA8(groupIvaTrasladoByImporte(pagos, new BigDecimal(".08")));
		
		totales.setTotalTrasladosBaseIVA0(groupIvaTrasladoByBase(pagos, BigDecimal.ZERO));
		totales.setTotalTrasladosImpuestoIVA0(groupIvaTrasladoByImporte(pagos, BigDecimal.ZERO));
		
		// Covers exempt IVA bases: transfers with key 002 and factor Exento, summed without
		// rounding. The first stream only tests whether at least one non-null base exists. An
		// exception in either try returns null for the whole totals object, which drops the fields
		// already set.
		try {
			if(pagos.stream()
					.map(RecepcionPagos::getDocumentosRelacionados)
					.flatMap(Collection::stream)
					.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
					.flatMap(Collection::stream)
					.filter(r -> r.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
					.filter(r -> r.getTipoFactor().equalsIgnoreCase("Exento"))
					.map(PagosImpuestosTrasladados::getBase)
					.filter(Objects::nonNull).count() > 0) {
				
				totales.setTotalTrasladosBaseIVAExento(pagos.stream()
						.map(RecepcionPagos::getDocumentosRelacionados)
						.flatMap(Collection::stream)
						.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
						.flatMap(Collection::stream)
						.filter(r -> r.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
						.filter(r -> r.getTipoFactor().equalsIgnoreCase("Exento"))
						.map(PagosImpuestosTrasladados::getBase)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add));
			}
		} catch (Exception ex) {
			return null;
		}
		
		// Example: a USD payment of 100.00 with exchange rate 17.50 adds 1750.0000, while an MXN
		// payment of 100.00 adds 100.00 unchanged. The total is left null when no payment has an
		// amount.
		try {
			if(pagos.stream()
					.map(RecepcionPagos::getMonto)
					.filter(Objects::nonNull).count() > 0) {
				
				// Each amount is taken to MXN with its payment's exchange rate (set only for a
				// currency other than MXN).
				totales.setMontoTotalPagos(pagos.stream()
						.filter(p -> p.getMonto() != null)
						.map(p -> p.getTipoCambio() == null ? p.getMonto() : p.getMonto().multiply(p.getTipoCambio()))
						.reduce(BigDecimal.ZERO, BigDecimal::add));
			}
		} catch (Exception ex) {
			return null;
		}
		
		return totales;
	}
	
	/**
	 * The first stream only checks whether any matching withheld amount exists; the second repeats
	 * the same pipeline and sums. The sum is rounded to 2 decimals with HALF_DOWN, so 10.125
	 * becomes 10.12 and 10.126 becomes 10.13. Null is returned both when nothing matches and when
	 * any step throws. Unlike the transfer helpers, this one skips payments and documents whose
	 * lists are null.
	 */
	private BigDecimal groupRetencionByImpuesto(List<RecepcionPagos> pagos, String claveImpuesto) {
		try {
			if(pagos.stream()
					.filter(p -> p.getDocumentosRelacionados() != null)
					.map(RecepcionPagos::getDocumentosRelacionados)
					.flatMap(Collection::stream)
					.filter(d -> d.getImpuestosRetenidos() != null)
					.map(PagoDocumentoRelacionado::getImpuestosRetenidos)
					.flatMap(Collection::stream)
					.filter(r -> r.getImporteRetenido() != null
							&& r.getImpuestoRetenido().getC_Impuesto().equalsIgnoreCase(claveImpuesto))
					.filter(r -> r.getImporteRetenido() != null)
					.map(PagosImpuestosRetenidos::getImporteRetenido)
					.filter(Objects::nonNull).count() > 0) {
				
				return pagos.stream()
						.filter(p -> p.getDocumentosRelacionados() != null)
						.map(RecepcionPagos::getDocumentosRelacionados)
						.flatMap(Collection::stream)
						.filter(d -> d.getImpuestosRetenidos() != null)
						.map(PagoDocumentoRelacionado::getImpuestosRetenidos)
						.flatMap(Collection::stream)
						.filter(r -> r.getImporteRetenido() != null
								&& r.getImpuestoRetenido().getC_Impuesto().equalsIgnoreCase(claveImpuesto))
						.filter(r -> r.getImporteRetenido() != null)
						.map(PagosImpuestosRetenidos::getImporteRetenido)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add)
						.setScale(2, RoundingMode.HALF_DOWN);
			}
		} catch (Exception ex) {
			return null;
		}

		return null;
	}

	/**
	 * Sums the bases of IVA (002) transfers whose rate equals tasa under compareTo; exempt entries
	 * with a null rate never match. Example: bases 500.000000 and 250.004000 at 0.160000 give
	 * 750.004000, rounded HALF_DOWN to 750.00. Returns null when no base matches or when a step
	 * throws, for instance on a null document or tax list.
	 */
	private BigDecimal groupIvaTrasladoByBase(List<RecepcionPagos> pagos, BigDecimal tasa) {
		try {
			if(pagos.stream()
					.map(RecepcionPagos::getDocumentosRelacionados)
					.flatMap(Collection::stream)
					.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
					.flatMap(Collection::stream)
					.filter(Objects::nonNull)
					.filter(t -> t.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
					.filter(t -> t.getTasaCuota() != null && t.getTasaCuota().compareTo(tasa) == 0)
					.map(PagosImpuestosTrasladados::getBase)
					.filter(Objects::nonNull).count() > 0) {
				
				return pagos.stream()
						.map(RecepcionPagos::getDocumentosRelacionados)
						.flatMap(Collection::stream)
						.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
						.flatMap(Collection::stream)
						.filter(Objects::nonNull)
						.filter(t -> t.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
						.filter(t -> t.getTasaCuota() != null && t.getTasaCuota().compareTo(tasa) == 0)
						.map(PagosImpuestosTrasladados::getBase)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add)
						.setScale(2, RoundingMode.HALF_DOWN);
			}
		} catch (Exception ex) {
			return null;
		}
		
		return null;
	}

	/**
	 * Uses the same selection as groupIvaTrasladoByBase but sums the transferred amounts. For
	 * example, 80.000000 and 40.005000 at 0.16 give 120.005000, rounded HALF_DOWN to 120.00.
	 * Returns null when nothing matches or a step throws.
	 */
	private BigDecimal groupIvaTrasladoByImporte(List<RecepcionPagos> pagos, BigDecimal tasa) {
		try {
			if(pagos.stream()
					.map(RecepcionPagos::getDocumentosRelacionados)
					.flatMap(Collection::stream)
					.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
					.flatMap(Collection::stream)
					.filter(t -> t.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
					.filter(t -> t.getTasaCuota() != null && t.getTasaCuota().compareTo(tasa) == 0)
					.map(PagosImpuestosTrasladados::getImporteTraslado)
					.filter(Objects::nonNull).count() > 0) {
				
				return pagos.stream()
						.map(RecepcionPagos::getDocumentosRelacionados)
						.flatMap(Collection::stream)
						.map(PagoDocumentoRelacionado::getImpuestosTrasladados)
						.flatMap(Collection::stream)
						.filter(t -> t.getImpuestoTraslado().getC_Impuesto().equalsIgnoreCase("002"))
						.filter(t -> t.getTasaCuota() != null && t.getTasaCuota().compareTo(tasa) == 0)
						.map(PagosImpuestosTrasladados::getImporteTraslado)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add)
						.setScale(2, RoundingMode.HALF_DOWN);
			}
		} catch (Exception ex) {
			return null;
		}
		
		return null;
	}

	private RecepcionPagos createPago(ComplementoPagosPagoProperties pag) throws Exception {
		RecepcionPagos pago = new RecepcionPagos();

		// The payment date becomes a date-time at midnight (00:00:00).
		pago.setFechaPago(pag.getFechaPago().atStartOfDay());
		pago.setFormaPago(pag.getFormaPago());
		pago.setMoneda(pag.getMoneda());
		
		// The exchange rate is kept only for a currency other than MXN. With MXN or no currency it
		// stays null, and createPagosTotales then uses the amount as is.
		if(pago.getMoneda() != null && pago.getMoneda().getC_Moneda() != null &&
				!pago.getMoneda().getC_Moneda().equalsIgnoreCase("MXN")) {
			pago.setTipoCambio(pag.getTipoCambio());
		}
		
		pago.setMonto(pag.getMontoPagado());
		pago.setNumOperación(pag.getNumeroOperacion());
		pago.setRfcEmisor(pag.getRfcEmisorCtaOrigen());
		pago.setNomBanco(pag.getNombreBancoOrdenante());
		pago.setCtaOrdenante(pag.getCuentaOrdenante());
		pago.setRfcEmisorBen(pag.getRfcEmisorCtaBeneficiario());
		pago.setCtaBeneficiario(pag.getCuentaBeneficiario());
		
		// Each related document reads its invoice's CFDI from the database. Any exception it
		// throws leaves createPago and, through createComplementoPago, call().
		for(DocumentoRelacionadoProperties r: pag.getRegistros()) {
			pago.addDocumentosRelacionados(createDocumentoRelacionado(r));
		}
		
		// Once all documents exist, their per-document taxes are regrouped into payment-level
		// entries, with withheld and transferred taxes handled separately.
		if(pago.getDocumentosRelacionados() != null) {
			if(pago.getDocumentosRelacionados().stream().anyMatch(
					dr -> dr.getImpuestosRetenidos() != null && !dr.getImpuestosRetenidos().isEmpty())) {
				
				// Flattens every document's non-empty withheld-tax list into one list, which the
				// grouping below scans repeatedly.
				List<PagosImpuestosRetenidos> rets = 
						pago.getDocumentosRelacionados().stream()
							.filter(Objects::nonNull)
							.filter(dr -> dr.getImpuestosRetenidos() != null)
							.filter(dr -> !dr.getImpuestosRetenidos().isEmpty())
							.map(dr -> dr.getImpuestosRetenidos())
							.flatMap(Collection::stream)
							.collect(Collectors.toList());
				
				if(rets != null && !rets.isEmpty()) {
				
					// Consolidates the per-document taxes into payment-level entries, one for each
					// tax key, 6-decimal rate and factor type. Bases are each rescaled to 6
					// decimals before summing; amounts are summed as they are.
					rets.stream()
					.map(t -> t.getImpuestoRetenido().getC_Impuesto())
					.distinct()
					.forEach(cImpuesto -> {
								//Tasas de cuota con base en una clave de impuesto
								rets.stream().filter(t -> t.getImpuestoRetenido().getC_Impuesto().equals(cImpuesto))
									.map(t -> t.getTasaCuota().setScale(6, RoundingMode.HALF_UP))
									.distinct()
									.forEach(tasaCuota -> {
										//Tipos de factor con base en una clave de impuesto y una tasa o cuota
										rets.stream().filter(t -> t.getImpuestoRetenido().getC_Impuesto().equals(cImpuesto))
										.filter(t -> t.getTasaCuota().setScale(6, RoundingMode.HALF_UP).compareTo(tasaCuota) == 0)
										.map(t -> t.getTipoFactor())
										.distinct()
										.forEach(tipoFactor -> {
											//Impuesto con base en un tipo de factor, tasa o cuota y clave de impuesto
											List<PagosImpuestosRetenidos> retenidos = rets.stream()
													.filter(t -> t.getImpuestoRetenido().getC_Impuesto().equals(cImpuesto))
													.filter(t -> t.getTasaCuota().setScale(6, RoundingMode.HALF_UP).compareTo(tasaCuota) == 0)
													.filter(t -> t.getTipoFactor().equals(tipoFactor))
													.collect(Collectors.toList());
											
											// Example: two documents withholding 002 at 0.106667
											// Tasa, with bases 300 and 200 and amounts 32.000100
											// and 21.333400, yield one entry with base 500.000000
											// and amount 53.333500. Rates here are rescaled
											// without a null check, so every withheld entry must
											// carry a rate.
											PagosImpuestosRetenidos impRet = new PagosImpuestosRetenidos();
											impRet.setBase(retenidos.stream()
													.map(r -> r.getBase().setScale(6, RoundingMode.HALF_UP))
													.reduce(BigDecimal.ZERO, BigDecimal::add));
											
											impRet.setImpuestoRetenido(new c_Impuesto(cImpuesto, null, true, true, null));
											impRet.setTipoFactor(tipoFactor);
											impRet.setTasaCuota(tasaCuota.setScale(6, RoundingMode.HALF_UP));
											impRet.setImporteRetenido(retenidos.stream()
													.map(t -> t.getImporteRetenido())
													.reduce(BigDecimal.ZERO, BigDecimal::add));
											
											pago.addImpuestosRetenidos(impRet);
										});
									});
							});
				}
			}
			
			// Transfers are grouped like the withheld taxes, but the rate key comes from tasa6, so
			// exempt entries with no rate form their own null-rate group. Objects.equals works as
			// the match because both sides share the scale of 6.
			if(pago.getDocumentosRelacionados().stream().anyMatch(
					dr -> dr.getImpuestosTrasladados() != null && !dr.getImpuestosTrasladados().isEmpty())) {
				
				List<PagosImpuestosTrasladados> tras = 
						pago.getDocumentosRelacionados().stream()
						.filter(Objects::nonNull)
						.filter(dr -> dr.getImpuestosTrasladados() != null)
						.filter(dr -> !dr.getImpuestosTrasladados().isEmpty())
						.map(dr -> dr.getImpuestosTrasladados())
						.flatMap(Collection::stream)
						.collect(Collectors.toList());
				
				if(tras != null && !tras.isEmpty()) {
					
					tras.stream()
					.map(t -> t.getImpuestoTraslado().getC_Impuesto())
					.distinct()
					.forEach(cImpuesto -> {
								//Tasas de cuota con base en una clave de impuesto
								tras.stream().filter(t -> t.getImpuestoTraslado().getC_Impuesto().equals(cImpuesto))
									.map(t -> tasa6(t.getTasaCuota()))
									.distinct()
									.forEach(tasaCuota -> {
										//Tipos de factor con base en una clave de impuesto y una tasa o cuota
										tras.stream().filter(t -> t.getImpuestoTraslado().getC_Impuesto().equals(cImpuesto))
										.filter(t -> Objects.equals(tasa6(t.getTasaCuota()), tasaCuota))
										.map(t -> t.getTipoFactor())
										.distinct()
										.forEach(tipoFactor -> {
											//Impuesto con base en un tipo de factor, tasa o cuota y clave de impuesto
											List<PagosImpuestosTrasladados> trasladados = tras.stream()
													.filter(t -> t.getImpuestoTraslado().getC_Impuesto().equals(cImpuesto))
													.filter(t -> Objects.equals(tasa6(t.getTasaCuota()), tasaCuota))
													.filter(t -> t.getTipoFactor().equals(tipoFactor))
													.collect(Collectors.toList());
											
											// Example: two documents with 002 transfers at
											// 0.160000 Tasa, with bases 500.000000 and 250.000000
											// and amounts 80.000000 and 40.000000, produce one
											// entry with base 750.000000 and amount 120.000000.
											PagosImpuestosTrasladados impTras = new PagosImpuestosTrasladados();
											impTras.setBase(trasladados.stream()
													.map(r -> r.getBase().setScale(6, RoundingMode.HALF_UP))
													.reduce(BigDecimal.ZERO, BigDecimal::add));
											
											impTras.setImpuestoTraslado(new c_Impuesto(cImpuesto, null, true, true, null));
											impTras.setTipoFactor(tipoFactor);
											// The key is already at 6 decimals or null, so it is
											// stored without rescaling.
											impTras.setTasaCuota(tasaCuota);
											// An exempt group (no rate) has no amount.
											impTras.setImporteTraslado(tasaCuota == null ? null : trasladados.stream()
													.map(t -> t.getImporteTraslado())
													.reduce(BigDecimal.ZERO, BigDecimal::add));
											
											pago.addImpuestosTrasladados(impTras);
										});
									});
							});
				}
			}
		}
	
		return pago;
	}
	
	/**
	 * Loads the invoice's stored CFDI by its document id and builds one related-document entry.
	 * Identifiers, currency and balances come from doc. The tax object comes from the invoice
	 * totals in doc.getDocumento(), and the taxes come from the XML scaled to the paid share.
	 */
	private PagoDocumentoRelacionado createDocumentoRelacionado(DocumentoRelacionadoProperties doc) throws Exception{
		CFDiXML cfdi = new CFDiXML(CfdiDAO.getCFDi(doc.getIdDocumento()).getCFDi());
		
		PagoDocumentoRelacionado documento = new PagoDocumentoRelacionado();
		
		Documentos factura = doc.getDocumento();
		
		documento.setIdDocumento(doc.getIdDocumento());
		documento.setSerie(doc.getSerie());
		
		// The folio is set only when present, as text.
		if(doc.getFolio() != null) {
			documento.setFolio(doc.getFolio().toString());
		}
		
		documento.setMoneda(doc.getMoneda());
		
		// MXN documents always get exchange rate 1. A document with no currency throws here.
		if(doc.getMoneda().getC_Moneda().equalsIgnoreCase("MXN")) {
			documento.setTipoCambio(BigDecimal.ONE);
		}else {
			documento.setTipoCambio(doc.getTipoCambio());
		}
		
		documento.setNumParcialidad(doc.getNumParcialidad());
		documento.setImpSaldoAnt(doc.getSaldoAnterior());
		documento.setImpPagado(doc.getImportePagado());
		documento.setImpSaldoInsoluto(doc.getSaldoRestante());
		
		// The tax object is 02 when the invoice has a positive withheld or transferred total, and
		// 01 otherwise; a null total counts as not positive.
		if((factura.getTotalRetenidos() != null && factura.getTotalRetenidos().compareTo(BigDecimal.ZERO) > 0) || 
				(factura.getTotalTrasladados() != null && factura.getTotalTrasladados().compareTo(BigDecimal.ZERO) > 0)) {
			
			documento.setObjetoImp(new c_ObjetoImp("02", null, null, null));
		}else {
			documento.setObjetoImp(new c_ObjetoImp("01", null, null, null));
		}
		
		// Share of the invoice covered by this payment, kept to 30 decimals, far finer than the
		// 6-decimal bases it scales. Example: 580 paid on a 1160 total gives 0.5. A zero total
		// throws ArithmeticException.
		BigDecimal factorPago = doc.getImportePagado().divide(factura.getTotal(),30,RoundingMode.HALF_UP);
		
		CFDi comprobante = cfdi.getXml();
		// With no parsed comprobante or no tax node, no taxes are added to the entry.
		if(comprobante != null && comprobante.getImpuestos() != null) {
			if(comprobante.getImpuestos().getTrasladados() != null && !comprobante.getImpuestos().getTrasladados().isEmpty()) {
				List<CFDiImpuestoTraslado> tras = comprobante.getImpuestos().getTrasladados();
				
				// Invoice-level transfers are grouped by tax key, 6-decimal rate (null when
				// exempt) and factor type, giving one entry per combination.
				tras.stream()
				.map(CFDiImpuestoTraslado::getImpuesto)
				.distinct()
				.forEach(cImpuesto -> {
						//Tasas de cuota con base en una clave de impuesto
						// An exempt transfer has no rate; its group key is null.
						tras.stream().filter(t -> t.getImpuesto().equals(cImpuesto))
						.map(t -> tasa6(t.getTasaOCuota()))
						.distinct()
						.forEach(tasaCuota -> {
								//Tipos de factor con base en una clave de impuesto y una tasa o cuota
								tras.stream().filter(t -> t.getImpuesto().equals(cImpuesto))
								.filter(t -> Objects.equals(tasa6(t.getTasaOCuota()), tasaCuota))
								.map(t -> {
									// If reading the factor type throws, that entry's group is
									// keyed as "Tasa".
									try {
										return t.getTipoFactor();
									} catch (Exception e) {
										return "Tasa";
									}
								})
								.distinct()
								.forEach(tipoFactor -> {
										//Impuesto con base en un tipo de factor, tasa o cuota y clave de impuesto
										List<CFDiImpuestoTraslado> trasladados = tras.stream()
												.filter(t -> t.getImpuesto().equals(cImpuesto))
												.filter(t -> Objects.equals(tasa6(t.getTasaOCuota()), tasaCuota))
												.filter(t -> {
													try {
														return t.getTipoFactor().equals(tipoFactor);
													} catch (Exception e) {
														return false;
													}
												})
												.collect(Collectors.toList());
										
										PagosImpuestosTrasladados impTras = new PagosImpuestosTrasladados();
										impTras.setBase(trasladados.stream()
												.map(t -> {
													try {
														// Base = invoice base × paid share, at 6 decimals;
														// 1000.00 × 0.5 gives 500.000000. When reading the
														// base throws, it is rebuilt as amount ÷ rate, so
														// 160.00 ÷ 0.16 = 1000 gives the same 500.000000.
														return t.getBase().multiply(factorPago).setScale(6, RoundingMode.HALF_UP);
													} catch (Exception e) {
														return t.getImporte().divide(t.getTasaOCuota(), 30, RoundingMode.HALF_UP)
																		.multiply(factorPago).setScale(6, RoundingMode.HALF_UP);
													}
												})
												.reduce(BigDecimal.ZERO, BigDecimal::add));
										
										impTras.setImpuestoTraslado(new c_Impuesto(cImpuesto, null, true, true, null));
										impTras.setTipoFactor(tipoFactor);
										// The group key is the rate as the invoice gives it (6
										// decimals), so 0.160000 and 0.106667 come through unchanged.
										impTras.setTasaCuota(tasaCuota);
										// The amount is recomputed from the grouped base and the
										// 6-decimal rate rather than summed from the invoice. For
										// example, 500.000000 × 0.160000 gives 80.000000. An exempt
										// group has neither rate nor amount.
										impTras.setImporteTraslado(tasaCuota == null ? null : impTras.getBase().multiply(impTras.getTasaCuota())
												.setScale(6, RoundingMode.HALF_UP));
										
										documento.addImpuestosTrasladados(impTras);
								});
						});
				});
			}
			
			// The presence check uses the comprobante-level retentions, but the values grouped
			// come from each concept's retentions. A concept whose taxes cannot be read counts as
			// having none.
			if(comprobante.getImpuestos().getRetenciones() != null && !comprobante.getImpuestos().getRetenciones().isEmpty()) {
				List<CFDiConceptoImpuestosRetencion> rets = comprobante.getConceptos().stream()
						.filter(c -> {
							try {
								return c.getImpuestos().getRetenciones() != null && !c.getImpuestos().getRetenciones().isEmpty();
							} catch (Exception e) {
								return false;
							}
						})
						.map(c -> {
							try {
								return c.getImpuestos().getRetenciones();
							} catch (Exception e) {
								return new ArrayList<CFDiConceptoImpuestosRetencion>();
							}
						})
						.flatMap(Collection::stream)
						.collect(Collectors.toList());
				
				rets.stream()
				.map(CFDiConceptoImpuestosRetencion::getImpuesto)
				.distinct()
				.forEach(cImpuesto -> {
						//Tasas de cuota con base en una clave de impuesto
						rets.stream().filter(t -> t.getImpuesto().equals(cImpuesto))
						.map(r -> r.getTasaOCuota().setScale(6, RoundingMode.HALF_UP))
						.distinct()
						.forEach(tasaCuota -> {
								//Tipos de factor con base en una clave de impuesto y una tasa o cuota
								rets.stream().filter(t -> t.getImpuesto().equals(cImpuesto))
								.filter(t -> t.getTasaOCuota().setScale(6, RoundingMode.HALF_UP).compareTo(tasaCuota) == 0)
								.map(CFDiConceptoImpuestosRetencion::getTipoFactor)
								.distinct()
								.forEach(tipoFactor -> {
										//Impuesto con base en un tipo de factor, tasa o cuota y clave de impuesto
										List<CFDiConceptoImpuestosRetencion> retenidos = rets.stream()
												.filter(t -> t.getImpuesto().equals(cImpuesto))
												.filter(t -> t.getTasaOCuota().setScale(6, RoundingMode.HALF_UP).compareTo(tasaCuota) == 0)
												.filter(t -> Objects.equals(t.getTipoFactor(), tipoFactor))
												.collect(Collectors.toList());
												
										PagosImpuestosRetenidos impRet = new PagosImpuestosRetenidos();
										// Example with share 0.5: concept bases 600.00 and 400.00
										// at 0.106667 give base 500.000000 and a recomputed amount
										// of 53.333500.
										impRet.setBase(retenidos.stream()
												.map(t -> t.getBase().multiply(factorPago).setScale(6, RoundingMode.HALF_UP))
												.reduce(BigDecimal.ZERO, BigDecimal::add));
										
										impRet.setImpuestoRetenido(new c_Impuesto(cImpuesto, null, true, true, null));
										impRet.setTipoFactor(tipoFactor);
										impRet.setTasaCuota(tasaCuota.setScale(6, RoundingMode.HALF_UP));
										impRet.setImporteRetenido(impRet.getBase().multiply(impRet.getTasaCuota()).setScale(6, RoundingMode.HALF_UP));
										
										documento.addImpuestosRetenidos(impRet);
								});
						});
				});
				
			}
		}
		
		
		// The entry is returned even when the invoice carries no taxes, in which case it holds
		// only identifiers, balances and the tax object.
		return documento;
	}

	/**
	 * The group key of a rate: the rate with 6 decimals, or null for an exempt transfer, which has
	 * no rate.
	 */
	private static BigDecimal tasa6(BigDecimal tasa) {
		// Fixing the scale makes 0.16 and 0.160000 give equal keys. distinct and Objects.equals
		// need this because BigDecimal.equals also compares scale.
		return tasa == null ? null : tasa.setScale(6, RoundingMode.HALF_UP);
	}
}
