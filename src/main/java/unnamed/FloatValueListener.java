/*
 * Callback that receives a single float value on each change.
 */
package unnamed;

public interface FloatValueListener {
    void onValueChanged(float value);
}
