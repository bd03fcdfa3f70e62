/*
 * Mutable holder for one concept line: catalog keys, description, quantities and amounts, plus its
 * taxes. ValidadorTxt checks that importe equals cantidad × valorUnitario within 0.01, that
 * cantidad is positive, and that object-of-tax 02 comes with taxes. corregir adjusts the taxes of
 * this concept in place. The tax list is never null: it starts empty and its setter swaps null for
 * a new empty list.
 */
package com.welrorel.cfdicore.txt.comprobante.Concepto;

import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Un concepto del comprobante con sus impuestos.
 */
public class DetalleConcepto {

    private String claveArticulo;
    private c_ClaveProdServ claveProdServ;
    private c_ClaveUnidad claveUnidad;
    private String unidad;
    private String descripcion;
    /**
     * Must be greater than zero; it is multiplied by valorUnitario in the amount check.
     */
    private BigDecimal cantidad;
    private BigDecimal valorUnitario;
    /**
     * Added into the sum that must match the comprobante subtotal.
     */
    private BigDecimal importe;
    private BigDecimal descuento;
    /**
     * Key 02 means the concept must carry at least one tax.
     */
    private c_ObjetoImp objetoImp;
    /**
     * The live list returned by the getter; corregir and the add method change it in place.
     */
    private List<ImpuestosConcepto> impuestosConcepto = new ArrayList<>();

    public String getClaveArticulo() {
        return claveArticulo;
    }

    public void setClaveArticulo(String claveArticulo) {
        this.claveArticulo = claveArticulo;
    }

    public c_ClaveProdServ getClaveProdServ() {
        return claveProdServ;
    }

    public void setClaveProdServ(c_ClaveProdServ claveProdServ) {
        this.claveProdServ = claveProdServ;
    }

    public c_ClaveUnidad getClaveUnidad() {
        return claveUnidad;
    }

    public void setClaveUnidad(c_ClaveUnidad claveUnidad) {
        this.claveUnidad = claveUnidad;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }

    public BigDecimal getDescuento() {
        return descuento;
    }

    public void setDescuento(BigDecimal descuento) {
        this.descuento = descuento;
    }

    public c_ObjetoImp getObjetoImp() {
        return objetoImp;
    }

    public void setObjetoImp(c_ObjetoImp objetoImp) {
        this.objetoImp = objetoImp;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<ImpuestosConcepto> getImpuestosConcepto() {
        return impuestosConcepto;
    }

    public void setImpuestosConcepto(List<ImpuestosConcepto> impuestosConcepto) {
        // A null argument becomes an empty list, so code can loop over the taxes without a null
        // check.
        this.impuestosConcepto = impuestosConcepto == null ? new ArrayList<>() : impuestosConcepto;
    }

    public void addImpuestosConcepto(ImpuestosConcepto e) {
        impuestosConcepto.add(e);
    }
}
