/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves, with only the calls the
 * game makes. The emulated phone has no vibration motor: it checks the arguments and returns.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    /** Vibrates at freq (0 to 100) for duration milliseconds. */
    public static void startVibra(int freq, long duration) {
        // Only checks the arguments; the Nokia API would also vibrate the device.
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException("freq " + freq + ", duration " + duration);
        }
    }

    public static void stopVibra() {
    }
}
