package com.welrorel.cfdicore;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Sello (CSD) de prueba hecho al momento: certificado autofirmado con el RFC en el sujeto
 * (x500UniqueIdentifier "RFC / CURP" y CN) y número de serie estilo SAT, más la llave PKCS#8 cifrada en DER.
 */
public final class SelloPrueba {

    /** Número de certificado que llevan los sellos de prueba. */
    public static final String NO_CERTIFICADO = "30001000000500003416";

    /** Vigencia de los sellos de prueba, en días desde hoy. */
    public static final int DIAS_VIGENCIA = 365;

    private SelloPrueba() {
    }

    /** Escribe dir/RFC.cer y dir/RFC.key (cifrada con password); devuelve {cer, key}. */
    public static File[] crear(File dir, String rfc, String password) throws Exception {
        dir.mkdirs();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair par = gen.generateKeyPair();
        X500Name sujeto = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "EMPRESA DE PRUEBA " + rfc)
                .addRDN(BCStyle.UNIQUE_IDENTIFIER, rfc + " / XEXX010101HNEXXXA4")
                .addRDN(BCStyle.C, "MX").build();
        long ahora = System.currentTimeMillis();
        byte[] cer = new JcaX509v3CertificateBuilder(sujeto, new BigInteger(1, NO_CERTIFICADO.getBytes(StandardCharsets.US_ASCII)),
                new Date(ahora - 86400000L), new Date(ahora + DIAS_VIGENCIA * 86400000L), sujeto, par.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())).getEncoded();
        byte[] key = new JcaPKCS8Generator(par.getPrivate(),
                new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.DES3_CBC).setProvider(new BouncyCastleProvider()).setPassword(password.toCharArray()).build())
                .generate().getContent();
        File fCer = new File(dir, rfc + ".cer");
        File fKey = new File(dir, rfc + ".key");
        Files.write(fCer.toPath(), cer);
        Files.write(fKey.toPath(), key);
        return new File[]{fCer, fKey};
    }
}
