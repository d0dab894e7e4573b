/*
 * Draws a bar chart of signal-to-noise ratio, one bar per satellite in list order, with an id
 * inside or under each bar and a labelled section for each satellite system. A left margin of
 * textHeight holds the axis captions, and the bottom half-textHeight holds system names below the
 * axis. Bar height is SNR, capped at 50, as a share of the plot height. Four dashed level lines
 * with captions are drawn last, over the bars and axes.
 */
package ru.ixverix.gnssme.ui.satellites;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import ru.ixverix.gnssme.R;
import ru.ixverix.gnssme.nmea.Satellite;

public class SatellitesSNRView extends SatelliteView {
    public final Paint activePaint;
    public final Paint inactivePaint;
    public final Paint ephemerisPaint;
    public final Paint gridPaint;
    public final Paint levelGridPaint;
    public final Paint systemTextPaint;
    public final Paint axisTextPaint;
    public final Paint lvlTextPaint;
    public final Paint idTextPaint;
    public final Paint idInactiveTextPaint;
    public final String[] satSystems;
    public final int gridStrokeWidth;
    public final int textHeight;
    public final int idTextHeight;
    public final String textHigh;
    public final String textGood;
    public final String textMid;
    public final String textLow;

    public SatellitesSNRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textHigh = context.getString(R.string.text_snr_high);
        textGood = context.getString(R.string.text_snr_good);
        textMid = context.getString(R.string.text_snr_mid);
        textLow = context.getString(R.string.text_snr_low);
        satSystems = context.getResources().getStringArray(R.array.text_satellite_system);
        gridStrokeWidth = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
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
        int colorGrid = context.getColor(R.color.snr_grid);
        int colorActiveText = context.getColor(R.color.snr_text_active_id);
        int colorInactiveText = getColorFromTheme(context, android.R.attr.textColorSecondary, R.color.snr_text_inactive_id);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(gridStrokeWidth);
        gridPaint.setColor(colorGrid);
        levelGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        levelGridPaint.setStyle(Paint.Style.STROKE);
        levelGridPaint.setStrokeWidth(gridStrokeWidth);
        levelGridPaint.setColor(colorGrid);
        levelGridPaint.setPathEffect(new DashPathEffect(new float[]{gridStrokeWidth * 5f, gridStrokeWidth * 10f}, 0));
        final float fontSize = context.getResources().getDimension(R.dimen.font_size);
        systemTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        systemTextPaint.setStyle(Paint.Style.FILL);
        systemTextPaint.setTextAlign(Paint.Align.CENTER);
        systemTextPaint.setColor(colorGrid);
        systemTextPaint.setTextSize(fontSize);
        axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setStyle(Paint.Style.FILL);
        axisTextPaint.setTextAlign(Paint.Align.CENTER);
        axisTextPaint.setColor(colorGrid);
        axisTextPaint.setTextSize(fontSize);
        lvlTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lvlTextPaint.setStyle(Paint.Style.FILL);
        lvlTextPaint.setTextAlign(Paint.Align.LEFT);
        lvlTextPaint.setColor(colorGrid);
        lvlTextPaint.setTextSize(fontSize);
        final float snrIdTextSize = context.getResources().getDimension(R.dimen.snr_font_size);
        idTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        idTextPaint.setStyle(Paint.Style.FILL);
        idTextPaint.setTextAlign(Paint.Align.CENTER);
        idTextPaint.setColor(colorActiveText);
        idTextPaint.setTextSize(snrIdTextSize);
        idInactiveTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        idInactiveTextPaint.setStyle(Paint.Style.FILL);
        idInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
        idInactiveTextPaint.setColor(colorInactiveText);
        idInactiveTextPaint.setTextSize(snrIdTextSize);
        // The cast applies before doubling, so a 17.3 px line height gives 18 × 2 = 36.
        textHeight = (int) Math.ceil(systemTextPaint.descent() - systemTextPaint.ascent()) * 2;
        idTextHeight = (int) Math.ceil(idTextPaint.descent() - idTextPaint.ascent()) * 2;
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
        // offsetX (textHeight) is the width of the left caption margin.
        final int offsetX = textHeight;
        final float graphX = getWidth();
        final float graphY = getHeight();
        // Lines drawn at an edge are inset by half a stroke so they stay fully visible.
        final float gridHalfWidth = gridStrokeWidth / 2f;
        if (!satellites.isEmpty()) {
            // Plot height: the axis line sits at graphY − textHeight/2, and bars stop one stroke
            // above it.
            final float usableY = graphY - (textHeight / 2f) - gridStrokeWidth;
            // Example: 1000 px wide with a 40 px margin and 12 satellites gives 80 px per slot.
            // With very many satellites, each slot is still at least one stroke wide.
            final float widthStep = Math.max((graphX - offsetX) / satellites.size(), gridStrokeWidth);
            Satellite.System system = null;
            int drawNum = 0;
            float systemDrawPos = offsetX, drawPos = 0;
            for (Satellite sat : satellites) {
                // Expects satellites of one system to be adjacent. Each change of system closes
                // the previous section with a divider and its centred name, so a system that
                // appears in two runs gets two labels.
                if ((system != null) && (sat.system != system)) {
                    // Draw vertical division line between satellite systems
                    final float linePos = drawPos + gridHalfWidth;
                    canvas.drawLine(linePos, 0, linePos, usableY, gridPaint);
                    // satSystems is indexed by enum ordinal, so it needs an entry for every system
                    // value.
                    canvas.drawText(satSystems[system.ordinal()], (drawPos - systemDrawPos) / 2f + systemDrawPos, graphY - gridStrokeWidth, systemTextPaint);
                    systemDrawPos = drawPos;
                }
                final float barStart = (drawNum * widthStep) + offsetX + gridHalfWidth;
                drawNum++;
                // Right edge of the current bar
                drawPos = (drawNum * widthStep) + offsetX - gridHalfWidth;
                // Stops bars from running past the right edge when slots are at their minimum
                // width.
                if (drawPos > graphX) {
                    drawPos = graphX;
                }
                // SNR 25 gives half the plot height, and any SNR of 50 or more reaches the top.
                final float barTop = (1f - Math.min(sat.signalNoiseRatio, 50f) / 50f) * usableY;
                // A zero or negative SNR draws no bar, but its id is still drawn at the plot
                // bottom.
                if (sat.signalNoiseRatio > 0) {
                    canvas.drawRect(barStart, barTop, drawPos, usableY, ((sat.usedInFix) ? activePaint : (sat.hasEphemeris) ? ephemerisPaint : inactivePaint));
                }
                // Places the id half an id-line below the bar top, but never lower than the plot
                // bottom.
                canvas.drawText(String.valueOf(sat.id), (drawPos - barStart) / 2f + barStart, (barTop + (idTextHeight / 2f) > usableY) ?
                        usableY : barTop + (idTextHeight / 2f), (((sat.usedInFix) || (sat.hasEphemeris)) && (sat.signalNoiseRatio > 0)) ? idTextPaint : idInactiveTextPaint);
                system = sat.system;
            }
            // Names the last section, which no change of system closes.
            if (system != null) {
                canvas.drawText(satSystems[system.ordinal()], (drawPos - systemDrawPos) / 2f + systemDrawPos, graphY - gridStrokeWidth, systemTextPaint);
            }
        }
        // Draw axes
        final float axisY = graphY - (textHeight / 2f);
        canvas.drawLine(offsetX + gridHalfWidth, 0, offsetX + gridHalfWidth, axisY, gridPaint);
        canvas.drawLine(graphX - gridHalfWidth, 0, graphX - gridHalfWidth, axisY, gridPaint);
        canvas.drawLine(offsetX, axisY - gridHalfWidth, graphX, axisY - gridHalfWidth, gridPaint);
        // Draw axis captions
        canvas.drawText("50+", offsetX / 2f, (textHeight / 2f), axisTextPaint);
        canvas.drawText("25", offsetX / 2f, (axisY / 2f), axisTextPaint);
        canvas.drawText("SNR", offsetX / 2f, axisY, axisTextPaint);
        // "ID" is centred on the margin edge, in the strip below the axis.
        canvas.drawText("ID", (float) offsetX, (textHeight / 2f) + axisY, axisTextPaint);
        // Draw levels
        final float capsOffsetX = offsetX * 1.05f;
        // Captions are nudged down by a third of textHeight and start just right of the margin.
        final float capsOffsetY = (textHeight / 3f);
        // The lines below the top sit at 2/5, 3/5 and 4/5 of the axis height, one levelStep apart.
        // Because bars scale with usableY, these lines match SNR 30, 20 and 10 only roughly.
        final float levelStep = axisY / 5f;
        float startY = gridHalfWidth;
        // The top line matches the 50+ cap.
        canvas.drawLine(offsetX, startY, graphX, startY, levelGridPaint);
        canvas.drawText(textHigh, capsOffsetX, startY + capsOffsetY, lvlTextPaint);
        startY = 2f * axisY / 5f + gridHalfWidth;
        canvas.drawLine(offsetX, startY, graphX, startY, levelGridPaint);
        canvas.drawText(textGood, capsOffsetX, startY + capsOffsetY, lvlTextPaint);
        startY += levelStep;
        canvas.drawLine(offsetX, startY, graphX, startY, levelGridPaint);
        canvas.drawText(textMid, capsOffsetX, startY + capsOffsetY, lvlTextPaint);
        startY += levelStep;
        canvas.drawLine(offsetX, startY, graphX, startY, levelGridPaint);
        canvas.drawText(textLow, capsOffsetX, startY + capsOffsetY, lvlTextPaint);
    }
}
