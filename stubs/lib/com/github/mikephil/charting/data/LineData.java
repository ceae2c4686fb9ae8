// Stand-in for MPAndroidChart's LineData (v2.1 API; com.github.mikephil.charting, not served here): the x labels and the line data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The chart's x values (labels, one per x index) and its data sets. */
public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData() {
        this(new ArrayList<String>(), new ArrayList<LineDataSet>());
    }

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<LineDataSet>();
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addDataSet(LineDataSet set) {
        if (set != null)
            dataSets.add(set);
    }

    /** The data set at this index, or null. */
    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size())
            return null;
        return dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** Adds the entry to the data set at this index; nothing happens if there is none. */
    public void addEntry(Entry e, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null)
            set.addEntry(e);
    }

    /** Sets the value text colour of all data sets there are now. */
    public void setValueTextColor(int color) {
        for (LineDataSet set : dataSets)
            set.setValueTextColor(color);
    }

    public int getYValCount() {
        int count = 0;
        for (LineDataSet set : dataSets)
            count += set.getEntryCount();
        return count;
    }
}
