/*
 * Adapts an ITransportHandler to the EQX session callback interface by forwarding every call
 * unchanged: both handlePacket forms, handleError, and the packet end tag and charset queries.
 */
package com.huawei.trans.hftp.transport.defaulttransport;

import com.huawei.trans.hftp.transport.transportfactory.ITransportHandler;
import com.huawei.uflight.qxprotocol.eqx.channel.IEQXSessionHandler;

class EQXHandler implements IEQXSessionHandler {
    
    private ITransportHandler transportHandler;
    
    public EQXHandler(ITransportHandler transportHandler) {
        // Rejecting null here means none of the forwarding methods below need a null check.
        if (null == transportHandler) {
            throw new IllegalArgumentException("transportHandler is null.");
        }
        
        this.transportHandler = transportHandler;
    }

    @Override
    public void handlePacket(String devReplyStr) {
        this.transportHandler.handlePacket(devReplyStr);
    }

    @Override
    public void handleError(String devReplyErr) {
        this.transportHandler.handleError(devReplyErr);
    }

    @Override
    public String getPacketEndTag() {
        return this.transportHandler.getPacketEndTag();
    }

    @Override
    public String getCharsetName() {
        return this.transportHandler.getCharsetName();
    }

    /**
     * Raw byte packets reach the same handler as string packets, through its byte[] overload.
     */
    @Override
    public void handlePacket(byte[] packet) {
        this.transportHandler.handlePacket(packet);
    }
}
