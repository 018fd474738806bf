/*
 * Extends a remote stream with a viewport string, a list of supported resolutions and the current
 * video layout regions. Package code adds resolutions one at a time and passes the layout as a
 * JSON array string. onVideoLayoutChanged parses that string into Region objects, then notifies
 * only observers that implement RemoteMixedStreamObserver.
 */
package com.bralazo.voicesdk;

import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMixedStream extends RemoteStream {

    public interface RemoteMixedStreamObserver extends Stream.StreamObserver {
        /**
         * When video layout of a mixed stream has been updated, all the observers of <code>RemoteMixedStream</code> will get notified by this callback.
         */
        void onVideoLayoutChanged();
    }

    private String viewport;
    private List<Hashtable<String, Integer>> supportedResolutions = new ArrayList<>();
    private List<Region> currentRegions = null;

    RemoteMixedStream(String id, String viewport, boolean hasVideo, boolean hasAudio) {
        super(id, hasVideo, hasAudio);
        this.viewport = viewport;
    }

    /**
     * Each entry is a map with keys "height" and "width"; note that height comes first, e.g. (720,
     * 1280) gives {height=720, width=1280}.
     */
    void addSupportedResolution(int height, int width) {
        Hashtable<String, Integer> tempResolution = new Hashtable<String, Integer>();
        tempResolution.put("height", height);
        tempResolution.put("width", width);
        supportedResolutions.add(tempResolution);
    }

    /**
     * Null until the first layout is parsed; after that the same list is returned and refilled in
     * place on each change.
     */
    public List<Region> getCurrentRegions() {
        return currentRegions;
    }

    public List<Hashtable<String, Integer>> getSupportedResolutions() {
        return supportedResolutions;
    }

    public String getViewport() {
        return viewport;
    }

    void onVideoLayoutChanged(String regionsString) {
        // The regions are parsed first, so getCurrentRegions gives the new layout inside the
        // callback.
        setCurrentRegions(regionsString);
        // Observers that implement only the base observer interface are skipped.
        for (Stream.StreamObserver observer : observers) {
            if (observer instanceof RemoteMixedStreamObserver) {
                ((RemoteMixedStreamObserver) observer).onVideoLayoutChanged();
            }
        }
    }

    /**
     * Expects an array of objects with id, streamID, left, top and relativeSize. Invalid JSON
     * leaves the old list untouched. A bad element stops the loop and keeps only the regions
     * parsed before it. For example, [{"id":1,"streamID":"s","left":0,"top":0,"relativeSize":0.5}]
     * gives one region.
     */
    void setCurrentRegions(String regionsString) {
        JSONArray regionsJsonArray;
        try {
            regionsJsonArray = new JSONArray(regionsString);
            if (currentRegions != null) {
                currentRegions.clear();
            } else {
                currentRegions = new ArrayList<>();
            }
            for (int i = 0; i < regionsJsonArray.length(); i++) {
                Region tempRegion = new Region(
                        ((JSONObject) regionsJsonArray.get(i)).getInt("id"),
                        ((JSONObject) regionsJsonArray.get(i)).getString("streamID"),
                        ((JSONObject) regionsJsonArray.get(i)).getDouble("left"),
                        ((JSONObject) regionsJsonArray.get(i)).getDouble("top"),
                        ((JSONObject) regionsJsonArray.get(i)).getDouble("relativeSize")
                );
                currentRegions.add(tempRegion);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
