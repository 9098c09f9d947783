/*
 * Contract for turning a raw message and its decoded header into a typed packet.
 */
package com.huawei.trans.hftp.packets;

public interface IPacketFactory <T extends AbstractHFTPPacket>{
    T unwrapMessage(byte[] msg,TEHFTPPacketHead hftpPacketHead);
}
