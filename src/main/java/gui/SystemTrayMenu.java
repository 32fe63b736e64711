/*
 * Puts a tray icon with a popup menu (run/stop, preferences, exit) on the system tray and drives
 * one BluetoothWifiServer instance from it. The constructor first loads the settings through
 * checkReadConfigFile, which also creates the Preference object, then builds the menu and icon,
 * creates the server and starts it unless this is a first run. startServer and stopServer update
 * the shared static state (runningServer, menu label, icon image) and report through
 * showServerStatus, which turns each Message into a tray balloon. The static methods, which
 * Preference also calls, rely on statics that only the constructor sets.
 */
package gui;

import connection.BluetoothWifiServer;
import control.Applescript;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

/**
 * GUI manager class for system tray menu.
 */
public class SystemTrayMenu {

    private static boolean runningServer = true; // start the server once the tray icon is set up
    /**
     * Static so that the static start, stop and status methods can use it; set once by the
     * constructor.
     */
    private static BluetoothWifiServer btwfServer;
    private static Preference myPreference;
    private static TrayIcon trayIcon;
    /**
     * Its label switches between "Run server" and "Stop server" as the server is started or
     * stopped.
     */
    private static MenuItem switchItem;
    private MenuItem exitItem;
    private MenuItem preferenceItem;

    /* Possible message from server. */
    public enum Message {

        SERVER_STARTED_BOTH, // wifi and bluetooth available
        SERVER_STARTED_BT, // bluetooth available
        SERVER_STARTED_WF, // wifi available
        SERVER_STARTED_WF_WITHOUT_BT, // server start without bluetooth
        SERVER_STARTED_NO_ENABLED, // server start without wifi nor bluetooth
        SERVER_STOPPED, // server terminated by user
        SERVER_STOPPED_FROM_MENU, // server terminated from the tray menu, not restarted
        CLIENT_IS_CONNECTED, // client connected successfully
        BLUETOOTH_DISABLED, // bluetooth is not available
        ERROR_SERVER_FAILURE, // unknown reason
        ERROR_IO_EXCEPTION, // IOException raised
        ERROR_NULL_EXCEPTION, // NullPointerException raised
        INFO_SERVER_RUNNING, // server is running
        INFO_SERVER_STOPPED // server is turned off
    };

    /**
     * Creates the GUI for the system menu within the operating system.
     */
    public SystemTrayMenu() {
        // Must come first: it sets myPreference, which startServer may open, and clears
        // runningServer on a first run so that the server is not started below.
        checkReadConfigFile();

        SystemTray tray = SystemTray.getSystemTray();

        // Create an popup menu component
        PopupMenu popup = new PopupMenu();

        Image image = Toolkit.getDefaultToolkit().getImage("images"
                + File.separator + "remotepc-cancel.gif");

        switchItem = new MenuItem("Run server");
        switchItem.addActionListener(listener);

        preferenceItem = new MenuItem("Preferences");
        preferenceItem.addActionListener(listener);

        exitItem = new MenuItem("Exit");
        exitItem.addActionListener(listener);

        popup.add(switchItem);
        popup.add(preferenceItem);
        popup.addSeparator();
        popup.add(exitItem);

        trayIcon = new TrayIcon(image, "Remote PC Server", popup);
        // The icon's own action event, whose trigger depends on the platform, shows a running or
        // stopped status balloon through the listener.
        trayIcon.addActionListener(listener);

        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            // A failed add is only logged; construction continues, and the server is still created
            // and possibly started.
            System.err.println("AWTException (SystemTrayMenu): " + e.getMessage());
        }

