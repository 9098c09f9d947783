/*
 * Holds one TLV option of a packet: its type, the length of its value and the value bytes, in
 * plain fields that subclasses fill and turn to and from wire bytes through decode, encode and
 * validVerify.
 */
package com.huawei.trans.hftp.tlv;

import com.huawei.trans.hftp.constants.HFTPTLVType;

/**
 * Base TLV option: a type, the length of its value and the value bytes.
 */
public abstract class AbstractHFTPTLV {

    private HFTPTLVType type;

    private int length;

    private byte[] value;

    public HFTPTLVType getType() {
        return type;
    }

    public void setType(HFTPTLVType type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public abstract int validVerify();

    public abstract int decode();

    public abstract byte[] encode();
}
