// Stand-in for MPAndroidChart v2's ValueFormatter, which no registry here serves: turns an axis
// value into its label text (the app passes a lambda float -> String to YAxis.setValueFormatter).
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
