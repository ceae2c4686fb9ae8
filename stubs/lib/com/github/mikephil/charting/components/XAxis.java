// Stand-in for MPAndroidChart's XAxis (v2.1 API; com.github.mikephil.charting, not served here): the x axis below the chart.
package com.github.mikephil.charting.components;

/** The x axis, drawn below the chart with the x values as labels. */
public class XAxis extends AxisBase {
    private boolean avoidFirstLastClipping;
    private int spaceBetweenLabels = 4;

    public XAxis() {
        drawGridLines = true;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    /** Keeps the first and last visible label inside the chart instead of centring them on their point. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    /** At least this many x values are skipped between two labels. */
    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = Math.max(0, characters);
    }
}
