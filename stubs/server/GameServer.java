/*
 * Stand-in for the game server, which is not part of this project. It speaks the client's protocol
 * (shared/PROTOCOL.md) over HTTP on loopback and keeps everything in memory: player ids, four
 * tables of three seats, one message queue a player, the deal, the bid and play relay, the result
 * and the chat relay. It plays no hand itself.
 *
 * Start: java -cp target/classes server.GameServer [port]   (port 7777 by default)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {

  private static final int START_COINS = 1000;

  /** A table: three seats (0 top, 1 bottom, 2 side) and the game played at it. */
  private static final class Table {
    final String id;
    final String[] players = new String[3];
    final int[] states = new int[3];
    boolean playing;
    int[] bids;
    int bidsMade;
    int landlord;
    int multiplier;
    int[] kept;

    Table(final String id) {
      this.id = id;
    }
  }

  private final Table[] tables = new Table[4];
  private final Map<String, ArrayDeque<byte[]>> queues = new HashMap<>();
  private final Map<String, Integer> genders = new HashMap<>();
  private final Map<String, Integer> coins = new HashMap<>();
  private int nextId = 10000;

  private GameServer() {
    for (int i = 0; i < tables.length; i++) {
      tables[i] = new Table("000" + (i + 1));
    }
  }

  /** Starts a server on loopback; port 0 takes a free one. */
  public static HttpServer start(final int port) throws IOException {
    final GameServer game = new GameServer();
    HttpServer http = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", exchange -> game.serve(exchange));
    http.start();
    return http;
  }

  public static void main(final String[] args) throws IOException {
    HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
    System.out.println("game server stand-in on " + http.getAddress());
  }

  private void serve(final HttpExchange exchange) throws IOException {
    byte[] reply;
    try (InputStream in = exchange.getRequestBody()) {
      String path = exchange.getRequestURI().getPath().substring(1);
      byte[] body = in.readAllBytes();
      synchronized (this) {
        reply = answer(path, body);
      }
    } catch (RuntimeException | IOException e) {
      reply = null;
    }
    if (reply == null) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(200, reply.length + 1);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply.length);
      out.write(reply);
    }
  }

  private byte[] answer(final String path, final byte[] body) throws IOException {
    if (path.equals("chat")) {
      // one length byte, then two bytes a char, high byte first
      char[] chars = new char[(body.length - 1) / 2];
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (((body[1 + 2 * i] & 0xff) << 8) | (body[2 + 2 * i] & 0xff));
      }
      String data = new String(chars);
      chat(data.substring(0, 5), data.substring(5));
      return ascii("A");
    }
    String data = new DataInputStream(new ByteArrayInputStream(body)).readUTF();
    switch (path) {
      case "gameInit":
        return ascii(gameInit(data.substring(3, 8), data.charAt(8) - '0'));
      case "gameStart":
        return ascii(gameStart(data.substring(0, 5), data.substring(5, 9), data.charAt(9) - '0'));
      case "klord/Accept": {
        ArrayDeque<byte[]> queue = queues.get(data);
        return queue == null || queue.isEmpty() ? ascii("A") : queue.poll();
      }
      case "klord/Post":
        post(data.substring(0, 5), data.charAt(5), data.substring(6));
        return ascii("A");
      default:
        return null;
    }
  }

  private String gameInit(String player, final int gender) {
    if (player.equals("00000")) {
      player = String.valueOf(nextId++);
    }
    genders.put(player, gender);
    coins.putIfAbsent(player, START_COINS);
    queues.putIfAbsent(player, new ArrayDeque<>());
    StringBuilder reply = new StringBuilder(player);
    for (Table table : tables) {
      reply.append(table.id).append(table.states[0]).append(table.states[1])
          .append(table.states[2]);
    }
    return reply.toString();
  }

  private String gameStart(final String player, final String tableId, final int seat) {
    Table table = find(tableId);
    if (table.playing) {
      return "91";
    }
    if (table.players[seat] != null) {
      return "90";
    }
    leave(player);
    table.players[seat] = player;
    table.states[seat] = genders.getOrDefault(player, 0) * 2 + 1;
    StringBuilder reply = new StringBuilder(coinText(player));
    for (int i = 0; i < 3; i++) {
      if (i != seat) {
        reply.append(table.players[i] == null ? "00000" : table.players[i])
            .append(table.states[i]);
      }
    }
    tellOthers(table, seat, "B" + seat + player + table.states[seat]);
    return reply.toString();
  }

  private void post(final String player, final char action, final String data) {
    Table table = tableOf(player);
    if (table == null) {
      return;
    }
    int seat = seatOf(table, player);
    switch (action) {
      case '0':
        if (table.states[seat] % 2 == 1) {
          table.states[seat]++;
        }
        tellOthers(table, seat, "B" + seat + player + table.states[seat]);
        if (ready(table.states[0]) && ready(table.states[1]) && ready(table.states[2])) {
          deal(table);
        }
        break;
      case '1':
        leave(player);
        break;
      case '2':
        bid(table, seat, data.charAt(0) - '0');
        break;
      case '3': {
        // an odd length is a one-digit type, an even one a two-digit type
        String type = data.length() % 2 == 1 ? data.substring(0, 1) : data.substring(0, 2);
        if (type.equals("1") || type.equals("2")) {
          table.multiplier *= 2;
        }
        tellOthers(table, seat, "M" + seat + data);
        break;
      }
      case '4':
        tellOthers(table, seat, "M" + seat + "0");
        break;
      case '5':
        finish(table, seat);
        break;
      default:
        break;
    }
  }

  private void deal(final Table table) {
    List<Integer> deck = new ArrayList<>();
    for (int code = 0; code < 54; code++) {
      deck.add(code);
    }
    Collections.shuffle(deck);
    table.playing = true;
    table.bids = new int[] {-1, -1, -1};
    table.bidsMade = 0;
    table.multiplier = 1;
    table.kept = descending(deck.subList(51, 54));
    int first = (int) (Math.random() * 3);
    for (int seat = 0; seat < 3; seat++) {
      StringBuilder msg = new StringBuilder("J").append(first);
      for (int code : descending(deck.subList(17 * seat, 17 * seat + 17))) {
        msg.append(twoDigits(code));
      }
      send(table.players[seat], msg.toString());
    }
  }

  private void bid(final Table table, final int seat, final int bid) {
    table.bids[seat] = bid;
    table.bidsMade++;
    tellOthers(table, seat, "K" + seat + bid);
    if (bid == 3 || table.bidsMade == 3) {
      table.landlord = seat;
      for (int i = 0; i < 3; i++) {
        if (table.bids[i] > table.bids[table.landlord]) {
          table.landlord = i;
        }
      }
      StringBuilder msg = new StringBuilder("L").append(table.landlord);
      for (int code : table.kept) {
        msg.append(twoDigits(code));
      }
      for (int i = 0; i < 3; i++) {
        send(table.players[i], msg.toString());
      }
    }
  }

  /** The poster's hand is empty: its side wins, and each player's coins move by the score. */
  private void finish(final Table table, final int winner) {
    int score = Math.max(0, table.bids[table.landlord]) * table.multiplier;
    boolean landlordWins = winner == table.landlord;
    for (int seat = 0; seat < 3; seat++) {
      String player = table.players[seat];
      boolean won = (seat == table.landlord) == landlordWins;
      int change = seat == table.landlord ? 2 * score : score;
      coins.put(player, Math.max(0, coins.get(player) + (won ? change : -change)));
      send(player, "C" + (won ? 0 : 1) + String.format("%04d", score) + coinText(player));
    }
    endGame(table);
  }

  private void chat(final String player, final String text) {
    Table table = tableOf(player);
    if (table == null) {
      return;
    }
    int seat = seatOf(table, player);
    ByteArrayOutputStream msg = new ByteArrayOutputStream();
    msg.writeBytes(ascii("TS0" + seat));
    for (int i = 0; i < text.length() && msg.size() < 254; i++) {
      msg.write(text.charAt(i) >> 8);
      msg.write(text.charAt(i));
    }
    tellOthers(table, seat, msg.toByteArray());
  }

  /** Frees the player's seat, if any; the others hear of it and a game there ends. */
  private void leave(final String player) {
    Table table = tableOf(player);
    if (table == null) {
      return;
    }
    int seat = seatOf(table, player);
    table.players[seat] = null;
    table.states[seat] = 0;
    tellOthers(table, seat, "B" + seat);
    endGame(table);
  }

  /** Takes the table back to seated. */
  private static void endGame(final Table table) {
    table.playing = false;
    for (int i = 0; i < 3; i++) {
      if (ready(table.states[i])) {
        table.states[i]--;
      }
    }
  }

  /** Seat states 2 and 4 are ready. */
  private static boolean ready(final int state) {
    return state > 0 && state % 2 == 0;
  }

  private Table find(final String tableId) {
    for (Table table : tables) {
      if (table.id.equals(tableId)) {
        return table;
      }
    }
    throw new IllegalArgumentException("no table " + tableId);
  }

  private Table tableOf(final String player) {
    for (Table table : tables) {
      if (seatOf(table, player) >= 0) {
        return table;
      }
    }
    return null;
  }

  private static int seatOf(final Table table, final String player) {
    for (int i = 0; i < 3; i++) {
      if (player.equals(table.players[i])) {
        return i;
      }
    }
    return -1;
  }

  private void tellOthers(final Table table, final int seat, final String msg) {
    tellOthers(table, seat, ascii(msg));
  }

  private void tellOthers(final Table table, final int seat, final byte[] msg) {
    for (int i = 0; i < 3; i++) {
      if (i != seat) {
        send(table.players[i], msg);
      }
    }
  }

  private void send(final String player, final String msg) {
    send(player, ascii(msg));
  }

  private void send(final String player, final byte[] msg) {
    if (player != null) {
      queues.computeIfAbsent(player, p -> new ArrayDeque<>()).add(msg);
    }
  }

  private String coinText(final String player) {
    return String.format("%05d", coins.getOrDefault(player, START_COINS));
  }

  private static int[] descending(final List<Integer> codes) {
    List<Integer> sorted = new ArrayList<>(codes);
    sorted.sort(Collections.reverseOrder());
    return sorted.stream().mapToInt(Integer::intValue).toArray();
  }

  private static String twoDigits(final int code) {
    return code < 10 ? "0" + code : String.valueOf(code);
  }

  private static byte[] ascii(final String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }
}
