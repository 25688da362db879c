// Stand-in for MPAndroidChart v2's LineDataSet, which no registry here serves: keeps a list of
// entries and the styling LineChart draws them with.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> yVals;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled = false;

    /** A null list starts the set empty. The list given is kept, not copied. */
    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<>() : yVals;
        this.label = label;
    }

    /** The live list of entries. */
    public List<Entry> getYVals() { return yVals; }

    public int getEntryCount() { return yVals.size(); }

    /** The first entry whose x-index is exactly xIndex, or null if there is none. */
    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : yVals) if (e.getXIndex() == xIndex) return e;
        return null;
    }

    /**
     * Package-private here; the library's addEntry and removeEntry are public.
     */
    void addEntry(Entry e) { yVals.add(e); }

    boolean removeEntry(Entry e) { return e != null && yVals.remove(e); }

    public void setColor(int color) { this.color = color; }
    public void setFillColor(int color) { this.fillColor = color; }
    public void setCircleColor(int color) { this.circleColor = color; }
    /**
     * Kept as given; the library clamps to 0.2–10 and converts dp to pixels.
     */
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    public void setDrawFilled(boolean enabled) { this.drawFilled = enabled; }
    /** Accepted and ignored: the stand-in has no highlighting. */
    public void setHighLightColor(int color) { }
    /** Accepted and ignored: the stand-in draws no value texts on lines. */
    public void setDrawValues(boolean enabled) { }

    // Read by LineChart when drawing.
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public int getFillColor() { return fillColor; }
    public int getCircleColor() { return circleColor; }
    public float getLineWidth() { return lineWidth; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
}
