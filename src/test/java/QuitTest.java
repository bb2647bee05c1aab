/*
 * Drives the game to its menu, chooses the quit entry, then waits until the emulator reports a
 * current MIDlet other than this one.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

  @Test
  public void quitEndsTheMidlet() throws Exception {
    GameMIDlet midlet = Emu.startToMenu(null);
    Emu.choose(midlet.menuScreen, "退出游戏");
    Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
