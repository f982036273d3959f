// Stand-in for the Siemens phone API com.siemens.mp.color_game.GameCanvas: hands on to the host's MIDP 2.0 GameCanvas.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
    // The phone takes command changes from any thread; the host rebuilds its soft-key menu on its event thread
    // without a guard, so once the MIDlet listens to the canvas its changes are queued on that thread
    private Display display;

    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        if (listener instanceof MIDlet) {
            display = Display.getDisplay((MIDlet) listener);
        }
    }

    public void addCommand(final Command command) {
        change(new Runnable() {
            public void run() {
                GameCanvas.super.addCommand(command);
            }
        });
    }

    // The phone ignores a command that is not on the canvas, null among them; the host throws on null
    public void removeCommand(final Command command) {
        if (command != null) {
            change(new Runnable() {
                public void run() {
                    GameCanvas.super.removeCommand(command);
                }
            });
        }
    }

    private void change(Runnable change) {
        if (display == null) {
            change.run();
        } else {
            display.callSerially(change);
        }
    }
}
