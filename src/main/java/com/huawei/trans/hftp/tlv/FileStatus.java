/*
 * Holds a file index and a file status for a TLV element; the constructor is private, so only code
 * inside this class can create one, and validVerify, decode and encode return 0, 0 and null.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;

public class FileStatus extends AbstractHFTPTLV {
    
    private int fileIndex;
    
    private int fileStatus;
    
    private FileStatus(){
        super.setType(HFTPTLVType.FileStatus);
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
        return null;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }
}
