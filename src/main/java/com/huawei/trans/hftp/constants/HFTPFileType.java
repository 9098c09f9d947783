/*
 * Integer codes 1 to 4 for the kinds of file entries, read through getValue.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPFileType {
    Normal(1), SubDirectory(2), Symlink(3), Recycle(4);

    private final int value;

    private HFTPFileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
