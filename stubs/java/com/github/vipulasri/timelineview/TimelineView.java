// Stand-in for Timeline-View's TimelineView (com.github.vipulasri), which no registry here serves:
// a View that draws its marker drawable, tinted, in the middle and a vertical line through it; the
// line stops at the marker for the first row (nothing above), the last row (nothing below) and an
// only row (neither).
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

public class TimelineView extends View {
    /** Row types returned by getTimeLineViewType. */
    public static final int NORMAL = 0, START = 1, END = 2, ONLYONE = 3;

    private Drawable marker;
    private int markerColor = Color.GRAY;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context) { this(context, null); }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout attributes are not read: line colour and width are fixed here, unlike the
        // library.
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The row type for position in a list of totalSize rows: ONLYONE for a single row, START for
     * the first, END for the last and NORMAL for the ones in between. An adapter returns it from
     * getItemViewType.
     */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) return ONLYONE;
        if (position == 0) return START;
        if (position == totalSize - 1) return END;
        return NORMAL;
    }

    /** Shows marker tinted with color; a null marker is drawn as a plain dot in that colour. */
    public void setMarker(Drawable marker, int color) {
        this.marker = marker == null ? null : marker.mutate();
        this.markerColor = color;
        if (this.marker != null) this.marker.setTint(color);
        invalidate();
    }

    /**
     * The row type is the view type of the RecyclerView row holding this view, which an adapter
     * sets from getTimeLineViewType; outside a RecyclerView the line runs through (NORMAL).
     */
    private int rowType() {
        // The library is told its row type through initLine; this stub finds it from its
        // RecyclerView row.
        View child = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof RecyclerView)) {
            child = (View) parent;
            parent = parent.getParent();
        }
        if (!(parent instanceof RecyclerView)) return NORMAL;
        RecyclerView.ViewHolder holder = ((RecyclerView) parent).getChildViewHolder(child);
        int type = holder == null ? NORMAL : holder.getItemViewType();
        return type >= NORMAL && type <= ONLYONE ? type : NORMAL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.max(0, Math.min(Math.min(w, h), Math.round(24 * d)));
        int cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        int type = rowType();
        if (type == NORMAL || type == END) canvas.drawLine(cx, 0, cx, cy - size / 2f, linePaint);
        if (type == NORMAL || type == START) canvas.drawLine(cx, cy + size / 2f, cx, getHeight(), linePaint);
        if (marker != null) {
            marker.setBounds(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            marker.draw(canvas);
        } else {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(markerColor);
            canvas.drawCircle(cx, cy, size / 2f, dot);
        }
    }
}
