/*
 * Exercises EmailEnvio against a GreenMail SMTP server that runs inside the test JVM and is
 * started afresh for each test on a dynamic port, so nothing is sent to a real mail host. Each
 * test builds an EmailObject with correo and sends it through sendEmail. It then inspects either
 * the messages GreenMail captured or the Respuesta that reports the failure. iniciar must run
 * before puerto is called. detener clears the support-account system properties so that one test's
 * overrides do not carry into the next.
 */
package com.welrorel.cfdicore.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailEnvioTest {

    /**
     * Replaced by every iniciar call; the account registered there is the one the invoicing tests
     * authenticate as.
     */
    private GreenMail smtp;

    @TempDir
    File tmp;

    @BeforeEach
    void iniciar() {
        // A dynamic port avoids clashing with other servers that may hold the fixed test ports.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.setUser("facturas@empresa.example", "facturas@empresa.example", "secreto");
        smtp.start();
    }

    @AfterEach
    void detener() {
        smtp.stop();
        // Cleared even for tests that never set them; clearing an absent property has no effect.
        System.clearProperty("soporte.smtp");
        System.clearProperty("soporte.puerto");
    }

    /**
     * Only meaningful while the server is running; fallosVuelvenEnLaRespuesta reads it before
     * stopping the server so that it keeps a port with nothing listening.
     */
    private int puerto() {
        return smtp.getSmtp().getPort();
    }

    private static EmailObject correo(String para, String mensaje) {
        EmailObject o = new EmailObject();
        o.setAsunto("Factura A-15");
        o.setMensaje(mensaje);
        o.setPara(para);
        o.setFecha(new Date());
        return o;
    }

    @Test
    void enviaADosDestinatariosConAdjuntoYAcuse() throws Exception {
        File xml = new File(tmp, "A-15.xml");
        Files.write(xml.toPath(), "<cfdi:Comprobante/>".getBytes(StandardCharsets.UTF_8));
        // Two comma-separated addresses in one para string; the test expects two delivered copies,
        // and each copy lists both recipients.
        EmailObject o = correo("cliente@uno.example, compras@dos.example", "Le enviamos su factura A-15.\nGracias.");
        o.addAdjuntos(xml);
        o.setConfirmacionRecibido(true);

        Respuesta r = new EmailEnvio("facturas@empresa.example", "secreto", "127.0.0.1", puerto(), "Ninguno").sendEmail(o);

        assertTrue(r.isExito(), r.toString());
        // Waits up to five seconds for two messages, because GreenMail stores one received copy
        // per recipient.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage[] recibidos = smtp.getReceivedMessages();
        assertEquals(2, recibidos.length);
        MimeMessage m = recibidos[0];
        assertEquals("Factura A-15", m.getSubject());
        assertEquals(2, m.getAllRecipients().length);
        // Setting confirmacionRecibido is expected to add a read-receipt header that points back
        // to the sending account.
        assertEquals("facturas@empresa.example", m.getHeader("Disposition-Notification-To", null));
        Multipart partes = (Multipart) m.getContent();
        assertEquals(2, partes.getCount());
        // Line endings are normalised because the body comes back with CRLF after passing through
        // SMTP.
        assertEquals("Le enviamos su factura A-15.\nGracias.", ((String) partes.getBodyPart(0).getContent()).replace("\r\n", "\n"));
        BodyPart adjunto = partes.getBodyPart(1);
        assertEquals("A-15.xml", adjunto.getFileName());
        assertEquals("<cfdi:Comprobante/>", new String(adjunto.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void cuentaDeSoporteEnviaHtml() throws Exception {
        // These properties redirect the support account, used by the no-argument constructor, to
        // the local server.
        System.setProperty("soporte.smtp", "127.0.0.1");
        System.setProperty("soporte.puerto", String.valueOf(puerto()));
        // remitente and contraseña of the support account come from servicios.properties
        smtp.setUser("alertas@empresa.example", "alertas@empresa.example", "alertas");

        // The support credentials can only log in because a matching account was registered on
        // GreenMail just above.
        Respuesta r = new EmailEnvio().sendEmail(correo("soporte@empresa.example", "<html><body><b>Error</b></body></html>"));

        assertTrue(r.isExito(), r.toString());
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("alertas@empresa.example", m.getFrom()[0].toString());
        BodyPart cuerpo = ((Multipart) m.getContent()).getBodyPart(0);
        // A mensaje written as HTML is expected to become a text/html first body part.
        assertTrue(cuerpo.isMimeType("text/html"));
        assertTrue(GreenMailUtil.getBody(cuerpo).contains("<b>Error</b>"));
    }

    @Test
    void fallosVuelvenEnLaRespuesta() {
        // Requesting TLS against this plain SMTP setup is expected to fail with the STARTTLS
        // problem reported inside the Respuesta rather than thrown; nothing may be delivered.
        Respuesta tls = new EmailEnvio("facturas@empresa.example", "secreto", "127.0.0.1", puerto(), "TLS")
                .sendEmail(correo("cliente@uno.example", "hola"));
        assertFalse(tls.isExito());
        assertTrue(tls.toString().contains("STARTTLS"), tls.toString());
        assertEquals(0, smtp.getReceivedMessages().length);

        int cerrado = puerto();
        // Once the server is stopped the remembered port is closed, so the connection fails, and
        // the failure must still come back as a Respuesta with detailed errors.
        smtp.stop();
        Respuesta r = new EmailEnvio("facturas@empresa.example", "secreto", "127.0.0.1", cerrado, "Ninguno")
                .sendEmail(correo("cliente@uno.example", "hola"));
        assertFalse(r.isExito());
        assertFalse(r.getErroresDetallados().isEmpty());
    }
}
