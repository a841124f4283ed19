/*
 * Casts slider to Slider and forwards the value and fromUser flag to onValueChange. A non-Slider
 * argument throws ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.Slider;

public abstract class SliderListeners {
    public static void dispatchValueChange(Slider.OnChangeListener onChangeListener1, Object slider, float value, boolean fromUser) {
        onChangeListener1.onValueChange((Slider) slider, value, fromUser);
    }
}
