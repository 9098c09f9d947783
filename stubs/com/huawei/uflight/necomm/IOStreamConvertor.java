/*
 * Stand-in for the NE communication library's byte converter, which no registry serves: only the
 * members this bundle calls, all in network byte order (big-endian).
 */
package com.huawei.uflight.necomm;

public class IOStreamConvertor {

    public static int readUnsignedByte(byte b) {
        return b & 0xFF;
    }

    public static int readUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static int readInt(byte[] bytes, int offset) {
        return (readUnsignedShort(bytes, offset) << 16) | readUnsignedShort(bytes, offset + 2);
    }

    public static byte[] unsignedShort2Bytes(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] long2Bytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
