/*
 * Choosing Exit ends the MIDlet, so it is no longer current, and leaves the setting "cfg" stored
 * as "111".
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void exitEndsTheProgram() throws Exception {
      MainMidlet m = Phone.start();
      Phone.command(m.exitCommand);
      assertNotSame(m, MIDletBridge.getCurrentMIDlet());
      assertEquals("111", m.getSetting("cfg"));
   }
}
