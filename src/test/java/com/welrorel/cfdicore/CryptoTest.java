/*
 * Tests Crypto's certificate, private key and keystore handling against one throwaway seal pair
 * that SelloPrueba writes into a JUnit temporary directory before any test runs. Each test reads
 * the shared cer and key files and checks the call that should succeed with the right password. It
 * then checks that a wrong password or a mismatched key gives false or null instead of an
 * exception. The keystore test creates a PKCS12 store, imports the pair under the RFC alias and
 * reads the certificate, key and expiry back from it.
 */
package com.welrorel.cfdicore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

    static final String RFC = "EKU9003173C9";
    static final String PASS = "12345678a";
    @TempDir
    static File dir;
    static File cer, key;

    @BeforeAll
    static void sello() throws Exception {
        File[] s = SelloPrueba.crear(dir, RFC, PASS);
        cer = s[0];
        key = s[1];
    }

    @Test
    void leeNumeroYRfcDelCertificado() throws Exception {
        assertEquals(SelloPrueba.NO_CERTIFICADO, Crypto.getNoCertificado(cer));
        assertEquals(RFC, Crypto.getRfcFromCertificate(cer));
    }

    @Test
    void verificaQueCertificadoLlaveYContrasenaCorrespondan() throws Exception {
        assertTrue(Crypto.verificarCertificado(cer.getPath(), key.getPath(), PASS));
        assertFalse(Crypto.verificarCertificado(cer.getPath(), key.getPath(), "otra"));
        // This key decrypts with the same password but belongs to another certificate, so
        // verification has to compare the pair and not just open the key.
        File otraLlave = SelloPrueba.crear(new File(dir, "otro"), "AAA010101AAA", PASS)[1];
        assertFalse(Crypto.verificarCertificado(cer.getPath(), otraLlave.getPath(), PASS));
    }

    @Test
    void importaElParYLoEncuentraPorRfc() throws Exception {
        // The Sistema subfolder is never created here, so crearKeystore has to cope with a missing
        // parent folder to return true.
        File ks = new File(dir, "Sistema/keystore.p12");
        assertTrue(Crypto.crearKeystore(ks, "almacen"));
        // On an empty store the alias lookup is false and getCertificado returns null rather than
        // throwing.
        assertFalse(Crypto.AliasEnKeystore(ks, "almacen", RFC));
        assertNull(Crypto.getCertificado(ks, "almacen", RFC));

        assertTrue(Crypto.importKey(ks, "almacen", cer.getPath(), key.getPath(), PASS, RFC));
        // A wrong key password makes the import return false, and the asserts after it show the
        // earlier import is still there.
        assertFalse(Crypto.importKey(ks, "almacen", cer.getPath(), key.getPath(), "otra", RFC));
        assertTrue(Crypto.AliasEnKeystore(ks, "almacen", RFC));
        // The stored certificate must be byte-identical to the DER file.
        assertArrayEquals(Files.readAllBytes(cer.toPath()), Crypto.getCertificado(ks, "almacen", RFC).getEncoded());
        PrivateKey pk = Crypto.getPrivateKey(ks, "almacen", RFC);
        assertNotNull(pk);
        assertNull(Crypto.getPrivateKey(ks, "almacen", "AAA010101AAA"));

        Date caduca = Crypto.getFechaCaducidadCertificado(ks.getAbsolutePath(), "almacen", RFC);
        // Integer division by 86400000 ms per day truncates. The certificate ends DIAS_VIGENCIA
        // days after sello() ran, and some time has passed since then. For example, 365 days minus
        // a few seconds truncates to 364, which is why the accepted range is DIAS_VIGENCIA - 1 to
        // DIAS_VIGENCIA.
        long dias = (caduca.getTime() - System.currentTimeMillis()) / 86400000L;
        assertTrue(dias >= SelloPrueba.DIAS_VIGENCIA - 1 && dias <= SelloPrueba.DIAS_VIGENCIA, "dias " + dias);
    }

    @Test
    void pfxSeAbreConSuContrasena() throws Exception {
        // The result is Base64 text of a PKCS12 store locked with the last argument, not with the
        // key password.
        String pfx = Crypto.getPFXString(cer.getPath(), key.getPath(), PASS, "almacen");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(pfx)), "almacen".toCharArray());
        String alias = ks.aliases().nextElement();
        assertNotNull(ks.getKey(alias, "almacen".toCharArray()));
        assertArrayEquals(Files.readAllBytes(cer.toPath()), ks.getCertificate(alias).getEncoded());
        // A wrong key password gives null.
        assertNull(Crypto.getPFXString(cer.getPath(), key.getPath(), "otra", "almacen"));
    }
}
