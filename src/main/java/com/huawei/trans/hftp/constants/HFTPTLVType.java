package com.huawei.trans.hftp.constants;

/**
 * TLV option types with their wire codes, in the order a Start packet carries them.
 */
public enum HFTPTLVType {
    SourceFile(1), TargetFile(2), FileInfo(3), FileSize(4), FileVerifyCode(5), PacketVerifyCode(6), FileData(7),
    FileStatus(8);

    private final int value;

    private HFTPTLVType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isEqual(int type) {
        return this.value == type;
    }
}
