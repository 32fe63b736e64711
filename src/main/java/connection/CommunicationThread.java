/*
 * Reads commands line by line from a client stream, XOR-decodes each line, and turns it into
 * desktop actions through an IControlPC implementation. The first decoded line picks the protocol.
 * If the client is still unidentified and the line does not start with '{', the legacy plain-text
 * protocol is used with a ControlPCDeprecated controller; there, "mode_" lines choose a Mode and
 * later lines are read within that mode. Otherwise each line is parsed as a JSON object and routed
 * by its "service" field. The constructor picks the operating system for the native controller,
 * starts a helper thread that waits for a "clientinfo" message and then writes server details
 * back, and creates the CapturedImage that shares the same output stream. Outgoing messages are
 * framed as a 4-byte big-endian packet type, a 4-byte big-endian length and the UTF-8 payload.
 */
package connection;

import app.Application;

import control.ControlPCNative;
import control.IControlPC;
import control.image.CapturedImage;
import control.image.ConstantDesktopUpdateThread;
import control.image.GuardingCoordinatesThread;
import control.old.ControlPCDeprecated;

import gui.SystemTrayMenu;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Runs its whole read loop on its own thread; the loop ends at end of stream, on a close command,
 * or on an I/O error.
 */
public class CommunicationThread extends Thread {
    /**
     * Starts as a ControlPCNative set up in the constructor, and is replaced by a
     * ControlPCDeprecated for the rest of the connection once the legacy protocol is detected in
     * run.
     */
    private IControlPC controlPC;
    /**
     * Writes to the same output stream as sendServerInformation, and receives the projection
     * settings and pointer coordinates sent by the client.
     */
    private CapturedImage mCaptureImage;
    /**
     * Null until the first projection "bgn" command; each later "bgn" cancels the old thread and
     * stores a new one.
     */
    private ConstantDesktopUpdateThread constantThread;
    private GuardingCoordinatesThread guardThread;
    private BufferedReader bfReader;
    private OutputStream outputStream;
    /**
     * Stays null until the first recognised "mode_" line; it is read only in the legacy branch.
     */
    private Mode currentMode;

    /**
     * Legacy-protocol modes; each one decides how every following non-mode line is interpreted.
     */
    private enum Mode {
        MOUSE,
        KEYBOARD,
        MULTIMEDIA,
        PRESENTATION,
        POWER,
        PROJECTION,
        KEYS
    }

    /**
     * REMOTE_PC is set when the clientinfo package equals PACKAGE_REMOTE_PC, BLUETOOTH_REMOTE_PC
     * for any other package, and UNKNOWN when the legacy protocol is detected.
     */
    private enum App {
        REMOTE_PC, BLUETOOTH_REMOTE_PC, UNKNOWN
    }

    /**
     * Written by the reading thread and polled by ServerInformationThread, so volatile makes the
     * write visible across threads; null means the client has not identified itself yet.
     */
    private volatile App typeClient = null;

    /**
     * Compared case-insensitively with the "package" field of a clientinfo message.
     */
    private static final String PACKAGE_REMOTE_PC = "cz.example.remotedesktop";
    /**
     * A versionCode equal to this value sends every later line down the legacy branch; this also
     * applies when a JSON clientinfo message reports versionCode 3.
     */
    private static final int VERSION_DEPRECATED = 3;

    /**
     * XORed with every character of each incoming line in encryptDecrypt.
     */
    private static final int key = 24;

    // Create instance of Charset for UTF-8
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Defaults to 0, so lines take the JSON branch until the value is set to VERSION_DEPRECATED.
     */
    private long versionCode;
    private String versionName;

