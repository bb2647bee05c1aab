/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: a Canvas that is
 * shown on the whole screen, with no title or command bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
