// Stand-in for the Siemens phone API com.siemens.mp.color_game.Sprite: hands on to the host's MIDP 2.0 Sprite.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight));
    }

    public Sprite(Sprite sprite) {
        super(new javax.microedition.lcdui.game.Sprite(sprite.sprite()));
    }

    javax.microedition.lcdui.game.Sprite sprite() {
        return (javax.microedition.lcdui.game.Sprite) layer;
    }

    public void setFrame(int frame) {
        sprite().setFrame(frame);
    }

    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        return sprite().collidesWith(other.sprite(), pixelLevel);
    }

    public void setCollisionRectangle(int x, int y, int width, int height) {
        sprite().defineCollisionRectangle(x, y, width, height);
    }
}
