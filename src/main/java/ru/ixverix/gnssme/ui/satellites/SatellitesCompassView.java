/*
 * Draws a sky plot: rings and axes centred in a square view, a north arrow, four compass labels,
 * and one circle per satellite placed by azimuth and elevation. onSizeChanged stores the size, and
 * refreshGeometries rebuilds the arrow and label paths from that size and from rotation.
 * setOrientation changes rotation and rebuilds them too, so onDraw only reads prepared geometry.
 * The whole plot is rotated by minus rotation, while the label paths are tilted by plus rotation
 * so their text stays level on screen.
 */
package ru.ixverix.gnssme.ui.satellites;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import ru.ixverix.gnssme.R;
import ru.ixverix.gnssme.nmea.Satellite;

public class SatellitesCompassView extends SatelliteView {
    /**
     * Degrees added for each Display.getRotation value, 0 to 3.
     */
    public static final int[] ZERO_ORIENTATIONS = {0, 90, 180, 270};
    public final float snrScale;
    public final float density;
    public final Paint activePaint;
    public final Paint inactivePaint;
    public final Paint ephemerisPaint;
    public final Paint gridPaint;
    public final Paint gridBorderPaint;
    public final Paint northPaint;
    public final Paint labelPaint;
    public final Path northArrow = new Path();
    public final int gridStrokeWidth;
    public final Path labelPathN = new Path();
    public final Path labelPathE = new Path();
    public final Path labelPathS = new Path();
    public final Path labelPathW = new Path();
    public float rotation = 0;
    /**
     * Zero until the first onSizeChanged, so drawing before then collapses everything to the
     * origin.
     */
    public int mW = 0, mH = 0;

    public SatellitesCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Circle radius per SNR unit. Example: SNR 40 at density 2 gives 40 × 0.3 = 12 px.
        snrScale = 0.15f * density;
        gridStrokeWidth = Math.max(1, (int) density);
        int colorPrimary = getColorFromTheme(context, R.attr.colorPrimary, R.color.light_main);
        int inactiveColor = Color.argb(128, Color.red(colorPrimary), Color.green(colorPrimary), Color.blue(colorPrimary));
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(colorPrimary);
        activePaint.setStyle(Paint.Style.FILL);
        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setColor(inactiveColor);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeWidth(gridStrokeWidth);
        ephemerisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ephemerisPaint.setColor(inactiveColor);
        ephemerisPaint.setStyle(Paint.Style.FILL);
        int colorGrid = getColorFromTheme(context, R.attr.colorPrimary, R.color.light_main);
        int colorText = getColorFromTheme(context, R.attr.colorSecondary, R.color.light_secondary);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(colorGrid);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(gridStrokeWidth);
        gridBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the grid RGB and sets alpha to 0x50 for the translucent band.
        gridBorderPaint.setColor(0x50000000 | (colorGrid & 0x00FFFFFF));
        gridBorderPaint.setStyle(Paint.Style.STROKE);
        northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northPaint.setColor(colorGrid);
        northPaint.setStyle(Paint.Style.FILL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(colorText);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
    }

