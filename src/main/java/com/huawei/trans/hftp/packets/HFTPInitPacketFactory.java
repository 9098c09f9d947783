/*
 * Parses Init messages. Given the raw bytes and an already decoded header, it walks the option
 * area that follows the header as type-length-value records and keeps only the FileData ones.
 * Activator registers it under HFTPMsgType.Init.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.trans.hftp.tlv.FileData;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class HFTPInitPacketFactory extends AbstractPacketFactory {

    /*
     * (non-Javadoc)
     * 
     * @see com.huawei.trans.hftp.packets.AbstractPacketFactory#getHFTPMsgType()
     */
    @Override
    public HFTPMsgType getHFTPMsgType() {
        return HFTPMsgType.Init;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.trans.hftp.packets.IPacketFactory#unwrapMessage(byte[],
     * com.huawei.trans.hftp.packets.TEHFTPPacketHead)
     */
    @Override
    public AbstractHFTPPacket unwrapMessage(byte[] msg, TEHFTPPacketHead hftpPacketHead) {
        TEHFTPPacketUploadData packet = new TEHFTPPacketUploadData();
        packet.setHftpPacketHead(hftpPacketHead);
        // The declared option length is clipped to the bytes actually present after the header,
        // and never below 0. For example, if 100 is declared but only 60 bytes follow the header,
        // 60 are read; a message shorter than the header gives 0.
        int optionAreaLen = Math.max(0,
                Math.min(hftpPacketHead.getOptionLen(), msg.length - TEHFTPPacketHead.getTypeSize()));
        int loc = 0;
        byte[] tlv = new byte[optionAreaLen];
        // Copying starts just after the header, or at the end of a short message, so a truncated
        // message copies nothing.
        System.arraycopy(msg, Math.min(msg.length, TEHFTPPacketHead.getTypeSize()), tlv, 0, tlv.length);
        // Each record needs 4 bytes for its type and length; a trailing fragment shorter than that
        // is ignored.
        while (loc + 4 <= optionAreaLen) {
            int tlvType = IOStreamConvertor.readUnsignedShort(tlv, loc);
            loc += 2;
            int tlvValueLen = IOStreamConvertor.readUnsignedShort(tlv, loc);
            loc += 2;          
            // A record whose declared value runs past the option area stops parsing. Records
            // already collected are kept.
            if (tlvValueLen > optionAreaLen - loc) {
                break;
            }
            if (HFTPTLVType.FileData.isEqual(tlvType)) {
                FileData fileData = new FileData();
                fileData.setLength(tlvValueLen);
                byte[] tlvValue = new byte[tlvValueLen];
                System.arraycopy(tlv, loc, tlvValue, 0, tlvValue.length);
                fileData.setValue(tlvValue);
                packet.tlvList.add(fileData);
            }
            // Every record, kept or not, is stepped over by its length. An unknown type is
            // therefore skipped without ending the loop.
            loc += tlvValueLen;
        }
        return packet;
    }

}
