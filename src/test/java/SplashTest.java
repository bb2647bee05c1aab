/*
 * Walks through startup: the splash canvas paints the logo first, then its two images slide until
 * their offset passes half the canvas height, then the menu lists its six entries in order, and a
 * pause followed by a resume leaves that same menu current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SplashTest {

  @Test
  public void splashShowsTheLogoThenSlidesThenTheMenu() throws Exception {
    GameMIDlet midlet = Emu.start(null);
    SplashCanvas splash = midlet.splash;
    Emu.waitFor(() -> Emu.current() == splash, 5);
    Image frame = Image.createImage(splash.getWidth(), splash.getHeight());
    // Painting into an offscreen image of the canvas's size lets the test read single pixels back.
    splash.paint(frame.getGraphics());
    int[] pixel = new int[1];
    // The mask drops the alpha byte, so only the RGB value is compared with white.
    frame.getRGB(pixel, 0, 1, 20, 31, 1, 1);
    assertEquals("the logo alone comes first", 0xffffff, pixel[0] & 0xffffff);

    Emu.waitFor(() -> splash.offset > 0 && splash.bottomImage != null, 5);
    assertNotNull("the two images slide in", splash.topImage);
    Emu.waitFor(() -> Emu.current() == midlet.menuScreen, 20);
    assertTrue("the images have met", splash.offset > splash.getHeight() / 2);
    String[] entries = {"开始游戏", "游戏级别", "选择性别", "游戏规则", "游戏版本", "退出游戏"};
    assertEquals(entries.length, midlet.menuScreen.size());
    for (int i = 0; i < entries.length; i++) {
      assertEquals(entries[i], midlet.menuScreen.getString(i));
    }

    MenuScreen menu = midlet.menuScreen;
    midlet.pauseApp();
    midlet.startApp();
    Emu.sync();
    assertSame("a resume keeps the screen", menu, Emu.current());
  }
}
