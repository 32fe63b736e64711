package connection;

import gui.SystemTrayMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Class BluetoothWifiServer. Can be used for Bluetooth and WiFi server creation.
 * Implements starting, communication and closing both communication way
 * using threads.
 * Threads: WifiConnectionThread, BluetoothConnectionThread, CommunicationThread
 */
public class BluetoothWifiServer {
  private static final String serverUUID = "E281DCE2ED5C1F7797AA46D169DE6951";
  private static final int PORT = 64524;
  private Status connectionStatus = Status.NOT_CONNECTED_STOPPED;

  /** Server start options, usage depends on user settings */
  private static boolean bluetoothServerEnabled, wifiServerEnabled, restartEnabled;

  private StreamConnectionNotifier streamConnectionNotifier;
  private StreamConnection streamConnection;
  private ServerSocket serverSocket;
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  /** Used for Bluetooth and WiFi communication RX/TX */
  private CommunicationThread communicationThread;

  /** Class BluetoothConnectionThread. Waits for a Bluetooth client and starts the communication with it */
  class BluetoothConnectionThread extends Thread {
    @Override
    public void run() {
      try {
        streamConnectionNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + serverUUID + ";name=RemotePCServer");
        streamConnection = streamConnectionNotifier.acceptAndOpen();
        inputStream = streamConnection.openInputStream();
        outputStream = streamConnection.openOutputStream();
        readWriteCommunication();
        connectionStatus = Status.CONNECTED_BT;
        cancelWifi();
        SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.CLIENT_IS_CONNECTED);
      } catch (IOException e) {
        if (connectionStatus != Status.CONNTECTED_WF && connectionStatus != Status.NOT_CONNECTED_STOPPED) {
          System.err.println("BluetoothConnectionThread error: " + e.getMessage());
          cancelBluetooth();
          connectionStatus = Status.NOT_CONNECTED_READY;
          errorReport = e.getMessage();
          SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
        }
      }
    }
  }

  /** Class WifiConnectionThread. Waits for a Wi-Fi client and starts the communication with it */
  class WifiConnectionThread extends Thread {
    @Override
    public void run() {
      try {
        serverSocket = new ServerSocket(PORT);
        socket = serverSocket.accept();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        readWriteCommunication();
        connectionStatus = Status.CONNTECTED_WF;
        cancelBluetooth();
        SystemTrayMenu.showServerStatus(SystemTrayMenu.Message.CLIENT_IS_CONNECTED);
      } catch (IOException e) {
        if (connectionStatus != Status.CONNECTED_BT && connectionStatus != Status.NOT_CONNECTED_STOPPED) {
          System.err.println("WifiConnectionThread error: " + e.getMessage());
          cancelWifi();
          connectionStatus = Status.NOT_CONNECTED_READY;
          errorReport = e.getMessage();
          SystemTrayMenu.stopServer(SystemTrayMenu.Message.ERROR_IO_EXCEPTION);
        }
      }
    }
  }

  /** Starts the enabled servers. When both are enabled, the first client to connect closes the other one.
   * If the Bluetooth stack is not available, only the Wi-Fi server is started.
   * @return Status connectionStatus */
  public BluetoothWifiServer.Status start() {
    try {
      if (bluetoothServerEnabled) {
        if (connectionStatus == Status.NOT_CONNECTED_STOPPED) {
          LocalDevice.getLocalDevice();
          connectionStatus = Status.NOT_CONNECTED_READY;
          setDiscoverablePC();
        }
      } else {
        connectionStatus = Status.NOT_CONNECTED_READY;
      }
      if (connectionStatus == Status.NOT_CONNECTED_READY) {
        if (bluetoothServerEnabled) new BluetoothConnectionThread().start();
        if (wifiServerEnabled) new WifiConnectionThread().start();
      }
    } catch (BluetoothStateException e) {
      System.err.println("BluetoothStateException (BT not available): " + e.getMessage());
      connectionStatus = Status.ERROR_BLUETOOTH_STACK;
      errorReport = e.getMessage();
    }
    if (wifiServerEnabled && connectionStatus == Status.ERROR_BLUETOOTH_STACK) {
      new WifiConnectionThread().start();
      connectionStatus = Status.NOT_CONNECTED_READY_WITHOUT_BT;
    }
    return connectionStatus;
  }

  /** Makes the PC discoverable for other Bluetooth devices */
  private void setDiscoverablePC() {
    try {
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      connectionStatus = Status.NOT_CONNECTED_READY;
    } catch (BluetoothStateException e) {
      System.err.println("BluetoothStateException (setDiscoverable): " + e.getMessage());
      connectionStatus = Status.ERROR_BLUETOOTH_STACK;
      errorReport = e.getMessage();
    }
  }

  /** Creates communicationThread and starts receiving messages from client*/
  private void readWriteCommunication() {
    communicationThread = new CommunicationThread(inputStream, outputStream);
    communicationThread.start();
  }

  /** Closes all streams and connections. Sets connection status to stopped */
  public void destroy() {
    try {
      if (outputStream != null) {
        outputStream.close(); outputStream = null; }
      if (inputStream != null) {
        inputStream.close(); inputStream = null; }
      switch (connectionStatus) {
        case CONNECTED_BT:
          cancelBluetooth();
          break;
        case CONNTECTED_WF:
          cancelWifi();
          break;
        case NOT_CONNECTED_READY:
        case NOT_CONNECTED_READY_WITHOUT_BT:
          connectionStatus = Status.NOT_CONNECTED_STOPPED;
          cancelBluetooth();
          cancelWifi();
          break;
        default:
          break;
      }
      connectionStatus = Status.NOT_CONNECTED_STOPPED;
    } catch (IOException e) {
      System.err.println("Input/Output stream closing error: " + e.getMessage());
    }
  }

  public static boolean isBluetoothServerEnabled() {
    return bluetoothServerEnabled;
  }

  public static boolean isWifiServerEnabled() {
    return wifiServerEnabled;
  }

  public static boolean isRestartEnabled() {
    return restartEnabled;
  }

  public static void setBluetoothServerEnabled(boolean bt) {
    bluetoothServerEnabled = bt;
  }

  public static void setWifiServerEnabled(boolean wf) {
    wifiServerEnabled = wf;
  }

  public static void setRestartEnabled(boolean restart) {
    restartEnabled = restart;
  }

  /**
   * All connectionStatuses that can occur when managing the connection process.
   */
  public enum Status {
    CONNECTED_BT,
    CONNTECTED_WF,
    NOT_CONNECTED_READY,
    NOT_CONNECTED_READY_WITHOUT_BT,
    NOT_CONNECTED_STOPPED,
    ERROR_BLUETOOTH_STACK,
    SET_DISCOVERABLE_MODE
  }

  /** Closes the Bluetooth connection and its connection notifier */
  public void cancelBluetooth() {
    try {
      if (streamConnection != null) {
        streamConnection.close(); streamConnection = null; }
      if (streamConnectionNotifier != null) {
        streamConnectionNotifier.close(); streamConnectionNotifier = null; }
      } catch (IOException e) {
      System.err.println("Could not close properly Bluetooth stream, " + e.getMessage());
    }
  }

  /** Closes the Wi-Fi client socket and the server socket */
  public void cancelWifi() {
    try {
      if (socket != null) {
        socket.close(); socket = null; }
      if (serverSocket != null) {
        serverSocket.close(); serverSocket = null; }
    } catch (IOException e) {
      System.err.println("Could not close properly Wi-Fi stream. " + e.getMessage());
    }
  }

  private static String errorReport;

  public String getErrorReport() {
    return errorReport;
  }

  public static void setErrorReport(String error) {
    errorReport = error;
  }
}
