/*
 * Plain data mirror of a TablaImpuestos row, holding the class as its enum name and the tax as its
 * catalog code so TablaImpuestos.update can rebuild the row. update copies a row into this object;
 * a null class or tax leaves the previous field value rather than clearing it.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno;

import java.math.BigDecimal;

public class TablaImpuestosJson {
	
	private String clase;
	private String nombreImpuesto;
	private String impuesto;
	private String tipoImpuesto;
	private BigDecimal tasaCuota;
	private String importe;
	
	
	public void update(TablaImpuestos properties) {
		
		
		if (properties.getClase()!=null) {
			// Stored as the enum constant name, which valueOf in TablaImpuestos.update reads back.
			this.clase=properties.getClase().toString();
		}
		
		this.nombreImpuesto=properties.getNombreImpuesto();
		
		if (properties.getImpuesto()!=null) {
			// Only the catalog code is kept; CatalogosDAO looks the entry up again when the row is
			// loaded.
			this.impuesto=properties.getImpuesto().getC_Impuesto();
		}
		
		this.tipoImpuesto=properties.getTipoImpuesto();
		this.tasaCuota=properties.getTasaCuota();
		this.importe=properties.getImporte();
	}
	
	
	public String getClase() {return clase;}
	public void setClase(String clase) {this.clase = clase;}
	
	public String getNombreImpuesto() {return nombreImpuesto;}
	public void setNombreImpuesto(String nombreImpuesto) {this.nombreImpuesto = nombreImpuesto;}
	
	public String getImpuesto() {return impuesto;}
	public void setImpuesto(String impuesto) {this.impuesto = impuesto;}
	
	public String getTipoImpuesto() {return tipoImpuesto;}
	public void setTipoImpuesto(String tipoImpuesto) {this.tipoImpuesto = tipoImpuesto;}
	
	public BigDecimal getTasaCuota() {return tasaCuota;}
	public void setTasaCuota(BigDecimal tasaCuota) {this.tasaCuota = tasaCuota;}
	
	public String getImporte() {return importe;}
	public void setImporte(String importe) {this.importe = importe;}
	
}
