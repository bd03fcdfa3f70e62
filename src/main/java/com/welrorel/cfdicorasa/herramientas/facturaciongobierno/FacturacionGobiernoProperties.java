/*
 * Holds the editable state of a government invoice form as JavaFX properties and keeps its tax
 * rows and total in step with the subtotal and discount. Three kinds of listener cooperate. One on
 * subtotal and discount reprices every row that has a rate. One on the row list prices rows added
 * without an amount. One per row, attached by addRegistroProperty, replaces a non-numeric amount.
 * Each of them ends in calcularTotal, which writes subtotal minus discount plus or minus every
 * numeric row amount into stringTotal. Row amounts are (subtotal - discount) * rate / 100 at two
 * decimals, and update loads a FacturacionGobiernoJson, resolving catalog codes through
 * CatalogosDAO.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno;

import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.json.FacturacionGobiernoJson;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;

import java.math.BigDecimal;
import java.time.LocalDate;

import static java.math.RoundingMode.HALF_UP;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class FacturacionGobiernoProperties {
	
	private final ObjectProperty<ConfiguracionEmpresaCFDi> empresa=new SimpleObjectProperty<>();
	private final StringProperty stringSerieFolio=new SimpleStringProperty();
	private final StringProperty stringCondicionesPago=new SimpleStringProperty();
	private final ObjectProperty<LocalDate> dateFecha=new SimpleObjectProperty<>();
	private final ObjectProperty<c_FormaPago> formaPago=new SimpleObjectProperty<>();
	private final ObjectProperty<c_Moneda> moneda=new SimpleObjectProperty<>();
	private final ObjectProperty<c_MetodoPago> metodoPago=new SimpleObjectProperty<>();
	private final StringProperty stringRfc=new SimpleStringProperty();
	private final StringProperty stringNombre=new SimpleStringProperty();
	private final StringProperty stringDir1=new SimpleStringProperty();
	private final StringProperty stringDir2=new SimpleStringProperty();
	private final StringProperty stringDir3=new SimpleStringProperty();
	private final StringProperty stringEmail=new SimpleStringProperty();
	
	private final ObjectProperty<c_UsoCFDI> usoCfdi=new SimpleObjectProperty<>();
	private final ObjectProperty<c_ClaveProdServ> claveProducto=new SimpleObjectProperty<>();
	private final ObjectProperty<c_ClaveUnidad> claveUnidad=new SimpleObjectProperty<>();
	/**
	 * Held as text and parsed with new BigDecimal only after importesNumericos accepts it; each
	 * change runs the repricing listener built in the constructor.
	 */
	private final StringProperty stringSubtotal=new SimpleStringProperty();
	/**
	 * Starts at "0.00" because the recalculations parse this value with new BigDecimal. A null or
	 * non-numeric discount leaves the rows unpriced and the total cleared.
	 */
	private final StringProperty stringDescuento=new SimpleStringProperty("0.00");
	private final StringProperty stringDescripcion=new SimpleStringProperty();
	
	/**
	 * Set by calcularTotal, update and the setter: empty while subtotal or discount is not
	 * numeric, otherwise "Total: " followed by Util.tryCurrency of the rounded sum.
	 */
	private final StringProperty stringTotal=new SimpleStringProperty();
	
	private final StringProperty stringTimbrar=new SimpleStringProperty("Generar TXT");
	private final BooleanProperty disableTimbrar=new SimpleBooleanProperty();
	
	/**
	 * The constructor attaches its list listener to the list created here, so that listener
	 * follows this list instance rather than the property.
	 */
	private final ObjectProperty<ObservableList<TablaImpuestos>> registros=
			new SimpleObjectProperty<>(FXCollections.observableArrayList());
	
	/**
	 * Wires the listeners once; until a subtotal, discount or list change arrives, no row amount
	 * or total is computed.
	 */
	public FacturacionGobiernoProperties() {
		//Listener para recalcular impuestos en base al nuevo subtotal o descuento del comprobante
		InvalidationListener recalcular = (ob) -> {
			
			// When the subtotal or the discount is not numeric, the existing row amounts are left
			// unchanged and calcularTotal clears the total text.
			if (importesNumericos()) {
				// Rows with a null rate are skipped and keep whatever amount they have.
				registros.getValue().stream()
				.filter(reg->reg.getTasaCuota()!=null)
				.forEach(reg -> {
					// Rates are stored as percentages: 16 becomes 0.160000 at six decimals, so a
					// subtotal of 1000.00 with discount 0.00 gives 160.00.
					BigDecimal tasa = reg.getTasaCuota().divide(new BigDecimal("100"), 6, HALF_UP);
					BigDecimal recalculo = new BigDecimal(stringSubtotal.getValue())
					.subtract(new BigDecimal(stringDescuento.getValue())).multiply(tasa)
					.setScale(2, HALF_UP);
					if (reg.getImporte()!=null) {
						// An amount within one cent of the recomputed value is kept, so 160.01
						// stays while 160.02 becomes 160.00; setting an amount also fires that
						// row's listener from addRegistroProperty, if it has one.
						if (recalculo.subtract(new BigDecimal(reg.getImporte())).abs().compareTo(
								new BigDecimal("0.01"))>0) {
							reg.setImporte(recalculo.toString());
						}
					} else {
						reg.setImporte(recalculo.toString());
					}
				});
			}
			// Rebuilt here too: with no rows, or none changed beyond a cent, no amount listener
			// fires.
			calcularTotal();
			
		};
		// Both inputs share one listener, so a change to either reprices all rows that have a rate
		// and then rebuilds the total.
		stringSubtotal.addListener(recalcular);
		stringDescuento.addListener(recalcular);
		
		//Listener para calcular los importes faltantes y el total
		registros.getValue().addListener((ListChangeListener.Change<? extends TablaImpuestos> c) -> {
			
			// Runs on every list change. Rows arriving with a null amount are priced, which needs
			// a non-null rate and a numeric subtotal and discount (without them the row waits for
			// the subtotal). After that the total is rebuilt.
			registros.getValue().stream()
			.filter(reg -> reg.getImporte()== null && importesNumericos())
			.forEach(reg -> {
				// Same formula as the subtotal listener; rows reaching this point have a null
				// amount, and setting it fires the row's own amount listener as well.
				BigDecimal tasa = reg.getTasaCuota().divide(new BigDecimal("100"), 6, HALF_UP);
				BigDecimal recalculo = new BigDecimal(stringSubtotal.getValue())
				.subtract(new BigDecimal(stringDescuento.getValue())).multiply(tasa)
				.setScale(2, HALF_UP);
				if (reg.getImporte()!=null) {
					if (recalculo.subtract(new BigDecimal(reg.getImporte())).abs().compareTo(
							new BigDecimal("0.01"))>0) {
						reg.setImporte(recalculo.toString());
					}
				} else {
					reg.setImporte(recalculo.toString());
				}
			});
			
			calcularTotal();
			
		});
		
	}
	
	/**
	 * Copies a saved invoice into the properties. Catalog fields are replaced only when the JSON
	 * carries a code, so a null code keeps the current selection, while text fields are always
	 * overwritten, nulls included. An exception from a CatalogosDAO lookup propagates and leaves
	 * the fields set so far in place.
	 */
	public void update(FacturacionGobiernoJson json)  throws Exception {
		this.stringCondicionesPago.setValue(json.getCondicionesPago());
		
		if (json.getFormaPago()!=null) {
			this.formaPago.setValue(CatalogosDAO.getCatalogo(c_FormaPago.class, json.getFormaPago()));
		}
		
		if (json.getMoneda()!=null) {
			this.moneda.setValue(CatalogosDAO.getCatalogo(c_Moneda.class, json.getMoneda()));
		}
		
		if (json.getMetodoPago()!=null) {
			this.metodoPago.setValue(CatalogosDAO.getCatalogo(c_MetodoPago.class, json.getMetodoPago()));
		}
		
		this.stringRfc.setValue(json.getStringRfc());
		this.stringNombre.setValue(json.getStringNombre());
		this.stringDir1.setValue(json.getStringDir1());
		this.stringDir2.setValue(json.getStringDir2());
		this.stringDir3.setValue(json.getStringDir3());
		this.stringEmail.setValue(json.getStringEmail());
		
		
		
		if (json.getUsoCfdi()!=null) {
			this.usoCfdi.setValue(CatalogosDAO.getCatalogo(c_UsoCFDI.class, json.getUsoCfdi()));
		}
		
		if (json.getClaveProducto()!=null) {
			this.claveProducto.setValue(CatalogosDAO.getCatalogo(c_ClaveProdServ.class, 
					json.getClaveProducto()));
		}
		
		if (json.getClaveUnidad()!=null) {
			this.claveUnidad.setValue(CatalogosDAO.getCatalogo(c_ClaveUnidad.class, json.getClaveUnidad()));
		}
		
		// Discount is set before subtotal and each set runs the repricing listener; a null
		// discount from the JSON makes importesNumericos false, so the total is cleared.
		this.stringDescuento.setValue(json.getDescuento());
		this.stringSubtotal.setValue(json.getSubtotal());
		this.stringDescripcion.setValue(json.getStringDescripcion());
		
		// If the JSON has at least one row, each add below rebuilds the total and replaces this
		// value; otherwise the saved text stays.
		this.stringTotal.setValue(json.getStringTotal());
		
		// A null row list keeps the current rows, while an empty one clears them.
		if (json.getRegistros()!=null) {
			this.registros.getValue().clear();
			for (var reg : json.getRegistros()) {
				var t=new TablaImpuestos();
				t.update(reg);
				// Rows go through addRegistroProperty so each gets its amount listener before the
				// list listener prices it.
				addRegistroProperty(t);
			}
		}
	}
	
	public ConfiguracionEmpresaCFDi getEmpresa() {return empresa.get();}
	public void setEmpresa(ConfiguracionEmpresaCFDi empresa) {this.empresa.set(empresa);}
	public ObjectProperty<ConfiguracionEmpresaCFDi> empresaProperty() {return empresa;}
	
	public String getStringSerieFolio() {return stringSerieFolio.get();}
	public void setStringSerieFolio(String stringSerieFolio) {this.stringSerieFolio.set(stringSerieFolio);}
	public StringProperty stringSerieFolioProperty() {return stringSerieFolio;}
	
	public String getStringCondicionesPago() {return stringCondicionesPago.get();}
	public void setStringCondicionesPago(String stringCondicionesPago) {this.stringCondicionesPago.set(stringCondicionesPago);}
	public StringProperty stringCondicionesPagoProperty() {return stringCondicionesPago;}
	
	public LocalDate getDateFecha() {return dateFecha.get();}
	public void setDateFecha(LocalDate dateFecha) {this.dateFecha.set(dateFecha);}
	public ObjectProperty<LocalDate> dateFechaProperty() {return dateFecha;}
	
	public c_FormaPago getFormaPago() {return formaPago.get();}
	public void setFormaPago(c_FormaPago formaPago) {this.formaPago.set(formaPago);}
	public ObjectProperty<c_FormaPago> formaPagoProperty() {return formaPago;}
	
	public c_Moneda getMoneda() {return moneda.get();}
	public void setMoneda(c_Moneda moneda) {this.moneda.set(moneda);}
	public ObjectProperty<c_Moneda> monedaProperty() {return moneda;}
	
	public c_MetodoPago getMetodoPago() {return metodoPago.get();}
	public void setMetodoPago(c_MetodoPago metodoPago) {this.metodoPago.set(metodoPago);}
	public ObjectProperty<c_MetodoPago> metodoPagoProperty() {return metodoPago;}
	
	public String getStringRfc() {return stringRfc.get();}
	public void setStringRfc(String stringRfc) {this.stringRfc.set(stringRfc);}
	public StringProperty stringRfcProperty() {return stringRfc;}
	
	public String getStringNombre() {return stringNombre.get();}
	public void setStringNombre(String stringNombre) {this.stringNombre.set(stringNombre);}
	public StringProperty stringNombreProperty() {return stringNombre;}
	
	public String getStringDir1() {return stringDir1.get();}
	public void setStringDir1(String stringDir1) {this.stringDir1.set(stringDir1);}
	public StringProperty stringDir1Property() {return stringDir1;}
	
	public String getStringDir2() {return stringDir2.get();}
	public void setStringDir2(String stringDir2) {this.stringDir2.set(stringDir2);}
	public StringProperty stringDir2Property() {return stringDir2;}
	
	public String getStringDir3() {return stringDir3.get();}
	public void setStringDir3(String stringDir3) {this.stringDir3.set(stringDir3);}
	public StringProperty stringDir3Property() {return stringDir3;}
	
	public String getStringEmail() {return stringEmail.get();}
	public void setStringEmail(String stringEmail) {this.stringEmail.set(stringEmail);}
	public StringProperty stringEmailProperty() {return stringEmail;}
	
	
	
	public c_UsoCFDI getUsoCfdi() {return usoCfdi.get();}
	public void setUsoCfdi(c_UsoCFDI usoCfdi) {this.usoCfdi.set(usoCfdi);}
	public ObjectProperty<c_UsoCFDI> usoCfdiProperty() {return usoCfdi;}
	
	public c_ClaveProdServ getClaveProducto() {return claveProducto.get();}
	public void setClaveProducto(c_ClaveProdServ claveProducto) {this.claveProducto.set(claveProducto);}
	public ObjectProperty<c_ClaveProdServ> claveProductoProperty() {return claveProducto;}
	
	public c_ClaveUnidad getClaveUnidad() {return claveUnidad.get();}
	public void setClaveUnidad(c_ClaveUnidad claveUnidad) {this.claveUnidad.set(claveUnidad);}
	public ObjectProperty<c_ClaveUnidad> claveUnidadProperty() {return claveUnidad;}
	
	public String getStringSubtotal() {return stringSubtotal.get();}
	public void setStringSubtotal(String stringSubtotal) {this.stringSubtotal.set(stringSubtotal);}
	public StringProperty stringSubtotalProperty() {return stringSubtotal;}
	
	public String getStringDescuento() {return stringDescuento.get();}
	public void setStringDescuento(String stringDescuento) {this.stringDescuento.set(stringDescuento);}
	public StringProperty stringDescuentoProperty() {return stringDescuento;}
	
	public String getStringDescripcion() {return stringDescripcion.get();}
	public void setStringDescripcion(String stringDescripcion) {this.stringDescripcion.set(stringDescripcion);}
	public StringProperty stringDescripcionProperty() {return stringDescripcion;}
	
	
	
	public String getStringTotal() {return stringTotal.get();}
	public void setStringTotal(String stringTotal) {this.stringTotal.set(stringTotal);}
	public StringProperty stringTotalProperty() {return stringTotal;}
	
	public String getStringTimbrar() {return stringTimbrar.get();}
	public void setStringTimbrar(String stringTimbrar) {this.stringTimbrar.set(stringTimbrar);}
	public StringProperty stringTimbrarProperty() {return stringTimbrar;}
	
	public boolean isDisableTimbrar() {return disableTimbrar.get();}
	public void setDisableTimbrar(boolean disableTimbrar) {this.disableTimbrar.set(disableTimbrar);}
	public BooleanProperty disableTimbrarProperty() {return disableTimbrar;}
	
	public ObservableList<TablaImpuestos> getRegistros() {return registros.get();}
	/**
	 * The list passed here does not receive the list listener the constructor added to the initial
	 * list.
	 */
	public void setRegistros(ObservableList<TablaImpuestos> registros) {this.registros.set(registros);}
	public ObjectProperty<ObservableList<TablaImpuestos>> registrosProperty() {return registros;}
	
	/**
	 * Attaches the amount listener before adding the row, so pricing done by the list listener on
	 * the new row already reaches it. The listener steps in only when the subtotal is numeric and
	 * the amount is not; writing the computed amount fires it once more, now with a numeric
	 * amount, so that second pass only rebuilds the total.
	 */
	public void addRegistroProperty(TablaImpuestos tablaImpuestos) {
		
		//listener para actualizar calculos globales
		
		
		tablaImpuestos.importeProperty().addListener((ob)-> {
			if (Util.isNumero(stringSubtotal.getValue()) && !Util.isNumero(tablaImpuestos.getImporte())) {
				// Needs a non-null rate on the row and uses the same percentage formula as the
				// constructor's listeners.
				BigDecimal tasa = tablaImpuestos.getTasaCuota().divide(new BigDecimal("100"), 6, HALF_UP);
				BigDecimal recalculo = new BigDecimal(stringSubtotal.getValue())
				.subtract(new BigDecimal(stringDescuento.getValue())).multiply(tasa)
				.setScale(2, HALF_UP);
				
				//el importe no es numerico, se reemplaza por el calculado
				tablaImpuestos.setImporte(recalculo.toString());
				
			}
			calcularTotal();
		});
		
		registros.getValue().add(tablaImpuestos);
		
	}
	
	/**
	 * Whether the subtotal and the discount are both numbers, which pricing the rows and the total
	 * needs.
	 */
	private boolean importesNumericos() {
		return Util.isNumero(stringSubtotal.getValue()) && Util.isNumero(stringDescuento.getValue());
	}
	
	/**
	 * While the subtotal or discount is not numeric the total is cleared. Rows whose amount is not
	 * numeric are ignored. A counted row must have a non-null tipoImpuesto.
	 */
	public void calcularTotal() {
		//subtotal
		if (!importesNumericos()) {
			// Cleared rather than left stale, so a total built from earlier amounts is not shown
			// next to a subtotal or discount that is not a number.
			this.stringTotal.setValue("");
			return;
		}
		
		// Starts from subtotal minus discount: 1000 and 100 give 900.00.
		BigDecimal tot = new BigDecimal(stringSubtotal.getValue())
				.subtract(new BigDecimal(stringDescuento.getValue())).setScale(2, HALF_UP);
		
		//IMpuestos federales
		tot = registros.getValue().stream()
		.filter(r->Util.isNumero(r.getImporte()))
		.filter(r->r.getClase()==TablaImpuestos.claseImpuesto.Federal)
		.map(r->{
			// Rows typed Retenido, in any letter case, are subtracted and every other type is
			// added: from 900.00, a 144.00 row of another type and a 96.00 Retenido row give
			// 948.00.
			if (r.getTipoImpuesto().equalsIgnoreCase("Retenido")) {
				return new BigDecimal(r.getImporte()).multiply(new BigDecimal("-1"));
			} else {
				return new BigDecimal(r.getImporte());
			}
		}).reduce(tot, BigDecimal::add).setScale(2, HALF_UP);
		
		//IMpuestos locales
		tot = registros.getValue().stream()
		.filter(r->Util.isNumero(r.getImporte()))
		.filter(r->r.getClase()==TablaImpuestos.claseImpuesto.Local)
		.map(r->{
			// Local rows follow the same sign rule and are summed after the federal ones; a row
			// whose clase is null falls in neither pass.
			if (r.getTipoImpuesto().equalsIgnoreCase("Retenido")) {
				return new BigDecimal(r.getImporte()).multiply(new BigDecimal("-1"));
			} else {
				return new BigDecimal(r.getImporte());
			}
		}).reduce(tot, BigDecimal::add).setScale(2, HALF_UP);
		
		this.stringTotal.setValue("Total: "+Util.tryCurrency(tot.toString()));
	}
	
}
