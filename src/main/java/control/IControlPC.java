package control;

import control.ControlPCNative.OperatingSystem;
import control.ControlPCNative.PowerCommand;

/**
 * What a client session can do on this PC: pointer, keys and text, media player, slides and power.
 */
public interface IControlPC {

    void setOperatingSystem(OperatingSystem operatingSystem);

    void initializationHexKeymap();

    void mouseMovement(int x, int y);

    void mouseLeftClick(int action);

    void mouseRightClick(int action);

    void mouseWheeling(int turn);

    void keyPress(int keyCode);

    void keyboardShortcutPress(String keyboardShortcut);

    void writeText(String text);

    void setMultimediaMode(int mode);

    void multimediaPlay();

    void multimediaStop();

    void multimediaSkipForward();

    void multimediaSkipForward(boolean press);

    void multimediaSkipBackward();

    void multimediaSkipBackward(boolean press);

    void multimediaRepeat();

    void multimediaSound();

    void multimediaSoundOn();

    void multimediaSoundOff();

    void setPresentationMode(String type);

    void presentationLaunch();

    void presentationNextSlide();

    void presentationPreviousSlide();

    void presentationClose();

    void powerCommand(PowerCommand command);

    void powerLock();

    void powerSwitchUser();
}
