
/**
 * Models one fighter, player or computer-controlled, moving on a map of 10-pixel tiles, with a
 * two-part sprite, health, a weapon and, for computer fighters, a planner that routes over the
 * world's node graph. The static world and worldSlot must be set through bind before any fighter
 * is built, since the constructor registers sprites with the world and sizes inRange from
 * world.actors. Each tick, think (for computer fighters) or outside input sets intent flags
 * through moveLeft, moveRight, jump, crouch and fire. update then applies movement, gravity,
 * slopes and animation and clears those flags, or counts down and performs a respawn. damage and
 * hit lower health and settle kill credit, and fire spawns or recycles projectiles.
 */
public class Fighter {
    static final int STATE_STILL = 0;
    static final int STATE_WALK = 1;
    static final int STATE_RUN = 1;
    static final int STATE_JUMP = 2;
    static final byte DIR_LEFT = 0;
    static final byte DIR_RIGHT = 1;
    static final byte DIR_UP = 2;
    static final byte KIND_A = 1;
    static final byte KIND_B = 2;
    static final byte KIND_C = 3;
    static final int HEALTH_MAX = 20;
    static final int SPEED_LIMIT = 3;
    static final int ATTACK_COOLDOWN = 12;
    /**
     * Indexed by weaponIndex in fire, where it gives the projectile's horizontal speed, negated
     * when facing left.
     */
    static final int[] JUMP_FORCE = {7, 6, 10, 8, 4};
    static final int[] OFFSET_X = {0, -5, 0, 0, 0};
    /**
     * Ticks of cooldown after a shot, per weapon; think also compares it against 5, 6 and 10 to
     * pick tactics for slow weapons.
     */
    static final int[] ATTACK_DELAY = {4, 11, 2, 5, 4};
    static final int[] FLAG_TABLE = {0, 1, 0, 0, 0};
    static final int[] WEAPON_TIMING = {5, 30, 10, 20, 20};
    static final int[] WEAPON_RANGE = {4, 10, 3, 7, 3};
    /**
     * Only entry 0 is read here, to refill shots when a weapon runs dry and the fighter falls back
     * to weapon 0.
     */
    static final int[] AMMO_TABLE = {5000, 5, 25, 10, 7};
    /**
     * Per-weapon vertical offset added to the projectile's spawn height in fire.
     */
    static final int[] OFFSET_Y = {-1, -3, 3, 0, 0};
    static final int[] TIMEOUT_TABLE = {1000, 1000, 1000, 1000, 7};
    static final byte MODE_IDLE = 0;
    static final byte MODE_SEEK = 2;
    static final byte MODE_ATTACK = 4;
    static final byte MODE_FLEE = 6;
    static final byte MODE_BLOCK = 8;
    /**
     * Indexed by the animation state from update (a base of 0, 2, 4, 6 or 8 plus facing 0 or 1),
     * giving the first frame of that state; FRAME_TABLE_ALT gives the last. State 1 runs frames 9
     * to 12, while states 2 to 9 have one frame each.
     */
    static final int[] FRAME_TABLE = {1, 9, 0, 8, 5, 13, 6, 14, 7, 15};
    static final int[] FRAME_TABLE_ALT = {4, 12, 0, 8, 5, 13, 6, 14, 7, 15};
    int animFrame = 0;
    int newState = 0;
    public static GameScreen world;
    public static int worldSlot;
    /**
     * Shared counter; ids are handed out in construction order and compared with world.aiActorId
     * and world.chasedId.
     */
    static int nextId = 0;
    int x;
    int y;
    int velocityX;
    int velocityY;
    int facing;
    /**
     * Horizontal push added to movement each tick; update moves it one step toward zero per tick.
     */
    int pushX = 0;
    int prevX;
    int prevY;
    boolean onGround;
    int tileIndex = 0;
    boolean wantsLeft;
    boolean wantsRight;
    boolean jumping;
    boolean crouching;
    boolean wasCrouching = false;
    boolean active = false;
    boolean onLadder = false;
    boolean respawning = false;
    boolean wasOnGround = false;
    public int centerX;
    public int centerY;
    /**
     * Reset to zero whenever pushX is zero; otherwise it counts down but never below 1 while the
     * push lasts. think compares it with fireRate.
     */
    public int stunTimer = 0;
    int tileNow = 0;
    int kills = 0;
    /**
     * Actor credited with the kill if this fighter dies in a scoring mode; update clears it once
     * targetTimer runs out.
     */
    int targetId = -1;
    int targetTimer = 0;
    public boolean alive = true;
    int maxHealth;
    int maxSpeed;
    int jumpPower;
    int acceleration;
    int health;
    public int id;
    boolean computerControlled = false;
    boolean wantsFire = false;
    boolean wasFiring = false;
    boolean wasAttacking = false;
    int attackPower;
    int fireRate;
    int cooldown = 0;
    int sideToFace = 0;
    int reserveTarget = -1;
    int targetSlot = -1;
    int taunt = 0;
    /**
     * One flag per actor slot, set by think when that actor is alive and within 80 pixels across
     * and 30 down or up.
     */
    boolean[] inRange;
    /**
     * Starting at 1 makes an inactive fighter spawn on its second update call: the first call
     * takes it from 1 to 0, and the second sees 0 < 1.
     */
    int respawnTimer = 1;
    CollisionSprite bodyUpper;
    CollisionSprite bodyLower;
    /**
     * Health scaled to a 12-pixel bar, recomputed at the end of update.
     */
    int healthBarWidth = 12;
    int shieldTimer = 0;
    int weaponIndex = 0;
    int shotsLeft = 0;
    public int width;
    public int height;
    static int seed = (int) System.currentTimeMillis();
    boolean pendingJump = false;
    boolean knockedBack = false;
    int lane = 0;
    /**
     * Pixel tolerance used for every "close enough" test in think's steering and alignment.
     */
    static int reachX = 4;
    static int MODE_NONE = 0;
    static int MODE_TARGET = 1;
    static int MODE_TILE = 2;
    static byte PLAN_ITEM = 1;
    static byte PLAN_ATTACK = 2;
    static byte PLAN_LANE = 3;
    static byte PLAN_FIRE = 4;
    static byte PLAN_BONUS = 5;
    static byte PLAN_CLIMB = 6;
    /**
     * Pixel point the computer steering walks toward; a value of 0 is treated as "no target yet".
     */
    int targetX;
    int targetY;
    /**
     * MODE_NONE follows the node graph, MODE_TARGET engages an enemy directly, and MODE_TILE heads
     * for the middle of the hill goal.
     */
    int mode = MODE_NONE;
    /**
     * Node index of the fighter's tile, read from world.tileFlags; -1 or less marks a tile with no
     * node.
     */
    int homeTile;
    int targetTile;
    int pathTile = 0;
    int pathDelay = 0;
    int savedTile = 0;
    int minDistance = 0;
    boolean canReach = false;
    boolean pathFailed = false;
    boolean alignedX;
    boolean alignedY;
    boolean nearTarget = false;
    boolean detour = false;
    boolean blocked = false;
    int lastTile = -1;
    int stuckTicks = 0;
    boolean targetInRange = false;
    boolean climbing = false;
    boolean wasNewShot = false;
    private int nearestLane = 0;
    private int nearestWeight = 0;
    public int hitFlag = 0;

