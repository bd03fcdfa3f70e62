package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.sql2o.Connection;
import org.sql2o.Sql2o;
import org.sql2o.converters.Converter;
import org.sql2o.converters.ConverterException;
import org.sql2o.quirks.NoQuirks;

/**
 * Acceso a la base de datos configurada en {@link ConfiguracionCFDi}: el motor lo da la instancia ("MySQL" usa el
 * controlador de MariaDB, "PostgreSQL", y cualquier otro texto es SQL Server con esa instancia con nombre). Da las
 * conexiones de sql2o a los DAO, prueba conexiones y hace respaldos.
 */
public class CFDiBD {

    private static final Logger logger = Logger.getLogger(CFDiBD.class);
    private static final String MYSQL = "MySQL";
    private static final String POSTGRESQL = "PostgreSQL";
    private static final DateTimeFormatter FECHA_RESPALDO = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    private static CFDiBD instance;

    private final String servidor, instancia, database, usuario, contraseña;
    private final Sql2o sql2o;

    private CFDiBD(String servidor, String instancia, String database, String usuario, String contraseña) {
        this.servidor = vacio(servidor);
        this.instancia = vacio(instancia);
        this.database = vacio(database);
        this.usuario = usuario;
        this.contraseña = contraseña;
        this.sql2o = new Sql2o(url(this.servidor, this.instancia, this.database), usuario, contraseña,
                new NoQuirks(convertidores()));
    }

    /**
     * La base de datos de la configuración actual. Falla cuando no se puede conectar con ella, por lo que sirve
     * también de prueba de conexión.
     */
    public static CFDiBD getInstance() throws Exception {
        CFDiBD bd = actual();
        bd.sql2o.open().close();
        return bd;
    }

    /** La instancia de la configuración actual, sin probar la conexión; se rehace si la configuración cambió. */
    static synchronized CFDiBD actual() throws Exception {
        ConfiguracionCFDi config = ConfiguracionCFDi.getInstance();
        if (config == null) {
            throw new Exception("No hay configuración de la base de datos.");
        }
        if (instance == null || !instance.mismaConfiguracion(config)) {
            instance = new CFDiBD(config.getServidor(), config.getInstancia(), config.getDatabase(), config.getUss(),
                    config.getPass());
        }
        return instance;
    }

    /** El objeto sql2o de la configuración actual (para los DAO). */
    static Sql2o sql2o() throws Exception {
        return actual().sql2o;
    }

    private boolean mismaConfiguracion(ConfiguracionCFDi c) {
        return servidor.equals(vacio(c.getServidor())) && instancia.equals(vacio(c.getInstancia()))
                && database.equals(vacio(c.getDatabase())) && String.valueOf(usuario).equals(String.valueOf(c.getUss()))
                && String.valueOf(contraseña).equals(String.valueOf(c.getPass()));
    }

    /** Una conexión nueva en modo auto-commit; el llamador la cierra. */
    public Connection getConnection() {
        return sql2o.open();
    }

    /** Prueba los datos dados (no los guardados): termina sin excepción solo si la conexión se abre. */
    public static void testConnection(String servidor, String instancia, String baseDatos, String usuario,
                                      String contraseña) throws Exception {
        new CFDiBD(servidor, instancia, baseDatos, usuario, contraseña).sql2o.open().close();
    }

