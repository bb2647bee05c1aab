/*
 * Runs the lobby screen. It draws four tables with their seats from a reply string, moves a cursor
 * over the seat cells, and lets the player pick a seat through a list menu. startGame submits a
 * request whose reply is meant to reach handleTables, which stores the table data and unlocks the
 * cursor keys. The seat menu then sends the chosen table and seat through the game canvas, and
 * handleReply either sets a status for paint to report or fills in the game canvas and switches to
 * it. cursorX and cursorY are static and are shared between the canvas, its key handling and the
 * inner menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TableCanvas extends FullCanvas implements Runnable {

  /**
   * Gives access to the shared screens, the record store and the request thread; the constructor
   * also registers this canvas as midlet.tableCanvas.
   */
  private GameMIDlet midlet;

  public Image deskImage;
  public Image pepImage;
  public Image boyImage;
  public Image girlImage;
  public Image arrowImage;
  public Image dealerImage;
  public Image bgImage;
  private Font font;
  private String message = "";
  private boolean messageShown = false;
  /**
   * While true, paint shows the message for the current status; handleTables and a successful
   * handleReply clear it.
   */
  private boolean busy;
  /**
   * One row per screen row and one column per screen column; 1 marks a drawable seat cell. Rows
   * 0/3 hold top seats, rows 2/5 bottom seats and rows 1/4 side seats, for 12 cells in all.
   */
  private static final byte[][] seatMap = {
                                             {1, 0, 1, 0},
                                             {0, 1, 0, 1},
                                             {1, 0, 1, 0},
                                             {1, 0, 1, 0},
                                             {0, 1, 0, 1},
                                             {1, 0, 1, 0}
                                         };
  /**
   * Pixel centres of the seatMap columns and rows, used both for seats and for the desks drawn at
   * rows 1 and 4.
   */
  private static final byte[] colX = {32, 55, 96, 119};
  private static final byte[] rowY = {13, 32, 53, 77, 96, 117};
  /**
   * Column and row of the selected cell in seatMap, always kept on a cell marked 1 by the key
   * handling.
   */
  private static int cursorX, cursorY;
  private SeatMenu seatMenu = new SeatMenu();
  private String tables = "";
  private String coins = "";
  /**
   * 1 = connecting, 2 = seat taken, 3 = table started, 4 = too few coins; paint maps each to a
   * message.
   */
  private byte status;
  /**
   * Set by handleTables and cleared when a seat is requested, so keys are only handled while table
   * data is current.
   */
  private boolean inLobby;
  /**
   * Table id and seat number of the last seat request; handleReply parses seatId as the player's
   * own seat.
   */
  private String tableId = "0";
  private String seatId = "0";


  public TableCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    cursorX = 0;
    cursorY = 0;
    midlet.tableCanvas = this;
    messageShown = false;
    busy = false;
    inLobby = false;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    try {
      deskImage = Image.createImage("/images/desk.png");
      pepImage = Image.createImage("/images/pep.png");
      boyImage = Image.createImage("/images/boy0.png");
      girlImage = Image.createImage("/images/girl0.png");
      arrowImage = Image.createImage("/images/s.png");
      dealerImage = Image.createImage("/images/mrs.png");
      bgImage = Image.createImage("/images/bg.png");
    } catch (IOException e) {
      System.out.println(e);
    }
  }

  // "90": seat taken, "91": table already started, 5 chars: too few coins;
  // anything else is the seating data of the other players
  public final void handleReply(String data) {
    // Statuses 2 to 4 leave busy set, so paint shows their message, and run retries the request
    // through startGame(false).
    if (data.equals("90")) {
      status = 2;
    } else if (data.equals("91")) {
      status = 3;
    } else if (data.length() == 5) {
      coins = data;
      status = 4;
    } else {
      busy = false;
      midlet.cardGameCanvas.mySeat = Integer.parseInt(seatId);
      midlet.cardGameCanvas.scoreText = data.substring(0, 5);
      int k = 0;
      for (int i = 0; i < 3; i++) {
        if (i != midlet.cardGameCanvas.mySeat) {
          // Seats are placed relative to this player: own seat goes to playerStatus[1], the next
          // seat (mod 3) to playerStatus[2] and the previous one to playerStatus[0]. Adding 4 keeps
          // the operand non-negative, since i - mySeat is at least -2. Arguments evaluate left to
          // right, so k=0 reads chars 5-10 and k=1 reads 11-16. The data needs at least 17 chars.
          midlet.cardGameCanvas.playerStatus[(i + 4 - midlet.cardGameCanvas.mySeat) % 3] =
              Integer.parseInt(data.substring(6 * k + 5, 6 * (k++) + 11));
        } else {
          // The own seat's status is built from record 1 and the gender record: value * 10 +
          // gender * 2 + 1.
          midlet.cardGameCanvas.playerStatus[1] =
              Integer.parseInt(midlet.recordStore.readRecord(1)) * 10 +
              Integer.parseInt(midlet.recordStore.readRecord(RecordStorage.gender)) * 2 + 1;
        }
      }
      // Switching only happens after every playerStatus slot for the three seats has been set.
      midlet.showScreen(midlet.cardGameCanvas);
    }
  }

  /**
   * Draws an orange box with the text centred near x=63, first in black one pixel down and right
   * as a shadow, then in white.
   */
  private final void drawMessage(Graphics g, String msg, boolean show) {
    if (show) {
      // Each paint with a visible message starts a thread whose run clears messageShown and
      // repaints, so the message disappears on a later frame.
      new Thread(this).start();
      int w = font.stringWidth(msg);
      g.setColor(180, 80, 20);
      // The box spans from 61 - w/2 to 65 + w/2, so for w = 40 it covers x = 41 to 85.
      g.fillRect(61 - w/2, 40, w + 4, 21);
      g.setFont(font);
      g.setColor(0x00000000);
      g.drawString(msg, 64 - w/2, 45, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 255, 255);
      g.drawString(msg, 63 - w/2, 44, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Each direction is handled both for a negative key code and for its number key, and keys -6 and
   * 8 open the seat menu.
   */
  protected final void keyPressed(int key) {
    // Keys are ignored until handleTables delivers table data.
    if (inLobby) {
      switch (key) {
                case -6:
                case 8:
                  midlet.showScreen(seatMenu);
                  break;
                case -4:
                case KEY_NUM6:{
                  // Right from a top or bottom seat goes to the side seat of the same table; for
                  // example, (0,0) becomes (1,1). From a side seat in column 1 it jumps to column
                  // 3, and from column 3 it wraps to column 1.
                  if (++cursorX > 3) {
                    cursorX = 1;
                  } else {
                    if ((cursorX == 1 || cursorX == 3) &&
                        (cursorY == 2 || cursorY == 5) ) {
                      --cursorY;
                    } else if ((cursorX == 1 || cursorX == 3) &&
                               (cursorY == 0 || cursorY == 3) ) {
                      ++cursorY;
                    } else if (cursorX == 2) {
                      cursorX = 3;
                    }
                  }
                  break;
                }

                case -3:
                case KEY_NUM4:{
                  // Left only swaps between the two seat columns of the row: 0 and 2 on seat rows,
                  // 1 and 3 on side rows.
                  if (--cursorX < 0) {
                    cursorX = 2;
                  } else if (cursorX == 0) {
                    cursorX = 3;
                  } else if (cursorX == 1) {
                    cursorX = 0;
                  } else if (cursorX == 2) {
                    cursorX = 1;
                  }
                  break;
                }

                case -1:
                case KEY_NUM2:{
                  // Up from a side seat lands on the top seat of its table; otherwise empty cells
                  // are skipped, so (0,2) goes to (0,0).
                  if (--cursorY < 0) {
                    cursorY = 0;
                  } else if ((cursorY == 0 || cursorY == 3) &&
                             (cursorX == 1 || cursorX == 3)) {
                    --cursorX;
                  } else {
                    while (seatMap[cursorY][cursorX] == 0) {
                      --cursorY;
                    }
                  }
                  break;
                }

                case -2:
                case KEY_NUM8:{
                  // Down mirrors up: a side seat moves to the bottom seat, and (0,0) skips the
                  // empty (0,1) to reach (0,2).
                  if (++cursorY > 5) {
                    cursorY = 5;
                  } else if ((cursorY == 2 || cursorY == 5) &&
                             (cursorX == 1 || cursorX == 3)) {
                    --cursorX;
                  } else {
                    while (seatMap[cursorY][cursorX] == 0) {
                      ++cursorY;
                    }
                  }
                  break;
                }
      }
    // Runs only while inLobby, so the cursor frame is redrawn at once after each move.
    repaint();
    serviceRepaints();
    }
  }

  protected final void paint(Graphics g) {
    g.drawImage(bgImage, 0, 0, g.TOP | g.LEFT);
    if (tables.compareTo("") != 0) {
      // 33 chars means a 5-char prefix and four 7-char table records; any other non-empty string
      // falls through to the connecting message.
      if (tables.length() == 33) {
        int curx = colX[cursorX], cury = rowY[cursorY];
        int k = 0;
        byte[] seats = new byte[12];
        g.setColor(0, 0, 0);
        g.setFont(font);
        // Desks are drawn at rows 1 and 4, columns 0 and 2, in the order k = 0..3; the seat menu
        // uses the same numbering for the table id.
        for (int j = 1; j < 6; j += 3) {
          for (int i = 0; i < 3; i += 2) {
            g.drawImage(deskImage, colX[i], rowY[j], g.HCENTER | g.VCENTER);
            String table = tables.substring(7 * k + 5, 7 * k + 12);
            g.drawString(table.substring(1,4), colX[i] + 10, rowY[j] + 12,
                         g.TOP | g.LEFT);
            // seat states of the tables are stored in drawing order of the seats
            int idx = k > 1 ? k + 4 : k;
            // Each 7-char table record holds the table id in chars 0-3, with chars 1-3 shown as
            // text, and the top, bottom and side seat states in chars 4, 5 and 6. For k=1, idx=1,
            // so these go to seats[1], seats[5] and seats[3].
            seats[0 + idx] = (byte) Integer.parseInt(table.substring(4, 5));
            seats[1 + 3 + idx] = (byte) Integer.parseInt(table.substring(5, 6));
            seats[2 + idx] = (byte) Integer.parseInt(table.substring(6, 7));
            k++;
          }
        }
        k = 0;
        // seats is read row-major over the 12 seat cells of seatMap, two per row, which is the
        // order it was filled in above.
        for (int j = 0; j < 6; j++) {
          for (int i = 0; i < 4; i++) {
            // A value of 0 draws pepImage, 1 or 2 the boy and 3 or 4 the girl; any other value
            // draws no figure.
            if (seatMap[j][i] == 1) {
              if (seats[k] == 0) {
                g.drawImage(pepImage, colX[i], rowY[j], g.HCENTER | g.VCENTER);
              } else if (seats[k] == 1 || seats[k] == 2) {
                g.drawImage(boyImage, colX[i], rowY[j], g.HCENTER | g.VCENTER);
              } else if (seats[k] == 3 || seats[k] == 4) {
                g.drawImage(girlImage, colX[i], rowY[j], g.HCENTER | g.VCENTER);
              }
              // Values 2 and 4 also draw an arrow 12 px toward the desk: down for top seats, up
              // for bottom seats and left for side seats.
              if (seats[k] == 2 || seats[k] == 4) {
                int x = colX[i], y = rowY[j];
                if (j % 3 == 0) {
                  y += 12;
                }
                if (j % 3 == 2) {
                  y -= 12;
                }
                if (i != 2 && i != 0) {
                  x -= 12;
                }
                g.drawImage(arrowImage, x, y, g.HCENTER | g.VCENTER);
              }
              k++;
            }
          }
        }
        // The 10x10 cursor frame is light on the top and left edges and dark on the bottom and
        // right, which gives it a raised look.
        g.setColor(255, 255, 255);
        g.drawLine(curx - 5, cury - 5, curx - 5, cury + 5);
        g.drawLine(curx - 5, cury - 5, curx + 5, cury - 5);
        g.setColor(0, 0, 0);
        g.drawLine(curx - 5, cury + 5, curx + 5, cury + 5);
        g.drawLine(curx + 5, cury - 5, curx + 5, cury + 5);
        g.drawImage(dealerImage, 5, 123, g.HCENTER | g.VCENTER);
        // showMessage only stores the text; drawMessage below draws it in the same paint.
        if (busy) {
          if (status == 1) {
            showMessage("正在连接服务器.....");
          } else if (status == 2) {
            showMessage("此座位有人了");
          } else if (status == 3) {
            showMessage("此桌已经开始了");
          } else if (status == 4) {
            showMessage(new StringBuffer("游戏币:").append(coins).
                        append("太少不能进该级别").toString());
          }
        }
        drawMessage(g, message, messageShown);
        return;
      }
    }
    // Reached when no usable table data is present, for example after startGame(true) clears the
    // tables.
    showMessage("正在连接服务器.....");
    drawMessage(g, message, messageShown);
  }

  /**
   * Started by drawMessage. On the first call it builds the game canvas; later calls retry a
   * failed seat request, then wait two seconds before repainting.
   */
  public final void run() {
    messageShown = false;
    try {
    if (midlet.cardGameCanvas == null) {
      buildGameTable();
    } else {
      if (status == 2 || status == 3 || status == 4) {
        startGame(false);
      }
      // The pause keeps the status message visible before the repaint; messageShown was already
      // cleared at the start of run.
      Thread.sleep(2000);
    }
    } catch (Exception e) {
    }
    repaint();
    serviceRepaints();
    System.gc();
  }

  /**
   * Builds the game table once. This thread and the seat menu can both ask for it at the same
   * time, so the check and the build are made under one lock.
   */
  private final void buildGameTable() {
    synchronized (midlet) {
      if (midlet.cardGameCanvas == null) {
        midlet.cardGameCanvas = new CardGameCanvas(midlet);
        System.gc();
      }
    }
  }

  /**
   * The text is only drawn while messageShown is true, and run clears the flag.
   */
  private final void showMessage(String msg) {
    messageShown = true;
    message = msg;
  }

  /**
   * Seat menu holding the sit-down, back and main-menu entries, which share one OK command.
   */
  final class SeatMenu extends List implements CommandListener{

    private final TableCanvas owner;
    private Command okCommand;

    SeatMenu(){
      super("", List.IMPLICIT);
      owner = TableCanvas.this;
      append("入座", null);
      append("返回", null);
      append("回菜单",null);
      okCommand = new Command("确定", Command.OK, 1);
      addCommand(okCommand);
      setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s){
      // The entry text decides the action; any entry other than the two tested simply returns to
      // the table canvas.
      String choice = getString(this.getSelectedIndex());
      if (choice.equals("入座")) {
        owner.busy = true;
        owner.status = 1;
        // This blocks cursor keys until handleTables runs. Status 1 makes paint show the connecting
        // message.
        owner.inLobby = false;
        owner.midlet.
            showScreen(owner.midlet.tableCanvas);
        owner.buildGameTable();
        int table = 0;
        // Rows 0/3 give seat 0 and rows 2/5 give seat 1; side columns 1 and 3 then override this
        // with seat 2.
        int seat = (6 - TableCanvas.cursorY) % 3;
        if (TableCanvas.cursorX == 1 || TableCanvas.cursorX == 3) {
          seat = 2;
        }
        // Table number comes from the cursor quadrant: left-top 0, right-top 1, left-bottom 2 and
        // right-bottom 3, the same order paint uses for k.
        if (TableCanvas.cursorX > 1 && TableCanvas.cursorY > 2) {
          table = 3;
        }
        if (TableCanvas.cursorX > 1 && TableCanvas.cursorY < 3) {
          table = 1;
        }
        if (TableCanvas.cursorX < 2 && TableCanvas.cursorY > 2) {
          table = 2;
        }
        if (TableCanvas.cursorX < 2 && TableCanvas.cursorY < 3) {
          table = 0;
        }
        // Takes the 4-char id at the start of that table's record; for table 3 this is chars 26 to
        // 29 of tables.
        owner.tableId = owner.tables.substring(7 * table + 5,
            7 * table + 9);
        owner.seatId = String.valueOf(seat);
        // Needs cardGameCanvas, which is why buildGameTable runs just before this call.
        owner.midlet.cardGameCanvas.sendGameStart(
            owner.tableId, owner.seatId);
      } else if (choice.equals("回菜单")) {
        owner.midlet.showMenu();
      } else {
        owner.midlet.
            showScreen(owner.midlet.tableCanvas);
      }
    }
  }

  public final void startGame(boolean clear) {
    if (midlet.splash != null) {
      midlet.splash = null;
      System.gc();
    }
    // Request path built from the game code, record 1, the gender and level records and the
    // version code, with no separators.
    String url = new StringBuffer("gameInit?").append(GameMIDlet.gameCode).
                 append(midlet.recordStore.readRecord(1)).
                 append(midlet.recordStore.readRecord(RecordStorage.gender)).
                 append(midlet.recordStore.readRecord(RecordStorage.level)).
                 append(GameMIDlet.versionCode).toString();
    // false keeps the current tables drawn during the request. true clears them so paint shows the
    // connecting message. This is done before the request goes out, so it never clears the reply.
    tables = clear ? "" : tables;
    // Tag 1 marks this request.
    midlet.requestThread.submit(new StringBuffer().append(GameMIDlet.serverUrl).append(
        url).toString(), 1);
    midlet.showScreen(midlet.tableCanvas);
  }

  public final void handleTables(String data) {
    tables = data;
    inLobby = true;
    busy = false;
    // Keeps the first 5 chars of the reply in record 1, the same record used in the request URL
    // and in the own-seat status.
    midlet.recordStore.writeRecord((byte) 1, tables.substring(0, 5));
  }


}
