/*
 * Holds the state behind the TXT viewer form as JavaFX properties. These cover receiver data,
 * general invoice data, related folios, concept rows and the error text. Each catalog field pairs
 * a property that holds an observable list of choices with a public read-only selected-value
 * property. The row lists hold VisorTxTFoliosRelacionados and VisorTxtConceptos objects. Every
 * list property starts with an empty observable list, so the getters never return null until a
 * setter passes null.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt;

import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoRelacion;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Plain view-model with no logic of its own. Each value is read and written only through the get,
 * set and property trio that follows.
 */
public class VisorTxtProperties {
    //Datos Receptor
    private StringProperty rfc = new SimpleStringProperty();
    private StringProperty razonSocial = new SimpleStringProperty();
    private StringProperty cp = new SimpleStringProperty();
    /**
     * The list sits inside an ObjectProperty, so the whole list can be swapped with the setter.
     * Listeners on the property see the swap, while listeners attached to the old list instance do
     * not.
     */
    private ObjectProperty<ObservableList<c_RegimenFiscal>> regimenFiscal = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    /**
     * This field is public and never assigned in this class, so it stays null until code outside
     * assigns it. It is not tied to the list above by anything shown here. The other selected
     * fields behave the same way.
     */
    public ReadOnlyObjectProperty<c_RegimenFiscal> selectedRegimenFiscal;

    //Datos Generales
    private ObjectProperty<LocalDate> fecha = new SimpleObjectProperty<>();
    private ObjectProperty<ObservableList<c_FormaPago>> formasPago = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    public ReadOnlyObjectProperty<c_FormaPago> selectedFormaPago;
    private  ObjectProperty<ObservableList<c_MetodoPago>> metodoPago = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    public ReadOnlyObjectProperty<c_MetodoPago> selectedMetodoPago;
    private StringProperty condicionesPago = new SimpleStringProperty();
    private ObjectProperty<ObservableList<c_UsoCFDI>> usoCfdi = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    public ReadOnlyObjectProperty<c_UsoCFDI> selectedUsoCfdi;
    private ObjectProperty<ObservableList<c_TipoRelacion>> tipoRelacion = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    public ReadOnlyObjectProperty<c_TipoRelacion> selectedTipoRelacion;
    /**
     * Starts empty. The rows are VisorTxTFoliosRelacionados wrappers, one per related voucher of
     * the TXT.
     */
    private ObjectProperty<ObservableList<VisorTxTFoliosRelacionados>> foliosRelacionados = new SimpleObjectProperty<>(FXCollections.observableArrayList());

    //Datos conceptos
    private ObjectProperty<ObservableList<VisorTxtConceptos>> tablaConceptos = new SimpleObjectProperty<>(FXCollections.observableArrayList());

    //Errores al crear el comprobante.
    private StringProperty errores = new SimpleStringProperty();

    //Getters, setters y properties.
    public String getRfc() { return rfc.get(); }
    public StringProperty rfcProperty() { return rfc; }
    public void setRfc(String rfc) { this.rfc.set(rfc); }
    public String getRazonSocial() { return razonSocial.get(); }
    public StringProperty razonSocialProperty() { return razonSocial; }
    public void setRazonSocial(String razonSocial) { this.razonSocial.set(razonSocial); }
    /**
     * The getter and property accessor use the spelling CP while the setter uses Cp. Code that
     * looks these members up by name must use the exact spelling.
     */
    public String getCP() { return cp.get(); }
    public StringProperty cPProperty() { return cp; }
    public void setCp(String cp) { this.cp.set(cp); }
    /**
     * Returns the current list instance itself. Adding to it changes what the property holds
     * without firing a property change.
     */
    public ObservableList<c_RegimenFiscal> getRegimenFiscal() { return regimenFiscal.get(); }
    public ObjectProperty<ObservableList<c_RegimenFiscal>> regimenFiscalProperty() { return regimenFiscal; }
    public void setRegimenFiscal(ObservableList<c_RegimenFiscal> regimenFiscal) { this.regimenFiscal.set(regimenFiscal); }
    public LocalDate getFecha() { return fecha.get(); }
    public ObjectProperty<LocalDate> fechaProperty() { return fecha; }
    public void setFecha(LocalDate fecha) { this.fecha.set(fecha); }
    public ObservableList<c_FormaPago> getFormasPago() { return formasPago.get(); }
    public ObjectProperty<ObservableList<c_FormaPago>> formasPagoProperty() { return formasPago; }
    public void setFormasPago(ObservableList<c_FormaPago> formasPago) { this.formasPago.set(formasPago); }
    public ObservableList<c_MetodoPago> getMetodoPago() { return metodoPago.get(); }
    public ObjectProperty<ObservableList<c_MetodoPago>> metodoPagoProperty() { return metodoPago; }
    public void setMetodoPago(ObservableList<c_MetodoPago> metodoPago) { this.metodoPago.set(metodoPago); }
    public String getCondicionesPago() { return condicionesPago.get(); }
    public StringProperty condicionesPagoProperty() { return condicionesPago; }
    public void setCondicionesPago(String condicionesPago) { this.condicionesPago.set(condicionesPago); }
    public ObservableList<c_UsoCFDI> getUsoCfdi() { return usoCfdi.get(); }
    public ObjectProperty<ObservableList<c_UsoCFDI>> usoCfdiProperty() { return usoCfdi; }
    public void setUsoCfdi(ObservableList<c_UsoCFDI> usoCfdi) { this.usoCfdi.set(usoCfdi); }
    public ObservableList<c_TipoRelacion> getTipoRelacion() { return tipoRelacion.get(); }
    public ObjectProperty<ObservableList<c_TipoRelacion>> tipoRelacionProperty() { return tipoRelacion; }
    public void setTipoRelacion(ObservableList<c_TipoRelacion> tipoRelacion) { this.tipoRelacion.set(tipoRelacion); }
    public ObservableList<VisorTxTFoliosRelacionados> getFoliosRelacionados() { return foliosRelacionados.get(); }
    public ObjectProperty<ObservableList<VisorTxTFoliosRelacionados>> foliosRelacionadosProperty() { return foliosRelacionados; }
    public void setFoliosRelacionados(ObservableList<VisorTxTFoliosRelacionados> foliosRelacionados) { this.foliosRelacionados.set(foliosRelacionados); }
    public ObservableList<VisorTxtConceptos> getTablaConceptos() { return tablaConceptos.get(); }
    public ObjectProperty<ObservableList<VisorTxtConceptos>> tablaConceptosProperty() { return tablaConceptos; }
    public void setTablaConceptos(ObservableList<VisorTxtConceptos> tablaConceptos) { this.tablaConceptos.set(tablaConceptos); }
    public String getErrores() { return errores.get(); }
    public StringProperty erroresProperty() { return errores; }
    /**
     * Setting null clears the error text, since the property accepts any String.
     */
    public void setErrores(String errores) { this.errores.set(errores); }
}
