package com.huawei.trans.hftp.util;

/**
 * The 16-bit Internet checksum (RFC 1071) of the bytes given to update.
 */
public class InternetCheckSum {

    private long sum = 0;

    /**
     * Adds the bytes as big-endian 16-bit words; an odd last byte is padded with zero.
     */
    public void update(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 2) {
            int high = (bytes[i] & 0xFF) << 8;
            int low = i + 1 < bytes.length ? bytes[i + 1] & 0xFF : 0;
            sum += high | low;
        }
    }

    /**
     * The complemented ones'-complement sum; a short, as the packet head reads it back.
     */
    public short getChecksum() {
        long folded = sum;
        while ((folded >> 16) != 0) {
            folded = (folded & 0xFFFF) + (folded >> 16);
        }
        return (short) ~folded;
    }
}
