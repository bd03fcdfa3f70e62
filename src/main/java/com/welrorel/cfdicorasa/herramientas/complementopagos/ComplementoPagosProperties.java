/*
 * Holds the state of a payment-complement form as JavaFX observable properties that controls can
 * bind to: the company configuration, a series/folio string, a date with separate hour, minute and
 * second values, the chosen client, a list of payment rows, a button label and two disable flags.
 * Each value is exposed as a getter, a setter and a property accessor over one private property
 * field. The constructor adds the only behaviour: a listener on the row list keeps disableCliente
 * true while the list holds rows and false once it is empty.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoProperties;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;

import java.time.LocalDate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Setters store what they are given without checks, so every object-valued property can hold null.
 */
public class ComplementoPagosProperties {

    /************************************************************************************************************
     * Variables
     ************************************************************************************************************/
    private ObjectProperty<ConfiguracionEmpresaCFDi> configuracionEmpresa = new SimpleObjectProperty<>();
    /**
     * No initial value, so getSerieFolio returns null until something sets it.
     */
    private StringProperty serieFolio = new SimpleStringProperty();
    /**
     * Holds only the calendar day; the time of day is kept apart in hora, minuto and segundo.
     */
    private ObjectProperty<LocalDate> fechaComp = new SimpleObjectProperty<>();
    /**
     * Kept as a boxed Integer, so the value can be null, and no range is checked here; 25 would be
     * stored as is.
     */
    private ObjectProperty<Integer> hora = new SimpleObjectProperty<>();
    private ObjectProperty<Integer> minuto = new SimpleObjectProperty<>();
    private ObjectProperty<Integer> segundo = new SimpleObjectProperty<>();
    private ObjectProperty<Clientes> cliente = new SimpleObjectProperty<>();
    /**
     * Starts false, which matches the empty row list at construction; after that the constructor's
     * listener rewrites it on every list change.
     */
    private BooleanProperty disableCliente = new SimpleBooleanProperty();
    /**
     * The property starts out holding a new empty observable list, so getRegistros returns a list
     * rather than null until setRegistros stores something else.
     */
    private ObjectProperty<ObservableList<ComplementoPagosPagoProperties>> registros = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    /**
     * Default label, in place until setTextButton stores another text.
     */
    private StringProperty textButton = new SimpleStringProperty("Generar Complemento de Pago");
    /**
     * Starts false; nothing in this class changes it apart from its setter, and it is independent
     * of disableCliente.
     */
    private BooleanProperty disableTask = new SimpleBooleanProperty();

    /************************************************************************************************************
     * Constructor
     ************************************************************************************************************/
    public ComplementoPagosProperties() {
        // The listener is attached to the list object itself, not to the property, and checks the
        // list after each change batch: adding the first row sets the flag to true, removing the
        // last row (one row to zero) sets it back to false, and a replace or reorder that leaves
        // rows in place keeps it true.
        this.registros.getValue().addListener((ListChangeListener<ComplementoPagosPagoProperties>) c -> disableCliente.setValue(!c.getList().isEmpty()));
    }

    /************************************************************************************************************
     * Property: ConfiguracionEmpresa
     ************************************************************************************************************/
    public ConfiguracionEmpresaCFDi getConfiguracionEmpresa() {
        // Returns null until a configuration has been set.
        return this.configuracionEmpresa.get();
    }

    public ObjectProperty<ConfiguracionEmpresaCFDi> configuracionEmpresaProperty() {
        return this.configuracionEmpresa;
    }

    public void setConfiguracionEmpresa(ConfiguracionEmpresaCFDi configuracionEmpresa) {
        this.configuracionEmpresa.set(configuracionEmpresa);
    }

    /************************************************************************************************************
     * Property: Serie - Folio
     ************************************************************************************************************/
    public String getSerieFolio() {
        return this.serieFolio.get();
    }

