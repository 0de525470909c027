package es.zensavia.transport.updater.d;

/**
 * Stand-in for one of the program's hidden string decoders, which these sources do not hold:
 * it hands back the text it is given, unchanged.
 */
public final class o {
    public static String q(final String text) {
        // Returns its argument unchanged; null comes back as null.
        return text;
    }
}
