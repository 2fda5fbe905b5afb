// Stand-in for MPAndroidChart (com.github.mikephil.charting): turns an axis or bar value into the
// text drawn for it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    /**
     * axis is the axis being labelled, or null when the value of a bar is formatted.
     */
    String getFormattedValue(float value, AxisBase axis);
}
