/*
 * Forwards start and stop touch-tracking events to a slider touch listener. The untyped slider
 * argument is cast to Slider first, so any other type throws ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.Slider;

public abstract class SliderTouchHelper {

    public static void notifyStartTracking(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStartTrackingTouch((Slider) slider);
    }

    public static void notifyStopTracking(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStopTrackingTouch((Slider) slider);
    }
}
