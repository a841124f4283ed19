package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Nammu permission helper, because pl.tajchert:nammu is not served. Checks and
 * requests go through Android's permission API; g() hands each request's result to the callback
 * it was made with.
 */
public final class Nammu {

    public static final Nammu a = new Nammu();

    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    private Context context;
    private int lastRequestCode = 0;

    private Nammu() {
    }

    /** Keeps the context that permission checks use. */
    public void f(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when the permission is granted. */
    public boolean c(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void a(Activity activity, String[] permissions, PermissionCallback callback) {
        f(activity);
        ActivityCompat.requestPermissions(activity, permissions, register(callback));
    }

    public void b(Fragment fragment, String[] permissions, PermissionCallback callback) {
        f(fragment.requireContext());
        fragment.requestPermissions(permissions, register(callback));
    }

    /** Takes a permission result from onRequestPermissionsResult. */
    public void g(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            callback.b();
        } else {
            callback.a();
        }
    }

    /** Request codes stay within the lower 8 bits, which fragments and activities both accept. */
    private int register(PermissionCallback callback) {
        lastRequestCode = lastRequestCode % 255 + 1;
        callbacks.put(lastRequestCode, callback);
        return lastRequestCode;
    }
}