    /**
     * Respalda la base de datos en la carpeta {@code path} con la herramienta del motor (mariadb-dump o mysqldump,
     * pg_dump, o BACKUP DATABASE en SQL Server) y deja en la carpeta a lo más {@code cantidad} respaldos de esta base
     * (0 los conserva todos).
     *
     * @param obs descripción del respaldo, escrita al inicio del archivo (o como DESCRIPTION en SQL Server)
     */
    public void backupDB(String path, String obs, int cantidad) throws Exception {
        if (path == null || path.trim().isEmpty() || !new File(path).isDirectory()) {
            throw new IOException("La carpeta de respaldos no existe: " + path);
        }
        File carpeta = new File(path);
        String prefijo = database + "_";
        String nombre = prefijo + LocalDateTime.now().format(FECHA_RESPALDO);
        String extension;
        if (MYSQL.equals(instancia) || POSTGRESQL.equals(instancia)) {
            extension = ".sql";
            File archivo = new File(carpeta, nombre + extension);
            Files.write(archivo.toPath(), ("-- " + (obs == null ? "" : obs.replaceAll("[\r\n]", " ")) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            volcar(archivo);
        } else {
            extension = ".bak";
            File archivo = new File(carpeta, nombre + extension);
            try (Connection con = sql2o.open()) {
                con.createQuery("BACKUP DATABASE :base TO DISK = :archivo WITH DESCRIPTION = :obs", false)
                        .addParameter("base", database)
                        .addParameter("archivo", archivo.getAbsolutePath())
                        .addParameter("obs", obs)
                        .executeUpdate();
            }
        }
        logger.info("Respaldo creado en " + path + ": " + obs);
        if (cantidad > 0) {
            File[] archivos = carpeta.listFiles((d, n) -> n.startsWith(prefijo) && n.endsWith(extension));
            List<File> respaldos = Arrays.stream(archivos == null ? new File[0] : archivos)
                    .sorted(Comparator.comparing(File::getName).reversed()).collect(Collectors.toList());
            for (File viejo : respaldos.subList(Math.min(cantidad, respaldos.size()), respaldos.size())) {
                Files.delete(viejo.toPath());
            }
        }
    }

    /** Agrega al archivo el volcado de la base hecho por mariadb-dump/mysqldump o pg_dump. */
    private void volcar(File archivo) throws Exception {
        String[] hostPuerto = hostPuerto(servidor);
        ProcessBuilder pb;
        if (MYSQL.equals(instancia)) {
            String herramienta = enPath("mariadb-dump") ? "mariadb-dump" : "mysqldump";
            pb = new ProcessBuilder(herramienta, "-h", hostPuerto[0], "-P", hostPuerto[1] == null ? "3306" : hostPuerto[1],
                    "-u", usuario, "--single-transaction", "--no-tablespaces", "--routines", database);
            pb.environment().put("MYSQL_PWD", contraseña == null ? "" : contraseña);
        } else {
            pb = new ProcessBuilder("pg_dump", "-h", hostPuerto[0], "-p", hostPuerto[1] == null ? "5432" : hostPuerto[1],
                    "-U", usuario, "--no-password", database);
            pb.environment().put("PGPASSWORD", contraseña == null ? "" : contraseña);
        }
        File errores = File.createTempFile("respaldo", ".log");
        try {
            pb.redirectOutput(Redirect.appendTo(archivo)).redirectError(errores);
            int salida = pb.start().waitFor();
            if (salida != 0) {
                Files.deleteIfExists(archivo.toPath());
                throw new IOException("El respaldo falló (" + salida + "): "
                        + new String(Files.readAllBytes(errores.toPath()), StandardCharsets.UTF_8).trim());
            }
        } finally {
            Files.deleteIfExists(errores.toPath());
        }
    }

    private static boolean enPath(String programa) {
        String path = System.getenv("PATH");
        return path != null && Arrays.stream(path.split(File.pathSeparator))
                .anyMatch(p -> new File(p, programa).canExecute());
    }

    /** Separa "host:puerto" (el puerto es opcional, y null cuando falta). */
    private static String[] hostPuerto(String servidor) {
        int i = servidor.lastIndexOf(':');
        if (i > 0 && servidor.substring(i + 1).matches("\\d+")) {
            return new String[]{servidor.substring(0, i), servidor.substring(i + 1)};
        }
        return new String[]{servidor.isEmpty() ? "localhost" : servidor, null};
    }

    private static String url(String servidor, String instancia, String database) {
        if (MYSQL.equals(instancia)) {
            return "jdbc:mariadb://" + servidor + "/" + database;
        } else if (POSTGRESQL.equals(instancia)) {
            return "jdbc:postgresql://" + servidor + "/" + database;
        }
        return "jdbc:sqlserver://" + servidor + (instancia.isEmpty() ? "" : ";instanceName=" + instancia)
                + ";databaseName=" + database + ";trustServerCertificate=true";
    }

    private static String vacio(String s) {
        return s == null ? "" : s.trim();
    }

    /** Convertidores de java.time para sql2o 1.6.0, que no los trae. */
    private static Map<Class, Converter> convertidores() {
        Map<Class, Converter> m = new HashMap<>();
        m.put(LocalDate.class, new Converter<LocalDate>() {
            @Override
            public LocalDate convert(Object v) throws ConverterException {
                LocalDateTime ldt = aFechaHora(v);
                return ldt == null ? null : ldt.toLocalDate();
            }

            @Override
            public Object toDatabaseParam(LocalDate v) {
                return v == null ? null : java.sql.Date.valueOf(v);
            }
        });
        m.put(LocalDateTime.class, new Converter<LocalDateTime>() {
            @Override
            public LocalDateTime convert(Object v) throws ConverterException {
                return aFechaHora(v);
            }

            @Override
            public Object toDatabaseParam(LocalDateTime v) {
                return v == null ? null : Timestamp.valueOf(v);
            }
        });
        return m;
    }

    private static LocalDateTime aFechaHora(Object v) throws ConverterException {
        if (v == null) {
            return null;
        } else if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        } else if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        } else if (v instanceof Timestamp) {
            return ((Timestamp) v).toLocalDateTime();
        } else if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        } else if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
        }
        String s = v.toString().trim().replace(' ', 'T');
        try {
            return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
        } catch (RuntimeException e) {
            throw new ConverterException("No es una fecha: " + v, e);
        }
    }
}
