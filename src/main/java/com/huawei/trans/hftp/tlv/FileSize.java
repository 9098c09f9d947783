/*
 * Encodes a TLV carrying one file size: a 2-byte type, a 2-byte length fixed at 4, and four bytes
 * of the size, for 8 bytes in all; validVerify and decode only return 0.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class FileSize extends AbstractHFTPTLV {

    private long fileSize;

    public FileSize() {
        super.setType(HFTPTLVType.FileSize);
        super.setLength(4);
    }

    @Override
    public int validVerify() {
        return 0;
    }

    @Override
    public int decode() {
        return 0;
    }

    @Override
    public byte[] encode() {
        byte[] encode = new byte[getLength() + 4];

        int nOffset = 0;
        byte[] tmpByte = IOStreamConvertor.unsignedShort2Bytes(getType().getValue());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        tmpByte = IOStreamConvertor.unsignedShort2Bytes(getLength());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        // Bytes 4 to 7 of the eight-byte array from long2Bytes fill the four-byte value field that
        // the constructor's length of 4 reserves.
        tmpByte = IOStreamConvertor.long2Bytes(fileSize);
        System.arraycopy(tmpByte, 4, encode, nOffset, 4);
        nOffset += 4;

        return encode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
