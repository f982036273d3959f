// Stand-in for the Siemens phone API com.siemens.mp.color_game.LayerManager: hands on to the host's MIDP 2.0 LayerManager.
package com.siemens.mp.color_game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayerManager {
    private final javax.microedition.lcdui.game.LayerManager manager = new javax.microedition.lcdui.game.LayerManager();
    private final Vector layers = new Vector();

    public void append(Layer l) {
        remove(l);
        manager.append(l.layer);
        layers.addElement(l);
    }

    public void remove(Layer l) {
        manager.remove(l.layer);
        layers.removeElement(l);
    }

    public int getSize() {
        return layers.size();
    }

    public Layer getLayerAt(int index) {
        return (Layer) layers.elementAt(index);
    }

    public void paint(Graphics g, int x, int y) {
        manager.paint(g, x, y);
    }
}
