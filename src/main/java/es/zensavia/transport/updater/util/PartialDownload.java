/*
 * Downloads a resource over HTTPS into a local file, and resumes from the file's current length
 * when the file already holds bytes. The constructor records how many bytes are on disk. download
 * then opens the connection, asks for the rest when that count is positive, accepts only 2xx
 * answers, and appends to or overwrites the file in chunks of up to 8192 bytes while counting
 * them. Every library call and log message goes through a private static wrapper. The wrapper
 * links a method handle on first use through vV, keeps it in a shared slot of Linkage.cells, and
 * invokes it on later calls. Checked exceptions leave download unwrapped through sneakyThrow.
 */
package es.zensavia.transport.updater.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descarga un recurso continuando un fichero parcial
 */
public class PartialDownload {
    
    /**
     * El Log
     */
    private static final Logger log = LoggerFactory.getLogger(PartialDownload.class);
    /**
     * La URL de donde descargar
     */
    private URL url;
    /**
     * El tamaño final del fichero
     */
    private int size;
    /**
     * Los bytes descargados
     */
    private int downloaded;
    /**
     * El fichero donde ir aplicando los cambios
     */
    private File file;
    
    /**
     * Nos permite ralentizar las descargas con una pausa entre lecturas
     */
    public static boolean DOWNLOAD_SLOW_DOWN = false;
    
    /**
     * Un nuevo procesador
     * 
     * @param url
     *            El recurso de donde realizar la descarga
     * @param output
     *            El fichero donde se realizará la descarga
     */
    public PartialDownload(URL url, final File output) {
        this.url = url;
        this.file = output;
        // size stays -1 until download reads a positive length. -1 is the sentinel that download
        // checks before taking the response length as the final size.
        this.size = -1;// aún sin tamaño conocido
        // When the wrapped check on the output succeeds, its length becomes the resume point.
        // Otherwise downloaded keeps the int default 0, so the first download writes a fresh file.
        // The long length is cast to int, so the count keeps its value only up to 2147483647
        // bytes.
        if (exists(output)) {
            downloaded = (int) length(output);
        }
        
        // Log messages in this class are built the same way. A StringBuilder seeded from d$b.C is
        // passed with a value to an append wrapper, and the builder that comes back is handed to a
        // wrapper that returns a String.
        log.debug(toText(appendDownloaded(new StringBuilder(d$b.C("")), downloaded)));
    }
    
