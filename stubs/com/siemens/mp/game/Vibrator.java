// Stand-in for the Siemens phone API com.siemens.mp.game.Vibrator: the phone's vibrator, printed.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
