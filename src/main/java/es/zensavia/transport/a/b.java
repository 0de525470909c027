package es.zensavia.transport.a;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

/**
 * This client's private key, which opens the update packages enveloped for it.
 */
public final class b {
    private static b instance;

    private final PrivateKey key;

    private b() {
        try {
            // getKey gives null when the alias is missing, so key can be null.
            key = (PrivateKey) e.a().getKey(e.ALIAS, e.PASSWORD.toCharArray());
        } catch (GeneralSecurityException failure) {
            // Wrapped so a() declares no checked exception; after this throw, instance stays null
            // and the next call to a() tries to load the key again.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The one instance, made on first use.
     */
    public static b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /**
     * This client's private key.
     */
    public PrivateKey e() {
        return key;
    }
}
