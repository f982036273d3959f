// Stand-in for the Siemens phone API com.siemens.mp.media.Player: hands on to the host's MMAPI player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

import com.siemens.mp.media.control.VolumeControl;

public class Player implements Controllable {
    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void realize() throws MediaException {
        player.realize();
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    /**
     * Any control the host returns is wrapped as a volume control here, whatever type was asked
     * for; the real Player returns the control of the requested type.
     */
    public Object getControl(String controlType) {
        Object control = player.getControl(controlType);
        return control == null ? null : new VolumeControl((javax.microedition.media.control.VolumeControl) control);
    }
}
