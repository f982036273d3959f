// Stand-in for the Siemens phone API com.siemens.mp.media.Manager: hands on to the host's MMAPI manager.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new Player(javax.microedition.media.Manager.createPlayer(locator));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
    }
}
