/*
 * Writes the TS trial record by hand and checks both sides of the trial limit. A start inside the
 * limit passes checkTrialPeriod. The next start after a longer total shows the trial-over form,
 * leaves the GameScreen uninitialized, and lets Dismiss end the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
   /**
    * One day in milliseconds, the unit of both values in the trial record.
    */
   static final long DAY = 86400000L;

   // The trial record: the last start and the days played since the first one
   static void storeTrial(MainMidlet m, long lastStart, long total) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Written as two big-endian longs: the last start time in milliseconds, then the time
      // played.
      out.writeLong(lastStart);
      out.writeLong(total);
      m.saveRecord("TS", bytes.toByteArray());
   }

   @Test
   public void aStartWithinTheTrialGoesOnAndOnePastItsTotalShowsTheMessageAndDismissEndsTheProgram() throws Exception {
      MainMidlet m = Phone.start();
      long now = System.currentTimeMillis();
      // A total of 20 days plus 2 since the last start makes 22, within the trial.
      storeTrial(m, now - 2 * DAY, 20 * DAY);
      assertTrue(m.checkTrialPeriod());
      // the last start was only two days ago, but the trial began 31 days ago
      storeTrial(m, now - 2 * DAY, 29 * DAY);
      Phone.nextStart();
      Thread.sleep(1500);
      Phone.waitFor(() -> m.display.getCurrent() instanceof Form);
      Form form = (Form) m.display.getCurrent();
      assertEquals("The trial period is over. Please buy the full version.", ((StringItem) form.get(0)).getText());
      assertFalse(m.gameScreen.initialized);
      assertEquals("Dismiss", m.dismissCommand.getLabel());
      Phone.command(m.dismissCommand);
      // After Dismiss, MIDletBridge no longer reports this MIDlet as current, so it has been
      // ended.
      assertNotSame(m, MIDletBridge.getCurrentMIDlet());
   }
}
