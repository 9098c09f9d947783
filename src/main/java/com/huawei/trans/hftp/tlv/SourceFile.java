/*
 * Encodes a TLV naming a source file: a 2-byte type, a 2-byte length, a 4-byte service type and
 * then the path's bytes. The caller sets the service type and path through the setters before
 * encode; validVerify and decode only return 0.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class SourceFile extends AbstractHFTPTLV {
    
    private int serviceType;
    
    private String filepath;
    
    public SourceFile() {
        super.setType(HFTPTLVType.SourceFile);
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
        // filepath must be set first. Size is 2 type + 2 length + 4 service type + path bytes, so
        // a 10-byte path gives 18 bytes.
        byte[] path = filepath.getBytes();
        // The path bytes come from getBytes with the platform default charset, so a non-ASCII path
        // can give different byte counts on different platforms.
        byte[] encode = new byte[path.length + 8];

        int nOffset = 0;
        byte[] tmpByte = IOStreamConvertor.unsignedShort2Bytes(getType().getValue());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        // Length counts the service type and path but not the 4-byte header, so a 10-byte path
        // stores 14.
        setLength(path.length + 4);
        
        tmpByte = IOStreamConvertor.unsignedShort2Bytes(getLength());
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;

        tmpByte = IOStreamConvertor.long2Bytes(getServiceType());
        System.arraycopy(tmpByte, 4, encode, nOffset, 4);
        nOffset += 4;

        System.arraycopy(path, 0, encode, nOffset, path.length);

        return encode;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
