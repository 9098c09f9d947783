/*
 * Builds an ITransport for a target of type T, such as HFTPTarget.
 */
package com.huawei.trans.hftp.transport.transportfactory;

import com.huawei.trans.hftp.error.HFTPException;

public interface ITransportFactory<T> {

    ITransport createTransport(T target) throws HFTPException;
}
