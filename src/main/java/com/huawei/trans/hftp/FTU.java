/*
 * Mutable description of one file to transfer: source and sink paths, a service type, a file index
 * and a size. Each value is read and written through plain getters and setters. The three-argument
 * constructor fills only the paths and the service type, so the index and the size stay 0 until
 * they are set.
 */
package com.huawei.trans.hftp;

public class FTU {

    /**
     * Stored as a short, so callers holding an int index must cast it and can lose values above
     * 32767.
     */
    private short fileindex = 0;
    // 源文件路径，包含文件名和目录名
    private String sourceFile;

    // 目的文件路径，包含文件名和目录名
    private String sinkFile;

    // 文件服务类型
    private int serviceType;

    // 代表上传或下载文件的大小
    private int fileSize = 0;

    public short getFileindex() {
        return fileindex;
    }

    public void setFileindex(short fileindex) {
        this.fileindex = fileindex;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getSinkFile() {
        return sinkFile;
    }

    public void setSinkFile(String sinkFile) {
        this.sinkFile = sinkFile;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 构造函数
     */
    public FTU(String sourceFile, String sinkFile, int serviceType) {
        this.sourceFile = sourceFile;
        this.sinkFile = sinkFile;
        this.serviceType = serviceType;
    }

    public FTU() {

    }

}
