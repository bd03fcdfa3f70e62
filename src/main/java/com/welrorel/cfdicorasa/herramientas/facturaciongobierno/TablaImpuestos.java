/*
 * Represents one tax row of the invoice as JavaFX properties: its class (Federal by default),
 * catalog tax, type, rate as a percentage, and amount as text. update fills it from a
 * TablaImpuestosJson, turning the class name back into the enum with valueOf and the tax code into
 * a catalog entry through CatalogosDAO. FacturacionGobiernoProperties reads the rate and amount to
 * price rows and build the total, and nombreProperty gives the row's display name.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno;

import com.welrorel.cfdicore.bd.CatalogosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;

import java.math.BigDecimal;

import static java.math.RoundingMode.HALF_UP;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TablaImpuestos {
	
	public static enum claseImpuesto {Federal, Local}
	
	/**
	 * Defaults to Federal, so a row loaded without a class is summed with the federal taxes.
	 */
	private ObjectProperty<claseImpuesto> clase=new SimpleObjectProperty<>(claseImpuesto.Federal);
	private StringProperty nombreImpuesto=new SimpleStringProperty();
	private ObjectProperty<c_Impuesto> impuesto=new SimpleObjectProperty<>();
	private StringProperty tipoImpuesto=new SimpleStringProperty();
	/**
	 * A percentage, such as 16 for sixteen percent; the pricing code divides it by 100.
	 */
	private ObjectProperty<BigDecimal> tasaCuota=new SimpleObjectProperty<>();
	private StringProperty importe=new SimpleStringProperty();
	
	/**
	 * A class string other than exactly Federal or Local makes valueOf throw
	 * IllegalArgumentException; a null class or tax code keeps the current value, while the other
	 * fields are overwritten.
	 */
	public void update(TablaImpuestosJson json) throws Exception {
		if (json.getClase()!=null) {
			this.clase.setValue(claseImpuesto.valueOf(json.getClase()));
		}
		
		this.nombreImpuesto.setValue(json.getNombreImpuesto());
		
		if (json.getImpuesto()!=null) {
			this.impuesto.setValue(CatalogosDAO.getCatalogo(c_Impuesto.class, json.getImpuesto()));
		}
		
		
		this.tipoImpuesto.setValue(json.getTipoImpuesto());
		this.tasaCuota.setValue(json.getTasaCuota());
		this.importe.setValue(json.getImporte());
	}
	
	public claseImpuesto getClase() {return clase.get();}
	public ObjectProperty<claseImpuesto> claseProperty() {return clase;}
	public void setClase(claseImpuesto clase) {this.clase.set(clase);}
	
	
	public String getNombreImpuesto() {return nombreImpuesto.get();}
	public StringProperty nombreImpuestoProperty() {return nombreImpuesto;}
	public void setNombreImpuesto(String nombreImpuesto) {this.nombreImpuesto.set(nombreImpuesto);}
	
	public c_Impuesto getImpuesto() {return impuesto.get();}
	public ObjectProperty<c_Impuesto> impuestoProperty() {return impuesto;}
	public void setImpuesto(c_Impuesto impuesto) {this.impuesto.set(impuesto);}
	
	public String getTipoImpuesto() {return tipoImpuesto.get();}
	public StringProperty tipoImpuestoProperty() {return tipoImpuesto;}
	public void setTipoImpuesto(String tipoImpuesto) {this.tipoImpuesto.set(tipoImpuesto);}
	
	public BigDecimal getTasaCuota() {return tasaCuota.get();}
	public ObjectProperty<BigDecimal> tasaCuotaProperty() {return tasaCuota;}
	public void setTasaCuota(BigDecimal tasaCuota) {this.tasaCuota.set(tasaCuota);}
	
	public String getImporte() {return importe.get();}
	public StringProperty importeProperty() {return importe;}
	public void setImporte(String importe) {this.importe.set(importe);}
	
	/**
	 * Local rows return the live nombreImpuesto property. Federal rows get a new detached property
	 * built from the catalog description and the rate at two decimals, so a rate of 16 appends "
	 * 16.00 %"; later changes to the tax or rate do not show in a property already returned.
	 */
	public StringProperty nombreProperty() {
		if (clase.getValue()==claseImpuesto.Local) {
			return nombreImpuesto;
		} else {
			String aux="";
			if (impuesto!=null && impuesto.getValue()!=null && impuesto.getValue().getDescripcion()!=null) {
				aux=aux+impuesto.getValue().getDescripcion();
			}
			if (tasaCuota!=null && tasaCuota.getValue()!=null) {
				aux=aux+" "+tasaCuota.getValue().setScale(2, HALF_UP)+" %";
			}
			
			
			return new SimpleStringProperty(aux);
		}
	}
	
}
