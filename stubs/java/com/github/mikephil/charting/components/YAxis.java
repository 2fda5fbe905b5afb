// Stand-in for MPAndroidChart (com.github.mikephil.charting): a vertical axis, left or right of
// the bars.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    protected float spaceTop = 10f;

    /**
     * Free space above the tallest bar, in percent of the value range.
     */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
