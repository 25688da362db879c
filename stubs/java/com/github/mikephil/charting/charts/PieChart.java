// Stand-in for MPAndroidChart v2's PieChart, which no registry here serves: keeps the PieData it is
// given and draws it simply, one arc per entry sized by its value in the data set's colours, then
// the hole in the middle. It draws no texts on slices and has no highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private PieData data;
    private String description = "";
    private float holeRadiusPercent = 50f;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public PieData getData() { return data; }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Slices are sized from the values on every draw, so this only asks for a redraw. */
    public void notifyDataSetChanged() { invalidate(); }

    public Legend getLegend() { return legend; }

    /** Drawn small in the bottom-right corner when not empty. */
    public void setDescription(String description) { this.description = description == null ? "" : description; }

    /** Radius of the hole in percent of the pie's radius (0 = no hole). */
    public void setHoleRadius(float percent) { holeRadiusPercent = percent; }

    public void setHoleColor(int color) { holeColor = color; }

    // Accepted and ignored: the stand-in draws no centre or slice texts and has no highlighting.
    public void setDrawCenterText(boolean enabled) { }
    public void setDrawSliceText(boolean enabled) { }
    public void setHighlightEnabled(boolean enabled) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2 * d;
        if (radius <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet set = data == null ? null : data.getDataSetByIndex(0);

        if (set != null) {
            List<Entry> entries = set.getYVals();
            float total = 0f;
            for (Entry e : entries) total += Math.max(0f, e.getVal());
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            float angle = 270f; // first slice starts at the top, slices run clockwise
            for (int i = 0; i < entries.size() && total > 0; i++) {
                float sweep = Math.max(0f, entries.get(i).getVal()) / total * 360f;
                p.setColor(set.getColor(i));
                canvas.drawArc(box, angle, sweep, true, p);
                angle += sweep;
            }
        }
        if (holeRadiusPercent > 0) {
            Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
            hole.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, hole);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(10 * d);
        text.setColor(Color.GRAY);
        // Only the data set's label, with no swatch; MPAndroidChart's pie legend lists one
        // coloured entry per slice.
        if (legend.isEnabled() && set != null && set.getLabel() != null && !set.getLabel().isEmpty()) {
            canvas.drawText(set.getLabel(), 4 * d, getHeight() - 4 * d, text);
        }
        if (!description.isEmpty()) {
            text.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 4 * d, getHeight() - 4 * d, text);
        }
    }
}
