package com.bralazo.voicesdk;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Options for the connection to the conference server. Both values are null by default, which
 * leaves Socket.IO's own defaults in place.
 */
public class ConnectionOptions {

    private SSLContext sslContext = null;
    private HostnameVerifier hostnameVerifier = null;

    /**
     * The SSL context used for a secure connection, or null.
     */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Sets the SSL context used for a secure connection.
     *
     * @param sslContext The SSL context.
     */
    public void setSslContext(SSLContext sslContext) {
        // Null is accepted and returns the option to its default.
        this.sslContext = sslContext;
    }

    /**
     * The hostname verifier used for a secure connection, or null.
     */
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Sets the hostname verifier used for a secure connection.
     *
     * @param hostnameVerifier The hostname verifier.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        // The new verifier replaces any earlier one. Null is accepted and returns the option to
        // its default.
        this.hostnameVerifier = hostnameVerifier;
    }
}
