/*
 * Draws one bar per stored dB amplitude, mirrored around the vertical centre, with dashed
 * separators between bars and second labels along the bottom. VisualizerTickRunnable drives tick
 * through the static accessors; each tick drops the amplitudes of intervals that passed without a
 * tick and requests a redraw. intervalMillis must be positive before a tick, since tick divides by
 * it.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BarVisualizerView extends View {

    private float gap;
    private float difference;
    private int sampleRate;
    private int intervalMillis;
    private int bitRate;
    private List amplitudes;
    private long lastTickTime;
    private long skippedMillis;
    private Handler handler;
    private boolean running;
    private int timeSpan;
    private Paint barPaint;
    private Paint textPaint;

    public BarVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        amplitudes = new ArrayList();
        barPaint = new Paint();
        textPaint = new Paint();
    }

    static Handler handlerOf(BarVisualizerView view) {
        return view.handler;
    }

    static int intervalMillisOf(BarVisualizerView view) {
        return view.intervalMillis;
    }

    static boolean isRunning(BarVisualizerView view) {
        return view.running;
    }

    static void runTick(BarVisualizerView view) {
        view.tick();
    }

    // Drops the amplitudes of intervals that were missed since the last tick and redraws
    private void tick() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTickTime;
        // Example with intervalMillis 100: 350 ms since the last tick gives 3, so 2 missed
        // amplitudes are removed from the front and skippedMillis grows by 200.
        int ticks = (int) (elapsed / intervalMillis);
        if (ticks > 1) {
            int skipped = ticks - 1;
            amplitudes.subList(0, Math.min(skipped, amplitudes.size())).clear();
            skippedMillis += (long) skipped * intervalMillis;
        }
        // Keeps the remainder for the next tick. In the example, lastTickTime becomes now minus
        // 50, staying on the interval grid.
        lastTickTime = now - elapsed % intervalMillis;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty list gives an infinite or NaN width, but the loop then does not run.
        float gridWidth = getWidth() / (float) amplitudes.size();
        float center = getHeight() / 2f;
        for (int i = 0; i < amplitudes.size(); i++) {
            // Map the dB value back to a linear bar height
            final float amplitude = (float) Math.pow(10, ((Double) amplitudes.get(i) - 20) / 70.0);
            float left = i * gridWidth;
            float right = left + gridWidth;
            RectF amplitudeRect = new RectF(
                left,
                (1 - amplitude) * center,
                right,
                (1 + amplitude) * center);
            canvas.drawRect(amplitudeRect, barPaint);

            if (i < amplitudes.size() - 1) {
                float x = right + gap / 2;
                float height = getHeight();
                // Dashes and gaps are each difference long; difference must be positive for this
                // loop to end.
                for (float y = 0; y < height; y += difference * 2) {
                    canvas.drawLine(x, y, x, y + difference, barPaint);
                }
            }
        }

        for (int i = 0; i < timeSpan; i++) {
            // Label i sits at i/timeSpan of the width, so timeSpan 5 puts 0s at the left edge and
            // 4s at 80%.
            float x = getWidth() * (i / (float) timeSpan);
            String title = String.format("%ds", i);
            float textWidth = textPaint.measureText(title);
            float textHeight = textPaint.getTextSize();
            canvas.drawText(title, x - (textWidth / 2f), getHeight() - (textHeight / 2f), textPaint);
        }
    }

    private int getTickLength() {
        // Bytes per interval: for example, 8000 samples per second, 16 bits and 100 ms give
        // 8000*16/8*0.1 = 16000.
        return (int) ((float) sampleRate * bitRate / 8f * (intervalMillis / 1000f));
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setIntervalMillis(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setTimeSpan(int timeSpan) {
        this.timeSpan = timeSpan;
    }
}
