// Stand-in for the Siemens phone API com.siemens.mp.game.MelodyComposer: collects the notes of a melody.
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm;
    private int notes;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Only counts notes; pitch and length are dropped, whereas the phone's composer builds them
     * into the melody.
     */
    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
