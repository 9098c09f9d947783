package com.huawei.trans.hftp.transport.transportfactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared by transports: the handlers listening, the text received and whether it is
 * connected.
 */
public abstract class AbstractTransport implements ITransport {

    protected List<ITransportHandler> listeners = new ArrayList<ITransportHandler>();

    protected StringBuffer recvBuffer = new StringBuffer();

    protected AtomicBoolean connected = new AtomicBoolean(false);

    public boolean isConnected() {
        return connected.get();
    }
}
