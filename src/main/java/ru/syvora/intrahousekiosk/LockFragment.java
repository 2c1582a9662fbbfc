/*
 * Shows a PIN pad whose completed entry either verifies a PIN or creates one, depending on the
 * prompt the hosting MainActivity supplies through getPinText. In create mode the first entry is
 * held in mPin and the second is compared with it. The result goes back to setPinCode or
 * failPinCode, which replace this fragment. mPin is reset each time the view is created, so a
 * recreated fragment starts a fresh two-step entry.
 */
package ru.syvora.intrahousekiosk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

/**
 * This class display a PinLockView
 */

public class LockFragment extends Fragment {

    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;
    private String mPin;
    private TextView PinCodeText;

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // The entry prompt is the one checkSecurity sets before showing this fragment; any
            // other prompt means a new PIN is being created.
            if (((MainActivity) getActivity()).getPinText()=="Enter PIN code") {
                ((MainActivity) getActivity()).checkPinCode(pin);
                // checkPinCode only shows a toast on a mismatch, so clearing the dots here is what
                // lets the user try again.
                mPinLockView.resetPinLockView();
            } else {
                // First entered PIN code
                if (mPin == "") {
                    // The first entry is kept for comparison, and the pad is cleared so the same
                    // view takes the confirming entry.
                    mPin = pin;
                    mPinLockView.resetPinLockView();
                    PinCodeText.setText("Retry your PIN code");
                    // Second entered PIN code
                } else {
                    if (mPin.equals(pin)) {
                        // Pin codes match
                        ((MainActivity) getActivity()).setPinCode(pin);
                    } else {
                        // Pin codes do not match
                        ((MainActivity) getActivity()).failPinCode();
                    }
                }
            }
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        mPin = "";


        mPinLockView = view.findViewById(R.id.pin_lock_view);
        mIndicatorDots = view.findViewById(R.id.indicator_dots);
        PinCodeText = view.findViewById(R.id.profile_name);
        // The prompt is read only here, so MainActivity has to set its text before it shows this
        // fragment.
        PinCodeText.setText(((MainActivity) getActivity()).getPinText());

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);

        return view;
    }
}
