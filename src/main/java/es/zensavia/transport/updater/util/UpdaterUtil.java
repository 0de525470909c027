/*
 * Builds an address string from an UpdateConfig. The private resolve gets a string from the config
 * through linkName, splits it into host and port, and passes those with a link string to g.a,
 * logging each step. linkSplit, linkName, linkInt and linkBoxed each build a call site on first
 * use: they fetch the handle from bootstrapHandle, run it through Linkage.site with the method
 * type from the matching type method, and cache the result in their own slot of Linkage.cells. jg
 * has the four-Object signature that bootstrapHandle looks up. Link failures are cached as well,
 * so each later call rethrows the same error.
 */
package es.zensavia.transport.updater.util;

import es.zensavia.transport.updater.a.UpdateConfig;
import es.zensavia.transport.util.g;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterUtil {
    private static final Logger LOG = LoggerFactory.getLogger(UpdaterUtil.class);

    /**
     * Each public entry point passes a link string from c$c or d$b to the private resolve and logs
     * the returned address before handing it back.
     */
    public static String resolve(UpdateConfig source) {
        String result = resolve(source, c$c.o(""));
        LOG.debug(c$c.o(""), result);
        return result;
    }

    public static String resolveAlt(UpdateConfig source) {
        String result = resolve(source, c$c.o(""));
        LOG.debug(c$c.o(""), result);
        return result;
    }

    public static String resolveThird(UpdateConfig source) {
        String result = resolve(source, d$b.C(""));
        LOG.debug(d$b.C(""), result);
        return result;
    }

    /**
     * Takes the value at index 0 of the split as the host and turns index 1 into an int port
     * through linkInt. The port is boxed by linkBoxed so the logger receives an Integer. The value
     * returned by g.a for host, port and link is both logged and returned.
     */
    private static String resolve(UpdateConfig source, String link) {
        String address = linkName(source);

        String[] split = (String[]) linkSplit(address, d$b.C(""));
        String host = split[0];
        int port = linkInt(split[1]);
        LOG.debug(d$b.C(""), host, linkBoxed(port), link);

        address = g.a(host, port, link);
        LOG.debug(d$b.C(""), address);
        return address;
    }

    /**
     * Decodes the owner class, method name and descriptor from the encoded value and links the call site.
     */
    private static Object jg(Object lookup, Object key, Object type, Object encoded) {
        try {
            CallSite callSite;
            int stateA = 0;
            int stateC = 0;
            int stateD = 0;
            // Packs the first eight key chars into four ints, each with the odd char in the high
            // half. A key shorter than 8 chars throws here and ends as a BootstrapMethodError.
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            int[] keyWords = new int[]{
                    keyChars[1] << 16 | keyChars[0],
                    keyChars[3] << 16 | keyChars[2],
                    keyChars[5] << 16 | keyChars[4],
                    keyChars[7] << 16 | keyChars[6]};
            int stateB = 0;

            char[] chars = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[round % 4] + round);
                    }
                }

                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (stateA >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (stateB ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (stateC >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (stateD ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (stateA >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (stateB ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (stateC >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (stateD ^ chars[index]);
                }
            }

            // Decoded layout: chars[0] is the call-kind flag, chars[1] is the owner-name length n,
            // and the owner name starts at index 2. chars[n+2] holds the method-name length m, the
            // name starts at n+3, and the rest is the descriptor. For example, with n=5 the owner
            // is chars 2 to 6, chars[7] gives m, the name starts at 8 and the descriptor starts at
            // 8+m.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            // '\u00b8' is the invokestatic opcode; anything else is linked as a virtual call
            callSite = chars[0] == '\u00b8'
                    ? new ConstantCallSite(((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdaterUtil.class.getClassLoader())).asType((MethodType) type))
                    :
                    new ConstantCallSite(((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdaterUtil.class.getClassLoader())).asType((MethodType) type));
            return callSite;
        } catch (Exception failure) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Slot 0 caches the two-argument split call site. If linking throws a LinkageError, the error
     * is stored in the slot, so every later call rethrows it instead of linking again.
     */
    private static Object linkSplit(Object address, Object separator) {
        UpdaterUtil.Linkage linked = UpdaterUtil.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = UpdaterUtil.Linkage.keep(0, UpdaterUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeSplit(), ""), null);
            } catch (LinkageError error) {
                linked = UpdaterUtil.Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to match typeSplit exactly: two Object arguments
            // and an Object return, hence the cast.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(address, separator);
        } catch (Throwable thrown) {
            throw UpdaterUtil.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle of a static method of this class with the
     * (Object,Object,Object,Object)Object type. A reflective failure is turned into a LinkageError
     * by Linkage.failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        UpdaterUtil.Linkage linked = UpdaterUtil.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = UpdaterUtil.Linkage.keep(1, MethodHandles.lookup().findStatic(UpdaterUtil.class, "",
                        typeBootstrap()), null);
            } catch (ReflectiveOperationException error) {
                linked = UpdaterUtil.Linkage.keep(1, null, UpdaterUtil.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = UpdaterUtil.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType typeBootstrap() {
        Class<?>[] paramsTypes = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, paramsTypes);
    }

    /**
     * Each type method builds a new MethodType on every call. This is harmless because
     * Linkage.site compares types with equals.
     */
    private static MethodType typeSplit() {
        Class<?>[] paramsTypes = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Object.class, paramsTypes);
    }

    /**
     * Slot 2 caches a call site of type (Object)String. It is used to read the address string from
     * the config.
     */
    private static String linkName(Object value) {
        UpdaterUtil.Linkage linked = UpdaterUtil.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = UpdaterUtil.Linkage.keep(2, UpdaterUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeName(), ""), null);
            } catch (LinkageError error) {
                linked = UpdaterUtil.Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw UpdaterUtil.Linkage.pass(thrown);
        }
    }

    private static MethodType typeName() {
        Class<?>[] paramsTypes = new Class[]{Object.class};
        return MethodType.methodType(String.class, paramsTypes);
    }

    /**
     * Slot 3 caches a call site of type (Object)int. It turns the port text from the split into a
     * primitive int.
     */
    private static int linkInt(Object value) {
        UpdaterUtil.Linkage linked = UpdaterUtil.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = UpdaterUtil.Linkage.keep(3, UpdaterUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeInt(), ""), null);
            } catch (LinkageError error) {
                linked = UpdaterUtil.Linkage.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw UpdaterUtil.Linkage.pass(thrown);
        }
    }

    private static MethodType typeInt() {
        Class<?>[] paramsTypes = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, paramsTypes);
    }

    /**
     * Slot 4 caches a call site of type (int)Integer. It gives the logger a boxed port.
     */
    private static Integer linkBoxed(int value) {
        UpdaterUtil.Linkage linked = UpdaterUtil.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = UpdaterUtil.Linkage.keep(4, UpdaterUtil.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBoxed(), ""), null);
            } catch (LinkageError error) {
                linked = UpdaterUtil.Linkage.keep(4, null, error);
            }
        }

        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw UpdaterUtil.Linkage.pass(thrown);
        }
    }

    private static MethodType typeBoxed() {
        Class<?>[] paramsTypes = new Class[]{Integer.TYPE};
        return MethodType.methodType(Integer.class, paramsTypes);
    }

    /**
     * Holds one linking outcome, either a value or a LinkageError. The five cells are indexed 0 to
     * 4, one for each call site or handle above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<UpdaterUtil.Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first outcome stored in a cell stick. A thread that loses
         * the race gets the stored winner back, so all callers share one call site or one error.
         */
        static UpdaterUtil.Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new UpdaterUtil.Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the MethodType passed by the caller. The site is rejected unless it is a
         * CallSite whose target has exactly that type, which keeps the later invokeExact casts
         * valid. Errors pass through unchanged, and any other Throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a matching LinkageError. A cause that is already a
         * LinkageError is reused. Otherwise the exception becomes IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by its type, or IncompatibleClassChangeError for
         * anything else. The new error's cause is the original cause, or the exception itself if
         * there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Rethrows any Throwable, including checked ones, without wrapping it, because the
         * unchecked cast to T is erased. The RuntimeException return type lets callers write throw
         * Linkage.pass(...), so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
