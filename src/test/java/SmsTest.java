/*
 * Sends and receives fighters as SMS payloads: a message the game sends comes back to it in the
 * emulator, is offered on the received form and, once accepted, joins the squad list and can fight
 * in a round. The payload bytes are checked for a plain face and for a photo face, broken messages
 * are dropped, and a fighter whose name is already stored overwrites its RSSMS record in place,
 * also after the next start.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// Fighters sent and received by SMS on the game's port
public class SmsTest {
   static MainMidlet m;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
   }

   static byte[] record(int id) throws Exception {
      // The store must already exist, since it is opened without creating it.
      RecordStore store = RecordStore.openRecordStore("RSSMS", false);
      byte[] record = store.getRecord(id);
      store.closeRecordStore();
      return record;
   }

   @Test
   public void aFighterSentToTheGamesPortArrivesIsAcceptedAndDrawnIntoARound() throws Exception {
      GameScreen g = m.gameScreen;
      int fighters = g.unitStats.length;
      g.playerStats[0] = 0;
      g.playerStats[1] = 0;
      Phone.openCard();
      Phone.command(m.smsCommand);
      Phone.showing(m.smsBox);
      m.smsBox.setString("0815");
      Phone.command(m.sendCommand);
      // The emulator delivers the sent message back to the same game, so the received name is the
      // sender's own.
      Phone.waitFor(() -> m.receivedData != null && g.loaderThread == null && m.display.getCurrent() == g && m.currentScreen == 14);
      assertEquals(g.playerName, m.receivedName);
      Phone.command(m.recordBackCommand);
      Phone.showing(m.receivedForm);
      assertEquals("From: " + g.playerName, ((StringItem) m.receivedForm.get(0)).getText());
      Phone.command(m.acceptCommand);
      Phone.waitFor(() -> m.receivedData == null && g.loaderThread == null && Phone.onMainMenu(m));
      // Accepting adds one fighter to unitStats and puts its name at the end of squadNames.
      assertEquals(fighters + 1, g.unitStats.length);
      assertEquals(g.playerName, g.squadNames[g.squadNames.length - 1]);

      Phone.startRound(1, 1);
      Phone.freeze(g);
      g.squadIndices[1] = g.unitStats.length;
      // Pointing squad slot 1 at the new entry and reloading the level puts the received fighter
      // in as actor 1, with maxHealth equal to the sent playerStats[2].
      g.loadLevel(1);
      Fighter received = g.actors[1];
      assertNotNull(received);
      assertEquals(g.playerStats[2], received.maxHealth);
      Phone.finishRound(g);
   }

   @Test
   public void thePayloadCarriesNameStatsAndAPhotoFaceAsPixels() throws Exception {
      byte[] plain = Phone.payload("Ann", 2, 1, 10, 11, 12, 13);
      // The plain payload starts with a length byte and the name, then the face and the five given
      // stats, then the bytes the test pins after them.
      assertArrayEquals(new byte[] { 3, 'A', 'n', 'n', 2, 1, 10, 11, 12, 13, 2, 0, 0, 0, 0, 0, 0 }, plain);

      GameScreen g = m.gameScreen;
      Image face = Image.createImage(12, 12);
      for (int x = 0; x < 12; x++) {
         for (int y = 0; y < 12; y++) {
            // Columns 0 and 1 are fully transparent and the rest are opaque in one colour.
            com.siemens.mp.lcdui.Image.setPixelColor(face, x, y, x < 2 ? 0 : 0xFFE0A040);
         }
      }
      g.appendImage(face);
      int photo = g.characterImages.length - 1;
      byte[] data = Phone.payload("Bea", photo, 2, 9, 9, 9, 9);
      // A photo face makes the payload longer by its pixel data and puts the face index at byte
      // 10.
      assertEquals(7 + 3 + 133 + 6, data.length);
      assertEquals(photo, data[10]);
      assertEquals(7 << 2, data[11]);
      assertEquals((byte) (7 << 5 | 5 << 2 | 1), data[11 + 2]);

      m.receiveData(data);
      Phone.accept();
      Image received = g.characterImages[g.characterImages.length - 1];
      // After the round trip the colour is kept exactly and the transparent edge stays
      // transparent.
      assertEquals(0xFFE0A040, com.siemens.mp.lcdui.Image.getPixelColor(received, 5, 5));
      assertEquals(0, com.siemens.mp.lcdui.Image.getPixelColor(received, 0, 5) >>> 24);
      assertEquals(g.characterImages.length, g.unitStats[g.unitStats.length - 1][0]);
      assertEquals(3, g.unitStats[g.unitStats.length - 1][1]);
   }

   @Test
   public void shortOrMalformedMessagesAreIgnored() throws Exception {
      m.receiveData(new byte[0]);
      assertNull(m.receivedData);
      // A length byte of 5 followed by only two letters is too short for its name.
      m.receiveData(new byte[] { 5, 'A', 'l' });
      assertNull(m.receivedData);
   }

   @Test
   public void aFighterOfAKnownNameReplacesItsRecordAlsoAfterTheNextStart() throws Exception {
      m.receiveData(Phone.payload("Bob", 0, 0, 5, 5, 5, 5));
      Phone.accept();
      m.receiveData(Phone.payload("Cat", 1, 1, 6, 6, 6, 6));
      Phone.accept();
      RecordStore store = RecordStore.openRecordStore("RSSMS", false);
      int records = store.getNumRecords();
      store.closeRecordStore();
      // With records added in order, Cat's id is the record count and Bob's the one before it.
      int bob = records - 1;

      Phone.nextStart();
      Phone.waitFor(() -> m.gameScreen.initialized && Phone.onMainMenu(m));
      m.receiveData(Phone.payload("Bob", 2, 3, 8, 8, 8, 8));
      // hasMatch is set as soon as a known name arrives, before anything is accepted.
      assertTrue(m.hasMatch);
      assertTrue(Phone.accept().endsWith("It replaces the fighter of that name."));
      // Bob's record now holds the new values in the bytes after its one-byte prefix and three
      // letters, while Cat's next record still starts with 'C' and keeps its 6.
      assertEquals(3, record(bob)[1 + 3]);
      assertEquals(4, record(bob)[2 + 3]);
      assertEquals(8, record(bob)[3 + 3]);
      assertEquals('C', record(bob + 1)[1]);
      assertEquals(6, record(bob + 1)[3 + 3]);
      store = RecordStore.openRecordStore("RSSMS", false);
      // The count is unchanged, so the replacement overwrote Bob's record instead of adding one.
      assertEquals(records, store.getNumRecords());
      store.closeRecordStore();
   }
}
