/**
 * Manages projectiles fired by a Fighter. init takes a recycled or new sprite for the bullet type,
 * registers the bullet in the GameScreen's projectile array and floor layer, and precomputes a
 * lifetime by tracing the flight path across 10-pixel tiles. update runs once per frame: it
 * applies the per-type vertical acceleration, moves and animates the sprite, and counts down that
 * lifetime. It returns true once the lifetime runs out, and at that point the sprite is pushed
 * back into the shared per-type pool. collide applies a hit to another Fighter and ends the
 * bullet's life, so the next update retires it.
 */
public class Bullet {
   
   static final int[] frameCounts = {7,7,1,7,7};
   
   /**
    * Static and shared by all bullets: holds recycled sprites per type, at most 50 each, with
    * poolSize[type] as the stack top. init pops from it and update pushes onto it.
    */
   static CollisionSprite[][] bulletPool = new CollisionSprite[frameCounts.length][50];
   static int[] poolSize = new int[frameCounts.length];
   
   int 
      maxHits,
      bulletType, 
      posX,
      posY,
      velX,
      velY;
   
   GameScreen canvas;
   int hitsLeft = 0;
   int halfWidth;
   int halfHeight; 
   int frame;
   CollisionSprite sprite; 
    
   Fighter shooter;

   public Bullet (int type, 
                  int x, 
                  int y, 
                  int dx, 
                  int dy, 
                  Fighter shooter, 
                  GameScreen canvas) {
      this.init (type, 
                 x,
                 y,
                 dx,
                 dy,
                 shooter,
                 canvas);
   }
   public void init(int type, 
                    int x, 
                    int y, 
                    int dx, 
                    int dy, 
                    Fighter shooter,
                    GameScreen canvas) {
    
      // Computed once per object, e.g. screenWidth 240 gives 25; this caps the number of tile
      // steps the path trace below may count.
      if (maxHits == 0) {
         maxHits = canvas.screenWidth / 10 + 1;
      }

      this.bulletType = type; 
      this.posX = x;
      this.posY = y;
      this.velX = dx;
      this.velY = dy;
      this.canvas = canvas;
      this.shooter = shooter;

      if (poolSize[type] == 0) {
         this.sprite =  
            new CollisionSprite 
               (this.canvas.projectileSprites[type]) ;
      } else {
         this.sprite = bulletPool[type][--poolSize[type]];
         bulletPool[type][poolSize[type]] = null;
      }
      this.sprite.setPosition(this.posX, 
                              this.posY);
      
      frame = velX < 0 ? 
         frame -1 <= frameCounts[bulletType] ? 
            frameCounts[bulletType]*2-1 : frame -1 :
         frame +1 >= frameCounts[bulletType] ? 
            0 : frame +1 ;
      sprite.setFrame(frame);
       
      try {
         // Replaces the frame set just above. Leftward bullets start at 0 and others at the last
         // frame of the second half, e.g. 13 for a 7-frame type.
         frame = velX < 0 ? 0 : frameCounts[type]*2-1;
         sprite.setFrame(frame);
      } catch (Exception e) { 
         System.out.println (e + " while init bullet");
      }
      canvas.projectiles[canvas.projectileCount ++] = this;
      canvas.appendLayer(canvas.layerFloor,sprite);
      halfWidth = sprite.getFrameWidth() / 2;
      halfHeight = sprite.getFrameHeight() / 2;
      
      int spread = (this.velY * 100);
 
      // Slope in tenths of a tile per tile of horizontal travel: velY 3 and velX 6 give 3000/600 =
      // 5.
      spread =  10 * spread / Math.abs(this.velX * 100);
       
      int ttl = 0;
      int tx = (this.posX + halfWidth) / 10;
      int ty = (this.posY + halfHeight) / 10;
       
      // trace the flight path tile by tile until a solid tile (1..32) is reached
      try {
         while ((this.canvas.tileData[tx+(ty + ttl / 10) * this.canvas.mapWidth]  < 1
            || this.canvas.tileData[tx+(ty + ttl / 10) * this.canvas.mapWidth]  > 32) 
               && this.hitsLeft <= maxHits) {
            // Each step moves one tile sideways, adds the type's vertical acceleration to the
            // slope and lowers the row by ttl/10. An out-of-range index ends the trace with the
            // steps counted so far.
            spread += Fighter.FLAG_TABLE[type];
            ttl += Math.min(10,spread);
            hitsLeft ++;
            tx += velX > 0 ? 1 : -1 ;
         }
         
        
      } catch (Exception e) {

      }
      // Converts tile steps to frames using the faster axis: 12 steps at velX 5 become 12 * (10/5)
      // = 24 updates. Integer division makes speeds above 10 give 0.
      if (Math.abs(this.velX) > Math.abs(this.velY)){
         this.hitsLeft *=  Math.abs(10/ this.velX);
      } else {
         this.hitsLeft *= Math.abs(10/this.velY);
      }
       
      this.hitsLeft = Math.min(this.hitsLeft,
                               Fighter.TIMEOUT_TABLE[type]);
       
   }
   
   public boolean update () {
      this.velY +=  Fighter.FLAG_TABLE[this.bulletType];
      
      this.posX += this.velX;
      this.posY += this.velY;
      if (bulletType == 3) {
         this.posY += (Fighter.randomInt(5)-2);
      }
      this.sprite.setPosition(this.posX, 
                              this.posY);
      // Rightward bullets cycle down through the upper half (count..2*count-1) and others cycle up
      // through 0..count-1. For a count of 7, stepping below 7 wraps to 13 and stepping past 6
      // wraps to 0.
      frame = velX > 0 ? 
         frame -1 < frameCounts[bulletType] ? 
            frameCounts[bulletType]*2-1 : 
            frame -1 
         : frame +1 >= frameCounts[bulletType] ? 
            0 : frame +1 ;
      sprite.setFrame(frame);
       
      this.hitsLeft --;
      // Returning true tells the caller the bullet is spent; this method only returns the sprite
      // to the pool.
      if ( hitsLeft < 1) {
         bulletPool[this.bulletType][poolSize[bulletType]++] = this.sprite;
         return true;
      } 
       
      return false;
   }
   
   public void collide(Fighter target) {
      // A bullet never hurts its own shooter.
      if (target == this.shooter) return;
         target.reserveTarget = this.shooter.id;
         target. targetId = shooter.id;
         target.targetTimer = 10;
         
         // The sign of the knockback follows the bullet's horizontal direction.
         target.hit (Fighter.WEAPON_TIMING[this.bulletType], velX > 0 ?  Fighter.WEAPON_RANGE[this.bulletType] : -Fighter.WEAPON_RANGE[this.bulletType]) ;
          
         // Makes the next update return true.
         this.hitsLeft = -1;
         // An existing stun is left as it is rather than restarted.
         if (target.stunTimer == 0) {
            target.stunTimer = 5;
         }
         if (canvas.soundEnabled ) { 
            // Sound plays only when the cooldown has expired and either the target is not
            // computer-controlled or the player fired. One of two sounds is picked at random.
            if (canvas.soundCooldown == 0 && (!target.computerControlled || shooter == canvas.playerActor)) {
               canvas.playSoundDefault(Fighter.randomInt (2) > 0 ?
                  72 : 
                  73);
               canvas.soundCooldown = 6;
            }
      }
      
   }
}
