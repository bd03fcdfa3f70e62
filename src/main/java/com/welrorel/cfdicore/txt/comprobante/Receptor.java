/*
 * Plain holder for the receiver of a comprobante, filled and read through getters and setters with
 * no validation and no derived values. The fiscal fields (rfc, nombre, codigoPostal,
 * regimenFiscal, usoCfdi) sit beside contact and address fields. Every field starts null, and each
 * setter stores its argument as given, so null or blank values pass through unchanged.
 */
package com.welrorel.cfdicore.txt.comprobante;

import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;

/**
 * Receptor del comprobante junto con los datos locales del cliente (clave, contacto, domicilio).
 */
public class Receptor {

    /**
     * Local customer key; no check here ties it to rfc.
     */
    private String claveCliente;
    /**
     * Taken with no format or length check, like codigoPostal.
     */
    private String rfc;
    private String nombre;
    private String codigoPostal;
    /**
     * regimenFiscal and usoCfdi are catalog-typed values, unlike the plain String fields around
     * them.
     */
    private c_RegimenFiscal regimenFiscal;
    private c_UsoCFDI usoCfdi;
    private String contacto;
    private String telefono;
    private String email;
    /**
     * The address is split over three free-text lines, and no meaning is fixed here for any single
     * line; any of them may stay null.
     */
    private String domicilio1;
    private String domicilio2;
    private String domicilio3;

    public String getClaveCliente() {
        return claveCliente;
    }

    public void setClaveCliente(String claveCliente) {
        this.claveCliente = claveCliente;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public c_RegimenFiscal getRegimenFiscal() {
        return regimenFiscal;
    }

    public void setRegimenFiscal(c_RegimenFiscal regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    public c_UsoCFDI getUsoCfdi() {
        return usoCfdi;
    }

    public void setUsoCfdi(c_UsoCFDI usoCfdi) {
        this.usoCfdi = usoCfdi;
    }

    public String getContacto() {
        return contacto;
    }

    public void setContacto(String contacto) {
        this.contacto = contacto;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDomicilio1() {
        return domicilio1;
    }

    public void setDomicilio1(String domicilio1) {
        this.domicilio1 = domicilio1;
    }

    public String getDomicilio2() {
        return domicilio2;
    }

    public void setDomicilio2(String domicilio2) {
        this.domicilio2 = domicilio2;
    }

    public String getDomicilio3() {
        return domicilio3;
    }

    public void setDomicilio3(String domicilio3) {
        this.domicilio3 = domicilio3;
    }
}
