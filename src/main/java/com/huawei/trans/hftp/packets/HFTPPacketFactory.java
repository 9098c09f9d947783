/*
 * create takes a raw message and returns without using it.
 */
package com.huawei.trans.hftp.packets;

public class HFTPPacketFactory {
    
    public static void create(byte[] msg){
       
        
    }
}
