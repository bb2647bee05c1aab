/*
 * Drives CardGameCanvas directly instead of through the emulated screens. Each test builds a fresh
 * table for one seat, feeds it server messages as bytes through handleMessage, presses keys
 * through keyPressed, and reads private state through Emu.field. One MIDlet backs every table; it
 * is started once against a local game server. The helpers build a deal message from the fixed
 * hand, classify codes as cards, and play cards by moving the selection and raising each card
 * before OK.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the game table rests on: the combinations, what beats what, and the server's
 * messages.
 */
public class CardGameCanvasTest {
  /**
   * Seventeen codes in strictly falling order, so a deal built from them is already sorted. It
   * holds 53 and 52, which the tests call the jokers, and 47 to 44, which the play test uses as a
   * bomb.
   */
  private static final int[] HAND =
      {53, 52, 47, 46, 45, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 4, 0};
  private static GameMIDlet midlet;

  @BeforeClass
  public static void start() throws Exception {
    midlet = Emu.start(Emu.startServer());
  }

  /** A game table, as seat mySeat sees it. */
  private static CardGameCanvas table(final int mySeat) {
    CardGameCanvas table = new CardGameCanvas(midlet);
    table.mySeat = mySeat;
    return table;
  }

  private static void send(final CardGameCanvas table, final String... messages) {
    for (String msg : messages) {
      // Each message goes in as the platform's default-charset bytes, which is enough because
      // every message sent here is ASCII; the chat tests pass raw bytes instead.
      table.handleMessage(msg.getBytes());
    }
  }

  private static String deal(final int firstBidder) {
    // The message is J, the first bidder's seat digit, then 34 digits, for example J05352... for
    // seat 0. The malformed-message test relies on this layout when it cuts off the J, the seat
    // and the first code with substring(4).
    StringBuilder msg = new StringBuilder("J").append(firstBidder);
    for (int code : HAND) {
      msg.append(Emu.twoDigits(code));
    }
    return msg.toString();
  }

  private static int classify(final int... codes) {
    Card[] cards = new Card[codes.length];
    for (int i = 0; i < codes.length; i++) {
      cards[i] = new Card(codes[i]);
    }
    // classifyPlay takes the array and how many of its cards count, here all of them.
    return table(0).classifyPlay(cards, codes.length);
  }

  @Test
  public void classifyPlayNamesEachCombination() {
    // The expected values are the table's type codes, from 1 for the joker pair to 10 for a plane
    // with wings. A triple with one and a triple with a pair share 6, and codes in one block of
    // four are one rank, so 11 to 8 is a bomb.
    assertEquals("joker pair", 1, classify(53, 52));
    assertEquals("bomb", 2, classify(11, 10, 9, 8));
    assertEquals("single", 3, classify(20));
    assertEquals("pair", 4, classify(7, 6));
    assertEquals("triple", 5, classify(27, 26, 25));
    assertEquals("triple and one", 6, classify(11, 10, 9, 4));
    assertEquals("triple and pair", 6, classify(11, 10, 9, 5, 4));
    assertEquals("straight", 7, classify(28, 24, 20, 16, 12));
    assertEquals("pairs in a row", 8, classify(29, 28, 25, 24, 21, 20));
    assertEquals("triples in a row", 9, classify(27, 26, 25, 23, 22, 21));
    assertEquals("plane and singles", 10, classify(27, 26, 25, 23, 22, 21, 4, 0));
    // The singles 44 and 40 sort above the triples here, so the plane is found wherever it sits in
    // the list.
    assertEquals("plane under its singles", 10, classify(44, 40, 27, 26, 25, 23, 22, 21));
    assertEquals("plane and pairs", 10, classify(27, 26, 25, 23, 22, 21, 5, 4, 1, 0));
  }

  @Test
  public void classifyPlayRejectsWhatIsNoCombination() {
    // An empty play gets type 0, the same as any refused combination.
    assertEquals("nothing", 0, classify());
    assertEquals("two ranks", 0, classify(9, 4));
    assertEquals("three ranks", 0, classify(9, 5, 1));
    // Five ranks ending at code 48 are refused while 28 down to 12 pass, so a straight may not
    // reach that top rank.
    assertEquals("straight up to a 2", 0, classify(48, 44, 40, 36, 32));
    assertEquals("straight with a gap", 0, classify(28, 24, 20, 16, 8));
    // The wings 8 and 4 differ in rank, so they make two singles plus a pair and match neither
    // wing form.
    assertEquals("plane and unpaired pairs", 0, classify(27, 26, 25, 23, 22, 21, 8, 4, 1, 0));
    // 27, 26, 25 is the only triple and 23, 22 only a pair, so there is no second triple to make a
    // plane.
    assertEquals("one triple among singles", 0, classify(44, 27, 26, 25, 23, 22, 8, 0));
    assertEquals("a single, a triple and a pair", 0, classify(37, 35, 33, 32, 31, 28));
    assertEquals("six odd cards", 0, classify(40, 33, 26, 17, 9, 0));
  }

