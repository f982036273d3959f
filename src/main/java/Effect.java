/**
 * Plays a short one-shot animation. init takes a pooled or new sprite from actorSprites for the
 * type and adds it to the effects layer. update, called once per frame, shows the current frame
 * and then advances it. After the last frame has been shown, update returns true and pushes the
 * sprite into the static per-type pool that later init calls reuse.
 */
public class Effect {

   static final int TYPE_ZERO  = 0;
   static final int TYPE_ONE   = 1;
   static final int TYPE_TWO   = 2;
   static final int TYPE_THREE = 3;
   
   static final int[] frameCounts = {8,7,7,7};
   
   static CollisionSprite[][] effectPool = new CollisionSprite[frameCounts.length][50];
   static int[] poolSize = new int[frameCounts.length];
   
   int 
    effectType,
    posX,
    posY,
    frame;
   CollisionSprite sprite = null; 
   GameScreen canvas;
   
   public Effect (int type, int x, int y, GameScreen canvas) {
      this.init(type, x, y, canvas);
   }

   public void init(int type, int x, int y, GameScreen canvas) {
      
      try {
         effectType = type;
         posX = x;
         posY = y;
         this.canvas = canvas;

         frame = 0; 
         if (poolSize[type] == 0) {
            sprite =  
               new CollisionSprite 
                  (this.canvas.actorSprites[type]) ;
         } else {
            // Pops the top of the per-type stack and clears the slot.
            sprite = effectPool[type][--poolSize[type]];
            effectPool[type][poolSize[type]] = null;
         }
         sprite.setFrame(frame);
         sprite.setPosition(posX, posY);
         canvas.appendLayer(canvas.layerEffects,sprite);
         frame = 0;
      } catch (Exception e) { 
         System.out.println (e +" when initializing effect");
      }
   }
  
   public boolean update () {
       try {
         sprite.setFrame(frame);
     
         sprite.setPosition(posX, posY);
     
         frame ++;
         // Each frame is shown once: an 8-frame type returns true on its eighth update, right
         // after showing frame 7.
         if (frame >= frameCounts[effectType]) {
            effectPool[this.effectType][poolSize[this.effectType]++] = this.sprite;
            return true;
         }
     
         return false;
       } catch (Exception e) { 
            System.out.println (e +" when  updating effect ");
            // Any failure also reports the effect as finished, so the caller discards it.
            return true;
         }
   }
}
