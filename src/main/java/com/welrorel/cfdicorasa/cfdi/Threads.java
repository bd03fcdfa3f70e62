/*
 * Runs the follow-up jobs for a CFDI, each on its own newly started thread: an error notice email,
 * PDF printing, the invoice email, a Dropbox backup and a cancellation notice email. Each job
 * method first puts a fresh Respuesta in its field on the calling thread, and the thread then
 * fills it in, setting the general message to "Terminado" as its end marker. getRespuestas must
 * come after the job methods it should wait for. It gathers the non-null results and polls up to
 * about ten seconds for unfinished ones, so a job never started since construction is left out. ce
 * supplies the company RFC and the DropBox setup, and cs supplies SMTP settings, templates and the
 * read-receipt flag.
 */
package com.welrorel.cfdicorasa.cfdi;

import com.welrorel.cfdicore.clouding.DropBox;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.email.EmailEnvio;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pdf.PDF;
import com.welrorel.cfdicore.pdf.facturas.v40.PDF40;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

class Threads {

    private final Logger logger = Logger.getLogger(Threads.class);
    private final ConfiguracionEmpresaCFDi ce;
    private final ConfiguracionSucursalCFDi cs;
    private final List<Respuesta> resps;
    /**
     * One result slot per job kind, each null until its job method first runs and replaced on
     * every later call.
     */
    private Respuesta emailError = null, impreso = null, emailEnviado = null, archivoRespaldado = null, emailCancelacion = null;

    /**
     * The five fields are all null here, so the list built now holds only nulls; getRespuestas
     * rebuilds it before use.
     */
    Threads(ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) {
        this.ce = ce;
        this.cs = cs;
        resps = new ArrayList<>();
        resps.add(emailError);
        resps.add(impreso);
        resps.add(emailEnviado);
        resps.add(archivoRespaldado);
        resps.add(emailCancelacion);
    }

    void ThreadError(Respuesta rc, String serieFolio, String emailReceptor) {
        // Created before the thread starts, so getRespuestas sees a pending result (no general
        // message yet) right away and waits for it.
        emailError = new Respuesta();
        Thread t = new Thread(() -> {
            // The fixed support address, compared case-insensitively, counts as having no
            // recipient registered: the job is marked successful with a note and nothing is sent.
            if (emailReceptor.equalsIgnoreCase("soporte@proveedor.example")) {
                emailError.setExito(true);
                emailError.setErrorGeneral("Terminado");
                emailError.addErrorDetallado("No tiene registrado correo para envío de error.");
                return;
            }

            String titulo = "Error al generar XML";

            String msg = "Hubo un error al generar la factura " + serieFolio + " de la empresa: " + ce.getRfc()
                    + "\nError General: " + rc.getErrorGeneral()
                    + "\nErrores detallados: " + String.join("; ", rc.getErroresDetallados());

            // Built with the default constructor, unlike the invoice and cancellation emails,
            // which use the branch SMTP settings from cs.
            EmailEnvio emailEnvio = new EmailEnvio();
            EmailObject emailObject = new EmailObject();
            emailObject.setAsunto(titulo);
            emailObject.setMensaje(msg);
            emailObject.setPara(emailReceptor);

            // The send result's success flag and details are copied into this job's result,
            // together with the end marker.
            Respuesta aux = emailEnvio.sendEmail(emailObject);
            emailError.setExito(aux.isExito());
            emailError.setErrorGeneral("Terminado");
            emailError.setErroresDetallados(aux.getErroresDetallados());
        });
        t.start();
    }

    void ThreadImpresion(File pathPDF, String impresora, int copias) {
        // With zero or negative copies nothing is started and impreso keeps its previous value, so
        // a never-started print job is not reported.
        if (copias > 0) {
            impreso = new Respuesta();
            Thread t = new Thread(() -> {
                try {
                    PDF p = new PDF40(pathPDF);
                    p.Imprimir(impresora, copias);
                    impreso.setExito(true);
                    impreso.addErrorDetallado("Impreso de manera correcta.");
                } catch (Exception e) {
                    logger.error("Error en la impresión.", e);
                    impreso.setExito(false);
                    impreso.addErrorDetallado(e.getMessage());
                } finally {
                    // Set in finally so the end marker appears on both success and failure, and
                    // the polling in getRespuestas stops waiting.
                    impreso.setErrorGeneral("Terminado");
                }
            });
            t.start();
        }
    }

