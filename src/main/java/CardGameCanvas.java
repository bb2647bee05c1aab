/*
 * Runs the client of a three-player landlord card game. Server messages passed to handleMessage
 * update shared seat, hand, bid and play state, and a background thread repaints that state about
 * every 20 ms. Server seats map to display indices by (4 + seat - mySeat) % 3, so the local player
 * is always 1, the seat acting just before it is 0 and the seat after it is 2. gameState goes from
 * 0 (waiting) to 1 on the local start key, to 2 on a 'J' deal and to 3 on an 'L' landlord message,
 * and resetGame returns it to 0. In the local turn, keyPressed checks selections with classifyPlay
 * and canBeatPrevious and reports actions through sendPost.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CardGameCanvas extends FullCanvas implements Runnable {
	// 与服务器交互的参数
	public String scoreText = "";// 积分
	/**
	 * Shown under the local avatar after "$:"; a 'C' message replaces it with characters 6 to 10.
	 */
	public String statusText = ""; // 状态文字
	/**
	 * Built by sendGameStart and requested by sendAccept.
	 */
	public String acceptUrl = "";
	/**
	 * Set to 1 by resetGame and doubled by canBeatPrevious when the local play is a rocket or
	 * bomb.
	 */
	public int multiplier; // 倍数
	/**
	 * Parsed from characters 2 to 5 of a 'C' message and shown in the win or lose banner.
	 */
	public int score; // 分数
	/**
	 * While non-null, drawMessage scrolls this line across the bottom panel and sets it back to
	 * null once it has left the screen.
	 */
	public String chatText = null;

	/**
	 * Absolute seat of the sender of the latest 'M' play message.
	 */
	public int lastPlayer;
	/**
	 * Absolute seat whose turn a message announces. handleMessage sets it to -1 on entry, and
	 * updateTurn turns it into myTurn and sets it to -1 again, so only messages that set it and
	 * call updateTurn change myTurn.
	 */
	public int turnSeat;
	public int playerId;
	/**
	 * Absolute server seat of the local player; every display index is derived from it.
	 */
	public int mySeat;// 自己实际位置
	/**
	 * Frames the chat line has scrolled; each frame moves it 12 pixels left.
	 */
	private int chatScroll = 0; // 对话框滚动
	/**
	 * Per display index, the value divided by 10 holds the player id and the last digit holds a
	 * status. 0 is an empty seat, 1 or 2 is drawn with the boy image and 3 or 4 with the girl
	 * image; 2 and 4 also show a raised hand.
	 */
	public int[] playerStatus = { 0, 0, 0 };

	// 界面和显示
	private boolean visible;
	/**
	 * Runs the paint loop in run(); started by the constructor.
	 */
	Thread renderThread;
	/**
	 * Runs repaintTask; showNotify starts a new one when this is null, and hideNotify clears it.
	 */
	Thread repaintThread;
	private RepaintTask repaintTask;
	private GameMIDlet midlet;
	/**
	 * Whether the status banner is drawn; showMessage sets it and drawMessage clears it after its
	 * frame count.
	 */
	private boolean messageVisible;
	private int messageTimer = 0;
	/**
	 * True only while the server has given the local player the turn; most keys are ignored
	 * otherwise.
	 */
	private boolean myTurn;
	/**
	 * Set when the local player becomes landlord or must play after a pass; it hides the pass box
	 * and blocks moving onto it.
	 */
	private boolean mustLead; 	// 是否必须出牌（可不出牌/地主开始出牌）
	/**
	 * When set, drawMessage keeps the banner for 31 frames instead of 11.
	 */
	private boolean gameOver;
	/**
	 * True when the cursor rests on the pass box instead of a card; confirming then sends a pass.
	 */
	private boolean onPassButton;
	/**
	 * Labels indexed by display index, used to prefix banners and chat lines.
	 */
	private String[] seatNames = { "对家", "你", "下家", "" };
	/**
	 * x,y pairs per display index, read as seatPositions[i * 2] and seatPositions[i * 2 + 1].
	 */
	private byte[] seatPositions = { 0, 0, 0, 75, 110, 0 }; // 玩家显示的位置

	// 主菜单
	private GameMenu menu = null;
	// 游戏的整体逻辑
	private byte gameState;
	/**
	 * Indexed by bid value 0 to 3, where 0 declines.
	 */
	private String[] bidLabels = { "不要", "1分", "2分", "3分" };
	/**
	 * Bid value currently offered on the button; moveCursor and the 'K' handler keep it on an
	 * allowed value.
	 */
	private int bidFocus;
	
	// 叫分/加倍
	private int[] bidResults = { -1, -1, -1 };
	/**
	 * Indexed by bid value; moveCursor skips disabled values, and a confirmed local bid disables
	 * its own value.
	 */
	private boolean[] bidAllowed = { true, true, true, true };
	/**
	 * Highest bid seen this round; reaching 3 ends bidding without handing out another turn.
	 */
	private int highestBid;
	
	// 出牌相关
	private int landlordSeat;
	/**
	 * Cursor position in the local hand, also the x offset (6 pixels per card) of the arrow.
	 */
	private int selectedIndex;
	/**
	 * Display index of the seat whose play must be beaten; 1 means the local player leads, and it
	 * is -1 until an 'L' message sets it.
	 */
	private int leadSeat;

	// 牌的数据结构
	private Card[] allCards;
	/**
	 * Local hand, kept in descending card-code order, which classifyPlay, isSequence and beats
	 * rely on because they read the highest card first.
	 */
	private Card[] handCards;
	/**
	 * Scratch array holding the selected cards as Card objects for classifyPlay.
	 */
	private Card[] selectedCards;
	/**
	 * Cards left per display index; opponents are drawn as that many card backs.
	 */
	private byte[] handCounts;
	/**
	 * Play type per display index, as returned by classifyPlay or sent by the server; 0 means none
	 * or a pass.
	 */
	private byte[] playTypes;
	
	// 比出去的最后牌的张数
	private byte[] playedCounts;
	/**
	 * Codes of the last play per display index; row 1 is replaced by getSelectedValues on each
	 * local play.
	 */
	private int[][] playedCards;	
	/**
	 * Codes of the three cards given to the landlord, drawn face up during play.
	 */
	private byte[] bottomCards;

	// 各种图片
	private Image boyImage;
	private Image girlImage;
	private Image handImage;
	private Image cardBackImage;
	private Image arrowImage;
	private Image tileImage;
	private Font font;

	public CardGameCanvas(GameMIDlet gameMidlet) {
	      this.midlet = gameMidlet;
	      messageVisible = false;
	      this.visible = false;
	      this.allCards = new Card[54];
	      this.handCards = new Card[20];
	      this.selectedCards = new Card[20];
	      this.handCounts = new byte[3];
	      this.playedCounts = new byte[3];
	      this.playedCards = new int[3][20];
	      this.bottomCards = new byte[3];
	      this.playTypes = new byte[3];
	      // resetGame writes into the arrays allocated above, so it must run after them.
	      this.resetGame();

	      // Image loading, card creation and the thread start share one try block, so a failed
	      // image load leaves the later steps undone.
	      try {
	         this.handImage = Image.createImage("/images/hand.png");
	         this.boyImage = Image.createImage("/images/boy.png");
	         this.girlImage = Image.createImage("/images/girl.png");
	         this.tileImage = Image.createImage("/images/pighead.png");
	         this.cardBackImage = Image.createImage("/images/cardback.png");
	         this.arrowImage = Image.createImage("/images/down.png");
	         Card.cardImages[0] = Image.createImage("/images/fangk.png");
	         Card.cardImages[1] = Image.createImage("/images/meih.png");
	         Card.cardImages[2] = Image.createImage("/images/hongt.png");
	         Card.cardImages[3] = Image.createImage("/images/heit.png");
	         Card.cardImages[4] = Image.createImage("/images/king.png");
	         Card.cardImages[5] = Image.createImage("/images/queen.png");
	         
	         // Hands and plays refer to these same Card objects, so a card's selected flag is
	         // shared wherever it appears.
	         for(int i = 0; i < 54; ++i) {
	            this.allCards[i] = new Card(i);
	         }

	         // The render thread starts here, while the repaint task thread waits for showNotify.
	         this.renderThread = new Thread(this);
	         this.renderThread.start();
	         this.repaintTask = new RepaintTask(this);
	         this.repaintThread = null;
	      } catch (Exception ex) {
	      }

	}

	/**
	 * Static accessors give RepaintTask access to private members of the canvas.
	 */
	static final boolean isVisible(CardGameCanvas canvas) {
		return canvas.visible;
	}

	/**
	 * Lets RepaintTask request sendAccept, which is private.
	 */
	static final void requestAccept(CardGameCanvas canvas) {
		canvas.sendAccept();
	}

	/**
	 * Clears visible, which RepaintTask can read through isVisible, and drops both thread
	 * references so the next showNotify starts a fresh repaint thread; neither thread is
	 * interrupted here.
	 */
	protected final void hideNotify() {
		this.visible = false;
		this.repaintThread = null;
		this.renderThread = null;
		System.gc();
	}
	
	protected final void showNotify() {
		this.visible = true;
		if (this.repaintThread == null) {
			this.repaintThread = new Thread(this.repaintTask);
			this.repaintThread.start();
		}
	}
	
	/**
	 * Endless frame loop. serviceRepaints waits for paint to finish, so each frame takes 20 ms
	 * plus paint time. The frame-count timers in drawMessage count these frames, so an 11-frame
	 * banner lasts at least 220 ms.
	 */
	public final void run() {
		while (true) {
			try {
				Thread.sleep(20L);
			} catch (Exception ex) {
				// do nothing
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Draws the background and avatars, then the part for the current gameState, and the banner
	 * last so it sits on top.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x004f00);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Tiles the image over the whole canvas with 3-pixel gaps, starting at 5,6.
		for (int x = 5; x < getWidth(); x += tileImage.getWidth() + 3) {
			for (int y = 6; y < getHeight(); y += tileImage.getHeight() + 3) {
				g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		int i;
		for (i = 0; i < 3; i++) {
			// Only the last digit of the status chooses the avatar; 0 draws none.
			byte status = (byte) (playerStatus[i] % 10);
			if (status != 0) {
				if (status < 3) {
					g.drawImage(boyImage, seatPositions[i * 2],
							seatPositions[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(girlImage, seatPositions[i * 2],
							seatPositions[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 255);
			if (i == 1) {
				// The id is playerStatus[1] / 10 as text with its first two digits dropped; for
				// example, status 1234562 gives 123456 and shows "3456".
				g.drawString("ID:"
						+ String.valueOf(playerStatus[1] / 10)
								.substring(2), seatPositions[2],
						seatPositions[3] - 10, Graphics.TOP | Graphics.LEFT);
				g.drawString("$:" + scoreText, seatPositions[2],
						seatPositions[3] + 18, Graphics.TOP | Graphics.LEFT);
			}
		}

		// States 0 and 1 show raised hands; only state 0 adds the start box.
		if (gameState == 0 || gameState == 1) {
			if (gameState == 0) {
				g.setColor(58, 110, 165);
				g.fillRoundRect(97, 109, 31, 19, 12, 12);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				drawText("开始", 100, 112, g, 1);
			}

			if (playerStatus[0] % 10 == 2 || playerStatus[0] % 10 == 4) {
				g.drawImage(handImage, seatPositions[0] + 17, seatPositions[1],
						Graphics.TOP | Graphics.LEFT);
			}
			if (playerStatus[1] % 10 == 2 || playerStatus[1] % 10 == 4) {
				g.drawImage(handImage, seatPositions[2] + 17,
						seatPositions[3] + 9, Graphics.TOP | Graphics.LEFT);
			}
			if (playerStatus[2] % 10 == 2 || playerStatus[2] % 10 == 4) {
				g.drawImage(handImage, seatPositions[4] - 9, seatPositions[5],
						Graphics.TOP | Graphics.LEFT);
			}
		} else if (gameState == 2) {
			drawTable(g);
			// Each seat's bid label is drawn at that seat's spot once it has bid.
			if (bidResults[0] != -1) {
				drawText(bidLabels[bidResults[0]], 76, 28, g, 1);
			}
			if (bidResults[1] != -1) {
				drawText(bidLabels[bidResults[1]], 76, 133, g, 1);
			}
			if (bidResults[2] != -1) {
				drawText(bidLabels[bidResults[2]], 142, 95, g, 1);
			}
			if (myTurn) {
				drawButton(bidLabels[bidFocus], g);
			}
		} else if (gameState == 3) {
			// Display index of the landlord; for example, landlordSeat 2 and mySeat 0 give (4 + 2
			// - 0) % 3 = 0, the label at 0,18.
			int n = (4 + landlordSeat - mySeat) % 3;
			if (n == 0) { 	// 对家
				g.drawString("地主", 0, 18, Graphics.TOP | Graphics.LEFT);
			} else if (n == 1) {
				g.drawString("地主", 18, 75, Graphics.TOP | Graphics.LEFT);
			} else if (n == 2) {
				g.drawString("地主", 92, 25, Graphics.TOP | Graphics.LEFT);
			}

			drawTable(g);
			for (i = 0; i < 3; i++) {
				allCards[bottomCards[i]].draw(10 * i, 40, g);
			}
			if (myTurn) {
				// The pass box is offered only when the local player may decline.
				if (!mustLead) {
					g.setColor(58, 110, 165);
					g.fillRect(78, 112, 26, 16);
					g.setColor(0);
					g.drawRect(78, 112, 26, 16);
					drawText("不出", 80, 114, g, 1);
				}
				// The pass box is outlined when chosen. Otherwise the cursor card's name goes in
				// the button, and the arrow sits 10 pixels higher over a selected card, matching
				// drawTable's rows at 95 and 105.
				if (onPassButton) {
					g.setColor(255, 255, 255);
					g.drawRect(78, 112, 26, 16);
				} else {
					drawButton(handCards[selectedIndex].getName(), g);
					if (handCards[selectedIndex].isSelected()) {
						g.drawImage(arrowImage, 6 * selectedIndex, 95, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						g.drawImage(arrowImage, 6 * selectedIndex, 105, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
		}
		drawMessage(g, statusText, messageVisible);
	}

	/**
	 * Banner text is centred on x = 64: for a 40-pixel string the box spans x 41 to 85, and the
	 * black copy one pixel off gives a shadow.
	 */
	private final void drawMessage(Graphics g, String str, boolean show) {
		if (show) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			int x = font.stringWidth(str);
			g.setColor(180, 80, 20);
			g.fillRect(64 - x / 2 - 3, 40, x + 4, 20 + 1);
			g.setFont(font);
			g.setColor(0);
			g.drawString(str, 64 - x / 2, 45, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(str, 64 - x / 2 - 1, 44, Graphics.TOP | Graphics.LEFT);
			// The timer counts frames since the banner was shown and hides it on the 31st frame
			// when gameOver is set, otherwise on the 11th.
			if (gameOver) {
				if (++messageTimer > 30) {
					messageTimer = 0;
					messageVisible = false;
				}
			} else if (++messageTimer > 10) {
				messageTimer = 0;
				messageVisible = false;
			}
		}
		
		// The chat line starts at x = 128 and moves 12 pixels per frame. It is cleared once
		// chatScroll * 12 exceeds 12 times its length plus 128; for example, a 10-character line
		// clears at chatScroll 21 (252 > 248).
		if (chatText != null) {
			drawPanel(g, -4, 108, 136, 20, 1);
			g.setColor(255, 255, 255);
			g.drawString(chatText, 128 - chatScroll * 12, 111, Graphics.TOP | Graphics.LEFT);
			++chatScroll;
			if (chatScroll * 12 > chatText.length() * 12 + 128) {
				chatText = null;
				chatScroll = 0;
			}
		}
	}

	/**
	 * Opponents' backs are centred by their count: 17 backs for display index 0 start at x = 54 -
	 * 34 = 20 and step 4 pixels to 84. Display index 2 stacks them vertically at x = 111.
	 */
	private final void drawTable(Graphics g) {
		int i;
		for (i = 0; i < handCounts[0]; ++i) {
			g.drawImage(cardBackImage, 54 - 2 * handCounts[0] + 4 * i, 0, Graphics.TOP | Graphics.LEFT);
		}

		for (i = 0; i < handCounts[2]; ++i) {
			g.drawImage(cardBackImage, 111, 52 - 2 * handCounts[2] + 4 * i, Graphics.TOP | Graphics.LEFT);
		}

		// Own cards step 6 pixels, with selected ones 10 pixels higher; handCards must hold
		// handCounts[1] non-null entries.
		for (i = 0; i < handCounts[1]; ++i) {
			if (handCards[i].isSelected()) {
				handCards[i].draw(6 * i, 95, g);	//  被选中的牌稍微向上一点
			} else {
				handCards[i].draw(6 * i, 105, g);
			}
		}

		int k;
		// A count of 0 draws the pass text. A negative count draws nothing because the loop does
		// not run: -1 is set when a seat's turn comes or a trick restarts, and -2 after a rejected
		// play.
		if (playedCounts[0] != 0) {
			for (k = 0; k < playedCounts[0]; ++k) {
				allCards[playedCards[0][k]].draw(64 - 7 * playedCounts[0] / 2 + 7 * k, 22, g);
			}
		} else {
			drawText("不出", 55, 22, g, 1);
		}

		if (playedCounts[2] != 0) {
			for (k = 0; k < playedCounts[2]; ++k) {
				allCards[playedCards[2][k]].draw(94, 64 - 7 * playedCounts[2] + 7 * k, g);
			}
		} else {
			drawText("不出", 94, 60, g, 1);
		}

		if (playedCounts[1] == 0) {
			drawText("不出", 55, 82, g, 1);
		} else {
			for (k = 0; k < playedCounts[1]; ++k) {
				allCards[playedCards[1][k]].draw(64 - 7 * playedCounts[1] / 2 + 7 * k, 82, g);
			}
		}

	}

	/**
	 * The button is centred 6 pixels right of x = 64 at y = 75 and grows with the text width.
	 */
	private final void drawButton(String text, Graphics g) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int step = font.stringWidth(text);
		g.setColor(58, 110, 165);
		g.fillRect(64 - step / 2 + 6, 75, step + 6, 18);
		g.setColor(0);
		g.drawRect(64 - step / 2 + 6, 75, step + 6, 18);
		drawText(text, 64 - step / 2 + 6 + 3, 75 + 2, g, 1);
	}

	/**
	 * Draws the text in black one pixel down and right, then in white on top, for a shadowed
	 * label.
	 */
	private final void drawText(String text, int x, int y, Graphics g, int style) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Style 0 fills purple, style 1 nearly black, and other values leave the inside; every style
	 * gets the three nested frames.
	 */
	final void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
		if (style == 0) {
			g.setColor(102, 0, 153);
			g.fillRect(x, y, width, height);
		}

		if (style == 1) {
			g.setColor(25, 5, 15);
			g.fillRect(x, y, width, height);
		}

		g.setColor(0, 0, 0);
		g.drawRect(x, y, width, height);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(226, 216, 255);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	// 判定一个手牌数组是否成立，并判断类型
	public final int classifyPlay(Card[] cards, int size) {
		// Returns the play type of the first size cards, which must be in descending code order.
		// Rank is code / 4, so codes 52 and 53 share rank 13. Results are 0 invalid, 1 the two top
		// codes, 2 four of a rank, 3 single, 4 pair, 5 three of a rank, 6 three with one or with a
		// pair, 7 a run of singles, 8 a run of pairs, 9 a run of triples and 10 a run of triples
		// with extras. Tests run in this order, so 51,50,49,48 (all rank 12) give 2 before the
		// three-with-one test.
		if (size < 1) {
			return 0;
		} else if (size == 2 && cards[0].getCode() == 53
				&& cards[1].getCode() == 52) {
			return 1;	// 王炸的判定
		} else if (size == 4 && cards[0].getCode() / 4 == cards[1].getCode()
				/ 4 && cards[1].getCode() / 4 == cards[2].getCode() / 4
				&& cards[2].getCode() / 4 == cards[3].getCode() / 4) {
			return 2;	// 炸弹的判定
		} else if (size == 1) {
			return 3;	// 单张的判定
		} else if (size == 2 && cards[0].getCode() / 4 == cards[1].getCode()
				/ 4) {
			return 4;	// 对牌判定
		} else if (size == 3 && cards[0].getCode() / 4 == cards[1].getCode()
				/ 4 && cards[1].getCode() / 4 == cards[2].getCode() / 4) {
			return 5;	// 三张判定
		} else if (size == 4 && (cards[0].getCode() / 4 == cards[1].getCode()
				/ 4 && cards[1].getCode() / 4 == cards[2].getCode() / 4 || cards[1]
				.getCode() / 4 == cards[2].getCode() / 4 && cards[2].getCode()
				/ 4 == cards[3].getCode() / 4)) {
			return 6;	// 三带一判定
		} else if (size == 5 && (cards[0].getCode() / 4 == cards[1].getCode()
				/ 4 && cards[1].getCode() / 4 == cards[2].getCode() / 4 && cards[3]
				.getCode() / 4 == cards[4].getCode() / 4 || cards[2].getCode()
				/ 4 == cards[3].getCode() / 4 && cards[3].getCode() / 4 == cards[4]
				.getCode()
				/ 4 && cards[0].getCode() / 4 == cards[1].getCode() / 4)) {
			// The five-card case accepts the triple either first (cards 0 to 2, pair 3 and 4) or
			// last (cards 2 to 4, pair 0 and 1).
			return 6;	// 三带对判定
		} else if (this.isSequence(cards, size, 1, 0)) {
			return 7;	// 顺子判定
		} else if (this.isSequence(cards, size, 2, 0)) {
			return 8;	// 连对
		} else if (this.isSequence(cards, size, 3, 0)) {
			return 9;	// 连续的三张构成飞机
		} else {
			int len;
			// Leftover sizes are runs of triples with extras. A multiple of 4 means one single per
			// triple, so size 8 gives a 6-card triple run; a multiple of 5 means one pair per
			// triple, so size 10 also gives 6. Size 20 counts as singles, since the test for 4
			// comes first.
			if (size % 4 != 0 && size % 5 != 0) {
				return 0;
			} else {
				if (size % 4 == 0) {		// 飞机带单张
					len = 3 * size / 4;
				} else {			// 飞机带对子
					len = 3 * size / 5;
				}
				// The triple run may sit anywhere in the descending cards, so each start is tried;
				// for pairs, the cards before and after it must split into equal-rank pairs.
				for (int startPos = 0; startPos + len <= size; startPos++) {
					if (this.isSequence(cards, len, 3, startPos)) {
						if (size % 4 == 0) {
							return 10;
						}
						boolean pairsOk = true;
						int i;
						for (i = 0; i < startPos; i += 2) {
							if (cards[i].getCode() / 4 != cards[i + 1]
									.getCode() / 4) {
								pairsOk = false;
							}
						}
						for (i = startPos + len; i < size; i += 2) {
							if (cards[i].getCode() / 4 != cards[i + 1]
									.getCode() / 4) {
								pairsOk = false;
							}
						}
						if (pairsOk)	{
							return 10;
						}
					}
				}
				return 0;
			}
		}
	}

	// 比较赢牌的方法
	public final boolean beats(int[] cards, int[] previous, int type, int size) {
		// Compares plays of the same type by the first card's rank, the highest in descending
		// order; types 6 and 10 compare the rank of the first triple, and type 11 the rank of the
		// first four of a rank.
		switch (type) {
		case 2:
		case 3:
			// Types 2 and 3 fall through into the rank test; a single code 53 wins at once, even
			// against 52, which has the same rank 13.
			if (cards[0] == 53) {
				return true;
			}
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
			if (cards[0] / 4 > previous[0] / 4) {
				return true;
			}
			break;
		case 6:
		case 10:
			if (this.findRepeatedValue(cards, size, 3) > this
					.findRepeatedValue(previous, size, 3)) {
				return true;
			}
			break;
		case 11:
			if (this.findRepeatedValue(cards, size, 4) > this
					.findRepeatedValue(previous, size, 4)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Scans from the front for the first run of timesToRepeat equal ranks (3, or 4 for any other
	 * value) and returns its rank, or 0 when none is found.
	 */
	private final int findRepeatedValue(int[] vals, int size, int timesToRepeat) {
		for (int i = 0; i < size; ++i) {
			if (timesToRepeat == 3) {
				if (vals[i] / 4 == vals[i + 1] / 4 && vals[i + 1] / 4 == vals[i + 2] / 4) {
					return vals[i] / 4;
				}
			} else if (vals[i] / 4 == vals[i + 1] / 4 && vals[i + 1] / 4 == vals[i + 2] / 4
					&& vals[i + 2] / 4 == vals[i + 3] / 4) {
				return vals[i] / 4;
			}
		}
		return 0;
	}

	// 判断牌型是否连续，至少5张才可能成立
	public final boolean isSequence(Card[] cards, int size, int type, int startAt) {
		// Requires at least 5 cards from startAt and a top rank of at most 11; type is the group
		// width (1 singles, 2 pairs, 3 triples). After the first group and the size multiple are
		// checked, each card must be exactly one rank above the card type places later: ranks
		// 5,5,4,4,3,3 with type 2 pass, since 5 = 4 + 1 and 4 = 3 + 1 at every step.
		if (size >= 5 && cards[startAt].getCode() / 4 <= 11) {
			if (type == 2) {
				if (size % 2 != 0 || cards[startAt].getCode() / 4 != cards[startAt + 1].getCode() / 4) {
					return false;
				}
			} else if (type == 3 && (size % 3 != 0 || cards[startAt].getCode() / 4 != cards[startAt + 1].getCode() / 4
							|| cards[startAt + 1].getCode() / 4 != cards[startAt + 2].getCode() / 4)) {
				return false;
			}

			for (int i = startAt; i + type < startAt + size; ++i) {
				if (cards[i].getCode() / 4 != cards[i + type].getCode() / 4 + 1) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decides whether the selected play (display index 1) may be sent, and updates leadSeat and
	 * multiplier. A non-zero type is needed, and a rocket (type 1) from another leader cannot be
	 * answered. When the local player leads, any valid type goes, opponents' shown plays are
	 * cleared and a rocket or bomb doubles the multiplier. Otherwise a rocket, or a bomb over a
	 * non-bomb, wins and doubles; any other play needs the same count and type and must beat the
	 * lead.
	 */
	private final boolean canBeatPrevious() {
		if (playTypes[1] != 0 && (playTypes[leadSeat] != 1 || leadSeat == 1)) {
			if (leadSeat == 1) {
				playedCounts[0] = -1;
				playedCounts[2] = -1;
				if (playTypes[1] < 3) {
					multiplier*= 2;
				}
				return true;		// 自己领出，炸弹时改变倍率
			} else if (playTypes[1] == 1 || playTypes[1] == 2 && playTypes[leadSeat] > 2) {
				leadSeat = 1;		// 改变领撅人
				multiplier*= 2;		// 改变倍率
				return true;
			} else if (playedCounts[1] == playedCounts[leadSeat] && playTypes[1] == playTypes[leadSeat] && this.beats(
						playedCards[1], playedCards[leadSeat], playTypes[1], playedCounts[1])) {
				leadSeat = 1;
				if (playTypes[1] == 2) {
					multiplier*= 2;
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Copies selected codes in hand order into a new 20-slot array; slots after the last selected
	 * card stay 0, so callers pair it with countSelected.
	 */
	public final int[] getSelectedValues(Card[] from, int size) {
		int i = 0;
		int[] selectedValues = new int[20];
		for (int j = 0; j < size; ++j) {
			if (from[j].isSelected()) {
				selectedValues[i++] = from[j].getCode();
			}
		}
		return selectedValues;
	}

	public final int countSelected(Card[] cardsArray, int size) {
		int selectedCount = 0;
		for (int i = 0; i < size; ++i) {
			if (cardsArray[i].isSelected()) {
				++selectedCount;
			}
		}
		return selectedCount;
	}

	/**
	 * Direction 0 moves up and any other value down, wrapping within 0 to 3 and skipping values
	 * not in bidAllowed; at least one value must be allowed or the loop never ends.
	 */
	private final void moveCursor(int direction) {
		if (direction == 0) {
			do {
				bidFocus++;
				if (bidFocus > 3) {
					bidFocus = 0;
				}
				if (bidAllowed[bidFocus]) {
					break;
				}
			} while (true);
		} else {
			do {
				bidFocus--;
				if (bidFocus < 0) {
					bidFocus = 3;
				}
				if (bidAllowed[bidFocus]) {
					break;
				}
			} while (true);
		}
	}

	/**
	 * Returns to the waiting state and lowers raised hands (status digit 2 to 1, 4 to 3), so each
	 * player has to start again; player ids, mySeat and the score texts are left untouched.
	 */
	private final void resetGame() {
		gameState = 0;
		multiplier = 1;
		bidFocus = 1;
		landlordSeat = 0;
		selectedIndex = 0;
		leadSeat = -1;
		myTurn = false;
		gameOver = false;
		onPassButton = false;
		mustLead = false;
		if (playerStatus[0] % 10 == 2 || playerStatus[0] % 10 == 4) {
			playerStatus[0]--;
		}
		if (playerStatus[1] % 10 == 2 || playerStatus[1] % 10 == 4) {
			playerStatus[1]--;
		}
		if (playerStatus[2] % 10 == 2 || playerStatus[2] % 10 == 4) {
			playerStatus[2]--;
		}
		for (int i = 0; i < 20; i++) {
			handCards[i] = null;
			selectedCards[i] = null;
			playedCards[0][i] = 0;
			playedCards[1][i] = 0;
			playedCards[2][i] = 0;
		}
		handCounts[0] = 0;
		handCounts[1] = 0;
		handCounts[2] = 0;
		playedCounts[0] = 0;
		playedCounts[1] = 0;
		playedCounts[2] = 0;
		bottomCards[0] = 0;
		bottomCards[1] = 0;
		bottomCards[2] = 0;
		playTypes[0] = 0;
		playTypes[1] = 0;
		playTypes[2] = 0;
		bidResults[0] = -1;
		bidResults[1] = -1;
		bidResults[2] = -1;
		highestBid = 0;
		for (int i = 0; i < 4; i++) {
			bidAllowed[i] = true;
		}
	}
	
	/**
	 * Inserts into the descending hand by shifting lower codes right: inserting 30 into a hand of
	 * 40,20,5 gives 40,30,20,5 and returns 4. The hand needs a free slot at index size.
	 */
	private final int insertSorted(Card card, int size) {
		int pos = size;
		while (pos > 0 && card.getCode() > handCards[pos - 1].getCode()) {
			handCards[pos] = handCards[pos - 1];
			--pos;
		}
		handCards[pos] = card;
		return size + 1;
	}
	
	private static boolean isSeat(int seat) {
		return seat >= 0 && seat < 3;
	}

	/**
	 * Returns the character at index minus '0', or -1 past the end; non-digit characters give
	 * values outside 0 to 9, which isSeat and the bid range reject.
	 */
	private static int digitAt(String msg, int index) {
		return index < msg.length() ? msg.charAt(index) - 48 : -1;
	}

	/**
	 * Reads count two-character decimal codes from start; for example, "0752" gives 7 and 52.
	 * Returns null when the text is too short, a pair is not a number or a code is outside 0 to
	 * 53. A count of 0 yields an empty array, which is how a pass comes through.
	 */
	private static int[] parseCards(String msg, int start, int count) {
		if (count < 0 || msg.length() < start + 2 * count) {
			return null;
		}
		int[] codes = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				codes[i] = Integer.parseInt(msg.substring(start + 2 * i, start + 2 * i + 2));
				if (codes[i] < 0 || codes[i] >= 54) {
					return null;
				}
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		return codes;
	}

	/**
	 * Dispatches on the first character; turnSeat is cleared first, so only messages that set it
	 * hand out a turn.
	 */
	public final void handleMessage(byte[] msgBytes) {
		String msg = new String(msgBytes);
		turnSeat = -1;
		if (msg.length() == 0) {
			return;
		}
		switch (msg.charAt(0)) {
		case 'A':
			break;
		// 'B' with only a seat digit means that seat left and the game resets; otherwise
		// characters 2 to 7 are the seat's status number.
		case 'B': {
			int seat = digitAt(msg, 1);
			if (!isSeat(seat)) {
				break;
			}
			if (msg.length() == 2) {
				playerStatus[(4 + seat - mySeat) % 3] = 0;
				showMessage(new StringBuffer().append(seatNames[(4 + seat - mySeat) % 3]).append("离开了!").toString());
				resetGame();
			} else {
				playerStatus[(4 + seat - mySeat) % 3] = Integer.parseInt(msg.substring(2, 8));
			}
			break;
		}
		// 'C' ends the game: character 1 is 0 for a win or 1 for a loss, followed by the score and
		// score text, then a reset.
		case 'C': {
			gameOver = true;
			byte winLose = (byte) (msg.charAt(1) - 48);
			score = Integer.parseInt(msg.substring(2, 6));
			scoreText = msg.substring(6, 11);
			if (winLose == 0) {
				showMessage("恭喜!你赢了" + score);
			} else if (winLose == 1) {
				showMessage("你输了" + score);
			}
			resetGame();
			break;
		}
		// 'J' deals: character 1 is the first bidder, and 17 two-digit codes follow as the local
		// hand; every seat gets 17 cards and an empty table.
		case 'J': {
			int[] codes = parseCards(msg, 2, 17);
			if (codes == null) {
				break;
			}
			gameState = 2;
			turnSeat = msg.charAt(1) - 48;
			showMessage("开始发牌！");
			for (int i = 0; i < 3; i++) {
				handCounts[i] = 17;
				playedCounts[i] = -1;
			}
			for (int i = 0; i < 17; i++) {
				int code = codes[i];
				handCards[i] = allCards[code];
				handCards[i].setSelected(false);
			}
			// The first bidder's button starts at the highest bid.
			if (turnSeat == mySeat) {
				bidFocus = 3;
			}
			updateTurn();
			showMessage("开始抓分当地主");
			break;
		}
		// 'K' reports a bid of 0 to 3 from a seat; a bid of 1 or 2 disables that value and lower
		// non-zero ones, so later bidders must go higher.
		case 'K': {
			int seat = digitAt(msg, 1);
			int bid = digitAt(msg, 2);
			if (!isSeat(seat) || bid < 0 || bid > 3) {
				break;
			}
			int pos = (seat + 4 - mySeat) % 3;
			bidResults[pos] = bid;
			if (bidResults[pos] == 0) {
				showMessage(new StringBuffer().append(seatNames[pos]).append("不要").toString());
			} else {
				showMessage(new StringBuffer().append(seatNames[pos]).append("拿").append(bidResults[pos]).append("分")
						.toString());
			}
			if (bidResults[pos] == 3) {
				highestBid = 3;
			} else if (bidResults[pos] == 2) {
				bidAllowed[2] = false;
				bidAllowed[1] = false;
			} else if (bidResults[pos] == 1) {
				bidAllowed[1] = false;
			}
			if (highestBid < bidResults[pos]) {
				highestBid = bidResults[pos];
			}
			// A bid of 3 ends bidding with no new turn; otherwise the next seat in order bids, but
			// only a local player who has not yet bid gets the turn.
			if (highestBid == 3) {
				turnSeat = -1;
			} else {
				turnSeat = seat + 1;
				if (turnSeat > 2) {
					turnSeat = 0;
				}
				if (turnSeat == mySeat && bidResults[1] == -1) {
					// When both others have bid, declining is disabled for the local player.
					if (bidResults[0] != -1 && bidResults[2] != -1) {
						bidAllowed[0] = false;
					}
					// The focus starts just above the reported bid and moves to the next allowed
					// value: after a bid of 1, it lands on 2.
					int focus = bidResults[pos];
					do {
						focus++;
						if (focus > 3) {
							focus = 0;
						}
						if (bidAllowed[focus]) {
							break;
						}
					} while (true);
					bidFocus = focus;
				} else {
					turnSeat = -1;
				}
				updateTurn();
			}
			break;
		}
		// 'L' names the landlord seat and three bottom codes; the landlord's count becomes 20, and
		// the landlord leads.
		case 'L': {
			int landlord = digitAt(msg, 1);
			int[] codes = parseCards(msg, 2, 3);
			if (!isSeat(landlord) || codes == null) {
				break;
			}
			gameState = 3;
			landlordSeat = landlord;
			leadSeat = (landlordSeat - mySeat + 4) % 3;
			showMessage(new StringBuffer().append(seatNames[(landlordSeat + 4 - mySeat) % 3]).append("当地主")
					.toString());
			for (int i = 0; i < 3; i++) {
				bottomCards[i] = (byte) codes[i];
			}
			turnSeat = landlordSeat;
			// A local landlord takes the bottom cards into its 17-card hand and must make the
			// first play.
			if (turnSeat == mySeat) {
				int count = 17;
				for (int i = 0; i < 3; i++) {
					// The three bottom cards are inserted in order so the hand stays descending
					// for classifyPlay, unselected like the dealt ones.
					allCards[bottomCards[i]].setSelected(false);
					count = insertSorted(allCards[bottomCards[i]], count);
				}
				mustLead = true;
			}
			handCounts[leadSeat] = 20;
			updateTurn();
			break;
		}
		// 'M' reports a play: character 1 is the seat, character 2 the type, then two-digit codes.
		// When the type is 1 and the message is longer than 10 characters, character 3 is a
		// sub-type, and the stored type becomes 10 plus it.
		case 'M': {
			int player = digitAt(msg, 1);
			if (!isSeat(player) || msg.length() < 3) {
				break;
			}
			// For example, "M04" followed by "2307" gives seat 0, type 4, start 3, count (7 - 3) /
			// 2 = 2, and codes 23 and 7.
			int start = (msg.charAt(2) - 48 == 1 && msg.length() > 10) ? 4 : 3;
			int count = (msg.length() - start) / 2;
			int[] codes = count > 20 ? null : parseCards(msg, start, count);
			if (codes == null) {
				break;
			}
			lastPlayer = player;
			int pos = (lastPlayer - mySeat + 4) % 3;
			playTypes[pos] = (byte) (msg.charAt(2) - 48);
			// A three-character message is a pass and keeps the lead. If the seat just before the
			// local one passes while the local player holds the lead and neither opponent has a
			// type, the local player must play; any other play takes the lead.
			if (msg.length() == 3 && playTypes[0] == 0 && playTypes[2] == 0 && leadSeat == 1 && pos == 0) {
				mustLead = true;
			} else if (msg.length() != 3) {
				leadSeat = pos;
			}
			if (playTypes[pos] == 1 && msg.length() > 10) {
				playTypes[pos] = (byte) (10 + msg.charAt(3) - 48);
				playedCounts[pos] = (byte) ((msg.length() - 4) / 2);
				handCounts[pos] = (byte) (handCounts[pos] - playedCounts[pos]);
				for (int i = 0; i < playedCounts[pos]; i++) {
					playedCards[pos][i] = codes[i];
				}
			} else {
				playedCounts[pos] = (byte) ((msg.length() - 3) / 2);
				handCounts[pos] = (byte) (handCounts[pos] - playedCounts[pos]);
				for (int i = 0; i < playedCounts[pos]; i++) {
					playedCards[pos][i] = codes[i];
				}
			}
			// The next seat in order gets the turn, and its previous play is hidden by setting its
			// count to -1.
			turnSeat = lastPlayer + 1;
			if (turnSeat > 2) {
				turnSeat = 0;
			}
			playedCounts[(turnSeat - mySeat + 4) % 3] = -1;
			updateTurn();
			break;
		}
		// Any other first character is a chat line when character 1 is 'S': byte 3 is the sender's
		// seat digit, and bytes from 4 on are big-endian two-byte characters, so bytes 0x12 and
		// 0x34 give char 0x1234. Any exception drops the line.
		default:
			// 聊天消息：每两个字节组成一个字符
			if (msg.length() > 1 && msg.charAt(1) == 'S') {
				try {
					int seat = msgBytes[3] - 48;
					int pos = (seat + 4 - mySeat) % 3;
					char[] chars = new char[(msgBytes.length - 4) / 2];

					for (int i = 4; i < msgBytes.length; i += 2) {
						// The high byte's sign bits fall off when the shifted value is cast back
						// to char, and the low byte is masked to 0 to 255.
						char high = (char) ((char) msgBytes[i] << 8);
						char low = (char) ((char) msgBytes[i + 1] & 0xff);
						chars[(i - 4) / 2] = (char) (high + low);
					}

					chatText = new StringBuffer().append(seatNames[pos]).append(": ").append(new String(chars)).toString();
				} catch (Exception ex) {
				}
			}
			break;
		}
	}

	/**
	 * Most keys act only during the local turn; outside it, key code -7 either marks the local
	 * player ready in state 0 or opens the menu.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.myTurn) {
			switch (keyCode) {
			case -7:
				if (this.menu == null) {
					this.menu = new CardGameCanvas.GameMenu();
				}
				midlet.showScreen(this.menu);
				break;
			case -6:
			case 8:	// 相当于OK键
				// Confirming while bidding sends action "2" with the focused value; updateTurn
				// then runs with turnSeat at -1, which ends the local turn.
				if (gameState == 2) {
					sendPost("2", String.valueOf(bidFocus));
					bidResults[1] = bidFocus;
					bidAllowed[bidFocus] = false;
					updateTurn();
				} else if (gameState == 3) {
					// Confirming the pass box sends action "4" and shows the local pass.
					if (onPassButton) {
						sendPost("4", "");
						playedCounts[1] = 0;
						onPassButton = false;
						mustLead = false;
						updateTurn();
					} else {
						System.gc();	// 执行垃圾回收
						// Selected codes and their Card objects feed classifyPlay, and
						// canBeatPrevious then decides whether the play is sent.
						playedCards[1] = getSelectedValues(handCards, handCounts[1]);
						playedCounts[1] = (byte) this.countSelected(handCards, handCounts[1]);
						for (int i = 0; i < playedCounts[1]; i++) {
							selectedCards[i] = allCards[playedCards[1][i]];
						}

						playTypes[1] = (byte) this.classifyPlay(selectedCards, playedCounts[1]);
						if (this.canBeatPrevious()) {
							// The message is the type digit followed by each code as two digits;
							// for example, type 4 with codes 23 and 7 gives "42307".
							String played = String.valueOf(playTypes[1]);

							for (int i = 0; i < playedCounts[1]; i++) {
								if (playedCards[1][i] < 10) {
									played = new StringBuffer().append(played).append("0")
											.append(playedCards[1][i]).toString();
								} else {
									played = new StringBuffer().append(played)
											.append(String.valueOf(playedCards[1][i])).toString();
								}
							}

							sendPost("3", played);
							updateTurn();
							// Selected cards leave the hand, and the rest keep their order; an
							// empty hand also sends action "5".
							handCards = getUnselectedCards(handCards, handCounts[1]);
							handCounts[1] = (byte) (handCounts[1] - playedCounts[1]);
							if (handCounts[1] == 0) {
								sendPost("5", "");
							}

							selectedIndex = 0;
							mustLead = false;
						} else {
							showMessage("请按规则出牌,游戏帮助中有说明");
							// A rejected play leaves the selection in place and sets the count to
							// -2, so nothing is drawn in the local play area.
							playedCounts[1] = -2;
						}
					}
				}
				break;
			// The keys paired with 6 and 4 move the card cursor right and left, with wraparound,
			// during play.
			case -4:
			case KEY_NUM6:
				if (gameState == 3) {
					++selectedIndex;
					if (selectedIndex > handCounts[1] - 1) {
						selectedIndex = 0;
					}
				}
				break;
			case -3:
			case KEY_NUM4:
				if (gameState == 3) {
					--selectedIndex;
					if (selectedIndex < 0) {
						selectedIndex = handCounts[1] - 1;
					}
				}
				break;
			// The keys paired with 8 move the bid focus down. In play they first deselect the
			// cursor card, else move onto the pass box when a play is not forced, else leave the
			// pass box.
			case -2:
			case KEY_NUM8:
				if (gameState == 2) {
					this.moveCursor(1);
				} else if (gameState == 3 && handCards[selectedIndex].isSelected()) {
					handCards[selectedIndex].setSelected(false);
				} else if (gameState == 3 && !handCards[selectedIndex].isSelected() && !onPassButton && !mustLead) {
					onPassButton = true;
				} else if (gameState == 3 && onPassButton) {
					onPassButton = false;
				}
				break;
			// The keys paired with 2 move the bid focus up, or select the cursor card unless the
			// pass box is chosen.
			case -1:
			case KEY_NUM2:
				if (gameState == 2) {
					this.moveCursor(0);
				} else if (gameState == 3 && !handCards[selectedIndex].isSelected() && !onPassButton) {
					handCards[selectedIndex].setSelected(true);
				}
			}
		} else if (gameState == 0 && keyCode == -7) {
			gameState = 1;
			if (playerStatus[1] % 10 == 1 || playerStatus[1] % 10 == 3) {
				playerStatus[1]++;
			}
			sendPost("0", "");
			showMessage("等待其它玩家开始游戏");
		} else if (keyCode == -7) {
			if (menu == null) {
				menu = new CardGameCanvas.GameMenu();
			}
			midlet.showScreen(menu);
		}

	}

	/**
	 * Returns a new 20-slot array of the unselected cards in their current order, so a descending
	 * hand stays descending.
	 */
	public final Card[] getUnselectedCards(Card[] cards, int size) {
		int count = 0;
		Card[] remaining = new Card[20];

		for (int i = 0; i < size; ++i) {
			if (!cards[i].isSelected()) {
				remaining[count++] = cards[i];
			}
		}

		return remaining;
	}

	/**
	 * Converts turnSeat into myTurn and clears it to -1 either way.
	 */
	private final void updateTurn() {
		if (turnSeat == mySeat) {
			myTurn = true;
			turnSeat = -1;
		} else {
			myTurn = false;
			turnSeat = -1;
		}

	}

	/**
	 * Makes the banner visible with the new text; drawMessage hides it after its frame count.
	 */
	private final void showMessage(String str) {
		System.gc();
		messageVisible = true;
		statusText = str;
	}

	/**
	 * Reads the player id from record 1 and joins id, table, seat and version code without
	 * separators; acceptUrl is prepared here for sendAccept.
	 */
	public final void sendGameStart(String tableId, String seatId) {
		this.playerId = Integer.parseInt(this.midlet.recordStore.readRecord(1));
		String query = new StringBuffer().append("gameStart?").append(this.playerId).append(tableId).append(seatId)
				.append(GameMIDlet.versionCode).toString();
		this.acceptUrl = new StringBuffer().append("klord/Accept?").append(this.midlet.recordStore.readRecord(1))
				.toString();
		this.midlet.requestThread.submit(
				new StringBuffer().append(GameMIDlet.serverUrl).append(query).toString(), 2);
	}
	
	/**
	 * The action code and data follow the id directly: playerId 123, action "3" and data "42307"
	 * give "klord/Post?123342307".
	 */
	public final void sendPost(String action, String data) {
		String query = new StringBuffer().append("klord/Post?").append(this.playerId).append(action).append(data)
				.toString();
		this.midlet.requestThread.submit(
				new StringBuffer().append(GameMIDlet.serverUrl).append(query).toString(), 5);
	}

	private final void sendAccept() {
		this.midlet.requestThread.submit(
				new StringBuffer().append(GameMIDlet.serverUrl).append(this.acceptUrl).toString(), 3);
	}

	/**
	 * The chat text is appended as given, right after the id.
	 */
	public final void sendChat(String text) {
		String query = new StringBuffer().append("chat?").append(this.playerId).append(text).toString();
		this.midlet.requestThread.submit(
				new StringBuffer().append(GameMIDlet.serverUrl).append(query).toString(), 4);
	}

	/**
	 * List menu opened from keyPressed; one OK command serves both the list and the chat box, told
	 * apart by the displayable.
	 */
	final class GameMenu extends List implements CommandListener {

		private TextBox chatBox;
		private Command okCommand;
		private final CardGameCanvas outer;

		GameMenu() {
			super("", List.IMPLICIT);
			outer = CardGameCanvas.this;
			append("聊天", null);
			append("返回", null);
			append("重选玩家", null);
			append("退出游戏", null);
			okCommand = new Command("确定", Command.OK, 1);
			addCommand(okCommand);
			setCommandListener(this);
		}

		public final void commandAction(Command command, Displayable displayable) {
			String choice;
			if (displayable == this && command == okCommand) {
				// The choice is matched by its label, and any label other than the first three
				// quits.
				if ((choice = this.getString(this.getSelectedIndex())).equals("聊天")) {
					this.chatBox = new TextBox("想说的话", "", 100, TextField.ANY);
					this.chatBox.addCommand(okCommand);
					this.chatBox.setCommandListener(this);
					outer.midlet.showScreen(this.chatBox);
				} else if (choice.equals("返回")) {
					outer.midlet.showScreen(outer.midlet.cardGameCanvas);
				} else if (choice.equals("重选玩家")) {
					// Reselecting tells the server with action "1", resets the game and hands
					// control to the table canvas.
					outer.sendPost("1", "");
					outer.resetGame();
					outer.midlet.tableCanvas.startGame(true);
				} else {
					outer.midlet.quit();
				}
			} else if (displayable == this.chatBox && command == okCommand) {
				// Sends the chat text and returns to the game canvas.
				outer.sendChat(this.chatBox.getString());
				outer.midlet.showScreen(outer.midlet.cardGameCanvas);
			}

		}
	}
}