    /**
     * La descarga
     * 
     * @throws IOException
     */
    public void download() {
        // Every failure, checked or not, reaches the catch at the end and leaves through
        // sneakyThrow unchanged. That is why the method needs no throws clause despite its network
        // and file calls.
        try {
            // The cast requires the wrapped call to yield an HttpsURLConnection. Any other
            // URLConnection subtype fails here with ClassCastException, before any request is
            // made.
            HttpsURLConnection connection = (HttpsURLConnection) openConnection(url);
            // The two wrappers below each receive 60000, which as milliseconds is one minute.
            setConnectTimeout(connection, 60000);
            setReadTimeout(connection, 60000);
            // Any 3xx status that reaches the check below is rejected, since a code in the 300s
            // divided by 100 gives 3.
            setInstanceFollowRedirects(connection, false);
            
            // Only a resume, with downloaded above zero, adds a request property. Its value is
            // built from the bytes already stored, so with 1000 bytes on disk the value carries
            // 1000 as its start. A fresh download sends no such property.
            if (downloaded > 0) {
                setRequestProperty(connection,
                                    d$b.C(""),
                                    finish(appendText(appendRangeStart(new StringBuilder(d$b.C("")),
                                                                       downloaded),
                                                      d$b.C(""))));
            }
            
            // This map is read from the connection before connect and is only logged. Nothing
            // later in the method depends on it.
            Map headers = headerFields(connection);
            log.debug(mapText(appendHeaders(new StringBuilder(d$b.C("")), headers)));
            
            // connect runs only after the optional request property is set, and before any
            // response field is read below.
            connect(connection);
            String message = responseMessage(connection);
            log.debug(messageText(appendResponseMessage(new StringBuilder(d$b.C("")),
                                                        message)));
                                                        
            // statusCode drives the next two decisions: whether to fail at once, and whether to
            // keep the resume offset.
            int statusCode = responseCode(connection);
            log.debug(codeText(appendResponseCode(new StringBuilder(d$b.C("")),
                                                  statusCode)));
                                                  
            // Integer division groups codes by hundreds. 200 and 206 give 2 and pass, while 304
            // gives 3 and 416 gives 4 and throw IllegalStateException before any byte is written.
            if (statusCode / 100 != 2) { // solo se aceptan respuestas 2xx
                throw new IllegalStateException(statusText(appendStatusCode(new StringBuilder(d$b.C("")),
                                                                            statusCode)));
            }
            
            // si el servidor ignora el rango y envía el recurso completo, se descarga desde el principio
            if (statusCode != HttpsURLConnection.HTTP_PARTIAL) {
                // Resetting here also makes the append flag of the FileOutputStream below false. A
                // 200 answer therefore truncates the stale partial file instead of adding a full
                // copy after it.
                downloaded = 0;
            }
            
            // The value is logged first and checked a few steps below, so a length of -1 still
            // appears in the log before the exception.
            int length = contentLength(connection);
            log.debug(lengthText(appendContentLength(new StringBuilder(d$b.C("")),
                                                     length)));
                                                     
            // manejo de cabecera
            Map receivedHeaders = responseHeaders(connection);
            // The headers are read after connect, so this log shows what the server answered
            // rather than what was sent.
            log.debug(headersText(appendHeaderFields(new StringBuilder(d$b.C("")),
                                                     receivedHeaders)));
                                                     
            // A zero or negative length ends the download with IllegalStateException. The output
            // file is not opened on this path, so its content stays as it was.
            if (length <= 0) {
                throw new IllegalStateException(lengthErrorText(appendLength(new StringBuilder(d$b.C("")),
                                                                             length)));
            }
            
            // se toma el tamaño de la respuesta si no se conocía
            if (size == -1) {
                // Only the first call on an instance sets size. Later calls on the same instance
                // keep that first value whatever length they receive.
                size = length;
            }
            
            // apertura de un flujo hacia el recurso
            InputStream inputStream = openStream(connection);
            // inputFailure and outputFailure record the primary exception, so the finally blocks
            // can close resources without hiding it. The output is closed first, then the input,
            // the same order try-with-resources uses.
            Throwable inputFailure = null;
            
            // The output opens in append mode only while downloaded is positive. After a 206
            // answer new bytes go after the stored ones, and after a 200 answer the file starts
            // empty.
            try {
                // apertura del fichero local para soportar descargas a trozos (se añade solo al continuar)
                FileOutputStream outfile = new FileOutputStream(this.file, downloaded > 0);
                Throwable outputFailure = null;
                // Each pass reads at most 8192 bytes into the buffer and writes exactly the count
                // returned, so short reads are handled without padding.
                try {
                    // Buffer
                    byte data[] = new byte[8192];
                    // comienzo de descarga del fichero
                    boolean reading = true;
                    // This message is logged once, before the first read, so a failure in the
                    // first read follows it in the log.
                    log.debug(d$b.C(""));
                    // The loop ends on -1 or 0 from read, or on an interrupted pause. An exception
                    // thrown inside escapes to the catch below and skips the remaining passes.
                    while (reading) {
                        int count;
                        // si no es el fin del flujo, se mantiene el bucle abierto
                        if ((count = read(inputStream, data)) != -1 && count != 0) {
                            // se escribe lo recibido en el fichero local
                            write(outfile, data, 0, count);
                            // Writing and flushing come before the count is added. downloaded
                            // therefore never gets ahead of what was handed to the file, and a new
                            // instance can resume from the file's length.
                            flush(outfile);
                            // se actualiza el contador del total descargado
                            downloaded += count;
                        } else {
                            // A zero count also stops the loop and gets its own log message, so a
                            // stream that keeps returning 0 cannot make the loop spin.
                            reading = false;
                            if (count == 0) {
                                log.debug(d$b.C(""));
                            }
                        }
                        // Progress is logged once per pass, including the final pass that read
                        // nothing, so the last message shows the total.
                        log.debug(progressText(appendProgress(new StringBuilder(d$b.C("")),
                                                              downloaded)));
                        // DOWNLOAD_SLOW_DOWN is a public static flag shared by every instance.
                        // When it is true, each pass waits 50 ms, so 1000 chunks add at least 50
                        // seconds.
                        if (DOWNLOAD_SLOW_DOWN) {
                            try {
                                // The sleep wrapper rethrows InterruptedException unchanged
                                // through sneakyThrow, which is what lets the catch below receive
                                // it.
                                sleep(50);
                            } catch (InterruptedException ie) {
                                log.error(d$b.C(""), ie);
                                // se conserva la interrupción y se detiene la descarga
                                Thread.currentThread().interrupt();
                                // Stopping here leaves the bytes written so far in the file. The
                                // method then closes both streams and returns normally instead of
                                // throwing.
                                reading = false;
                            }
                        }
                    }
                } catch (final Throwable throwable) {
                    // Rethrowing the same object keeps its type. The finally below then closes the
                    // file and deals with any close failure without losing this one.
                    outputFailure = throwable;
                    throw throwable;
                } finally {
                    // se cierra el fichero conservando el error original
                    if (outputFailure != null) {
                        try {
                            // A failure while closing after an earlier failure is passed, together
                            // with the primary one, to a wrapper and then dropped here. The
                            // primary error is what propagates.
                            closeOutputOnFailure(outfile);
                        } catch (final Throwable closeFailure) {
                            suppressOutputFailure(outputFailure, closeFailure);
                        }
                    } else {
                        // On the normal path a close failure is not caught, so it becomes the
                        // exception of the whole method.
                        closeOutput(outfile);
                    }
                }
            } catch (final Throwable throwable) {
                // Anything thrown by the output block, including its own close failure, becomes
                // the primary failure for closing the input stream.
                inputFailure = throwable;
                throw throwable;
            } finally {
                // se cierra la conexión
                if (inputStream != null) {
                    if (inputFailure != null) {
                        try {
                            closeInputOnFailure(inputStream);
                        } catch (final Throwable closeFailure) {
                            // As on the output side, the close failure is handed with the primary
                            // one to a wrapper and then dropped, so the first error keeps
                            // propagating.
                            suppressInputFailure(inputFailure, closeFailure);
                        }
                    } else {
                        closeInput(inputStream);
                    }
                }
            }
        } catch (final Throwable throwable) {
            // sneakyThrow never returns. The throw keyword only tells Java that this path ends,
            // and the original throwable leaves as it was.
            throw sneakyThrow(throwable);
        }
    }
    
