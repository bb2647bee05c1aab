import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Defines a menu screen.
 */
public final class MenuScreen extends List implements CommandListener {
  /**
   * Icon to start the game with.
   */
  public Image startIcon;
  /**
   * Icon to load rules with.
   */
  public Image rulesIcon;
  /**
   * Icon to load version with.
   */
  public Image versionIcon;
  /**
   * Icon to exit game with.
   */
  public Image exitIcon;
  /**
   * Icon to change game's level with.
   */
  public Image levelIcon;
  /**
   * Icon to change player's gender with.
   */
  public Image genderIcon;
  /**
   * Ok command.
   */
  public Command okCommand;
  /**
   * Back command.
   */
  public Command backCommand;
  /**
   * Level menu.
   */
  public List levelList;
  /**
   * Gender menu.
   */
  public List genderList;
  /**
   * Game canvas.
   */
  public TableCanvas game;
  /**
   * Version form.
   */
  public Form versionForm;
  /**
   * Info form.
   */
  public Form rulesForm;
  /**
   * Midlet.
   */
  public GameMIDlet midlet;

  /**
   * Constructor.
   *
   * @param midlet a reference to midlet
   * @throws IOException if it can't load any icon
   */
  public MenuScreen(final GameMIDlet midlet) throws IOException {
    // begin constructor
    super("斗地主", List.IMPLICIT);

    this.midlet = midlet;

    // This canvas is started directly by the first menu entry.
    game = new TableCanvas(midlet);

    StringItem versionItem = new StringItem(null, "ShowHand, 示例工作室出品 V1.0.1.");

    /**
     * Info text.
     */
    StringItem rulesItem = new StringItem(null, "游戏规则,该游戏由三个人玩，" +
        "用一副牌，地主为一方，其余两家为另一方，双方对战，先" +
        "出完牌的一方获胜。出牌规则类似\"争上游\"。只能出大于上家的" +
        "牌，没有则空过，直到一方出完游戏结束," +
        "详情请登陆www.studio.example");

    // some shared form commands
    okCommand = new Command("确定", Command.OK, 1);
    backCommand = new Command("返回", Command.BACK, 1);

    // All icons are 12×12 cells of one strip in icons.png, taken at x = 0, 12, 72, 96, 48 and 36.
    // The strip order differs from the menu order.
    startIcon = loadIcon(0, 0, 12, 12, "icons.png");
    levelIcon = loadIcon(12, 0, 12, 12, "icons.png");
    genderIcon = loadIcon(72, 0, 12, 12, "icons.png");
    rulesIcon = loadIcon(96, 0, 12, 12, "icons.png");
    versionIcon = loadIcon(48, 0, 12, 12, "icons.png");
    exitIcon = loadIcon(36, 0, 12, 12, "icons.png");

    // commandAction matches these labels by exact text, so any label change must be made there
    // too.
    append("开始游戏", startIcon);
    append("游戏级别", levelIcon);
    append("选择性别", genderIcon);
    append("游戏规则", rulesIcon);
    append("游戏版本", versionIcon);
    append("退出游戏", exitIcon);
    // done the menu
    addCommand(okCommand);
    setCommandListener(this);
    // The version and rules forms share backCommand. Any command on them reaches the final branch
    // and returns to the menu.
    versionForm = new Form("游戏版本");
    versionForm.append(versionItem);
    versionForm.setCommandListener(this);
    versionForm.addCommand(backCommand);

    rulesForm = new Form("游戏指导");
    rulesForm.append(rulesItem);
    rulesForm.addCommand(backCommand);
    rulesForm.setCommandListener(this);


    // gender menu
    genderList = new List("请选择性别", List.IMPLICIT);

    // Entry order must stay 男, 女: the stored gender "0"/"1" is used directly as the list index
    // when the list opens.
    genderList.append("男", null);
    genderList.append("女", null);
    // done the gender menu
    genderList.addCommand(okCommand);
    genderList.addCommand(backCommand);
    genderList.setCommandListener(this);
    // level menu
    levelList = new List("选择级别", List.IMPLICIT);
    // Entry order must match the stored levels 0..3, which are used directly as the selected
    // index.
    levelList.append("初级", null);
    levelList.append("中级", null);
    levelList.append("高级", null);
    levelList.append("专业", null);
    // done the menu
    levelList.addCommand(okCommand);
    levelList.addCommand(backCommand);
    levelList.setCommandListener(this);
  }