        btwfServer = new BluetoothWifiServer();
        // On a first run this is false, and the server starts when the first Preference window is
        // left.
        if (runningServer) {
            startServer();
        }
    }

    /**
     * Start the Bluetooth/WiFi server.
     */
    public static void startServer() {
        BluetoothWifiServer.Status code = btwfServer.start();
        // Both ready codes count as a start; any other status is reported as the Bluetooth adapter
        // being unavailable.
        if (code == BluetoothWifiServer.Status.NOT_CONNECTED_READY
                || code == BluetoothWifiServer.Status.NOT_CONNECTED_READY_WITHOUT_BT) {
            // With both transports turned off there is nothing to listen on, so the preferences
            // window opens, the server counts as not running and the menu label is left unchanged.
            if (!BluetoothWifiServer.isBluetoothServerEnabled()
                    && !BluetoothWifiServer.isWifiServerEnabled()) {
                showServerStatus(Message.SERVER_STARTED_NO_ENABLED);
                myPreference.createAndShowGUI();
                runningServer = false;
            } else {
                switchItem.setLabel("Stop server");
                trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"
                        + File.separator + "remotepc-waiting.gif"));
                // NOT_CONNECTED_READY picks its message from the enabled flags: both on gives
                // SERVER_STARTED_BOTH, Bluetooth only gives SERVER_STARTED_BT, and otherwise Wi-Fi
                // only; the other ready code means Wi-Fi came up without Bluetooth.
                if (code == BluetoothWifiServer.Status.NOT_CONNECTED_READY) {
                    if (BluetoothWifiServer.isWifiServerEnabled()
                            && BluetoothWifiServer.isBluetoothServerEnabled()) {
                        showServerStatus(Message.SERVER_STARTED_BOTH);
                    } else if (BluetoothWifiServer.isBluetoothServerEnabled()) {
                        showServerStatus(Message.SERVER_STARTED_BT);
                    } else {
                        showServerStatus(Message.SERVER_STARTED_WF);
                    }
                } else {
                    showServerStatus(Message.SERVER_STARTED_WF_WITHOUT_BT);
                }
                runningServer = true;
            }
        } else {
            runningServer = false;
            showServerStatus(Message.BLUETOOTH_DISABLED);
        }
    }

    /**
     * Stops the Bluetooth/WiFi server.
     *
     * @param reason termination reason
     */
    public static void stopServer(Message reason) {
        // Cleared before destroy and before any restart, so the menu and isRunningServer report
        // stopped until startServer sets the flag again.
        runningServer = false;
        btwfServer.destroy();

        switchItem.setLabel("Run server");
        trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"
                + File.separator + "remotepc-cancel.gif"));
        // For example, reason ERROR_SERVER_FAILURE with restart on shows the failure balloon and
        // then calls startServer, which can set the label back to "Stop server".
        showServerStatus(reason);

        // With restart enabled, every reason except an I/O error or a stop from the menu starts the
        // server again at once.
        if (BluetoothWifiServer.isRestartEnabled()
                && reason != SystemTrayMenu.Message.ERROR_IO_EXCEPTION
                && reason != SystemTrayMenu.Message.SERVER_STOPPED_FROM_MENU) {
            startServer();
        }
    }

    /**
     * Show the status of the server to user.
     *
     * @param code constant code
     */
    public static void showServerStatus(SystemTrayMenu.Message code) {
        String err, msg;
        // Every Message constant has its own case, so each call shows one balloon; only
        // CLIENT_IS_CONNECTED also changes the icon.
        switch (code) {
            case SERVER_STARTED_BOTH:
                trayIcon.displayMessage("Information",
                        "Server is running and waiting "
                        + "for Bluetooth or Wi-Fi connection of a client.",
                        TrayIcon.MessageType.INFO);
                break;
            case SERVER_STARTED_BT:
                trayIcon.displayMessage("Information",
                        "Server is running and waiting "
                        + "for Bluetooth connection of a client.",
                        TrayIcon.MessageType.INFO);
                break;
            case SERVER_STARTED_WF:
                trayIcon.displayMessage("Information",
                        "Server is running and waiting for Wi-Fi connection of a client.",
                        TrayIcon.MessageType.INFO);
                break;
            case SERVER_STARTED_WF_WITHOUT_BT:
                trayIcon.displayMessage("Warning",
                        "Wi-Fi connection is running, Bluetooth is down.",
                        TrayIcon.MessageType.WARNING);
                break;
            case SERVER_STARTED_NO_ENABLED:
                trayIcon.displayMessage("Warning",
                        "Neither Bluetooth nor Wi-Fi connection is enabled.",
                        TrayIcon.MessageType.WARNING);
                break;
            case SERVER_STOPPED_FROM_MENU:
            case SERVER_STOPPED:
                trayIcon.displayMessage("Information",
                        "Server is stopped.",
                        TrayIcon.MessageType.INFO);
                break;
            case CLIENT_IS_CONNECTED:
                // The plain icon marks a connected client; startServer sets the waiting icon and
                // stopServer the cancel icon.
                trayIcon.setImage(Toolkit.getDefaultToolkit().getImage("images"
                        + File.separator + "remotepc.gif"));
                trayIcon.displayMessage("Remote PC Server",
                        "Connected successfully.",
                        TrayIcon.MessageType.INFO);
                break;
            case BLUETOOTH_DISABLED:
                // Appends the server's error report in parentheses to the balloon text, as the I/O
                // exception case below also does.
                err = btwfServer.getErrorReport();
                msg = "Bluetooth adapter is not available. "
                        + "The server can not be launched. ("
                        + err + ")";
                trayIcon.displayMessage("Error", msg, TrayIcon.MessageType.ERROR);
                break;
            case ERROR_SERVER_FAILURE:
                trayIcon.displayMessage("Error",
                        "Server was forcibly terminated.",
                        TrayIcon.MessageType.ERROR);
                break;
            case ERROR_IO_EXCEPTION:
                err = btwfServer.getErrorReport();
                msg = "I/O exception: Try restart the server. ("
                        + err + ")";
                trayIcon.displayMessage("Error", msg, TrayIcon.MessageType.ERROR);
                break;
            case ERROR_NULL_EXCEPTION:
                trayIcon.displayMessage("Error",
                        "Null exception: Try restart the server.",
                        TrayIcon.MessageType.ERROR);
                break;
            case INFO_SERVER_RUNNING:
                trayIcon.displayMessage("Information",
                        "Server is running.",
                        TrayIcon.MessageType.INFO);
                break;
            case INFO_SERVER_STOPPED:
                trayIcon.displayMessage("Information",
                        "Server is turned off.",
                        TrayIcon.MessageType.INFO);
                break;
        }
    }

    private void checkReadConfigFile() {
        String currentDirectory = System.getProperty("user.dir");
        // Resolved against the working directory, so starting the program from another directory
        // looks for a different data.cfg.
        File configFile = new File(currentDirectory, "data.cfg");
        try {
            if (!configFile.exists()) {
                // A missing file is created empty, and Preference opens its window at once with
                // all options on; runningServer is set false so that the constructor leaves the
                // start to that window.
                configFile.createNewFile();
                myPreference = new Preference(configFile, true);
                runningServer = false;
            } else {
                myPreference = new Preference(configFile, false);
                // Loads the existing file into the BluetoothWifiServer flags before the
                // constructor creates the server.
                myPreference.readPreference();
            }
        } catch (IOException e) {
            // If the file cannot be created, the Preference object is made in normal mode, so no
            // window opens, and both transports are enabled with automatic restart off.
            myPreference = new Preference(configFile, false);
            BluetoothWifiServer.setBluetoothServerEnabled(true);
            BluetoothWifiServer.setWifiServerEnabled(true);
            BluetoothWifiServer.setRestartEnabled(false);
        }
    }

    /**
     * Action which is performed when something in the system tray is triggered.
     */
    ActionListener listener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Starts or stops according to runningServer; a stop from here passes
            // SERVER_STOPPED_FROM_MENU.
            if (e.getSource() == switchItem) {
                if (!runningServer) {
                    startServer();
                } else {
                    stopServer(SystemTrayMenu.Message.SERVER_STOPPED_FROM_MENU);
                }
            } else if (e.getSource() == preferenceItem) {
                // createAndShowGUI returns at once if a preferences window is already open.
                myPreference.createAndShowGUI();
            } else if (e.getSource() == exitItem) {
                // Destroys the server and calls Applescript.deleteScript before System.exit ends
                // the JVM.
                btwfServer.destroy();
                Applescript.deleteScript();
                System.exit(0);
            } else if (e.getSource() == trayIcon) {
                if (runningServer) {
                    showServerStatus(SystemTrayMenu.Message.INFO_SERVER_RUNNING);
                } else {
                    showServerStatus(SystemTrayMenu.Message.INFO_SERVER_STOPPED);
                }
            }
        }
    };

    /**
     * Preference reads this so that it starts the server after its first-run window only when the
     * server is not already running.
     */
    public static boolean isRunningServer() {
        return runningServer;
    }
}
