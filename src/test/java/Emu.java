import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Runs GameMIDlet in MicroEmulator's Headless host, in this JVM, and presses its keys.
 */
final class Emu {
  static final int SOFT1 = -6;
  static final int SOFT2 = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  private Emu() {}

  /** Starts the game server stand-in on a free loopback port and returns its URL. */
  static String startServer() throws IOException {
    return "http://127.0.0.1:" + GameServer.start(0).getAddress().getPort() + "/";
  }

  /** Starts the MIDlet; a server URL, where given, goes in through the JAD's Server-Url. */
  static GameMIDlet start(final String serverUrl) throws IOException {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    String text = new String(Files.readAllBytes(new File("src/main/jad/GameMIDlet.jad").toPath()));
    if (serverUrl != null) {
      text = text.replaceAll("Server-Url: .*", "Server-Url: " + serverUrl);
    }
    Files.write(jad.toPath(), text.getBytes());
    Headless.main(new String[] {
        "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
    return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the MIDlet and waits for the main menu. */
  static GameMIDlet startToMenu(final String serverUrl) throws IOException {
    GameMIDlet midlet = start(serverUrl);
    waitFor(() -> current() == midlet.menuScreen, 20);
    return midlet;
  }

  /** Opens the lobby from the main menu and waits for the tables. */
  static void openLobby(final GameMIDlet midlet) {
    sync();
    choose(midlet.menuScreen, "开始游戏");
    waitFor(() -> current() == midlet.tableCanvas
        && ((String) field(midlet.tableCanvas, "tables")).length() == 33, 10);
  }

  static Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** Presses keys on the current screen, as the phone's keypad does, and lets them be handled. */
  static void keys(final int... codes) {
    for (int code : codes) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }
    sync();
  }

  /**
   * Waits until the events queued so far on the display are handled, and then those they queued,
   * such as the change of screen that a key or a command makes.
   */
  static void sync() {
    Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    for (int round = 0; round < 2; round++) {
      CountDownLatch done = new CountDownLatch(1);
      display.callSerially(done::countDown);
      try {
        done.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Chooses the entry with the given label in a list that listens to itself, as OK does. */
  static void choose(final List list, final String label) {
    choose((CommandListener) list, list, label, List.SELECT_COMMAND);
  }

  /** Chooses the entry with the given label in a list, and hands the command to its listener. */
  static void choose(final CommandListener listener, final List list, final String label,
      final Command command) {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(label)) {
        list.setSelectedIndex(i, true);
        listener.commandAction(command, list);
        sync();
        return;
      }
    }
    throw new AssertionError("no entry " + label);
  }

  static void waitFor(final BooleanSupplier condition, final int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Reads one HTTP request and returns its head. */
  static String readRequest(final Socket socket) throws IOException {
    InputStream in = socket.getInputStream();
    StringBuilder head = new StringBuilder();
    while (head.indexOf("\r\n\r\n") < 0) {
      head.append((char) in.read());
    }
    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
    return head.toString();
  }

  /** Answers a request as the game server does: the reply's length in one byte, then the reply. */
  static void reply(final Socket socket, final String data) throws IOException {
    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + (data.length() + 1)
        + "\r\n\r\n" + (char) data.length() + data).getBytes("ISO-8859-1"));
  }

  /** A card code as the protocol writes it. */
  static String twoDigits(final int code) {
    return code < 10 ? "0" + code : String.valueOf(code);
  }

  /** Reads a field that the class keeps to itself. */
  @SuppressWarnings("unchecked")
  static <T> T field(final Object owner, final String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return (T) f.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
