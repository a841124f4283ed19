/*
 * A custom view that strokes a digit outline and animates one digit outline morphing into another.
 * Each of the ten digit shapes is one path: a start point and four cubic Bézier segments. Because
 * every shape has the same layout, two shapes can be blended coordinate by coordinate. onMeasure
 * must run before the first draw, because it builds the scaled shape tables that onDraw indexes by
 * current and next. morphTo picks the two indices, and onDraw then advances a frame counter,
 * redrawing itself every 50 ms until the blend finishes.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.lib.util.GraphicUtils;

public class NumberMorphingView extends View {
    /**
     * Eases the 0..1 blend fraction so the morph starts and ends slowly.
     */
    private final Interpolator interpolator;
    private final Paint paint;
    /**
     * Reused across draws; onDraw resets it before rebuilding the outline.
     */
    private final Path path;

    /**
     * Anchor points per digit index, five (x, y) pairs each; entry 0 is the moveTo target and
     * entries 1..4 end the four cubic segments.
     */
    private float[][][] points;
    /**
     * First control point of each of the four cubic segments per digit index, matched to anchor i
     * by index i-1.
     */
    private float[][][] controlPoints1;
    /**
     * Second control point of each cubic segment per digit index, laid out like controlPoints1.
     */
    private float[][][] controlPoints2;

    /**
     * Digit index the morph starts from; it is only read while animating.
     */
    private int current = 0;
    /**
     * Digit index being morphed to, and the digit drawn when idle.
     */
    private int next = 0;

    /**
     * Highest digit before wrapping back to zero; morphTo treats 9 specially and every other value
     * like 5. The setters only act when it is exactly 9 or 5.
     */
    private int limit;

    /**
     * Animation step counter, 0..9 while animating; reaching 10 ends the morph.
     */
    private int frame = 0;

    /**
     * Uniform factor from design units to pixels; onMeasure sets scaleX and scaleY to the same
     * value.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    /**
     * True from morphTo until the tenth frame is drawn; it makes onDraw blend the shapes and
     * schedule the next frame.
     */
    private boolean animating = false;

    public NumberMorphingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // A plain View skips onDraw by default, so this line is what makes the outline appear.
        setWillNotDraw(false);

        this.interpolator = new AccelerateDecelerateInterpolator();

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        int color = getResources().getColor(R.color.counter_orange);
        this.paint.setColor(color);
        // Outlines are stroked 3 dp wide, and onMeasure reserves the same width when scaling.
        this.paint.setStrokeWidth(GraphicUtils.pxFromDip(getResources(), 3));
        this.paint.setStyle(Paint.Style.STROKE);

        this.path = new Path();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec mode is ignored; only the size part is used.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final float strokeWidth = GraphicUtils.pxFromDip(getResources(), 3);

        // Shapes are laid out in a 116 by 181 unit box, widened by the stroke width so edge
        // strokes are not clipped. Example: 240 by 362 px with a 6 px stroke gives 240/122 ≈ 1.967
        // and 362/187 ≈ 1.936.
        scaleX = ((float) width / (116 + strokeWidth));
        scaleY = ((float) height / (181 + strokeWidth));

        // The smaller factor wins for both axes, so the digit keeps its shape and fits. In the
        // example above, both become ≈ 1.936.
        if (scaleX <= scaleY) scaleY = scaleX;
        else scaleX = scaleY;

        // One five-point outline per digit 0..9. Shapes that need fewer segments repeat points so
        // that all of them have the same count and blend point by point.
        final float[][][] _points = new float[][][]{
                {
                        {4.5f * scaleX, 87f * scaleY},
                        {60f * scaleX, 5f * scaleY},
                        {116f * scaleX, 87f * scaleY},
                        {60f * scaleX, 167f * scaleY},
                        {4.5f * scaleX, 87f * scaleY}
                },
                {
                        {37f * scaleX, 7.5f * scaleY},
                        {64.5f * scaleX, 7.5f * scaleY},
                        {64.5f * scaleX, 168f * scaleY},
                        {64.5f * scaleX, 168f * scaleY},
                        {64.5f * scaleX, 168f * scaleY}
                },
                {
                        {12f * scaleX, 47f * scaleY},
                        {104.5f * scaleX, 48f * scaleY},
                        {68f * scaleX, 109f * scaleY},
                        {17f * scaleX, 164f * scaleY},
                        {107f * scaleX, 164f * scaleY}
                },
                {
                        {23.25f * scaleX, 41f * scaleY},
                        {59.5f * scaleX, 5f * scaleY},
                        {59.5f * scaleX, 83f * scaleY},
                        {60f * scaleX, 167f * scaleY},
                        {16.5f * scaleX, 130f * scaleY}
                },
                {
                        {115f * scaleX, 133f * scaleY},
                        {3f * scaleX, 133f * scaleY},
                        {89f * scaleX, 12f * scaleY},
                        {89f * scaleX, 133f * scaleY},
                        {89f * scaleX, 166f * scaleY}
                },
                {
                        {106f * scaleX, 7f * scaleY},
                        {51f * scaleX, 7f * scaleY},
                        {32f * scaleX, 65f * scaleY},
                        {105f * scaleX, 116f * scaleY},
                        {5f * scaleX, 141f * scaleY}
                },
                {
                        {70f * scaleX, 7f * scaleY},
                        {70f * scaleX, 7f * scaleY},
                        {6f * scaleX, 113f * scaleY},
                        {113f * scaleX, 113f * scaleY},
                        {13.5f * scaleX, 87f * scaleY}
                },
                {
                        {7f * scaleX, 8f * scaleY},
                        {118f * scaleX, 8f * scaleY},
                        {80.67f * scaleX, 60.34f * scaleY},
                        {43.34f * scaleX, 113.67f * scaleY},
                        {6f * scaleX, 168f * scaleY}
                },
                {
                        {61f * scaleX, 83f * scaleY},
                        {61f * scaleX, 6f * scaleY},
                        {61f * scaleX, 83f * scaleY},
                        {61f * scaleX, 166f * scaleY},
                        {61f * scaleX, 83f * scaleY}
                },
                {
                        {106.5f * scaleX, 87f * scaleY},
                        {7f * scaleX, 61f * scaleY},
                        {114f * scaleX, 61f * scaleY},
                        {50f * scaleX, 167f * scaleY},
                        {50f * scaleX, 167f * scaleY}
                }
        };

        // First control points, four per digit, in the same digit order as the anchors.
        final float[][][] _controlPoints1 = new float[][][]{
                {
                        {4.5f * scaleX, 47f * scaleY},
                        {93f * scaleX, 5f * scaleY},
                        {116f * scaleX, 127f * scaleY},
                        {27f * scaleX, 167f * scaleY}
                },
                {
                        {37f * scaleX, 7.5f * scaleY},
                        {64.5f * scaleX, 7.5f * scaleY},
                        {64.5f * scaleX, 168f * scaleY},
                        {64.5f * scaleX, 168f * scaleY}
                },
                {
                        {19f * scaleX, -11f * scaleY},
                        {104.5f * scaleX, 65f * scaleY},
                        {54f * scaleX, 125f * scaleY},
                        {17f * scaleX, 164f * scaleY}
                },
                {
                        {23f * scaleX, 14f * scaleY},
                        {116f * scaleX, 5f * scaleY},
                        {118f * scaleX, 83f * scaleY},
                        {14f * scaleX, 167f * scaleY}
                },
                {
                        {115f * scaleX, 133f * scaleY},
                        {3f * scaleX, 133f * scaleY},
                        {89f * scaleX, 12f * scaleY},
                        {89f * scaleX, 133f * scaleY}
                },
                {
                        {51f * scaleX, 7f * scaleY},
                        {32f * scaleX, 65f * scaleY},
                        {57f * scaleX, 53f * scaleY},
                        {100f * scaleX, 170f * scaleY}

                },
                {
                        {70f * scaleX, 7f * scaleY},
                        {31f * scaleX, 66f * scaleY},
                        {12f * scaleX, 195f * scaleY},
                        {106f * scaleX, 53f * scaleY}
                },
                {
                        {7f * scaleX, 8f * scaleY},
                        {118f * scaleX, 8f * scaleY},
                        {80.67f * scaleX, 60.34f * scaleY},
                        {43.34f * scaleX, 113.67f * scaleY}
                },
                {
                        {4f * scaleX, 82f * scaleY},
                        {114f * scaleX, 6f * scaleY},
                        {4f * scaleX, 83f * scaleY},
                        {114f * scaleX, 166f * scaleY}
                },
                {
                        {84f * scaleX, 123f * scaleY},
                        {2f * scaleX, -5f * scaleY},
                        {112f * scaleX, 95f * scaleY},
                        {50f * scaleX, 167f * scaleY}
                }
        };

        // Second control points, four per digit, in the same order.
        final float[][][] _controlPoints2 = new float[][][]{
                {
                        {27f * scaleX, 5f * scaleY},
                        {116f * scaleX, 47f * scaleY},
                        {93f * scaleX, 167f * scaleY},
                        {4.5f * scaleX, 127f * scaleY}
                },
                {
                        {64.5f * scaleX, 7.5f * scaleY},
                        {64.5f * scaleX, 168f * scaleY},
                        {64.5f * scaleX, 168f * scaleY},
                        {64.5f * scaleX, 168f * scaleY}
                },
                {
                        {103f * scaleX, -9f * scaleY},
                        {90f * scaleX, 85f * scaleY},
                        {34f * scaleX, 142f * scaleY},
                        {107f * scaleX, 164f * scaleY}
                },
                {
                        {46f * scaleX, 5f * scaleY},
                        {106f * scaleX, 83f * scaleY},
                        {110f * scaleX, 167f * scaleY},
                        {16f * scaleX, 137f * scaleY}
                },
                {
                        {3f * scaleX, 133f * scaleY},
                        {89f * scaleX, 12f * scaleY},
                        {89f * scaleX, 134f * scaleY},
                        {89f * scaleX, 166f * scaleY}
                },
                {
                        {51f * scaleX, 7f * scaleY},
                        {32f * scaleX, 65f * scaleY},
                        {105f * scaleX, 71f * scaleY},
                        {28f * scaleX, 185f * scaleY}
                },
                {
                        {70f * scaleX, 7f * scaleY},
                        {8f * scaleX, 79f * scaleY},
                        {118f * scaleX, 179f * scaleY},
                        {36f * scaleX, 51f * scaleY}
                },
                {
                        {118f * scaleX, 8f * scaleY},
                        {80.67f * scaleX, 60.34f * scaleY},
                        {43.34f * scaleX, 113.67f * scaleY},
                        {6f * scaleX, 168f * scaleY}
                },
                {
                        {4f * scaleX, 6f * scaleY},
                        {114f * scaleX, 83f * scaleY},
                        {-4f * scaleX, 166f * scaleY},
                        {114f * scaleX, 83f * scaleY}
                },
                {
                        {14f * scaleX, 121f * scaleY},
                        {108f * scaleX, -21f * scaleY},
                        {89f * scaleX, 108f * scaleY},
                        {50f * scaleX, 167f * scaleY}
                }
        };

        // The tables are replaced as a whole on each measure, so any size change rescales the next
        // frame.
        this.points = _points;
        this.controlPoints1 = _controlPoints1;
        this.controlPoints2 = _controlPoints2;

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        try {
            // Drawing goes into an offscreen layer over the view bounds, and each branch below
            // restores it after the path is stroked.
            final int state = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);

            // Maps frames 0..9 onto 0..6 steps: frames 0 and 1 hold the start shape, frames 2..8
            // move through it, and frame 9 holds the end shape. Example: frame 5 gives step 3.
            int interpolatedFrame = 0;
            if (this.frame < 2) interpolatedFrame = 0;
            else if (this.frame > 8) interpolatedFrame = 6;
            else interpolatedFrame = (frame - 2);

            // Step 3 gives 3/6 = 0.5, which the ease keeps at 0.5. Step 1 gives 1/6, which eases
            // to about 0.067.
            final float interpolation = interpolator.getInterpolation(interpolatedFrame / 6f);

            this.path.reset();

            // An index outside 0..9 throws here, and the catch below swallows it, so nothing is
            // drawn for that frame.
            final float[][] nextPoints = points[next];
            final float[][] nextControlPoints1 = controlPoints1[next];
            final float[][] nextControlPoints2 = controlPoints2[next];

            // Every coordinate is a straight blend, current + (next - current) * interpolation, so
            // 0 draws the current digit and 1 draws the next.
            if (this.animating) {
                final float[][] currentPoints = points[current];
                final float[][] currentControlPoints1 = controlPoints1[current];
                final float[][] currentControlPoints2 = controlPoints2[current];

                this.path.moveTo(
                        currentPoints[0][0] + (nextPoints[0][0] - currentPoints[0][0]) * interpolation,
                        currentPoints[0][1] + (nextPoints[0][1] - currentPoints[0][1]) * interpolation
                );

                // Segment i ends at anchor i and uses control pair i-1, so anchors 1..4 pair with
                // control pairs 0..3.
                for (int i = 1; i < 5; i++) {
                    this.path.cubicTo(
                            currentControlPoints1[i - 1][0] + (nextControlPoints1[i - 1][0] - currentControlPoints1[i - 1][0]) * interpolation,
                            currentControlPoints1[i - 1][1] + (nextControlPoints1[i - 1][1] - currentControlPoints1[i - 1][1]) * interpolation,
                            currentControlPoints2[i - 1][0] + (nextControlPoints2[i - 1][0] - currentControlPoints2[i - 1][0]) * interpolation,
                            currentControlPoints2[i - 1][1] + (nextControlPoints2[i - 1][1] - currentControlPoints2[i - 1][1]) * interpolation,
                            currentPoints[i][0] + (nextPoints[i][0] - currentPoints[i][0]) * interpolation,
                            currentPoints[i][1] + (nextPoints[i][1] - currentPoints[i][1]) * interpolation
                    );
                }
                canvas.drawPath(this.path, this.paint);
                canvas.restoreToCount(state);
            } else {
                // When idle, each difference term is next minus itself, which is zero, so this
                // draws the next digit unchanged whatever the interpolation is.
                this.path.moveTo(
                        nextPoints[0][0] + (nextPoints[0][0] - nextPoints[0][0]) * interpolation,
                        nextPoints[0][1] + (nextPoints[0][1] - nextPoints[0][1]) * interpolation
                );

                for (int i = 1; i < 5; i++) {
                    this.path.cubicTo(
                            nextControlPoints1[i - 1][0] + (nextControlPoints1[i - 1][0] - nextControlPoints1[i - 1][0]) * interpolation,
                            nextControlPoints1[i - 1][1] + (nextControlPoints1[i - 1][1] - nextControlPoints1[i - 1][1]) * interpolation,
                            nextControlPoints2[i - 1][0] + (nextControlPoints2[i - 1][0] - nextControlPoints2[i - 1][0]) * interpolation,
                            nextControlPoints2[i - 1][1] + (nextControlPoints2[i - 1][1] - nextControlPoints2[i - 1][1]) * interpolation,
                            nextPoints[i][0] + (nextPoints[i][0] - nextPoints[i][0]) * interpolation,
                            nextPoints[i][1] + (nextPoints[i][1] - nextPoints[i][1]) * interpolation
                    );
                }
                canvas.drawPath(this.path, this.paint);
                canvas.restoreToCount(state);
            }

            // The counter only moves while animating, so an idle redraw leaves it at 0.
            if (this.animating) this.frame++;

            // Ten drawn frames (0..9) make one morph, and the reset makes the next morphTo start
            // from frame 0. After this, current is left as it was while next holds the shown
            // digit.
            if (this.frame == 10) {
                this.frame = 0;
                this.animating = false;
            } else {
                // Each animated frame schedules the next one about 50 ms later, so a morph lasts
                // about half a second.
                if (this.animating) this.postInvalidateDelayed(50);
            }
        } catch (ArrayIndexOutOfBoundsException ae) {
            // out-of-range digit indices are ignored
        }
    }

    /**
     * Chooses the current and next indices and starts the animation. It does nothing when next
     * already equals end. reverse only matters in the idle branch, where current equals next.
     */
    public void morphTo(final int end, final boolean reverse) {
        // This branch is taken when both indices match, for example after reset() or the setters.
        if (current == next && next != end) {
            // Idle state
            if (reverse) {
                // Morphs from the digit just below end. For end 0 this gives -1, which is clamped
                // so that a 0 to 1 morph runs instead.
                current = end - 1;
                if (current < 0) {
                    // clamp to the first transition
                    current = 0;
                    next = 1;
                } else {
                    next = end;
                }
            } else {
                // Forward idle morph steps one digit up from the shown digit, whatever end is.
                // Example: 0,0 with end 3 animates 0 to 1.
                next++;
            }

            this.animating = true;
            invalidate();
        } else if (next != end) {
            this.animating = true;
            if (end == 0) {
                // wrap from the highest digit back to zero
                if (limit == 9) {
                    current = 9;
                    next = 0;
                } else {
                    current = 5;
                    next = 0;
                }

            } else {
                current = end - 1;
                next = end;
            }

            // An end one past the limit becomes a morph from the top digit to zero. Example: limit
            // 5 and end 6 gives current 5 and next 0.
            if (limit == 9) {
                if (next == 10) {
                    // past the limit: wrap around to zero
                    current = 9;
                    next = 0;
                }
            } else {
                if (next == 6) {
                    // past the limit: wrap around to zero
                    current = 5;
                    next = 0;
                }
            }

            invalidate();
        }
    }

    /**
     * Sets both indices to 0 and redraws. The frame counter and animating flag are left as they
     * are, so a running morph continues with both ends on the zero shape.
     */
    public void reset() {
        this.current = this.next = 0;
        invalidate();
    }

    public int getmCurrent() {
        return current;
    }

    /**
     * Values above the limit become 0, and lower values, negatives included, are stored as given.
     * If limit is neither 9 nor 5, nothing changes. This setter does not redraw.
     */
    public void setmCurrent(int mCurrent) {
        if (limit == 9) {
            if (mCurrent > 9) {
                this.current = 0;
            } else {
                this.current = mCurrent;
            }
        }
        if (limit == 5) {
            if (mCurrent > 5) {
                this.current = 0;
            } else {
                this.current = mCurrent;
            }
        }
    }

    public int getmNext() {
        return next;
    }

    /**
     * Same clamping as setmCurrent, applied to next. Until the next invalidate, the view keeps
     * showing the old digit.
     */
    public void setmNext(int mNext) {
        if (limit == 9) {
            if (mNext > 9) {
                this.next = 0;
            } else {
                this.next = mNext;
            }
        }
        if (limit == 5) {
            if (mNext > 5) {
                this.next = 0;
            } else {
                this.next = mNext;
            }
        }
    }

    /**
     * Only affects later wraps and setter clamps, and values already stored are not rechecked.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
}
