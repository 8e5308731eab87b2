/* Stand-in for the PIN-lock library's PinLockListener. */
package com.andrognito.pinlockview;

public interface PinLockListener {

    /** All digits of the set PIN length have been typed. */
    void onComplete(String pin);

    /** The last typed digit was deleted. */
    void onEmpty();

    /** A digit was typed or deleted and the PIN is neither empty nor complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
