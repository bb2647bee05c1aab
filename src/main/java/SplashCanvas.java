import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that implements splash screen.
 */
public final class SplashCanvas extends FullCanvas {
  /**
   * Top image.
   */
  public Image topImage;

  /**
   * Bottom image.
   */
  public Image bottomImage;

  /**
   * The display.
   */
  public Display display;

  /**
   * Offset from screen's center.
   */
  public volatile int offset;

  /**
   * Scrolling timer.
   */
  public Timer timer;

  /**
   * Screen to pass control to.
   */
  public Displayable nextScreen;

  /**
   * Constructor.
   * @param display the gloabl display
   * @param nextScreen screen to pass control to
   * @throws IOException if resources not found.
   */
  public SplashCanvas(final Display display,
      final Displayable nextScreen) throws IOException {
    super();

    this.display = display;
    this.nextScreen = nextScreen;

    // The splash shows itself as soon as it is built, so display must already be set.
    this.display.setCurrent(this);
  }

  /**
   * Handles the painting.
   * @param graphics graphics
   */
  public final void paint(final Graphics graphics) {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    // Before the first tick, offset is 0 and only the logo is shown. It is reloaded on each paint.
    if (offset == 0) {
      try {
        graphics.drawImage(Image.createImage("/images/whbw.png"),
            19, 30, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) { }
      return;
    }
    if (topImage == null) {
      try {
        topImage = Image.createImage("/images/gamet.png");
        bottomImage = Image.createImage("/images/gameb.png");
      } catch (IOException e) { }
    }
    // The top image slides down and the bottom one up, meeting at mid-height. With height 200 and
    // offset 100, they are drawn at y = 0 and y = 100.
    graphics.drawImage(topImage, 0, offset - getHeight() / 2,
        Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(bottomImage, 0,
        getHeight() - offset, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Starts the scrolling.
   */
  public final void startScroll() {
    // scrolling task: slows down as the images meet, then shows the next screen
    TimerTask scrollTask = new TimerTask() {
      public void run() {
        // The step is 3 px per tick up to a quarter of the height, 2 px up to a third, then 1 px.
        if (offset < getHeight() / 4) {
          offset += 3;
        } else if (offset < getHeight() / 3) {
          offset += 2;
        } else {
          offset += 1;
        }
        // Once the images have met, the timer stops. The 1.4 s sleep on the timer thread holds the
        // last frame before the menu.
        if (offset > getHeight() / 2) {
          timer.cancel();
          try {
            Thread.sleep(1400);
          } catch (Exception e) { }
          display.setCurrent(nextScreen);
        } else {
          repaint();
          serviceRepaints();
        }
      }
    };
    timer = new Timer();
    // Resetting offset restarts the splash from the logo.
    offset = 0;
    // The first tick comes after 2 s, then one every 50 ms.
    timer.schedule(scrollTask, 2000, 50);
  }
}
