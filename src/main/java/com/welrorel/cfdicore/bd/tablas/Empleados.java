/*
 * Carries one employee row as a mutable bean with no behaviour beyond getters and setters: it
 * overrides neither equals, hashCode nor toString, so two objects for the same Id_Empleado are
 * distinct in sets and maps and print as the class name with a hash. Ids start at 0, Sindicalizado
 * at false and every reference field at null until set.
 */
package com.welrorel.cfdicore.bd.tablas;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Fila de la tabla Empleados: Datos de empleado de un cliente que recibe recibos de nómina.
 */
public class Empleados {

    private int Id_Empleado;
    /**
     * Id of the owning client row; the link is by number only, with no reference to a Clientes
     * object.
     */
    private int Id_Cliente;
    private String Nombre;
    private String Rfc;
    /**
     * NumeroEmpleado, NumeroSeguroSocial and CURP are Strings, so leading zeros are kept and no
     * format is checked.
     */
    private String NumeroEmpleado;
    private String NumeroSeguroSocial;
    private String CURP;
    private String Estado;
    /**
     * LocalDate carries the day only, with no time or zone.
     */
    private LocalDate FechaInicioLaboral;
    /**
     * Both pay amounts are BigDecimal, keeping exact decimal values; they are independent fields
     * and neither is derived from the other here.
     */
    private BigDecimal SalarioDiario;
    private BigDecimal SueldoIntegrado;
    /**
     * Periodicidad and the three Tipo fields are free Strings; no catalog lookup or validation
     * happens in this class.
     */
    private String Periodicidad;
    private String TipoRegimen;
    private String TipoContrato;
    private String TipoJornada;
    /**
     * Primitive, so an employee whose value was never set reads as false rather than unknown.
     */
    private boolean Sindicalizado;
    private String Puesto;
    private String Departamento;
    private String Banco;
    /**
     * Kept as text, which preserves any leading zeros an account number has.
     */
    private String CuentaBancaria;

    public int getId_Empleado() {
        return Id_Empleado;
    }

    public void setId_Empleado(int Id_Empleado) {
        this.Id_Empleado = Id_Empleado;
    }

    public int getId_Cliente() {
        return Id_Cliente;
    }

    public void setId_Cliente(int Id_Cliente) {
        this.Id_Cliente = Id_Cliente;
    }

    public String getNombre() {
        return Nombre;
    }

    public void setNombre(String Nombre) {
        this.Nombre = Nombre;
    }

    public String getRfc() {
        return Rfc;
    }

    public void setRfc(String Rfc) {
        this.Rfc = Rfc;
    }

    public String getNumeroEmpleado() {
        return NumeroEmpleado;
    }

    public void setNumeroEmpleado(String NumeroEmpleado) {
        this.NumeroEmpleado = NumeroEmpleado;
    }

    public String getNumeroSeguroSocial() {
        return NumeroSeguroSocial;
    }

    public void setNumeroSeguroSocial(String NumeroSeguroSocial) {
        this.NumeroSeguroSocial = NumeroSeguroSocial;
    }

    public String getCURP() {
        return CURP;
    }

    public void setCURP(String CURP) {
        this.CURP = CURP;
    }

    public String getEstado() {
        return Estado;
    }

    public void setEstado(String Estado) {
        this.Estado = Estado;
    }

    public LocalDate getFechaInicioLaboral() {
        return FechaInicioLaboral;
    }

    public void setFechaInicioLaboral(LocalDate FechaInicioLaboral) {
        this.FechaInicioLaboral = FechaInicioLaboral;
    }

    public BigDecimal getSalarioDiario() {
        return SalarioDiario;
    }

    public void setSalarioDiario(BigDecimal SalarioDiario) {
        this.SalarioDiario = SalarioDiario;
    }

    public BigDecimal getSueldoIntegrado() {
        return SueldoIntegrado;
    }

    public void setSueldoIntegrado(BigDecimal SueldoIntegrado) {
        this.SueldoIntegrado = SueldoIntegrado;
    }

    public String getPeriodicidad() {
        return Periodicidad;
    }

    public void setPeriodicidad(String Periodicidad) {
        this.Periodicidad = Periodicidad;
    }

    public String getTipoRegimen() {
        return TipoRegimen;
    }

    public void setTipoRegimen(String TipoRegimen) {
        this.TipoRegimen = TipoRegimen;
    }

    public String getTipoContrato() {
        return TipoContrato;
    }

    public void setTipoContrato(String TipoContrato) {
        this.TipoContrato = TipoContrato;
    }

    public String getTipoJornada() {
        return TipoJornada;
    }

    public void setTipoJornada(String TipoJornada) {
        this.TipoJornada = TipoJornada;
    }

    public boolean isSindicalizado() {
        // Uses the is prefix that JavaBeans expects for boolean properties, so introspection sees
        // a property named sindicalizado.
        return Sindicalizado;
    }

    public void setSindicalizado(boolean Sindicalizado) {
        this.Sindicalizado = Sindicalizado;
    }

    public String getPuesto() {
        return Puesto;
    }

    public void setPuesto(String Puesto) {
        this.Puesto = Puesto;
    }

    public String getDepartamento() {
        return Departamento;
    }

    public void setDepartamento(String Departamento) {
        this.Departamento = Departamento;
    }

    public String getBanco() {
        return Banco;
    }

    public void setBanco(String Banco) {
        this.Banco = Banco;
    }

    public String getCuentaBancaria() {
        return CuentaBancaria;
    }

    public void setCuentaBancaria(String CuentaBancaria) {
        this.CuentaBancaria = CuentaBancaria;
    }
}
