/*
 * Drives the character card through the headless phone: the command set each screen shows,
 * renaming a character, and raising or lowering stats with the free points kept in playerStats[8],
 * checked against the saved record. All tests share one MIDlet and one game screen, so each must
 * end on the main menu, and the @After method walks back from the editor or the card to get there.
 * Saved values are read straight from the record stream that savedStats parses.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The character card: name, stat editor and its free-point rule, saving and discarding
public class CardTest {
   static MainMidlet m;
   static GameScreen g;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
      g = m.gameScreen;
   }

   @After
   public void backToTheMenu() throws Exception {
      // An open editor is left by discarding first, because the back command is expected only once
      // the card's own menu is showing.
      if (g.editingStats) {
         Phone.command(m.discardCommand);
      }
      Phone.waitFor(() -> m.currentCommands == m.characterMenuCommands);
      Phone.command(m.recordBackCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
   }


   int[] savedStats() throws Exception {
      // The record holds a UTF name followed by nine ints, one per entry of playerStats.
      DataInputStream in = m.openStream("RSPL");
      in.readUTF();
      int[] stats = new int[9];
      for (int i = 0; i < 9; i++) {
         stats[i] = in.readInt();
      }
      return stats;
   }

   void holdsExactly(Command... commands) throws InterruptedException {
      // Running an empty action on the event thread waits until any command change queued before
      // it has been applied; comparing as sets ignores order.
      Phone.onEventThread(() -> {});
      assertEquals(new HashSet<>(Arrays.asList(commands)), new HashSet<>(Phone.commands(g)));
   }

   // Each screen of the canvas shows its own soft-key commands, none of the screen before it
   @Test
   public void eachScreenHoldsOnlyItsOwnCommands() throws Exception {
      GameScreen round = Phone.startRound(1, 1);
      Phone.waitFor(() -> round.frameCounter > 10);
      // Key -12 opens the pause menu during a round.
      Phone.key(-12);
      holdsExactly(m.pauseMenuCommands);
      Phone.command(m.endCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      Phone.openCard();
      holdsExactly(m.characterMenuCommands);
      Phone.command(m.editCommand);
      Phone.waitFor(() -> g.editingStats);
      holdsExactly(m.saveCharacterCommand, m.discardCommand);
   }

   @Test
   public void aNewNameMakesANewCharacterAndResetsTheTournament() throws Exception {
      g.playerStats[7] = 4;
      g.saveProgress();
      // A tournament record is stored so that hasSave can show the rename dropping it.
      m.saveRecord("RSTU", new byte[] { 1 });
      Phone.openCard();
      assertEquals("Character", g.titleText);
      Phone.command(m.nameCommand);
      Phone.showing(m.nameInput);
      m.nameInput.setString("Zed");
      Phone.command(m.nameOkCommand);
      Phone.waitFor(() -> g.editingStats && m.display.getCurrent() == g);
      assertEquals("Zed", g.playerName);
      // Renaming starts over at level 1 with no free points.
      assertEquals(1, g.playerStats[7]);
      assertEquals(0, g.playerStats[8]);
      // a new character may take its stats below the old ones
      g.subMenuIndex = 0;
      // From entry 0, two presses of 8 (KEY_NUM8) move down to stat 2, and 4 lowers it to 9, which
      // hands back one free point.
      Phone.key(56);
      Phone.key(56);
      Phone.key(52);
      assertEquals(9, g.playerStats[2]);
      assertEquals(1, g.playerStats[8]);
      Phone.command(m.saveCharacterCommand);
      Phone.waitFor(() -> !g.editingStats && m.currentCommands == m.characterMenuCommands);
      assertEquals(9, savedStats()[2]);
      assertFalse(g.hasSave());
   }

   @Test
   public void freePointsRaiseStatsThatGoNoLowerThanTheSavedOnes() throws Exception {
      g.playerStats[2] = g.playerStats[3] = g.playerStats[4] = g.playerStats[5] = 10;
      g.playerStats[7] = 3;
      g.saveProgress();
      Phone.openCard();
      Phone.command(m.editCommand);
      Phone.waitFor(() -> g.editingStats);
      // At level 3 the editor is expected to offer 2 free points.
      assertEquals(2, g.playerStats[8]);
      g.subMenuIndex = 0;
      // Two presses of 2 from entry 0 wrap round to entry 4 without opening the name entry.
      Phone.key(50);
      Phone.key(50);
      assertEquals(4, g.subMenuIndex);
      assertFalse(g.nameEntered);
      Phone.key(54);
      Phone.key(54);
      // The third press of 6 finds no free point left, so stat 4 stops at 12.
      Phone.key(54);
      assertEquals(12, g.playerStats[4]);
      assertEquals(0, g.playerStats[8]);
      Phone.key(52);
      Phone.key(52);
      // Lowering stops at the saved value 10: points can be taken back, but a stat cannot drop
      // below what was saved.
      Phone.key(52);
      assertEquals(10, g.playerStats[4]);
      Phone.key(54);
      Phone.key(50);
      // After one point goes to stat 4, the cursor moves to stat 3, which is at its saved 10, so 4
      // leaves it there.
      Phone.key(52);
      assertEquals(10, g.playerStats[3]);
      Phone.command(m.discardCommand);
      Phone.waitFor(() -> !g.editingStats && m.currentCommands == m.characterMenuCommands);
      // Discard restores the values held before editing.
      assertEquals(10, g.playerStats[4]);

      Phone.command(m.editCommand);
      Phone.waitFor(() -> g.editingStats);
      g.subMenuIndex = 5;
      Phone.key(54);
      g.subMenuIndex = 0;
      // Entry 0 is the face: 6 steps it from 2 to 3, and the save keeps both it and the raised
      // stat 5.
      g.playerStats[0] = 2;
      Phone.key(54);
      Phone.command(m.saveCharacterCommand);
      Phone.waitFor(() -> !g.editingStats && m.currentCommands == m.characterMenuCommands);
      int[] saved = savedStats();
      assertEquals(11, saved[5]);
      assertEquals(3, saved[0]);
   }
}
