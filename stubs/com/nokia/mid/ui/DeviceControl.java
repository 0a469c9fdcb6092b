/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulated phone has
 * no vibrator motor to drive, so startVibra accepts the request and does nothing. Only what the
 * game uses.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }
}
