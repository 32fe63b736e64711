package control;

import static java.awt.event.KeyEvent.*;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Controls this PC through one java.awt.Robot: pointer, keys and text, the shortcuts of the media
 * player and of the slide show, and the operating system's power commands.
 */
public class ControlPCNative implements IControlPC {

    public enum OperatingSystem { WINDOWS, LINUX, MAC_OS_X }

    public enum PowerCommand { STAND_BY, TURN_OFF, RESTART }

    /** Media players as setMultimediaMode takes them; any other number keeps VLC. */
    private static final int WINDOWS_MEDIA_PLAYER = 2;

    /** Indexes of the media commands in a row of MULTIMEDIA_KEYS. */
    private static final int PLAY = 0, STOP = 1, NEXT = 2, PREVIOUS = 3, FORWARD = 4, BACKWARD = 5,
            REPEAT = 6, MUTE = 7, VOLUME_UP = 8, VOLUME_DOWN = 9;

    /** The players' shortcuts: VLC, then Windows Media Player. */
    private static final int[][][] MULTIMEDIA_KEYS = {
        {{VK_SPACE}, {VK_S}, {VK_N}, {VK_P}, {VK_ALT, VK_RIGHT}, {VK_ALT, VK_LEFT}, {VK_L}, {VK_M},
            {VK_CONTROL, VK_UP}, {VK_CONTROL, VK_DOWN}},
        {{VK_CONTROL, VK_P}, {VK_CONTROL, VK_S}, {VK_CONTROL, VK_F}, {VK_CONTROL, VK_B},
            {VK_CONTROL, VK_SHIFT, VK_F}, {VK_CONTROL, VK_SHIFT, VK_B}, {VK_CONTROL, VK_T}, {VK_F7},
            {VK_F9}, {VK_F8}}
    };

    /** Power commands by operating system: stand-by, turn off, restart, lock, switch user. */
    private static final int LOCK = 3, SWITCH_USER = 4;
    private static final String[][] LINUX_POWER = {{"systemctl", "suspend"},
        {"systemctl", "poweroff"}, {"systemctl", "reboot"}, {"loginctl", "lock-session"},
        {"dm-tool", "switch-to-greeter"}};
    private static final String[][] WINDOWS_POWER = {
        {"rundll32.exe", "powrprof.dll,SetSuspendState", "0,1,0"}, {"shutdown", "-s", "-t", "0"},
        {"shutdown", "-r", "-t", "0"}, {"rundll32.exe", "user32.dll,LockWorkStation"},
        {"tsdiscon"}};
    private static final String[] MAC_POWER = {
        "tell application \"System Events\" to sleep",
        "tell application \"System Events\" to shut down",
        "tell application \"System Events\" to restart",
        "tell application \"System Events\" to keystroke \"q\" using {control down, command down}",
        "do shell script \"'/System/Library/CoreServices/Menu Extras/User.menu/Contents/Resources/"
                + "CGSession' -suspend\""};

    private Robot robot;
    private OperatingSystem operatingSystem = OperatingSystem.LINUX;
    /** Hex digit to key code, for text entry by character code on Linux and macOS. */
    private final Map<Character, Integer> hexKeymap = new HashMap<>();
    private int[][] multimediaKeys = MULTIMEDIA_KEYS[0];
    private int[] presentationStartKeys = {VK_F5};

    public ControlPCNative() {
        try {
            robot = new Robot();
        } catch (AWTException e) {
            System.err.println("AWTException (ControlPCNative): " + e.getMessage());
        }
    }

    @Override
    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    @Override
    public void initializationHexKeymap() {
        for (char digit = '0'; digit <= '9'; digit++) {
            hexKeymap.put(digit, VK_0 + digit - '0');
        }
        for (char digit = 'a'; digit <= 'f'; digit++) {
            hexKeymap.put(digit, VK_A + digit - 'a');
        }
    }

    /** Moves the pointer by x, y from where it is. */
    @Override
    public void mouseMovement(int x, int y) {
        Point location = MouseInfo.getPointerInfo().getLocation();
        robot.mouseMove(location.x + x, location.y + y);
    }

    /** @param action 0 presses the button, 1 releases it */
    @Override
    public void mouseLeftClick(int action) {
        mouseButton(InputEvent.BUTTON1_DOWN_MASK, action);
    }

    /** @param action 0 presses the button, 1 releases it */
    @Override
    public void mouseRightClick(int action) {
        mouseButton(InputEvent.BUTTON3_DOWN_MASK, action);
    }

    private void mouseButton(int button, int action) {
        if (action == 0) {
            robot.mousePress(button);
        } else if (action == 1) {
            robot.mouseRelease(button);
        }
    }

    @Override
    public void mouseWheeling(int turn) {
        robot.mouseWheel(turn);
    }