  @Test
  public void beatsComparesRanksTheBigJokerAndTriples() {
    CardGameCanvas table = table(0);
    // beats takes the new cards, the cards on the table, their type and their count. Codes 39 and
    // 37 share a block of four and so a rank, and an equal rank does not beat.
    assertTrue("higher single", table.beats(new int[] {40}, new int[] {37}, 3, 1));
    assertFalse("lower single", table.beats(new int[] {32}, new int[] {37}, 3, 1));
    assertFalse("same rank", table.beats(new int[] {39}, new int[] {37}, 3, 1));
    // 53 and 52 fall in the same block of four, where the same-rank rule would refuse, yet the big
    // joker still beats the small one.
    assertTrue("big joker", table.beats(new int[] {53}, new int[] {52}, 3, 1));
    assertTrue("higher pair", table.beats(new int[] {9, 8}, new int[] {5, 4}, 4, 2));
    // Only the triples are compared: 27 to 25 beats 23 to 21 although its single card 0 is below
    // the other's 40, and the swapped call loses.
    assertTrue("higher triple with its one",
        table.beats(new int[] {27, 26, 25, 0}, new int[] {40, 23, 22, 21}, 6, 4));
    assertFalse("lower triple with its one",
        table.beats(new int[] {40, 23, 22, 21}, new int[] {27, 26, 25, 0}, 6, 4));
  }

  /** Selects the given cards with the keys and plays them with OK. */
  private static void play(final CardGameCanvas table, final int... codes) {
    // RIGHT is pressed until the selected card has the code and UP then raises it, so a code not
    // in the hand never ends the loop. SOFT1 plays every raised card.
    for (int code : codes) {
      Card[] hand = Emu.field(table, "handCards");
      while (hand[(Integer) Emu.field(table, "selectedIndex")].getCode() != code) {
        table.keyPressed(Emu.RIGHT);
      }
      table.keyPressed(Emu.UP);
    }
    table.keyPressed(Emu.SOFT1);
  }

  private static int myCards(final CardGameCanvas table) {
    // Index 1 holds this player's own count; the other two indices are the seats on either side.
    return ((byte[]) Emu.field(table, "handCounts"))[1];
  }

  @Test
  public void aPlayMustBeatTheTableUnlessItIsABombOrTheJokers() {
    CardGameCanvas table = table(1);
    // Seat 0 is landlord with the bottom cards 50, 49 and 48, and it has played 37 as a single
    // (type 3), so this player at seat 1 must answer it.
    send(table, deal(0), "L0504948", "M0337");
    play(table, 32);
    // A refused play takes no card, so all 17 remain.
    assertEquals("lower single", "请按规则出牌,游戏帮助中有说明", table.statusText);
    assertEquals(17, myCards(table));
    // The selection is still on 32, which stays raised after the refusal; DOWN lowers it so that
    // only 40 goes out.
    table.keyPressed(Emu.DOWN);
    play(table, 40);
    assertEquals("higher single", 16, myCards(table));
    // A plain higher single leaves the multiplier at 1.
    assertEquals(1, table.multiplier);

    // Seat 2 plays 43 and seat 0 passes with an M message that has no cards, so the turn comes
    // back to this seat.
    send(table, "M2343", "M00");
    play(table, 47, 46, 45, 44);
    assertEquals("bomb over a single", 12, myCards(table));
    // A bomb over a single doubles the multiplier from 1 to 2.
    assertEquals(2, table.multiplier);

    // Seat 0 answers with the type-2 bomb 51 to 48. The joker pair beats it and doubles the
    // multiplier again, from 2 to 4, leaving 10 cards.
    send(table, "M20", "M0251504948");
    play(table, 53, 52);
    assertEquals("jokers over a bomb", 10, myCards(table));
    assertEquals(4, table.multiplier);
  }

