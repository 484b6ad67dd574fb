/*
 * Draws a compass dial with two overlays, a limbo marker and a north marker, each rotated by its
 * own angle and scaled to the view width. When the limbo is enabled but there is no signal, a text
 * message takes its place. The setters store an angle or flag and request a redraw, and onDraw
 * rebuilds all three matrices on every frame. onMeasure keeps the view square, and the same state
 * feeds the accessibility text.
 */
package com.startapp.smtrail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.utils.Utils;

public class CompassView extends View {

    private float northAngle;
    private float limboAngle;

    private float viewWidth;
    private float viewHeight;

    /**
     * Set by init and onSizeChanged; onDraw then caches the width and height and clears it.
     */
    private boolean isMeasureChanged;

    private Bitmap compass;
    private Bitmap  limbo;
    private Bitmap north;

    private Matrix matrixCompass;
    private Matrix matrixLimbo;
    private Matrix matrixNorth;

    private boolean isLimboEnabled;

    private boolean hasLimbo;

    private RectF rectCanvas;

    private TextPaint textPaint;
    private Paint.FontMetrics metrics;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        isMeasureChanged = true;
        rectCanvas = new RectF();

        // The layout editor preview loads the vector drawables directly. At run time the shared
        // bitmaps held by SMTApp are used, and these may still be null here.
        if (isInEditMode()) {
            compass = Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_compass_view);
            limbo = Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_limbo);
            north = Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_north_redesign);

        } else {
            compass = SMTApp.compassBitmap;
            limbo = SMTApp.limboBitmap;
            north = SMTApp.northBitmap;
        }

        matrixCompass = new Matrix();
        matrixLimbo = new Matrix();
        matrixNorth = new Matrix();

        isLimboEnabled = false;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFF6D13A);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);

        metrics = new Paint.FontMetrics();
        textPaint.getFontMetrics(metrics);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // read dimensions just once
        if (isMeasureChanged) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            isMeasureChanged = false;
            rectCanvas.set(0, 0, viewWidth, viewHeight);
        }

        // Retries the shared bitmaps if they were not ready at construction; while compass stays
        // null, nothing is drawn.
        if (compass == null && isInTouchMode()) {
            compass = SMTApp.compassBitmap;
            limbo = SMTApp.limboBitmap;
            north = SMTApp.northBitmap;
        }

        if (compass == null) {
            return;
        }

        matrixCompass.reset();
        matrixLimbo.reset();
        matrixNorth.reset();

        // Scales every bitmap to fill the view width: a 300 px bitmap in a 600 px view gives a
        // factor of 2. The pivot uses integer division, so a width of 201 gives 100.
        float scaleFactor = viewWidth / compass.getWidth();
        float halfCompassWidth = compass.getWidth() / 2;

        matrixCompass.preScale(scaleFactor, scaleFactor);
        matrixLimbo.preScale(scaleFactor, scaleFactor);
        matrixNorth.preScale(scaleFactor, scaleFactor);

        // With preRotate after preScale, each bitmap is rotated in its own pixels around the dial
        // centre and then scaled, so the pivot is in unscaled coordinates and the width serves for
        // both axes.
        matrixLimbo.preRotate(limboAngle, halfCompassWidth, halfCompassWidth);
        matrixNorth.preRotate(northAngle, halfCompassWidth, halfCompassWidth);

        canvas.drawBitmap(compass, matrixCompass, null);

        if (isLimboEnabled) {
            if (hasLimbo()) {
                canvas.drawBitmap(limbo, matrixLimbo, null);
            } else {
                // Ascent is negative, so subtracting it moves the text baseline below the vertical
                // middle of the view.
                canvas.drawText(getContext().getString(R.string.no_gps_signal), viewWidth / 2, (viewHeight - metrics.ascent + metrics.descent) / 2, textPaint);
            }
        }

        if (matrixNorth != null && north != null) {
            canvas.drawBitmap(north, matrixNorth, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);

        // Keeps the view square on the smaller side: 400x800 and 800x400 both give 400x400. When
        // the width mode is UNSPECIFIED, the height is used for both sides.
        if (desiredWidth < desiredHeight && widthMode != View.MeasureSpec.UNSPECIFIED) {
            desiredHeight = desiredWidth;
        } else {
            desiredWidth = desiredHeight;
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isMeasureChanged = true;
    }

    /**
     * invalidate() must run on the UI thread, while the other setters use postInvalidate(), which
     * may be called from any thread.
     */
    public void setLimboAngle(float angle) {
        limboAngle = angle;
        invalidate();
    }

    public void setNorthAngle(float angle) {
        northAngle = angle;
        postInvalidate();
    }

    /**
     * Also turns the limbo on, so a deviation update shows it without a separate setLimboEnabled
     * call.
     */
    public void setDeviation(float angle) {
        limboAngle = angle;
        isLimboEnabled = true;
        postInvalidate();
    }

    public void setLimboEnabled(boolean isEnabled) {
        isLimboEnabled = isEnabled;
        postInvalidate();
    }

    public boolean hasLimbo() {
        return hasLimbo;
    }

    public void hasLimbo(boolean limbo) {
        this.hasLimbo = limbo;
        postInvalidate();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean eventPopulated = super.dispatchPopulateAccessibilityEvent(event);

        // Spoken text is added only while the limbo is enabled; with no signal, the content
        // description is also set to the message.
        if (isLimboEnabled) {
            if (hasLimbo()){
                event.getText().add("Desviaci\u00f3n " + limboAngle + " grados. Norte " + northAngle + " grados");
            } else {
                event.getText().add(getContext().getString(R.string.no_gps_signal));
                setContentDescription(getContext().getString(R.string.no_gps_signal));
            }
        }


        return eventPopulated;
    }
}
