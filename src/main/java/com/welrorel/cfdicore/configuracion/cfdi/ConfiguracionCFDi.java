package com.welrorel.cfdicore.configuracion.cfdi;

import com.welrorel.cfdicore.Servicios;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * La configuración del programa, guardada en {@code Sistema/config.xml} dentro de la carpeta de trabajo: las empresas
 * con sus sucursales, la base de datos, los respaldos, el puerto de la aplicación y el almacén de llaves (keystore)
 * donde están los sellos de las empresas. Se carga una sola vez y se edita en memoria; sin archivo queda vacía.
 */
public class ConfiguracionCFDi {

    private static final Logger LOG = Logger.getLogger(ConfiguracionCFDi.class);

    /** El archivo de la configuración, relativo a la carpeta de trabajo. */
    public static final String location = "Sistema" + File.separator + "config.xml";

    private static final String KEYSTORE_DEFAULT = "Sistema" + File.separator + "keystore.jks";

    private static ConfiguracionCFDi instance;

    private final List<ConfiguracionEmpresaCFDi> empresas = new ArrayList<>();
    private String puertoApp;
    private String servidor;
    private String instancia;
    private String database;
    private String uss;
    private String pass;
    private String rutaRespaldo;
    private String tipoRespaldo;
    private String horaRespaldo;
    private String minutoRespaldo;
    private String segundoRespaldo;
    private String cantRespaldo;
    private String keyStore;
    private String password;

    ConfiguracionCFDi() {
    }

    /** La configuración en memoria; la primera vez se lee de {@link #location}. */
    public static synchronized ConfiguracionCFDi getInstance() throws Exception {
        if (instance == null) {
            instance = leerConfiguracion(location);
        }
        return instance;
    }

    /** Lee la configuración de ese archivo; si no existe, da una configuración vacía. */
    static ConfiguracionCFDi leerConfiguracion(String archivo) throws Exception {
        File f = new File(archivo);
        if (!f.exists()) {
            LOG.info("No existe " + f.getAbsolutePath() + ", se inicia una configuración vacía.");
            return new ConfiguracionCFDi();
        }
        return ConfiguracionXML.leer(f, ConfiguracionCFDi.class);
    }

    /** Escribe la configuración en ese archivo, creando su carpeta si hace falta. */
    public void escribirConfiguracion(String archivo) throws Exception {
        File f = new File(archivo).getAbsoluteFile();
        f.getParentFile().mkdirs();
        ConfiguracionXML.escribir(this, f);
        LOG.info("Configuración guardada en " + f);
    }

    /** La configuración cargada, o null si no se pudo leer (se usan entonces los valores por omisión). */
    private static ConfiguracionCFDi cargada() {
        try {
            return getInstance();
        } catch (Exception e) {
            LOG.error("No se pudo leer la configuración.", e);
            return null;
        }
    }

    /** El keystore con los sellos de las empresas (alias = RFC): el de config.xml o {@code Sistema/keystore.jks}. */
    public static File getKeyStore() {
        return keyStoreDe(cargada());
    }

    static File keyStoreDe(ConfiguracionCFDi c) {
        return new File(c == null || StringUtils.isBlank(c.keyStore) ? KEYSTORE_DEFAULT : c.keyStore);
    }

    /** La contraseña del keystore: la de config.xml o, si no la da, la del ajuste {@code keystore.password}. */
    public static String getPassword() {
        return passwordDe(cargada());
    }

    static String passwordDe(ConfiguracionCFDi c) {
        return c == null || StringUtils.isEmpty(c.password) ? Servicios.get("keystore.password") : c.password;
    }

    /** Revisa al iniciar que haya datos de la base de datos; true si los hay. */
    public boolean getConfiguracionDatabase() {
        boolean hay = !StringUtils.isBlank(servidor) && !StringUtils.isBlank(database);
        if (!hay) {
            LOG.warn("No está configurada la base de datos.");
        }
        return hay;
    }

    public List<ConfiguracionEmpresaCFDi> getEmpresas() {
        return empresas;
    }

    /** La empresa con ese RFC, o null. */
    public ConfiguracionEmpresaCFDi getEmpresa(String rfc) {
        return empresas.stream().filter(ce -> ce.getRfc() != null && ce.getRfc().equalsIgnoreCase(rfc))
                .findFirst().orElse(null);
    }

    /** La empresa con ese id, o null. */
    public ConfiguracionEmpresaCFDi getEmpresaId(int idEmpresa) {
        return empresas.stream().filter(ce -> ce.getId_Empresa() == idEmpresa).findFirst().orElse(null);
    }

    /** La empresa que tiene la serie en alguna de sus sucursales, o null. */
    public ConfiguracionEmpresaCFDi getEmpresaSerie(String serie) {
        return empresas.stream().filter(ce -> ce.getSucursalSerie(serie) != null).findFirst().orElse(null);
    }

    /** La sucursal, de cualquier empresa, que tiene la serie, o null. */
    public ConfiguracionSucursalCFDi getSucursal(String serie) {
        return empresas.stream().map(ce -> ce.getSucursalSerie(serie)).filter(cs -> cs != null)
                .findFirst().orElse(null);
    }

    public void addEmpresa(ConfiguracionEmpresaCFDi empresa) {
        empresas.add(empresa);
    }

    /** Quita la empresa con ese RFC. */
    public void removeEmpresa(String rfc) {
        empresas.removeIf(ce -> ce.getRfc() != null && ce.getRfc().equalsIgnoreCase(rfc));
    }

    /** El puerto de la aplicación; es también la clave de las empresas y sucursales habilitadas. */
    public String getPuertoApp() {
        return puertoApp;
    }

    public void setPuertoApp(String puertoApp) {
        this.puertoApp = puertoApp;
    }

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    /** La instancia de SQL Server, o "MySQL" / "PostgreSQL" para esos motores. */
    public String getInstancia() {
        return instancia;
    }

    public void setInstancia(String instancia) {
        this.instancia = instancia;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /** El usuario de la base de datos. */
    public String getUss() {
        return uss;
    }

    public void setUss(String uss) {
        this.uss = uss;
    }

    /** La contraseña de la base de datos. */
    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getRutaRespaldo() {
        return rutaRespaldo;
    }

    public void setRutaRespaldo(String rutaRespaldo) {
        this.rutaRespaldo = rutaRespaldo;
    }

    /** "sinRespaldo", "porFecha" o "porTiempo". */
    public String getTipoRespaldo() {
        return tipoRespaldo;
    }

    public void setTipoRespaldo(String tipoRespaldo) {
        this.tipoRespaldo = tipoRespaldo;
    }

    public String getHoraRespaldo() {
        return horaRespaldo;
    }

    public void setHoraRespaldo(String horaRespaldo) {
        this.horaRespaldo = horaRespaldo;
    }

    public String getMinutoRespaldo() {
        return minutoRespaldo;
    }

    public void setMinutoRespaldo(String minutoRespaldo) {
        this.minutoRespaldo = minutoRespaldo;
    }

    public String getSegundoRespaldo() {
        return segundoRespaldo;
    }

    public void setSegundoRespaldo(String segundoRespaldo) {
        this.segundoRespaldo = segundoRespaldo;
    }

    /** Cuántos respaldos se guardan. */
    public String getCantRespaldo() {
        return cantRespaldo;
    }

    public void setCantRespaldo(String cantRespaldo) {
        this.cantRespaldo = cantRespaldo;
    }
}