    /**
     * Enlaza cada llamada dinámica: descifra la clase, el nombre y el descriptor del método
     * destino a partir del nombre de la llamada y de su argumento estático.
     */
    private static Object vV(final Object lookup, final Object callName, final Object callType,
                             final Object encoded) {
        // Receives the lookup, the call name, the expected MethodType and the encoded argument, in
        // the order Linkage.link passes them. The result is a ConstantCallSite, whose target does
        // not change after linking.
        MethodHandle handle;
        try {
            // The four mix words start at zero on every call and are not reset between blocks.
            // Each block of 8 characters therefore gets a different set of masks derived from the
            // key.
            int mixA = 0;
            int mixB = 0;
            int mixC = 0;
            int mixD = 0;
            int[] key = new int[4];
            char[] keyChars;
            // Either a char[] or a String is accepted: a failed cast to char[] is caught and the
            // String form is used instead. The key needs at least 8 characters, or an index fails
            // and the link ends in BootstrapMethodError.
            try {
                keyChars = (char[]) callName;
            } catch (final Exception notChars) {
                keyChars = ((String) callName).toCharArray();
            }
            // Each key word packs two characters, with the odd one in the high half. Characters
            // 0x0041 and 0x0042 at positions 0 and 1 give 0x00420041.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] data;
            try {
                // A char[] argument is decoded in place, so linking changes that array. A String
                // is first copied into a new array by toCharArray.
                data = (char[]) encoded;
            } catch (final Exception notChars) {
                data = ((String) encoded).toCharArray();
            }
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // At positions 0, 8, 16 and so on, 48 rounds advance the mix words. Round r adds
                // key[r % 4] + r, which cycles through the four key words twelve times per block.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                        mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                        mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                        mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high 16 bits of mixA, 1 and 5 the low 16 bits of mixB,
                // 2 and 6 the high bits of mixC, and 3 and 7 the low bits of mixD. The char cast
                // keeps 16 bits, so a mixB of 0x12345678 masks with 0x5678.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // After decoding, data[0] selects a static or virtual lookup and data[1] holds the
            // class-name length. The class name starts at index 2, so with data[1] = 5 it occupies
            // indexes 2 to 6.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandles.Lookup caller = (MethodHandles.Lookup) lookup;
            // The method-name length sits right after the class name, at data[1] + 2, and the name
            // follows it. With data[1] = 5, the length is at index 7 and the name starts at 8.
            String name = new String(data, data[1] + 3, data[data[1] + 2]);
            // The descriptor is everything after the method name. With data[1] = 5 and a name
            // length of 4, it starts at 5 + 4 + 3 = 12 and runs to the end of the array.
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            // The descriptor is parsed with this class's loader, so every class it names must be
            // visible from that loader.
            MethodType targetType = MethodType
                    .fromMethodDescriptorString(new String(data, descriptorStart,
                                                           data.length - descriptorStart),
                                                PartialDownload.class.getClassLoader());
            MethodHandle target;
            // 0xB8 es el código de operación invokestatic
            if (data[0] == '\u00b8') {
                target = caller.findStatic(owner, name, targetType);
            } else {
                // For a virtual target the handle gains the receiver as its first parameter. That
                // receiver lines up with the leading Object parameter of a requested type such as
                // (Object)boolean.
                target = caller.findVirtual(owner, name, targetType);
            }
            // asType adapts the exact target to the requested type, for example by casting an
            // Object receiver to the owner class. A shape that cannot be adapted throws, and the
            // link ends in BootstrapMethodError.
            handle = target.asType((MethodType) callType);
        } catch (final Exception failure) {
            // Every Exception from lookup, parsing or adaptation becomes a BootstrapMethodError
            // without message or cause. Errors are not caught here and pass through as they are.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }
    
    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so any Throwable,
     * checked or not, is thrown as it is. The RuntimeException return type lets callers write
     * throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable)
            throws T {
        throw (T) throwable;
    }
    
    /**
     * Cell 0 holds the call site for an (Object)boolean call. The constructor uses its result to
     * decide whether to read a starting length. The wrappers below follow the same pattern: link
     * on first use, then reuse the stored call site.
     */
    private static boolean exists(final Object wrapped) {
        // Reading the cell first means that, once a slot is filled, no wrapper call on it links
        // again. Two threads may both link at the start, but keep stores only the first result and
        // both use it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments reach the bootstrap handle as lookup, call name, type and encoded
                // data. link checks the returned site's type against booleanOfObject before keep
                // stores it.
                linkage = Linkage.keep(0,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    booleanOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                // A LinkageError is stored in place of the site, so every later call on this slot
                // rethrows the same error without trying to link again.
                linkage = Linkage.keep(0, null, expectedFailure);
            }
        }
        
        try {
            // invokeExact needs the call shape to match the site's type exactly: one Object
            // argument and a boolean result. That is the type link has already verified.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 1 holds the handle that every wrapper passes to Linkage.link. It is looked up as a
     * static method of this class with the type from bootstrapType, the same four-Object shape
     * that vV has.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        
        if (linkage == null) {
            try {
                linkage = Linkage
                        .keep(1,
                              MethodHandles.lookup()
                                      .findStatic(PartialDownload.class, "", bootstrapType()),
                              null);
            } catch (final ReflectiveOperationException expectedFailure) {
                // A reflective failure is turned into the matching LinkageError by failure, so
                // both catch branches store an Error that get can throw unchecked.
                linkage = Linkage.keep(1, null, Linkage.failure(expectedFailure));
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(1, null, expectedFailure);
            }
        }
        
        // When the lookup failed, get throws the stored error here. The wrapper that asked catches
        // it as a LinkageError and stores it in its own slot too.
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapType() {
        // Starting from (Object)Object and inserting three Object parameters at index 1 gives
        // (Object,Object,Object,Object)Object.
        return MethodType.methodType(Object.class, Object.class).insertParameterTypes(1,
                                                                                      Object.class,
                                                                                      Object.class,
                                                                                      Object.class);
    }
    
    private static MethodType booleanOfObject() {
        return MethodType.methodType(boolean.class, Object.class);
    }
    
    /**
     * Cell 2, type (Object)long. The constructor casts its result to int and uses it as the resume
     * offset.
     */
    private static long length(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    longOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(2, null, expectedFailure);
            }
        }
        
        try {
            // The (long) cast and the single Object argument must match longOfObject exactly for
            // invokeExact to accept the call.
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType longOfObject() {
        return MethodType.methodType(long.class, Object.class);
    }
    
    /**
     * Cell 3, type (Object)String. Produces the constructor's log text from the builder that
     * appendDownloaded returns.
     */
    private static String toText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(3, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType stringOfObject() {
        return MethodType.methodType(String.class, Object.class);
    }
    
    /**
     * Cell 4, type (Object,int)StringBuilder. Receives the seeded builder and the stored byte
     * count, and its returned builder goes on to toText.
     */
    private static StringBuilder appendDownloaded(final Object wrapped, final int downloaded) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(4, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped,
                                                                                      downloaded);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType builderOfObjectInt() {
        return MethodType.methodType(StringBuilder.class, Object.class, int.class);
    }
    
    /**
     * Cell 5, type (Object,int)void. download calls it with the connection and 60000.
     */
    private static void setConnectTimeout(final Object wrapped, final int milliseconds) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(5, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, milliseconds);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObjectInt() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }
    
    /**
     * Cell 6, type (Object)URLConnection. download passes the URL and casts the result, so the
     * target must return an HttpsURLConnection for download to go on.
     */
    private static URLConnection openConnection(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    urlConnectionOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(6, null, expectedFailure);
            }
        }
        
        try {
            return (URLConnection) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType urlConnectionOfObject() {
        return MethodType.methodType(URLConnection.class, Object.class);
    }
    
    /**
     * Cell 7 shares voidOfObjectInt with cell 5, but is linked and stored separately in its own
     * slot.
     */
    private static void setReadTimeout(final Object wrapped, final int milliseconds) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(7, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, milliseconds);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 8, type (Object,boolean)void. download passes the connection and false.
     */
    private static void setInstanceFollowRedirects(final Object wrapped,
                                                   final boolean followRedirects) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectBoolean(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(8, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, followRedirects);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObjectBoolean() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }
    
    /**
     * Cell 9, type (Object,Object,Object)void. Called only on a resume, with the connection, a
     * key, and the value text from finish.
     */
    private static void setRequestProperty(final Object wrapped, final Object key,
                                           final Object value) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(9, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key, value);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObjectObjectObject() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }
    
    /**
     * Cell 10, type (Object)String. Yields the resume property's value from the builder that
     * appendText returns.
     */
    private static String finish(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(10, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 11, type (Object,Object)StringBuilder. Adds a second piece after the offset that
     * appendRangeStart added.
     */
    private static StringBuilder appendText(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(11, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType builderOfObjectObject() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    
    /**
     * Cell 12, type (Object,int)StringBuilder. Receives the current downloaded count, so the value
     * sent reflects the bytes stored when the request was built.
     */
    private static StringBuilder appendRangeStart(final Object wrapped, final int downloaded) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(12, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped,
                                                                                      downloaded);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 13, type (Object)Map. Read before connect, and used only for logging.
     */
    private static Map headerFields(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    mapOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(13, null, expectedFailure);
            }
        }
        
        try {
            return (Map) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType mapOfObject() {
        return MethodType.methodType(Map.class, Object.class);
    }
    
    /**
     * Cell 14, type (Object)String. Turns the builder from appendHeaders into the pre-connect log
     * line.
     */
    private static String mapText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(14, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 15, type (Object,Object)StringBuilder. Takes the seeded builder and the map from
     * headerFields.
     */
    private static StringBuilder appendHeaders(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(15, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 16, type (Object)void. Its slot is separate from the other void wrappers, so a link
     * failure here affects only connect.
     */
    private static void connect(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(16, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObject() {
        return MethodType.methodType(void.class, Object.class);
    }
    
    /**
     * Cell 17, type (Object)String. Its result is only logged and has no influence on whether the
     * download continues.
     */
    private static String responseMessage(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(17, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 18, type (Object)String. Returns the response-message log text.
     */
    private static String messageText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(18, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 19, type (Object,Object)StringBuilder. Takes the seeded builder and the message string,
     * which may be any object the target accepts.
     */
    private static StringBuilder appendResponseMessage(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(19, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 20, type (Object)int. Its value is the statusCode tested for 2xx and compared with
     * HTTP_PARTIAL.
     */
    private static int responseCode(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    intOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(20, null, expectedFailure);
            }
        }
        
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType intOfObject() {
        return MethodType.methodType(int.class, Object.class);
    }
    
    /**
     * Cell 21, type (Object)String. Returns the status log text.
     */
    private static String codeText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(21, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 22, type (Object,int)StringBuilder. Receives the status code for the debug log.
     */
    private static StringBuilder appendResponseCode(final Object wrapped,
                                                    final int statusCode) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(22, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped,
                                                                                      statusCode);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 23, type (Object)String. Provides the message of the IllegalStateException thrown for a
     * non-2xx status.
     */
    private static String statusText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(23, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 24, type (Object,int)StringBuilder. Adds the rejected status code to the exception
     * message.
     */
    private static StringBuilder appendStatusCode(final Object wrapped, final int statusCode) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(24, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped,
                                                                                      statusCode);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 25, type (Object)int. Its result must be positive for download to go on, and becomes
     * size on the first run of an instance.
     */
    private static int contentLength(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    intOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(25, null, expectedFailure);
            }
        }
        
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 26, type (Object)String. Returns the length log text.
     */
    private static String lengthText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(26, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 27, type (Object,int)StringBuilder. Receives the length before it is validated, so
     * non-positive values are logged too.
     */
    private static StringBuilder appendContentLength(final Object wrapped, final int length) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(27, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, length);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 28, type (Object)Map. Read after connect and used only for the debug log.
     */
    private static Map responseHeaders(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    mapOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(28, null, expectedFailure);
            }
        }
        
        try {
            return (Map) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 29, type (Object)String. Returns the received-headers log text.
     */
    private static String headersText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(29, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 30, type (Object,Object)StringBuilder. Takes the seeded builder and the map from
     * responseHeaders.
     */
    private static StringBuilder appendHeaderFields(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(30, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 31, type (Object)String. Provides the message of the IllegalStateException thrown for a
     * non-positive length.
     */
    private static String lengthErrorText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(31,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(31, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 32, type (Object,int)StringBuilder. Adds the rejected length to that message.
     */
    private static StringBuilder appendLength(final Object wrapped, final int length) {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(32,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(32, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, length);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 33, type (Object)InputStream. download closes the result in its outer finally unless it
     * is null.
     */
    private static InputStream openStream(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(33,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    inputStreamOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(33, null, expectedFailure);
            }
        }
        
        try {
            return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType inputStreamOfObject() {
        return MethodType.methodType(InputStream.class, Object.class);
    }
    
    /**
     * Cell 34, type (Object,byte[])int. The loop treats -1 and 0 as the end, and any positive
     * value as the number of bytes filled from index 0.
     */
    private static int read(final Object wrapped, final byte[] data) {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(34,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    intOfObjectBytes(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(34, null, expectedFailure);
            }
        }
        
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, data);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType intOfObjectBytes() {
        return MethodType.methodType(int.class, Object.class, byte[].class);
    }
    
    /**
     * Cell 35, type (Object,byte[],int,int)void. Called with offset 0 and the count just read, so
     * only the filled part of the buffer is written.
     */
    private static void write(final Object wrapped, final byte[] data, final int offset,
                              final int length) {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(35,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectBytesIntInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(35, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, data, offset, length);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObjectBytesIntInt() {
        return MethodType.methodType(void.class, Object.class, byte[].class, int.class, int.class);
    }
    
    /**
     * Cell 36, type (Object)void. Called after every write, before the count is added to
     * downloaded.
     */
    private static void flush(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(36,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(36, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 37, type (Object)String. Returns the per-pass progress log text.
     */
    private static String progressText(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(37,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    stringOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(37, null, expectedFailure);
            }
        }
        
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 38, type (Object,int)StringBuilder. Receives the running total after each pass.
     */
    private static StringBuilder appendProgress(final Object wrapped, final int downloaded) {
        Linkage linkage = Linkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(38,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    builderOfObjectInt(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(38, null, expectedFailure);
            }
        }
        
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(wrapped,
                                                                                      downloaded);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 39, type (long)void with no receiver, so the linked target takes just the long. It
     * declares InterruptedException so that download's catch for it compiles.
     */
    private static void sleep(final long milliseconds) throws InterruptedException {
        Linkage linkage = Linkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(39,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfLong(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(39, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(milliseconds);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfLong() {
        return MethodType.methodType(void.class, long.class);
    }
    
    /**
     * Cell 40, type (Object)void. Used only when the write loop has already failed, so its own
     * failure is handed to suppressOutputFailure.
     */
    private static void closeOutputOnFailure(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(40,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(40, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 41, type (Object,Object)void. Takes the primary failure first and the close failure
     * second.
     */
    private static void suppressOutputFailure(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(41,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(41, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    private static MethodType voidOfObjectObject() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }
    
    /**
     * Cell 43, type (Object)void. It is linked apart from closeOutputOnFailure in cell 40, even
     * though both have the same type.
     */
    private static void closeOutput(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(43,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(43, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 44, type (Object)void. Closes the stream after a failure, and any error it throws goes
     * to suppressInputFailure.
     */
    private static void closeInputOnFailure(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(44,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(44, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 45, type (Object,Object)void. Takes the primary input-side failure first and the close
     * failure second.
     */
    private static void suppressInputFailure(final Object wrapped, final Object key) {
        Linkage linkage = Linkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(45,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObjectObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(45, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped, key);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Cell 47, type (Object)void. On the normal path its failure propagates as the exception of
     * download.
     */
    private static void closeInput(final Object wrapped) {
        Linkage linkage = Linkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(47,
                                       Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                                                    voidOfObject(), ""),
                                       null);
            } catch (final LinkageError expectedFailure) {
                linkage = Linkage.keep(47, null, expectedFailure);
            }
        }
        
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(wrapped);
        } catch (final Throwable throwable) {
            throw Linkage.sneakyThrow(throwable);
        }
    }
    
    /**
     * Holds one linking outcome: either the linked object or the LinkageError that linking raised.
     * Every shown call to keep passes null for one of the two.
     */
    private static final class Linkage {
        /**
         * There are 48 slots, one per wrapper index. A slot starts null and, once filled, is not
         * replaced, because keep only sets it from null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(48);
        
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int position, final Object value,
                            final LinkageError error) {
            // compareAndSet from null makes the first stored outcome win. A thread that lost the
            // race discards its own result and returns the winner from the next read.
            cells.compareAndSet(position, null, new Linkage(value, error));
            return cells.get(position);
        }
        
        Object get() {
            // A stored error is thrown again on every call, and it is the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * The arguments are lookup, name, type and encoded data, so arguments[2] is the MethodType
         * the wrapper requested.
         */
        static Object link(final MethodHandle handle, final Object... arguments) {
            try {
                final Object callSite = handle.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This check lets the wrapper's later invokeExact see exactly the type it was
                // written for. A mismatch, like a non-CallSite result, becomes a
                // BootstrapMethodError in the catch below.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(final MethodHandle handle, final Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(handle.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        /**
         * A LinkageError cause is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError for the matching exception types. The cause is the original cause, or
         * the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException expectedFailure) {
            if (expectedFailure.getCause() instanceof LinkageError) {
                return (LinkageError) expectedFailure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(expectedFailure.getMessage());
            if (expectedFailure instanceof IllegalAccessException) {
                error = new IllegalAccessError(expectedFailure.getMessage());
            }
            if (expectedFailure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(expectedFailure.getMessage());
            }
            if (expectedFailure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(expectedFailure.getMessage());
            }
            error.initCause(
                            expectedFailure.getCause() == null ? expectedFailure
                                    : expectedFailure.getCause());
            return error;
        }
        
        /**
         * This is the same unchecked rethrow as the outer sneakyThrow. Every wrapper uses it, so
         * checked exceptions from targets, such as the InterruptedException from sleep, keep their
         * type.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable)
                throws T {
            throw (T) throwable;
        }
    }
}
