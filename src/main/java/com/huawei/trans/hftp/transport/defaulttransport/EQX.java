/*
 * Provides a transport over an EQX connection: connect opens a Connection to the target's NE ID,
 * obtains a Session from it and installs an EQXHandler that passes received data to the given
 * ITransportHandler. send hands bytes to that session, and close tears down listeners, receive
 * buffer, session and connection in that order. The shared state is the connection, session,
 * target and connected flag; send and close are synchronized on the instance.
 */
package com.huawei.trans.hftp.transport.defaulttransport;

import com.huawei.trans.hftp.constants.TEErrorCode;
import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.transport.transportfactory.AbstractTransport;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;
import com.huawei.trans.hftp.transport.transportfactory.ITransportHandler;
import com.huawei.uflight.qxprotocol.eqx.Connection;
import com.huawei.uflight.qxprotocol.eqx.Session;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EQX extends AbstractTransport {

    private static Logger logger = LoggerFactory.getLogger(EQX.class);
    
    /**
     * default channel connect timeout.
     */
    private static final int DEFAULT_CHANNEL_CONNECT_TIME_OUT = 20 * 1000;
    
    /**
     * 连接是否被本端主动关闭.
     */
    private AtomicBoolean isSelfClose = new AtomicBoolean(false);
    
    /**
     * 连接.
     */
    private Connection conn;
    
    /**
     * session.
     */
    private Session sess;
    
    /**
     * 目标参数对象.
     */
    private HFTPTarget arg;
    
    @Override
    public synchronized boolean close() {
        isSelfClose.set(true);
        // Success reports whether a connection existed before teardown, and is read before
        // closeConnection nulls it.
        boolean success = null != conn;
        listeners.clear();
        clearRecvBuffer();
        // The session is closed before its connection; each helper catches its own errors and
        // nulls its field, so the later steps still run.
        closeSession();
        closeConnection();
        logger.info("close transport ip={}, success={}", arg.getNeID(), success);
        
        return success;
    }

    @Override
    public void connect(HFTPTarget hftpTarget, ITransportHandler transportHandler)
            throws HFTPException {
        // Uses a timeout of 10 for the session request.
        connect(hftpTarget, transportHandler, 10);
        
    }

    @Override
    public void connect(HFTPTarget hftpTarget,
                        ITransportHandler transportHandler, int timeout)
            throws HFTPException {
        // A second connect on a connected transport returns at once and keeps the first target.
        if (isConnected()) {
            return;
        }
        
        // Stored before the try so close can log the target's NE ID if setup fails.
        this.arg = hftpTarget;
        
        boolean success = false;
        try { //NOSONAR
            
            // 创建连接
            conn = new Connection(hftpTarget.getNeID().intValue());
            
            //获取session进行数据交互.
            sess = conn.getSession((short)6, timeout);
            // 设置会话处理器.
            sess.setSessionHandler(new EQXHandler(transportHandler));
            
            // The flag is set only after the session handler is in place; on any exception success
            // stays false, and close below resets the partial state before the HFTPException
            // propagates.
            connected.set(true);
            success = true;
        } catch (Exception e) {
            throw new HFTPException(TEErrorCode.INNER_ERROR, e);
        } finally {
            if (!success) {
                close();
            }
        }
        
    }

    @Override
    public synchronized void send(byte[] msg) throws HFTPException {
        if (null == msg) {
            logger.debug("request is null, no need to be send.");
            return;
        }
        
        if (!isConnected()) {
            logger.error("sendMessage error. " + toString());
        }
        
        // A false result from the session's send becomes an HFTPException with INNER_ERROR.
        if (!sess.send(msg)) {
            logger.error("HFTP sendMessage ERROR. " + toString());
            throw new HFTPException(TEErrorCode.INNER_ERROR);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SSH [arg=");
        builder.append(arg);
        builder.append("]");
        
        return builder.toString();
    }
    
    private void clearRecvBuffer() {
        try { //NOSONAR
            if (null != recvBuffer) {
                recvBuffer.delete(0, recvBuffer.length());
            }
        } catch (Exception e) {
            logger.error("ERROR");
        } finally {
            recvBuffer = null;
        }
    }
    
    private void closeConnection() {
        try { //NOSONAR
            if (null != conn) {
                conn.close();
            }
        } catch (Exception e) {
            logger.error("ERROR");
        } finally {
            conn = null;
            // connected is cleared even when conn.close throws.
            connected.set(false);
        }
    }
    
    private void closeSession() {
        try { //NOSONAR
            if (null != sess) {
                sess.close();
            }
        } catch (Exception e) {
            logger.error("ERROR");
        } finally {
            sess = null;
        }
    }
}
