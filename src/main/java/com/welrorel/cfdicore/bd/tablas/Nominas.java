/*
 * Holds one payroll-complement row as a mutable bean that points to its document through
 * Id_Documento, carries a UUID, and stores the pay period, payment date and three totals. No
 * method computes or checks anything, and equals and hashCode are not overridden, so equality is
 * object identity.
 */
package com.welrorel.cfdicore.bd.tablas;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Fila de la tabla Nominas: Un complemento de nómina de un documento.
 */
public class Nominas {

    private int Id_Nomina;
    /**
     * Several Nominas rows may hold the same Id_Documento; nothing here limits a document to one.
     */
    private int Id_Documento;
    private String UUID;
    private String TipoNomina;
    /**
     * Period bounds and payment date are LocalDate, day only; their order is not checked here.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;
    private LocalDate FechaPago;
    /**
     * The three totals are set independently and stay null until set; none is summed from detail
     * lines in this class.
     */
    private BigDecimal TotalPercepciones;
    private BigDecimal TotalDeducciones;
    private BigDecimal TotalOtrosPagos;

    public int getId_Nomina() {
        return Id_Nomina;
    }

    public void setId_Nomina(int Id_Nomina) {
        this.Id_Nomina = Id_Nomina;
    }

    public int getId_Documento() {
        return Id_Documento;
    }

    public void setId_Documento(int Id_Documento) {
        this.Id_Documento = Id_Documento;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getTipoNomina() {
        return TipoNomina;
    }

    public void setTipoNomina(String TipoNomina) {
        this.TipoNomina = TipoNomina;
    }

    public LocalDate getFechaInicial() {
        return FechaInicial;
    }

    public void setFechaInicial(LocalDate FechaInicial) {
        this.FechaInicial = FechaInicial;
    }

    public LocalDate getFechaFinal() {
        return FechaFinal;
    }

    public void setFechaFinal(LocalDate FechaFinal) {
        this.FechaFinal = FechaFinal;
    }

    public LocalDate getFechaPago() {
        return FechaPago;
    }

    public void setFechaPago(LocalDate FechaPago) {
        this.FechaPago = FechaPago;
    }

    public BigDecimal getTotalPercepciones() {
        return TotalPercepciones;
    }

    public void setTotalPercepciones(BigDecimal TotalPercepciones) {
        this.TotalPercepciones = TotalPercepciones;
    }

    public BigDecimal getTotalDeducciones() {
        return TotalDeducciones;
    }

    public void setTotalDeducciones(BigDecimal TotalDeducciones) {
        this.TotalDeducciones = TotalDeducciones;
    }

    public BigDecimal getTotalOtrosPagos() {
        return TotalOtrosPagos;
    }

    public void setTotalOtrosPagos(BigDecimal TotalOtrosPagos) {
        this.TotalOtrosPagos = TotalOtrosPagos;
    }
}
