package es.zensavia.transport.a;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * The updater's keystore, shipped as a resource beside this class.
 */
public final class e {
    /**
     * The alias of the updater's key pair.
     */
    static final String ALIAS = "updater";

    /**
     * The password of the keystore and of its key.
     */
    static final String PASSWORD = "updater";

    /**
     * The keystore resource, a PKCS12 file.
     */
    private static final String RESOURCE = "updater.p12";

    /**
     * Loads the updater's keystore.
     *
     * @return the loaded keystore
     * @throws KeyStoreException if it can't be read
     */
    public static KeyStore a() throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A relative name, so the file is looked up in this class's package.
        try (InputStream in = e.class.getResourceAsStream(RESOURCE)) {
            // A missing resource gives null here rather than an exception, so it becomes a
            // KeyStoreException naming the file.
            if (in == null) {
                throw new KeyStoreException(RESOURCE);
            }
            // The same password also opens the key.
            keyStore.load(in, PASSWORD.toCharArray());
        } catch (IOException | NoSuchAlgorithmException | CertificateException failure) {
            // Callers then only have to catch KeyStoreException.
            throw new KeyStoreException(failure);
        }
        return keyStore;
    }
}
