/*
 * Message type numbers, where a request and its ACK share one number. Each constant registers
 * itself in HFTPMsgTypeManager as it is constructed.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPMsgType {
    Init(1), Init_ACK(1), Start(2), Start_ACK(2), 
    DownloadData(3), 
    UploadData(4), 
    EndDownload(5), EndDownload_ACK(5), 
    EndUpload(6), EndUpload_ACK(6), 
    End(7), End_ACK(7), 
    Notify(8), Notify_ACK(8),
    Abort(9), Abort_ACK(9), 
    Info(10), Info_ACK(10);

    private final int value;

    private HFTPMsgType(int value) {
        this.value = value;
        // Because the constants are built in declaration order, an ACK overwrites its request
        // under the shared number. A lookup of 1 therefore yields Init_ACK.
        HFTPMsgTypeManager.register(value, this);
    }

    public int getValue() {
        return value;
    }

    /**
     * Ignores this constant and looks value up in the shared table.
     */
    public HFTPMsgType getHFTPMsgType(int value) {
        return HFTPMsgTypeManager.getHFTPMsgType(value);
    }
    
    public boolean isEqual(int type) {
        return this.value == type;
    }
}
