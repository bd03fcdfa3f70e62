/*
 * Holds the tax dialog's input as observable JavaFX properties so that controls can bind to them
 * two-way, and lets the controller read the values back when it builds a tax entry. Federal and
 * local input live in separate fields, and cualClase tells which set is in use.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno.impuestos;

import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.TablaImpuestos;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FacturacionGobiernoImpuestosProperties {
    
    /**
     * Set by the controller's validation from the selected tab rather than by a control; it
     * decides whether the federal or the local fields are copied into the entry.
     */
    private ObjectProperty<TablaImpuestos.claseImpuesto> cualClase = new SimpleObjectProperty<>();
    /**
     * Bound to a combo of plain strings, so the tax class is kept as text, unlike the federal tax
     * itself.
     */
    private StringProperty federalClaseImpuesto = new SimpleStringProperty();
    /**
     * Holds the catalog row picked from the loaded tax list; it is null until a choice is made.
     */
    private ObjectProperty<c_Impuesto> federalImpuesto = new SimpleObjectProperty<>();
    /**
     * The rate is kept as typed text and is turned into a BigDecimal only after it passes
     * validation.
     */
    private StringProperty federalTasa = new SimpleStringProperty();
    private StringProperty localClaseImpuesto = new SimpleStringProperty();
    /**
     * A local tax is named by free text instead of by a catalog row.
     */
    private StringProperty localNombreImpuesto = new SimpleStringProperty();
    private StringProperty localTasa = new SimpleStringProperty();
    
    public TablaImpuestos.claseImpuesto getCualClase() {
        return cualClase.get();
    }
    
    /**
     * Exposes the property itself so the controller can bind it or set it; the get and set pair
     * around it reads and writes the same value.
     */
    public ObjectProperty<TablaImpuestos.claseImpuesto> cualClaseProperty() {
        return cualClase;
    }
    
    public void setCualClase(TablaImpuestos.claseImpuesto cualClase) {
        this.cualClase.set(cualClase);
    }
    
    public String getFederalClaseImpuesto() {
        return federalClaseImpuesto.get();
    }
    
    public StringProperty federalClaseImpuestoProperty() {
        return federalClaseImpuesto;
    }
    
    public void setFederalClaseImpuesto(String federalClaseImpuesto) {
        this.federalClaseImpuesto.set(federalClaseImpuesto);
    }
    
    public c_Impuesto getFederalImpuesto() {
        return federalImpuesto.get();
    }
    
    public ObjectProperty<c_Impuesto> federalImpuestoProperty() {
        return federalImpuesto;
    }
    
    public void setFederalImpuesto(c_Impuesto federalImpuesto) {
        this.federalImpuesto.set(federalImpuesto);
    }
    
    public String getFederalTasa() {
        return federalTasa.get();
    }
    
    public StringProperty federalTasaProperty() {
        return federalTasa;
    }
    
    public void setFederalTasa(String federalTasa) {
        this.federalTasa.set(federalTasa);
    }
    
    public String getLocalClaseImpuesto() {
        return localClaseImpuesto.get();
    }
    
    public StringProperty localClaseImpuestoProperty() {
        return localClaseImpuesto;
    }
    
    public void setLocalClaseImpuesto(String localClaseImpuesto) {
        this.localClaseImpuesto.set(localClaseImpuesto);
    }
    
    public String getLocalNombreImpuesto() {
        return localNombreImpuesto.get();
    }
    
    public StringProperty localNombreImpuestoProperty() {
        return localNombreImpuesto;
    }
    
    public void setLocalNombreImpuesto(String localNombreImpuesto) {
        this.localNombreImpuesto.set(localNombreImpuesto);
    }
    
    public String getLocalTasa() {
        return localTasa.get();
    }
    
    public StringProperty localTasaProperty() {
        return localTasa;
    }
    
    public void setLocalTasa(String localTasa) {
        this.localTasa.set(localTasa);
    }
    
    
}
