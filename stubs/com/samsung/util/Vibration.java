/*
 * Stand-in for the Samsung handset's vibration API, which no emulator serves. It is a device,
 * not game code: start and stop only record the request, so the calls run; nothing vibrates.
 */
package com.samsung.util;

public class Vibration {

    private static boolean vibrating;

    // Duration in ms and strength, as the handset takes them.
    public static void start(int duration, int strength) {
        vibrating = duration > 0;
    }

    public static void stop() {
        vibrating = false;
    }
}
