/*
 * Collects byte arrays in order and joins them into one array, keeping a running total length;
 * clear and clearBytes overwrite contents with zero.
 */
package com.huawei.trans.hftp.transport.defaulttransport;

import java.util.ArrayList;
import java.util.List;

/**
 * byte数组合并类.
 *
 */
class ByteArrayMerger {
    
    private static final byte INVALID_BYTE_VALUE = 0;
    
    /**
     * Arrays are kept by reference, so clear also zeroes the caller's arrays, and later changes by
     * the caller show up in getTotalArray.
     */
    private List<byte[]> byteArrays = new ArrayList<byte[]>();
    
    private int totalLength = 0;
    
    /**
     * 清理数据.
     * @param bytes 数据
     */
    static void clearBytes(byte[] bytes) {
        if (null == bytes) {
            return;
        }
        
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            bytes[i] = INVALID_BYTE_VALUE;
        }
    }
    
    /**
     * 增加byte数组.
     * @param byteArray byte数组.
     */
    void addByteArray(byte[] byteArray) {
        // Null and empty arrays are skipped, so they never add to totalLength.
        if (null == byteArray || byteArray.length <= 0) {
            return;
        }
        
        byteArrays.add(byteArray);
        totalLength += byteArray.length;
    }
    
    /**
     * 清零已加入的所有数组内容.
     */
    void clear() {
        // Zeroing leaves the list and totalLength as they were, so getTotalArray afterwards
        // returns that many zero bytes.
        if (0 == totalLength) {
            return;
        }
        
        for (byte[] byteArray : byteArrays) {
            clearBytes(byteArray);
        }
    }
    
    /**
     * 获取所有数组组成的总数组.
     * @return 所有数据.
     */
    byte[] getTotalArray() {
        if (0 == totalLength) {
            return new byte[0];
        }
        
        int index = 0;
        // Adding {1,2} then {3} gives totalLength 3 and the result {1,2,3}.
        byte[] totalByteArray = new byte[this.totalLength];
        for (byte[] byteArray : byteArrays) {
            int tmpLength = byteArray.length;
            for (int i = 0; i < tmpLength; i++) {
                totalByteArray[index++] = byteArray[i];
            }
        }
        
        return totalByteArray;
    }
}
