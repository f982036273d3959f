// A switch zone: firing its switch drops falling objects (Triggers) into the zone.
// Level bytes: left, top, right, bottom (tiles), wide, object count, object kind (sprite 0..2).
// A wide zone drops them from its top row over its whole width, a narrow one from its bottom row in its right column.
public class HitBox {

   static final int DROP_DELAY = 4;

   boolean active = false;
   boolean wide;
   int left;
   int top;
   int right;
   int bottom;
   int objectCount;
   int objectKind;
   int switchTile;
   GameScreen canvas;
   // The path link that the falling objects block while the zone is active
   int linkFrom = -1;
   int linkTo = -1;
   int firedBy;
   int dropped;
   int falling;
   int timer;

   public HitBox(byte left, byte top, byte right, byte bottom, byte wide, byte objectCount, byte objectKind, GameScreen canvas,
         int switchTile) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.wide = wide != 0;
      this.objectCount = objectCount;
      this.objectKind = objectKind;
      this.canvas = canvas;
      this.switchTile = switchTile;
   }

   public void link(byte from, byte to) {
      linkFrom = from;
      linkTo = to;
   }

   public void trigger(int actorIndex) {
      firedBy = actorIndex;
      dropped = 0;
      timer = 0;
      active = true;
      blockLink(true);
   }

   public void update() {
      if (dropped < objectCount) {
         // The timer starts at 0, so the first object drops on the first update. After each reset
         // to DROP_DELAY, the check fails at 4, 3, 2 and 1, so the next drop comes on the fifth
         // update.
         if (timer-- < 1) {
            timer = DROP_DELAY;
            // Tiles are 10 pixels wide. A wide zone drops into any column over a span of right -
            // left + 1 columns from left. A narrow zone always drops into column right.
            int column = wide ? left + Fighter.randomInt(right - left + 1) : right;
            // Column 15 gives x = 149: the object starts one pixel left of the column's edge, at
            // the top row (wide) or the bottom row (narrow).
            new Trigger(this, column * 10 - 1, (wide ? top : bottom) * 10);
            dropped++;
            // This count goes back down in Trigger.update, so the zone knows how many of its
            // objects are still in the air.
            falling++;
         }
      } else if (falling == 0) {
         active = false;
         blockLink(false);
         // The switch tile goes back to 71 in both the tile array and the drawn map, so the switch
         // shows ready and can be fired again.
         canvas.tileData[switchTile] = 71;
         canvas.levelMapA.setCell(switchTile % canvas.mapWidth, switchTile / canvas.mapWidth, 71);
      }
   }

   void blockLink(boolean blocked) {
      // A link of -1 means the zone blocks no path, so nothing is set.
      if (linkFrom > -1) {
         canvas.nodeBlocked[linkFrom][linkTo] = blocked;
      }
   }
}
