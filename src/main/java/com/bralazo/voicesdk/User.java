package com.bralazo.voicesdk;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participant of the conference room, as the server describes it.
 */
public final class User {

    private final String id;

    /**
     * Builds a user from the server's user JSON.
     *
     * @param user The user object; it must carry an "id".
     * @throws WoogeenException when the JSON has no id.
     */
    User(JSONObject user) throws WoogeenException {
        try {
            // getString throws when "id" is absent, so a built User never has a null id.
            id = user.getString("id");
        } catch (JSONException e) {
            // The error is rethrown as the SDK's exception, so callers handle one exception type.
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * The id the server gave this participant; messages are addressed to it.
     */
    public String getId() {
        return id;
    }
}
