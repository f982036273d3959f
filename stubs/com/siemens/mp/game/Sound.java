// Stand-in for the Siemens phone API com.siemens.mp.game.Sound: the phone's tone generator, printed.
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int frequency, int duration) {
        System.out.println("Sound: tone " + frequency + " Hz, " + duration + " ms");
    }
}
