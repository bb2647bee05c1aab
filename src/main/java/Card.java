import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a card.
 */
public final class Card {
  /**
   * Codes.
   */
  private byte code;
  /**
   * Flag that determines whether card is
   * selected or not.
   */
  private boolean selected = false;
  /**
   * Suits.
   */
  public static String[] suitNames = {"方片", "梅花", "红桃", "黑桃"};
  /**
   * Ranks.
   */
  public static String[] rankNames = {"J", "Q", "K", "A", "2"};
  /**
   * Icons corresponding to suits and jokers.
   */
  public static Image[] cardImages = {null, null, null, null, null, null};

  /**
   * Constructor.
   * @param code card code
   */
  public Card(final int code) {
    // Codes 0..51 are normal cards, with code / 4 as the rank index and code % 4 as the suit. Code
    // 52 is the small joker and 53 the big joker.
    this.code = (byte) code;
  }

  /**
   * Draws the card at a given position.
   * @param x location on X axis
   * @param y location on Y axis
   * @param g graphics to handle the drawing
   */
  final void draw(final int x, final int y, final Graphics g) {
    g.setColor(0xffffff);
    // Each card is a 17×23 box. Its icon sits 4 px from the right edge and 1 px from the bottom.
    g.fillRect(x, y, 17, 23);
    g.setColor(0x000000);
    g.drawRect(x, y, 17, 23);
    // The big joker uses image 5th slot index 4 with a red 0xFF0000 "M". The small joker uses
    // index 5 with a grey 0x7F7F7F "M".
    if (code == 53) {
      g.drawImage(cardImages[4], x + 17 - 4, y + 23 - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
      g.setColor(0xff0000);
      g.drawString("M", x + 2, y + 1, Graphics.TOP |
          Graphics.LEFT);
      return;
    } else if (code == 52) {
      g.drawImage(cardImages[5], x + 17 - 4, y + 23 - 1,
          Graphics.BOTTOM | Graphics.RIGHT);
      g.setColor(0x7f7f7f);
      g.drawString("M", x + 2, y + 1, Graphics.TOP |
          Graphics.LEFT);
      return;
    }
    // Suits 0 (方片) and 2 (红桃) are drawn in red.
    if (code % 4 == 2 || code % 4 == 0) {
      g.setColor(0xff0000);
    } else {
      g.setColor(0x000000);
    }
    g.drawImage(cardImages[code % 4], x + 17 - 4, y + 23 - 1,
        Graphics.BOTTOM | Graphics.RIGHT);  /* select the suit */
    
    // Rank indexes 0..7 map to 3..10: code 29 gives 29 / 4 = 7, so "10" of 梅花. Indexes 8..12 map
    // to J..2: code 50 gives rankNames[4] = "2" of 红桃.
    if (code / 4 <= 7) {
      g.drawString("" + (code / 4 + 3), x + 2, y + 1,
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawString(rankNames[code / 4 - 8], x + 2, y + 1,
          Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Returns the card name.
   * @return the card name
   */
  final String getName() {
    if (code == 53) {
      return "大王";
    } else if (code == 52) {
      return "小王";
    }
    if (code / 4 <= 7) {
      return suitNames[code % 4] + (code / 4 + 3);
    } else {
      return suitNames[code % 4] + rankNames[code / 4 - 8];
    }
  }

  /**
   * Returns the card code.
   * @return the card code
   */
  final int getCode() {
    return code;
  }

  /**
   * Returns the selected/nonselected flag.
   * @return the flag
   */
  final boolean isSelected() {
    return selected;
  }

  /**
   * Sets the card as being selected.
   * @param selected set to true to select the card.
   */
  final void setSelected(final boolean selected) {
    this.selected = selected;
  }
}
