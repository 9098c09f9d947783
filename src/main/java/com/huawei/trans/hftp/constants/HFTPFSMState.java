/*
 * Numbers the states of the transfer state machine, from CLOSED (0) to ABORT (10); getValue
 * returns each state's integer.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPFSMState {
    CLOSED(0), INIT_SENT(1), ESTABLISHED(2), START_SENT(3), UPLOAD(4), DOWNLOAD(5), ENDUPLOAD_RECEIVED(
            6), ENDDOWNLOAD_SENT(7), END_SENT(8), INIT(9), ABORT(10);

    private final int value;

    private HFTPFSMState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
