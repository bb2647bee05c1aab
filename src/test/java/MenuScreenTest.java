/*
 * Checks the main menu of a MIDlet started without a server URL. It covers the rules and version
 * forms and their back command, and the level and gender lists. The choice made in a list goes
 * into a record, while the back command leaves that record as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {
  private static GameMIDlet midlet;
  private static MenuScreen menu;

  @BeforeClass
  public static void start() throws Exception {
    midlet = Emu.startToMenu(null);
    menu = midlet.menuScreen;
  }

  @Test
  public void rulesAndVersionShowTheirFormsAndBackReturns() {
    Emu.choose(menu, "游戏规则");
    assertSame(menu.rulesForm, Emu.current());
    // Back is called on the listener directly, and sync waits until the screen change it queues is
    // handled.
    menu.commandAction(menu.backCommand, menu.rulesForm);
    Emu.sync();
    assertSame(menu, Emu.current());
    Emu.choose(menu, "游戏版本");
    assertSame(menu.versionForm, Emu.current());
    menu.commandAction(menu.backCommand, menu.versionForm);
    Emu.sync();
    assertSame(menu, Emu.current());
  }

  @Test
  public void levelIsStoredAndTheListOpensOnIt() {
    // Level is kept in record 2 and gender in record 3, each as the chosen list index in text.
    checkStoredChoice("游戏级别", menu.levelList, 2, "高级", "中级");
  }

  @Test
  public void genderIsStoredAndTheListOpensOnIt() {
    checkStoredChoice("选择性别", menu.genderList, 3, "女", "男");
  }

  /** Chooses one entry, then backs out of the list over another, and reads the record. */
  private static void checkStoredChoice(final String entry, final List list, final int record,
      final String chosen, final String passedOver) {
    Emu.choose(menu, entry);
    assertSame(list, Emu.current());
    // A fresh record holds 0, and the list opens on that index.
    assertEquals("0", midlet.recordStore.readRecord(record));
    assertEquals("opens on the stored value", 0, list.getSelectedIndex());
    Emu.choose(menu, list, chosen, List.SELECT_COMMAND);
    assertSame(menu, Emu.current());
    String stored = midlet.recordStore.readRecord(record);
    assertEquals(chosen, list.getString(Integer.parseInt(stored)));

    // On reopening, the list shows the stored choice. Moving onto the other entry and pressing
    // back must leave the record unchanged.
    Emu.choose(menu, entry);
    assertEquals(chosen, list.getString(list.getSelectedIndex()));
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(passedOver)) {
        list.setSelectedIndex(i, true);
      }
    }
    menu.commandAction(menu.backCommand, list);
    Emu.sync();
    assertSame(menu, Emu.current());
    assertEquals("back keeps the old value", stored, midlet.recordStore.readRecord(record));
  }
}
