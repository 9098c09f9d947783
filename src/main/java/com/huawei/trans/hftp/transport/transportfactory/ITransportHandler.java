package com.huawei.trans.hftp.transport.transportfactory;

/**
 * Receives what a transport reads from the NE.
 */
public interface ITransportHandler {

    void handlePacket(String devReplyStr);

    void handleError(String devReplyErr);

    String getPacketEndTag();

    String getCharsetName();

    void handlePacket(byte[] packet);
}
