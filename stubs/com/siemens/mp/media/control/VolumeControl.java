// Stand-in for the Siemens phone API com.siemens.mp.media.control.VolumeControl: hands on to the host's volume control.
package com.siemens.mp.media.control;

public class VolumeControl {
    private final javax.microedition.media.control.VolumeControl control;

    public VolumeControl(javax.microedition.media.control.VolumeControl control) {
        this.control = control;
    }

    public int setLevel(int level) {
        return control.setLevel(level);
    }
}
