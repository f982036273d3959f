/*
 * Plays tournaments on one MIDlet and GameScreen shared by all tests, through commands and keys
 * and by writing GameScreen's ranking fields directly. The first test plays whole rounds, leaves
 * to the menu, and checks that the saved ranking, scores and mode are read back, also with a
 * fighter received by SMS. The other tests set the ranking by hand through ranking() and call
 * updateRanking or pickRandomSquad once, checking points, order, drops and the end of the
 * tournament.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// Tournament: rounds from the ranking, the table, saving, and the rules of ranking, dropping out and the final
public class TournamentTest {
   static MainMidlet m;
   static GameScreen g;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
      g = m.gameScreen;
   }

   /**
    * Continues the saved tournament, plays one round to its end, and returns when rankCounter has
    * reached the given value and the menu offers continue again. Each call checks that the player
    * is slot 0 of the squad with character 0, and that a save exists after the round.
    */
   void playRound(int rankCounter) throws Exception {
      Phone.command(m.continueSavedCommand);
      // The round counts as started once it runs, has a start time and its fourth actor exists.
      Phone.waitFor(() -> g.levelRunning && g.levelStartTime != 0 && g.actors[3] != null);
      assertEquals(0, g.squadIndices[0]);
      assertEquals(0, g.pickedSquad[0]);
      Phone.finishLiveRound(g);
      Phone.waitFor(() -> g.menuMode && g.rankCounter == rankCounter);
      Phone.waitFor(() -> Phone.commands(g).contains(m.continueSavedCommand));
      assertTrue(Phone.commands(g).contains(m.clearCommand));
      assertTrue(m.gameScreen.hasSave());
   }

   @Test
   public void aTournamentPlaysRoundsFromItsRankingAndIsReadBackAtTheNextStart() throws Exception {
      // a single round paused, continued and ended first leaves nothing that skips the tournament's ranking
      Phone.startRound(1, 1);
      Phone.waitFor(() -> g.frameCounter > 10);
      Phone.key(-12);
      Phone.command(m.continueCommand);
      Phone.waitFor(() -> g.frameCounter > 10);
      Phone.key(-12);
      Phone.command(m.endCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      Phone.command(m.tournamentCommand);
      // Entry 1 of modeList starts a new tournament: all 21 characters are ranked and the round
      // counter is 1.
      Phone.select(m.modeList, 1);
      Phone.waitFor(() -> g.menuMode && g.rankOrder != null);
      assertEquals(21, g.rankOrder.length);
      assertEquals(1, g.rankCounter);
      playRound(2);
      // After the first round nobody is dropped, and the player, character 0, leads.
      assertEquals(0, g.rankOrder[0]);
      assertEquals(21, g.rankOrder.length);
      // Holding key 56 scrolls the ranking table until its top row is 1; the key is released
      // before the next round.
      g.keyPressed(56);
      Phone.waitFor(() -> g.listTopIndex == 1);
      g.keyReleased(56);
      playRound(3);
      // Unlike the first round, the second cuts the ranking from 21 to 18 entries.
      assertEquals(18, g.rankOrder.length);
      int[] order = g.rankOrder.clone();
      int[] scores = g.rankScores.clone();

      // Leaving to the main menu keeps the save: choice 0 then reads back the same order, the same
      // scores and gameMode 1.
      Phone.command(m.clearCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      Phone.command(m.tournamentCommand);
      Phone.showing(m.choiceList);
      Phone.select(m.choiceList, 0);
      Phone.waitFor(() -> g.menuMode && g.rankCounter == 3);
      assertArrayEquals(order, g.rankOrder);
      assertArrayEquals(scores, g.rankScores);
      assertEquals(1, g.gameMode);
      Phone.command(m.clearCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));

      // a fighter received by SMS keeps its name in the ranking that is read back
      m.receiveData(Phone.payload("Zed", 0));
      Phone.accept();
      Phone.command(m.tournamentCommand);
      // Choice 1 starts over instead of reading back; with the received fighter, the new ranking
      // holds 22 characters.
      Phone.select(m.choiceList, 1);
      Phone.select(m.modeList, 1);
      Phone.waitFor(() -> g.menuMode && g.rankCounter == 1 && g.rankOrder.length == 22);
      Phone.command(m.clearCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      Phone.command(m.tournamentCommand);
      Phone.select(m.choiceList, 0);
      Phone.waitFor(() -> g.menuMode);
      // After reading back, the received name sits at index 21, beside built-in names such as Ace.
      assertEquals("Zed", g.rankNames[21]);
      assertEquals("Ace", g.rankNames[1]);
      Phone.command(m.clearCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
   }

   // Sets up a ranking of the given characters after a round that the squad finished in the given order
   void ranking(int rankCounter, int[] order, int[] scores, int[] squad, int[] finish) throws Exception {
      // updateRanking needs a finished round; one is played once and frozen, and later calls reuse
      // its actors.
      if (g.actors == null) {
         Phone.startRound(1, 1);
         Phone.freeze(g);
         Phone.finishRound(g);
      }
      g.rankCounter = rankCounter;
      g.rankOrder = order;
      g.rankScores = scores;
      g.pickedSquad = squad;
      g.finishOrder = finish;
      // Resets the end flag and the player's place, which an earlier test may have left on the
      // shared GameScreen.
      g.tournamentOver = false;
      g.placeIndex = 0;
   }

   @Test
   public void theRankingAddsPointsByPlaceOrdersByPointsAndDropsTheWorstTwo() throws Exception {
      int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
      int[] scores = { 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 0 };
      // finishOrder lists squad slots by place: slot 1 (character 9) first, then slot 2 (8), slot
      // 0 (0) and slot 3 (5).
      ranking(3, order, scores, new int[] { 0, 9, 8, 5 }, new int[] { 1, 2, 0, 3 });
      g.updateRanking(g.finishOrder);
      // round 3 is worth 5, 4, 3, 2 points for the places
      assertEquals(16, g.rankScores[9]);
      assertEquals(16, g.rankScores[8]);
      assertEquals(23, g.rankScores[0]);
      assertEquals(17, g.rankScores[5]);
      assertEquals(4, g.rankCounter);
      // Of ten ranked characters, the two lowest are dropped: 6 with 14 points and 7 with 13. The
      // remaining 8 stay sorted by points, and the 11th score is unused.
      assertEquals(8, g.rankOrder.length);
      for (int i = 1; i < g.rankOrder.length; i++) {
         assertTrue(g.rankScores[g.rankOrder[i - 1]] >= g.rankScores[g.rankOrder[i]]);
         assertTrue(g.rankOrder[i] != 6 && g.rankOrder[i] != 7);
      }
      assertFalse(g.tournamentOver);
   }

   @Test
   public void thePlayerAmongTheWorstDropsOut() throws Exception {
      int[] order = { 1, 2, 3, 4, 5, 6, 0 };
      // The player, character 0 with 0 points, finishes last against rivals holding 25 to 30, so
      // it lands among the worst two. The tournament ends with all 7 still ranked and placeIndex
      // left at 0.
      ranking(5, order, new int[] { 0, 30, 29, 28, 27, 26, 25 }, new int[] { 0, 1, 2, 3 }, new int[] { 3, 2, 1, 0 });
      g.updateRanking(g.finishOrder);
      assertTrue(g.tournamentOver);
      assertEquals(7, g.rankOrder.length);
      assertEquals(0, g.placeIndex);
   }

   @Test
   public void theFinalGivesThePlayerItsPlace() throws Exception {
      // Round 8 is the final of the last four: the race order is character 7, then the player,
      // then 3, then 9, and the player ends with placeIndex 2.
      ranking(8, new int[] { 3, 0, 7, 9 }, new int[] { 30, 0, 0, 40, 0, 0, 0, 20, 0, 10 }, new int[] { 0, 3, 7, 9 },
            new int[] { 2, 0, 1, 3 });
      g.updateRanking(g.finishOrder);
      assertTrue(g.tournamentOver);
      assertEquals(2, g.placeIndex);
   }

   @Test
   public void theSquadAndTheBackgroundRoundsComeFromTheRanking() throws Exception {
      int[] order = { 0, 4, 6, 9, 11, 13, 15, 17, 19 };
      int[] scores = new int[21];
      // With no squad and no finish order, pickRandomSquad has to draw both the squad and the
      // other characters' round points from the 9 ranked characters.
      ranking(4, order, scores, null, null);
      g.squadPicked = false;
      // pickRandomSquad runs on the test thread with gameThread pointing at it, and gameThread is
      // cleared right after.
      g.gameThread = Thread.currentThread();
      g.pickRandomSquad();
      g.gameThread = null;
      assertEquals(0, g.pickedSquad[0]);
      int total = 0;
      for (int id = 0; id < scores.length; id++) {
         final int character = id;
         total += g.rankScores[id];
         // Points go only to characters still in the ranking; total > 0 below shows that some were
         // given.
         assertTrue(g.rankScores[id] == 0 || Arrays.stream(order).anyMatch(o -> o == character));
      }
      for (int p : g.pickedSquad) {
         assertTrue(Arrays.stream(order).anyMatch(o -> o == p));
      }
      assertTrue(total > 0);
   }
}
