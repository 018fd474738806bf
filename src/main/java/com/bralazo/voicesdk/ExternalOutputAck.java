package com.bralazo.voicesdk;

/**
 * The server's reply to an added or updated external output. The value is set only within this
 * package.
 */
public class ExternalOutputAck {

    private String url;

    /**
     * The URL the server sends the output to.
     */
    public String getUrl() {
        return url;
    }

    /**
     * This is package-private, so code outside the package can only read the URL.
     */
    void setUrl(String url) {
        this.url = url;
    }
}
