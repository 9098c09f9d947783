/*
 * Base for protocol packets: it holds a header and a public, mutable list of TLV records, and each
 * subclass turns both into bytes in encode.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHFTPPacket {
    private TEHFTPPacketHead hftpPacketHead;

    public TEHFTPPacketHead getHftpPacketHead() {
        return hftpPacketHead;
    }

    public void setHftpPacketHead(TEHFTPPacketHead hftpPacketHead) {
        this.hftpPacketHead = hftpPacketHead;
    }

    /**
     * Factories append parsed records here, and encoders read it in list order.
     */
    public List<AbstractHFTPTLV> tlvList = new ArrayList<AbstractHFTPTLV>();
	
    /**
     * Parses only the header. The header must already be set, or this throws NullPointerException;
     * TLV records are not read here.
     */
    public void readFromStream(byte[] receiveBuffer){
        hftpPacketHead.readFromStream(receiveBuffer);
    }

    public abstract byte[] encode();
}
