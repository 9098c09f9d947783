/*
 * Packet factories that register themselves with the shared PacketFactoryManager under the message
 * type their subclass reports. Registering again for the same type replaces the earlier factory.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPMsgType;

public abstract class AbstractPacketFactory implements IPacketFactory {
    
      public abstract HFTPMsgType getHFTPMsgType();
      
      public void register(){
          PacketFactoryManager.getInstance().register(getHFTPMsgType(), this);
      }
}
