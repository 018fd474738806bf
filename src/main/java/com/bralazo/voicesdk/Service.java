package com.bralazo.voicesdk;

import com.intel.webrtc.base.WoogeenException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Service {

    private String id;
    private String key;
    private String name;
    private List<Room> rooms;

    /**
     * Create a Service which has only name and key.
     *
     * @param name The name of this Service.
     * @param key  The key of this Service.
     */
    public Service(String name, String key) {
        this.name = name;
        this.key = key;
    }

    /**
     * Needs "_id", "name", "key" and a "rooms" array; null entries in the array are skipped, and
     * any JSON error becomes a WoogeenException.
     */
    public Service(JSONObject service) throws WoogeenException {
        try {
            id = service.getString("_id");
            name = service.getString("name");
            key = service.getString("key");
            rooms = new ArrayList<>();
            JSONArray roomsJson = service.getJSONArray("rooms");
            for (int i = 0; i < roomsJson.length(); i++) {
                if (!roomsJson.isNull(i)) {
                    JSONObject jRoom = roomsJson.getJSONObject(i);
                    // A room without "_id" or "name" throws WoogeenException, which propagates and
                    // aborts building the whole Service.
                    rooms.add(new Room(jRoom));
                }
            }
        } catch (JSONException e) {
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * The ID of this Service.
     */
    public String getId() {
        return id;
    }

    /**
     * The key of this Service.
     */
    public String getKey() {
        return key;
    }

    /**
     * The name of this Service.
     */
    public String getName() {
        return name;
    }

    /**
     * The rooms under this Service, or null if it was created from name and key only.
     */
    public List<Room> getRooms() {
        return rooms;
    }

    void setId(String id) {
        this.id = id;
    }

}
