/*
 * Stand-in for the EQX channel library, which no registry serves. The channel to a network element
 * is plain TCP to the host and port that the system properties eqx.host (default localhost) and
 * eqx.port name.
 */
package com.huawei.uflight.qxprotocol.eqx;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection {

    private final int neId;

    public Connection(int neId) {
        this.neId = neId;
    }

    /**
     * Connects to the NE within timeoutSeconds; the session type is not used by the stand-in.
     */
    public Session getSession(short type, int timeoutSeconds) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(System.getProperty("eqx.host", "localhost"),
                    Integer.parseInt(System.getProperty("eqx.port"))), timeoutSeconds * 1000);
        } catch (IOException e) {
            socket.close();
            throw new IOException("NE " + neId + " not reachable", e);
        }
        return new Session(socket);
    }

    public void close() {
    }
}
