// Stand-in for the Siemens phone API com.siemens.mp.color_game.Layer: hands on to the host's MIDP 2.0 Layer.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {
    final javax.microedition.lcdui.game.Layer layer;

    Layer(javax.microedition.lcdui.game.Layer layer) {
        this.layer = layer;
    }

    public void setPosition(int x, int y) {
        layer.setPosition(x, y);
    }

    public final int getX() {
        return layer.getX();
    }

    public final int getY() {
        return layer.getY();
    }

    public final int getWidth() {
        return layer.getWidth();
    }

    public final int getHeight() {
        return layer.getHeight();
    }

    public void setVisible(boolean visible) {
        layer.setVisible(visible);
    }

    public void paint(Graphics g) {
        layer.paint(g);
    }
}
