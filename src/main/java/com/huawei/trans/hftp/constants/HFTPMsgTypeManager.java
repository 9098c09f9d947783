/*
 * Package-private table from an integer message type to its constant, filled by HFTPMsgType's
 * constructor. A later registration for the same number replaces the earlier one, and an
 * unregistered number yields null.
 */
package com.huawei.trans.hftp.constants;

import java.util.HashMap;
import java.util.Map;

class HFTPMsgTypeManager {
    private static Map<Integer, HFTPMsgType> hftpMsgTypeMap = new HashMap<Integer, HFTPMsgType>();
    
    public static void register(int value, HFTPMsgType hftpMsgType){
        hftpMsgTypeMap.put(value, hftpMsgType);
    }
    
    public static HFTPMsgType getHFTPMsgType(int value){
        return hftpMsgTypeMap.get(value);
    }
}
