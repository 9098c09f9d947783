package com.huawei.trans.hftp;

import com.huawei.trans.hftp.packets.HFTPInitPacketFactory;
import com.huawei.trans.hftp.packets.HFTPUploadDataPacketFactory;
import com.huawei.trans.hftp.packets.MD5Factory;
import com.huawei.trans.hftp.transport.defaulttransport.EQXTransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that registers the Init and UploadData packet factories, the MD5 verify-code
 * factory and the EQX transport factory service when the bundle starts.
 */
public class Activator implements BundleActivator {

    /**
     * Set in start; getService may only be called after start has stored the context here.
     */
    public static BundleContext ctx;

    public void start(BundleContext context) throws Exception {
        ctx = context;
        new HFTPInitPacketFactory().register();
        new HFTPUploadDataPacketFactory().register();
        new MD5Factory().register();

        context.registerService(ITransportFactory.class.getName(), new EQXTransportFactory(), null);
    }
    
    public void stop(BundleContext context) throws Exception {

    }

    /**
     * Looks up the service by the class name and casts it unchecked to the requested type.
     */
    public static <T> T getService(Class<T> clazz) {
        @SuppressWarnings("unchecked")
        T service = (T) ctx.getService(ctx.getServiceReference(clazz.getName()));
        return service;
    }

}
