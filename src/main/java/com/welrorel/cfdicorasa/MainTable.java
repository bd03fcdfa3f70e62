/*
 * One row of the results table, describing how one TXT document was handled. It has text columns
 * for company, branch, folio, the XML and PDF file names, the email recipients and the message,
 * plus the full `Respuesta` object. `FacturaPAC.procesar` builds one row at the end of each run,
 * and each value is a JavaFX property so table columns can bind to it.
 */
package com.welrorel.cfdicorasa;

import com.welrorel.cfdicore.objects.Respuesta;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MainTable {
    /**
     * `FacturaPAC` fills this with the company's RFC, not its name.
     */
    private StringProperty empresa = new SimpleStringProperty();
    
    private StringProperty sucursal = new SimpleStringProperty();
    
    /**
     * Holds series and folio joined with no separator, for example "A" and "123" become "A123".
     */
    private StringProperty folio = new SimpleStringProperty();
    
    /**
     * Holds just the file name, not the path; it stays null when no XML file was produced.
     */
    private StringProperty xml = new SimpleStringProperty();
    
    /**
     * Holds the name of the original PDF only. It stays null when that PDF was not made, even if a
     * copy or email PDF was.
     */
    private StringProperty pdf = new SimpleStringProperty();
    
    /**
     * Holds whatever `configurandoCorreos` returned, which may be null.
     */
    private StringProperty email = new SimpleStringProperty();
    
    private StringProperty mensaje = new SimpleStringProperty();
    
    /**
     * Carries the whole response, including the detailed log; `mensaje` repeats only its general
     * message.
     */
    private ObjectProperty<Respuesta> respuesta = new SimpleObjectProperty<>();

    /**
     * Every property starts with a null value until its setter is called.
     */
    public MainTable() {
    }

    public String getEmpresa() {
        return empresa.get();
    }

    public StringProperty empresaProperty() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa.set(empresa);
    }

    public String getSucursal() {
        return sucursal.get();
    }

    public StringProperty sucursalProperty() {
        return sucursal;
    }

    public void setSucursal(String sucursal) {
        this.sucursal.set(sucursal);
    }

    public String getFolio() {
        return folio.get();
    }

    public StringProperty folioProperty() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio.set(folio);
    }

    public String getXml() {
        return xml.get();
    }

    public StringProperty xmlProperty() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml.set(xml);
    }

    public String getPdf() {
        return pdf.get();
    }

    public StringProperty pdfProperty() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf.set(pdf);
    }

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public String getMensaje() {
        return mensaje.get();
    }

    public StringProperty mensajeProperty() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje.set(mensaje);
    }

    public Respuesta getRespuesta() {
        return respuesta.get();
    }

    public ObjectProperty<Respuesta> respuestaProperty() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta.set(respuesta);
    }
}
