/*
 * Flattens FacturacionGobiernoProperties into plain strings plus a list of TablaImpuestosJson rows
 * through update. Catalog selections are reduced to their code strings, text fields are copied as
 * they are, and each tax row is converted by its own update method. The remaining members are
 * plain getters and setters over those fields.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno.json;

import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.FacturacionGobiernoProperties;
import com.welrorel.cfdicorasa.herramientas.facturaciongobierno.TablaImpuestosJson;

import java.util.List;
import java.util.stream.Collectors;

public class FacturacionGobiernoJson {

    private String condicionesPago;

    /**
     * Holds the payment form's catalog code, not the catalog object.
     */
    private String formaPago;

    private String moneda;

    private String metodoPago;

    /**
     * The receiver fields from here to the email are copied straight from the form text.
     */
    private String stringRfc;

    private String stringNombre;

    private String stringDir1;
    
    private String stringDir2;
    
    private String stringDir3;
    
    private String stringEmail;

    private String usoCfdi;

    private String claveProducto;

    private String claveUnidad;

    /**
     * Amounts stay strings here, in whatever format the form held them.
     */
    private String subtotal;

    private String descuento;

    private String stringDescripcion;
    
    private String stringTotal;

    /**
     * Holds one converted row per tax entry in the form, in the same order.
     */
    private List<TablaImpuestosJson> registros;

    /**
     * Copies every field from the form model. Catalog-backed fields are written only when a
     * selection exists, so a null selection leaves the previous code in place instead of clearing
     * it. Plain text fields are always overwritten, nulls included. For example, if update is
     * called twice on one object and the currency combo is cleared in between, moneda keeps the
     * first code.
     */
    public void update(FacturacionGobiernoProperties properties) {
        condicionesPago = properties.getStringCondicionesPago();
        if (properties.getFormaPago() != null) {
            // getC_FormaPago supplies the code string that is stored; with no selection, formaPago
            // keeps its earlier value, which is null on a new object.
            formaPago = properties.getFormaPago().getC_FormaPago();
        }
        if (properties.getMoneda() != null) {
            moneda = properties.getMoneda().getC_Moneda();
        }
        if (properties.getMetodoPago() != null) {
            metodoPago = properties.getMetodoPago().getC_MetodoPago();
        }
        stringRfc = properties.getStringRfc();
        stringNombre = properties.getStringNombre();
        stringDir1 = properties.getStringDir1();
        stringDir2 = properties.getStringDir2();
        stringDir3 = properties.getStringDir3();
        stringEmail = properties.getStringEmail();
        if (properties.getUsoCfdi() != null) {
            usoCfdi = properties.getUsoCfdi().getC_UsoCFDI();
        }
        if (properties.getClaveProducto() != null) {
            claveProducto = properties.getClaveProducto().getC_ClaveProdServ();
        }
        if (properties.getClaveUnidad() != null) {
            claveUnidad = properties.getClaveUnidad().getC_ClaveUnidad();
        }
        subtotal = properties.getStringSubtotal();
        descuento = properties.getStringDescuento();
        stringDescripcion = properties.getStringDescripcion();
        stringTotal = properties.getStringTotal();
        
        // A null list leaves the earlier registros untouched, while an empty list produces a new
        // empty list.
        if (properties.getRegistros() != null) {
            // Builds a new list holding one freshly created TablaImpuestosJson per row, each
            // filled by that row's update; the stream keeps the source order.
            registros = properties.getRegistros()
                    .stream()
                    .map(reg -> {
                        TablaImpuestosJson t = new TablaImpuestosJson();
                        t.update(reg);
                        return t;
                    })
                    .collect(Collectors.toList());
        }
    }
    
    public String getCondicionesPago() {
        return condicionesPago;
    }

    public void setCondicionesPago(String condicionesPago) {
        this.condicionesPago = condicionesPago;
    }

    public String getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(String metodoPago) {
        this.metodoPago = metodoPago;
    }

    public String getStringRfc() {
        return stringRfc;
    }

    public void setStringRfc(String stringRfc) {
        this.stringRfc = stringRfc;
    }

    public String getStringNombre() {
        return stringNombre;
    }

    public void setStringNombre(String stringNombre) {
        this.stringNombre = stringNombre;
    }

    public String getStringDir1() {
        return stringDir1;
    }

    public void setStringDir1(String stringDir1) {
        this.stringDir1 = stringDir1;
    }

    public String getStringDir2() {
        return stringDir2;
    }

    public void setStringDir2(String stringDir2) {
        this.stringDir2 = stringDir2;
    }

    public String getStringDir3() {
        return stringDir3;
    }

    public void setStringDir3(String stringDir3) {
        this.stringDir3 = stringDir3;
    }

    public String getStringEmail() {
        return stringEmail;
    }

    public void setStringEmail(String stringEmail) {
        this.stringEmail = stringEmail;
    }

    public String getUsoCfdi() {
        return usoCfdi;
    }

    public void setUsoCfdi(String usoCfdi) {
        this.usoCfdi = usoCfdi;
    }

    public String getClaveProducto() {
        return claveProducto;
    }

    public void setClaveProducto(String claveProducto) {
        this.claveProducto = claveProducto;
    }

    public String getClaveUnidad() {
        return claveUnidad;
    }

    public void setClaveUnidad(String claveUnidad) {
        this.claveUnidad = claveUnidad;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getDescuento() {
        return descuento;
    }

    public void setDescuento(String descuento) {
        this.descuento = descuento;
    }

    public String getStringDescripcion() {
        return stringDescripcion;
    }

    public void setStringDescripcion(String stringDescripcion) {
        this.stringDescripcion = stringDescripcion;
    }

    public String getStringTotal() {
        return stringTotal;
    }

    public void setStringTotal(String stringTotal) {
        this.stringTotal = stringTotal;
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public List<TablaImpuestosJson> getRegistros() {
        return registros;
    }

    /**
     * Replaces the list by reference; a later update with non-null rows swaps in a new list.
     */
    public void setRegistros(List<TablaImpuestosJson> registros) {
        this.registros = registros;
    }
}