    public static int getColorFromTheme(Context context, @AttrRes int attrRes, @ColorRes int fallbackRes) {
        try {
            int[] attrs = new int[]{attrRes};
            TypedArray arr = context.getTheme().obtainStyledAttributes(attrs);
            int color = arr.getColor(0, context.getColor(fallbackRes));
            arr.recycle();
            return color;
        } catch (Exception ignore) {
            return context.getColor(fallbackRes);
        }
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        canvas.translate(mW / 2, mH / 2);
        canvas.rotate(-rotation);
        // With the mW × 0.0625 stroke set in refreshGeometries, this band spans radii 0.34 to
        // 0.4025 of the width, just inside the outer ring.
        canvas.drawCircle(0, 0, mW * 0.37125f, gridBorderPaint);
        canvas.drawLine(-mW * 0.405f, 0, mW * 0.405f, 0, gridPaint);
        canvas.drawLine(0, -mH * 0.405f, 0, mH * 0.405f, gridPaint);
        canvas.drawCircle(0, 0, mW * 0.405f, gridPaint);
        canvas.drawCircle(0, 0, mW * 0.270f, gridPaint);
        canvas.drawCircle(0, 0, mW * 0.135f, gridPaint);
        canvas.drawPath(northArrow, northPaint);
        // The negative descent offset lifts the text so its bottom sits on the path.
        canvas.drawTextOnPath(getContext().getString(R.string.text_north), labelPathN, 0, -labelPaint.descent(), labelPaint);
        canvas.drawTextOnPath(getContext().getString(R.string.text_south), labelPathS, 0, -labelPaint.descent(), labelPaint);
        canvas.drawTextOnPath(getContext().getString(R.string.text_east), labelPathE, 0, -labelPaint.descent(), labelPaint);
        canvas.drawTextOnPath(getContext().getString(R.string.text_west), labelPathW, 0, -labelPaint.descent(), labelPaint);
        for (Satellite satellite : satellites) {
            // Maps elevation linearly onto the rings: 0° lands on 0.405 × width (the outer ring),
            // 30° on 0.270, 60° on 0.135 and 90° at the centre.
            float distance = (90.0f - satellite.elevation) * mW * 0.9f / 200;
            double angle = Math.PI * satellite.azimuth / 180;
            float cx = (float) (distance * Math.sin(angle));
            // Canvas y grows downward, so the cosine is negated; azimuth 0 plots up and azimuth 90
            // plots right.
            float cy = -(float) (distance * Math.cos(angle));
            float radius = satellite.signalNoiseRatio * snrScale;
            Paint paint;
            // A satellite used in the fix is drawn filled, one with only ephemeris is filled at
            // half alpha, and any other is a half-alpha outline.
            if (satellite.usedInFix) {
                paint = activePaint;
            } else if (satellite.hasEphemeris) {
                paint = ephemerisPaint;
            } else {
                paint = inactivePaint;
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = MeasureSpec.getSize(widthSpec);
        int maxHeight = MeasureSpec.getSize(heightSpec);
        // Takes the smaller offered size for both sides, so mW equals mH after layout.
        int dim = Math.min(maxWidth, maxHeight);
        setMeasuredDimension(dim, dim);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldw, int oldh) {
        mW = width;
        mH = height;
        refreshGeometries();
    }

    public final void refreshGeometries() {
        gridBorderPaint.setStrokeWidth(mW * 0.0625f);
        final float halfBase = 4 * density;
        northArrow.reset();
        northArrow.moveTo(-halfBase, -mH * 0.270f);
        northArrow.lineTo(halfBase, -mH * 0.270f);
        // The apex reaches two grid strokes past the outer ring, and the base sits on the middle
        // ring.
        northArrow.lineTo(0, -mH * 0.405f - gridStrokeWidth * 2);
        northArrow.close();
        labelPaint.setTextSize(mH * 0.045f);
        // Shifts each label 0.0275 × width perpendicular to its text direction. At rotation 0 the
        // shift is straight down, which puts N's path at −0.4 × height.
        float dx = mW * 0.0275f * (float) Math.cos(Math.toRadians(rotation + 90));
        float dy = mW * 0.0275f * (float) Math.sin(Math.toRadians(rotation + 90));
        // Each path starts at its anchor minus this vector and runs twice its length, so centred
        // text lands on the anchor. The vector's angle follows rotation, which undoes the canvas
        // rotate.
        float rotX = mW * (float) Math.cos(Math.toRadians(rotation));
        float rotY = mH * (float) Math.sin(Math.toRadians(rotation));
        labelPathN.reset();
        labelPathN.moveTo(dx - rotX, -mH * 0.4275f + dy - rotY);
        labelPathN.rLineTo(rotX * 2, rotY * 2);
        labelPathE.reset();
        labelPathE.moveTo(mW * 0.4275f + dx - rotX, dy - rotY);
        labelPathE.rLineTo(rotX * 2, rotY * 2);
        labelPathS.reset();
        labelPathS.moveTo(dx - rotX, mH * 0.4275f + dy - rotY);
        labelPathS.rLineTo(rotX * 2, rotY * 2);
        labelPathW.reset();
        labelPathW.moveTo(-mW * 0.4275f + dx - rotX, dy - rotY);
        labelPathW.rLineTo(rotX * 2, rotY * 2);
    }

    public void setOrientation(float azimuth) {
        // getContext must be an Activity or this cast throws. Example: display rotation index 1
        // and azimuth 350.7 give 350 + 90 = 440; the sum is not wrapped, and the trig handles it.
        int rotation = ZERO_ORIENTATIONS[((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()];
        this.rotation = (int) azimuth + rotation;
        refreshGeometries();
        updated.set(true);
    }
}
