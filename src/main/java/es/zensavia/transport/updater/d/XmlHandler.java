/*
 * Collects the text of two element kinds from a SAX parse and exposes it as a string value and a
 * boolean flag. startElement picks the element by comparing a hash of its name with two constants,
 * confirms the match through a second call and records it in currentElement. characters appends
 * each chunk to the shared buffer and stores the result, and endElement clears the element so text
 * outside it is ignored. The hash, match and flag-parsing calls go through call sites linked
 * lazily on first use by bootstrap, and each linked site or linkage error is cached in one of
 * eight Linkage slots.
 */
package es.zensavia.transport.updater.d;

import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML handler that reads the text of two known elements.
 */
public final class XmlHandler extends DefaultHandler {
    /**
     * The flag read from the second known element.
     */
    private boolean flag;

    /**
     * The current element, or null when it is not a known one.
     */
    private String currentElement = null;

    /**
     * The text read from the first known element.
     */
    private String value;

    /**
     * The text of the current element, gathered over all the chunks the parser delivers.
     */
    private final StringBuilder text = new StringBuilder();

    /**
     * Chooses the element by a two-step test: the hash case narrows it and the match call confirms
     * it, so a name that only shares the hash leaves index at -1. A known element resets the
     * buffer so its text never joins that of an earlier one. Any other element, including one
     * nested inside a known element, sets currentElement to null and stops collection until the
     * next known start.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        int index = -1;
        // switch on the element name, resolved through dynamic call sites
        switch (elementHash(qName)) {
            case -991722469:
                if (isFlagElement(qName, o.q(""))) {
                    index = 1;
                }
                break;
            case 116079:
                if (isValueElement(qName, o.q(""))) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
            case 1:
                currentElement = qName;
                text.setLength(0);
                break;
            default:
                currentElement = null;
                break;
        }
    }

    /**
     * Stores the text of the current element.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) {
        // Text outside a known element, or after its end or after a nested start, is dropped here.
        if (currentElement == null) return;
        int index = -1;
        // The same hash-then-confirm test as in startElement, but through separate call-site slots
        // 4 to 6.
        switch (currentElementHash(currentElement)) {
            case -991722469:
                if (isCurrentFlagElement(currentElement, o.q(""))) {
                    index = 1;
                }
                break;
            case 116079:
                if (isCurrentValueElement(currentElement, o.q(""))) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
                // The parser may split text over several calls and the buffer keeps growing, so
                // value is rewritten each time and ends as the whole text. For chunks "ab" then
                // "cd", value is "ab" and then "abcd".
                value = text.append( ch, start, length ).toString();
                break;
            case 1:
                // The flag is parsed again from all the text gathered so far on each chunk, so
                // only the result for the last chunk counts.
                flag = parseFlag( text.append(ch, start, length ).toString() );
                break;
            default:
                break;
        }
    }

    /**
     * Clearing currentElement here keeps later text, such as whitespace between elements, from
     * being appended to the last value.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        currentElement = null;
    }

    /**
     * Returns an empty source, so no external entity is ever loaded.
     */
    @Override
    public InputSource resolveEntity( final String publicId, final String systemId ) {
        return new InputSource(new StringReader(""));
    }

