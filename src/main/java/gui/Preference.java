/*
 * Shows a small Swing window with three checkboxes for the Bluetooth, Wi-Fi and auto-restart
 * settings, and keeps them in step with a key=value configuration file and with the static flags
 * of BluetoothWifiServer. readPreference loads the file, or the defaults, into those flags;
 * prepareChoices builds the checkboxes from the flags; savePreference writes the checkbox states
 * back to both the file and the flags. In first-settings mode the constructor opens the window,
 * and leaving it by Save, Cancel or the close box saves the choices, starts the server through
 * SystemTrayMenu if it is not running, and ends that mode. The windowIsOpen flag stops a second
 * window from being built while one is showing.
 */
package gui;

import connection.BluetoothWifiServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Preference window class GUI.
 */
public class Preference {

    private JFrame frame;
    private JCheckBox checkboxBluetooth;
    private JCheckBox checkboxWifi;
    private JCheckBox checkboxRestart;
    private JButton cancel;
    private JButton save;
    /**
     * Read line by line by readPreference and rewritten in full by savePreference.
     */
    private File configFile;
    /**
     * True until the first window is left; while true, readPreference ignores the file, and
     * leaving the window saves and starts the server.
     */
    private boolean firstSettings;
    /**
     * Set when the window is built and cleared on both exit paths (buttons and close box), so
     * createAndShowGUI returns early instead of opening a duplicate.
     */
    private boolean windowIsOpen = false;

    /**
     * Creates a new instance of Preference
     *
     * @param configFile configuration file
     * @param firstSettings true when no configuration exists yet; the window is shown at once
     */
    public Preference(File configFile, boolean firstSettings) {
        this.configFile = configFile;
        this.firstSettings = firstSettings;
        // Only a first run opens the window here; otherwise it waits for createAndShowGUI to be
        // called from the tray menu.
        if (firstSettings) {
            createAndShowGUI();
        }
    }

    /**
     * Creates the preference window.
     */
    public void createAndShowGUI() {
        if (windowIsOpen) {
            return;
        }

        windowIsOpen = true;

        // Create and setup the window
        frame = new JFrame("Remote PC Server Preferences");
        // DISPOSE_ON_CLOSE frees only this window, so closing the preferences does not end the
        // tray application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Add content to the window
        JComponent newContentPane = prepareChoices();
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);

        // Display the window
        frame.pack();
        frame.setVisible(true);

