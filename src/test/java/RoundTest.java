/*
 * Plays single rounds through the headless phone: every mode from the menu to its results, each
 * mode's end rule, the pause menu, and the rules of moving, damage, respawning, pick-ups, walls,
 * hill, crown, switches and computer fighters. Most tests freeze the round so that Phone.tick runs
 * its updates one at a time, then place fighters directly on the floor of arena 1 by column.
 * benchOthers takes the computer fighters out so that only the fighters a test sets up take part.
 * The @After method finishes any round still running, so each test starts from the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Single rounds: each mode from the menu to the results, the pause menu, and the rules a round rests on
public class RoundTest {
   static MainMidlet m;
   GameScreen g;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
   }

   @After
   public void backToTheMenu() throws Exception {
      // finishRound needs a frozen round; it ends it by clock or kill target and steps through the
      // results to the menu.
      if (!Phone.onMainMenu(m)) {
         Phone.finishRound(g);
      }
   }

   // Puts a fighter standing on the floor with its feet in the given column
   void place(Fighter f, int column) {
      // A column is 10 pixels wide and y 83 is the floor height the tests rely on, so column 8
      // puts x at 80.
      f.x = f.prevX = column * 10;
      f.y = f.prevY = 83;
      f.velocityX = f.velocityY = f.pushX = 0;
      f.centerX = f.x + f.width / 2;
      f.active = true;
      f.alive = true;
   }

   // Takes the computer fighters out of the round, far from the middle
   void benchOthers() {
      for (int i = 1; i < g.actors.length; i++) {
         place(g.actors[i], 2 + i);
         // Zero health with a respawn timer of 100000 ticks keeps each computer fighter, parked in
         // columns 3 to 5, out of play for the whole test.
         g.actors[i].health = 0;
         g.actors[i].respawnTimer = 100000;
      }
   }

   int tile(int column, int row) {
      // Cells are stored row by row, so column 26 of row 10 is 26 + 10 × mapWidth.
      return column + row * g.mapWidth;
   }

   @Test
   public void aRoundOfEveryModeEndsWithResultsAndExperience() throws Exception {
      for (int mode = 0; mode <= 4; mode++) {
         int level = m.gameScreen.playerStats[7];
         int experience = m.gameScreen.playerStats[6];
         g = Phone.startRound(mode, 1);
         // Mode 0 from the list is expected to pick one of modes 1 to 4 itself.
         assertEquals(mode == 0 ? g.gameMode : mode, g.gameMode);
         assertTrue(g.gameMode >= 1 && g.gameMode <= 4);
         assertEquals(4, g.actors.length);
         Phone.freeze(g);
         g.actors[0].kills = 5;
         Phone.finishRound(g);
         // finishOrder[0] holds the winner's index, here the player's 0.
         assertEquals(0, g.finishOrder[0]);
         // three points a won round, five points a level
         if (g.playerStats[7] == level) {
            assertEquals(experience + 3, g.playerStats[6]);
         } else {
            assertEquals(level + 1, g.playerStats[7]);
            // For example level 2 with 8 points: the won round makes 11, which reaches 10, so the
            // level becomes 3 and 11 − 10 leaves 1.
            assertEquals(experience + 3 - level * 5, g.playerStats[6]);
         }
      }
   }

   @Test
   public void eachModeHasItsOwnEnd() throws Exception {
      g = Phone.startRound(1, 2);
      // Mode 1 ends on a 120 s clock: 119 s gone keeps the round running, 121 s ends it.
      assertEquals(120000L, g.levelTimeLimit);
      Phone.freeze(g);
      g.levelStartTime -= 119000L;
      Phone.tick(g, 1);
      assertFalse(g.levelOver);
      g.levelStartTime -= 2000L;
      Phone.tick(g, 1);
      assertTrue(g.levelOver);
      Phone.finishRound(g);

      g = Phone.startRound(2, 2);
      // Mode 2 has no clock (-1) and ends as soon as any fighter, not only the player, reaches 8
      // kills.
      assertEquals(-1L, g.levelTimeLimit);
      assertEquals(8, g.lockedTarget);
      Phone.freeze(g);
      g.actors[2].kills = 7;
      Phone.tick(g, 1);
      assertFalse(g.levelOver);
      g.actors[2].kills = 8;
      Phone.tick(g, 1);
      assertTrue(g.levelOver);
      Phone.finishRound(g);
   }

   @Test
   public void pauseContinueRestartAndEnd() throws Exception {
      g = Phone.startRound(3, 1);
      Phone.waitFor(() -> g.frameCounter > 10);
      // customKeyCodes[0] pauses the round, as key -12 does further down.
      Phone.key(g.customKeyCodes[0]);
      assertTrue(g.menuPaused);
      assertSame(m.pauseMenuCommands, m.currentCommands);
      assertEquals("Restart", m.pauseMenuCommands[2].getLabel());
      long start = g.levelStartTime;
      Thread.sleep(500);
      Phone.command(m.continueCommand);
      assertFalse(g.menuPaused);
      // Continue moves levelStartTime forward by at least the 500 ms spent paused, so the pause
      // does not use up the clock.
      assertTrue(g.levelStartTime - start >= 500);

      Phone.waitFor(() -> g.frameCounter > 10);
      Phone.key(-12);
      assertTrue(g.menuPaused);
      Fighter before = g.actors[1];
      g.actors[0].kills = 3;
      Phone.command(m.restartCommand);
      // Restart builds new fighters, so a different object in actors[1] shows the round was set up
      // again.
      Phone.waitFor(() -> g.levelRunning && g.actors != null && g.actors[1] != before && g.actors[3] != null);
      assertFalse(g.menuPaused);
      assertEquals(3, g.gameMode);
      assertEquals(2, g.arena);
      // Restart keeps mode 3 and arena 2 but clears the kills set just before it.
      assertEquals(0, g.actors[0].kills);

      Phone.waitFor(() -> g.frameCounter > 10);
      // A pauseApp from the platform opens the pause menu as well.
      m.pauseApp();
      assertTrue(g.menuPaused);
      // the platform resumes the paused round where it stood
      m.startApp();
      assertSame(g, m.gameScreen);
      assertTrue(g.menuPaused && g.levelRunning);
      assertSame(m.pauseMenuCommands, m.currentCommands);
      Phone.command(m.endCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      assertFalse(g.levelRunning);
   }

   @Test
   public void thePlayersKeysMoveJumpAndFire() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      place(p, 8);
      Phone.tick(g, 2);
      // Keys follow the MIDP number codes: 54 is 6 (walk right), 50 is 2 (jump), 53 is 5 (fire)
      // and 56 is 8 (crouch).
      g.keyPressed(54);
      Phone.tick(g, 3);
      g.keyReleased(54);
      assertTrue(p.x > 80);
      assertEquals(1, p.facing);
      int x = p.x;
      g.keyPressed(50);
      Phone.tick(g, 2);
      g.keyReleased(50);
      assertTrue(p.y < 83);
      Phone.tick(g, 10);
      // Ten ticks are enough for the jump to land back on the floor at 83.
      assertEquals(83, p.y);
      g.keyPressed(53);
      Phone.tick(g, 1);
      g.keyReleased(53);
      assertEquals(1, g.projectileCount);
      g.keyPressed(56);
      Phone.tick(g, 1);
      assertTrue(p.wasCrouching);
      g.keyReleased(56);
      // Crouching must not move the fighter left.
      assertTrue(p.x >= x);
      // the phone's direction keys walk as 4 and 6 do
      x = p.x;
      int left = g.getKeyCode(Canvas.LEFT);
      g.keyPressed(left);
      Phone.tick(g, 3);
      g.keyReleased(left);
      assertTrue(p.x < x);
      assertEquals(0, p.facing);
   }

   @Test
   public void aBulletHurtsPushesAndCreditsTheKill() throws Exception {
      g = Phone.startRound(2, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      Fighter target = g.actors[1];
      place(p, 8);
      place(target, 12);
      // A health of 3 lets the hit kill the target within the ten ticks the loop allows;
      // respawnTimer 0 puts it in play.
      target.health = 3;
      target.respawnTimer = 0;
      target.computerControlled = false;
      Phone.tick(g, 2);
      p.facing = 1;
      // Clearing cooldown lets fire() shoot at once, and facing 1 aims right, toward the target in
      // column 12.
      p.cooldown = 0;
      p.fire();
      for (int i = 0; i < 10 && target.health > 0; i++) {
         Phone.tick(g, 1);
      }
      assertTrue(target.health <= 0);
      assertEquals(0, target.targetId);
      assertEquals(1, p.kills);
      // The kill goes to the shooter's id 0, and the dead fighter waits 20 ticks before
      // respawning.
      assertEquals(20, target.respawnTimer);
   }

   @Test
   public void theDeadRespawnAtAnExit() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      place(p, 30);
      Phone.tick(g, 2);
      // Column 30 is expected to kill a fighter within two ticks.
      assertFalse(p.alive);
      // 22 ticks cover the 20-tick respawn wait.
      Phone.tick(g, 22);
      assertTrue(p.alive);
      assertEquals(p.maxHealth, p.health);
      boolean atExit = false;
      for (int exit : g.exitIndices) {
         // A respawned fighter is centred on its exit's column: x = column × 10 − width / 2.
         atExit |= p.x == exit % g.mapWidth * 10 - p.width / 2;
      }
      assertTrue(atExit);
   }

   @Test
   public void pickUpsHealLaunchArmAndComeBack() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      place(p, 26);
      p.health = 10;
      Phone.tick(g, 1);
      // The pick-up at column 26 lifts health from 10 to 50 and empties its tile.
      assertEquals(50, p.health);
      assertEquals(0, g.tileData[tile(26, 10)]);
      place(p, 23);
      // With the player elsewhere the tile stays empty through 99 ticks and comes back as 65 on
      // the 100th.
      Phone.tick(g, 99);
      assertEquals(0, g.tileData[tile(26, 10)]);
      Phone.tick(g, 1);
      assertEquals(65, g.tileData[tile(26, 10)]);

      place(p, 5);
      Phone.tick(g, 1);
      // The pick-up at column 5 arms weapon 1 with its full AMMO_TABLE count; the one at column 2
      // throws the fighter upward faster than 15 per tick.
      assertEquals(1, p.weaponIndex);
      assertEquals(Fighter.AMMO_TABLE[1], p.shotsLeft);

      place(p, 2);
      Phone.tick(g, 1);
      assertTrue(p.knockedBack);
      assertTrue(p.velocityY < -15);
   }

   @Test
   public void aFighterInAWallStaysWhereItIs() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      for (int column = 12; column <= 14; column++) {
         // A block of three tiles of value 4 on row 10 buries the fighter placed in column 13.
         g.tileData[tile(column, 10)] = 4;
      }
      place(p, 13);
      p.velocityX = 3;
      Phone.tick(g, 1);
      // Starting at x 130 with speed 3, the fighter must not be moved further left than 110.
      assertTrue("moved to x = " + p.x, p.x >= 110);
   }

   @Test
   public void theHillScoresWhoStandsOnItEveryFiveSeconds() throws Exception {
      g = Phone.startRound(3, 1);
      Phone.freeze(g);
      benchOthers();
      place(g.playerActor, 15);
      // Resetting lastRefreshTime starts the five-second scoring clock; the loop sleeps 50 ms per
      // tick because the hill counts wall time, and gives up after 7 s.
      g.lastRefreshTime = 0;
      long end = System.currentTimeMillis() + 7000;
      while (g.playerActor.kills == 0 && System.currentTimeMillis() < end) {
         Phone.tick(g, 1);
         Thread.sleep(50);
      }
      assertEquals(1, g.playerActor.kills);
      Phone.tick(g, 5);
      // Five more quick ticks add nothing, since the next point is seconds away.
      assertEquals(1, g.playerActor.kills);
      for (int i = 1; i < 4; i++) {
         assertEquals(0, g.actors[i].kills);
      }
   }

   @Test
   public void theCrownScoresItsHolderAndPassesToTheKiller() throws Exception {
      g = Phone.startRound(4, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      p.x = 160;
      // From this spot the player takes the crown within two ticks, making chasedId 0.
      p.y = 23;
      p.active = true;
      Phone.tick(g, 2);
      assertEquals(0, g.chasedId);
      g.lastRefreshTime = 0;
      long end = System.currentTimeMillis() + 7000;
      while (p.kills == 0 && System.currentTimeMillis() < end) {
         Phone.tick(g, 1);
         Thread.sleep(50);
      }
      assertEquals(1, p.kills);
      p.targetId = 2;
      // The killing blow, credited to fighter 2 through targetId, passes the crown to fighter 2.
      p.damage(1000);
      assertEquals(2, g.chasedId);
   }

   @Test
   public void aSwitchDropsObjectsThatHurtForItsFirerAndReArms() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      Fighter p = g.playerActor;
      Fighter victim = g.actors[2];
      place(p, 20);
      Phone.tick(g, 2);
      // Key 48, the 0 key, fires the switch by the player in column 20: its tile turns 72 and path
      // link 0 to 1 is blocked.
      g.keyPressed(48);
      Phone.tick(g, 1);
      g.keyReleased(48);
      HitBox zone = g.zones[0];
      assertTrue(zone.active);
      assertEquals(72, g.tileData[tile(20, 10)]);
      assertTrue(g.nodeBlocked[0][1]);
      place(victim, 15);
      victim.health = 1000;
      victim.respawnTimer = 0;
      victim.computerControlled = false;
      // Setting both edges to 15 makes each object fall at x = 15 × 10 − 1 = 149, onto the victim,
      // whether the zone is wide or narrow.
      zone.left = zone.right = 15;
      int hits = 0;
      for (int i = 0; i < 200 && zone.active; i++) {
         Phone.tick(g, 1);
         if (victim.health < 1000) {
            hits++;
            // Health is reset after each hit so that a later object can land another; every hit
            // must be credited to the firer, 0.
            victim.health = 1000;
            assertEquals(0, victim.targetId);
         }
      }
      assertTrue(hits > 0);
      assertFalse(zone.active);
      // Once every object has dropped and landed the zone re-arms: no objects remain, the switch
      // tile is back to 71 and the link is open again.
      assertEquals(0, g.entityList.size());
      assertEquals(71, g.tileData[tile(20, 10)]);
      assertFalse(g.nodeBlocked[0][1]);
   }

   @Test
   public void aComputerFighterWalksAlongThePathNodesToItsGoal() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      benchOthers();
      place(g.playerActor, 8);
      g.playerActor.health = 0;
      g.playerActor.respawnTimer = 100000;
      Fighter f = g.actors[1];
      place(f, 5);
      f.health = 10;
      f.respawnTimer = 0;
      f.attackPower = 0;
      f.lane = 0;
      f.weaponIndex = 3;
      f.shotsLeft = 100;
      f.targetX = 0;
      // visited marks each path node the fighter holds as homeTile on its way; the loop stops once
      // its health reaches 50 or after 400 ticks.
      boolean[] visited = new boolean[g.nodeCount];
      for (int i = 0; i < 400 && f.health < 50; i++) {
         Phone.tick(g, 1);
         if (f.homeTile > -1) {
            visited[f.homeTile] = true;
         }
      }
      assertEquals(50, f.health);
      // The route is expected through nodes 0, 1 and 2, never 3 or 4.
      assertTrue(visited[0] && visited[1] && visited[2]);
      assertFalse(visited[3] || visited[4]);
   }

   @Test
   public void onlyTheFighterWhoseTurnItIsThinks() throws Exception {
      g = Phone.startRound(1, 1);
      Phone.freeze(g);
      g.aiActorId = 0;
      for (int t = 0; t < 6; t++) {
         Phone.tick(g, 1);
         // aiActorId moves on one fighter per tick through 1, 2, 3 and back to 1, skipping the
         // player's 0.
         assertEquals(t % 3 + 1, g.aiActorId);
      }
      Fighter f = g.actors[1];
      f.targetTile = -5;
      g.aiActorId = 2;
      f.think();
      // think() for fighter 1 while it is fighter 2's turn must leave its targetTile alone.
      assertEquals(-5, f.targetTile);
   }
}