  @Test
  public void handleMessageTakesSeatsResultsTheDealBidsPlaysAndChat() {
    CardGameCanvas table = table(2);
    // Each B message carries a seat digit, then the seated player's id times ten plus a state
    // digit. Seen from seat 2, seat 0's 100013 lands at index 2 and seat 1's 100022 at index 0.
    send(table, "B0100013", "B1100022");
    assertArrayEquals(new int[] {100022, 0, 100013}, table.playerStatus);
    // A B message with no body empties that seat, and the other player's state digit drops from 2
    // to 1.
    send(table, "B0");
    assertEquals("下家离开了!", table.statusText);
    assertArrayEquals("ready goes back to seated", new int[] {100021, 0, 0}, table.playerStatus);

    // A C message carries a flag digit, a four-digit amount and a five-digit coin total that
    // becomes scoreText; flags 0 and 1 give the two different result texts.
    send(table, "C0000601012");
    assertEquals("恭喜!你赢了6", table.statusText);
    assertEquals("01012", table.scoreText);
    send(table, "C1000300997");
    assertEquals("你输了3", table.statusText);

    // After the deal and seat 0's bid of 1 the table is in bidding state 2, and it is not yet this
    // seat's turn.
    send(table, deal(0), "K01");
    assertEquals(2, (byte) Emu.field(table, "gameState"));
    assertEquals("下家拿1分", table.statusText);
    assertFalse((Boolean) Emu.field(table, "myTurn"));
    // Seat 1 bids 2 and the turn passes to seat 2; with 2 already bid, only 3 is left above it for
    // the focus.
    send(table, "K12");
    assertTrue((Boolean) Emu.field(table, "myTurn"));
    assertEquals("the only bid left", 3, (int) Emu.field(table, "bidFocus"));

    // Seat 2, this player, becomes landlord, and the three bottom cards join the hand so that all
    // 20 stay in falling order.
    send(table, "L2504948");
    assertEquals("你当地主", table.statusText);
    Card[] hand = Emu.field(table, "handCards");
    for (int i = 1; i < 20; i++) {
      assertTrue(hand[i].getCode() < hand[i - 1].getCode());
    }

    // Seat 1, which sits at index 0 as seen from seat 2, plays an eight-card type-10 plane with
    // two singles, and its 17 cards drop to 9.
    send(table, "M1102726252322210400");
    assertEquals(10, ((byte[]) Emu.field(table, "playTypes"))[0]);
    assertEquals(8, ((byte[]) Emu.field(table, "playedCounts"))[0]);
    assertEquals(9, ((byte[]) Emu.field(table, "handCounts"))[0]);

    // After TS and two digits the chat body holds two bytes per character, high byte first, and
    // the table puts the sender's place before the text.
    table.handleMessage(new byte[] {'T', 'S', '0', '1', 0x4f, 0x60, 0x59, 0x7d});
    assertEquals("对家: 你好", table.chatText);
  }

  @Test
  public void handleMessageLeavesMalformedMessagesAlone() {
    CardGameCanvas table = table(1);
    // These are all refused and change no seat, state or bid: seat 7 is out of range, the first J
    // lacks its first code, the second J has 54 in that code's place, and K15 and K9 are bad bids.
    send(table, "B7100013", "J0" + deal(0).substring(4), "J0" + "54" + deal(0).substring(4),
        "K15", "K9");
    assertArrayEquals(new int[] {0, 0, 0}, table.playerStatus);
    assertEquals(0, (byte) Emu.field(table, "gameState"));
    // -1 in bidResults marks a seat that has not bid.
    assertEquals(-1, ((int[]) Emu.field(table, "bidResults"))[0]);

    send(table, deal(0));
    // Seat 9, bottom card 99, seat 9 again, an M with nothing after the seat, and letters in place
    // of a card: none of these is taken.
    send(table, "L9504948", "L0504999", "M9312", "M0", "M03xy");
    assertEquals(2, (byte) Emu.field(table, "gameState"));
    // -1 in playedCounts marks a seat with nothing on the table.
    assertEquals(-1, ((byte[]) Emu.field(table, "playedCounts"))[0]);
    // An odd number of chat bytes cannot form whole characters, so no chat text is set.
    table.handleMessage(new byte[] {'T', 'S', '0', '0', 0x4f});
    assertNull("odd chat bytes", table.chatText);
  }

  @Test(timeout = 10000)
  public void theNextGameBidsLikeTheFirst() {
    CardGameCanvas table = table(1);
    // After seat 0 bids 1, SOFT1 sends this seat's focus, which starts one above, at 2.
    send(table, deal(0), "K01");
    table.keyPressed(Emu.SOFT1);
    assertEquals("bid 2", 2, ((int[]) Emu.field(table, "bidResults"))[1]);
    // Seat 2 bids 3 and becomes landlord, and a result closes the first game.
    send(table, "K23", "L2504948", "C1000601012");

    // In the second game seat 0 bids 0, so all four bids from 0 to 3 must be offered again, with
    // nothing kept from the first game's bids.
    send(table, deal(0), "K00");
    assertTrue("the bid comes round", (Boolean) Emu.field(table, "myTurn"));
    Set<Integer> offered = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      table.keyPressed(Emu.DOWN);
      offered.add((Integer) Emu.field(table, "bidFocus"));
    }
    assertEquals(Set.copyOf(List.of(0, 1, 2, 3)), offered);
  }

  @Test
  public void theNextLandlordPlaysTheBottomCardsFreshlyDealt() {
    CardGameCanvas table = table(1);
    // This seat is landlord with 20 cards and plays 50, one of the bottom cards.
    send(table, deal(0), "L1504948");
    play(table, 50);
    assertEquals(19, myCards(table));
    // After a result and a new deal the seat is landlord again. Playing one card must leave 19, so
    // the hand is the fresh 20 and not the old 19 with more cards added.
    send(table, "C0000301003", deal(0), "L1504948");
    play(table, 53);
    assertEquals("a single", 19, myCards(table));
  }
}
