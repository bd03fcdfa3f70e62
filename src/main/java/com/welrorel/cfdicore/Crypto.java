package com.welrorel.cfdicore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Manejo de los sellos digitales (CSD) del SAT: lee el certificado .cer (DER) y la llave privada .key
 * (PKCS#8 cifrada, DER) y los guarda en el almacén de llaves del programa (PKCS12) con el RFC de la
 * empresa como alias.
 */
public final class Crypto {

    private static final Logger logger = Logger.getLogger(Crypto.class);

    /** Tipo del almacén de llaves del programa. */
    public static final String TIPO_KEYSTORE = "PKCS12";

    private static final Pattern RFC = Pattern.compile("[A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3}");

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private Crypto() {
    }

    /** Lee un certificado X.509 (DER o PEM). */
    private static X509Certificate leerCertificado(File cer) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(cer)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Descifra la llave privada PKCS#8 (DER) del SAT con su contraseña. */
    private static PrivateKey leerLlave(File key, String password) throws Exception {
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(key.toPath()));
        return new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getPrivateKey(
                info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder()
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password.toCharArray())));
    }

    private static KeyStore cargarKeystore(File keystore, String ksPassword)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(TIPO_KEYSTORE);
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, ksPassword.toCharArray());
        }
        return ks;
    }

    /** El número de certificado del SAT: los bytes del número de serie leídos como dígitos ASCII. */
    public static String getNoCertificado(File cer) throws IOException, CertificateException {
        return new String(leerCertificado(cer).getSerialNumber().toByteArray(), StandardCharsets.US_ASCII).trim();
    }

    /**
     * El RFC del titular del certificado. El SAT lo pone en x500UniqueIdentifier ("RFC / CURP");
     * si no está, se busca en el resto del sujeto (CN primero).
     */
    public static String getRfcFromCertificate(File cer) throws IOException, CertificateException {
        X500Name sujeto = X500Name.getInstance(leerCertificado(cer).getSubjectX500Principal().getEncoded());
        for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[]{BCStyle.UNIQUE_IDENTIFIER, BCStyle.CN}) {
            for (RDN rdn : sujeto.getRDNs(oid)) {
                String valor = IETFUtils.valueToString(rdn.getFirst().getValue()).toUpperCase();
                Matcher m = RFC.matcher(valor);
                if (m.find()) {
                    return m.group();
                }
            }
        }
        Matcher m = RFC.matcher(sujeto.toString().toUpperCase());
        return m.find() ? m.group() : null;
    }

    /** true si la llave se descifra con la contraseña y corresponde al certificado. */
    public static boolean verificarCertificado(String cerPath, String keyPath, String keyPassword) {
        try {
            X509Certificate cert = leerCertificado(new File(cerPath));
            PrivateKey key = leerLlave(new File(keyPath), keyPassword);
            byte[] prueba = "verificacion".getBytes(StandardCharsets.UTF_8);
            String alg = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
            Signature firma = Signature.getInstance(alg);
            firma.initSign(key);
            firma.update(prueba);
            byte[] sello = firma.sign();
            firma.initVerify(cert.getPublicKey());
            firma.update(prueba);
            return firma.verify(sello);
        } catch (Exception e) {
            logger.warn("El certificado no corresponde a la llave o la contraseña es incorrecta: " + e.getMessage());
            return false;
        }
    }

    /** Crea el almacén vacío si no existe; false si no se pudo crear. */
    public static boolean crearKeystore(File keystore, String ksPassword) {
        if (keystore.isFile()) {
            return true;
        }
        try {
            if (keystore.getAbsoluteFile().getParentFile() != null) {
                keystore.getAbsoluteFile().getParentFile().mkdirs();
            }
            KeyStore ks = KeyStore.getInstance(TIPO_KEYSTORE);
            ks.load(null, null);
            try (OutputStream out = new FileOutputStream(keystore)) {
                ks.store(out, ksPassword.toCharArray());
            }
            return true;
        } catch (Exception e) {
            logger.error("No se pudo crear el almacén de llaves " + keystore, e);
            return false;
        }
    }

    /** Guarda certificado y llave en el almacén bajo el alias (reemplaza el anterior). */
    public static boolean importKey(File keystore, String ksPassword, String cerPath, String keyPath,
                                    String keyPassword, String alias) {
        try {
            if (!crearKeystore(keystore, ksPassword)) {
                return false;
            }
            KeyStore ks = cargarKeystore(keystore, ksPassword);
            ks.setKeyEntry(alias, leerLlave(new File(keyPath), keyPassword), ksPassword.toCharArray(),
                    new Certificate[]{leerCertificado(new File(cerPath))});
            try (OutputStream out = new FileOutputStream(keystore)) {
                ks.store(out, ksPassword.toCharArray());
            }
            return true;
        } catch (Exception e) {
            logger.error("Error al importar el sello " + alias + " al almacén de llaves.", e);
            return false;
        }
    }

    /** true si el almacén tiene una entrada con el alias. */
    public static boolean AliasEnKeystore(File keystore, String ksPassword, String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        return cargarKeystore(keystore, ksPassword).containsAlias(alias);
    }

    /** El certificado guardado bajo el alias, o null. */
    public static Certificate getCertificado(File keystore, String ksPassword, String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        return cargarKeystore(keystore, ksPassword).getCertificate(alias);
    }

    /** La llave privada guardada bajo el alias, o null. */
    public static PrivateKey getPrivateKey(File keystore, String ksPassword, String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
        Key key = cargarKeystore(keystore, ksPassword).getKey(alias, ksPassword.toCharArray());
        return key instanceof PrivateKey ? (PrivateKey) key : null;
    }

    /** Fecha de fin de vigencia del certificado guardado bajo el alias, o null. */
    public static Date getFechaCaducidadCertificado(String keystorePath, String ksPassword, String alias)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        Certificate cert = getCertificado(new File(keystorePath), ksPassword, alias);
        return cert instanceof X509Certificate ? ((X509Certificate) cert).getNotAfter() : null;
    }

    /** El par certificado-llave como PKCS#12 en Base64, protegido con pfxPassword; null si falla. */
    public static String getPFXString(String cerPath, String keyPath, String keyPassword, String pfxPassword) {
        try {
            X509Certificate cert = leerCertificado(new File(cerPath));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("1", leerLlave(new File(keyPath), keyPassword), pfxPassword.toCharArray(), new Certificate[]{cert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, pfxPassword.toCharArray());
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            logger.error("Error al generar la cadena PFX.", e);
            return null;
        }
    }
}