    @Override
    public void keyPress(int keyCode) {
        press(keyCode);
    }

    /** @param keyboardShortcut key codes joined by '+', e.g. "17+18+127" */
    @Override
    public void keyboardShortcutPress(String keyboardShortcut) {
        press(Arrays.stream(keyboardShortcut.split("\\+"))
                .mapToInt(code -> Integer.parseInt(code.trim())).toArray());
    }

    /** Presses the keys in order and releases them in reverse. */
    private void press(int... keys) {
        hold(true, keys);
        hold(false, keys);
    }

    private void hold(boolean press, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            if (press) {
                robot.keyPress(keys[i]);
            } else {
                robot.keyRelease(keys[keys.length - 1 - i]);
            }
        }
    }

    /**
     * Types the text character by character by its code: Linux as Ctrl+Shift+U, the hex code and
     * Space; macOS with Option held over the four hex digits; Windows with Alt held over the
     * decimal code on the numpad.
     */
    @Override
    public void writeText(String text) {
        text.codePoints().forEach(character -> {
            switch (operatingSystem) {
                case WINDOWS:
                    robot.keyPress(VK_ALT);
                    for (char digit : Integer.toString(character).toCharArray()) {
                        press(VK_NUMPAD0 + digit - '0');
                    }
                    robot.keyRelease(VK_ALT);
                    break;
                case MAC_OS_X:
                    robot.keyPress(VK_ALT);
                    typeHex(String.format("%04x", character));
                    robot.keyRelease(VK_ALT);
                    break;
                default:
                    press(VK_CONTROL, VK_SHIFT, VK_U);
                    typeHex(Integer.toHexString(character));
                    press(VK_SPACE);
                    break;
            }
        });
    }

    private void typeHex(String hex) {
        for (char digit : hex.toCharArray()) {
            press(hexKeymap.get(digit));
        }
    }

    /** @param mode 1 VLC, 2 Windows Media Player; another number keeps VLC */
    @Override
    public void setMultimediaMode(int mode) {
        multimediaKeys = MULTIMEDIA_KEYS[mode == WINDOWS_MEDIA_PLAYER ? 1 : 0];
    }

    @Override
    public void multimediaPlay() {
        press(multimediaKeys[PLAY]);
    }

    @Override
    public void multimediaStop() {
        press(multimediaKeys[STOP]);
    }

    @Override
    public void multimediaSkipForward() {
        press(multimediaKeys[NEXT]);
    }

    /** @param press true presses the player's seek keys, false releases them */
    @Override
    public void multimediaSkipForward(boolean press) {
        hold(press, multimediaKeys[FORWARD]);
    }

    @Override
    public void multimediaSkipBackward() {
        press(multimediaKeys[PREVIOUS]);
    }

    /** @param press true presses the player's seek keys, false releases them */
    @Override
    public void multimediaSkipBackward(boolean press) {
        hold(press, multimediaKeys[BACKWARD]);
    }

    @Override
    public void multimediaRepeat() {
        press(multimediaKeys[REPEAT]);
    }

    @Override
    public void multimediaSound() {
        press(multimediaKeys[MUTE]);
    }

    @Override
    public void multimediaSoundOn() {
        press(multimediaKeys[VOLUME_UP]);
    }

    @Override
    public void multimediaSoundOff() {
        press(multimediaKeys[VOLUME_DOWN]);
    }

    /** @param type "pdf" starts the show with Ctrl+L; anything else with F5 */
    @Override
    public void setPresentationMode(String type) {
        presentationStartKeys = "pdf".equalsIgnoreCase(type) ? new int[] {VK_CONTROL, VK_L}
                : new int[] {VK_F5};
    }

    @Override
    public void presentationLaunch() {
        press(presentationStartKeys);
    }

    @Override
    public void presentationNextSlide() {
        press(VK_PAGE_DOWN);
    }

    @Override
    public void presentationPreviousSlide() {
        press(VK_PAGE_UP);
    }

    @Override
    public void presentationClose() {
        press(VK_ESCAPE);
    }

    @Override
    public void powerCommand(PowerCommand command) {
        power(command.ordinal());
    }

    @Override
    public void powerLock() {
        power(LOCK);
    }

    @Override
    public void powerSwitchUser() {
        power(SWITCH_USER);
    }

    /** Runs the operating system's command by name, so that PATH finds it. */
    private void power(int command) {
        if (operatingSystem == OperatingSystem.MAC_OS_X) {
            Applescript.runScript(MAC_POWER[command]);
            return;
        }
        try {
            new ProcessBuilder(operatingSystem == OperatingSystem.WINDOWS ? WINDOWS_POWER[command]
                    : LINUX_POWER[command]).inheritIO().start();
        } catch (IOException e) {
            System.err.println("IOException (power command): " + e.getMessage());
        }
    }
}