    void ThreadEmail(String[] pathPDF, String[] pathXML, String folioFEL, String correos) {
        emailEnviado = new Respuesta();
        Thread t = new Thread(() -> {
            EmailEnvio emailEnvio = new EmailEnvio(
                    cs.getRemitente(),
                    cs.getContraseña(),
                    cs.getSmtp(),
                    cs.getPuerto(),
                    cs.getCifrado());

            EmailObject emailObject = new EmailObject();
            // The "#SF#" placeholder is replaced in both subject and body; a template "Factura
            // #SF#" with folio "A-15" becomes "Factura A-15".
            emailObject.setAsunto(cs.getAsunto().replace("#SF#", folioFEL));
            emailObject.setMensaje(cs.getMensaje().replace("#SF#", folioFEL));
            emailObject.setPara(correos);
            // Every PDF path and then every XML path is attached without an existence check; only
            // the additional attachment below is checked.
            for (String p : pathPDF) {
                emailObject.addAdjuntos(new File(p));
            }
            for (String p : pathXML) {
                emailObject.addAdjuntos(new File(p));
            }
            if (new File(cs.getAdjuntoAdicional()).exists()) {
                emailObject.addAdjuntos(new File(cs.getAdjuntoAdicional()));
            }
            emailObject.setFecha(new Date());
            emailObject.setConfirmacionRecibido(cs.isConfirmacionRecibido());

            Respuesta aux = emailEnvio.sendEmail(emailObject);
            emailEnviado.setExito(aux.isExito());
            emailEnviado.setErrorGeneral("Terminado");
            emailEnviado.setErroresDetallados(aux.getErroresDetallados());
        });
        t.start();
    }

    void ThreadRespaldo(File path) {
        archivoRespaldado = new Respuesta();
        Thread t = new Thread(() -> {
            try {
                DropBox dp = new DropBox(ce);
                // A path that does not exist skips the upload but the job is still recorded as
                // successful.
                if (path.exists()) {
                    dp.cargarArchivo(path);
                }
                archivoRespaldado.setExito(true);
            } catch (Exception e) {
                EmailEnvio emailEnvio = new EmailEnvio();
                EmailObject emailObject = new EmailObject();
                emailObject.setAsunto("Error al respaldar xml de cliente: " + ce.getRfc());
                emailObject.setMensaje("Este correo es para protección y resguardo de información, "
                        + "el archivo no pudo ser respaldado debido a: " + e.getMessage());
                emailObject.setPara("soporte@proveedor.example");
                if (new File("Sistema/Timbrador.log").exists()) {
                    emailObject.addAdjuntos(new File("Sistema/Timbrador.log"));
                }
                emailObject.addAdjuntos(path);

                emailObject.setFecha(new Date());
                emailObject.setConfirmacionRecibido(cs.isConfirmacionRecibido());
                emailEnvio.sendEmail(emailObject);
                archivoRespaldado.setExito(false);
                archivoRespaldado.addErrorDetallado(e.getMessage());
            } finally {
                // Guarantees the end marker whichever branch ran.
                archivoRespaldado.setErrorGeneral("Terminado");
            }
        });
        t.start();
    }

    void ThreadCancelacion(String[] pathPDF, String[] pathXML, String folioFEL, String correos, String uuid) {
        emailCancelacion = new Respuesta();
        Thread t = new Thread(() -> {
            EmailEnvio emailEnvio = new EmailEnvio(cs.getRemitente(),
                    cs.getContraseña(),
                    cs.getSmtp(),
                    cs.getPuerto(),
                    cs.getCifrado());

            EmailObject emailObject = new EmailObject();
            // Fixed subject and a body built from folio and UUID; unlike ThreadEmail, no cs
            // templates and no additional attachment are used.
            emailObject.setAsunto("Cancelación de un comprobante.");
            emailObject.setMensaje("Se le informa que el comprobante con folio " + folioFEL + " y UUID " + uuid + " ha sido cancelado, por lo que no podrá acreditar ni deducir dicho comprobante.");
            emailObject.setPara(correos);
            for (String p : pathPDF) {
                emailObject.addAdjuntos(new File(p));
            }
            for (String p : pathXML) {
                emailObject.addAdjuntos(new File(p));
            }
            emailObject.setFecha(new Date());
            emailObject.setConfirmacionRecibido(cs.isConfirmacionRecibido());

            Respuesta aux = emailEnvio.sendEmail(emailObject);
            emailCancelacion.setExito(aux.isExito());
            emailCancelacion.setErrorGeneral("Terminado");
            emailCancelacion.setErroresDetallados(aux.getErroresDetallados());
        });
        t.start();
    }

    List<Respuesta> getRespuestas() {
        // The fields are reassigned after construction, so refresh the list with the current ones
        resps.clear();
        resps.add(emailError);
        resps.add(impreso);
        resps.add(emailEnviado);
        resps.add(archivoRespaldado);
        resps.add(emailCancelacion);

        // Waits at most 5 rounds of 2 seconds (about 10 s) while some started job has not yet set
        // its general message to "Terminado"; a running job has no message yet.
        for (int i = 0; i < 5; i++) {
            Respuesta r = resps.stream().filter(Objects::nonNull)
                    .filter(resp -> !"Terminado".equalsIgnoreCase(resp.getErrorGeneral()))
                    .findAny()
                    .orElse(null);
            if (r == null) {
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }

        // After the last round, unfinished results are still returned as they stand; only
        // never-started (null) slots are dropped, in a new list.
        return resps.stream().filter(Objects::nonNull).collect(Collectors.toList());
        
    }
}