    /**
     * Copies both sprites, stacks them into the bound world layer and takes the next id; bind must
     * have been called first.
     */
    public Fighter(CollisionSprite upper, CollisionSprite lower, int startX, int startY, int startHealth, int speed,
                   int jumpStrength, int accel) {
        bodyUpper = new CollisionSprite(upper);
        bodyLower = new CollisionSprite(lower);
        x = startX;
        y = startY;
        health = startHealth;
        maxHealth = startHealth;
        maxSpeed = speed;
        jumpPower = jumpStrength;
        acceleration = accel;
        kills = 0;
        world.appendLayer(worldSlot, bodyUpper);
        world.appendLayer(worldSlot, bodyLower);
        // The upper sprite's collision box spans both sprites' heights, so one rectangle covers
        // the whole body.
        bodyUpper.setCollisionRectangle(0, 0, bodyUpper.getFrameWidth(),
                bodyUpper.getFrameHeight() + bodyLower.getFrameHeight());
        height = upper.getFrameHeight() + lower.getFrameHeight();
        width = upper.getFrameWidth();
        id = nextId++;
        inRange = new boolean[world.actors.length];
    }

    /**
     * Sets the shared world and layer slot used by every fighter; it must run before any fighter
     * is constructed.
     */
    public static void bind(GameScreen screen, int slot) {
        world = screen;
        worldSlot = slot;
    }

    /**
     * Adds the current time into the shared seed each call; Math.abs of the remainder keeps the
     * result in 0 to bound - 1, and a bound of zero throws ArithmeticException.
     */
    static int randomInt(int bound) {
        seed = (int) (seed + System.currentTimeMillis());
        return Math.abs(seed % bound);
    }

