/*
 * Bit values for the packet flag field. Constants worth 0 name the cleared form of a bit, so
 * several share 0.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPFlag {

    NON_ACK(0), ACK(1), TT_DOWNLOAD(0), TT_UPLOAD(2), NON_BR(0), BR(4), LF(8);

    private final int value;

    private HFTPFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * True when every bit of this constant is set in flag. For example, ACK(1).isEqual(3) is true,
     * and any zero-valued constant such as NON_BR matches every input.
     */
    public boolean isEqual(int flag) {
        return (this.value & flag) == this.value;
    }
}
