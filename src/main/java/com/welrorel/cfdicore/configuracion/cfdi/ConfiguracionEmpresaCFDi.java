package com.welrorel.cfdicore.configuracion.cfdi;

import com.welrorel.cfdicore.bd.catalogos.c_Estado;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.configuracion.ConfiguracionEmpresa;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Una empresa emisora de CFDi: sus datos fiscales y domicilio, el modo de trabajo (prueba, distribución de carpetas,
 * avisos), si está habilitada en cada puerto de aplicación, y sus sucursales. Es también el emisor de sus comprobantes.
 */
public class ConfiguracionEmpresaCFDi extends ConfiguracionEmpresa {

    private final Map<String, Boolean> habilitarEmpresa = new LinkedHashMap<>();
    private final List<ConfiguracionSucursalCFDi> sucursales = new ArrayList<>();
    private boolean prueba;
    private boolean guardarPrueba;
    private boolean distribuidor;
    private String distribucion;
    private boolean globosInformativos;
    private boolean corregirTXT;
    private String timeTray;
    private boolean tray;
    private c_RegimenFiscal regimenFiscal;
    private String calle;
    private String noExt;
    private String noInt;
    private String colonia;
    private String cp;
    private String municipio;
    private String localidad;
    private c_Estado estado;
    private String contraseñaSello;
    private String pfx;

    public ConfiguracionEmpresaCFDi(int id, String rfc, String razonSocial) {
        super(id, rfc, razonSocial);
    }

    private ConfiguracionEmpresaCFDi() {
    }

    /** Asigna el id de la empresa, también a sus sucursales. */
    @Override
    public void setId_Empresa(int id_Empresa) {
        super.setId_Empresa(id_Empresa);
        sucursales.forEach(cs -> cs.setId_Empresa(id_Empresa));
    }

    /** La empresa es el emisor de sus comprobantes. */
    public ConfiguracionEmpresaCFDi getEmisor() {
        return this;
    }

    /** Si la empresa trabaja en la instancia de la aplicación que escucha en ese puerto. */
    public boolean isHabilitarEmpresa(String puertoApp) {
        return Boolean.TRUE.equals(habilitarEmpresa.get(puertoApp));
    }

    public void setHabilitarEmpresa(boolean habilitar, String puertoApp) {
        habilitarEmpresa.put(puertoApp, habilitar);
    }

    public List<ConfiguracionSucursalCFDi> getSucursales() {
        return sucursales;
    }

    /** La sucursal con ese nombre, o null. */
    public ConfiguracionSucursalCFDi getSucursal(String nombre) {
        return sucursales.stream().filter(cs -> cs.getNombre() != null && cs.getNombre().equals(nombre))
                .findFirst().orElse(null);
    }

    /** La sucursal de esta empresa que tiene la serie, o null. */
    public ConfiguracionSucursalCFDi getSucursalSerie(String serie) {
        return sucursales.stream().filter(cs -> cs.tieneSerie(serie)).findFirst().orElse(null);
    }

    public void addSucursal(ConfiguracionSucursalCFDi sucursal) {
        sucursales.add(sucursal);
    }

    /** Quita las sucursales con ese nombre. */
    public void removeSucursales(String nombre) {
        sucursales.removeIf(cs -> cs.getNombre() != null && cs.getNombre().equals(nombre));
    }

    public boolean isPrueba() {
        return prueba;
    }

    public void setPrueba(boolean prueba) {
        this.prueba = prueba;
    }

    /** Si los comprobantes de prueba se guardan también en la base de datos. */
    public boolean isGuardarPrueba() {
        return guardarPrueba;
    }

    public void setGuardarPrueba(boolean guardarPrueba) {
        this.guardarPrueba = guardarPrueba;
    }

    public boolean isDistribuidor() {
        return distribuidor;
    }

    public void setDistribuidor(boolean distribuidor) {
        this.distribuidor = distribuidor;
    }

    /** "AÑO", "MES" o "DÍA": las subcarpetas por fecha cuando la empresa es distribuidor. */
    public String getDistribucion() {
        return distribucion;
    }

    public void setDistribucion(String distribucion) {
        this.distribucion = distribucion;
    }

    public boolean isGlobosInformativos() {
        return globosInformativos;
    }

    public void setGlobosInformativos(boolean globosInformativos) {
        this.globosInformativos = globosInformativos;
    }

    public boolean isCorregirTXT() {
        return corregirTXT;
    }

    public void setCorregirTXT(boolean corregirTXT) {
        this.corregirTXT = corregirTXT;
    }

    public String getTimeTray() {
        return timeTray;
    }

    public void setTimeTray(String timeTray) {
        this.timeTray = timeTray;
    }

    public boolean isTray() {
        return tray;
    }

    public void setTray(boolean tray) {
        this.tray = tray;
    }

    public c_RegimenFiscal getRegimenFiscal() {
        return regimenFiscal;
    }

    public void setRegimenFiscal(c_RegimenFiscal regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNoExt() {
        return noExt;
    }

    public void setNoExt(String noExt) {
        this.noExt = noExt;
    }

    public String getNoInt() {
        return noInt;
    }

    public void setNoInt(String noInt) {
        this.noInt = noInt;
    }

    public String getColonia() {
        return colonia;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    /** El código postal, que es también el lugar de expedición. */
    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public c_Estado getEstado() {
        return estado;
    }

    public void setEstado(c_Estado estado) {
        this.estado = estado;
    }

    /** La contraseña de la llave del sello (CSD). */
    public String getContraseñaSello() {
        return contraseñaSello;
    }

    public void setContraseñaSello(String contraseñaSello) {
        this.contraseñaSello = contraseñaSello;
    }

    /** El PFX del sello, como lo da Crypto.getPFXString; lo usa el cliente del PAC. */
    public String getPFX() {
        return pfx;
    }

    public void setPFX(String pfx) {
        this.pfx = pfx;
    }

    /** RFC y razón social, que es lo que muestran los combos. */
    @Override
    public String toString() {
        String rs = getRazonSocial();
        return getRfc() + (rs == null || rs.isEmpty() ? "" : " - " + rs);
    }
}
