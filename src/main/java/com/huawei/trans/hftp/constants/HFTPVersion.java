/*
 * Protocol version numbers. V1 (1) is the only one, and TEHFTPPacketDownloadData writes it into
 * its headers.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPVersion {
    V1(1);

    private final int value;

    private HFTPVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