    public StringProperty serieFolioProperty() {
        return this.serieFolio;
    }

    public void setSerieFolio(String serieFolio) {
        this.serieFolio.set(serieFolio);
    }

    /************************************************************************************************************
     * Property: FechaComp
     ************************************************************************************************************/
    public LocalDate getFechaComp() {
        return this.fechaComp.get();
    }

    public ObjectProperty<LocalDate> fechaCompProperty() {
        return this.fechaComp;
    }

    public void setFechaComp(LocalDate fechaComp) {
        this.fechaComp.set(fechaComp);
    }

    /************************************************************************************************************
     * Property: Hora
     ************************************************************************************************************/
    public Integer getHora() {
        return this.hora.get();
    }

    public ObjectProperty<Integer> horaProperty() {
        return this.hora;
    }

    public void setHora(Integer hora) {
        this.hora.set(hora);
    }

    /************************************************************************************************************
     * Property: Minuto
     ************************************************************************************************************/
    public Integer getMinuto() {
        return this.minuto.get();
    }

    public ObjectProperty<Integer> minutoProperty() {
        return this.minuto;
    }

    public void setMinuto(Integer minuto) {
        this.minuto.set(minuto);
    }

    /************************************************************************************************************
     * Property: Segundo
     ************************************************************************************************************/
    public Integer getSegundo() {
        return this.segundo.get();
    }

    public ObjectProperty<Integer> segundoProperty() {
        return this.segundo;
    }

    public void setSegundo(Integer segundo) {
        this.segundo.set(segundo);
    }

    /************************************************************************************************************
     * Property: Cliente
     ************************************************************************************************************/
    public Clientes getCliente() {
        // Returns null until a client has been stored.
        return this.cliente.get();
    }

    public ObjectProperty<Clientes> clienteProperty() {
        return this.cliente;
    }

    public void setCliente(Clientes cliente) {
        this.cliente.set(cliente);
    }

    /************************************************************************************************************
     * Property: DisableCliente
     ************************************************************************************************************/
    public boolean isDisableCliente() {
        return this.disableCliente.get();
    }

    public BooleanProperty disableClienteProperty() {
        return this.disableCliente;
    }

    /**
     * A value set here lasts only until the next change to the list that holds the constructor's
     * listener, which then overwrites it from that list's emptiness.
     */
    public void setDisableCliente(boolean disableCliente) {
        this.disableCliente.set(disableCliente);
    }

    /************************************************************************************************************
     * Property: Registros
     ************************************************************************************************************/
    public ObservableList<ComplementoPagosPagoProperties> getRegistros() {
        // Returns the live list held by the property, so rows added or removed through it reach
        // its listeners, including the one that updates disableCliente.
        return this.registros.get();
    }

    public ObjectProperty<ObservableList<ComplementoPagosPagoProperties>> registrosProperty() {
        return this.registros;
    }

    public void setRegistros(ObservableList<ComplementoPagosPagoProperties> registros) {
        // Replaces the list held by the property; the constructor's listener stays on the list it
        // was added to, so changes to a list stored here do not update disableCliente.
        this.registros.set(registros);
    }

    /************************************************************************************************************
     * Property: TextButton
     ************************************************************************************************************/
    public String getTextButton() {
        return this.textButton.get();
    }

    public StringProperty textButtonProperty() {
        return this.textButton;
    }

    public void setTextButton(String textButton) {
        // Controls bound to textButtonProperty show the new label as soon as it is set.
        this.textButton.set(textButton);
    }

    /************************************************************************************************************
     * Property: DisableTask
     ************************************************************************************************************/
    public boolean isDisableTask() {
        return this.disableTask.get();
    }

    public BooleanProperty disableTaskProperty() {
        return this.disableTask;
    }

    public void setDisableTask(boolean disableTask) {
        // Sets the flag directly; bound controls see the new value right away, and no other
        // property is touched.
        this.disableTask.set(disableTask);
    }

}
