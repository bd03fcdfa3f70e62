/*
 * Holds the main window's observable state as JavaFX properties, so that controls can bind to it
 * and other classes can change it through plain getters and setters. It covers the plugin
 * visibility and disable flags for the play and stop buttons and the company and branch selectors,
 * the company and branch lists to choose from, two status texts, and the list of result rows.
 * SysTray writes the information text through `stringInformationProperty()` on the JavaFX
 * application thread. `setStringRestantes` is the only setter that changes its input before
 * storing it.
 */
package com.welrorel.cfdicorasa;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CfdiCorasaProperties {

    /**
     * Starts hidden; only `setVisiblePlugins` or a binding changes it.
     */
    private BooleanProperty visiblePlugins = new SimpleBooleanProperty(false);

    private BooleanProperty disablePlayBtn = new SimpleBooleanProperty();

    /**
     * Starts true while `disablePlayBtn` starts false, so at first only the play button can be
     * used.
     */
    private BooleanProperty disableStopBtn = new SimpleBooleanProperty(true);

    private BooleanProperty disableEmpresas = new SimpleBooleanProperty();

    /**
     * Starts as an empty observable list, not null, so `getEmpresas()` gives a usable list until
     * `setEmpresas` replaces it.
     */
    private ObjectProperty<ObservableList<ConfiguracionEmpresaCFDi>> empresas = new SimpleObjectProperty<>(FXCollections
            .<ConfiguracionEmpresaCFDi>observableArrayList());

    /**
     * Public and never assigned in this class, so it stays null until outside code sets it.
     */
    public ReadOnlyObjectProperty<ConfiguracionEmpresaCFDi> selectedEmpresa;

    private BooleanProperty disableSucursales = new SimpleBooleanProperty();

    private ObjectProperty<ObservableList<ConfiguracionSucursalCFDi>> sucursales = new SimpleObjectProperty<>(FXCollections
            .<ConfiguracionSucursalCFDi>observableArrayList());

    /**
     * Like `selectedEmpresa`, it is public and remains null until assigned from outside.
     */
    public ReadOnlyObjectProperty<ConfiguracionSucursalCFDi> selectedSucursal;

    /**
     * Holds only the text that `setStringRestantes` produced, never the raw input.
     */
    private StringProperty stringRestantes = new SimpleStringProperty();

    private StringProperty stringInformation = new SimpleStringProperty();

    /**
     * Rows for the results table; each row is one `MainTable` such as `FacturaPAC.procesar`
     * returns.
     */
    private ObjectProperty<ObservableList<MainTable>> registros = new SimpleObjectProperty<>(FXCollections
            .<MainTable>observableArrayList());

    public boolean isVisiblePlugins() {
        return visiblePlugins.get();
    }

    public BooleanProperty visiblePluginsProperty() {
        return visiblePlugins;
    }

    public void setVisiblePlugins(boolean visiblePlugins) {
        this.visiblePlugins.set(visiblePlugins);
    }

    public boolean isDisablePlayBtn() {
        return disablePlayBtn.get();
    }

    public BooleanProperty disablePlayBtnProperty() {
        return disablePlayBtn;
    }

    public void setDisablePlayBtn(boolean disablePlayBtn) {
        this.disablePlayBtn.set(disablePlayBtn);
    }

    public boolean isDisableStopBtn() {
        return disableStopBtn.get();
    }

    public BooleanProperty disableStopBtnProperty() {
        return disableStopBtn;
    }

    public void setDisableStopBtn(boolean disableStopBtn) {
        this.disableStopBtn.set(disableStopBtn);
    }

    public boolean isDisableEmpresas() {
        return disableEmpresas.get();
    }

    public BooleanProperty disableEmpresasProperty() {
        return disableEmpresas;
    }

    public void setDisableEmpresas(boolean disableEmpresas) {
        this.disableEmpresas.set(disableEmpresas);
    }

    public ObservableList<ConfiguracionEmpresaCFDi> getEmpresas() {
        return empresas.get();
    }

    public ObjectProperty<ObservableList<ConfiguracionEmpresaCFDi>> empresasProperty() {
        return empresas;
    }

    public void setEmpresas(ObservableList<ConfiguracionEmpresaCFDi> empresas) {
        this.empresas.set(empresas);
    }

    public boolean isDisableSucursales() {
        return disableSucursales.get();
    }

    public BooleanProperty disableSucursalesProperty() {
        return disableSucursales;
    }

    public void setDisableSucursales(boolean disableSucursales) {
        this.disableSucursales.set(disableSucursales);
    }

    public ObservableList<ConfiguracionSucursalCFDi> getSucursales() {
        return sucursales.get();
    }

    public ObjectProperty<ObservableList<ConfiguracionSucursalCFDi>> sucursalesProperty() {
        return sucursales;
    }

    public void setSucursales(ObservableList<ConfiguracionSucursalCFDi> sucursales) {
        this.sucursales.set(sucursales);
    }

    public String getStringRestantes() {
        return stringRestantes.get();
    }

    public StringProperty stringRestantesProperty() {
        return stringRestantes;
    }

    /**
     * Input that `Util.isNumero` rejects is stored as "NaN". Numeric input is formatted by
     * `Util.tryCurrency`, the "$" is removed, and only the text before the first dot is kept. For
     * example, if `tryCurrency` gives "$1,234.00", the stored text is "1,234".
     */
    public void setStringRestantes(String stringRestantes) {
        if (Util.isNumero(stringRestantes)) {
            // The split takes a regex, so the dot has to be escaped. Index 0 is the integer part,
            // or the whole string when there is no dot.
            String aux = Util.tryCurrency(String.valueOf(stringRestantes)).replace("$", "").split("\\.")[0];
            this.stringRestantes.set(aux);
        } else {
            this.stringRestantes.setValue("NaN");
        }
    }

    public String getStringInformation() {
        return stringInformation.get();
    }

    public StringProperty stringInformationProperty() {
        return stringInformation;
    }

    public void setStringInformation(String stringInformation) {
        this.stringInformation.set(stringInformation);
    }

    public ObservableList<MainTable> getRegistros() {
        return registros.get();
    }

    public ObjectProperty<ObservableList<MainTable>> registrosProperty() {
        return registros;
    }

    public void setRegistros(ObservableList<MainTable> registros) {
        this.registros.set(registros);
    }
}
