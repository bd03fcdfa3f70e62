/*
 * Holds one branch's settings as plain fields and keyed maps, which ConfiguracionXML reads and
 * writes by reflection. Each field name is its XML element name, so renaming a field stops old
 * files from loading that value. Per-type and per-PAC values live in maps keyed by a string, and
 * getters give null, or 0 for the counters, when a key was never set. Folder setters pass the
 * route through carpeta and then poner, so a blank route removes the key instead of storing an
 * empty folder. Enablement is kept per application port, as in ConfiguracionEmpresaCFDi.
 */
package com.welrorel.cfdicore.configuracion.cfdi;

import com.welrorel.cfdicore.bd.catalogos.c_Estado;
import com.welrorel.cfdicore.configuracion.ConfiguracionSucursal;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Una sucursal de una empresa emisora: el PAC y sus credenciales, las carpetas y plantillas por tipo de comprobante
 * (clave de c_TipoDeComprobante), el correo, las impresiones y el domicilio de expedición. Los valores por clave que no
 * se han configurado son null; las carpetas se guardan terminadas en separador, pues se usan como prefijos.
 */
public class ConfiguracionSucursalCFDi extends ConfiguracionSucursal {

    /**
     * Every map is final and created here because ConfiguracionXML fills it in place through the
     * field's current value, so a map left null would make loading fail. LinkedHashMap keeps keys
     * in first-insertion order. That is the order getTxtPendientes() and getTxtErrores() return
     * and the order the XML lists them. Putting an existing key again keeps its original position.
     */
    private final Map<String, Boolean> habilitarSucursal = new LinkedHashMap<>();
    /**
     * Stored already normalized by carpeta: trimmed and ending in a separator, or null when the
     * route was blank.
     */
    private String txtPrincipal;
    private final Map<String, String> txtCfdi = new LinkedHashMap<>();
    private final Map<String, String> txtXmlPrint = new LinkedHashMap<>();
    /**
     * The template maps hold values as given, because their setters skip carpeta, so no trimming
     * is done and no separator is added.
     */
    private final Map<String, String> txtPlantillaO = new LinkedHashMap<>();
    private final Map<String, String> txtPlantillaC = new LinkedHashMap<>();
    private final Map<String, String> txtPlantillaE = new LinkedHashMap<>();
    private final Map<String, String> txtPdfO = new LinkedHashMap<>();
    private final Map<String, String> txtPdfC = new LinkedHashMap<>();
    private final Map<String, String> txtPendientes = new LinkedHashMap<>();
    private final Map<String, String> txtErrores = new LinkedHashMap<>();
    private final Map<String, String> txtProcesados = new LinkedHashMap<>();
    private final Map<String, String> txtPrueba = new LinkedHashMap<>();
    /**
     * These are counters keyed by voucher type. The setters store any int, negatives included, and
     * there is no way to remove a type once it is set, so it stays in the map and is written to
     * the XML.
     */
    private final Map<String, Integer> contadoO = new LinkedHashMap<>();
    private final Map<String, Integer> contadoC = new LinkedHashMap<>();
    private final Map<String, Integer> contadoE = new LinkedHashMap<>();
    private final Map<String, Integer> creditoO = new LinkedHashMap<>();
    private final Map<String, Integer> creditoC = new LinkedHashMap<>();
    private final Map<String, Integer> creditoE = new LinkedHashMap<>();
    /**
     * Keyed by PAC name. These setters put the value directly, so a null is stored as an entry.
     * The XML writer drops null values, so after a save and reload that key is simply absent, and
     * the getter gives null either way.
     */
    private final Map<String, String> contratoCSD = new LinkedHashMap<>();
    private final Map<String, String> cuentaCSD = new LinkedHashMap<>();
    private final Map<String, String> contraseñaCSD = new LinkedHashMap<>();
    private String pac;
    private String servicio;
    private String adminPassword;
    private String remitente;
    private String contraseña;
    private String smtp;
    private String cifrado;
    private String asunto;
    private String mensaje;
    private String receptor;
    private String adjuntoAdicional;
    private String impresora;
    private String impresoraC;
    private String logo;
    private String paginaWeb;
    private String telefono;
    private String correo;
    /**
     * Left at 0 when the XML has no puerto element, since the reader only sets the fields whose
     * elements it finds.
     */
    private int puerto;
    /**
     * Booleans loaded from the XML are true only for the text true in any letter case, so any
     * other text, such as 1 or si, loads as false.
     */
    private boolean confirmacionRecibido;
    private boolean xmlContado;
    private boolean xmlCredito;
    private boolean pdfOContado;
    private boolean pdfCContado;
    private boolean pdfOCredito;
    private boolean pdfCCredito;
    private boolean impresoraUnica;
    private boolean tomarTXT;
    private boolean desglozarImpuestos;
    /**
     * The expedition address fields carry an Exp suffix while their accessors are named getcalle,
     * setcp and so on. The XML uses the field names, for example calleExp, not the accessor names.
     */
    private String calleExp;
    private String noExteriorExp;
    private String noInteriorExp;
    private String coloniaExp;
    private String cpExp;
    private String municipioExp;
    private String localidadExp;
    private boolean expidiendoSucursal;
    private c_Estado estado;

