/*
 * Maps one client row as a mutable bean whose identity is its numeric id alone: equals and
 * hashCode both read only Id_Cliente, so two objects with the same id match in sets and maps even
 * when every other field differs, and toString builds a one-line label from key, name and RFC.
 */
package com.welrorel.cfdicore.bd.tablas;

/**
 * Fila de la tabla Clientes: Cliente (receptor) de una empresa; su clave es única por empresa.
 */
public class Clientes {

    /**
     * Defaults to 0 on a new object, so clients that have not been given an id all compare equal
     * to each other until one is set.
     */
    private int Id_Cliente;
    private int Id_Empresa;
    private String Clave;
    private String Contacto;
    private String Telefono;
    private String Email;
    private String Rfc;
    private String RazonSocial;
    private String Pais;
    private String Domicilio1;
    private String Domicilio2;
    private String Domicilio3;

    public int getId_Cliente() {
        return Id_Cliente;
    }

    public void setId_Cliente(int Id_Cliente) {
        this.Id_Cliente = Id_Cliente;
    }

    public int getId_Empresa() {
        return Id_Empresa;
    }

    public void setId_Empresa(int Id_Empresa) {
        this.Id_Empresa = Id_Empresa;
    }

    public String getClave() {
        return Clave;
    }

    public void setClave(String Clave) {
        this.Clave = Clave;
    }

    public String getContacto() {
        return Contacto;
    }

    public void setContacto(String Contacto) {
        this.Contacto = Contacto;
    }

    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String Telefono) {
        this.Telefono = Telefono;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getRfc() {
        return Rfc;
    }

    public void setRfc(String Rfc) {
        this.Rfc = Rfc;
    }

    public String getRazonSocial() {
        return RazonSocial;
    }

    public void setRazonSocial(String RazonSocial) {
        this.RazonSocial = RazonSocial;
    }

    public String getPais() {
        return Pais;
    }

    public void setPais(String Pais) {
        this.Pais = Pais;
    }

    public String getDomicilio1() {
        return Domicilio1;
    }

    public void setDomicilio1(String Domicilio1) {
        this.Domicilio1 = Domicilio1;
    }

    public String getDomicilio2() {
        return Domicilio2;
    }

    public void setDomicilio2(String Domicilio2) {
        this.Domicilio2 = Domicilio2;
    }

    public String getDomicilio3() {
        return Domicilio3;
    }

    public void setDomicilio3(String Domicilio3) {
        this.Domicilio3 = Domicilio3;
    }

    @Override
    public String toString() {
        // Nulls are printed literally: key "C1", name "Norte" and a null RFC give "C1 - Norte
        // (null)".
        return Clave + " - " + RazonSocial + " (" + Rfc + ")";
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        return o instanceof Clientes && ((Clientes) o).Id_Cliente == Id_Cliente;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent; changing
        // Id_Cliente on an object already held in a HashSet or used as a HashMap key leaves it in
        // the wrong bucket.
        return Integer.hashCode(Id_Cliente);
    }
}
