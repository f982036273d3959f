// Stand-in for the Siemens phone API com.siemens.mp.color_game.GameCanvas: hands on to the host's MIDP 2.0 GameCanvas.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Command;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    // The phone ignores a command that is not on the canvas, null among them; the host throws on null
    public void removeCommand(Command command) {
        if (command != null) {
            super.removeCommand(command);
        }
    }
}