    /**
     * The company id passed here is not fixed, because ConfiguracionEmpresaCFDi.setId_Empresa
     * overwrites it on every branch the company holds.
     */
    public ConfiguracionSucursalCFDi(int id, int idEmpresa, String nombre, String descripcion) {
        super(id, idEmpresa, nombre, descripcion);
    }

    /**
     * ConfiguracionXML.leerObjeto calls this declared no-argument constructor after
     * setAccessible(true). Without it getDeclaredConstructor throws and no branch can be loaded.
     */
    private ConfiguracionSucursalCFDi() {
    }

    /** La ruta como carpeta: terminada en separador; null si viene vacía. */
    private static String carpeta(String ruta) {
        // Null or blank routes give null, so poner removes the key rather than storing an empty
        // prefix.
        if (ruta == null || ruta.trim().isEmpty()) {
            return null;
        }
        // Example: " C:\cfdi\pend " becomes "C:\cfdi\pend" plus File.separator, while "out/" is
        // kept as is. Either slash counts as already terminated, whatever the platform separator
        // is.
        ruta = ruta.trim();
        return ruta.endsWith("/") || ruta.endsWith("\\") ? ruta : ruta + File.separator;
    }

    /** Guarda el valor bajo la clave, o la quita si el valor viene vacío. */
    private static void poner(Map<String, String> mapa, String valor, String clave) {
        // The value is tested trimmed but stored untrimmed, so a template route with surrounding
        // spaces keeps them. Folder routes arrive here already trimmed by carpeta.
        if (valor == null || valor.trim().isEmpty()) {
            mapa.remove(clave);
        } else {
            mapa.put(clave, valor);
        }
    }

    /** Si la sucursal trabaja en la instancia de la aplicación que escucha en ese puerto. */
    public boolean isHabilitarSucursal(String puertoApp) {
        // Boolean.TRUE.equals treats a port with no entry as false and avoids unboxing a null.
        return Boolean.TRUE.equals(habilitarSucursal.get(puertoApp));
    }

    public void setHabilitarSucursal(boolean habilitar, String puertoApp) {
        // Each port keeps its own entry. Passing false stores an explicit false rather than
        // removing the port.
        habilitarSucursal.put(puertoApp, habilitar);
    }

    /** La carpeta principal de la sucursal, una para todos los tipos. */
    public String getTxtPrincipal() {
        return txtPrincipal;
    }

    public void setTxtPrincipal(String ruta) {
        // A blank route sets the main folder back to null.
        txtPrincipal = carpeta(ruta);
    }

    public String getTxtCfdi(String tipo) {
        return txtCfdi.get(tipo);
    }

    public void setTxtCfdi(String ruta, String tipo) {
        // carpeta runs first, so a blank route reaches poner as null and removes this type's
        // entry.
        poner(txtCfdi, carpeta(ruta), tipo);
    }

    public String getTxtXmlPrint(String tipo) {
        return txtXmlPrint.get(tipo);
    }

    public void setTxtXmlPrint(String ruta, String tipo) {
        poner(txtXmlPrint, carpeta(ruta), tipo);
    }

    public String getTxtPlantillaO(String tipo) {
        return txtPlantillaO.get(tipo);
    }

    public void setTxtPlantillaO(String ruta, String tipo) {
        // No carpeta call here: the route is stored as given, and only a blank one removes the
        // entry.
        poner(txtPlantillaO, ruta, tipo);
    }

    public String getTxtPlantillaC(String tipo) {
        return txtPlantillaC.get(tipo);
    }

    public void setTxtPlantillaC(String ruta, String tipo) {
        poner(txtPlantillaC, ruta, tipo);
    }

    public String getTxtPlantillaE(String tipo) {
        return txtPlantillaE.get(tipo);
    }

    public void setTxtPlantillaE(String ruta, String tipo) {
        poner(txtPlantillaE, ruta, tipo);
    }

    public String getTxtPdfO(String tipo) {
        return txtPdfO.get(tipo);
    }

    public void setTxtPdfO(String ruta, String tipo) {
        poner(txtPdfO, carpeta(ruta), tipo);
    }

    public String getTxtPdfC(String tipo) {
        return txtPdfC.get(tipo);
    }

