/*
 * Tells whether something already serves the local default port by trying a short TCP connect.
 */
package com.valvafen.advisor.support;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class AdvisorAlreadyRunning {

    private static final String HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 8080;
    /**
     * Bounds the probe, so a silent port costs at most 300 ms.
     */
    private static final int CONNECT_TIMEOUT_MS = 300;

    private AdvisorAlreadyRunning() {
    }

    /**
     * True when something accepts a connection on 127.0.0.1:8080.
     */
    public static boolean isListeningOnDefaultPort() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, DEFAULT_PORT), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException ex) {
            // A refused connection, a timeout or any other I/O failure all count as not listening.
            return false;
        }
    }
}
