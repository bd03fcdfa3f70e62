/*
 * Decides whether folder monitoring may start and, if so, starts it. call walks every company
 * enabled for the app's port in order. For each, it runs the software check and then the emitter
 * checks in validarInicio, but only while the answer so far is still successful. One Respuesta
 * carries the result across companies, and it may be replaced by each software check's result.
 * Only if all pass, one DirectoryWatcherCFDi is started per existing pending-TXT folder of every
 * enabled branch. The watchers are kept in dw so detenerMonitores can stop them.
 */
package com.welrorel.cfdicorasa.tasks;

import com.welrorel.cfdicorasa.CfdiCorasaProperties;
import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.DirectoryWatcher;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.ValidacionesRegex;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

/**
 * Inicia los monitores de directorios si las configuraciones son válidas.
 *
 */
public class IniciarMonitoresTask extends Task<Respuesta> {
    /**
     * AVISO_CADUCIDAD is both the prefix of the expiry warning and the test validarInicio uses to
     * tell warnings apart from blocking errors. Changing one side without the other turns warnings
     * into errors.
     */
    private final Logger logger = Logger.getLogger(IniciarMonitoresTask.class);
    /**
     * Start of the seal's expires-soon warning, the one detailed message that still lets the
     * monitors start.
     */
    private static final String AVISO_CADUCIDAD = "Su certificado se sello digital caducará en ";

    /**
     * Stays null until iniciarMonitores builds it. detenerMonitores sets it back to null, which is
     * the only way a later call can build a new set of watchers.
     */
    private List<DirectoryWatcherCFDi> dw = null;
    private final CfdiCorasaProperties properties;
    private final ConfiguracionCFDi config;

    public IniciarMonitoresTask(ConfiguracionCFDi config, CfdiCorasaProperties properties) {
        this.properties = properties;
        this.config = config;
    }

    @Override
    protected Respuesta call() {
        // An AtomicReference is used because the forEach lambda below must replace the answer, and
        // a lambda cannot reassign a local variable.
        AtomicReference<Respuesta> respuesta = new AtomicReference<>(new Respuesta());
        respuesta.get().setExito(true);
        String puertoApp = config.getPuertoApp();

        config.getEmpresas().stream()
                .filter(ce -> ce.isHabilitarEmpresa(puertoApp))
                .forEach(ce -> {
                    //Solo se valida la siguiente empresa si las anteriores resultaron válidas.
                    if (respuesta.get().isExito()) {
                        // The check gets the company's RFC, its branches and the port.
                        ValidarSoftwareTask vst = new ValidarSoftwareTask(ce.getRfc(), ce.getSucursales(), puertoApp);
                        // ValidarSoftwareTask runs synchronously on this thread, not as a separate
                        // task. A company with no enabled branch checks nothing (null) and keeps the
                        // answer so far.
                        respuesta.set(Objects.requireNonNullElse(vst.call(), respuesta.get()));
                        // Emitter checks run only after the software check succeeded.
                        // validarInicio adds its messages to the same Respuesta object that is
                        // returned.
                        if (respuesta.get() != null && respuesta.get().isExito())
                            validarInicio(ce, respuesta.get());
                    }
                });

        //Si todas las configuraciones cumplen con las condiciones, se inicia el monitor de carpetas.
        if (respuesta.get().isExito()) iniciarMonitores(respuesta.get());

        return respuesta.get();
    }

    /**
     * Emitter checks add messages to resp. At the end, the result stays successful only while exito
     * is still true and the only detailed messages are warnings that the seal expires soon.
     * Otherwise the general error message is set and exito becomes false.
     */
    private void validarInicio(ConfiguracionEmpresaCFDi ce, Respuesta resp) {
        // Each failed check only adds a message. All checks run, so the user sees every problem at
        // once.
        ValidacionesRegex regex = new ValidacionesRegex();

        if (!regex.isRFC(ce.getRfc()))
            resp.addErrorDetallado("Verifique el RFC del emisor.");

        // A name made only of spaces counts as missing, because it is trimmed before the
        // comparison.
        if (ce.getRazonSocial() == null || ce.getRazonSocial().trim().equals(""))
            resp.addErrorDetallado("Verifique la razón social del emisor.");

        // Any exception from the keystore lookups adds one generic message. Messages already added
        // by the certificate or key checks are kept.
        try {
            if (Crypto.getCertificado(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc()) == null)
                resp.addErrorDetallado("No se encuentra el certificado para firmar el comprobante, favor de cargar nuevamente el SELLO Digital.");

            if (Crypto.getPrivateKey(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc()) == null)
                resp.addErrorDetallado("No se encuentra la llave privada para firmar el comprobante, favor de cargar nuevamente el SELLO Digital.");

            // This can add either a warning or a blocking message, and it sets exito itself.
            diasRestantesSelloVigente(ce, resp);
        } catch (Exception e) {
            resp.addErrorDetallado("No se encuentra el SELLO Digital.");
        }

        // Example: if the only message is "Su certificado se sello digital caducará en 12 días…",
        // every message starts with the prefix and the result stays successful. If "Verifique el
        // RFC del emisor." is also present, the stream check fails and exito becomes false. An
        // empty message list also passes, because allMatch is true on an empty stream.
        if (resp.isExito() && (resp.getErroresDetallados() == null
                || resp.getErroresDetallados().stream().allMatch(e -> e.startsWith(AVISO_CADUCIDAD)))) {
            resp.setExito(true);
        } else {
            resp.setErrorGeneral("No puede iniciarse el monitor de carpetas debido a los siguientes errores:");
            resp.setExito(false);
        }
    }