    public void setTxtPdfC(String ruta, String tipo) {
        poner(txtPdfC, carpeta(ruta), tipo);
    }

    public String getTxtPendientes(String tipo) {
        return txtPendientes.get(tipo);
    }

    public void setTxtPendientes(String ruta, String tipo) {
        poner(txtPendientes, carpeta(ruta), tipo);
    }

    public String getTxtErrores(String tipo) {
        return txtErrores.get(tipo);
    }

    public void setTxtErrores(String ruta, String tipo) {
        poner(txtErrores, carpeta(ruta), tipo);
    }

    public String getTxtProcesados(String tipo) {
        return txtProcesados.get(tipo);
    }

    public void setTxtProcesados(String ruta, String tipo) {
        poner(txtProcesados, carpeta(ruta), tipo);
    }

    public String getTxtPrueba(String tipo) {
        return txtPrueba.get(tipo);
    }

    public void setTxtPrueba(String ruta, String tipo) {
        poner(txtPrueba, carpeta(ruta), tipo);
    }

    /** Todas las carpetas de TXT pendientes de la sucursal, de todos los tipos. */
    public Collection<String> getTxtPendientes() {
        // Returns a copy, so callers can change the collection without touching the map. Types
        // removed by a blank route no longer appear.
        return new ArrayList<>(txtPendientes.values());
    }