    /**
     * Advances one tick: while alive and active it applies movement, gravity and animation, and
     * otherwise it counts respawnTimer down and respawns at a random exit. Either way, the intent
     * flags are copied into the was* fields and cleared at the end, so they must be set before
     * update in the same tick.
     */
    public void update() {
        wasAttacking = false;
        wasCrouching = false;
        wasFiring = false;
        if (pushX == 0) {
            stunTimer = 0;
        } else if (stunTimer != 0) {
            stunTimer = Math.max(stunTimer - 1, 1);
        }
        alive = health > 0;
        if (alive && active) {
            respawning = false;
            onLadder = false;
            shieldTimer = Math.max(0, shieldTimer - 1);
            // On the tick of landing, horizontal speed drops to a quarter.
            if (!wasOnGround && onGround) {
                velocityX /= 4;
            }
            // Post-decrement: the timer drops each tick, and once it was already below 1 the kill
            // credit is dropped.
            if (targetTimer-- < 1) {
                targetTimer = 0;
                targetId = -1;
            }
            // Downward movement per tick is limited to 9 pixels even though velocityY may reach
            // 10.
            y += Math.min(velocityY, 10 - 1);
            if (!crouching) {
                // In the air only half of velocityX is applied, while crouching only half the push
                // moves the fighter; each step is capped at 10 pixels.
                x += Math.min(onGround ? velocityX + pushX : velocityX / 2 + pushX, 10);
            } else {
                x += Math.min(pushX / 2, 10);
            }
            // Keeps the body 7 pixels inside the map's left and right edges, with the map being
            // mapWidth * 10 pixels wide.
            x = Math.min(Math.max(7, x), world.mapWidth * 10 - width - 7);
            y = Math.min(Math.max(0, y), world.mapHeight * 10 - height);
            // Tile under the feet, using centerX from the previous tick; with centerX 35, a foot
            // row of pixel 49 and mapWidth 20 this gives 3 + 4 * 20 = 83.
            tileIndex = tileNow = centerX / 10 + (y + height - 1) / 10 * world.mapWidth;
            // On tile type 8 the ground height follows x: each pixel further right within the tile
            // puts the feet one pixel lower, so the surface descends to the right; it only applies
            // when not moving up.
            if (world.tileData[tileNow] == 8) {
                onGround = onLadder = velocityY > -1;
                if (onGround) {
                    y = tileNow / world.mapWidth * 10 + Math.max(-1, x - tileNow % world.mapWidth * 10) - height;
                }
            } else if (world.tileData[tileNow] == 7) {
                onGround = onLadder = velocityY > -1;
                if (onGround) {
                    y = (tileNow / world.mapWidth + 1) * 10 - Math.min(10 + 1,
                            x + width - tileNow % world.mapWidth * 10) - height;
                }
            }
            // A fighter moving upward is never grounded, whatever the tile checks set.
            onGround = onGround && velocityY > -1;
            if (pushX < 0) {
                pushX++;
            } else if (pushX > 0) {
                pushX--;
            }
            pendingJump = pendingJump && !onGround;
            // Grounded fighters stop falling and lose half their horizontal speed each tick;
            // holding jump in the air gives gravity 2 instead of 3 for a longer arc.
            if (onGround) {
                velocityY = 0;
                velocityX /= 2;
            } else if (jumping) {
                velocityY += 2;
            } else {
                velocityY += 3;
            }
            velocityY = Math.min(velocityY, 10);
            // Knockback ends on landing; stuckTicks of 20 is above think's limit of 10, so the
            // next planning pass nudges the fighter and replans at once.
            if (knockedBack) {
                knockedBack = knockedBack && !onGround;
                if (!knockedBack) {
                    pathDelay = 50;
                    stuckTicks = 20;
                }
            }
            prevX = x;
            prevY = y;
            centerX = x + width / 2;
            centerY = y + height / 2;
            cooldown = Math.max(cooldown - 1, 0);
            homeTile = world.tileFlags[tileIndex];
            // Picks an animation base: 8 when pushed against its facing, 4 rising, 6 falling, 0
            // walking, or 2 standing, where the frame counter also restarts; adding facing selects
            // the left or right entry.
            if (facing == 0 && pushX > 0 || facing == 1 && pushX < 0) {
                newState = 8;
            } else if (!onGround && velocityY < 0) {
                newState = 4;
            } else if (!onGround && velocityY > -1) {
                newState = 6;
            } else if (velocityX != 0 && !crouching) {
                newState = 0;
            } else {
                newState = 2;
                animFrame = 0;
            }
            newState += facing;
            animFrame++;
            // Cycle length is last frame minus first frame plus one; for state 1 that is 12 - 9 +
            // 1 = 4, so animFrame loops 0 to 3 and shows frames 9 to 12.
            animFrame %= 1 + (FRAME_TABLE_ALT[newState] - FRAME_TABLE[newState]);
            bodyLower.setFrame(FRAME_TABLE[newState] + animFrame);
            bodyUpper.setFrame(facing);
        } else if (respawnTimer-- < 1) {
            if (this == world.playerActor) {
                world.needsHudRedraw = true;
            }
            respawning = true;
            active = true;
            nearTarget = false;
            pushX = 0;
            // Any exception from an empty exit list or an out-of-range tile leaves the fighter
            // marked active but not repositioned.
            try {
                int exitIdx = randomInt(world.exitIndices.length);
                health = maxHealth;
                respawnTimer = 0;
                weaponIndex = 0;
                velocityY = 0;
                velocityX = 0;
                targetId = -1;
                targetTimer = 0;
                targetSlot = -1;
                detour = false;
                pendingJump = false;
                knockedBack = false;
                // Converts the chosen exit's tile index into pixels: the column times 10, shifted
                // left by half the body width; y is taken from the row.
                x = prevX = world.exitIndices[exitIdx] % world.mapWidth * 10 - width / 2;
                y = prevY = world.exitIndices[exitIdx] / world.mapWidth * 10 - width;
                targetX = centerX = x + width / 2;
                targetY = y + height / 2;
                tileIndex = centerX / 10 + (y + height - 1) / 10 * world.mapWidth;
                // Both the planner's home node and its target start at the spawn node, so no route
                // is pending after a respawn.
                targetTile = homeTile = world.tileFlags[tileIndex];
                bodyUpper.setPosition(x, y);
                bodyLower.setPosition(x, y + bodyUpper.getFrameHeight());
                // Entity kind 2 is placed near the feet, offset from the spawn point.
                world.addEntity(2, x - 2, y - 26 + height);
            } catch (Exception exception) {
            }
        }
        // Snapshots this tick's intents for other fighters to read (think checks
        // enemy.wasAttacking) and then clears them for the next tick.
        wasCrouching = crouching;
        wasFiring = wantsFire;
        wasAttacking = wasNewShot;
        wasNewShot = false;
        wantsFire = false;
        crouching = false;
        jumping = false;
        wantsRight = false;
        wantsLeft = false;
        bodyUpper.setVisible(health > 0);
        bodyLower.setVisible(health > 0);
        // From here on centerY holds half the body height, not a screen coordinate; think adds it
        // to y when it checks vertical alignment.
        centerY = (bodyUpper.getFrameHeight() + bodyLower.getFrameHeight()) / 2;
        wasOnGround = onGround;
        // For example, health 10 of maxHealth 20 gives a 6-pixel bar.
        healthBarWidth = health * 12 / maxHealth;
    }

