// Stand-in for com.andrognito.pinlockview, which no registry reachable here serves: written from
// LockFragment's calls. A row of four dots, the first ones filled for the digits typed so far.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    static final int FILLED = Color.parseColor("#2e7cb1");
    static final int EMPTY = Color.LTGRAY;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < PinLockView.PIN_LENGTH; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            View dot = new View(context);
            dot.setBackgroundColor(EMPTY);
            addView(dot, params);
        }
    }

    void update(int pinLength) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i < pinLength ? FILLED : EMPTY);
        }
    }
}
