package app;

import gui.SystemTrayMenu;

import java.awt.SystemTray;

/**
 * Server application for Remote PC, main class.
 * <p>
 * Creates SystemTrayMenu for controlling the app when the system tray is supported.
 */
public class Application {
  /** Debug */
  public static final boolean D = false;

  public static final String SERVER_VERSION = "1.04";

  public static void main(String[] args) {
    if (SystemTray.isSupported()) {
      new SystemTrayMenu();
    }
  }
}
