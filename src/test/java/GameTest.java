/*
 * Plays one full game end to end through the emulated phone at table 0001, seat 1, while two Peer
 * objects hold seats 0 and 2 on the same server. JUnit runs the methods in name order, so the
 * request-order test runs first on its own socket. Steps 1 to 7 then build on each other through
 * the static fields: the peers, the table canvas taken by sit(), and the hands dealt to the peers.
 * Keys go through Emu.keys, which waits for the display to handle them, and the peers read their
 * messages with await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One player's game at table 0001, seat 1, with the test playing seats 0 and 2: the steps follow
 * each other as a user plays them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  private static String url;
  private static GameMIDlet midlet;
  private static CardGameCanvas game;
  private static Peer p0;
  private static Peer p2;
  private static String hand0;
  private static String hand2;

  @BeforeClass
  public static void start() throws Exception {
    url = Emu.startServer();
    midlet = Emu.startToMenu(url);
  }

  /**
   * Record 1 holds the player id that the server gave this phone.
   */
  private static int id() {
    return Integer.parseInt(midlet.recordStore.readRecord(1));
  }

  private static <T> T field(final String name) {
    return Emu.field(game, name);
  }

  private static boolean myTurn() {
    return (Boolean) field("myTurn");
  }

  private static Card[] hand() {
    return field("handCards");
  }

  /**
   * In the lobby SOFT1 opens the seat list, and the sit entry leads to the card table once the
   * server seats the player.
   */
  private static void sit() {
    Emu.keys(Emu.SOFT1);
    Emu.choose((List) Emu.current(), "入座");
    Emu.waitFor(() -> Emu.current() instanceof CardGameCanvas, 10);
    game = midlet.cardGameCanvas;
  }

  /**
   * A chat is submitted first and its connection is held open while a poll is submitted. After the
   * chat is answered, the next connection must be the poll, so the request thread sends one
   * request at a time in submission order.
   */
  @Test
  public void aPollSubmittedWhileAChatIsSentGoesOutAfterIt() throws Exception {
    // setSoTimeout makes accept fail after five seconds instead of waiting without end.
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(5000);
      String at = "http://127.0.0.1:" + server.getLocalPort() + "/";
      RequestThread requests = new RequestThread(midlet);
      requests.submit(at + "chat?10000hi", 4);
      try (Socket chat = server.accept()) {
        requests.submit(at + "klord/Accept?10000", 3);
        Emu.readRequest(chat);
        Emu.reply(chat, "A");
      }
      try (Socket poll = server.accept()) {
        assertTrue(Emu.readRequest(poll).startsWith("POST /klord/Accept "));
      }
    }
  }

  @Test
  public void step1SeatOpensTheTableWithThoseSeated() throws Exception {
    p0 = new Peer(url, 0);
    p0.sit("0001", 0);
    Emu.openLobby(midlet);
    // DOWN moves the cursor from the first seat to the one that sit() then takes, seat 1 of table
    // 0001.
    Emu.keys(Emu.DOWN);
    sit();
    assertEquals(1, game.mySeat);
    // The status value is id times ten plus a state digit, here 1 for each of the two seated boys;
    // seat 2 is still empty.
    assertEquals(Integer.parseInt(p0.id) * 10 + 1, game.playerStatus[0]);
    assertEquals(id() * 10 + 1, game.playerStatus[1]);
    assertEquals(0, game.playerStatus[2]);
    assertEquals("01000", game.scoreText);
  }

  @Test
  public void step2OthersArriveLeaveAndGetReadyAndSoDoesThisPlayer() throws Exception {
    // p2 joins as a girl, whose seated digit is 3, and then posts 1, which takes it away from the
    // table again.
    p2 = new Peer(url, 1);
    p2.sit("0001", 2);
    Emu.waitFor(() -> game.playerStatus[2] == Integer.parseInt(p2.id) * 10 + 3, 10);
    p2.post("1");
    Emu.waitFor(() -> "下家离开了!".equals(game.statusText), 10);
    assertEquals(0, game.playerStatus[2]);
    // A fresh p2 takes seat 2 and p0 posts 0, which turns p0's digit to 2.
    p2 = new Peer(url, 1);
    p2.sit("0001", 2);
    p0.post("0");
    Emu.waitFor(() -> game.playerStatus[0] % 10 == 2 && game.playerStatus[2] % 10 == 3, 10);
    // SOFT2 makes this player ready as well, and the server then tells p0 B1 with this player's id
    // and the digit 2.
    Emu.keys(Emu.SOFT2);
    assertEquals("hand icon", 2, game.playerStatus[1] % 10);
    p0.await("B1" + id() + "2");
  }

  @Test
  public void step3DealBiddingAndTheLandlord() throws Exception {
    // With the third player ready the deal starts, and each peer gets J, the first bidder's seat
    // and 17 two-digit codes.
    p2.post("0");
    hand0 = p0.await("J");
    hand2 = p2.await("J");
    Emu.waitFor(() -> "开始抓分当地主".equals(game.statusText), 10);
    Set<Integer> dealt = new HashSet<>();
    // Characters 2 to 35 hold each peer's 17 codes. The phone's 17 must all be new to this set of
    // 34 and must fall in order.
    for (int i = 2; i < 36; i += 2) {
      dealt.add(Integer.parseInt(hand0.substring(i, i + 2)));
      dealt.add(Integer.parseInt(hand2.substring(i, i + 2)));
    }
    for (int i = 0; i < 17; i++) {
      int code = hand()[i].getCode();
      assertTrue("descending", i == 0 || code < hand()[i - 1].getCode());
      assertTrue("dealt once", dealt.add(code));
    }

    // Starting from the first bidder, each peer seated before seat 1 posts 20, until the turn
    // reaches this player.
    int seat = hand0.charAt(1) - '0';
    while (seat != 1) {
      (seat == 0 ? p0 : p2).post("20");
      seat = (seat + 1) % 3;
    }
    Emu.waitFor(GameTest::myTurn, 10);
    Set<Integer> offered = new HashSet<>();
    // UP four times cycles the focus, and bids 1 to 3 must all be among those seen.
    for (int i = 0; i < 4; i++) {
      Emu.keys(Emu.UP);
      offered.add((Integer) field("bidFocus"));
    }
    assertTrue(offered.toString(), offered.containsAll(java.util.List.of(1, 2, 3)));
    // DOWN until the focus is 3, then SOFT1 bids it, which makes seat 1 landlord.
    while ((Integer) field("bidFocus") != 3) {
      Emu.keys(Emu.DOWN);
    }
    Emu.keys(Emu.SOFT1);
    String landlord = p0.await("L");
    assertEquals("L1", landlord.substring(0, 2));
    // State 3 is play. The landlord leads, holding 20 cards in falling order once the bottom cards
    // are merged in.
    Emu.waitFor(() -> (Byte) field("gameState") == 3 && myTurn(), 10);
    assertEquals("你当地主", game.statusText);
    for (int i = 1; i < 20; i++) {
      assertTrue(hand()[i].getCode() < hand()[i - 1].getCode());
    }
  }

  @Test
  public void step4PlayRejectsABadCombinationAndPasses() throws Exception {
    // UP raises the first card, LEFT wraps to the last, UP raises that one too, and SOFT1 plays
    // both. The combination is refused and the turn stays.
    Emu.keys(Emu.UP, Emu.LEFT, Emu.UP, Emu.SOFT1);
    assertEquals("请按规则出牌,游戏帮助中有说明", game.statusText);
    assertTrue(myTurn());
    // DOWN lowers the last card, RIGHT wraps back to the first, and DOWN lowers that one.
    Emu.keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN);
    int lowest = hand()[19].getCode();
    // LEFT reaches the lowest card again, and it goes out alone as a single: M, seat 1, type 3,
    // then its code.
    Emu.keys(Emu.LEFT, Emu.UP, Emu.SOFT1);
    assertFalse(myTurn());
    assertEquals("M13" + Emu.twoDigits(lowest), p2.await("M"));

    // p2 answers with type 3 and its first dealt code, and after p0 posts 4 the turn comes back.
    p2.post("33" + hand2.substring(2, 4));
    p0.post("4");
    Emu.waitFor(GameTest::myTurn, 10);
    // DOWN moves the focus onto the pass button, and SOFT1 there sends M10, a play with no cards.
    Emu.keys(Emu.DOWN);
    assertTrue("不出", (Boolean) field("onPassButton"));
    Emu.keys(Emu.SOFT1);
    assertEquals("M10", p2.await("M1"));
  }

  @Test
  public void step5TheResultShowsWithTheNewCoins() throws Exception {
    // p0 posting 5 ends the game, and the result shows with the new five-digit coin total.
    p0.post("5");
    Emu.waitFor(() -> game.statusText.startsWith("你输了"), 10);
    assertEquals("你输了3", game.statusText);
    assertEquals("00994", game.scoreText);
  }

  @Test
  public void step6MenuChatsReturnsAndLeaves() throws Exception {
    // The second SOFT2 opens the game menu; its private OK command is read from the list and used
    // to choose the chat entry.
    Emu.keys(Emu.SOFT2, Emu.SOFT2);
    List menu = (List) Emu.current();
    Command ok = Emu.field(menu, "okCommand");
    Emu.choose((CardGameCanvas.GameMenu) menu, menu, "聊天", ok);
    TextBox box = (TextBox) Emu.current();
    box.setString("你好 hi");
    // The table, shown again, polls at once: the request thread takes neither before both are in.
    synchronized (midlet.requestThread) {
      ((CardGameCanvas.GameMenu) menu).commandAction(ok, box);
      CardGameCanvas.requestAccept(game);
    }
    Emu.sync();
    assertSame(game, Emu.current());
    // The message starts with TS, then one more character, then this seat's digit 1. The text
    // follows at two bytes per character, high byte first.
    byte[] chat = p0.await("TS").getBytes("ISO-8859-1");
    assertEquals('1', chat[3]);
    StringBuilder text = new StringBuilder();
    for (int i = 4; i < chat.length; i += 2) {
      text.append((char) (((chat[i] & 0xff) << 8) | (chat[i + 1] & 0xff)));
    }
    assertEquals("你好 hi", text.toString());

    Emu.keys(Emu.SOFT2);
    Emu.choose((CardGameCanvas.GameMenu) menu, menu, "返回", ok);
    assertSame(game, Emu.current());
    Emu.keys(Emu.SOFT2);
    Emu.choose((CardGameCanvas.GameMenu) menu, menu, "重选玩家", ok);
    // Choosing to pick another player gives up the seat. p0 passes over queued messages until the
    // bare B1 that empties seat 1 arrives.
    while (!p0.await("B1").equals("B1")) {
      continue;
    }
    Emu.waitFor(() -> Emu.current() == midlet.tableCanvas, 10);
  }

  @Test
  public void step7QuitFromTheTableEndsTheMidlet() throws Exception {
    // The leave post's reply goes nowhere, so the tables come at once.
    Emu.waitFor(() -> Emu.current() == midlet.tableCanvas
        && ((String) Emu.field(midlet.tableCanvas, "tables")).length() == 33, 2);
    // After sitting again, quitting from the game menu must end the MIDlet, so the bridge's
    // current MIDlet changes.
    sit();
    Emu.keys(Emu.SOFT2, Emu.SOFT2);
    List menu = (List) Emu.current();
    Emu.choose((CardGameCanvas.GameMenu) menu, menu, "退出游戏", Emu.field(menu, "okCommand"));
    Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5);
  }
}
