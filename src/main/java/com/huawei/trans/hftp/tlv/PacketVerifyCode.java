/*
 * Encodes a TLV holding a packet verification byte array from the base class, preceded by a 2-byte
 * type and a 2-byte length; validVerify and decode only return 0.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class PacketVerifyCode extends AbstractHFTPTLV {

    public PacketVerifyCode(){
    	super.setType(HFTPTLVType.PacketVerifyCode);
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
		byte[] encode = new byte[getValue().length + 4];
        
        int nOffset = 0;
        byte[] tmpByte = IOStreamConvertor.unsignedShort2Bytes(getType().getValue());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;
        
        // The stored length is overwritten from the value array on every encode, so it always
        // matches the bytes copied below.
        setLength(getValue().length);
        
        tmpByte = IOStreamConvertor.unsignedShort2Bytes(getLength());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;
        
        System.arraycopy(getValue(), 0, encode, nOffset, getValue().length);
        
        return encode;
	}

}
