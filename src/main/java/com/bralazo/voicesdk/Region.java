package com.bralazo.voicesdk;

/**
 * Position and size are relative values; instances are built only within this package, from the
 * mixed stream's region list.
 */
public class Region {

    private double left = 0;
    private double relativeSize = 0;
    private String streamId = null;
    private int id = 0;
    private double top = 0;

    Region(int id, String streamId, double left, double top, double relativeSize) {
        this.id = id;
        this.streamId = streamId;
        this.left = left;
        this.top = top;
        this.relativeSize = relativeSize;
    }

    /**
     * The id of region.
     */
    public int getId() {
        return this.id;
    }

    /**
     * The relative position of region on x-ax.
     */
    public double getLeft() {
        return this.left;
    }

    /**
     * The relative size of region.
     */
    public double getRelativeSize() {
        return this.relativeSize;
    }

    /**
     * The id of stream this region is bound to.
     */
    public String getStreamId() {
        return this.streamId;
    }

    /**
     * The relative position of region on y-ax.
     */
    public double getTop() {
        return this.top;
    }

}
