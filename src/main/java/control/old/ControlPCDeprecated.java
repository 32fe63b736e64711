package control.old;

import control.ControlPCNative;

/**
 * Control for clients of the old line protocol ("mode_..." lines). Its session creates it without
 * naming the operating system, so it takes that from os.name itself.
 */
public class ControlPCDeprecated extends ControlPCNative {

    public ControlPCDeprecated() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        if (operatingSystem.startsWith("windows")) {
            setOperatingSystem(OperatingSystem.WINDOWS);
        } else {
            setOperatingSystem(operatingSystem.startsWith("mac") ? OperatingSystem.MAC_OS_X
                    : OperatingSystem.LINUX);
            initializationHexKeymap();
        }
    }
}
