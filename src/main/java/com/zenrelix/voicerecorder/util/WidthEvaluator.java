/*
 * Animation evaluator that writes each interpolated int to both the width and the height of one
 * view, keeping it square. For example, fraction 0.5 from 100 to 200 gives 150 by 150.
 */
package com.zenrelix.voicerecorder.util;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public class WidthEvaluator extends IntEvaluator {

    private View view;

    public WidthEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float v, Integer startValue, Integer endValue) {

        int evaluate = super.evaluate(v, startValue, endValue);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = evaluate;
        params.height = evaluate;
        view.setLayoutParams(params);
        return evaluate;
    }
}
