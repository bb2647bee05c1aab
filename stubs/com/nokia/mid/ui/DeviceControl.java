/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry here serves. It drives the
 * phone's lights, a device the emulator does not have, so it does nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

  private DeviceControl() {}

  /**
   * Sets the brightness (0..100) of the given light; there is no light to set here.
   */
  public static void setLights(final int light, final int level) {}
}
