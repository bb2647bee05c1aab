import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Another player at the table, played by the test over the game server's protocol.
 */
final class Peer {
  private final String server;
  final String id;

  /** Joins the server as a new player of the given gender (0 boy, 1 girl). */
  Peer(final String server, final int gender) throws IOException {
    this.server = server;
    this.id = request("gameInit", "101" + "00000" + gender + "0" + "30").substring(0, 5);
  }

  String sit(final String table, final int seat) throws IOException {
    return request("gameStart", id + table + seat + "30");
  }

  void post(final String action) throws IOException {
    request("klord/Post", id + action);
  }

  /** The next queued message, or "A". */
  String accept() throws IOException {
    return request("klord/Accept", id);
  }

  /** Waits for the next message that starts with the given text, passing over the others. */
  String await(final String start) throws IOException, InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      String msg = accept();
      if (msg.startsWith(start)) {
        return msg;
      }
      if (msg.equals("A")) {
        Thread.sleep(50);
      }
    }
    throw new AssertionError(id + " got no " + start);
  }

  private String request(final String path, final String data) throws IOException {
    HttpURLConnection http = (HttpURLConnection) new URL(server + path).openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    new DataOutputStream(body).writeUTF(data);
    http.getOutputStream().write(body.toByteArray());
    try (InputStream in = http.getInputStream()) {
      int n = in.read();
      return new String(in.readNBytes(n), "ISO-8859-1");
    }
  }
}
