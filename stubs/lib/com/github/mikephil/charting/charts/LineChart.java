// Stand-in for MPAndroidChart's LineChart (v2.1 API; com.github.mikephil.charting, not served here): a View that draws its data sets as lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

/**
 * Draws the data sets of its {@link LineData} as lines (straight or cubic, optionally filled, with circles and
 * values), against a left and/or right value axis, with the x labels below, a legend and a description. A window
 * of the x range can be shown ({@link #setVisibleXRange}, {@link #moveViewToX}); with touch and drag enabled it
 * can be dragged along x.
 */
public class LineChart extends View {

    private LineData data;
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean highlightEnabled = true;
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);

    private float visibleXRangeMaximum = Float.NaN;
    private float lowestVisibleX;

    private final Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final Path path = new Path();

    private float lastTouchX;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        descPaint.setColor(Color.BLACK);
        descPaint.setTextAlign(Paint.Align.RIGHT);
        descPaint.setTextSize(dp(9f));
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(dp(12f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    // ---- settings ----

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(String desc) {
        description = desc != null ? desc : "";
        invalidate();
    }

    /** In dp, between 6 and 16. */
    public void setDescriptionTextSize(float size) {
        descPaint.setTextSize(dp(Math.max(6f, Math.min(16f, size))));
        invalidate();
    }

    public void setDescriptionColor(int color) {
        descPaint.setColor(color);
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    /**
     * This stub only stores the flag, so a tap never highlights an entry. MPAndroidChart draws a
     * highlight at the touched value when this is on.
     */
    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * This stub only stores the scale and pinch-zoom flags and never zooms. MPAndroidChart zooms
     * by pinch and double tap when scaling is enabled.
     */
    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return pinchZoom;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The data changed: the next drawing takes the new values and ranges. */
    public void notifyDataSetChanged() {
        clampLowestVisibleX();
        invalidate();
    }

    /** At most maxXRange x steps are shown at a time (the minimum is the same in this chart). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMaximum = Math.max(1f, maxXRange);
        clampLowestVisibleX();
        invalidate();
    }

    /** Moves the shown x window so that it starts at this x index. */
    public void moveViewToX(float xIndex) {
        lowestVisibleX = xIndex;
        clampLowestVisibleX();
        invalidate();
    }

    public float getLowestVisibleXIndex() {
        return lowestVisibleX;
    }

    // ---- ranges ----

    private int xCount() {
        return data != null ? data.getXValCount() : 0;
    }

    private float xSpan() {
        float full = Math.max(1, xCount() - 1);
        return Float.isNaN(visibleXRangeMaximum) ? full : Math.min(full, visibleXRangeMaximum);
    }

    private void clampLowestVisibleX() {
        float max = Math.max(0, xCount() - 1 - xSpan());
        lowestVisibleX = Math.max(0, Math.min(max, lowestVisibleX));
    }

    /** {min, max} of the axis: set by the app, or from the data drawn against it. */
    private float[] axisRange(YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                if (set.getAxisDependency() != axis.getAxisDependency() || set.getEntryCount() == 0)
                    continue;
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        if (min > max) {
            min = 0;
            max = 0;
        }
        if (axis.isStartAtZeroEnabled()) {
            if (min > 0)
                min = 0;
            if (max < 0)
                max = 0;
        }
        float space = Math.abs(max - min) * 0.1f;
        if (space == 0)
            space = Math.max(1f, Math.abs(max) * 0.1f);
        if (!(axis.isStartAtZeroEnabled() && min == 0))
            min -= space;
        if (!(axis.isStartAtZeroEnabled() && max == 0))
            max += space;
        if (!Float.isNaN(axis.getAxisMinValue()))
            min = axis.getAxisMinValue();
        if (!Float.isNaN(axis.getAxisMaxValue()))
            max = axis.getAxisMaxValue();
        if (max <= min)
            max = min + 1;
        return new float[]{min, max};
    }

    private float xToPixel(float x, float xLow, float span) {
        return content.left + (x - xLow) / span * content.width();
    }

    private static float yToPixel(float y, float[] range, RectF content) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height();
    }

    private static float niceStep(float range, int count) {
        double raw = range / Math.max(1, count - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }

    private static String formatValue(float v) {
        if (v == Math.rint(v))
            return String.valueOf((long) v);
        return String.format(Locale.getDefault(), "%.1f", v);
    }

    private boolean hasData() {
        if (data == null || data.getXValCount() == 0)
            return false;
        for (LineDataSet set : data.getDataSets())
            if (set.getEntryCount() > 0)
                return true;
        return false;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (noDataText != null && noDataText.length() > 0)
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }

        float offset = dp(10f);
        float left = getPaddingLeft() + offset;
        float right = getWidth() - getPaddingRight() - offset;
        float top = getPaddingTop() + offset;
        float bottom = getHeight() - getPaddingBottom() - offset;

        // Legend below the chart
        if (legend.isEnabled()) {
            legendPaint.setTextSize(sp(legend.getTextSize()));
            legendPaint.setTypeface(legend.getTypeface());
            float legendHeight = Math.max(legendPaint.getFontSpacing(), dp(legend.getFormSize())) + offset / 2;
            drawLegend(canvas, left, right, bottom);
            bottom -= legendHeight;
        }

        // X labels below the content
        if (xAxis.isEnabled()) {
            labelPaint.setTextSize(sp(xAxis.getTextSize()));
            labelPaint.setTypeface(xAxis.getTypeface());
            bottom -= labelPaint.getFontSpacing() + dp(4f);
        }

        float[] leftRange = axisRange(axisLeft);
        float[] rightRange = axisRange(axisRight);
        if (axisLeft.isEnabled()) {
            labelPaint.setTextSize(sp(axisLeft.getTextSize()));
            labelPaint.setTypeface(axisLeft.getTypeface());
            left += Math.max(labelPaint.measureText(formatValue(leftRange[0])),
                    labelPaint.measureText(formatValue(leftRange[1]))) + dp(6f);
        }
        if (axisRight.isEnabled()) {
            labelPaint.setTextSize(sp(axisRight.getTextSize()));
            labelPaint.setTypeface(axisRight.getTypeface());
            right -= Math.max(labelPaint.measureText(formatValue(rightRange[0])),
                    labelPaint.measureText(formatValue(rightRange[1]))) + dp(6f);
        }
        if (right <= left || bottom <= top)
            return;
        content.set(left, top, right, bottom);

        if (drawGridBackground) {
            fillPaint.setColor(gridBackgroundColor);
            canvas.drawRect(content, fillPaint);
        }

        drawYAxis(canvas, axisLeft, leftRange, true);
        drawYAxis(canvas, axisRight, rightRange, false);

        clampLowestVisibleX();
        float xLow = lowestVisibleX;
        float span = xSpan();
        drawXAxis(canvas, xLow, span);

        canvas.save();
        canvas.clipRect(content.left, content.top - dp(2f), content.right, content.bottom);
        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0)
                continue;
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            drawDataSet(canvas, set, range, xLow, span);
        }
        canvas.restore();

        if (description != null && description.length() > 0)
            canvas.drawText(description, content.right - offset, content.bottom - offset, descPaint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, boolean isLeft) {
        if (!axis.isEnabled())
            return;
        labelPaint.setTextSize(sp(axis.getTextSize()));
        labelPaint.setTypeface(axis.getTypeface());
        labelPaint.setColor(axis.getTextColor());
        labelPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        gridPaint.setColor(axis.getGridColor());
        gridPaint.setStrokeWidth(dp(axis.getGridLineWidth()) / 2);

        float step = niceStep(range[1] - range[0], axis.getLabelCount());
        float first = (float) (Math.ceil(range[0] / step) * step);
        float textOffset = labelPaint.getFontMetrics().ascent / -2.5f;
        for (float v = first; v <= range[1] + step * 0.001f; v += step) {
            float y = yToPixel(v, range, content);
            if (axis.isDrawGridLinesEnabled())
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            float x = isLeft ? content.left - dp(4f) : content.right + dp(4f);
            canvas.drawText(formatValue(Math.abs(v) < step * 1e-4f ? 0 : v), x, y + textOffset, labelPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(axis.getAxisLineColor());
            float x = isLeft ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
        }
    }

    private void drawXAxis(Canvas canvas, float xLow, float span) {
        if (!xAxis.isEnabled())
            return;
        labelPaint.setTextSize(sp(xAxis.getTextSize()));
        labelPaint.setTypeface(xAxis.getTypeface());
        labelPaint.setColor(xAxis.getTextColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setColor(xAxis.getGridColor());
        gridPaint.setStrokeWidth(dp(xAxis.getGridLineWidth()) / 2);

        List<String> xVals = data.getXVals();
        int labelStep = xAxis.getSpaceBetweenLabels() + 1;
        int firstIndex = (int) Math.floor(xLow);
        int lastIndex = (int) Math.min(xVals.size() - 1, Math.ceil(xLow + span));
        float labelY = content.bottom + dp(4f) - labelPaint.getFontMetrics().ascent;
        for (int i = firstIndex - firstIndex % labelStep; i <= lastIndex; i += labelStep) {
            if (i < firstIndex)
                continue;
            float x = xToPixel(i, xLow, span);
            if (xAxis.isDrawGridLinesEnabled())
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            String label = xVals.get(i);
            if (label == null || label.length() == 0)
                continue;
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                float half = labelPaint.measureText(label) / 2;
                x = Math.max(content.left + half, Math.min(content.right - half, x));
            }
            canvas.drawText(label, x, labelY, labelPaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, gridPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float[] range, float xLow, float span) {
        List<Entry> entries = set.getYVals();
        // the entries in the window, and one on each side so the line runs to the edges
        int from = -1;
        int to = -1;
        for (int i = 0; i < entries.size(); i++) {
            int x = entries.get(i).getXIndex();
            if (x >= xLow - 1 && from < 0)
                from = i;
            if (x <= xLow + span + 1)
                to = i;
        }
        if (from < 0 || to < from)
            return;
        int n = to - from + 1;
        float[] px = new float[n];
        float[] py = new float[n];
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(from + i);
            px[i] = xToPixel(e.getXIndex(), xLow, span);
            py[i] = yToPixel(e.getVal(), range, content);
        }

        path.reset();
        path.moveTo(px[0], py[0]);
        if (set.isDrawCubicEnabled() && n > 1) {
            float intensity = set.getCubicIntensity();
            for (int i = 1; i < n; i++) {
                int prevPrev = Math.max(0, i - 2);
                int prev = i - 1;
                int next = Math.min(n - 1, i + 1);
                float prevDx = (px[i] - px[prevPrev]) * intensity;
                float prevDy = (py[i] - py[prevPrev]) * intensity;
                float curDx = (px[next] - px[prev]) * intensity;
                float curDy = (py[next] - py[prev]) * intensity;
                path.cubicTo(px[prev] + prevDx, py[prev] + prevDy, px[i] - curDx, py[i] - curDy, px[i], py[i]);
            }
        } else {
            for (int i = 1; i < n; i++)
                path.lineTo(px[i], py[i]);
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            float baseY = yToPixel(Math.max(range[0], Math.min(range[1], 0f)), range, content);
            fill.lineTo(px[n - 1], baseY);
            fill.lineTo(px[0], baseY);
            fill.close();
            fillPaint.setColor(set.getFillColor());
            fillPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, fillPaint);
            fillPaint.setAlpha(255);
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        if (set.isDrawCirclesEnabled()) {
            circlePaint.setColor(set.getColor());
            float radius = dp(set.getCircleSize());
            for (int i = 0; i < n; i++)
                canvas.drawCircle(px[i], py[i], radius, circlePaint);
        }

        if (set.isDrawValuesEnabled()) {
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(sp(set.getValueTextSize()));
            float lift = set.isDrawCirclesEnabled() ? dp(set.getCircleSize()) + dp(2f) : dp(3f);
            for (int i = 0; i < n; i++)
                canvas.drawText(formatValue(entries.get(from + i).getVal()), px[i], py[i] - lift, valuePaint);
        }
    }

    private void drawLegend(Canvas canvas, float left, float right, float bottom) {
        if (data == null || data.getDataSetCount() == 0)
            return;
        legendPaint.setColor(legend.getTextColor());
        legendPaint.setTextAlign(Paint.Align.LEFT);
        float formSize = dp(legend.getFormSize());
        float formToText = dp(5f);
        float entrySpace = dp(6f);
        float formLine = legend.getForm() == Legend.LegendForm.LINE ? formSize * 2 : formSize;

        float total = 0;
        for (LineDataSet set : data.getDataSets()) {
            String label = set.getLabel() != null ? set.getLabel() : "";
            total += formLine + formToText + legendPaint.measureText(label) + entrySpace;
        }
        total -= entrySpace;

        float x;
        // Only the below-chart positions are laid out; any other position is drawn below the chart
        // at the left. MPAndroidChart places right-of-chart and the other legend positions where
        // they are named.
        switch (legend.getPosition()) {
            case BELOW_CHART_CENTER:
                x = left + (right - left - total) / 2;
                break;
            case BELOW_CHART_RIGHT:
                x = right - total;
                break;
            default:
                x = left;
                break;
        }
        Paint.FontMetrics fm = legendPaint.getFontMetrics();
        float baseline = bottom - fm.descent;
        float formCenterY = baseline + (fm.ascent + fm.descent) / 2;
        for (LineDataSet set : data.getDataSets()) {
            String label = set.getLabel() != null ? set.getLabel() : "";
            fillPaint.setColor(set.getColor());
            switch (legend.getForm()) {
                case LINE:
                    linePaint.setColor(set.getColor());
                    linePaint.setStrokeWidth(dp(3f));
                    canvas.drawLine(x, formCenterY, x + formLine, formCenterY, linePaint);
                    break;
                case CIRCLE:
                    canvas.drawCircle(x + formSize / 2, formCenterY, formSize / 2, fillPaint);
                    break;
                default:
                    canvas.drawRect(x, formCenterY - formSize / 2, x + formSize, formCenterY + formSize / 2, fillPaint);
                    break;
            }
            x += formLine + formToText;
            canvas.drawText(label, x, baseline, legendPaint);
            x += legendPaint.measureText(label) + entrySpace;
        }
    }

    // ---- touch: drag along x ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !dragEnabled || !hasData() || content.width() <= 0)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                lowestVisibleX -= dx / content.width() * xSpan();
                clampLowestVisibleX();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }
}
