/*
 * Lets the user drag a window by changing its layout params, and treats a quick touch as a tap
 * that opens the caller id activity. On down, it stores the params' starting position, the raw
 * touch point and the time. On move, it offsets the params from those stored values, clamping y
 * between two limits while x moves opposite to the finger's horizontal motion with no clamp. On
 * up, it passes the final y and x to the configs object. The display size is read only in the
 * constructor, so the limits never change afterward.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.ui.aftercall.CallerIdActivity;
import com.calldorado.util.DeviceUtil;

import java.util.Calendar;

public class DraggableWindowTouchListener implements View.OnTouchListener
{
    private final Window window;
    private final WindowManager.LayoutParams params;
    private final ViewGroup container;
    private final Activity activity;
    public Configs configs;
    private static int defaultX;
    private static int originX;
    private static int originY;
    private static int defaultY;
    private int metricsWidth;
    private int metricsHeight;
    private float viewOffsetX;
    private float viewOffsetY;
    private int initialParamX;
    private int initialParamY;
    private float downRawX;
    private float downRawY;
    private int moveCount;
    private long downTime;
    private int displayWidth;
    private int displayHeight;

    DisplayMetrics metrics = new DisplayMetrics();

    public DraggableWindowTouchListener(Activity activity, Window window, WindowManager.LayoutParams params, ViewGroup container)
    {
        this.activity = activity;
        this.window = window;
        this.params = params;
        this.container = container;
        Display display = window.getWindowManager().getDefaultDisplay();
        configs = CalldoradoApplication.f(activity).D();

        // Only displayHeight feeds the drag limits; the width and metrics values set here are not
        // read by onTouch.
        displayHeight = display.getHeight();

        displayWidth = display.getWidth();

        defaultX = display.getWidth() / 2 - container.getWidth() / 2;
        originX = 0;
        originY = 0;

        defaultY = display.getHeight() / 2 - container.getHeight();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metricsHeight = metrics.heightPixels;
        metricsWidth = metrics.widthPixels;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                initialParamX = params.x;
                initialParamY = params.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Wall-clock time in milliseconds, compared on up against the 100 ms tap
                // threshold.
                downTime = Calendar.getInstance().getTimeInMillis();
                viewOffsetX = view.getX() - event.getRawX();
                viewOffsetY = view.getY() - event.getRawY();
                moveCount = 0;
                return true;

            case MotionEvent.ACTION_UP:
                // a short touch counts as a tap and opens the caller id screen
                if (Calendar.getInstance().getTimeInMillis() - downTime < 100)
                {
                    // Any exception from starting the activity is printed and ignored, so the
                    // position is still passed on below.
                    try
                    {
                        Intent intent = new Intent(activity, CallerIdActivity.class);
                        // REORDER_TO_FRONT brings an existing instance of the activity forward
                        // instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);

                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // Runs on every up, whether a tap or a drag, so the last position is passed on
                // even when the activity opens.
                configs.e().R(params.y);
                configs.e().s(params.x);

                return true;
            case MotionEvent.ACTION_MOVE:

                // set y height and colision
                if (initialParamY + (int) (event.getRawY() - downRawY) < DeviceUtil.f(activity) + container.getHeight() / 2 - displayHeight / 2)
                {
                    // y is kept within [DeviceUtil.f + containerHeight/2 - displayHeight/2,
                    // displayHeight/2 - containerHeight/2]. For example, with a 2000 px display, a
                    // 400 px container and f returning 60, the lower limit is 60 + 200 - 1000 =
                    // -740.
                    params.y = DeviceUtil.f(activity) + container.getHeight() / 2 - displayHeight / 2;
                }
                else
                {
                    if (initialParamY + (int) (event.getRawY() - downRawY) > displayHeight / 2 - container.getHeight() / 2)
                    {
                        // With the same numbers, the upper limit is 1000 - 200 = 800.
                        params.y = displayHeight / 2 - container.getHeight() / 2;
                    }
                    else
                    {
                        // Between the limits, y follows the finger: the stored start plus the raw
                        // vertical distance moved.
                        params.y = initialParamY + (int) (event.getRawY() - downRawY);
                    }
                }

                // set x
                params.x = initialParamX - (int) (event.getRawX() - downRawX);

                // set x and y of window
                window.setAttributes(params);

                return true;
            default:
                // Other actions, such as cancel, are not consumed.
                return false;
        }
    }

}
