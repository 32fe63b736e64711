package app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import connection.BluetoothWifiServer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the tray server in the order a user meets them. The program is started once, as
 * Application.main starts it, in a working folder with no data.cfg; a client then drives it over
 * TCP port 64524 as the phone does. Key and pointer effects are read back from the X server in a
 * window of the test's own. Runs under Xvfb with a system tray and stubs/bin first on PATH.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    private static final int PORT = 64524, EMULATOR_PORT = 8090;
    private static final File DATA = new File("data.cfg");
    private static final File SCRIPT = new File("AppleScript.scpt");
    private static final File POWER_LOG = new File(System.getenv("POWER_STAND_IN_LOG"));
    private static final String CLIENT_INFO = "{\"service\":\"clientinfo\",\"versionCode\":10,"
            + "\"versionName\":\"1.0\",\"package\":\"cz.example.remotedesktop\"}";
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static TrayIcon trayIcon;
    private static Robot robot;
    private static JFrame window;
    private static Socket client;
    private static String listener;

    @BeforeAll
    static void startTheProgram() throws Exception {
        DATA.delete();
        POWER_LOG.delete();
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == KeyEvent.KEY_PRESSED || event.getID() == KeyEvent.KEY_RELEASED) {
                KeyEvent key = (KeyEvent) event;
                events.add((event.getID() == KeyEvent.KEY_PRESSED ? "P" : "R") + key.getKeyCode());
            } else if (event instanceof MouseWheelEvent) {
                events.add("W" + ((MouseWheelEvent) event).getWheelRotation());
            } else if (event.getID() == MouseEvent.MOUSE_PRESSED
                    || event.getID() == MouseEvent.MOUSE_RELEASED) {
                MouseEvent mouse = (MouseEvent) event;
                events.add((event.getID() == MouseEvent.MOUSE_PRESSED ? "M" : "U")
                        + mouse.getButton());
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        Application.main(new String[0]);
        trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        robot = new Robot();
    }

    @Test
    @Order(1)
    void startShowsTheTrayMenuAndTheFirstRunSavesAndStartsTheServer() throws Exception {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < trayIcon.getPopupMenu().getItemCount(); i++) {
            labels.add(trayIcon.getPopupMenu().getItem(i).getLabel());
        }
        assertEquals(List.of("Run server", "Preferences", "-", "Exit"), labels);
        assertTrue(DATA.exists());

        JFrame preferences = preferenceWindow();
        assertEquals(List.of(true, true, true), ticks(preferences));
        press(preferences, "Save");
        assertEquals("### Settings for Remote PC\nbluetooth.connection=true\nwifi.connection=true\n"
                + "restart.automatically.server=true", Files.readString(DATA.toPath()));
        // No Bluetooth adapter here (the emulator is not running): Wi-Fi alone
        await(() -> listening(PORT) != null, "the Wi-Fi server listens");
        assertEquals("Stop server", menuItem("Stop server").getLabel());
    }

    @Test
    @Order(2)
    void preferencesShowDataCfgAndSaveRewritesItWhileCancelKeepsIt() throws Exception {
        String written = "# settings\n\n  Bluetooth.Connection = TRUE \nwifi.connection=true\n"
                + "RESTART.automatically.server =  no\n";
        Files.writeString(DATA.toPath(), written);
        act(menuItem("Preferences"));
        JFrame preferences = preferenceWindow();
        assertEquals(List.of(true, true, false), ticks(preferences));
        SwingUtilities.invokeAndWait(() -> boxes(preferences).get(0).setSelected(false));
        press(preferences, "Cancel");
        assertEquals(written, Files.readString(DATA.toPath()));
        assertTrue(BluetoothWifiServer.isBluetoothServerEnabled());

        act(menuItem("Preferences"));
        JFrame again = preferenceWindow();
        SwingUtilities.invokeAndWait(() -> boxes(again).get(0).setSelected(false));
        press(again, "Save");
        assertEquals("### Settings for Remote PC\nbluetooth.connection=false\nwifi.connection=true\n"
                + "restart.automatically.server=false", Files.readString(DATA.toPath()));
        assertFalse(BluetoothWifiServer.isBluetoothServerEnabled());
    }

    @Test
    @Order(3)
    void theMenuItemStopsAndRunsTheServer() throws Exception {
        BluetoothWifiServer.setRestartEnabled(true); // "always ready" does not undo the user's stop
        act(menuItem("Stop server"));
        assertNotNull(menuItem("Run server"));
        await(() -> listening(PORT) == null, "the server stopped");
        BluetoothWifiServer.setRestartEnabled(false);
        act(trayIcon);
        act(menuItem("Run server"));
        await(() -> listening(PORT) != null, "the server runs again");
        assertEquals("Stop server", menuItem("Stop server").getLabel());
    }

    @Test
    @Order(4)
    void aWifiClientConnects() throws Exception {
        connect();
        await(() -> trayIcon.getImage() == icon("remotepc.gif"), "the connected icon");
    }

    @Test
    @Order(5)
    void clientInfoAnswersWithVersionSystemAndScreen() throws Exception {
        JSONObject info = clientInfo();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals("1.04", info.get("version"));
        assertEquals("linux", info.get("operating_system"));
        assertEquals(List.of((long) screen.width, (long) screen.height), info.get("screen_size"));
    }

    @Test
    @Order(6)
    void mouseMovesFromWhereThePointerIsPressesButtonsAndTurnsTheWheel() throws Exception {
        showWindow();
        send("{\"service\":\"mouse\",\"coe\":[15,-20]}");
        await(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(335, 300)),
                "the pointer moved by 15,-20");
        send("{\"service\":\"mouse\",\"clc\":\"ld\"}", "{\"service\":\"mouse\",\"clc\":\"lu\"}",
                "{\"service\":\"mouse\",\"clc\":\"rd\"}", "{\"service\":\"mouse\",\"clc\":\"ru\"}",
                "{\"service\":\"mouse\",\"whl\":2}");
        assertEvents("M1", "U1", "M3", "U3", "W1", "W1");
    }

    @Test
    @Order(7)
    void keyboardPressesKeysShortcutsAndTypesText() throws Exception {
        showWindow();
        send("{\"service\":\"keyboard\",\"key\":\"65\"}",
                "{\"service\":\"keyboard\",\"sct\":\"17+16+66\"}");
        assertEvents("P65", "R65", "P17", "P16", "P66", "R66", "R16", "R17");
        // Linux: Ctrl+Shift+U, the hex code (e9), Space
        send("{\"service\":\"keyboard\",\"txt\":\"\u00e9\"}");
        assertEvents("P17", "P16", "P85", "R85", "R16", "R17", "P69", "R69", "P57", "R57", "P32",
                "R32");
    }

    @Test
    @Order(8)
    void mediaSendsTheChosenPlayersShortcuts() throws Exception {
        showWindow();
        // type 0: VLC, Space plays; type 1: Windows Media Player, Ctrl+Shift+F held to seek
        send("{\"service\":\"mmedia\",\"type\":0,\"cmd\":\"py\"}",
                "{\"service\":\"mmedia\",\"type\":1,\"cmd\":\"sfd\"}");
        assertEvents("P32", "R32", "P17", "P16", "P70");
        send("{\"service\":\"mmedia\",\"cmd\":\"sfu\"}", "{\"service\":\"mmedia\",\"cmd\":\"sd\"}");
        assertEvents("R70", "R16", "R17", "P118", "R118");
    }

    @Test
    @Order(9)
    void slidesStartGoOnAndEndByTheProgramsKeys() throws Exception {
        showWindow();
        send("{\"service\":\"presentation\",\"type\":\"pdf\",\"cmd\":\"fs\"}",
                "{\"service\":\"presentation\",\"type\":\"pptx\",\"cmd\":\"fs\"}",
                "{\"service\":\"presentation\",\"cmd\":\"ns\"}",
                "{\"service\":\"presentation\",\"cmd\":\"ps\"}",
                "{\"service\":\"presentation\",\"cmd\":\"ce\"}");
        assertEvents("P17", "P76", "R76", "R17", "P116", "R116", "P34", "R34", "P33", "R33", "P27",
                "R27");
    }

    @Test
    @Order(10)
    void powerRunsTheSystemsCommands() throws Exception {
        for (String command : new String[] {"sb", "to", "rt", "lk", "su"}) {
            send("{\"service\":\"power\",\"cmd\":\"" + command + "\"}");
        }
        assertPowerLog("systemctl suspend", "systemctl poweroff", "systemctl reboot",
                "loginctl lock-session", "dm-tool switch-to-greeter");
    }

    @Test
    @Order(11)
    void projectionSendsPointerAndScreenshotsUntilEndAndShrugsOffMistakes() throws Exception {
        send("not json", "{\"service\":\"unknown\"}",
                "{\"service\":\"projection\",\"dmn\":[200,100],\"qly\":\"bmp\",\"rfh\":50,"
                        + "\"zoom\":30}", "{\"service\":\"projection\",\"cmd\":\"bgn\"}");
        JSONObject pointer = parse(packet(1));
        assertTrue(pointer.containsKey("pointer"));
        BufferedImage screenshot = ImageIO.read(new ByteArrayInputStream(packet(2)));
        // bmp falls back to png (ImageIO reads it), zoom 3.0 is clamped to 1.5
        assertEquals(300, screenshot.getWidth());
        assertEquals(150, screenshot.getHeight());

        send("{\"service\":\"projection\",\"cmd\":\"end\"}");
        client.setSoTimeout(1500);
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            for (int late = 0; ; late++) {
                assertTrue(late < 10, "packets go on after end");
                in.readInt();
                in.readNBytes(in.readInt());
            }
        } catch (SocketTimeoutException stopped) {
            client.setSoTimeout(5000);
        }
    }

    @Test
    @Order(12)
    void closeStopsTheServerAndALostClientRestartsItWhenAlwaysReady() throws Exception {
        send("{\"service\":\"close\"}");
        await(() -> listening(PORT) == null, "the server stopped");
        assertEquals("Run server", menuItem("Run server").getLabel());

        BluetoothWifiServer.setRestartEnabled(true);
        act(menuItem("Run server"));
        connect();
        clientInfo();
        newSession();
        clientInfo();
        send("{\"service\":\"close\"}");
        client = null;
        connect();
        clientInfo();
    }

    @Test
    @Order(13)
    void theOldLineProtocolDoesTheSameJobs() throws Exception {
        newSession();
        showWindow();
        send("mode_mouse", "coe:5:6", "d", "u");
        await(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(325, 326)),
                "the pointer moved by 5,6");
        send("mode_keys", "key:65", "sct:17+66", "mode_multimedia", "1", "py",
                "mode_presentation", "nt");
        assertEvents("M1", "U1", "P65", "R65", "P17", "P66", "R66", "R17", "P17", "P80", "R80",
                "R17", "P34", "R34");
        send("mode_power", "lk", "mode_close");
        assertPowerLog("loginctl lock-session");
        client = null;
        connect();
        clientInfo();
    }

    @Test
    @Order(14)
    void macOsAndWindowsBranchesRunToTheEnd() throws Exception {
        JSONObject mac = clientInfoAs("Mac OS X");
        assertEquals("mac os x", mac.get("operating_system"));
        send("{\"service\":\"power\",\"cmd\":\"to\"}");
        await(() -> read(SCRIPT).equals("tell application \"System Events\" to shut down"),
                "the AppleScript is written");

        assertEquals("windows 10", clientInfoAs("Windows 10").get("operating_system"));
        send("{\"service\":\"power\",\"cmd\":\"to\"}", "{\"service\":\"power\",\"cmd\":\"lk\"}");
        assertPowerLog("shutdown -s -t 0", "rundll32.exe user32.dll,LockWorkStation");
    }

    @Test
    @Order(15)
    void aBluetoothClientFindsTheServiceByItsUuidAndIsServed() throws Exception {
        BluetoothWifiServer.setRestartEnabled(false);
        BluetoothWifiServer.setBluetoothServerEnabled(true);
        act(menuItem("Stop server"));
        client = null;
        String classPath = System.getProperty("java.class.path");
        Process emulator = new ProcessBuilder(java(), "-cp", classPath,
                "com.intel.bluetooth.emu.EmuServer").inheritIO().start();
        try {
            await(() -> listening(EMULATOR_PORT) != null, "the Bluetooth emulator runs");
            act(menuItem("Run server"));
            await(() -> listening(PORT) != null, "the Wi-Fi server listens");
            Process bluetoothClient = new ProcessBuilder(java(), "-Dbluecove.stack=emulator",
                    "-Dbluecove.emu.rmiRegistryHost=localhost", "-cp", classPath,
                    BluetoothClient.class.getName()).redirectErrorStream(true).start();
            String answer = new String(bluetoothClient.getInputStream().readAllBytes(), UTF_8);
            assertTrue(bluetoothClient.waitFor(60, TimeUnit.SECONDS));
            assertTrue(answer.contains("\"operating_system\":\"linux\""), answer);
            // the Bluetooth client closed the Wi-Fi listener, then left
            await(() -> listening(PORT) == null, "the Wi-Fi listener closed");
            await(() -> menuItem("Run server") != null, "the server stopped");
        } finally {
            com.intel.bluetooth.BlueCoveImpl.shutdown();
            emulator.destroy();
        }
    }

    @Test
    @Order(16)
    void exitDestroysTheServerDeletesTheScriptAndEnds() throws Exception {
        BluetoothWifiServer.setBluetoothServerEnabled(false);
        act(menuItem("Run server"));
        await(() -> listening(PORT) != null, "the server runs");
        Files.writeString(SCRIPT.toPath(), "script");
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            MenuItem exit = menuItem("Exit");
            assertThrows(SecurityException.class, () -> exit.getActionListeners()[0]
                    .actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, "")));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertNull(listening(PORT));
        assertFalse(SCRIPT.exists());
    }

    /** A Bluetooth client in its own JVM on the emulator: finds the server, asks for its info. */
    public static class BluetoothClient {
        public static void main(String[] args) throws Exception {
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID("E281DCE2ED5C1F7797AA46D169DE6951", false),
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            StreamConnection connection = (StreamConnection) Connector.open(url);
            write(connection.openOutputStream(), CLIENT_INFO);
            DataInputStream in = connection.openDataInputStream();
            in.readInt();
            System.out.println(new String(in.readNBytes(in.readInt()), UTF_8));
            connection.close();
            System.exit(0);
        }
    }

    private static JSONObject clientInfoAs(String operatingSystem) throws Exception {
        String real = System.getProperty("os.name");
        System.setProperty("os.name", operatingSystem);
        try {
            newSession();
            return clientInfo();
        } finally {
            System.setProperty("os.name", real);
        }
    }

    private static JSONObject clientInfo() throws Exception {
        send(CLIENT_INFO);
        return parse(packet(1));
    }

    /** Opens a session once the server listens with a socket that no session had yet. */
    private static void connect() throws Exception {
        String[] now = new String[1];
        await(() -> (now[0] = listening(PORT)) != null && !now[0].equals(listener),
                "the server listens anew");
        listener = now[0];
        client = new Socket("localhost", PORT);
        client.setSoTimeout(5000);
    }

    /** Leaves the session without a word; "always ready" starts the server again. */
    private static void newSession() throws Exception {
        client.close();
        connect();
    }

    private static void send(String... lines) throws IOException {
        for (String line : lines) {
            write(client.getOutputStream(), line);
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        StringBuilder encoded = new StringBuilder();
        line.chars().forEach(c -> encoded.append((char) (c ^ 24)));
        out.write((encoded + "\n").getBytes(UTF_8));
        out.flush();
    }

    private static byte[] packet(int type) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        assertEquals(type, in.readInt());
        return in.readNBytes(in.readInt());
    }

    private static JSONObject parse(byte[] json) throws Exception {
        return (JSONObject) new JSONParser().parse(new String(json, UTF_8));
    }

    /** The inode of the socket listening on the port, or null. */
    private static String listening(int port) {
        String hexPort = String.format(":%04X", port);
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : read(new File(table)).split("\n")) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 9 && fields[1].endsWith(hexPort) && fields[3].equals("0A")) {
                    return fields[9];
                }
            }
        }
        return null;
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static java.awt.Image icon(String name) {
        return Toolkit.getDefaultToolkit().getImage("images" + File.separator + name);
    }

    private static MenuItem menuItem(String label) {
        for (int i = 0; i < trayIcon.getPopupMenu().getItemCount(); i++) {
            if (trayIcon.getPopupMenu().getItem(i).getLabel().equals(label)) {
                return trayIcon.getPopupMenu().getItem(i);
            }
        }
        return null;
    }

    /** Clicks a menu item or the tray icon, on the event thread as the tray does. */
    private static void act(Object source) throws Exception {
        ActionListener[] listeners = source instanceof TrayIcon
                ? ((TrayIcon) source).getActionListeners()
                : ((MenuItem) source).getActionListeners();
        SwingUtilities.invokeAndWait(() -> listeners[0].actionPerformed(
                new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")));
    }

    private static JFrame preferenceWindow() throws Exception {
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(JobsTest::isPreferences),
                "the Preferences window");
        return (JFrame) Arrays.stream(Frame.getFrames()).filter(JobsTest::isPreferences)
                .findFirst().get();
    }

    private static boolean isPreferences(Frame frame) {
        return frame.isVisible() && frame.getTitle().equals("Remote PC Server Preferences");
    }

    private static List<AbstractButton> buttons(Container container) {
        List<AbstractButton> buttons = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton) {
                buttons.add((AbstractButton) component);
            } else if (component instanceof Container) {
                buttons.addAll(buttons((Container) component));
            }
        }
        return buttons;
    }

    private static List<JCheckBox> boxes(JFrame preferences) {
        return buttons(preferences).stream().filter(b -> b instanceof JCheckBox)
                .map(b -> (JCheckBox) b).toList();
    }

    private static List<Boolean> ticks(JFrame preferences) {
        return boxes(preferences).stream().map(JCheckBox::isSelected).toList();
    }

    private static void press(JFrame preferences, String button) throws Exception {
        AbstractButton pressed = buttons(preferences).stream()
                .filter(b -> b.getText().equals(button)).findFirst().get();
        SwingUtilities.invokeAndWait(pressed::doClick);
    }

    /** The test's window has the focus and the pointer at 320,320; events so far are dropped. */
    private static void showWindow() throws Exception {
        if (window == null) {
            SwingUtilities.invokeAndWait(() -> {
                window = new JFrame("jobs");
                window.setUndecorated(true);
                window.setBounds(0, 0, 640, 640);
                window.setVisible(true);
            });
        }
        robot.mouseMove(320, 320);
        robot.mousePress(MouseEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(MouseEvent.BUTTON1_DOWN_MASK);
        await(window::isFocused, "the test window has the focus");
        robot.waitForIdle();
        Thread.sleep(200);
        events.clear();
    }

    private static void assertEvents(String... expected) throws Exception {
        await(() -> events.size() >= expected.length, "events " + List.of(expected));
        Thread.sleep(200);
        assertEquals(List.of(expected), new ArrayList<>(events));
        events.clear();
    }

    private static void assertPowerLog(String... calls) throws Exception {
        List<String> expected = new ArrayList<>();
        for (String call : calls) {
            expected.add("stand-in: " + call);
        }
        await(() -> read(POWER_LOG).lines().count() >= expected.size(), "power calls " + expected);
        // the commands run side by side, so they may land in another order
        assertEquals(expected.stream().sorted().toList(),
                read(POWER_LOG).lines().map(String::trim).sorted().toList());
        POWER_LOG.delete();
    }

    private static void await(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
