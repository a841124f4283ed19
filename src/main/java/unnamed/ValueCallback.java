/*
 * Callback delivering one untyped result value as an Object.
 */
package unnamed;

public interface ValueCallback {
    void onResult(Object value);
}
