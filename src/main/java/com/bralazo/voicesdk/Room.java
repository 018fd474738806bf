package com.bralazo.voicesdk;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Room {

    private String id;
    private String name;

    /**
     * Create a Room with name.
     *
     * @param name The name of this Room.
     */
    public Room(String name) {
        this.name = name;
    }

    /**
     * Needs both "_id" and "name"; a missing key becomes a WoogeenException carrying the JSON
     * error message.
     */
    public Room(JSONObject room) throws WoogeenException {
        try {
            id = room.getString("_id");
            name = room.getString("name");
        } catch (JSONException e) {
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * The ID of this Room.
     */
    public String getId() {
        return id;
    }

    /**
     * The name of this Room.
     */
    public String getName() {
        return name;
    }

}
