/*
 * Answers UDP discovery requests on a port (default 25100), so that clients on the local network
 * can find this agent. start(port) runs the service on a thread named HostDaemon. That thread
 * binds the socket and loops on receive until it is interrupted or the stop flag is set. A packet
 * matching the discovery word gets one reply datagram for each IPv4 address of each active
 * physical interface. Each reply carries the optional agent name, an http URL built from that
 * address and the configured server port, the version and the OS.
 */
package components.core;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.core.manager.ConfigManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HostService implements Runnable {
    /**
     * Default UDP port; the int constructor and start(port) replace it before run binds the
     * socket.
     */
    public int port = 25100;
    private boolean stop = false;
    private boolean started = false;

    private final String discoverPacket = "discoverscbox";
    public Thread thread = null;

    DatagramSocket socket = null;

    public HostService(int port) {
        this.port = port;
    }

    public HostService() { }

    /**
     * Creates the service and runs it on its own thread; the returned instance is the handle for
     * stop() and isStarted().
     */
    public static HostService start(int port) {
        HostService hs = new HostService(port);
        hs.thread = new Thread(hs, "HostDaemon");
        hs.thread.start();

        return hs;
    }

    /**
     * Interrupting alone would not end a thread blocked in receive, so closing the socket makes
     * receive throw and the loop then sees the interrupt. Needs start() to have set thread.
     */
    public void stop() {
        thread.interrupt();
        if (socket != null)
            socket.close();
    }

    @Override
    public void run() {
        try {

            socket = new DatagramSocket(port);
            while (!Thread.currentThread().isInterrupted() && !isStop()) {
                try {
                    // A fresh 200-byte buffer each round, because the previous packet's data was
                    // replaced by the reply.
                    byte[] buffer = new byte[200];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                    // Set just before the blocking receive, so isStarted turns true once the
                    // socket is bound and listening.
                    started = true;
                    socket.receive(packet);
                    byte[] data = packet.getData();
                    // The string spans all 200 bytes; trim strips the trailing zero bytes (they
                    // sort below space) along with whitespace, and the compare ignores case.
                    String receivedData = new String(data);
                    if (receivedData.trim().toLowerCase().equals(discoverPacket)) {

                        LogManager.logger.getLog().info("Received discover from:" + packet.getAddress().toString().replace("/", " "));
                        String sendMe = "";
                        NetworkInterface ni;
                        Enumeration en = NetworkInterface.getNetworkInterfaces();
                        while (en.hasMoreElements()) {
                            ni = (NetworkInterface) en.nextElement();
                            if (ni.isLoopback())
                                continue;
                            if (ni.isVirtual())
                                continue;
                            if (!ni.isUp())
                                continue;

                            // One reply per IPv4 address, so a host with two qualifying addresses
                            // sends two datagrams, each with a URL the sender can try.
                            for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                                try {
                                    InetAddress inetAddressDest = interfaceAddress.getAddress();
                                    if (inetAddressDest instanceof Inet4Address) {
                                        sendMe = "";
                                        if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getNetworkConfig().getAgentName()))
                                            sendMe += ConfigManager.getCurrentConfig().getNetworkConfig().getAgentName() + "|";
                                        sendMe += "http://" + inetAddressDest.getHostAddress() + ":" +  ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort();
                                        sendMe += "|Version: " + RuntimeUtils.getInstance().packages.get(0).implementationVersion + "|" +
                                                "Os: " + RuntimeUtils.getInstance().osName + " (" + RuntimeUtils.getInstance().osVersion + ")";

                                        byte[] sendData = sendMe.getBytes();
                                        // Reusing the received packet sends the reply back to the
                                        // sender's address and port.
                                        packet.setData(sendData);
                                        packet.setLength(sendData.length);
                                        socket.send(packet);
                                    }
                                }
                                catch (Exception exSend) {
                                    // A failure on one address is reported and the remaining
                                    // addresses are still tried.
                                    ErrorHandler.handleException(exSend);
                                }
                            }
                        }
                        LogManager.logger.getLog().info("Discover response has been sent.");
                    }
                }
                catch (SocketException se) {
                    // The closed-socket error is the expected result of stop(), so it is not
                    // reported.
                    if (!se.getMessage().equalsIgnoreCase("socket closed"))
                        ErrorHandler.handleException(se);
                }
                catch (Exception ex) {
                    ErrorHandler.handleException(ex);
                }
            }
            socket.close();
        } catch (Exception ex) {
            ErrorHandler.handleException(ex);
        }
    }

    /**
     * Synchronized so a flag written by another thread is seen by the receive loop.
     */
    public synchronized boolean isStop() {
        return this.stop;
    }

    public synchronized void setStop(final boolean stop) {
        this.stop = stop;
    }

    public synchronized boolean isStarted() {
        return this.started;
    }
}
