package es.zensavia.transport.updater.a;

/**
 * Stand-in for one of the program's hidden string decoders, which these sources do not hold:
 * it hands back the text it is given, unchanged.
 */
public final class fm {
    public static String b(final String text) {
        // Returns its argument unchanged; null comes back as null.
        return text;
    }
}
