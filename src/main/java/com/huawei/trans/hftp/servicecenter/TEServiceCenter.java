/*
 * Looks up the ITransportFactory service through Activator.getService and hands it to callers, who
 * then create transports from it.
 */
package com.huawei.trans.hftp.servicecenter;

import com.huawei.trans.hftp.Activator;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;

public class TEServiceCenter {

    /**
     * 获取HFTP传输工厂实现,用户基于该实例
     * 获取透明通道的传输实例.
     * @return 传输工厂实现
     */
    public static ITransportFactory<?> getHFTPTransportFactory() {
        return Activator.getService(ITransportFactory.class);
    }
    
}