    /**
     * It checks the seal's expiry against the current date, but only for a company enabled for the
     * port.
     */
    private void diasRestantesSelloVigente(ConfiguracionEmpresaCFDi ce, Respuesta resp) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
        if (ce.isHabilitarEmpresa(config.getPuertoApp())) {
            // A missing alias for the RFC in the keystore blocks start with its own message.
            if (Crypto.AliasEnKeystore(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(), ce.getRfc())) {
                Date caducidad = Crypto.getFechaCaducidadCertificado(ConfiguracionCFDi.getKeyStore().getAbsolutePath(), ConfiguracionCFDi.getPassword(), ce.getRfc());
                Date hoy = new Date();
                // A null expiry date adds nothing and leaves exito as it was.
                if (caducidad != null) {
                    long dias = Util.difDatesDays(caducidad, hoy);
                    // When the expiry date is still ahead and dias is positive, only counts below
                    // 20 add a warning. For example, 30 days adds nothing and 12 days warns.
                    // Otherwise the seal is treated as expired and start is blocked.
                    if (dias > 0 && !caducidad.before(hoy)) {
                        if (dias < 20) {
                            // This sets exito back to true even if earlier checks added errors.
                            // Those errors still fail the allMatch test in validarInicio.
                            resp.setExito(true);
                            resp.addErrorDetallado(AVISO_CADUCIDAD + dias + " días. Renuévelo cuanto antes.");
                        }
                    } else {
                        resp.setExito(false);
                        resp.addErrorDetallado("Su certificado se sello digital a caducado. Renuévelo cuanto antes.");
                    }
                }
            } else {
                resp.setExito(false);
                resp.addErrorDetallado("No se encontró un SELLO para el RFC: " + ce.getRfc());
            }
        }
    }

    /**
     * Builds the watchers from ConfiguracionCFDi.getInstance(), not from the config passed to the
     * constructor. It filters companies and branches by that instance's port.
     */
    private void iniciarMonitores(Respuesta respuesta) {
        try {
            // If watchers already exist, this does nothing. A second start needs detenerMonitores
            // first.
            if (dw == null) {
                dw = new ArrayList<>();
                String puertoApp = ConfiguracionCFDi.getInstance().getPuertoApp();

                //Crea un monitor de carpetas por cada carpeta de los TXT pendientes de facturar.
                ConfiguracionCFDi.getInstance().getEmpresas().stream()
                        .filter(ce -> ce.isHabilitarEmpresa(puertoApp))
                        .map(ConfiguracionEmpresaCFDi::getSucursales)
                        .flatMap(Collection::stream)
                        .filter(cs -> cs.isHabilitarSucursal(puertoApp))
                        .forEach(cs -> {
                            // These are the series names that the branch's watchers accept. A TXT
                            // whose series is not in this list is ignored by its watcher.
                            List<String> sers = cs.getSeries().stream()
                                    .map(Series::getSerie)
                                    .collect(Collectors.toList());

                            // Null paths are dropped and repeated paths are collapsed within one
                            // branch. Folders that do not exist on disk get no watcher.
                            cs.getTxtPendientes().stream()
                                .filter(Objects::nonNull)
                                .distinct()
                                .filter(r -> new File(r).exists())
                                .forEach(pend -> {
                                    // Cancellation only prevents starting further watchers.
                                    // Watchers already started keep running until detenerMonitores
                                    // is called.
                                    if (!isCancelled()) {
                                        DirectoryWatcherCFDi dwt = new DirectoryWatcherCFDi(pend, sers, properties);
                                        dwt.start();
                                        dw.add(dwt);
                                    }
                                });
                        });
            }
        } catch (Exception ex) {
            logger.error("Error al iniciar monitores.", ex);
            // Stops the watchers started before the failure and resets dw. The error is then
            // reported through the same Respuesta that call returns.
            detenerMonitores();
            respuesta.setExito(false);
            respuesta.addErrorDetallado("Error al iniciar monitores: " + ex.getMessage());
        }
    }

    /**
     * Stops every watcher in dw and resets the list to null. Calling it when nothing was started
     * is harmless.
     */
    public void detenerMonitores() {
        if (dw != null) {
            dw.forEach(DirectoryWatcher::detener);
        }
        dw = null;
    }
}
