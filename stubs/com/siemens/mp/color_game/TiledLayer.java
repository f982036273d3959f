// Stand-in for the Siemens phone API com.siemens.mp.color_game.TiledLayer: hands on to the host's MIDP 2.0 TiledLayer.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends Layer {
    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        super(new javax.microedition.lcdui.game.TiledLayer(columns, rows, image, tileWidth, tileHeight));
    }

    public void setCell(int col, int row, int tileIndex) {
        ((javax.microedition.lcdui.game.TiledLayer) layer).setCell(col, row, tileIndex);
    }
}
