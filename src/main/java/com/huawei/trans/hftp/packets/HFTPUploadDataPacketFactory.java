/*
 * Parses UploadData messages and is also the fallback that PacketFactoryManager uses for unknown
 * numbers. It clips the header's option length to the bytes present after the header, then walks
 * type-length-value records and keeps FileData and FileVerifyCode values as TLV objects in packet
 * order. Activator registers it under HFTPMsgType.UploadData.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.trans.hftp.tlv.FileData;
import com.huawei.trans.hftp.tlv.FileVerifyCode;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class HFTPUploadDataPacketFactory extends AbstractPacketFactory {
    
    /* (non-Javadoc)
     * @see com.huawei.trans.hftp.packets.AbstractPacketFactory#getHFTPMsgType()
     */
    @Override
    public HFTPMsgType getHFTPMsgType() {
        return HFTPMsgType.UploadData;
    }

    /* (non-Javadoc)
     * @see com.huawei.trans.hftp.packets.IPacketFactory#unwrapMessage(byte[], com.huawei.trans.hftp.packets.TEHFTPPacketHead)
     */
    @Override
    public AbstractHFTPPacket unwrapMessage(byte[] msg,TEHFTPPacketHead hftpPacketHead) {
        TEHFTPPacketUploadData packet=new TEHFTPPacketUploadData();
        packet.setHftpPacketHead(hftpPacketHead);
        // For example, a declared length of 50 with 80 bytes past the header reads 50 bytes. A
        // negative remainder is raised to 0, so no record is parsed.
        int optionAreaLen = Math.max(0,
                Math.min(hftpPacketHead.getOptionLen(), msg.length - TEHFTPPacketHead.getTypeSize()));
        int loc = 0;
        byte[] tlv = new byte[optionAreaLen];
        System.arraycopy(msg, Math.min(msg.length, TEHFTPPacketHead.getTypeSize()), tlv, 0, tlv.length);
        // A record's value starts 4 bytes after its type. With an area of 10 bytes, a record of
        // type and length 6 at loc 0 is followed by nothing, because loc becomes 10.
        while (loc + 4 <= optionAreaLen) {
            int tlvType = IOStreamConvertor.readUnsignedShort(tlv, loc);
            loc += 2;
            int tlvValueLen = IOStreamConvertor.readUnsignedShort(tlv, loc);
            loc += 2;
            // If the length runs past the area, for example 8 declared with only 4 bytes left, the
            // loop stops and earlier records remain.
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
            // FileData and FileVerifyCode have different types, so at most one of these two
            // branches takes a given record.
            if (HFTPTLVType.FileVerifyCode.isEqual(tlvType)) {
                FileVerifyCode fileverifyCode = new FileVerifyCode();
                fileverifyCode.setLength(tlvValueLen);
                byte[] tlvValue = new byte[tlvValueLen];
                System.arraycopy(tlv, loc, tlvValue, 0, tlvValue.length);
                fileverifyCode.setValue(tlvValue);
                packet.tlvList.add(fileverifyCode);
            }
            // Any other record type is skipped by its length.
            loc += tlvValueLen;
        }
        return packet;
    }


}
