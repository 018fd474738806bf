package org.webrtc;

import java.util.Locale;

/**
 * Stand-in for the media engine's session description (org.webrtc, plain): a type and SDP text.
 */
public class SessionDescription {

    /**
     * Unlike the library, no PRANSWER.
     */
    public enum Type {
        OFFER,
        ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
