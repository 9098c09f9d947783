/*
 * Singleton registry from message types to packet factories. The map is static, so every caller
 * shares it. Lookup by the enum is a direct get, and lookup by a raw number scans for a matching
 * constant and falls back to the UploadData factory.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPMsgType;

import java.util.HashMap;
import java.util.Map;

public class PacketFactoryManager {
    private static Map<HFTPMsgType, IPacketFactory> packetMap = new HashMap<HFTPMsgType, IPacketFactory>();
    
    private static PacketFactoryManager instance = new PacketFactoryManager();
    
    private PacketFactoryManager() {
    }
    
    public static PacketFactoryManager getInstance(){
        return instance;
    }
    
    public void register(HFTPMsgType hftpMsgType, IPacketFactory packetFactory){
        packetMap.put(hftpMsgType, packetFactory);
    }
    
    public IPacketFactory getPacketFactory(HFTPMsgType hftpMsgType){
        return packetMap.get(hftpMsgType);
    }
    
    /**
     * Returns the factory of the first registered type whose number equals msgType. With Init (1)
     * and UploadData (4) registered, 1 gives the Init factory and any other number, such as 3,
     * gives UploadData's. If UploadData is not registered, an unmatched number yields null. When
     * several registered types share a number, the HashMap's iteration order decides which factory
     * is returned.
     */
    public IPacketFactory getPacketFactory(short msgType){
        for (HFTPMsgType key : packetMap.keySet()) {
            if(key.isEqual(msgType)){
                return packetMap.get(key);
            }
        }
        /** default UploadData **/
        return packetMap.get(HFTPMsgType.UploadData);
    }
}