    /**
     * Tells the text read from the first known element.
     *
     * @return the current value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Tells the flag read from the second known element.
     *
     * @return the current flag.
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * Bootstrap of the dynamic call sites: decodes the target class, method name and
     * descriptor, then links a static or virtual method.
     */
    private static Object bootstrap(Object lookup, Object key, Object type, Object encoded) {
        MethodHandle handle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // The first eight key chars are packed in pairs into four ints, with the odd-indexed
            // char in the high half. A shorter key fails with an index error, which ends as a
            // BootstrapMethodError.
            int[] keyWords = new int[4];
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // the key stream is refreshed every eight chars
                if (index % 8 == 0) {
                    // Forty-eight mixing rounds advance the four state words. They are not reset
                    // between blocks, so each block's key stream depends on all earlier ones and
                    // the chars must be processed in order from index 0.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                switch (index % 8) {
                    case 0:
                        // Each char is XORed with the high 16 bits of state0 or state2, or with
                        // the low 16 bits of state1 or state3 kept by the char cast. Because XOR
                        // undoes itself, the same step turns encoded chars back into plain ones.
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded chars hold a kind marker at 0, the class name length at 1 and the class
            // name from 2 on. With a length of 5 the class name fills 2 to 6, the method name
            // length sits at 7 and the method name starts at 8.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            int nameStart = chars[1] + 3;
            int nameLength = chars[chars[1] + 2];
            int descriptorStart = nameStart + nameLength;
            String name = new String(chars, nameStart, nameLength);
            // Everything after the method name is the descriptor, resolved with this class's
            // loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    XmlHandler.class.getClassLoader());
            MethodHandle found;
            // 0xb8 marks a static target, anything else a virtual one
            switch (chars[0]) {
                case '\u00b8':
                    found = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
                    break;
            }
            // asType adapts the found handle to the call site's type, with Object parameters, so
            // that the callers' invokeExact matches it.
            handle = found.asType((MethodType) type);
        } catch (Exception e) {
            // Any failure in decoding or lookup, including a bad index or cast, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A constant call site keeps this target for good; linking again needs a new site.
        return new ConstantCallSite(handle);
    }

    /**
     * Links slot 0 on first use. The type (Object)int from typeHash must match invokeExact
     * exactly, which is why the result is cast to int.
     */
    private static int elementHash(Object element) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeHash(), ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(element);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once and stores its handle in slot 1, which every site linked
     * here shares.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(XmlHandler.class, "", typeBootstrap()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeBootstrap() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType typeHash() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Links slot 2 with type (Object,Object)boolean and tests the element name against the second
     * argument.
     */
    private static boolean isFlagElement(Object element, Object name) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeMatch(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(element, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType typeMatch() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Slot 3, linked and cached like slot 2 with the same (Object,Object)boolean type.
     */
    private static boolean isValueElement(Object element, Object name) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeMatch(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(element, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 4 links the same (Object)int type as elementHash but is cached apart, so it is linked,
     * and can fail, on its own.
     */
    private static int currentElementHash(Object element) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeHash(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(element);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static boolean isCurrentFlagElement(Object element, Object name) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeMatch(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(element, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static boolean isCurrentValueElement(Object element, Object name) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeMatch(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(element, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 7, typed (Object)boolean, turns the gathered text into the flag.
     */
    private static boolean parseFlag(Object text) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFlag(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType typeFlag() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Holds either a linked value or the error from linking it. Each slot is written once and then
     * read by every later call.
     */
    private static final class Linkage {
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
	final Object value;
	final LinkageError error;
	Linkage(Object value, LinkageError error) {this.value = value; this.error = error;}
	/**
	 * compareAndSet keeps the first result when threads race, and returning cells.get gives every
	 * caller that same stored result.
	 */
	static Linkage keep(int index, Object value, LinkageError error) {cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index);}
	Object get() {if (error != null) throw error; return value;}
	/**
	 * The cast to T is erased, so a checked throwable leaves without being wrapped or declared.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T) t;}
	static LinkageError failure(ReflectiveOperationException error) {
		// A cause that is already a LinkageError is returned as it is. Otherwise the error type
		// follows the exception kind, falling back to IncompatibleClassChangeError.
		if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
		LinkageError result = new IncompatibleClassChangeError(error.getMessage());
		if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
		if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
		if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
		result.initCause(error.getCause() == null ? error : error.getCause());
		return result;
	}
	static Object site(MethodHandle factory, Object... args) {
		try {
			// The result must be a CallSite whose target type equals args[2], the expected
			// MethodType. Errors pass through, and any other throwable is wrapped in a
			// BootstrapMethodError.
			Object site = factory.invokeWithArguments(args);
			if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
			return site;
		} catch (Error t) {
			throw t;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	static Object constant(MethodHandle factory, Object... args) {
		try {
			// Requires a factory with at least two parameters and a Lookup first. The identity
			// handle for the class in args[2] casts the produced value to that class.
			if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
		} catch (Error t) {
			throw t;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
    }
}
