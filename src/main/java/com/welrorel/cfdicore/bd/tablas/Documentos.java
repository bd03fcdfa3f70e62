/*
 * Maps one issued-document row as a mutable bean: identity by Id_Documento in equals and hashCode,
 * a display line from series, folio, UUID and total in toString, and otherwise plain fields set
 * after construction. Ids and numbers start at 0, Estatus at false and every object field at null,
 * so a row built here reads as cancelled with no amounts until its setters run.
 */
package com.welrorel.cfdicore.bd.tablas;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Fila de la tabla Documentos: Documento emitido y timbrado: empresa, sucursal, cliente, estatus (true activo, false cancelado), serie/folio del CFDI y locales, importes y UUID.
 */
public class Documentos {

    private int Id_Documento;
    private int Id_Empresa;
    private int Id_Sucursal;
    private int Id_Cliente;
    /**
     * Primitive boolean, so there is no unknown state; isEstatus follows the JavaBeans naming for
     * boolean properties.
     */
    private boolean Estatus;
    /**
     * Both timestamps are LocalDateTime without zone or offset, so the time zone they refer to is
     * whatever the code filling them assumes.
     */
    private LocalDateTime FechaEmision;
    private LocalDateTime FechaTimbrado;
    private String Serie;
    /**
     * Folio is a long and is joined to the series with no separator in toString, so series "A" and
     * folio 15 show as "A15".
     */
    private long Folio;
    /**
     * SerieL and FolioL are a second series and folio pair kept apart from Serie and Folio;
     * toString ignores them.
     */
    private String SerieL;
    private long FolioL;
    private String MetodoPago;
    private String TipoComprobante;
    private String FormaPago;
    private String Moneda;
    /**
     * Amounts are BigDecimal references handed in and out as they are; since BigDecimal is
     * immutable, sharing one between rows cannot change either row.
     */
    private BigDecimal TipoCambios;
    private String UUID;
    private BigDecimal TotalRetenidos;
    private BigDecimal TotalTrasladados;
    private BigDecimal Subtotal;
    private BigDecimal Descuento;
    private BigDecimal Total;
    private String PAC;

    public int getId_Documento() {
        return Id_Documento;
    }

    public void setId_Documento(int Id_Documento) {
        this.Id_Documento = Id_Documento;
    }

    public int getId_Empresa() {
        return Id_Empresa;
    }

    public void setId_Empresa(int Id_Empresa) {
        this.Id_Empresa = Id_Empresa;
    }

    public int getId_Sucursal() {
        return Id_Sucursal;
    }

    public void setId_Sucursal(int Id_Sucursal) {
        this.Id_Sucursal = Id_Sucursal;
    }

    public int getId_Cliente() {
        return Id_Cliente;
    }

    public void setId_Cliente(int Id_Cliente) {
        this.Id_Cliente = Id_Cliente;
    }

    public boolean isEstatus() {
        return Estatus;
    }

    public void setEstatus(boolean Estatus) {
        this.Estatus = Estatus;
    }

    public LocalDateTime getFechaEmision() {
        return FechaEmision;
    }

    public void setFechaEmision(LocalDateTime FechaEmision) {
        this.FechaEmision = FechaEmision;
    }

    public LocalDateTime getFechaTimbrado() {
        return FechaTimbrado;
    }

    public void setFechaTimbrado(LocalDateTime FechaTimbrado) {
        this.FechaTimbrado = FechaTimbrado;
    }

    public String getSerie() {
        return Serie;
    }

    public void setSerie(String Serie) {
        this.Serie = Serie;
    }

    public long getFolio() {
        return Folio;
    }

    public void setFolio(long Folio) {
        this.Folio = Folio;
    }

    public String getSerieL() {
        return SerieL;
    }

    public void setSerieL(String SerieL) {
        this.SerieL = SerieL;
    }

    public long getFolioL() {
        return FolioL;
    }

    public void setFolioL(long FolioL) {
        this.FolioL = FolioL;
    }

    public String getMetodoPago() {
        return MetodoPago;
    }

    public void setMetodoPago(String MetodoPago) {
        this.MetodoPago = MetodoPago;
    }

    public String getTipoComprobante() {
        return TipoComprobante;
    }

    public void setTipoComprobante(String TipoComprobante) {
        this.TipoComprobante = TipoComprobante;
    }

    public String getFormaPago() {
        return FormaPago;
    }

    public void setFormaPago(String FormaPago) {
        this.FormaPago = FormaPago;
    }

    public String getMoneda() {
        return Moneda;
    }

    public void setMoneda(String Moneda) {
        this.Moneda = Moneda;
    }

    public BigDecimal getTipoCambios() {
        return TipoCambios;
    }

    public void setTipoCambios(BigDecimal TipoCambios) {
        this.TipoCambios = TipoCambios;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public BigDecimal getTotalRetenidos() {
        return TotalRetenidos;
    }

    public void setTotalRetenidos(BigDecimal TotalRetenidos) {
        this.TotalRetenidos = TotalRetenidos;
    }

    public BigDecimal getTotalTrasladados() {
        return TotalTrasladados;
    }

    public void setTotalTrasladados(BigDecimal TotalTrasladados) {
        this.TotalTrasladados = TotalTrasladados;
    }

    public BigDecimal getSubtotal() {
        return Subtotal;
    }

    public void setSubtotal(BigDecimal Subtotal) {
        this.Subtotal = Subtotal;
    }

    public BigDecimal getDescuento() {
        return Descuento;
    }

    public void setDescuento(BigDecimal Descuento) {
        this.Descuento = Descuento;
    }

    public BigDecimal getTotal() {
        return Total;
    }

    public void setTotal(BigDecimal Total) {
        this.Total = Total;
    }

    public String getPAC() {
        return PAC;
    }

    public void setPAC(String PAC) {
        this.PAC = PAC;
    }

    @Override
    public String toString() {
        // Only Serie gets a null guard: with Serie null, Folio 15, UUID null and Total 116.00 the
        // result is "15 | null | 116.00".
        return (Serie == null ? "" : Serie) + Folio + " | " + UUID + " | " + Total;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so a reloaded copy of the same row equals the original even when its
        // status or totals differ.
        return o instanceof Documentos && ((Documentos) o).Id_Documento == Id_Documento;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals; changing Id_Documento while the object sits in a hash-based
        // collection makes it unreachable there.
        return Integer.hashCode(Id_Documento);
    }
}
