/*
 * Encodes a fixed-size TLV describing one file: a 2-byte index, a 2-byte type, a 4-byte size and a
 * 4-byte existing size, after the usual 2-byte type and 2-byte length header. Callers fill the
 * fields through the setters, then encode reads them; validVerify and decode only return 0.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.uflight.necomm.IOStreamConvertor;

public class FileInfo extends AbstractHFTPTLV {
    
    private int fileIndex;
    
    private int fileType;
    
    private long fileSize;
    
    public FileInfo() {
        super.setType(HFTPTLVType.FileInfo);
        // 12 is the value part only: 2 index + 2 type + 4 size + 4 existing size bytes, so encode
        // always returns 16 bytes.
        super.setLength(12);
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
        
        // Index and type go through unsignedShort2Bytes, and only its first two bytes are copied.
        tmpByte = IOStreamConvertor.unsignedShort2Bytes(fileIndex);
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;
        
        tmpByte = IOStreamConvertor.unsignedShort2Bytes(fileType);
        System.arraycopy(tmpByte, 0, encode, nOffset, 2);
        nOffset += 2;
        
        // Sizes are longs, but only the last four of the eight bytes from long2Bytes are copied,
        // so each size takes four bytes on the wire.
        tmpByte = IOStreamConvertor.long2Bytes(fileSize);
        System.arraycopy(tmpByte, 4, encode, nOffset, 4);
        nOffset += 4;
        
        tmpByte = IOStreamConvertor.long2Bytes(existingFileSize);
        System.arraycopy(tmpByte, 4, encode, nOffset, 4);
        
        return encode;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getExistingFileSize() {
        return existingFileSize;
    }

    public void setExistingFileSize(long existingFileSize) {
        this.existingFileSize = existingFileSize;
    }

    private long existingFileSize;
    
}
