import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Defines the game midlet.
 */
public class GameMIDlet extends MIDlet {
  /**
   * Version code.
   */
  public static String versionCode = "30";
  /**
   * Game code.
   */
  public static String gameCode = "101";

  /**
   * Server url.
   */
  public static String serverUrl = "http://203.0.113.1:7777/";

  /**
   * Whether initialization failed.
   */
  public boolean error;

  /**
   * Application display.
   */
  public Display display;

  /**
   * Manages application preferences.
   */
  public RecordStorage recordStore;

  /**
   * Handles requests to server.
   */
  public RequestThread requestThread;

  /**
   * Splash canvas.
   */
  public SplashCanvas splash;

  /**
   * Displays the menu.
   */
  public MenuScreen menuScreen;

  /**
   * The tables lobby.
   */
  public TableCanvas tableCanvas;

  /**
   * The game table.
   */
  public CardGameCanvas cardGameCanvas;

  /**
   * Constructor.
   */
  public GameMIDlet() {}

  /**
   * Initializes the midlet.
   */
  private final void initialize() {
    error = false;
    // A Server-Url attribute in the JAD points the game at another server.
    String url = getAppProperty("Server-Url");
    if (url != null) {
      serverUrl = url;
    }
    try {
      System.gc();
      recordStore = new RecordStorage("wapxfkolrd");
      requestThread = new RequestThread(this);
      menuScreen = new MenuScreen(this);
      // The splash is built after the menu because it takes the menu as the screen to show when
      // scrolling ends.
      splash = new SplashCanvas(display, menuScreen);
      
      // backlight fully on
      DeviceControl.setLights(0, 100);
    } catch (Exception e) {
      // Any failure while building the screens or the store leaves error set, and startApp then
      // skips the splash scroll.
      error = true;
    }
  }
  
  /**
   * Shows the menu.
   */
  public final void showMenu() {
    display.setCurrent(menuScreen);
  }

  /**
   * Shows a given screen.
   */
  public final void showScreen(final Displayable screen) {
    display.setCurrent(screen);
  }

  /**
   * Quits the game.
   */
  public final void quit() {
    notifyDestroyed();
  }

  /**
   * Does nothing.
   */
  public final void destroyApp(final boolean unconditional) {}

  /**
   * Does nothing.
   */
  public final void pauseApp() {}

  /**
   * Starts the application.
   */
  public final void startApp() {
    // A resume after a pause keeps the screens, the store and the running game as they are.
    if (display != null) {
      return;
    }
    // The display must be fetched before initialize(), because the splash constructor makes itself
    // current on it.
    display = Display.getDisplay(this);
    initialize();
    // The splash only exists if initialize() got that far, so its scroll runs only when no error
    // was recorded.
    if (!error) {
      splash.startScroll();
    }
  }
}
