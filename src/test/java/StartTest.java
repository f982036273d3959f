/*
 * Starts the MIDlet once through Phone and shares it across the tests, which read its public
 * fields and drive its commands. The first test checks what start leaves loaded. The second
 * toggles options, checks that they reach the running GameScreen and the RSOPT record, and reads
 * them back through a fresh GameScreen. The third opens help and about, and returns to the main
 * menu each time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
   static MainMidlet m;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
   }

   @Test
   public void startEndsOnTheMainMenuWithEverythingLoaded() {
      String labels = "";
      for (Command c : m.mainMenuCommands) {
         // Null entries are skipped and each label gets a trailing comma, so the seven commands
         // give the string below, which ends in a comma.
         labels += c == null ? "" : c.getLabel() + ",";
      }
      assertEquals("Single,Tournament,Character,Options,Help,About,Exit,", labels);
      GameScreen g = m.gameScreen;
      assertEquals(20, g.unitStats.length);
      assertEquals("Ace", g.squadNames[1]);
      assertEquals(4, g.characterImages.length);
      assertNotNull(g.weaponImages[3]);
      assertEquals("Player", g.playerName);
      assertEquals(101, g.screenWidth);
      assertEquals(80, g.screenHeight);
      // Flags 0 to 2 start on and flag 3 starts off; the options test restores exactly this.
      assertTrue(g.optionFlags[0] && g.optionFlags[1] && g.optionFlags[2] && !g.optionFlags[3]);
   }

   @Test
   public void optionsAreSavedAppliedAndReadAtTheNextStart() throws Exception {
      Phone.command(m.optionsCommand);
      Phone.showing(m.optionsList);
      m.optionsList.setSelectedIndex(1, false);
      m.optionsList.setSelectedIndex(3, true);
      Phone.command(m.recordBackCommand);
      // Leaving the options list applies them: flag 1 is already off in the running GameScreen,
      // before any restart.
      Phone.waitFor(() -> Phone.onMainMenu(m));
      assertFalse(m.gameScreen.optionFlags[1]);
      assertNotNull(m.openStream("RSOPT"));

      // A new GameScreen on the same MIDlet reads RSOPT as the next start would.
      GameScreen next = new GameScreen(m);
      next.loadOptions();
      assertTrue(next.optionFlags[0]);
      assertFalse(next.optionFlags[1]);
      assertTrue(next.optionFlags[3]);
      // Sets flags 1 and 3 back, then opens and leaves the options list again, so the shared
      // MIDlet and the record hold the start flags once more.
      m.optionsList.setSelectedIndex(1, true);
      m.optionsList.setSelectedIndex(3, false);
      Phone.command(m.optionsCommand);
      Phone.command(m.recordBackCommand);
   }

   @Test
   public void helpAndAboutShowTheirTexts() throws Exception {
      Phone.command(m.helpCommand);
      Phone.waitFor(() -> m.display.getCurrent() instanceof Form);
      Form help = (Form) m.display.getCurrent();
      String text = ((StringItem) help.get(0)).getText();
      assertTrue(text.startsWith("Fight the others in the arena.\n4/6: walk"));
      Phone.command(m.backCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
      Phone.command(m.aboutCommand);
      Phone.showing(m.aboutForm);
      assertTrue(((StringItem) m.aboutForm.get(0)).getText().contains("Northwind Games"));
      Phone.command(m.backCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
   }
}
