import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game once a test JVM in MicroEmulator's headless phone and drives it as a player would
public final class Phone {
   static MainMidlet midlet;

   /**
    * The emulator runs once per JVM. Later calls return the same MIDlet, so all test classes share
    * its screens and stored records.
    */
   public static synchronized MainMidlet start() throws Exception {
      if (midlet == null) {
         // The English locale makes the shown texts match the strings the tests compare.
         System.setProperty("microedition.locale", "en");
         Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "MainMidlet" });
         midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
         waitFor(() -> onMainMenu(midlet));
      }
      return midlet;
   }

   public static boolean onMainMenu(MainMidlet m) {
      return m.gameScreen.initialized && m.currentScreen == 10 && m.currentCommands == m.mainMenuCommands
            && m.display.getCurrent() == m.gameScreen;
   }

   public static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // The condition is polled every 20 ms for up to 20 seconds. The wait fails with "timed out"
      // instead of hanging the run.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         Assert.assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   public static void showing(Displayable screen) throws InterruptedException {
      waitFor(() -> midlet.display.getCurrent() == screen);
   }

   // Commands and keys come from the host's event thread, as on the phone
   static void onEventThread(Runnable action) throws InterruptedException {
      // Because of the finally block, the latch opens even if the action throws. The test never
      // waits the full 20 seconds on an action that failed.
      CountDownLatch done = new CountDownLatch(1);
      midlet.display.callSerially(() -> {
         try {
            action.run();
         } finally {
            done.countDown();
         }
      });
      Assert.assertTrue("event thread busy", done.await(20, TimeUnit.SECONDS));
   }

   public static void command(Command command) throws InterruptedException {
      // The screen is read before queueing, so the command goes to the screen shown when the test
      // sent it.
      Displayable current = midlet.display.getCurrent();
      onEventThread(() -> midlet.commandAction(command, current));
   }

   public static void select(List list, int index) throws InterruptedException {
      list.setSelectedIndex(index, true);
      onEventThread(() -> midlet.commandAction(List.SELECT_COMMAND, list));
   }

   public static void key(int code) throws InterruptedException {
      onEventThread(() -> {
         // Press and release go in the same event, as one tap.
         midlet.gameScreen.keyPressed(code);
         midlet.gameScreen.keyReleased(code);
      });
   }

   // What a phone's game sends for a fighter of this name, stats and face
   public static byte[] payload(String name, int face, int... stats) {
      GameScreen g = midlet.gameScreen;
      String playerName = g.playerName;
      // The player's name and stats are saved and put back after building, so a payload leaves the
      // player's own character unchanged. The face goes into stat 0 and the given stats into 1
      // onward.
      int[] playerStats = g.playerStats.clone();
      g.playerName = name;
      g.playerStats[0] = face;
      System.arraycopy(stats, 0, g.playerStats, 1, stats.length);
      byte[] data = midlet.buildSmsPayload();
      g.playerName = playerName;
      g.playerStats = playerStats;
      return data;
   }

   // The next main menu offers the received fighter; Accept stores it
   public static String accept() throws Exception {
      command(midlet.optionsCommand);
      command(midlet.recordBackCommand);
      showing(midlet.receivedForm);
      String offer = ((StringItem) midlet.receivedForm.get(0)).getText();
      if (midlet.receivedForm.size() > 1) {
         offer += ((StringItem) midlet.receivedForm.get(1)).getText();
      }
      command(midlet.acceptCommand);
      // This waits until the received data is used up, any loading has ended and the main menu is
      // back.
      waitFor(() -> midlet.receivedData == null && midlet.gameScreen.loaderThread == null && onMainMenu(midlet));
      return offer;
   }

   // The program's next start: the platform starts a MIDlet that holds no game yet
   public static void nextStart() {
      // With the game screen gone, startApp builds a new game that must read everything from the
      // stored records.
      midlet.pauseApp();
      midlet.gameScreen = null;
      midlet.startApp();
   }

   public static void openCard() throws Exception {
      GameScreen g = midlet.gameScreen;
      command(midlet.characterCommand);
      // The card is ready only when phase is 2, no loader runs and the character commands are
      // shown.
      waitFor(() -> g.phase == 2 && g.loaderThread == null && midlet.currentCommands == midlet.characterMenuCommands && midlet.display.getCurrent() == g);
   }

   // Starts a single round and waits until it runs
   public static GameScreen startRound(int mode, int arena) throws Exception {
      GameScreen g = midlet.gameScreen;
      command(midlet.singleCommand);
      select(midlet.modeList, mode);
      // Mode 0 offers no arena list.
      if (mode != 0) {
         select(midlet.arenaList, arena);
      }
      // A round runs only once its last fighter exists and loading has ended.
      waitFor(() -> g.levelRunning && g.levelStartTime != 0 && g.actors[g.actors.length - 1] != null && g.loaderThread == null);
      return g;
   }

   // Stops the round's own thread, so that a test runs its ticks itself
   public static void freeze(GameScreen g) throws InterruptedException {
      g.gameThread = null;
      // The wait lets a frame already in progress end before the test ticks the game itself.
      Thread.sleep(250);
   }

   public static void tick(GameScreen g, int ticks) {
      for (int i = 0; i < ticks; i++) {
         g.updateGame(0L);
      }
   }

   // Ends a round that runs on its own thread: the results table on a key, then the next screen on another
   public static void finishLiveRound(GameScreen g) throws Exception {
      // Twenty kills, and a start time moved past the limit, meet either way a mode can end.
      g.actors[0].kills = 20;
      g.levelStartTime -= g.levelTimeLimit + 1000;
      waitFor(() -> g.endCounter > 10);
      key(53);
      waitFor(() -> g.resultStage == 1 && g.endCounter > 10);
      key(53);
      waitFor(() -> g.resultStage == 2);
   }

   public static java.util.Vector commands(Displayable d) {
      try {
         // The command list is read by reflection, with access forced.
         java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
         getCommands.setAccessible(true);
         return (java.util.Vector) getCommands.invoke(d);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   // Ends a frozen round: the results table on a key, then back to the main menu on another
   public static void finishRound(GameScreen g) throws Exception {
      // Timed modes end by moving the start time past the limit. Untimed modes end by giving the
      // player the kill count the mode needs.
      if (g.levelTimeLimit > 0) {
         g.levelStartTime -= g.levelTimeLimit + 1000;
      } else {
         g.actors[0].kills = g.lockedTarget;
      }
      // Twelve ticks let the end counter pass 10, as the live round waits for, before the key is
      // taken.
      tick(g, 12);
      key(53);
      Assert.assertEquals(1, g.resultStage);
      tick(g, 12);
      key(53);
      waitFor(() -> onMainMenu(midlet));
   }
}
