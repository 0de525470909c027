package es.zensavia.transport.updater.util;

/**
 * Stand-in for one of the program's hidden string decoders, which these sources do not hold:
 * it hands back the text it is given, unchanged.
 */
public final class c$c {
    public static String o(final String text) {
        // Returns its argument unchanged; null comes back as null.
        return text;
    }
}
