/*
 * Callback with success, cancel and integer progress notifications.
 */
package unnamed;

public interface AutoStartCallback {
    void onSuccess();
    void onCancel();
    void onProgress(int progress);
}
