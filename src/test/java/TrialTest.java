import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {

   @Test
   public void aStartPastTheTrialShowsTheMessageAndDismissEndsTheProgram() throws Exception {
      MainMidlet m = Phone.start();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(System.currentTimeMillis() - 31L * 86400000L);
      out.writeLong(0L);
      m.saveRecord("TS", bytes.toByteArray());
      m.pauseApp();
      m.startApp();
      Thread.sleep(1500);
      Phone.waitFor(() -> m.display.getCurrent() instanceof Form);
      Form form = (Form) m.display.getCurrent();
      assertEquals("The trial period is over. Please buy the full version.", ((StringItem) form.get(0)).getText());
      assertFalse(m.gameScreen.initialized);
      assertEquals("Dismiss", m.dismissCommand.getLabel());
      Phone.command(m.dismissCommand);
      assertNotSame(m, MIDletBridge.getCurrentMIDlet());
   }
}
