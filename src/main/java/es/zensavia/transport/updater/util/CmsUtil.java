/*
 * Decrypts CMS enveloped data and checks CMS signed data, both with the BouncyCastle provider,
 * through a lazily created single instance. The constructor registers the provider, loads an X.509
 * certificate from a key store and keeps it for `verify`. Most library calls are routed through
 * helper methods that each link a `CallSite` once via a shared bootstrap and cache it, or its
 * linkage error, in `Linkage.cells`. `decrypt` and `verify` each accept exactly one recipient or
 * signer and report other failures as unchecked exceptions.
 */
package es.zensavia.transport.updater.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsUtil {

    private static final Logger logger = LoggerFactory.getLogger(CmsUtil.class);

    /**
     * Assigned once in the constructor; `verify` takes its public key to check every signature.
     */
    private X509Certificate certificate;
    /**
     * The same provider object is registered by the constructor and passed explicitly to
     * `signer.verify`.
     */
    private BouncyCastleProvider provider = new BouncyCastleProvider();

    private static CmsUtil instance;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static CmsUtil getInstance() {
        if (instance == null) {
            instance = new CmsUtil();
        }
        return instance;
    }

    /**
     * Forces construction now, so an `IllegalStateException` from the constructor comes from this
     * call rather than from the first use.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Order matters: the provider is registered before any certificate or key store work.
     */
    private CmsUtil() {
        addProvider(provider);
        try {
            // The returned factory is discarded; only a `CertificateException` thrown here affects
            // the outcome.
            getCertificateFactory(c$c.o(""));
            KeyStore keyStore = es.zensavia.transport.a.e.a();
            // The cast throws `ClassCastException`, which is not caught here, if the stored entry
            // is not an X.509 certificate.
            certificate = (X509Certificate) getCertificate(keyStore, c$c.o(""));
        } catch (CertificateException | KeyStoreException e) {
            // Both checked failures are logged and turned into an unchecked error, so no
            // half-built instance is stored in `instance`.
            logger.error(c$c.o(""), e);
            throw new IllegalStateException(e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(c$c.o(""), certificate);
        }
    }

    /**
     * Parses the enveloped structure from a buffered view of `in`, unwraps the content for the
     * single recipient and streams the plaintext into `out`.
     */
    public static void decrypt(final InputStream in, final OutputStream out) {
        try {
            CMSEnvelopedDataParser enveloped = new CMSEnvelopedDataParser(
                    new BufferedInputStream(in));
            RecipientInformationStore recipientInfos = enveloped
                    .getRecipientInfos();

            int size = recipientInfos.size();
            // Zero or several recipients are rejected; the message appends the actual count, for
            // example 2.
            if (size != 1) {
                throw new IllegalArgumentException(recipientCountMessage(appendRecipientCount(new StringBuilder(d$b.C("")),
                        size)));
            }

            Iterator it = recipientInfos.getRecipients()
                    .iterator();
            // Only key-transport recipients are handled; any other recipient type fails this cast
            // with an uncaught `ClassCastException`.
            KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) it.next();
            es.zensavia.transport.a.b pk = es.zensavia.transport.a.b.a();

            // The key comes from `pk.e()`; by this library signature the second argument names the
            // JCE provider, hence the `NoSuchProviderException` below.
            CMSTypedStream recData = recipient.getContentStream(pk.e(),
                    d$b.C(""));

            // Copies until the content stream ends, so `out` receives the whole decrypted payload
            // before the parser is closed.
            IOUtils.copy(recData.getContentStream(), out);

            enveloped.close();
        } catch (CMSException | NoSuchProviderException | IOException ex) {
            // Every checked failure, including malformed input, is reported as an
            // `IllegalArgumentException` carrying the original cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Checks that `signedIn` holds one signature made with the stored certificate's key and, only
     * if it does, writes the signed content to `out`.
     */
    public final void verify(final InputStream signedIn,
                             final OutputStream out) {
        try {
            try {
                CMSSignedData cms = new CMSSignedData(signedIn);
                SignerInformationStore signers = cms.getSignerInfos();
                int size = signers.size();
                // Exactly one signer is required; a count of 0 or 2 ends here with the count in
                // the message.
                if (size != 1) {
                    throw new IllegalArgumentException(signerCountMessage(appendSignerCount(new StringBuilder(d$b.C("")), size)));
                }

                SignerInformation signer = (SignerInformation) signers.getSigners().iterator().next();
                PublicKey pubKey = getPublicKey(certificate);
                // A signature that does not match is reported with the signer's identifier
                // appended to the message.
                if (!signer.verify(pubKey, provider)) {
                    throw new IllegalArgumentException(signerIdMessage(appendSignerId(new StringBuilder(d$b.C("")),
                            signer.getSID())));
                }

                // Content is written only after verification succeeds, so `out` never gets
                // unverified data.
                CMSProcessable cp = cms.getSignedContent();
                cp.write(out);
            } catch (CMSException | NoSuchAlgorithmException | NoSuchProviderException ex) {
                // Library failures are logged, then wrapped in `IOException`; the outer catch
                // passes it and the `IllegalArgumentException`s above on unchanged.
                logger.error(d$b.C(""), ex);
                throw new IOException(ex);
            }
        } catch (Throwable undeclared) {
            // checked exceptions leave this method undeclared
            throw rethrow(undeclared);
        }
    }

    // Resolves a call site from an encoded owner/name/descriptor string.
    private static Object Gq(final Object lookup, Object name, Object type,
                             Object data) {
        // Works out a method handle from `data`: it XORs the characters with a keystream keyed by
        // `name`, reads an owner class, a method name and a descriptor from the result, and adapts
        // the handle to `type`.
        MethodHandle handle;
        try {
            int k0 = 0;
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            // Packs the first eight characters of `name` into four ints, higher index in the upper
            // 16 bits; a shorter name fails and ends as `BootstrapMethodError`.
            int[] key = new int[4];

            char[] nameChars;
            try {
                nameChars = (char[]) name;
            } catch (Exception notChars) {
                nameChars = ((String) name).toCharArray();
            }
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];

            char[] chars;
            // A `char[]` is transformed in place, while a `String` is first copied by
            // `toCharArray`.
            try {
                chars = (char[]) data;
            } catch (Exception notChars) {
                chars = ((String) data).toCharArray();
            }

            for (int i = 0, length = chars.length; i < length; i++) {
                // At each multiple of 8, 48 mixing rounds refresh k0 to k3; they are never reset,
                // so each block's keystream depends on all earlier blocks.
                if (i % 8 == 0) {
                    int round = 0;
                    while (round <= 47) {
                        k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[round % 4] + round);
                        k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[round % 4] + round);
                        k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[round % 4] + round);
                        k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[round % 4] + round);
                        round++;
                    }
                }

                // Compound `^=` keeps only the low 16 bits, so positions 0, 2, 4 and 6 use the
                // upper halves of k0 and k2, and the others use the lower halves of k1 and k3.
                switch (i % 8) {
                    case 0:
                        chars[i] ^= k0 >> 16;
                        break;
                    case 1:
                        chars[i] ^= k1;
                        break;
                    case 2:
                        chars[i] ^= k2 >> 16;
                        break;
                    case 3:
                        chars[i] ^= k3;
                        break;
                    case 4:
                        chars[i] ^= k0 >> 16;
                        break;
                    case 5:
                        chars[i] ^= k1;
                        break;
                    case 6:
                        chars[i] ^= k2 >> 16;
                        break;
                    case 7:
                        chars[i] ^= k3;
                        break;
                    default:
                        break;
                }
            }

            // Layout after transformation: `chars[1]` is the owner name length, the owner starts
            // at index 2, its name length sits just after it, then the name, then the descriptor;
            // with `chars[1]` = 5 and a name length of 3 the descriptor starts at index 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));

            // A selector of 184 chooses a static method; any other value looks up a virtual method
            // on `owner`.
            switch (chars[0]) {
                case 184:
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars,
                            chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(
                            chars, chars[1] + chars[chars[1] + 2] + 3, chars.length
                                    - (chars[1] + chars[chars[1] + 2] + 3)),
                            CmsUtil.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars,
                            chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(
                            chars, chars[1] + chars[chars[1] + 2] + 3, chars.length
                                    - (chars[1] + chars[chars[1] + 2] + 3)),
                            CmsUtil.class.getClassLoader()));
                    break;
            }

            // Adapts the handle to the exact call-site type the caller asked for, so `invokeExact`
            // at that site matches.
            handle = handle.asType((MethodType) type);
        } catch (Exception e) {
            // Any lookup, parse or index failure ends as a `BootstrapMethodError` without a cause.
            throw new BootstrapMethodError();
        }

        return new ConstantCallSite(handle);
    }

    /**
     * Throws the given throwable unchanged; `T` is inferred as unchecked, so checked exceptions
     * need no `throws` clause, and the return type lets callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use and then calls its target as `(Object)int`; the `Object` parameter
     * and the `int` cast keep the `invokeExact` type the same as `addProviderType`.
     */
    private static int addProvider(Object provider) {
        Linkage linked = Linkage.cells.get(0);
        // If another thread links first, `remember` returns that thread's stored entry, not this
        // one's.
        if (linked == null) {
            try {
                linked = Linkage.remember(0, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", addProviderType(),
                        ""), null);

            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows the same error without
                // linking again.
                linked = Linkage.remember(0, null, error);

            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(provider);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the four-`Object` shape of `bootstrapType` and
     * caches it in cell 1 for every other linker.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.remember(1, MethodHandles.lookup().findStatic(
                        CmsUtil.class, "", bootstrapType()), null);

            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching `LinkageError` before
                // they are cached.
                linked = Linkage.remember(1, null, Linkage.failure(error));

            } catch (LinkageError error) {
                linked = Linkage.remember(1, null, error);

            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, type and data, all passed as `Object`, returning `Object`; the same shape as
     * `Gq`.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type for cell 0: one `Object` argument, `int` result.
     */
    private static MethodType addProviderType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};

        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 2; the checked `CertificateException` still reaches the caller because
     * `Linkage.rethrow` does not wrap it.
     */
    private static CertificateFactory getCertificateFactory(Object certType) throws CertificateException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.remember(2, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", getCertificateFactoryType(),
                        ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(2, null, error);

            }
        }

        try {
            return (CertificateFactory) ((CallSite) linked.get()).getTarget()
                    .invokeExact(certType);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType getCertificateFactoryType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};

        return MethodType.methodType(CertificateFactory.class, parameters);
    }

    /**
     * Cell 3, called as `(Object, Object)Certificate` with the key store first and the alias
     * second.
     */
    private static Certificate getCertificate(Object keyStore, Object alias) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.remember(3, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", getCertificateType(),
                        ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(3, null, error);

            }
        }

        try {
            return (Certificate) ((CallSite) linked.get()).getTarget()
                    .invokeExact(keyStore, alias);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType getCertificateType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};

        return MethodType.methodType(Certificate.class, parameters);
    }

    /**
     * Cell 4 turns the builder from `appendRecipientCount` into the message text for `decrypt`.
     */
    private static String recipientCountMessage(Object builder) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.remember(4, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", textType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(4, null, error);

            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType textType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};

        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 5 appends the recipient count, passed as a primitive `int` to match `appendCountType`.
     */
    private static StringBuilder appendRecipientCount(Object builder, int count) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.remember(5, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendCountType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(5, null, error);

            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget()
                    .invokeExact(builder, count);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType appendCountType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE};

        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 6 uses the same `textType` shape as cell 4 but has its own link and cache entry.
     */
    private static String signerCountMessage(Object builder) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.remember(6, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", textType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(6, null, error);

            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cell 7 appends the signer count for `verify`.
     */
    private static StringBuilder appendSignerCount(Object builder, int count) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.remember(7, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendCountType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(7, null, error);

            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget()
                    .invokeExact(builder, count);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cell 8 gives the public key of the certificate passed in; `verify` passes the stored
     * certificate.
     */
    private static PublicKey getPublicKey(Object cert) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.remember(8, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", getPublicKeyType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(8, null, error);

            }
        }

        try {
            return (PublicKey) ((CallSite) linked.get()).getTarget()
                    .invokeExact(cert);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType getPublicKeyType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};

        return MethodType.methodType(PublicKey.class, parameters);
    }

    /**
     * Cell 9 gives the mismatch message after the signer id has been appended.
     */
    private static String signerIdMessage(Object builder) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.remember(9, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", textType(), ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(9, null, error);

            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cell 10 appends the signer identifier, typed as `Object` because the call-site type is
     * `(Object, Object)StringBuilder`.
     */
    private static StringBuilder appendSignerId(Object builder, Object signerId) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.remember(10, Linkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", appendSignerIdType(),
                        ""), null);

            } catch (LinkageError error) {
                linked = Linkage.remember(10, null, error);

            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget()
                    .invokeExact(builder, signerId);

        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType appendSignerIdType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};

        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Holds one linking result: either a value or the error to rethrow on each use.
     */
    private final static class Linkage {
        /**
         * One slot per index from 0 to 10, each set at most once by `remember`.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
                11);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set keeps the first stored result when threads race, and every caller reads
         * back whichever entry won.
         */
        static Linkage remember(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached error is thrown again on each access instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and data, then requires a `CallSite` whose
         * target type equals the requested type in `args[2]`.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // This check is what makes the later `invokeExact` calls safe to make against the
                // stored target.
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a `Lookup` and which takes at least two
         * parameters, then converts its result to the class given in `args[2]` through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }

                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                MethodHandle mh = MethodHandles.identity((Class<?>) args[2]);
                return mh.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching `LinkageError`, or returns its cause
         * directly if that cause already is one.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the inner cause if there is one, otherwise the reflective
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer `rethrow`, used by every call-site helper.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
