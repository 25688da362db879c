// Stand-in for MPAndroidChart v2's OnChartGestureListener, which no registry here serves. The app
// only ever passes null to LineChart.setOnChartGestureListener, so no callback is declared.
package com.github.mikephil.charting.listener;

public interface OnChartGestureListener {
}
