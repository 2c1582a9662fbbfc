// Stand-in for com.andrognito.pinlockview, which no registry reachable here serves: written from
// LockFragment's calls. A keypad of the digits 0-9 and a delete key that builds a four-digit PIN.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

public class PinLockView extends GridLayout {
    /**
     * Fixed at four here; the library's PinLockView sets its length from a layout attribute or
     * setPinLength, with four as the default.
     */
    static final int PIN_LENGTH = 4;
    private static final String DELETE = "Delete";

    private String mPin = "";
    private IndicatorDots mIndicatorDots;
    private PinLockListener mPinLockListener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", DELETE}) {
            Button button = new Button(context);
            button.setText(key);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(((Button) v).getText().toString());
                }
            });
            addView(button);
        }
    }

    private void onKey(String key) {
        if (key.equals(DELETE) ? mPin.isEmpty() : mPin.length() == PIN_LENGTH) {
            return;
        }
        mPin = key.equals(DELETE) ? mPin.substring(0, mPin.length() - 1) : mPin + key;
        // No null checks here, unlike the library, which skips the dots and listener when none is
        // attached.
        mIndicatorDots.update(mPin.length());
        mPinLockListener.onPinChange(mPin.length(), mPin);
        if (mPin.isEmpty()) {
            mPinLockListener.onEmpty();
        } else if (mPin.length() == PIN_LENGTH) {
            mPinLockListener.onComplete(mPin);
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        mPinLockListener = pinLockListener;
    }

    public void resetPinLockView() {
        mPin = "";
        mIndicatorDots.update(0);
    }
}
