/*
 * Outgoing DownloadData packet. The no-argument constructor fills a version 1 header with the
 * DownloadData type, the OK code and no verification. encode joins the bytes of every TLV into an
 * option area, writes that area's length into the header, and returns the header bytes followed by
 * the area.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.HFTPVersion;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

import java.util.List;

public class TEHFTPPacketDownloadData extends AbstractHFTPPacket {
    
	private ITransport transport;
    
    public TEHFTPPacketDownloadData() {
        // The three flags are all worth 0, so the flag field is 0.
        TEHFTPPacketHead hftpPacketHead = new TEHFTPPacketHead(
                (short) HFTPVersion.V1.getValue(),
                (short) HFTPMsgType.DownloadData.getValue(),
                HFTPFlag.TT_DOWNLOAD.getValue() | HFTPFlag.NON_ACK.getValue() | HFTPFlag.NON_BR.getValue(),
                0,
                (short) HFTPRetCode.OK.getValue(),
                (short) HFTPVerifyType.NON_Verify.getValue(),
                1,
                1,
                (short) 1,
                0);
        setHftpPacketHead(hftpPacketHead);
    }
    
    /**
     * Ignores every argument and sets no header, so setHftpPacketHead must be called before
     * encode.
     */
    public TEHFTPPacketDownloadData(short version, short msgType, int flag, int optionLen, short retCode, short verifyType,
            int userHandle, int seqNO, short fileIndex, short headerChecksum) {

    }

    /**
     * Leaves the header unset, so setHftpPacketHead must be called before encode.
     */
    public TEHFTPPacketDownloadData(ITransport transport) {
        this.transport = transport;
    }

    public byte[] encode(){
        return byteMerger(tlvList);
    }
    
    /**
     * Calls each TLV's encode three times, so each call must return the same bytes. The area is
     * reallocated once per TLV, and TLVs of 6 and 10 bytes give a 16-byte area in list order.
     */
    private byte[] byteMerger(List<AbstractHFTPTLV> tlvs) {
        byte[] optArea = new byte[0];
        for (AbstractHFTPTLV tlv : tlvs) {
            byte[] encode = new byte[tlv.encode().length + optArea.length];
            System.arraycopy(optArea, 0, encode, 0, optArea.length);
            System.arraycopy(tlv.encode(), 0, encode, optArea.length, tlv.encode().length);
            optArea = encode;
        }

        // The option length is set before the header bytes are taken so that the header carries
        // the area size. An empty list gives length 0 and the header alone.
        getHftpPacketHead().setOptionLen(optArea.length);
        byte[] hftpPacketHead = getHftpPacketHead().getHFTPPacketHead();
        byte[] encode = new byte[hftpPacketHead.length + optArea.length];
        System.arraycopy(hftpPacketHead, 0, encode, 0, hftpPacketHead.length);
        System.arraycopy(optArea, 0, encode, hftpPacketHead.length, optArea.length);
        return encode;
    }

}