    /**
     * Sets up readers and the controller only; no input is read until run is called.
     */
    public CommunicationThread(InputStream in, OutputStream out) {
        bfReader = new BufferedReader(new InputStreamReader(in, UTF8_CHARSET));
        outputStream = out;

        // Determine OS where is a server working
        controlPC = new ControlPCNative();
        // The value is lower-cased so the prefix checks match, for example "Windows 10" becomes
        // "windows 10".
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        if (operatingSystem.startsWith("windows")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.WINDOWS);
        } else if (operatingSystem.startsWith("linux")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.LINUX);
            // The hex keymap is initialised for Linux, Mac and the fallback case, but not for
            // Windows.
            controlPC.initializationHexKeymap();
        } else if (operatingSystem.startsWith("mac")) {
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.MAC_OS_X);
            controlPC.initializationHexKeymap();
        } else {
            System.err.println("Unsupported operating system.");
            // After the warning, an unrecognised system is handled exactly like Linux.
            controlPC.setOperatingSystem(ControlPCNative.OperatingSystem.LINUX);
            controlPC.initializationHexKeymap();
        }

        // The helper thread sleeps at least 500 ms before it touches outputStream, and it writes
        // only once typeClient is set by run.
        new ServerInformationThread().start();

        // Shares outputStream, so captured frames and server-information packets go out on the
        // same stream.
        mCaptureImage = new CapturedImage(outputStream);
    }

    @Override
    public void run() {
        String cmd = null;
        JSONParser parser = new JSONParser();

        try {
            // readLine returns null at end of stream, which ends the loop with cmd still null;
            // that case is handled after the loop.
            while ((cmd = bfReader.readLine()) != null) {
                // Every line is decoded before any check, because even the '{' test below looks at
                // the decoded text.
                cmd = encryptDecrypt(cmd);
                // The check only runs while the client is unidentified; once typeClient becomes
                // UNKNOWN, the legacy choice is fixed for the connection.
                if (typeClient == null && cmd.charAt(0) != '{') {
                    typeClient = App.UNKNOWN;
                    versionCode = VERSION_DEPRECATED;
                    controlPC = new ControlPCDeprecated();
                }
                //Remote Bluetooth mode
                if (versionCode == VERSION_DEPRECATED) {
                    // A recognised mode line is consumed with continue, and "mode_close" stops the
                    // server and leaves the loop. A line that contains "mode_" but matches none of
                    // these falls through to the current mode's handling.
                    if (cmd.contains("mode_")) {
                        if (cmd.equals("mode_mouse")) {
                            currentMode = Mode.MOUSE;
                            continue;
                        } else if (cmd.equals("mode_keyboard")) {
                            currentMode = Mode.KEYBOARD;
                            continue;
                        } else if (cmd.equals("mode_multimedia")) {
                            currentMode = Mode.MULTIMEDIA;
                            continue;
                        } else if (cmd.equals("mode_presentation")) {
                            currentMode = Mode.PRESENTATION;
                            continue;
                        } else if (cmd.equals("mode_power")) {
                            currentMode = Mode.POWER;
                            continue;
                        } else if (cmd.equals("mode_projection")) {
                            currentMode = Mode.PROJECTION;
                            continue;
                        } else if (cmd.equals("mode_keys")) {
                            currentMode = Mode.KEYS;
                            continue;
                        } else if (cmd.equals("mode_close")) {
                            SystemTrayMenu.stopServer(SystemTrayMenu.Message.SERVER_STOPPED);
                            break;
                        }
                    }

                    switch (currentMode) {
                        case MOUSE: {
                            // Single-character lines are button events. Longer lines carry a
                            // three-letter prefix and one separator character, followed by values.
                            // For example, "coe:120:45" gives substring(4) = "120:45", so x = 120
                            // and y = 45, and "whl:-3" gives turn -3.
                            if (cmd.length() > 1) {
                                String what = cmd.substring(0, 3);
                                if (what.equals("coe")) {
                                    String[] coordinates = cmd.substring(4).split(":");
                                    int x = Integer.parseInt(coordinates[0]);
                                    int y = Integer.parseInt(coordinates[1]);
                                    controlPC.mouseMovement(x, y);
                                } else if (what.equals("whl")) {
                                    int turn = Integer.parseInt(cmd.substring(4));
                                    controlPC.mouseWheeling(turn);
                                }
                            } else {
                                // Argument 0 means press and 1 means release, for both buttons.
                                switch (cmd.charAt(0)) {
                                    // Press left
                                    case 'd':
                                        controlPC.mouseLeftClick(0);
                                        break;
                                    // Release left
                                    case 'u':
                                        controlPC.mouseLeftClick(1);
                                        break;
                                    // Press right
                                    case 'e':
                                        controlPC.mouseRightClick(0);
                                        break;
                                    // Release right
                                    case 'v':
                                        controlPC.mouseRightClick(1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case KEYBOARD:
                            // The whole decoded line is typed as text.
                            controlPC.writeText(cmd);
                            break;
                        case MULTIMEDIA: {
                            // A one-character line is a digit shifted up by one, so "0" selects
                            // multimedia mode 1; the JSON "type" field gets the same +1 shift.
                            if (cmd.length() == 1) {
                                controlPC.setMultimediaMode(Integer.parseInt(cmd) + 1);
                            } else if (cmd.equals("sp")) {
                                controlPC.multimediaStop();
                            } else if (cmd.equals("sb")) {
                                controlPC.multimediaSkipBackward();
                            } else if (cmd.equals("sbd")) {
                                controlPC.multimediaSkipBackward(true);
                            } else if (cmd.equals("sbu")) {
                                controlPC.multimediaSkipBackward(false);
                            } else if (cmd.equals("py")) {
                                controlPC.multimediaPlay();
                            } else if (cmd.equals("sf")) {
                                controlPC.multimediaSkipForward();
                            } else if (cmd.equals("sfd")) {
                                controlPC.multimediaSkipForward(true);
                            } else if (cmd.equals("sfu")) {
                                controlPC.multimediaSkipForward(false);
                            } else if (cmd.equals("rt")) {
                                controlPC.multimediaRepeat();
                            } else if (cmd.equals("sd")) {
                                controlPC.multimediaSound();
                            } else if (cmd.equals("sn")) {
                                controlPC.multimediaSoundOn();
                            } else if (cmd.equals("so")) {
                                controlPC.multimediaSoundOff();
                            }
                            break;
                        }
                        case PRESENTATION:
                            // These legacy codes (cr, bk, nt, re) differ from the JSON
                            // presentation codes (fs, ps, ns, ce) that trigger the same actions.
                            if (cmd.equals("cr")) {
                                controlPC.presentationLaunch();
                            } else if (cmd.equals("bk")) {
                                controlPC.presentationPreviousSlide();
                            } else if (cmd.equals("nt")) {
                                controlPC.presentationNextSlide();
                            } else if (cmd.equals("re")) {
                                controlPC.presentationClose();
                            }
                            break;
                        case POWER:
                            // "sb" and "rt" mean standby and restart here, while in MULTIMEDIA the
                            // same codes mean skip backward and repeat; the current mode decides
                            // which applies.
                            if (cmd.equals("sb")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.STAND_BY);
                            } else if (cmd.equals("to")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.TURN_OFF);
                            } else if (cmd.equals("rt")) {
                                controlPC.powerCommand(ControlPCNative.PowerCommand.RESTART);
                            } else if (cmd.equals("lk")) {
                                controlPC.powerLock();
                            } else if (cmd.equals("su")) {
                                controlPC.powerSwitchUser();
                            }
                            break;
                        case PROJECTION: {
                            // Coordinates, wheel turns and button events are read exactly as in
                            // MOUSE.
                            if (cmd.length() > 1) {
                                String what = cmd.substring(0, 3);
                                if (what.equals("coe")) {
                                    String[] coordinates = cmd.substring(4).split(":");
                                    int x = Integer.parseInt(coordinates[0]);
                                    int y = Integer.parseInt(coordinates[1]);
                                    controlPC.mouseMovement(x, y);
                                } else if (what.equals("whl")) {
                                    int turn = Integer.parseInt(cmd.substring(4));
                                    controlPC.mouseWheeling(turn);
                                } else if (what.equals("dmn")) {

                                } else if (what.equals("qly")) {

                                } else if (what.equals("fps")) {

                                } else if (what.equals("end")) {

                                }
                            } else {
                                switch (cmd.charAt(0)) {
                                    // Press left
                                    case 'd':
                                        controlPC.mouseLeftClick(0);
                                        break;
                                    // Release left
                                    case 'u':
                                        controlPC.mouseLeftClick(1);
                                        break;
                                    // Press right
                                    case 'e':
                                        controlPC.mouseRightClick(0);
                                        break;
                                    // Release right
                                    case 'v':
                                        controlPC.mouseRightClick(1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case KEYS: {
                            // "key:65" presses key code 65, and "sct:" is followed by a shortcut
                            // string that is passed on unchanged.
                            String what = cmd.substring(0, 3);
                            if (what.equals("key")) {
                                int keyCode = Integer.parseInt(cmd.substring(4));
                                controlPC.keyPress(keyCode);
                            } else if (what.equals("sct")) {
                                final String keyboardShortcut = cmd.substring(4);
                                controlPC.keyboardShortcutPress(keyboardShortcut);
                            }
                            break;
                        }
                        default:
                            System.err.println("Unknown command: " + cmd);
                            break;
                    }
                } else {
                    // Json object
                    try {
                        // A malformed line raises ParseException, which is caught per line, so the
                        // error is printed and reading continues with the next line.
                        JSONObject jsonObject = (JSONObject) parser.parse(cmd);

                        // The service name is matched case-insensitively. One object may carry
                        // several keys, and each present key is applied in the order checked
                        // below.
                        String service = (String) jsonObject.get("service");

                        if (service.equalsIgnoreCase("mouse")) {
                            if (jsonObject.containsKey("coe")) {
                                // json-simple parses JSON integers as Long, which is why the array
                                // elements are cast to long before being narrowed to int.
                                JSONArray jsonArray = (JSONArray) jsonObject.get("coe");
                                long x = (long) jsonArray.get(0);
                                long y = (long) jsonArray.get(1);
                                controlPC.mouseMovement((int) x, (int) y);
                                // While the constant update thread is running, the pointer
                                // position is also passed to the capture, so projected frames
                                // follow the pointer.
                                if (constantThread != null && constantThread.isAlive()) {
                                    mCaptureImage.changeCoordinates((int) x, (int) y);
                                }
                            }
                            if (jsonObject.containsKey("clc")) {
                                // "ld"/"lu" press and release the left button and "rd"/"ru" the
                                // right, using the same 0/1 convention as the legacy protocol.
                                String clc = (String) jsonObject.get("clc");
                                if (clc.equalsIgnoreCase("ld")) {
                                    controlPC.mouseLeftClick(0);
                                } else if (clc.equalsIgnoreCase("lu")) {
                                    controlPC.mouseLeftClick(1);
                                } else if (clc.equalsIgnoreCase("rd")) {
                                    controlPC.mouseRightClick(0);
                                } else if (clc.equalsIgnoreCase("ru")) {
                                    controlPC.mouseRightClick(1);
                                }
                            }
                            if (jsonObject.containsKey("whl")) {
                                long whl = (long) jsonObject.get("whl");
                                controlPC.mouseWheeling((int) whl);
                            }
                        } else if (service.equalsIgnoreCase("keyboard")) {
                            if (jsonObject.containsKey("key")) {
                                // The key code arrives as a JSON string and is parsed to an int.
                                // When key, sct and txt are all present, they run in that order.
                                String keyCode = (String) jsonObject.get("key");
                                controlPC.keyPress(Integer.parseInt(keyCode));
                            }

                            if(jsonObject.containsKey("sct")) {
                                String shortcut = (String) jsonObject.get("sct");
                                controlPC.keyboardShortcutPress(shortcut);
                            }

                            if (jsonObject.containsKey("txt")) {
                                String txt = (String) jsonObject.get("txt");
                                controlPC.writeText(txt);
                            }
                        } else if (service.equalsIgnoreCase("mmedia")) {
                            if (jsonObject.containsKey("type")) {
                                // The type is shifted up by one, so type 0 selects multimedia mode
                                // 1, matching the legacy digit handling.
                                long type = (long) jsonObject.get("type") + 1;
                                controlPC.setMultimediaMode((int) type);
                            }
                            if (jsonObject.containsKey("cmd")) {
                                String cmd1 = (String) jsonObject.get("cmd");
                                if (cmd1.equalsIgnoreCase("sp")) {
                                    controlPC.multimediaStop();
                                } else if (cmd1.equalsIgnoreCase("sb")) {
                                    controlPC.multimediaSkipBackward();
                                } else if (cmd1.equalsIgnoreCase("sbd")) {
                                    controlPC.multimediaSkipBackward(true);
                                } else if (cmd1.equalsIgnoreCase("sbu")) {
                                    controlPC.multimediaSkipBackward(false);
                                } else if (cmd1.equalsIgnoreCase("py")) {
                                    controlPC.multimediaPlay();
                                } else if (cmd1.equalsIgnoreCase("sf")) {
                                    controlPC.multimediaSkipForward();
                                } else if (cmd1.equalsIgnoreCase("sfd")) {
                                    controlPC.multimediaSkipForward(true);
                                } else if (cmd1.equalsIgnoreCase("sfu")) {
                                    controlPC.multimediaSkipForward(false);
                                } else if (cmd1.equalsIgnoreCase("rt")) {
                                    controlPC.multimediaRepeat();
                                } else if (cmd1.equalsIgnoreCase("sd")) {
                                    controlPC.multimediaSound();
                                } else if (cmd1.equalsIgnoreCase("sdon")) {
                                    controlPC.multimediaSoundOn();
                                } else if (cmd1.equalsIgnoreCase("sdoff")) {
                                    controlPC.multimediaSoundOff();
                                }
                            }
                        } else if (service.equalsIgnoreCase("presentation")) {
                            if (jsonObject.containsKey("type")) {
                                String type = (String) jsonObject.get("type");
                                controlPC.setPresentationMode(type);
                            }
                            if (jsonObject.containsKey("cmd")) {
                                String cmd1 = (String) jsonObject.get("cmd");
                                if (cmd1.equalsIgnoreCase("fs")) {
                                    controlPC.presentationLaunch();
                                } else if (cmd1.equalsIgnoreCase("ps")) {
                                    controlPC.presentationPreviousSlide();
                                } else if (cmd1.equalsIgnoreCase("ns")) {
                                    controlPC.presentationNextSlide();
                                } else if (cmd1.equalsIgnoreCase("ce")) {
                                    controlPC.presentationClose();
                                }
                            }
                        } else if (service.equalsIgnoreCase("power")) {
                            if (jsonObject.containsKey("cmd")) {
                                String cmd1 = (String) jsonObject.get("cmd");
                                if (cmd1.equalsIgnoreCase("sb")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.STAND_BY);
                                } else if (cmd1.equalsIgnoreCase("to")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.TURN_OFF);
                                } else if (cmd1.equalsIgnoreCase("rt")) {
                                    controlPC.powerCommand(ControlPCNative.PowerCommand.RESTART);
                                } else if (cmd1.equalsIgnoreCase("lk")) {
                                    controlPC.powerLock();
                                } else if (cmd1.equalsIgnoreCase("su")) {
                                    controlPC.powerSwitchUser();
                                }
                            }
                        } else if (service.equalsIgnoreCase("projection")) {
                            if (jsonObject.containsKey("dmn")) {
                                // The client's screen size, sent as a [width, height] integer
                                // array.
                                JSONArray jsonArray = (JSONArray) jsonObject.get("dmn");
                                long w = (long) jsonArray.get(0);
                                long h = (long) jsonArray.get(1);
                                mCaptureImage.setAndroidDimensions((int) w, (int) h);
                            }
                            if (jsonObject.containsKey("qly")) {
                                String quality = (String) jsonObject.get("qly");
                                mCaptureImage.setQuality(quality);
                            }
                            if (jsonObject.containsKey("rfh")) {
                                long constantRefresh = (long) jsonObject.get("rfh");
                                mCaptureImage.setConstantRefresh(constantRefresh);
                            }
                            if (jsonObject.containsKey("zoom")) {
                                // Zoom arrives as an integer count of tenths; for example 15
                                // becomes 15f / 10 = 1.5f.
                                float zoom = (long) jsonObject.get("zoom");
                                zoom = zoom / 10;
                                mCaptureImage.setZoom(zoom);
                            }
                            if (jsonObject.containsKey("cmd")) {
                                String cmd1 = (String) jsonObject.get("cmd");
                                // "bgn" (re)starts the frame-sending threads and "end" stops them.
                                if (cmd1.equalsIgnoreCase("bgn")) {
                                    initiateSendingScreenFrames();
                                } else if (cmd1.equalsIgnoreCase("end")) {
                                    cancelSendingScreenFrames();
                                }
                            }
                        } else if (service.equalsIgnoreCase("close")) {
                            SystemTrayMenu.stopServer(SystemTrayMenu.Message.SERVER_STOPPED);
                            // Leaving the loop with a non-null cmd keeps the end-of-stream
                            // handling below from firing.
                            break;
                        } else if (service.equalsIgnoreCase("clientinfo")) {
                            if (jsonObject.containsKey("versionCode")) {
                                // If the client reports 3 here, all later lines are handled by the
                                // legacy branch.
                                versionCode = (long) jsonObject.get("versionCode");
                            }
                            if (jsonObject.containsKey("versionName")) {
                                versionName = (String) jsonObject.get("versionName");
                            }
                            if (jsonObject.containsKey("package")) {
                                String packageApp = (String) jsonObject.get("package");
                                if (packageApp.equalsIgnoreCase(PACKAGE_REMOTE_PC)) {
                                    // Setting typeClient releases ServerInformationThread from its
                                    // wait, so the server details are sent.
                                    typeClient = App.REMOTE_PC;
                                } else {
                                    typeClient = App.BLUETOOTH_REMOTE_PC;
                                }
                            }
                        } else {
                            System.err.println("Unknown JSON object: " + jsonObject.toString());
                        }
                    } catch (ParseException ex) {
                        System.err.println("ParseException: " + ex.getMessage());
                    }
                }
            }
        } catch (IOException ex) {
            // An I/O error is reported only while the server is still marked running.
            if (SystemTrayMenu.isRunningServer()) {
                BluetoothWifiServer.setErrorReport(ex.getMessage());
                SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
            }
        }
        // cmd is null after end of stream, and also when an I/O error happened before any line was
        // read; in either case a running server is stopped.
        if (cmd == null && SystemTrayMenu.isRunningServer()) {
            SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_NULL_EXCEPTION);
        }
    }

    /**
     * Inner thread that reads the enclosing instance's typeClient and writes to its outputStream.
     */
    class ServerInformationThread extends Thread {

        @Override
        public void run() {
            try {
                Thread.sleep(500);

                // Waits grow by one second per round while the client is unidentified: 1 s, 2 s, 3
                // s, then it gives up at i = 3. In total it waits up to 0.5 + 6 = 6.5 s before
                // returning without sending anything.
                for (int i = 0; ; i++) {
                    // Give up once the client has not identified itself after three waits
                    if (i >= 3 && typeClient == null) {
                        return;
                    }
                    if (typeClient == null) {
                        Thread.sleep(1000 * (i + 1));
                    } else {
                        break;
                    }
                }

                // Legacy-protocol clients never receive server information.
                if (typeClient == App.UNKNOWN) {
                    return;
                }

                sendServerInformation();
            } catch (InterruptedException ex) {
                System.err.println("InterruptedException: " + ex.getMessage());
            }
        }

        /**
         * Builds a JSON object with the server version, the lower-cased OS name and the screen
         * size as [width, height].
         */
        public void sendServerInformation() {
            JSONObject obj = new JSONObject();
            obj.put("version", Application.SERVER_VERSION);
            obj.put("operating_system", System.getProperty("os.name").toLowerCase());

            JSONArray list = new JSONArray();
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            list.add(dim.width);
            list.add(dim.height);

            obj.put("screen_size", list);

            try {
                // The length header counts UTF-8 bytes, not characters, so multi-byte names are
                // framed correctly.
                byte[] data = obj.toJSONString().getBytes(UTF8_CHARSET);
                outputStream.write(toBytes(CapturedImage.PACKET_JSON_OBJECT));
                outputStream.write(toBytes(data.length));
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Runs on the reading thread whenever a projection "bgn" command arrives.
     */
    private void initiateSendingScreenFrames() {
        // A repeated begin replaces the running threads instead of adding to them.
        cancelSendingScreenFrames();
        constantThread = new ConstantDesktopUpdateThread(mCaptureImage);
        guardThread = new GuardingCoordinatesThread(mCaptureImage);
        // Only the constant update thread gets top priority; the guard thread keeps the default.
        constantThread.setPriority(Thread.MAX_PRIORITY);
        constantThread.start();
        guardThread.start();
    }

    /**
     * Only threads that are still alive are cancelled, but closeBaos is called every time, even
     * when no projection was running.
     */
    private void cancelSendingScreenFrames() {
        if (constantThread != null && constantThread.isAlive()) {
            constantThread.cancel();
        }
        if (guardThread != null && guardThread.isAlive()) {
            guardThread.cancel();
        }
        mCaptureImage.closeBaos();
    }

    /**
     * XOR is its own inverse, so the same method encodes and decodes. For example, 'A' (65) ^ 24 =
     * 89 ('Y'), and 89 ^ 24 = 65 again. It works on UTF-16 chars, so bits above the low five are
     * left unchanged.
     */
    private String encryptDecrypt(String textToEncrypt) {
        StringBuilder outputString = new StringBuilder();
        for (int i = 0; i < textToEncrypt.length(); i++) {
            char x = textToEncrypt.charAt(i);
            x = (char) (x ^ key);
            outputString.append(x);
        }
        return outputString.toString();
    }

    /**
     * Decode UTF-8 bytes to string
     */
    private String decodeUTF8(byte[] bytes) {
        // Malformed byte sequences are replaced with the replacement character by this String
        // constructor rather than raising an exception.
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Encode string to UTF_8 format
     */
    private byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }

    /**
     * Encodes big-endian, most significant byte first; for example 300 becomes 00 00 01 2C.
     * Negative values keep their two's-complement bytes.
     */
    public static byte[] toBytes(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) i;

        return result;
    }
}
