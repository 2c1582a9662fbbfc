// Stand-in for com.andrognito.pinlockview, which no registry reachable here serves: written from
// LockFragment's calls. PinLockView reports the PIN being typed through this listener.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
