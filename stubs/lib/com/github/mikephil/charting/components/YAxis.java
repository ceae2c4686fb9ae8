// Stand-in for MPAndroidChart's YAxis (v2.1 API; com.github.mikephil.charting, not served here): a value axis at the left or right of the chart.
package com.github.mikephil.charting.components;

/** A value axis: its range (fixed, or from the data) and its labels and grid lines. */
public class YAxis extends AxisBase {

    /** Which axis a data set is drawn against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;
    private float customAxisMin = Float.NaN;
    private float customAxisMax = Float.NaN;
    private boolean startAtZero = true;
    private int labelCount = 6;

    public YAxis(AxisDependency position) {
        this.axisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisMaxValue(float max) {
        customAxisMax = max;
    }

    public void setAxisMinValue(float min) {
        customAxisMin = min;
    }

    public void resetAxisMaxValue() {
        customAxisMax = Float.NaN;
    }

    public void resetAxisMinValue() {
        customAxisMin = Float.NaN;
    }

    /**
     * Gives the value set here, or NaN; the library returns the range computed from the data.
     */
    public float getAxisMaxValue() {
        return customAxisMax;
    }

    public float getAxisMinValue() {
        return customAxisMin;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    /** With data that is all positive (or all negative), the axis range still reaches zero. */
    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }
}
