import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LobbyTest {
  private static String url;
  private static GameMIDlet midlet;
  private static TableCanvas lobby;

  @BeforeClass
  public static void start() throws Exception {
    url = Emu.startServer();
    midlet = Emu.startToMenu(url);
    lobby = midlet.tableCanvas;
  }

  private static int pixel(final Image image, final int x, final int y) throws Exception {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  private static int colourOf(final String name) throws Exception {
    return pixel(Image.createImage("/images/" + name), 2, 2);
  }

  @Test
  public void lobbyShowsEachSeatAndTheNewIdIsKept() throws Exception {
    Peer boy = new Peer(url, 0);
    boy.sit("0002", 0);
    boy.post("0");
    new Peer(url, 1).sit("0003", 2);
    Emu.openLobby(midlet);
    String id = midlet.recordStore.readRecord(1);
    assertTrue(id, Integer.parseInt(id) >= 10000);

    Image frame = Image.createImage(lobby.getWidth(), lobby.getHeight());
    lobby.paint(frame.getGraphics());
    assertEquals("empty", colourOf("pep.png"), pixel(frame, 32, 117));
    assertEquals("boy, ready", colourOf("boy0.png"), pixel(frame, 96, 13));
    assertEquals("ready arrow", colourOf("s.png"), pixel(frame, 96, 25));
    assertEquals("girl", colourOf("girl0.png"), pixel(frame, 55, 96));

    Emu.keys(Emu.SOFT1);
    Emu.choose((List) Emu.current(), "回菜单");
    assertSame(midlet.menuScreen, Emu.current());
    Emu.openLobby(midlet);
    assertEquals("the stored id is sent", id, midlet.recordStore.readRecord(1));
  }

  @Test
  public void cursorMovesOverTheTwelveSeats() throws Exception {
    Emu.openLobby(midlet);
    Set<String> seen = new HashSet<>();
    seen.add(cursor());
    int[] keys = {Emu.LEFT, Emu.RIGHT, Emu.LEFT, Emu.DOWN, TableCanvas.KEY_NUM4,
        TableCanvas.KEY_NUM8, TableCanvas.KEY_NUM6, TableCanvas.KEY_NUM4, Emu.DOWN, Emu.LEFT,
        Emu.UP, TableCanvas.KEY_NUM4, TableCanvas.KEY_NUM2};
    for (int key : keys) {
      Emu.keys(key);
      seen.add(cursor());
    }
    Set<String> seats = new HashSet<>(java.util.List.of("0,0", "2,0", "1,1", "3,1", "0,2", "2,2",
        "0,3", "2,3", "1,4", "3,4", "0,5", "2,5"));
    assertEquals(seats, seen);
  }

  private static String cursor() {
    return Emu.field(TableCanvas.class, "cursorX") + "," + Emu.field(TableCanvas.class, "cursorY");
  }

  @Test
  public void seatMenuRefusesTakenSeatsAndTablesInPlay() throws Exception {
    Emu.openLobby(midlet);
    new Peer(url, 0).sit("0004", 1);
    Peer[] players = {new Peer(url, 0), new Peer(url, 1), new Peer(url, 0)};
    for (int seat = 0; seat < 3; seat++) {
      players[seat].sit("0001", seat);
      players[seat].post("0");
    }
    Emu.keys(Emu.SOFT1);
    Emu.choose((List) Emu.current(), "返回");
    assertSame(lobby, Emu.current());

    moveTo(2, 5);
    sitAndExpect("此座位有人了");
    assertTrue("fetched again", ((String) Emu.field(lobby, "tables")).contains("0001242"));
    moveTo(0, 2);
    sitAndExpect("此桌已经开始了");
  }

  @Test
  public void tooFewCoinsShowsTheWarningOverTheTablesAndTheKeysComeBack() throws Exception {
    Emu.openLobby(midlet);
    // As a player reads the lobby, the message threads of the last try end.
    Thread.sleep(2500);
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(5000);
      GameMIDlet.serverUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
      Emu.keys(Emu.SOFT1);
      Emu.choose((List) Emu.current(), "入座");
      try (Socket seat = server.accept()) {
        GameMIDlet.serverUrl = url;
        Emu.readRequest(seat);
        // The connecting message is painted before the refusal comes.
        Thread.sleep(500);
        Emu.reply(seat, "00050");
      }
    }
    Emu.waitFor(() -> "游戏币:00050太少不能进该级别".equals(Emu.field(lobby, "message")), 5);
    assertEquals(33, ((String) Emu.field(lobby, "tables")).length());
    Emu.waitFor(() -> (Boolean) Emu.field(lobby, "inLobby"), 5);
  }

  private static void moveTo(final int x, final int y) {
    while (!cursor().equals(x + "," + y)) {
      int row = (Integer) Emu.field(TableCanvas.class, "cursorY");
      Emu.keys(!cursor().startsWith(x + ",") ? Emu.LEFT : row < y ? Emu.DOWN : Emu.UP);
    }
  }

  /**
   * Sits at the cursor, sees the refusal, and sees the tables fetched again. On loopback the
   * refusal can come before the thread of the connecting message looks at the status; that thread
   * then fetches the tables at once and the refusal is not painted, so the player tries again.
   * Each try waits, as a player reads the lobby, until the message threads of the last one have
   * ended: the tables they fetch would end the next try before its refusal is painted.
   */
  private static void sitAndExpect(final String refusal) throws InterruptedException {
    for (int tries = 0; tries < 3 && !refusal.equals(Emu.field(lobby, "message")); tries++) {
      Thread.sleep(2500);
      Emu.keys(Emu.SOFT1);
      Emu.choose((List) Emu.current(), "入座");
      Emu.waitFor(() -> (Byte) Emu.field(lobby, "status") != 1
          && !(Boolean) Emu.field(lobby, "busy"), 10);
    }
    assertEquals(refusal, Emu.field(lobby, "message"));
    assertSame(lobby, Emu.current());
  }
}
