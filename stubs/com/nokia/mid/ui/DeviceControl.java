/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's vibrator is
 * MicroEmulator's: startVibra hands the request to the running MIDlet's MIDP display. Only what the
 * game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class DeviceControl {

    /** Vibrates for duration ms; throws when the device has no vibrator, as the phone API does. */
    public static void startVibra(int freq, long duration) {
        if (!Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration)) {
            throw new IllegalStateException("vibration not supported");
        }
    }
}
