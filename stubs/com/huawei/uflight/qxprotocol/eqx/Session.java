/*
 * Stand-in for the EQX channel library, which no registry serves: a session over one TCP socket.
 * A daemon thread hands every chunk it reads to the session handler.
 */
package com.huawei.uflight.qxprotocol.eqx;

import com.huawei.uflight.qxprotocol.eqx.channel.IEQXSessionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public class Session {

    private final Socket socket;

    private volatile IEQXSessionHandler handler;

    Session(Socket socket) {
        this.socket = socket;
        Thread reader = new Thread(this::read, "EQXSession-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = socket.getInputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (handler != null) {
                    handler.handlePacket(Arrays.copyOf(buffer, read));
                }
            }
        } catch (IOException e) {
            if (!socket.isClosed() && handler != null) {
                handler.handleError(e.toString());
            }
        }
    }

    public void setSessionHandler(IEQXSessionHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns false when the write fails.
     */
    public boolean send(byte[] msg) {
        try {
            socket.getOutputStream().write(msg);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
