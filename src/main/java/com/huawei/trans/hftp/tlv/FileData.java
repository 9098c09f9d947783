/*
 * Encodes a TLV element whose value is a raw byte array held by the base class, as 2 type bytes, 2
 * length bytes and then the value; validVerify and decode only return 0.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class FileData extends AbstractHFTPTLV {

    public FileData() {
        super.setType(HFTPTLVType.FileData);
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
        // getLength must already equal the value's size: a 100-byte value with length 100 gives a
        // 104-byte buffer.
        byte[] encode = new byte[getLength() + 4];

        int nOffset = 0;
        byte[] tmpByte = IOStreamConvertor.unsignedShort2Bytes(getType().getValue());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        tmpByte = IOStreamConvertor.unsignedShort2Bytes(getLength());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        System.arraycopy(getValue(), 0, encode, nOffset, getLength());

        return encode;
    }

}