    /**
     * Accelerates left by acceleration per call, clamped at -maxSpeed; with acceleration 1 and
     * maxSpeed 3 it takes three calls from rest to reach full speed.
     */
    public void moveLeft() {
        velocityX = Math.max(velocityX - acceleration, -maxSpeed);
        wantsLeft = true;
        facing = 0;
    }

    public void moveRight() {
        velocityX = Math.min(velocityX + acceleration, maxSpeed);
        wantsRight = true;
        facing = 1;
    }

    /**
     * Only takes effect when standing or on a ladder; the jumping flag also lightens gravity for
     * this tick in update.
     */
    public void jump() {
        if (onGround || onLadder) {
            velocityY = -jumpPower;
            jumping = true;
        }
    }

    /**
     * Launches upward at 25 regardless of footing and marks the fighter knocked back, which makes
     * think's steering drift toward targetX (sideToFace 1 is left, 2 is right) until it lands.
     */
    public void superJump() {
        velocityY = -25;
        knockedBack = true;
        jumping = true;
        sideToFace = targetX < x ? 1 : 2;
    }

    public void crouch() {
        crouching = true;
    }

    /**
     * Ignored for fighters already at zero health, so a death is handled once. On death it sets
     * the respawn delay, gives feedback, spawns entity kind 1 and settles scoring according to the
     * game mode.
     */
    public void damage(int amount) {
        if (health > 0) {
            health -= amount;
            if (health <= 0) {
                respawnTimer = 20;
                if (!computerControlled && world.optionFlags[2]) {
                    world.vibrate(100L);
                }
                if (world.soundEnabled && (world.soundCooldown == 0 || !computerControlled)) {
                    world.playSound(71, false);
                    world.soundCooldown = 6;
                }
                world.addEntity(1, x - 2, y - 36 + height);
                // In modes below MODE_HILL the credited attacker gains a kill; a player who dies
                // with no credited attacker loses one, but never below zero.
                if (world.gameMode < GameScreen.MODE_HILL) {
                    if (targetId > -1) {
                        world.actors[targetId].kills++;
                    } else if (!computerControlled) {
                        kills = Math.max(0, kills - 1);
                    }
                } else if (world.gameMode == GameScreen.MODE_CROWN) {
                    if (targetId > -1 && world.chasedId == id) {
                        world.chasedId = targetId;
                    } else if (world.chasedId == id) {
                        kills = Math.max(0, kills - 2);
                        int fewest = 1000;
                        for (int other = 1; other < world.actors.length; other++) {
                            if (fewest > world.actors[other].kills) {
                                world.chasedId = other;
                                fewest = world.actors[other].kills;
                            }
                        }
                    }
                }
            }
        }
        // The player's HUD is flagged for redraw on every call, including hits while already dead.
        if (this == world.playerActor) {
            world.needsHudRedraw = true;
        }
    }

    /**
     * Marks the fighter as computer-controlled; lane scales the lane, fire and bonus scores in
     * think, and fireRate sets how often it counters enemy shots.
     */
    public void configureAi(int power, int lane, int rate) {
        computerControlled = true;
        attackPower = power;
        this.lane = lane;
        fireRate = rate;
    }