  /**
   * Loads and extracts a given icon.
   *
   * @param x the location of he icon on bitmap
   * @param y the location of he icon on bitmap
   * @param width the width of icon
   * @param height the height of icon
   * @param fileName file to look in
   * @return extracted image
   * @throws IOException if icon could not be load
   */
  public static final Image loadIcon(final int x,
      final int y,
      final int width,
      final int height,
      final String fileName) throws IOException {
    /**
     * The whole sheet.
     */
    Image sheet = Image.createImage("/images/" + fileName);
    /**
     * The cropped image.
     */
    Image img = Image.createImage(width, height);
    // Drawing the whole sheet shifted by (-x, -y) leaves only the width×height cell at (x, y)
    // inside the blank image.
    Graphics g = img.getGraphics();
    g.drawImage(sheet, -x, -y, Graphics.LEFT | Graphics.TOP);
    // This returns an immutable snapshot of the cropped cell. The sheet is reloaded on every call.
    return Image.createImage(img);
  }

  /**
   * Handles menu action.
   *
   * @param command the command
   * @param screen the screen
   */
  public final void commandAction(final Command command, final Displayable screen) {
    String option;
    int level, gender;
    if (screen == this) {
      if (command == List.SELECT_COMMAND || command == okCommand) {
        option = getString(getSelectedIndex());
        if (option.equals("开始游戏")) {
          game.startGame(true);
        } else if (option.equals("游戏级别")) {
          // Record 2 is the level. A non-numeric value makes parseInt throw, and a value outside
          // 0..3 makes setSelectedIndex throw.
          level = Integer.parseInt(midlet.recordStore.readRecord(RecordStorage.level));
          levelList.setSelectedIndex(level, true);
          midlet.showScreen(levelList);
        } else if (option.equals("选择性别")) {
          // Record 3 is the gender and must be 0 or 1 to index the list.
          gender = Integer.parseInt(midlet.recordStore.readRecord(RecordStorage.gender));
          genderList.setSelectedIndex(gender, true);
          midlet.showScreen(genderList);
        } else if (option.equals("游戏规则")) {
          midlet.showScreen(rulesForm);
        } else if (option.equals("游戏版本")) {
          midlet.showScreen(versionForm);
        } else if (option.equals("退出游戏")) {
          midlet.quit();
        }
      }
    } else if (screen == genderList
        && (command == List.SELECT_COMMAND || command == okCommand)) {
      int selected = genderList.getSelectedIndex();
      option = genderList.getString(selected);
      if (option.equals("男")) {
        midlet.recordStore.writeRecord(RecordStorage.gender, "0");
      } else if (option.equals("女")) {
        midlet.recordStore.writeRecord(RecordStorage.gender, "1");
      }
      midlet.showMenu();
    } else if (screen == levelList
        && (command == List.SELECT_COMMAND || command == okCommand)) {
      int selected = levelList.getSelectedIndex();
      option = levelList.getString(selected);
      if (option.equals("初级")) {
        midlet.recordStore.writeRecord(RecordStorage.level, "0");
      } else if (option.equals("中级")) {
        midlet.recordStore.writeRecord(RecordStorage.level, "1");
      } else if (option.equals("高级")) {
        midlet.recordStore.writeRecord(RecordStorage.level, "2");
      } else if (option.equals("专业")) {
        midlet.recordStore.writeRecord(RecordStorage.level, "3");
      }
      midlet.showMenu();
    } else {
      // Back and any other command on the forms and lists return to the menu without saving.
      midlet.showMenu();
    }
  }
}
