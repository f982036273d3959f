/*
 * Turns a camera picture into a character face: a temporary memory card holds the folder
 * pictures/camera, the game lists its files, previews the chosen one cut out of its background,
 * and stores it so that the next start loads it again as face 4. A second test covers an empty
 * folder and then no card at all, and a third feeds trimImage a picture with known shades. The
 * first test replaces the shared game screen with the one the next start builds, so later tests
 * keep using the screen that runs.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

// Photo faces: pictures from the phone's camera folder, cut out of their background and stored as faces
public class PhotoTest {
   static MainMidlet m;
   static GameScreen g;

   @BeforeClass
   public static void start() throws Exception {
      m = Phone.start();
      g = m.gameScreen;
   }

   static File card(boolean withPicture) throws Exception {
      File card = Files.createTempDirectory("card").toFile();
      File camera = new File(card, "pictures/camera");
      camera.mkdirs();
      // The picture is white with a 20 by 30 brown block at 20,15, so the cut-out should keep only
      // the block.
      if (withPicture) {
         BufferedImage picture = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
         Graphics graphics = picture.getGraphics();
         graphics.setColor(Color.WHITE);
         graphics.fillRect(0, 0, 60, 60);
         graphics.setColor(new Color(90, 40, 20));
         graphics.fillRect(20, 15, 20, 30);
         ImageIO.write(picture, "png", new File(camera, "me.png"));
      }
      // The game finds the card through this system property; clearing it later means no card at
      // all.
      System.setProperty("siemens.card", card.getPath());
      return card;
   }


   static int alpha(Image image, int x, int y) {
      // Shifting the ARGB pixel right by 24 keeps only its alpha, 0 when transparent and 255 when
      // opaque.
      return com.siemens.mp.lcdui.Image.getPixelColor(image, x, y) >>> 24;
   }

   @Test
   public void aPictureBecomesAFaceThatTheEditorOffersAlsoAfterTheNextStart() throws Exception {
      card(true);
      Phone.openCard();
      Phone.command(m.photoCommand);
      Phone.waitFor(() -> m.display.getCurrent() == m.fileList);
      assertEquals("me.png", m.fileList.getString(0));
      Phone.select(m.fileList, 0);
      Phone.waitFor(() -> g.photoPreview && Phone.commands(g).contains(m.usePictureCommand));
      // The preview is 20 pixels wide; pixel 0,10 is cut away while 10,10 is kept.
      assertEquals(20, m.previewImage.getWidth());
      assertEquals(0, alpha(m.previewImage, 0, 10));
      assertEquals(255, alpha(m.previewImage, 10, 10));

      Phone.command(m.usePictureCommand);
      Phone.waitFor(() -> m.currentScreen == 25);
      // Using the picture appends a fifth face, keeps one entry in images and writes 1 as the
      // first byte of the RSPHO record.
      assertEquals(5, g.characterImages.length);
      assertEquals(1, m.images.length);
      assertEquals(1, m.openStream("RSPHO").readByte());
      Image face = g.characterImages[4];
      assertEquals(0, alpha(face, 0, 6));
      assertEquals(255, alpha(face, 6, 6));

      Phone.command(m.nameOkCommand);
      Phone.waitFor(() -> g.editingStats);
      g.subMenuIndex = 0;
      // From face 3, key 6 steps to face 4, the new photo, which the save then stores.
      g.playerStats[0] = 3;
      Phone.key(54);
      assertEquals(4, g.playerStats[0]);
      Phone.command(m.saveCharacterCommand);
      Phone.waitFor(() -> m.currentCommands == m.characterMenuCommands);
      Phone.command(m.recordBackCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));

      // nextStart drops the game screen, so startApp builds a new one that has to load the photo
      // from storage.
      Phone.nextStart();
      Phone.waitFor(() -> m.gameScreen != g && Phone.onMainMenu(m));
      GameScreen next = m.gameScreen;
      assertEquals(5, next.characterImages.length);
      assertEquals(1, m.counter);
      assertEquals(4, next.playerStats[0]);
      // The reloaded face must match the stored one pixel for pixel over its 12 by 12 area.
      for (int x = 0; x < 12; x++) {
         for (int y = 0; y < 12; y++) {
            assertEquals(com.siemens.mp.lcdui.Image.getPixelColor(face, x, y), com.siemens.mp.lcdui.Image.getPixelColor(next.characterImages[4], x, y));
         }
      }
      // Later tests in this class work on the screen that now runs.
      g = next;
   }

   @Test
   public void anEmptyCameraFolderShowsTheNoticeAndNoCardGoesBack() throws Exception {
      card(false);
      Phone.openCard();
      Phone.command(m.photoCommand);
      Phone.waitFor(() -> m.display.getCurrent() == m.noticeForm);
      assertEquals("No pictures found.", ((StringItem) m.noticeForm.get(0)).getText());
      // Discard on the notice returns to the card and its menu.
      Phone.command(m.discardCommand);
      Phone.waitFor(() -> m.currentCommands == m.characterMenuCommands && m.display.getCurrent() == g);

      System.clearProperty("siemens.card");
      Phone.command(m.photoCommand);
      // Without a card the photo command stays on card screen 14 with its menu, showing no list or
      // notice.
      Phone.waitFor(() -> m.currentScreen == 14 && m.currentCommands == m.characterMenuCommands && m.display.getCurrent() == g);
      Phone.command(m.recordBackCommand);
      Phone.waitFor(() -> Phone.onMainMenu(m));
   }

   @Test
   public void theCutOutTakesTheBrighterBackgroundWithinItsTolerance() throws Exception {
      Image image = Image.createImage(12, 12);
      for (int x = 0; x < 12; x++) {
         for (int y = 0; y < 12; y++) {
            // Columns 0 to 3 and 8 to 11 are bright, from 240 down to 229 as x grows, and columns
            // 4 to 7 are dark at 60.
            int shade = x < 4 || x > 7 ? 240 - x : 60;
            com.siemens.mp.lcdui.Image.setPixelColor(image, x, y, 0xFF000000 | shade << 16 | shade << 8 | shade);
         }
      }
      // photoSize is set to this image's size, 12, before trimming.
      m.photoSize = 12;
      g.trimImage(image);
      // Every bright column is cleared although its shade drifts by up to 11, while both edges of
      // the dark band, columns 4 and 7, stay opaque.
      assertEquals(0, alpha(image, 0, 5));
      assertEquals(0, alpha(image, 2, 5));
      assertEquals(255, alpha(image, 4, 5));
      assertEquals(255, alpha(image, 7, 5));
      assertEquals(0, alpha(image, 8, 5));
   }
}
