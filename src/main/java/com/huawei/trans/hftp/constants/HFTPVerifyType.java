/*
 * Verify-code algorithm numbers, where 0 means no verification. MD5Factory registers itself under
 * MD5, and isEqual tests for an exact number.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPVerifyType {
    NON_Verify(0), MD5(1), SHA_1(2), SHA_224(3);

    private final int value;

    private HFTPVerifyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    public boolean isEqual(int verifyType){
        return this.value == verifyType;
    }
    
}
