/*
 * Draws a live waveform on a SurfaceView; it scrolls to the left, and the view width stands for
 * ten seconds of samples. Callers append amplitude values to the public samples list. On each
 * Choreographer frame, doFrame drops samples that have scrolled off, computes a fractional pixel
 * offset from the time since the last shift, and paints through drawToSurface and drawWaveform.
 * Layout and surface changes recompute samplesPerSecond and visibleSamples from the width and the
 * bar spacing, and the frame loop runs from surfaceCreated until surfaceDestroyed.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class RecordingWaveformView extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {

        private SurfaceHolder surfaceHolder;
        private Choreographer choreographer;
        private Paint barPaint, linePaint, labelPaint, flatPaint;
        /**
         * Values must be Float fractions of the view height, because drawWaveform unboxes each one
         * with a float cast and scales it by viewHeight.
         */
        public LinkedList samples;

        /**
         * sampleWidth is the pixel distance between neighbouring bars.
         */
        float viewWidth, viewHeight, sampleWidth;
        float centerY;

        int sampleRate;

        private int backgroundColor;
        /**
         * Time in ms of the last whole-sample shift; doFrame measures the fractional offset from
         * it.
         */
        private long lastFrameTime;
        /**
         * Ten seconds' worth of bars, plus two.
         */
        private int visibleSamples;
        int samplesPerSecond;

        /**
         * Converts a sample index to seconds, with the view width standing for 10 seconds.
         */
        private float timeAtIndex(int index) {
                // Worked example: with a width of 1080 px and bars 4 px apart, index 27 gives
                // 27·4·10/1080 = 1.0 s.
                float spp = 10f/viewWidth;
                return index * sampleWidth * spp;
        }

        public void drawWaveform(Canvas canvas, float pixelOffset) {
                // clear background
                canvas.drawColor(backgroundColor);

                float centerY = this.centerY;

                // draw centerline
                canvas.drawLine(0, centerY, viewWidth, centerY, linePaint);

                // Clamped so that a short list draws only the bars it has.
                int visibleSamples = Math.min(this.visibleSamples, samples.size());

                for (int i = 0; i < visibleSamples; i++) {
                        float sampleValue = (float) samples.get(i);
                        float barHeight;
                        // Zero draws a 1 px tick in flatPaint; any value whose height works out to
                        // exactly 1 px takes the same path.
                        if (sampleValue != 0) {
                                barHeight = sampleValue * viewHeight;
                        } else {
                                barHeight = 1; // flat line for silence
                        }

                        // Bars sit sampleWidth apart from the left edge, shifted left by the
                        // scroll offset.
                        float sampleX = (i * sampleWidth) - pixelOffset;
                        float top = centerY - barHeight / 2;
                        float bottom = centerY + barHeight / 2;

                        if (barHeight == 1) {
                                // Draw flat line silence samples
                                canvas.drawLine(sampleX, top, sampleX, bottom, flatPaint);
                        } else {
                                // Draw non-silent samples
                                canvas.drawLine(sampleX, top, sampleX, bottom, barPaint);
                        }

                        float time = timeAtIndex(i);
                        // A second number is drawn under a bar whose time lies within 0.00083 s of
                        // a whole second.
                        if(Math.abs(time - Math.round(time)) < 0.00083) {
                                canvas.drawText(String.valueOf((int)time), sampleX, viewHeight-8, labelPaint);
                        }
                }
        }

        public void drawToSurface(float pixelOffset) {

                // Each lockCanvas is paired with unlockCanvasAndPost, which shows the frame.
                Canvas canvas = surfaceHolder.lockCanvas();
                drawWaveform(canvas, pixelOffset);
                surfaceHolder.unlockCanvasAndPost(canvas);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
                // Moves the waveform by the time elapsed since the last sample shift and draws it on the surface

                long currentTimeMs = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos);
                float offset = 0;

                // While fewer than visibleSamples exist, the wave is drawn unshifted, with offset
                // 0.
                if (samples.size() >= visibleSamples) {

                        long timeSinceLast = currentTimeMs - lastFrameTime;
                        // With two or more extra samples, the oldest are dropped so exactly
                        // visibleSamples remain, and the timer restarts.
                        if (samples.size() > visibleSamples + 1) {
                                lastFrameTime = currentTimeMs;
                                samples.subList(0, samples.size() - visibleSamples).clear();
                        } else {
                                // Elapsed time in sample periods, e.g. at 27 samples per second
                                // one period is 37.04 ms, so 50 ms gives 1.35.
                                float numberOfUpdates = (float) timeSinceLast / (1000f / (float) samplesPerSecond);

                                // Past one full period, the oldest sample is removed. With one
                                // spare sample, a period is used up and lastFrameTime advances by
                                // one period (1.35 becomes 0.35); with none, the offset and the
                                // timer reset.
                                if (numberOfUpdates > 1) {
                                        if (samples.size() > visibleSamples) {
                                                numberOfUpdates--;
                                                // Shift left
                                                lastFrameTime += 1000f / (float) samplesPerSecond;
                                        } else if (samples.size() == visibleSamples) {
                                                numberOfUpdates = 0;
                                                lastFrameTime = currentTimeMs;
                                        }
                                        samples.removeFirst();
                                }
                                // The fraction of a period left becomes the left shift, scaled by
                                // sampleWidth at the draw call.
                                offset = numberOfUpdates;
                        }
                }
                drawToSurface(offset * sampleWidth);

                // Request the next frame
                choreographer.postFrameCallback(this);
        }

        public int getSampleUpdateNr() {
                // sampleRate divided by samplesPerSecond, e.g. 44100 / 27 = 1633. It needs
                // samplesPerSecond already set by layout, because 0 makes the integer division
                // throw.
                int samplesPerTick = sampleRate / samplesPerSecond;
                return samplesPerTick;
        }

        @Override
        protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawWaveform(canvas, 0);
                invalidate();
        }

        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                // Recomputes only when the width changed, using the same formulas as
                // surfaceChanged: e.g. 1080 px with bars 4 px apart gives 27 samples per second
                // and 272 visible.
                if (viewWidth != getWidth()) {
                        viewWidth = getWidth();
                        viewHeight = getHeight();
                        centerY = viewHeight / 2;
                        samplesPerSecond = (int)( viewWidth / (sampleWidth * 10) );
                        visibleSamples = (samplesPerSecond * 10) + 2;
                }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
                // Starts the per-frame loop; surfaceDestroyed removes the callback so no frame is
                // drawn to a surface that is gone.
                choreographer.postFrameCallback(this);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
                choreographer.removeFrameCallback(this);
        }

        public int getSampleRate() {
                return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
                this.sampleRate = sampleRate;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Unlike onLayout, this recomputes on every surface change, whether or not the
                // width changed.
                viewWidth = width;
                viewHeight = height;
                centerY = viewHeight / 2;
                samplesPerSecond = (int)( viewWidth / (sampleWidth * 10) );
                visibleSamples = (samplesPerSecond * 10) + 2;
        }

        protected RecordingWaveformView() {
                super(null);
        }

        /**
         * Bars are 2 dp apart, drawn 1 dp wide, on black with a grey centre line; seconds are
         * labelled in light grey.
         */
        public RecordingWaveformView(Context context, AttributeSet attrs) {
                super(context, attrs);
                float density = getResources().getDisplayMetrics().density;
                surfaceHolder = getHolder();
                // Registers this view for the surface callbacks that start and stop the frame
                // loop.
                surfaceHolder.addCallback(this);
                choreographer = Choreographer.getInstance();
                samples = new LinkedList();
                sampleWidth = 2 * density;
                backgroundColor = Color.BLACK;
                barPaint = new Paint();
                barPaint.setColor(Color.rgb(255, 152, 0));
                barPaint.setStrokeWidth(density);
                flatPaint = new Paint();
                flatPaint.setColor(Color.DKGRAY);
                linePaint = new Paint();
                linePaint.setColor(Color.GRAY);
                labelPaint = new Paint();
                labelPaint.setColor(Color.LTGRAY);
                labelPaint.setTextSize(10 * density);
        }
}
