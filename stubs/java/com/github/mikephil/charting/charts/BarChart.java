// Stand-in for MPAndroidChart (com.github.mikephil.charting): a plain bar chart view that draws
// the (grouped) bars of its BarData with their values, the y axis labels on the left, the x axis
// labels from the axis formatters below, and the legend. No zoom, scroll or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private BarData data;
    private boolean pinchZoom = true;
    private boolean drawBarShadow = false;
    private boolean drawGridBackground = false;
    private boolean touchEnabled = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultFormat = new DecimalFormat("###,##0.##");

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    /**
     * The flag is only stored and read nowhere in this stub, whereas MPAndroidChart's setPinchZoom
     * makes a pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * This axis is returned for configuration but never drawn here, whereas MPAndroidChart draws a
     * right axis by default.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data != null)
            data.groupBars(fromX, groupSpace, barSpace);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing is interactive: with touch enabled the gesture is only consumed.
        return touchEnabled;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private String format(IAxisValueFormatter f, float value, AxisBase axis) {
        return f != null ? f.getFormattedValue(value, axis) : defaultFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        paint.setTextSize(dp(10));
        if (data == null || data.getDataSetCount() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", w / 2f, h / 2f, paint);
            return;
        }

        // value range: the y axis minimum when set, the top raised by spaceTop percent
        float yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : Math.min(0, data.getYMin());
        float yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : Math.max(0, data.getYMax());
        if (axisLeft.getAxisMaximum() == null)
            yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin)
            yMax = yMin + 1;
        float half = data.getBarWidth() / 2f;
        float xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : data.getXMin() - half;
        float xMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : data.getXMax() + half;
        if (xMax <= xMin)
            xMax = xMin + 1;

        // content area: room for the y labels on the left, the x labels and the legend below
        float textH = dp(10) * 1.4f;
        float legendH = dp(legend.getTextSize()) * 1.4f + dp(legend.getYOffset()) + dp(legend.getYEntrySpace());
        float[] yValues = new float[axisLeft.getLabelCount()];
        String[] yLabels = new String[yValues.length];
        float left = dp(8);
        for (int i = 0; i < yValues.length; i++) {
            yValues[i] = yMin + i * (yMax - yMin) / (yValues.length - 1);
            yLabels[i] = format(axisLeft.getValueFormatter(), yValues[i], axisLeft);
            if (axisLeft.isEnabled())
                left = Math.max(left, paint.measureText(yLabels[i]) + dp(8));
        }
        RectF content = new RectF(left, dp(8), w - dp(8), h - textH - legendH - dp(4));
        if (content.width() <= 0 || content.height() <= 0)
            return;
        float sx = content.width() / (xMax - xMin), sy = content.height() / (yMax - yMin);

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // y axis labels and grid lines
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yValues.length; i++) {
            float y = content.bottom - (yValues[i] - yMin) * sy;
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axisLeft.isEnabled()) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(yLabels[i], content.left - dp(4), y + dp(3), paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);

        // bars, from the zero line (kept inside the range) to their value, with the value above
        float zero = content.bottom - (Math.max(yMin, Math.min(yMax, 0)) - yMin) * sy;
        paint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = content.left + (e.getX() - half - xMin) * sx;
                float r = content.left + (e.getX() + half - xMin) * sx;
                float top = content.bottom - (e.getY() - yMin) * sy;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(l, content.top, r, content.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(l, Math.min(top, zero), r, Math.max(top, zero), paint);
                paint.setColor(Color.DKGRAY);
                String value = format(data.getValueFormatter(), e.getY(), null);
                canvas.drawText(value, (l + r) / 2f, e.getY() >= 0 ? top - dp(2) : top + textH, paint);
            }
        }

        // x axis labels, left to right: forced ones spread evenly over the range, centred ones
        // half way between two positions
        if (xAxis.isEnabled()) {
            // The forced-labels flag is not read in this stub, so labels are always spread evenly
            // over the range, whereas MPAndroidChart without forcing picks rounded intervals and
            // may show another count.
            int n = xAxis.getLabelCount();
            float step = (xMax - xMin) / (n - 1);
            int count = xAxis.isCenterAxisLabelsEnabled() ? n - 1 : n;
            float offset = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0;
            for (int i = 0; i < count; i++) {
                float value = xMin + i * step + offset;
                String label = format(xAxis.getValueFormatter(), value, xAxis);
                canvas.drawText(label, content.left + (value - xMin) * sx, content.bottom + textH, paint);
            }
        }

        // legend: a colour square and the label of each data set
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float box = dp(legend.getTextSize()) * 0.8f, gap = dp(6);
        float legendW = 0;
        for (BarDataSet set : data.getDataSets())
            legendW += box + gap + paint.measureText(String.valueOf(set.getLabel())) + 2 * gap;
        float lx;
        if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT)
            lx = w - legendW - dp(8);
        else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER)
            lx = (w - legendW) / 2f;
        else
            lx = dp(8);
        float ly;
        if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP)
            ly = dp(legend.getYOffset()) + box;
        else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.CENTER)
            ly = h / 2f;
        else
            ly = h - dp(legend.getYOffset()) - dp(2);
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(lx, ly - box, lx + box, ly, paint);
            lx += box + gap;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(set.getLabel()), lx, ly, paint);
            lx += paint.measureText(String.valueOf(set.getLabel())) + 2 * gap;
        }

        if (description != null && description.getText() != null && description.getText().length() > 0) {
            paint.setTextSize(dp(8));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right, content.bottom - dp(4), paint);
        }
    }
}