        // Settings of the window
        frame.setResizable(false);
        // Runs only for the close box: dispose() from the buttons does not fire windowClosing, so
        // the first-run save and server start here cannot happen twice.
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                if (firstSettings) {
                    savePreference();
                    if (!SystemTrayMenu.isRunningServer()) {
                        SystemTrayMenu.startServer();
                    }
                    firstSettings = false;
                }
                windowIsOpen = false;
            }
        });

        // Position of the window (center)
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int w = frame.getSize().width;
        int h = frame.getSize().height;
        // Centres the packed frame; for example, a 1920x1080 screen and a 400x300 frame give x =
        // 760 and y = 390.
        int x = (dim.width - w) / 2;
        int y = (dim.height - h) / 2;
        frame.setLocation(x, y);

        Image icon = Toolkit.getDefaultToolkit().getImage("images"
                + File.separator + "remotepc.gif");
        frame.setIconImage(icon);
    }

    /**
     * Prepare panel with choices settings for preferences.
     *
     * @return created panel
     */
    private JPanel prepareChoices() {
        // Refreshes the BluetoothWifiServer flags first, so the checkboxes below show the stored
        // values or the first-run defaults.
        readPreference();

        JPanel mainPane = new JPanel(new BorderLayout());
        // Zero rows with one column stacks the checkboxes vertically, one per row.
        JPanel choices = new JPanel(new GridLayout(0, 1));
        TitledBorder borderGeneral = BorderFactory.createTitledBorder("General");
        choices.setBorder(borderGeneral);

        checkboxBluetooth = new JCheckBox("enable Bluetooth connection");
        checkboxBluetooth.setFont(new Font("Tahoma", Font.PLAIN, 12));
        checkboxBluetooth.setSelected(BluetoothWifiServer.isBluetoothServerEnabled());

        checkboxWifi = new JCheckBox("enable Wi-Fi connection");
        checkboxWifi.setFont(new Font("Tahoma", Font.PLAIN, 12));
        checkboxWifi.setSelected(BluetoothWifiServer.isWifiServerEnabled());

        checkboxRestart = new JCheckBox("server always ready for a connection");
        checkboxRestart.setFont(new Font("Tahoma", Font.PLAIN, 12));
        checkboxRestart.setSelected(BluetoothWifiServer.isRestartEnabled());

        JLabel tip = new JLabel("<html>If unchecked \"server always ready for a connection\""
                + "<br /> when the connection is terminated, server must"
                + "<br /> be manually started to allow a new connection."
                + "<br /><br /><strong>Tip:</strong> If you own Bluetooth Remote PC only,"
                + "<br /> it is better to disable Wi-Fi connection (it's useless).</html>");
        tip.setFont(new Font("Tahoma", Font.PLAIN, 12));

        choices.add(checkboxBluetooth);
        choices.add(checkboxWifi);
        choices.add(checkboxRestart);

        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);

        JPanel buttons = new JPanel(flowLayout);
        cancel = new JButton("Cancel");
        cancel.addActionListener(myAction);
        save = new JButton("Save");
        save.addActionListener(myAction);

        buttons.add(cancel);
        buttons.add(save);

        mainPane.add(choices, BorderLayout.NORTH);
        mainPane.add(tip, BorderLayout.CENTER);
        mainPane.add(buttons, BorderLayout.SOUTH);

        mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return mainPane;
    }

    /**
     * Action which is performed when something in the window is triggered.
     */
    ActionListener myAction = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Save writes the file in any mode; outside a first run, Cancel leaves both the file
            // and the flags untouched.
            if (e.getSource() == save) {
                savePreference();
            }

            if (firstSettings) {
                // On a first run, Cancel still saves, so the empty file created for that run
                // receives the shown defaults and later runs read settings from it.
                if (e.getSource() == cancel) {
                    savePreference();
                }
                if (!SystemTrayMenu.isRunningServer()) {
                    SystemTrayMenu.startServer();
                }
                firstSettings = false;
            }
            windowIsOpen = false;
            frame.dispose();
        }
    };

    /**
     * Save preferences to configuration file.
     */
    private void savePreference() {
        // FileWriter truncates, so afterwards the file holds only the header line and the three
        // keys in this order.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(configFile))) {
            out.write("### Settings for Remote PC");
            out.newLine();

            String s = checkboxBluetooth.isSelected() ? "true" : "false";
            out.write("bluetooth.connection=" + s);
            out.newLine();

            s = checkboxWifi.isSelected() ? "true" : "false";
            out.write("wifi.connection=" + s);
            out.newLine();

            s = checkboxRestart.isSelected() ? "true" : "false";
            out.write("restart.automatically.server=" + s);
            out.close();

            // The flags change only after every line is written; on an IOException they keep their
            // old values and only the error dialog appears.
            BluetoothWifiServer.setBluetoothServerEnabled(checkboxBluetooth.isSelected());
            BluetoothWifiServer.setWifiServerEnabled(checkboxWifi.isSelected());
            BluetoothWifiServer.setRestartEnabled(checkboxRestart.isSelected());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame,
                    "Configuration file can not be written.",
                    "Preference error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Read preferences from configuration file.
     */
    public void readPreference() {
        // On a first run all three options are turned on and the file is not read.
        if (firstSettings) {
            BluetoothWifiServer.setBluetoothServerEnabled(true);
            BluetoothWifiServer.setWifiServerEnabled(true);
            BluetoothWifiServer.setRestartEnabled(true);
        } else {
            try (BufferedReader in = new BufferedReader(new FileReader(configFile))) {
                String readline;

                while ((readline = in.readLine()) != null) {
                    // Empty lines and lines starting with '#' are skipped, and a line without '='
                    // is ignored.
                    if (readline.length() > 0 && readline.charAt(0) != '#') {
                        int begin = readline.indexOf('=');
                        if (begin != -1) {
                            String value = readline.substring(begin + 1).trim().toLowerCase();
                            String preference = readline.substring(0, begin).trim().toLowerCase();

                            // Key and value are trimmed and lower-cased, so " WiFi.Connection =
                            // TRUE " enables Wi-Fi, while any other value, such as yes or 1, turns
                            // the option off. A key missing from the file leaves its flag
                            // unchanged, and unknown keys are ignored.
                            boolean b = value.equals("true");
                            if (preference.equals("bluetooth.connection")) {
                                BluetoothWifiServer.setBluetoothServerEnabled(b);
                            } else if (preference.equals("wifi.connection")) {
                                BluetoothWifiServer.setWifiServerEnabled(b);
                            } else if (preference.equals("restart.automatically.server")) {
                                BluetoothWifiServer.setRestartEnabled(b);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // frame is still null if no window has been built yet, and the dialog then has no
                // owner window; after the error, all three options fall back to on.
                JOptionPane.showMessageDialog(frame,
                        "Configuration file can not be read.",
                        "Preference error",
                        JOptionPane.ERROR_MESSAGE);

                BluetoothWifiServer.setBluetoothServerEnabled(true);
                BluetoothWifiServer.setWifiServerEnabled(true);
                BluetoothWifiServer.setRestartEnabled(true);
            }
        }
    }
}