    /** Todas las carpetas de errores de la sucursal, de todos los tipos. */
    public Collection<String> getTxtErrores() {
        // Works like getTxtPendientes(): it returns a copy, and only types with a non-blank folder
        // appear.
        return new ArrayList<>(txtErrores.values());
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getContadoO(String tipo) {
        // getOrDefault falls back to 0 only for an absent key. An explicit 0 or negative count set
        // earlier is returned as is.
        return contadoO.getOrDefault(tipo, 0);
    }

    public void setContadoO(int cantidad, String tipo) {
        contadoO.put(tipo, cantidad);
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getContadoC(String tipo) {
        return contadoC.getOrDefault(tipo, 0);
    }

    public void setContadoC(int cantidad, String tipo) {
        contadoC.put(tipo, cantidad);
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getContadoE(String tipo) {
        return contadoE.getOrDefault(tipo, 0);
    }

    public void setContadoE(int cantidad, String tipo) {
        contadoE.put(tipo, cantidad);
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getCreditoO(String tipo) {
        return creditoO.getOrDefault(tipo, 0);
    }

    public void setCreditoO(int cantidad, String tipo) {
        creditoO.put(tipo, cantidad);
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getCreditoC(String tipo) {
        return creditoC.getOrDefault(tipo, 0);
    }

    public void setCreditoC(int cantidad, String tipo) {
        creditoC.put(tipo, cantidad);
    }

    /** Número de impresiones para ese tipo de comprobante; 0 si no se ha configurado. */
    public int getCreditoE(String tipo) {
        return creditoE.getOrDefault(tipo, 0);
    }

    public void setCreditoE(int cantidad, String tipo) {
        creditoE.put(tipo, cantidad);
    }

    /** Credencial del PAC ("PROD" o "FEL"). */
    public String getContratoCSD(String pac) {
        // Returns null both for an unknown PAC and for one stored with a null value.
        return contratoCSD.get(pac);
    }

    public void setContratoCSD(String valor, String pac) {
        // Unlike the folder setters there is no blank check, so an empty string is stored and
        // written as an empty valor element.
        contratoCSD.put(pac, valor);
    }

    /** Credencial del PAC ("PROD" o "FEL"). */
    public String getCuentaCSD(String pac) {
        return cuentaCSD.get(pac);
    }

    public void setCuentaCSD(String valor, String pac) {
        cuentaCSD.put(pac, valor);
    }

    /** Credencial del PAC ("PROD" o "FEL"). */
    public String getContraseñaCSD(String pac) {
        return contraseñaCSD.get(pac);
    }

    public void setContraseñaCSD(String valor, String pac) {
        contraseñaCSD.put(pac, valor);
    }

    public String getPAC() {
        return pac;
    }

    public void setPAC(String pac) {
        this.pac = pac;
    }

    public String getServicio() {
        return servicio;
    }

    public void setServicio(String servicio) {
        this.servicio = servicio;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getRemitente() {
        return remitente;
    }

    public void setRemitente(String remitente) {
        this.remitente = remitente;
    }

    public String getContraseña() {
        return contraseña;
    }

    public void setContraseña(String contraseña) {
        this.contraseña = contraseña;
    }

    public String getSmtp() {
        return smtp;
    }

    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    public String getCifrado() {
        return cifrado;
    }

    public void setCifrado(String cifrado) {
        this.cifrado = cifrado;
    }

    public String getAsunto() {
        return asunto;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getReceptor() {
        return receptor;
    }

    public void setReceptor(String receptor) {
        this.receptor = receptor;
    }

    public String getAdjuntoAdicional() {
        return adjuntoAdicional;
    }

    public void setAdjuntoAdicional(String adjuntoAdicional) {
        this.adjuntoAdicional = adjuntoAdicional;
    }

    public String getImpresora() {
        return impresora;
    }

    public void setImpresora(String impresora) {
        this.impresora = impresora;
    }

    public String getImpresoraC() {
        return impresoraC;
    }

    public void setImpresoraC(String impresoraC) {
        this.impresoraC = impresoraC;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPaginaWeb() {
        return paginaWeb;
    }

    public void setPaginaWeb(String paginaWeb) {
        this.paginaWeb = paginaWeb;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    /** Puerto SMTP; 0 o menos si no se ha configurado. */
    public int getPuerto() {
        return puerto;
    }

    public void setPuerto(int puerto) {
        this.puerto = puerto;
    }

    public boolean isConfirmacionRecibido() {
        return confirmacionRecibido;
    }

    public void setConfirmacionRecibido(boolean confirmacionRecibido) {
        this.confirmacionRecibido = confirmacionRecibido;
    }

    public boolean isXmlContado() {
        return xmlContado;
    }

    public void setXmlContado(boolean xmlContado) {
        this.xmlContado = xmlContado;
    }

    public boolean isXmlCredito() {
        return xmlCredito;
    }

    public void setXmlCredito(boolean xmlCredito) {
        this.xmlCredito = xmlCredito;
    }

    public boolean isPdfOContado() {
        return pdfOContado;
    }

    public void setPdfOContado(boolean pdfOContado) {
        this.pdfOContado = pdfOContado;
    }

    public boolean isPdfCContado() {
        return pdfCContado;
    }

    public void setPdfCContado(boolean pdfCContado) {
        this.pdfCContado = pdfCContado;
    }

    public boolean isPdfOCredito() {
        return pdfOCredito;
    }

    public void setPdfOCredito(boolean pdfOCredito) {
        this.pdfOCredito = pdfOCredito;
    }

    public boolean isPdfCCredito() {
        return pdfCCredito;
    }

    public void setPdfCCredito(boolean pdfCCredito) {
        this.pdfCCredito = pdfCCredito;
    }

    public boolean isImpresoraUnica() {
        return impresoraUnica;
    }

    public void setImpresoraUnica(boolean impresoraUnica) {
        this.impresoraUnica = impresoraUnica;
    }

    public boolean isTomarTXT() {
        return tomarTXT;
    }

    public void setTomarTXT(boolean tomarTXT) {
        this.tomarTXT = tomarTXT;
    }

    public boolean isDesglozarImpuestos() {
        return desglozarImpuestos;
    }

    public void setDesglozarImpuestos(boolean desglozarImpuestos) {
        this.desglozarImpuestos = desglozarImpuestos;
    }

    public String getcalle() {
        return calleExp;
    }

    public void setcalle(String calle) {
        this.calleExp = calle;
    }

    public String getnoExterior() {
        return noExteriorExp;
    }

    public void setnoExterior(String noExterior) {
        this.noExteriorExp = noExterior;
    }

    public String getnoInterior() {
        return noInteriorExp;
    }

    public void setnoInterior(String noInterior) {
        this.noInteriorExp = noInterior;
    }

    public String getcolonia() {
        return coloniaExp;
    }

    public void setcolonia(String colonia) {
        this.coloniaExp = colonia;
    }

    public String getcp() {
        return cpExp;
    }

    public void setcp(String cp) {
        this.cpExp = cp;
    }

    public String getmunicipio() {
        return municipioExp;
    }

    public void setmunicipio(String municipio) {
        this.municipioExp = municipio;
    }

    public String getlocalidad() {
        return localidadExp;
    }

    public void setlocalidad(String localidad) {
        this.localidadExp = localidad;
    }

    public boolean isExpidiendoSucursal() {
        return expidiendoSucursal;
    }

    public void setExpidiendoSucursal(boolean expidiendoSucursal) {
        this.expidiendoSucursal = expidiendoSucursal;
    }

    /**
     * This is separate from the company's estado. The reader looks for it only among the branch
     * element's direct children, so the two never mix.
     */
    public c_Estado getEstado() {
        return estado;
    }

    public void setEstado(c_Estado estado) {
        this.estado = estado;
    }

    /** El nombre de la sucursal, que es lo que muestran los combos. */
    @Override
    public String toString() {
        // No RFC or description is added, so two branches with the same name look identical in a
        // combo.
        return getNombre();
    }
}
