/*
 * Builds a MIME message from an EmailObject and sends it over SMTP with JavaMail, reporting the
 * outcome in a Respuesta instead of throwing. The account settings are fixed per instance: they
 * are either passed in, or read from the soporte keys of Servicios, where an unparseable port
 * becomes 25. sendEmail first gets Session properties from propiedades (host, port, auth when a
 * password is present, timeouts and encryption mode). It then builds a multipart body with one
 * text or HTML part, chosen by esHtml, followed by one part per attachment. Exceptions raised
 * while building or sending are caught, and each exception in the cause chain is copied into the
 * Respuesta details.
 */
package com.welrorel.cfdicore.email;

import com.welrorel.cfdicore.Servicios;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import java.io.File;
import java.util.Date;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Envía un {@link EmailObject} por SMTP con la cuenta indicada o, con el constructor sin argumentos, con la cuenta
 * de soporte (claves {@code soporte.*} de {@link Servicios}). {@link #sendEmail} nunca lanza excepciones.
 */
public class EmailEnvio {

    // Cifrados que se entienden (los mismos que ofrece el Configurador): "Ninguno", "SSL" (SMTPS) y "TLS" (STARTTLS obligatorio).
    private static final String[] CIFRADOS = {"Ninguno", "SSL", "TLS"};

    private static final Logger LOG = Logger.getLogger(EmailEnvio.class);
    /**
     * Milliseconds (30 s) used for the connect, read and write timeouts; kept as a String because
     * it goes into a Properties object.
     */
    private static final String TIEMPO_ESPERA = "30000";

    private final String remitente;
    private final String contraseña;
    private final String smtp;
    private final int puerto;
    private final String cifrado;

    /** Envía como la cuenta de soporte configurada en {@code servicios.properties}. */
    public EmailEnvio() {
        // The port goes through puerto, so a missing or non-numeric value yields 25 instead of
        // failing the constructor.
        this(Servicios.get("soporte.remitente"), Servicios.get("soporte.contrasena"), Servicios.get("soporte.smtp"),
                puerto(Servicios.get("soporte.puerto")), Servicios.get("soporte.cifrado"));
    }

    public EmailEnvio(String remitente, String contraseña, String smtp, int puerto, String cifrado) {
        this.remitente = remitente;
        this.contraseña = contraseña;
        this.smtp = smtp;
        this.puerto = puerto;
        this.cifrado = cifrado;
    }

    private static int puerto(String valor) {
        try {
            // trimToEmpty turns null into "", which parseInt rejects, so null, blank and "abc" all
            // give 25, while " 587 " gives 587.
            return Integer.parseInt(StringUtils.trimToEmpty(valor));
        } catch (NumberFormatException e) {
            return 25;
        }
    }

    /** Envía el correo; el resultado (y el motivo de un fallo) viene en la Respuesta. */
    public Respuesta sendEmail(EmailObject email) {
        Respuesta r = new Respuesta();
        try {
            // Thrown inside the try, so the caller gets a failed Respuesta whose detail is
            // "MessagingException: No hay destinatarios." rather than an exception.
            if (StringUtils.isBlank(email.getPara())) {
                throw new MessagingException("No hay destinatarios.");
            }
            // propiedades may throw for an unknown encryption name; that lands in the catch below
            // like any send failure.
            Session session = Session.getInstance(propiedades());
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(remitente));
            // parse splits the comma-separated list; a malformed address throws AddressException,
            // which is reported in the Respuesta.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getPara().trim()));
            msg.setSubject(StringUtils.defaultString(email.getAsunto()), "UTF-8");
            msg.setSentDate(email.getFecha() != null ? email.getFecha() : new Date());
            if (email.isConfirmacionRecibido()) {
                // Asks the recipient's client to send a read receipt to the sender address.
                msg.setHeader("Disposition-Notification-To", remitente);
            }
            MimeMultipart partes = new MimeMultipart();
            MimeBodyPart cuerpo = new MimeBodyPart();
            String mensaje = StringUtils.defaultString(email.getMensaje());
            // The html subtype makes the part text/html; otherwise it is text/plain, both encoded
            // as UTF-8.
            if (esHtml(mensaje)) {
                cuerpo.setText(mensaje, "UTF-8", "html");
            } else {
                cuerpo.setText(mensaje, "UTF-8");
            }
            partes.addBodyPart(cuerpo);
            // Attachments follow the body in list order; an empty list leaves only the body part,
            // and an unreadable file fails the whole send.
            for (File f : email.getAdjuntos()) {
                MimeBodyPart adjunto = new MimeBodyPart();
                adjunto.attachFile(f);
                // Encodes non-ASCII names such as "factura ñ.pdf" per RFC 2047 so they survive in
                // the header.
                adjunto.setFileName(MimeUtility.encodeText(f.getName(), "UTF-8", null));
                partes.addBodyPart(adjunto);
            }
            msg.setContent(partes);
            // Uses the same condition that sets mail.smtp.auth in propiedades, so authentication
            // and the credentials passed here stay consistent.
            if (StringUtils.isNotEmpty(contraseña)) {
                Transport.send(msg, remitente, contraseña);
            } else {
                Transport.send(msg);
            }
            r.setExito(true);
            // On success errorGeneral carries an informational text, not an error.
            r.setErrorGeneral("Correo enviado");
        } catch (Exception e) {
            LOG.error("No se pudo enviar el correo a " + email.getPara(), e);
            r.setExito(false);
            r.setErrorGeneral("No se pudo enviar el correo");
            // Adds one detail per throwable in the cause chain; for example, a MessagingException
            // wrapping a SocketTimeoutException gives two entries.
            for (Throwable t = e; t != null; t = t.getCause()) {
                r.addErrorDetallado(t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return r;
    }

    private Properties propiedades() throws MessagingException {
        Properties p = new Properties();
        p.put("mail.smtp.host", StringUtils.defaultString(smtp));
        p.put("mail.smtp.port", String.valueOf(puerto));
        p.put("mail.smtp.auth", String.valueOf(StringUtils.isNotEmpty(contraseña)));
        p.put("mail.smtp.connectiontimeout", TIEMPO_ESPERA);
        p.put("mail.smtp.timeout", TIEMPO_ESPERA);
        p.put("mail.smtp.writetimeout", TIEMPO_ESPERA);
        // A null or blank setting is treated as "Ninguno"; the comparisons below ignore case, so
        // "ssl" also works.
        String c = StringUtils.defaultIfEmpty(StringUtils.trimToEmpty(cifrado), CIFRADOS[0]);
        if (c.equalsIgnoreCase("SSL")) {
            // SSL here means TLS from the first byte of the connection, with the server host name
            // checked against its certificate.
            p.put("mail.smtp.ssl.enable", "true");
            p.put("mail.smtp.ssl.checkserveridentity", "true");
        } else if (c.equalsIgnoreCase("TLS")) {
            p.put("mail.smtp.starttls.enable", "true");
            // Required STARTTLS makes the send fail if the server does not offer it, instead of
            // continuing unencrypted.
            p.put("mail.smtp.starttls.required", "true");
            p.put("mail.smtp.ssl.checkserveridentity", "true");
        } else if (!c.equalsIgnoreCase(CIFRADOS[0])) {
            // Any other name, such as "STARTTLS", fails the send before connecting.
            throw new MessagingException("Cifrado desconocido: " + cifrado);
        }
        return p;
    }

    private static boolean esHtml(String mensaje) {
        String m = mensaje.trim().toLowerCase();
        // Example: "<b>Hola</b>" counts as HTML, while "Hola <b>x</b>" (does not start with "<")
        // and "<3 gracias" (no tag) stay plain text.
        return m.startsWith("<") && (m.contains("<html") || m.contains("<body") || m.contains("</"));
    }
}
