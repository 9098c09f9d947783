/*
 * Creates a fresh, unconnected EQX transport on every call; the target argument is not used here,
 * and the caller passes it later to connect.
 */
package com.huawei.trans.hftp.transport.defaulttransport;

import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;

public final class EQXTransportFactory implements ITransportFactory<HFTPTarget> {

    @Override
    public ITransport createTransport(HFTPTarget hftpTarget) throws HFTPException {
        
        return new EQX();
    }

}
