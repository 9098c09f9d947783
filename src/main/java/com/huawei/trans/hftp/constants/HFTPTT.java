/*
 * Transfer direction that HFTP switches on to choose the upload or download path; UPLOAD is 0 and
 * DOWNLOAD is 1.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPTT {
    UPLOAD(0), DOWNLOAD(1);

    private final int value;

    private HFTPTT(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
