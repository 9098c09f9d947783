/*
 * Stand-in for the EQX channel library, which no registry serves: the handler a Session hands
 * what it reads to.
 */
package com.huawei.uflight.qxprotocol.eqx.channel;

public interface IEQXSessionHandler {

    void handlePacket(String devReplyStr);

    void handleError(String devReplyErr);

    String getPacketEndTag();

    String getCharsetName();

    void handlePacket(byte[] packet);
}
