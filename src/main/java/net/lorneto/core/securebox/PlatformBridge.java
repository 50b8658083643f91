/*
 * Host-side operations handed to the native core through the tunnel start functions,
 * newSingBoxAdapter and the SingBoxAdapter constructor. Data crosses as JSON strings, DNS messages
 * as raw bytes, and file descriptors as ints.
 */
package net.lorneto.core.securebox;

public interface PlatformBridge {
    int openTun(String optionsJSON);

    String getInterfacesJSON();

    String readWIFIStateJSON();

    void autoDetectInterfaceControl(int fd);

    boolean usePlatformAutoDetectInterfaceControl();

    String findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    void startDefaultInterfaceMonitor();

    void closeDefaultInterfaceMonitor();

    void clearDNSCache();

    byte[] exchangeLocalDNS(byte[] message);

    void onServiceStopped(String reason);

    void onStatusUpdate(String statusJSON);
}
