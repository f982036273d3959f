// Stand-in for the Siemens phone API com.siemens.mp.game.Melody: the phone's melody player, printed.
package com.siemens.mp.game;

public class Melody {
    private static boolean playing;
    private final int bpm;
    private final int notes;

    Melody(int bpm, int notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: " + notes + " notes at " + bpm + " bpm");
        playing = true;
    }

    public static void stop() {
        if (playing) {
            System.out.println("Melody: stop");
        }
        playing = false;
    }
}
