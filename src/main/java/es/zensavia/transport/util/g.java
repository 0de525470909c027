package es.zensavia.transport.util;

/**
 * Builds the update server's addresses.
 */
public final class g {
    /**
     * The update server's address for a link.
     *
     * @param host the server's host
     * @param port the server's port
     * @param link the path on the server
     * @return {@code https://host:port/link}
     */
    public static String a(final String host, final int port, final String link) {
        return "https://" + host + ":" + port + "/" + link;
    }
}
