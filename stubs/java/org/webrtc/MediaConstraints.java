package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media engine's constraints (org.webrtc, plain). The engine reads
 * OfferToReceiveAudio and OfferToReceiveVideo from the mandatory list.
 */
public class MediaConstraints {

    /** One constraint. */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** True when the last mandatory entry with this key says "true". */
    boolean isTrue(String key) {
        boolean result = false;
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                result = "true".equals(pair.getValue());
            }
        }
        return result;
    }
}
