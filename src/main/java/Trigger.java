// A falling object of a switch zone: it hurts the fighters it touches and credits the kill to the fighter who fired the switch.
public class Trigger {

   static final int FALL_SPEED = 5;
   static final int DAMAGE = 30;
   static final int PUSH = 4;

   HitBox zone;
   CollisionSprite sprite;
   boolean done = false;

   public Trigger(HitBox zone, int x, int y) {
      this.zone = zone;
      sprite = new CollisionSprite(zone.canvas.sprites[zone.objectKind]);
      sprite.setPosition(x, y);
      zone.canvas.appendLayer(zone.canvas.layerSprites, sprite);
      zone.canvas.entityList.addElement(this);
   }

   // True when the object has landed, left the map or hit a fighter
   public boolean update() {
      GameScreen canvas = zone.canvas;
      sprite.setPosition(sprite.getX(), sprite.getY() + FALL_SPEED);
      // This is the tile under the sprite's bottom centre, in 10-pixel tiles: the column of the
      // mid x plus the row of the feet times the map width.
      int below = (sprite.getX() + sprite.getFrameWidth() / 2) / 10 + (sprite.getY() + sprite.getFrameHeight()) / 10 * canvas.mapWidth;
      // Once done, it stays done. Tiles 1 to 32 stop the fall, and an index past the end of the
      // tile array means the object left the map.
      done = done || below >= canvas.tileData.length || canvas.tileData[below] >= 1 && canvas.tileData[below] <= 32;
      if (done) {
         // The zone's falling count drops on the update that reports done, so the zone can end
         // once its last object is down.
         zone.falling--;
      }
      return done;
   }

   public void onTouch(Fighter target) {
      Fighter firer = zone.canvas.actors[zone.firedBy];
      // The fighter who fired the switch is never hurt by its objects, and a done object hurts no
      // one again.
      if (done || target == firer) {
         return;
      }
      target.targetId = firer.id;
      target.targetTimer = 10;
      // The push points away from the object: a target left of it is pushed left.
      target.hit(DAMAGE, target.x < sprite.getX() ? -PUSH : PUSH);
      done = true;
   }
}
