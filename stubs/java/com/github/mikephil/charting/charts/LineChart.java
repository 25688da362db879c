// Stand-in for MPAndroidChart v2's LineChart, which no registry here serves: keeps the LineData it
// is given and draws it simply (axes, then a polyline per data set in its colour, optionally filled
// and with circles). It has no touch handling, zoom, markers or highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The real LineChart is a ViewGroup, through BarLineChartBase and Chart; this stub is a plain
 * View.
 */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    /**
     * The real v2 chart's description defaults to the text Description; here it defaults to empty,
     * so nothing is drawn until one is set.
     */
    private String description = "";
    private float[] offsets; // left, top, right, bottom in pixels; null = automatic

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Ranges are worked out from the data on every draw, so this only asks for a redraw. */
    public void notifyDataSetChanged() { invalidate(); }

    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    /** Drawn small in the bottom-right corner when not empty. */
    public void setDescription(String description) { this.description = description == null ? "" : description; }

    /** Fixed distances in pixels from the view's edges to the plot area. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    // Interaction settings: accepted and ignored, the stand-in has no gestures, zoom or markers.
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setDrawMarkerViews(boolean enabled) { }
    public void setOnChartGestureListener(OnChartGestureListener listener) { }
    /** Accepted and ignored: the plot area is never filled. */
    public void setDrawGridBackground(boolean enabled) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        // Unless offsets are set, this stub uses fixed density-scaled margins, whereas the real
        // chart works its offsets out from label sizes and the legend.
        float[] o = offsets != null ? offsets : new float[]{30 * d, 10 * d, 30 * d, 20 * d};
        RectF plot = new RectF(o[0], o[1], getWidth() - o[2], getHeight() - o[3]);
        if (plot.width() <= 0 || plot.height() <= 0) return;

        // x range: every x label has a slot; entries beyond the labels widen it.
        int count = data == null ? 0 : data.getXVals().size();
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        int sets = data == null ? 0 : data.getDataSetCount();
        for (int s = 0; s < sets; s++) {
            for (Entry e : data.getDataSetByIndex(s).getYVals()) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        if (dataMin > dataMax) { dataMin = 0f; dataMax = 1f; }
        float min = axisLeft.resolveMin(dataMin), max = axisLeft.resolveMax(dataMax);
        if (max <= min) max = min + 1f;

        xAxis.draw(canvas, plot, data == null ? null : data.getXVals(), count, d);
        axisLeft.draw(canvas, plot, true, min, max, d);
        axisRight.draw(canvas, plot, false, min, max, d);

        float step = count > 1 ? plot.width() / (count - 1) : 0f;
        canvas.save();
        canvas.clipRect(plot);
        for (int s = 0; s < sets; s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            List<Entry> entries = new ArrayList<>(set.getYVals());
            if (entries.isEmpty()) continue;
            Collections.sort(entries, (a, b) -> Integer.compare(a.getXIndex(), b.getXIndex()));
            Path line = new Path();
            float firstX = 0, lastX = 0;
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = plot.left + e.getXIndex() * step;
                float y = plot.bottom - (e.getVal() - min) / (max - min) * plot.height();
                if (i == 0) { line.moveTo(x, y); firstX = x; } else line.lineTo(x, y);
                lastX = x;
            }
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(lastX, plot.bottom);
                fill.lineTo(firstX, plot.bottom);
                fill.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(set.getFillColor());
                p.setAlpha(85);
                canvas.drawPath(fill, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setColor(set.getColor());
            p.setStrokeWidth(set.getLineWidth() * d);
            canvas.drawPath(line, p);
            if (set.isDrawCirclesEnabled()) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(set.getCircleColor());
                for (Entry e : entries) {
                    canvas.drawCircle(plot.left + e.getXIndex() * step,
                            plot.bottom - (e.getVal() - min) / (max - min) * plot.height(), 3 * d, p);
                }
            }
        }
        canvas.restore();

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(10 * d);
        text.setColor(Color.GRAY);
        if (legend.isEnabled()) {
            float x = 4 * d;
            for (int s = 0; s < sets; s++) {
                LineDataSet set = data.getDataSetByIndex(s);
                if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
                Paint swatch = new Paint();
                swatch.setColor(set.getColor());
                canvas.drawRect(x, getHeight() - 12 * d, x + 8 * d, getHeight() - 4 * d, swatch);
                canvas.drawText(set.getLabel(), x + 11 * d, getHeight() - 4 * d, text);
                x += 11 * d + text.measureText(set.getLabel()) + 8 * d;
            }
        }
        if (!description.isEmpty()) {
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 4 * d, getHeight() - 4 * d, text);
        }
    }
}
