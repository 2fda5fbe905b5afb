// Stand-in for MPAndroidChart (com.github.mikephil.charting): the settings shared by the x and y
// axes of a chart (formatter, range, label count, grid lines).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    protected IAxisValueFormatter formatter;
    protected boolean enabled = true;
    protected boolean drawGridLines = true;
    protected boolean centerAxisLabels = false;
    protected boolean forceLabels = false;
    protected int labelCount = 6;
    protected Float axisMinimum = null;
    protected Float axisMaximum = null;

    public void setValueFormatter(IAxisValueFormatter f) {
        formatter = f;
    }

    public IAxisValueFormatter getValueFormatter() {
        return formatter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * With force, exactly count labels are spread evenly from the minimum to the maximum.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    /**
     * Labels go half way between two label positions instead of on them.
     */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }
}