    // Chooses a plan for a computer-controlled fighter and steers it towards its goal.
    public void think() {
        // The planning block runs only for the actor whose id equals world.aiActorId; the steering
        // after it runs on every call, using whatever plan was last set.
        if (alive && id == world.aiActorId) {
            int threatened = 0;
            centerY = (bodyUpper.getFrameHeight() + bodyLower.getFrameHeight()) / 2;
            for (int other = 0; other < world.actors.length; other++) {
                if (other != id) {
                    inRange[other] = Math.abs(world.actors[other].x - x) < 81 && Math.abs(world.actors[other].y - y) < 31
                            && world.actors[other].alive && !knockedBack;
                    // Sticky: once any actor is in range, threatened stays 1 for the rest of the
                    // loop.
                    threatened = threatened == 0 && !inRange[other] ? 0 : 1;
                }
            }
            // The planner's node is read from the tile one row above tileIndex.
            homeTile = world.tileFlags[tileIndex - world.mapWidth];
            targetInRange = false;
            // An in-range actor standing between the fighter's center and its target point becomes
            // the target; if several qualify, the last slot wins.
            for (int other = 0; other < inRange.length; other++) {
                if (other != id && inRange[other] && Math.min(centerX, targetX) < world.actors[other].centerX
                        && Math.max(centerX, targetX) > world.actors[other].centerX) {
                    targetSlot = other;
                    targetInRange = true;
                }
            }
            if (targetSlot > -1 && !inRange[targetSlot]) {
                mode = MODE_NONE;
            }
            // Each plan gets a score and the highest wins, with ties keeping the earlier plan. For
            // example, health 15 and attackPower 30 give an item score of 100 - 15 - 10 = 75.
            byte plan = PLAN_ATTACK;
            int best = 0;
            int itemScore = world.itemTiles.length > 0 ? 100 - health - attackPower / 3 : 0;
            if (itemScore > best) {
                plan = PLAN_ITEM;
                best = itemScore;
            }
            // In crown mode, without an enemy in the path, the choice is forced and best is raised
            // to 1000, so a later plan only replaces it with a higher score.
            if (world.gameMode == GameScreen.MODE_CROWN && world.chasedId > -1 && !targetInRange) {
                if (world.chasedId == id) {
                    targetSlot = -1;
                    if (threatened != 0 && health > maxHealth / 2) {
                        plan = PLAN_ATTACK;
                    } else if (health < maxHealth / 2 && world.itemTiles.length > 0) {
                        plan = PLAN_ITEM;
                    } else {
                        plan = PLAN_BONUS;
                    }
                    best = 1000;
                } else {
                    best = 1000;
                    if (health < maxHealth - attackPower / 4 && !detour && world.itemTiles.length > 0) {
                        plan = PLAN_ITEM;
                    } else {
                        plan = PLAN_ATTACK;
                        targetSlot = world.chasedId;
                        targetTile = world.actors[targetSlot].homeTile;
                        mode = inRange[targetSlot] ? MODE_TARGET : MODE_NONE;
                    }
                }
            }
            try {
                // For example, attackPower 30, a threat nearby and an enemy in the path give 50 +
                // 10 + 40 + 100 = 200.
                int attackScore = 50 + attackPower / 3 + (threatened != 0 ? 40 : 0) + (targetInRange ? 100 : 0);
                int weakest = 2000;
                for (int other = 0; other < world.actors.length; other++) {
                    if (other != id) {
                        weakest = Math.min(weakest, world.actors[other].health);
                    }
                }
                if (weakest < 50) {
                    attackScore += attackPower;
                }
                if (world.gameMode == GameScreen.MODE_CROWN && world.chasedId != id) {
                    attackScore = 40;
                }
                if (attackScore > best) {
                    plan = PLAN_ATTACK;
                    best = attackScore;
                }
                if (world.zonesEnabled) {
                    // nearestLaneDistance also sets nearestLane, so it must run before
                    // world.zones[nearestLane] is read. With lane 1 and a distance of 4 the score
                    // is 30 + 30 - 20 = 40, which misses the occupied-zone bonus because the test
                    // needs more than 40.
                    int laneScore = 30 + lane * 30 - nearestLaneDistance() * 5;
                    if (laneScore > 40 && isZoneOccupied(world.zones[nearestLane])) {
                        laneScore += 70;
                    }
                    if (laneScore > best) {
                        plan = PLAN_LANE;
                        best = laneScore;
                    }
                    // Standing on tile type 71 whose zone in zoneMap holds another actor scores 90
                    // per lane step plus 90, for example 270 at lane 2.
                    if (world.tileData[tileIndex] == 71
                            && isZoneOccupied((HitBox) world.zoneMap.get(new Integer(tileIndex)))) {
                        int fireScore = 90 + 90 * lane;
                        if (fireScore > best) {
                            plan = PLAN_FIRE;
                            best = fireScore;
                        }
                    }
                }
                // Weighted against having a better weapon: weaponIndex 0 at lane 1 scores 80,
                // while weaponIndex 2 scores 20.
                int bonusScore = 70 - weaponIndex * 30 + lane * 10;
                if (bonusScore > best) {
                    plan = PLAN_BONUS;
                    best = bonusScore;
                }
                // In hill mode, a fighter not yet climbing picks PLAN_CLIMB whenever best is under
                // 500. Once it is climbing, it engages directly while its body lies inside the
                // goal span and otherwise walks to the span's middle.
                if (world.gameMode == GameScreen.MODE_HILL) {
                    if (!climbing) {
                        int climbScore = 500;
                        if (climbScore > best) {
                            plan = PLAN_CLIMB;
                            int chosen = climbScore;
                        }
                    } else {
                        mode = x >= world.goalLeft && x + width <= world.goalRight ? MODE_TARGET : MODE_TILE;
                        int climbScore = 500;
                        int chosen = 500;
                        if (mode == MODE_TILE) {
                            targetX = (world.goalLeft + world.goalRight) / 2;
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(e + " while ai'n");
            }
            // climbing is recomputed only by the PLAN_CLIMB branch below, so any other plan ends
            // it.
            climbing = false;
            // A plan is carried out only when no enemy stands in the path; otherwise control falls
            // to the attack branch.
            if (plan == PLAN_ITEM && !targetInRange) {
                int nearest = 1000;
                int nearestItem = 0;
                for (int item = 0; item < world.itemTiles.length; item++) {
                    // Manhattan distance in tiles; the matching item tile is then turned into a
                    // node index through nodeTiles, and targetTile stays unchanged if no node
                    // matches.
                    int distance = Math.abs(tileIndex % world.mapWidth - world.itemTiles[item] % world.mapWidth)
                            + Math.abs(tileIndex / world.mapWidth - world.itemTiles[item] / world.mapWidth);
                    if (distance < nearest) {
                        nearestItem = item;
                        nearest = distance;
                    }
                }
                for (int node = 0; node < world.nodeTiles.length; node++) {
                    if (world.itemTiles[nearestItem] == world.nodeTiles[node]) {
                        targetTile = node;
                        break;
                    }
                }
                mode = MODE_NONE;
            } else if (plan == PLAN_BONUS && !targetInRange) {
                targetTile = nearestBonusTile();
                mode = MODE_NONE;
            } else if (plan == PLAN_FIRE && !targetInRange) {
                wantsFire = true;
            } else if (plan == PLAN_CLIMB && !targetInRange) {
                // Targets the node of the tile at the goal's middle column, 20 pixels above goalY;
                // climbing holds while the feet are between goalY - 20 and goalY + 10.
                targetTile = world.tileFlags[(world.goalLeft + world.goalRight) / 2 / 10
                        + (world.goalY - 20) / 10 * world.mapWidth];
                mode = MODE_NONE;
                climbing = y + height <= world.goalY + 10 && y + height >= world.goalY - 20;
            } else if (plan == PLAN_LANE && !targetInRange) {
                targetTile = nearestLane;
                mode = MODE_NONE;
            } else {
                // Without a target it picks the other actor with the lowest health, keeping the
                // first on ties.
                if (targetSlot <= -1) {
                    int weakestId = -1;
                    int weakestHealth = 2000;
                    for (int other = 0; other < world.actors.length; other++) {
                        if (other != id && world.actors[other].health < weakestHealth) {
                            weakestId = other;
                            weakestHealth = world.actors[other].health;
                        }
                    }
                    targetSlot = weakestId;
                } else {
                    mode = inRange[targetSlot] ? MODE_TARGET : MODE_NONE;
                }
                // If the target is missing or dead, it uses reserveTarget if set; otherwise it
                // engages the last in-range actor, or stays at its own node when none is in range.
                if (targetSlot == -1 || !world.actors[targetSlot].alive) {
                    if (reserveTarget <= -1) {
                        mode = MODE_NONE;
                        targetTile = homeTile;
                        targetSlot = -1;
                        for (int other = 0; other < world.actors.length; other++) {
                            if (other != id && inRange[other]) {
                                targetSlot = other;
                                mode = MODE_TARGET;
                            }
                        }
                    } else {
                        targetSlot = reserveTarget;
                        mode = MODE_NONE;
                    }
                }
                if (targetSlot > -1) {
                    targetTile = world.actors[targetSlot].homeTile;
                } else {
                    targetTile = homeTile;
                }
            }
            // Aligned means the body center is within reachX of the target point on that axis; a
            // targetX of 0 counts as reachable.
            alignedX = x + width / 2 + reachX > targetX && x + width / 2 - reachX < targetX;
            alignedY = y + height / 2 + reachX > targetY && y + height / 2 - reachX < targetY;
            canReach = alignedX && alignedY && !detour || targetX == 0;
            // nearTarget latches true once x comes within reachX of targetX and stays set until a
            // respawn clears it.
            nearTarget = x + reachX > targetX && x - reachX < targetX || nearTarget;
            // On the first pass lastTile is -1, so the lookup throws and the catch sets lastTile,
            // pathTile and pathDelay.
            try {
                // An even link type from the last node while standing below the target sets
                // pathDelay, which forces a replan this call.
                if (onGround && world.linkTypes[lastTile][pathTile] % 2 == 0 && y > targetY) {
                    pathDelay = 1;
                }
            } catch (Exception e) {
                pathDelay = 0;
                lastTile = homeTile;
                pathTile = targetTile;
            }
            // stuckTicks grows on every evaluation; above 10 it forces a replan and shoves the
            // fighter 6 pixels the way it faces.
            canReach = canReach || pathDelay > 0 || stuckTicks++ > 10;
            if (stuckTicks > 10) {
                x += facing == 0 ? -6 : 6;
            }
            // Replans only when following the graph, on a known node that is not the target, when
            // reachable, and when standing or on a ladder.
            if (mode == MODE_NONE && homeTile > -1 && targetTile != homeTile && canReach && (onGround || onLadder)) {
                stuckTicks = 0;
                pathDelay = 0;
                // Breadth-first search back from the target node for the neighbour of the current node.
                byte[] visited = new byte[world.nodeCount];
                // Cell values: 0 unseen, 1 waiting to expand, 2 expanded.
                visited[targetTile] = 1;
                int nextNode = -1;
                // Starting with nextNode already set skips the search, so it runs only when
                // nearTarget is true and no detour is active.
                if (!nearTarget) {
                    nextNode = homeTile;
                }
                try {
                    if (detour) {
                        nextNode = homeTile;
                    }
                    int rounds = 0;
                    // More rounds than there are nodes means homeTile cannot be reached from the
                    // target; pathFailed is then set and the fighter stays aimed at homeTile.
                    while (nextNode < 0) {
                        if (rounds++ > visited.length) {
                            rounds = -1;
                            break;
                        }
                        for (int node = 0; node < world.nodeCount; node++) {
                            if (visited[node] == 1) {
                                byte[] links = world.nodeLinks[node];
                                for (int link = 0; link < links.length; link++) {
                                    visited[node] = 2;
                                    if (links[link] == homeTile) {
                                        nextNode = node;
                                        // Setting node to nodeCount ends the outer scan as well
                                        // once a node linking to homeTile is found; that node
                                        // becomes the next step.
                                        node = world.nodeCount;
                                        break;
                                    }
                                    if (visited[links[link]] == 0) {
                                        visited[links[link]] = 1;
                                    }
                                }
                            }
                        }
                    }
                    pathFailed = rounds == -1;
                    if (pathFailed) {
                        nextNode = homeTile;
                    }
                } catch (Exception e) {
                }
                lastTile = homeTile;
                pathTile = nextNode;
                targetTile = nextNode;
                // A blocked link makes think return before any steering, so the fighter does not
                // move on this call.
                blocked = world.nodeBlocked[homeTile][targetTile];
                int next = targetTile;
                // Node tile to pixels: the tile's column center and the center of the row above.
                // With tile 85 and mapWidth 20 this gives targetX 55 and targetY 35.
                if (next > -1 && (tileIndex != world.tileFlags[tileIndex] || targetX == 0)) {
                    targetX = world.nodeTiles[next] % world.mapWidth * 10 + 10 / 2;
                    targetY = (world.nodeTiles[next] / world.mapWidth - 1) * 10 + 10 / 2;
                }
                // Even link types are jumped: the fighter faces toward the target and pendingJump
                // keeps it drifting that way while airborne.
                if (world.linkTypes[homeTile][targetTile] % 2 == 0 && onGround) {
                    sideToFace = targetX < x ? 1 : 2;
                    jump();
                    pendingJump = true;
                } else {
                    pendingJump = false;
                }
                reserveTarget = -1;
            }
        }
        if (blocked) {
            return;
        }
        // A type-3 link taken away from the home node's tile sends the fighter back to the home
        // node first, saving the next node. When knocked back during that detour, it restores the
        // saved node and moves the point 7 pixels further along the direction of travel.
        if (targetTile > -1 && homeTile > -1 && mode == MODE_NONE) {
            if (knockedBack && detour) {
                detour = false;
                targetX = world.nodeTiles[savedTile] % world.mapWidth * 10 + 10 / 2;
                targetY = (world.nodeTiles[savedTile] / world.mapWidth - 1) * 10 + 10 / 2;
                targetX += x < targetX ? 7 : -7;
            }
            if (world.linkTypes[homeTile][targetTile] == 3 && !knockedBack && tileIndex != world.nodeTiles[homeTile]) {
                savedTile = targetTile;
                targetTile = homeTile;
                targetX = world.nodeTiles[homeTile] % world.mapWidth * 10 + 10 / 2;
                targetY = (world.nodeTiles[homeTile] / world.mapWidth - 1) * 10 + 10 / 2;
                detour = true;
            }
        }
        // When pushed by more than 1 and stunTimer is below fireRate, a fighter with lane above 0
        // walks against the push.
        if (Math.abs(pushX) > 1 && stunTimer < fireRate && lane > 0) {
            if (pushX < 0) {
                moveRight();
            } else {
                moveLeft();
            }
        }
        // Close combat with the target. When the enemy has just fired, it counters unless roll %
        // fireRate is 0, so with fireRate 4 about three rolls in four answer with a shot and a
        // dodge.
        if (mode == MODE_TARGET && targetSlot > -1) {
            Fighter enemy = world.actors[targetSlot];
            if (targetX == centerX) {
                facing = enemy.x < x ? 0 : 1;
            }
            int roll = randomInt(100);
            if (lane == 2 && enemy.velocityY < 0) {
                taunt = roll % 10;
            }
            if ((enemy.wasAttacking || enemy.wasNewShot) && roll % fireRate != 0) {
                fire();
                if (fireRate == 3 && !enemy.onGround) {
                    crouch();
                } else {
                    jump();
                }
            }
            if (onGround && roll % 8 == 0) {
                taunt = roll % 7;
            } else if (roll % 14 == 0 && ATTACK_DELAY[weaponIndex] > 5) {
                jump();
            } else if (!enemy.onGround && !enemy.onLadder) {
                if (enemy.onGround && enemy.y > y) {
                    targetX = (x + enemy.x) / 2;
                } else if (Math.abs(enemy.x - x) > 31) {
                    targetX = (centerX + enemy.centerX) / 2;
                }
            } else if (enemy.y < y) {
                jump();
                targetX = (x + enemy.x) / 2;
            } else {
                targetX = (x + enemy.x) / 2;
            }
            // Weapons with a delay above 10 aim at the enemy's center when it is more than 20
            // pixels away.
            if (ATTACK_DELAY[weaponIndex] > 10 && Math.abs(enemy.x - x) > 20) {
                targetX = centerX + (enemy.centerX - centerX);
            }
            // Weapons with a delay above 6 fire only when the fighter's mid-height, y + centerY,
            // is within 5 pixels of the enemy's vertical span; faster weapons fire every call.
            if (ATTACK_DELAY[weaponIndex] > 6) {
                if (y + centerY + 5 > enemy.y && y + centerY - 5 < enemy.y + enemy.height) {
                    fire();
                }
            } else {
                fire();
            }
            // Resetting the point to the fighter's own center leaves the steering below with no
            // horizontal error, and makes the facing check above true on the next call.
            targetX = centerX;
            targetY = y + height / 2;
        }
        // Steering has a dead zone of reachX on each side. In the air, outside a detour or
        // knockback, it only follows the side chosen for the jump (sideToFace 1 left, 2 right).
        if (!detour && !knockedBack) {
            if (!onGround && !onLadder) {
                if (centerX - reachX > targetX && sideToFace == 1) {
                    moveLeft();
                } else if (centerX + reachX < targetX && sideToFace == 2) {
                    moveRight();
                }
            } else if (centerX - reachX > targetX) {
                moveLeft();
            } else if (centerX + reachX < targetX) {
                moveRight();
            }
        } else if (centerX - reachX > targetX) {
            moveLeft();
        } else if (centerX + reachX < targetX) {
            moveRight();
        }
        // A positive taunt makes the fighter crouch once per call until it counts down to zero.
        if (taunt > 0) {
            crouch();
            taunt--;
        }
        if (pendingJump) {
            jumping = true;
            if (sideToFace == 1) {
                moveLeft();
            } else if (sideToFace == 2) {
                moveRight();
            }
        }
        centerY = (bodyUpper.getFrameHeight() + bodyLower.getFrameHeight()) / 2;
    }

    /**
     * Does nothing while cooldown is running. Otherwise it spawns a projectile from the facing
     * edge of the body, sets the weapon's cooldown, marks a new shot and counts down ammunition.
     */
    public void fire() {
        if (cooldown == 0) {
            shieldTimer = 4;
            // Sound plays only for the player or for a fighter targeting slot 0, limited by the
            // shared sound cooldown.
            if (world.soundEnabled && (this == world.playerActor || targetSlot == 0) && world.soundCooldown == 0) {
                world.playSound(weaponIndex != 0 && weaponIndex != 2 ? 75 : 74, false);
                world.soundCooldown = 5;
            }
            // An empty pool means a fresh Bullet; otherwise the last pooled projectile goes into
            // the active list and its pool slot is nulled.
            if (world.projectilePoolSize == 0) {
                new Bullet(weaponIndex,
                        facing == 0 ? x - world.projectileSprites[weaponIndex].getFrameWidth() : x + width,
                        y + height / 2 + OFFSET_Y[weaponIndex] + (crouching ? 7 : 4),
                        facing == 0 ? -JUMP_FORCE[weaponIndex] : JUMP_FORCE[weaponIndex],
                        OFFSET_X[weaponIndex], this, world);
            } else {
                // Reuse a pooled projectile instead of allocating a new one.
                world.projectiles[world.projectileCount] = world.projectilePool[--world.projectilePoolSize];
                world.projectilePool[world.projectilePoolSize] = null;
                world.projectiles[world.projectileCount]
                        .init(weaponIndex,
                        facing == 0 ? x - world.projectileSprites[weaponIndex].getFrameWidth() : x + width,
                        y + height / 2 + OFFSET_Y[weaponIndex] + (crouching ? 7 : 4),
                        facing == 0 ? -JUMP_FORCE[weaponIndex] : JUMP_FORCE[weaponIndex],
                        OFFSET_X[weaponIndex], this, world);
            }
            cooldown = ATTACK_DELAY[weaponIndex];
            wasNewShot = true;
            // Post-decrement: the weapon reverts only on the call made when shotsLeft was already
            // 0. A new fighter has shotsLeft 0, so its first shot refills weapon 0 with
            // AMMO_TABLE[0] shots.
            if (shotsLeft-- == 0) {
                weaponIndex = 0;
                shotsLeft = AMMO_TABLE[0];
            }
        }
    }

    /**
     * The push replaces any current pushX, and the player's vibration fires only if the hit leaves
     * it alive.
     */
    public void hit(int amount, int push) {
        pushX = push;
        if (!computerControlled && world.optionFlags[2] && health > amount) {
            world.vibrate(20L);
        }
        damage(amount);
    }

    /**
     * Returns the Manhattan tile distance to the closest zone tile, or 1000 if there are none, and
     * stores that zone's index in nearestLane; ties keep the first zone.
     */
    public int nearestLaneDistance() {
        int nearest = 1000;
        for (int zone = 0; zone < world.zoneTiles.length; zone++) {
            int distance = Math.abs(tileIndex % world.mapWidth - world.zoneTiles[zone] % world.mapWidth)
                    + Math.abs(tileIndex / world.mapWidth - world.zoneTiles[zone] / world.mapWidth);
            if (distance < nearest) {
                nearestLane = zone;
                nearest = distance;
            }
        }
        return nearest;
    }

    /**
     * Scores each bonus tile by Manhattan distance minus 10 for each step its tile-data value lies
     * above 67. For example, a distance of 6 with value 69 scores -14. Returns the best tile's
     * node, or the previously stored one when there are no bonus tiles.
     */
    public int nearestBonusTile() {
        int nearest = 1000;
        for (int bonus = 0; bonus < world.bonusTiles.length; bonus++) {
            int distance = Math.abs(tileIndex % world.mapWidth - world.bonusTiles[bonus] % world.mapWidth)
                    + Math.abs(tileIndex / world.mapWidth - world.bonusTiles[bonus] / world.mapWidth)
                    - (world.tileData[world.bonusTiles[bonus]] - 67) * 10;
            if (distance < nearest) {
                nearestWeight = world.tileFlags[world.bonusTiles[bonus]];
                nearest = distance;
            }
        }
        return nearestWeight;
    }

    /**
     * Returns whether any other actor stands near the zone, mirroring the result in hitFlag.
     */
    public boolean isZoneOccupied(HitBox zone) {
        // A wide zone counts columns from left - 1 to right + 1 and rows from top - 2 to bottom;
        // any other zone counts columns within one of right and rows at or below bottom.
        if (zone.wide) {
            for (int other = 0; other < world.actors.length; other++) {
                if (other != id && world.actors[other].tileIndex % world.mapWidth >= zone.left - 1
                        && world.actors[other].tileIndex % world.mapWidth <= zone.right + 1
                        && world.actors[other].tileIndex / world.mapWidth >= zone.top - 2
                        && world.actors[other].tileIndex / world.mapWidth <= zone.bottom) {
                    hitFlag = 1;
                    return true;
                }
            }
        } else {
            for (int other = 0; other < world.actors.length; other++) {
                if (other != id && world.actors[other].tileIndex % world.mapWidth >= zone.right - 1
                        && world.actors[other].tileIndex % world.mapWidth <= zone.right + 1
                        && world.actors[other].tileIndex / world.mapWidth >= zone.bottom) {
                    hitFlag = 1;
                    return true;
                }
            }
        }
        hitFlag = 0;
        return false;
    }
}
