package com.huawei.trans.hftp.transport.transportfactory;

import com.huawei.trans.hftp.error.HFTPException;

/**
 * A connection to one NE that sends raw bytes and hands what it receives to a handler.
 */
public interface ITransport {

    void connect(HFTPTarget hftpTarget, ITransportHandler transportHandler) throws HFTPException;

    /**
     * timeout is in seconds.
     */
    void connect(HFTPTarget hftpTarget, ITransportHandler transportHandler, int timeout) throws HFTPException;

    void send(byte[] msg) throws HFTPException;

    boolean close();
}
