// Stand-in for MPAndroidChart v2's Legend, which no registry here serves: only whether a chart
// shows its legend (a colour swatch and label per data set with a non-empty label).
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Read by the stand-in charts when drawing. */
    public boolean isEnabled() { return enabled; }
}
