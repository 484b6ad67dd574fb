/*
 * Draws a filled elevation profile of a trail's track points inside the view's padding, spreading
 * the points evenly across the width. The plot size and horizontal step are cached when the size
 * changes and recomputed on the next draw. setTrail recomputes the step for a new trail using the
 * cached width.
 */
package com.startapp.smtrail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.startapp.smtrail.R;
import com.startapp.smtrail.core.SMTTrail;

import org.caltelin.gpx.beans.Waypoint;

public class ProfileView extends View {

    private Paint stroke;
    private Paint fill;
    private Paint shadow;

    private Path path;
    /**
     * Horizontal distance between consecutive points; a plot width of 300 with 100 points gives 3.
     */
    private float step;
    private float plotWidth;
    private float plotHeight;

    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private boolean isSizeChanged;

    private SMTTrail trail;

    public ProfileView(Context context) {
        super(context);
        init();
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        trail = null;
        path = new Path();
        isSizeChanged = true;

        fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2 * density);
        stroke.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (trail == null) return;

        if (isSizeChanged) {
            isSizeChanged = false;

            paddingTop = getPaddingTop();
            paddingBottom = getPaddingBottom();
            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();

            plotWidth = getWidth() - paddingLeft - paddingRight;
            plotHeight = getHeight() - paddingTop - paddingBottom;

            step = plotWidth / trail.getTrackPoints().size();
        }

        path.reset();

        // The path starts at the bottom-left corner of the plot so that, once closed along the
        // bottom edge, it forms a filled area under the profile.
        path.setLastPoint(paddingLeft, plotHeight + paddingTop);

        int counter = 0;
        float elevation = 0;

        for (Waypoint waypoint : trail.getTrackPoints()) {
            // Maps the trail's elevation range onto the plot height; a flat trail has no range and
            // is drawn along the bottom edge.
            double range = trail.getMaximumElevation() - trail.getMinimumElevation();
            float scaleFactor = range > 0 ? (float) (plotHeight / range) : 0;

            float x = counter * step + paddingLeft;
            // A point with no elevation reuses the previous point's value, or 0 if no earlier
            // point had one.
            elevation = waypoint.getElevation() != null ? waypoint.getElevation().floatValue() : elevation;
            // Maps elevation to height above the bottom edge. With a minimum of 100, a maximum of
            // 300 and a plot height of 200, the factor is 1, so an elevation of 200 gives y = 100
            // + paddingTop.
            float y = plotHeight - (float) (elevation * scaleFactor - trail.getMinimumElevation() * scaleFactor) + paddingTop;
            path.lineTo(x, y);

            counter++;
        }

        // Drops to the bottom-right corner and goes back to the start, closing the area before it
        // is filled.
        path.lineTo(plotWidth + paddingLeft, plotHeight + paddingTop);
        path.lineTo(paddingLeft, plotHeight + paddingTop);

        canvas.drawPath(path, fill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isSizeChanged = true;
    }

    public void setTrail(SMTTrail trail) {
        this.trail = trail;
        if (trail != null) {
            // Uses the plot width cached by the last draw. Before any draw it is 0, but the first
            // draw recomputes the step because isSizeChanged starts true.
            step = plotWidth / trail.getTrackPoints().size();
            Log.d("SMTrail", "[ProfileView] trail not null");
        } else{
            Log.d("SMTrail", "[ProfileView] trail is null");
        }

        postInvalidate();
    }
}
