/*
 * Wraps a sprite loaded from a packed resource with per-sequence tables of flags, byte ids and
 * short values, and adds offset drawing and simple hit tests. The load method builds an instance
 * by reading the stream field by field, then fills the three parallel sequence arrays. The copy
 * constructor shares those arrays rather than duplicating them. Hit tests use either the
 * superclass collision check or the full frame box.
 */
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.Sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CollisionSprite extends Sprite {
   int frameWidth;
   int frameHeight;
   boolean[] sequenceFlags;
   byte[][] sequenceIds;
   short[][] sequenceValues;
   //Unused
   int spareCounter;
   int spareIndex;
   int spareValue;
   
   public CollisionSprite( Image image, int frameWidth, int frameHeight) {
      super( image, frameWidth, frameHeight);
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
   }

   public CollisionSprite( CollisionSprite other) {
      super( other);
      frameWidth = other.frameWidth;
      frameHeight = other.frameHeight;
      // Sequence data is shared with the source sprite, not copied
      sequenceFlags = other.sequenceFlags;
      sequenceIds = other.sequenceIds;
      sequenceValues = other.sequenceValues;
   }
   
   /**
    * Reads, in order: an icon index byte, frame width and height bytes, and a sequence count.
    * Then, for each sequence, it reads a flag, an entry count and that many byte-id/short-value
    * pairs. Any read or allocation failure, including a negative count, is swallowed and yields
    * null.
    */
   public static CollisionSprite load( MainMidlet midlet, int resourceId) {
      try {
         DataInputStream dataInputStream = new DataInputStream( MainMidlet.openResource(resourceId));
         CollisionSprite sprite = new CollisionSprite( midlet.loadIcon(dataInputStream.readByte()), dataInputStream.readByte(), dataInputStream.readByte());
         byte sequenceCount = dataInputStream.readByte();
         sprite.sequenceFlags = new boolean[sequenceCount];
         sprite.sequenceIds = new byte[sequenceCount][];
         sprite.sequenceValues = new short[sequenceCount][];
         for (int i = 0; i < sequenceCount; i++) {
            sprite.sequenceFlags[i] = dataInputStream.readBoolean();
            byte entryCount = dataInputStream.readByte();
            sprite.sequenceIds[i] = new byte[entryCount];
            sprite.sequenceValues[i] = new short[entryCount];
            for (int j = 0; j < entryCount; j++) {
               sprite.sequenceIds[i][j] = dataInputStream.readByte();
               sprite.sequenceValues[i][j] = dataInputStream.readShort();
            }
         }
         dataInputStream.close();
         return sprite;
      } catch (Exception ignore) {
      }
      return null;
   }
   
   // Paints the sprite temporarily shifted by (x, y), then restores its position
   public void paintAt( Graphics g, int x, int y) {
      setPosition( super.getX() + x, super.getY() + y);
      super.paint( g);
      // getX and getY now return the shifted position, so subtracting the same offset restores the
      // original.
      setPosition( super.getX() - x, super.getY() - y);
   }

   public int getFrameWidth() {
      return frameWidth;
   }
   
   public int getFrameHeight() {
      return frameHeight;
   }

   public boolean overlaps( CollisionSprite sprite) {
      // Passing false asks for a test of the collision rectangles instead of a pixel test.
      return super.collidesWith( sprite, false);
   }
   
   public boolean containsPoint( int x, int y) {
      // Uses the full frame box, not the collision rectangle, and both edges are inclusive: a
      // frame 16 wide at x 10 accepts x from 10 to 26.
      return x >= super.getX() && x <= super.getX() + getFrameWidth() && y >= super.getY() && y <= super.getY() + getFrameHeight();
   }

   public int collisionX;
   public int collisionY;
   public int collisionWidth;
   public int collisionHeight;
   
   /**
    * Mirrors the rectangle into the public fields above so other code can read it back.
    */
   public void setCollisionRectangle( int x, int y, int width, int height) {
      super.setCollisionRectangle( x, y, width, height);
      collisionX = x;
      collisionY = y;
      collisionWidth = width;
      collisionHeight = height;
   }
}
