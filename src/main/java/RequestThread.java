import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread that does blocking network requests and hands
 * the replies to the midlet's screens.
 */
final class RequestThread implements Runnable {

  /**
   * Request this thread handles, behind the digit of its type.
   */
  private String currentRequest = "";
  /**
   * Request type.
   * 1 => reply goes to handleTables
   * 2 => reply goes to handleReply
   * 3 => reply goes to handleMessage
   * 4 => data is sent as two-byte chars
   * 3 replaces the current request instead of queueing it.
   */
  private int mode = 0;

  /**
   * Whether currentRequest holds a poll that is not sent yet.
   */
  private boolean pending = false;

  /**
   * Midlet.
   */
  private GameMIDlet midlet = null;

  /**
   * Stores pending requests.
   */
  private Vector queue = null;

  /**
   * Constructor.
   * @param midlet midlet
   */
  public RequestThread(final GameMIDlet midlet) {
    super();

    this.midlet = midlet;

    queue = new Vector(5, 1);

    Thread thread = new Thread(this);
    thread.start();
  }

  /**
   * Sends a new request to the thread.
   * @param request new request
   * @param mode the request type
   */
  public final synchronized void submit(
      final String request,
      final int mode) {

    // Each request carries its mode as its first char. A poll (mode 3) overwrites currentRequest
    // instead of queueing it.
    if (mode != 3) {
      queue.addElement(mode + request);
    } else {
      currentRequest = mode + request;
      pending = true;
    }
    synchronized (this) {
      notify();
    }
  }

  /**
   * Thread's driver method.
   */
  public final void run() {
    HttpConnection connection = null;
    boolean sleep = false;
    InputStream in = null;
    DataOutputStream dos = null;
    while (true) {
      try {
        if (sleep) {
          Thread.sleep(3000);
          sleep = false;
        }
      } catch (InterruptedException ie) {}
      String request;
      synchronized (this) {
        // Queued requests always go before currentRequest.
        if (!queue.isEmpty()) {
          currentRequest = (String) queue.firstElement();
          queue.removeElement(currentRequest);
        } else {
          try {
            System.gc();
            // A poll submitted while this thread was sending goes out without waiting.
            if (!pending) {
              wait();
            }
          } catch (InterruptedException ie) {
            // back off before the next request
            sleep = true;
          }
          // If the queue is still empty after waking, currentRequest is sent as it was last set.
          if (!queue.isEmpty()) {
            currentRequest = (String) queue.firstElement();
            queue.removeElement(currentRequest);
          }
        }
        pending = false;
        request = currentRequest;
      }
      try {
        String url;
        String requestData;
        mode = request.charAt(0) - '0';
        int pos = request.indexOf('?');
        url = request.substring(1, pos);
        requestData = request.substring(pos + 1);
        
        connection = (HttpConnection) Connector.open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Close");
        connection.setRequestProperty("User-Agent", "nokia40");
        dos = connection.openDataOutputStream();
        if (mode == 4) {
          char[] chars = requestData.toCharArray();
          byte[] bytes = new byte[2 * chars.length];
          for (int j = 0; j < chars.length; j++) {
            // Each char is split high byte first. For example, 0x4E2D becomes 0x4E, 0x2D.
            bytes[2 * j] = (byte)(chars[j] / 256);
            bytes[2 * j + 1] = (byte)(chars[j] % 256);
          }
          // The length prefix is a single byte, so only the low 8 bits of the byte count are sent.
          dos.writeByte(bytes.length);
          dos.write(bytes);
        } else {
          // writeUTF sends a two-byte length followed by modified UTF-8.
          dos.writeUTF(requestData);        
        }
        int received = 0;
        int length = 0;
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
          throw new IOException("HTTP response code: " + responseCode);
        }

        in = connection.openInputStream();
        // the reply starts with its length in one byte
        length = in.read();
        // read() returns 0..255, or -1 at end of stream. With -1 the array allocation throws, so
        // replies hold at most 255 bytes.
        byte reply[] = new byte[length];
        int count;
        String text;
        while (true) {
          // A single read may return fewer bytes than asked, so this loops until length bytes
          // arrive. With length 0 it stops after a zero-length read.
          count = in.read(reply, received, length - received);
          if (count < 0) {
            throw new IOException("Unexpected end of stream");
          }
          received += count;
          if (received >= length) {
            break;
          }
        }
        
        // This decodes with the platform default encoding.
        text = new String(reply);

        if (mode == 1) {
          midlet.tableCanvas.handleTables(text);
        } else if (mode == 2) {
          midlet.tableCanvas.handleReply(text);
        } else if (mode == 3) {
          midlet.cardGameCanvas.handleMessage(reply);
        }

      } catch (Exception e) {
        // Any failure makes the next pass wait 3 seconds before sending.
        sleep = true;
      }
      try {
        if (in != null) {
          in.close();
          in = null;
        }
        if (dos != null) {
          dos.close();
          dos = null;
        }
        if (connection != null) {
          connection.close();
          connection = null;
        }
      } catch (Exception e) {
        sleep = true;
      }
    }
  }
}
