/*
 * Pushes a queue of files to a device over an ITransport, driven by a small state machine. execute
 * repeatedly calls sendProcess, which does one step per call under fsmStateLock: it sends INIT,
 * then START, data chunks and END_DOWNLOAD with an MD5 for each file, and finally END, waiting on
 * the lock in each *_SENT state. Incoming bytes arrive through handlePacket into receiveProcess,
 * which appends them to receiveBuffer and makes sure a response thread is running. That thread
 * loops processResponse, which decodes whole packets and moves fsmState on, notifying the waiting
 * sender. connect must run before execute, because execute uses the transport that connect
 * creates.
 */
package com.huawei.trans.hftp.processor;

import com.huawei.nce.hfs.api.HFSFileInputStream;
import com.huawei.nce.hfs.api.HFSUtil;
import com.huawei.trans.hftp.Activator;
import com.huawei.trans.hftp.FTU;
import com.huawei.trans.hftp.constants.HFTPFSMState;
import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.packets.AbstractHFTPPacket;
import com.huawei.trans.hftp.packets.PacketFactoryManager;
import com.huawei.trans.hftp.packets.TEHFTPPacketDownloadData;
import com.huawei.trans.hftp.packets.TEHFTPPacketEnd;
import com.huawei.trans.hftp.packets.TEHFTPPacketEndDownload;
import com.huawei.trans.hftp.packets.TEHFTPPacketHead;
import com.huawei.trans.hftp.packets.TEHFTPPacketInit;
import com.huawei.trans.hftp.packets.TEHFTPPacketStart;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.tlv.FileData;
import com.huawei.trans.hftp.tlv.FileVerifyCode;
import com.huawei.trans.hftp.transport.defaulttransport.EQXTransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.ITransportHandler;
import com.huawei.trans.hftp.util.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the transport as its handler in connect, so received packets reach this object
 * through handlePacket.
 */
public class DownLoader implements ITransportHandler {
    // logger
    private final Logger logger = LoggerFactory.getLogger(DownLoader.class);

    /**
     * Stays null until createTransport succeeds; execute and every send go through it.
     */
    private ITransport transport;

    /*********************************** state machine *******************************/
    private HFTPFSMState fsmState = HFTPFSMState.INIT;
    /**
     * Guards fsmState transitions between sendProcess and processResponse. Each *_SENT state waits
     * on it for the matching ACK.
     */
    private Object fsmStateLock = new Object();
    /**
     * Seconds; each *_SENT state multiplies it by 1000 for its wait on fsmStateLock.
     */
    private int timeout;
    /**
     * Only stored and returned here; connect(target, timeout) passes its own argument to the
     * transport instead.
     */
    private int connectTimeout = 10;
    private boolean bTimeout = true;

    // TODO FTP异常处理
    private byte[] receiveBuffer = new byte[0];
    // receiveBufferLock是监视器，fsmStateLock与它个状态机绑定，主要用于状态机的调度，确认前一步的
    // 操作是否成功，与receiveBufferLock独立
    private Object receiveBufferLock = new Object();

    /**
     * The caller's list, kept by reference and consumed from the front: each START removes index
     * 0.
     */
    private List<FTU> files = null;
    private List<AbstractHFTPPacket> hftpPacketList = new ArrayList<AbstractHFTPPacket>();
    private AbstractHFTPPacket hftpEnduploadAckPacket;
    /**
     * Set when START is sent and read in DOWNLOAD both to open the stream and to compute the MD5.
     */
    private String currentSourceFile = "";
    private Thread responseProcessThread = null;
    private BufferedOutputStream bufOut = null;
    private HFTPVerifyType verifyType = HFTPVerifyType.MD5;
    // 返回一个操作符
    private int retCode = HFTPRetCode.OK.getValue();
    // 返回一个操作错误码
    private int errCode = 989860497;
    /**
     * Set to errCode when a START goes out and reset to 0 only on EndDownload_ACK, so getRetCode
     * still reports a failure if the last started file never got that ACK.
     */
    private int result = 989860497;

    /**
     * Used only in log messages.
     */
    private int neid;
    /**
     * Minimum milliseconds between data chunk sends; 0 disables throttling.
     */
    private int rate = 0;

    /**
     * Outside an OSGi framework (Activator.ctx null) the default factory is built directly;
     * otherwise the factory comes from the service registry. If no service reference is found it
     * logs and returns without setting transport or neid.
     */
    private void createTransport(HFTPTarget hftpTarget) throws HFTPException {
        if (null == Activator.ctx) {
            logger.info("com.huawei.trans.hftp.Activator.ctx is null");
            ITransportFactory<HFTPTarget> transportFactory = new EQXTransportFactory();
            this.transport = transportFactory.createTransport(hftpTarget);
            this.neid = hftpTarget.getNeID();
            return;
        }
        ServiceReference servicerf = Activator.ctx.getServiceReference(ITransportFactory.class.getName());
        if (servicerf == null) {
            logger.error("getServiceReference failed:", ITransportFactory.class.getName());
            return;
        }
        @SuppressWarnings("unchecked")
        ITransportFactory<HFTPTarget> transportFactory = (ITransportFactory<HFTPTarget>) Activator.ctx.getService(servicerf);
        this.transport = transportFactory.createTransport(hftpTarget);
        this.neid = hftpTarget.getNeID();

    }

    /**
     * The list is not copied, so the caller sees files removed as they are started.
     */
    public DownLoader(List<FTU> files) {
        transport = null;
        this.files = files;
    }
    
    /**
     * Creates the transport for the target and opens it with this object as handler.
     */
    public void connect(HFTPTarget hftpTarget) throws HFTPException {
        createTransport(hftpTarget);
        transport.connect(hftpTarget, this);
    }
    
    /**
     * Same as connect(target) but hands the given timeout to the transport's connect.
     */
    public void connect(HFTPTarget hftpTarget, int timeout) throws HFTPException {
        createTransport(hftpTarget);
        transport.connect(hftpTarget, this, timeout);
    }

    /**
     * Runs the whole session on the calling thread: one state-machine step per sendProcess call
     * until the state reaches CLOSED. An HFTPException from sendProcess ends the loop and
     * propagates, but the transport is closed in either case.
     */
    public void execute(int timeout) throws HFTPException {
        // 发送第一个报文口电hftp协议，等待设备回复发送成功或者失败的响应信息
        this.timeout = timeout;
        try {
            while (true) {
                // 根据状态避免报文完成数据的发送
                sendProcess();
                if (this.fsmState.equals(HFTPFSMState.CLOSED)) {
                    break;
                }
            }
        } finally {
            // TODO socket异常关闭
            transport.close();
        }
    }

    /**
     * Sets the state without taking fsmStateLock so it takes effect even while sendProcess holds
     * the lock in DOWNLOAD: the chunk loop sees the state change and returns, the response
     * thread's loop ends on CLOSED, and the non-OK retCode makes the next sendProcess throw.
     */
    public void abort() throws HFTPException {
        logger.info("HFTP ABORT()" + "NEID:" + this.neid);
        this.fsmState = HFTPFSMState.CLOSED;
        //abort更新retCode， 取消时，请进入等待业务书数据的逻辑，使用retCode判断结束线程
        setRetCode(HFTPRetCode.Operation_Aborted.getValue());
    }

    /**
     * Performs exactly one step of the sender side per call, holding fsmStateLock for the whole
     * step. A non-OK retCode, set by a device response or by abort, turns into an HFTPException
     * carrying errCode before any state is handled.
     */
    private void sendProcess() throws HFTPException {
        logger.info("HFTP sendProcess entered");
        synchronized (this.fsmStateLock) {
            logger.info("HFTP sendProcess fsmStateLock got");
            if (!HFTPRetCode.OK.isEqual(this.retCode)) {
                logger.error("HFTP sendProcess Failed," + "retCode:" + this.retCode + "errCode:" + this.errCode);
                throw new HFTPException(errCode);
            }
            switch (this.fsmState) {
                case INIT:
                    logger.info("HFTP sendProcess INIT entered");
                    TEHFTPPacketInit hftpPacketInit = new TEHFTPPacketInit(HFTPFlag.TT_DOWNLOAD);
                    // INIT carries only the packet head, with no TLV body.
                    transport.send(hftpPacketInit.getHFTPPacketHead());
                    this.fsmState = HFTPFSMState.INIT_SENT;
                    break;
                case INIT_SENT:
                    try {
                        logger.info("HFTP sendProcess INIT_SENT entered");
                        // wait() releases fsmStateLock so processResponse can take it. A wake-up
                        // without ESTABLISHED (timeout or spurious) is treated as a failed INIT.
                        fsmStateLock.wait(this.timeout * 1000);

                        logger.info("HFTP sendProcess INIT_SENT wait finish");
                        if (!this.fsmState.equals(HFTPFSMState.ESTABLISHED)) {
                            logger.error("HFTP INIT_ACK not received");
                            this.fsmState = HFTPFSMState.CLOSED;
                            throw new HFTPException(errCode);
                        }
                    } catch (InterruptedException e) {
                        this.fsmState = HFTPFSMState.CLOSED;
                        logger.error("HFTP session create failed", e);
                    }
                    break;
                case ESTABLISHED:
                    logger.info("HFTP sendProcess ESTABLISHED entered");
                    // Files remain: start the next one; otherwise the session is ended with END.
                    if (!this.files.isEmpty()) {
                        // Marks the file as pending until processResponse sees its EndDownload_ACK
                        // and sets result to 0.
                        result = errCode;
                        logger.info("HFTP sendProcess START send entered");
                        FTU ftu = this.files.get(0);

                        //将相对路径转换为绝对路径
                        if (!HFSUtil.isAbsolutePath(ftu.getSourceFile())) {
                            ftu.setSourceFile(HFSUtil.getAbsolutePath(ftu.getSourceFile()));
                        }

                        // 构造状态为TT_DOWNLOAD的START报文
                        TEHFTPPacketStart hftpPacketStart = new TEHFTPPacketStart(ftu);
                        // The flag bits are combined with bitwise OR into one value.
                        hftpPacketStart.setFlag(HFTPFlag.TT_DOWNLOAD.getValue() | HFTPFlag.NON_ACK.getValue()
                                | HFTPFlag.NON_BR.getValue());
                        this.currentSourceFile = ftu.getSourceFile();
                        transport.send(hftpPacketStart.encode());
                        //将发送成功的文件从列表中剔除
                        this.files.remove(0);
                        this.fsmState = HFTPFSMState.START_SENT;
                    } else {
                        // 文件全部发送完毕, 发送END报文
                        logger.info("HFTP sendProcess END send entered");
                        TEHFTPPacketEnd hftpPacketEnd = new TEHFTPPacketEnd();
                        hftpPacketEnd.setFlag(HFTPFlag.TT_DOWNLOAD.getValue() | HFTPFlag.NON_ACK.getValue()
                                | HFTPFlag.NON_BR.getValue());
                        transport.send(hftpPacketEnd.encode());
                        this.fsmState = HFTPFSMState.END_SENT;
                    }
                    break;

                // Waits for START_ACK; on timeout or interrupt the state returns to ESTABLISHED
                // instead of closing, so the session continues with the rest of the queue.
                case START_SENT:
                    logger.info("HFTP sendProcess START_SENT entered");
                    try {
                        this.fsmStateLock.wait(this.timeout * 1000);

                        logger.info("HFTP sendProcess START_SENT wait finish");
                        if (!this.fsmState.equals(HFTPFSMState.DOWNLOAD)) {
                            logger.info("HFTP sendProcess START_ACK not received");
                            this.fsmState = HFTPFSMState.ESTABLISHED;
                        }

                    } catch (InterruptedException e) {
                        this.fsmState = HFTPFSMState.ESTABLISHED;
                        logger.error("HFTP file start failed", e);
                    }
                    break;

                // The whole file is streamed within this single sendProcess call while
                // fsmStateLock is held, so processResponse blocks on the lock meanwhile. Only the
                // Notify error path, which runs before that lock, can change the state during the
                // loop.
                case DOWNLOAD:
                    logger.info("HFTP sendProcess DOWNLOAD entered");
                    BufferedInputStream bufferedInput = null;
                    
                    // Each data packet carries at most buffSize bytes of file content.
                    int buffSize = 872;
                    byte[] buffer = new byte[buffSize];
                    try {
                        // Paths in HFS form are read through the HFS stream; any other path is
                        // read from the local file system.
                        if (HFSUtil.isHFSAbsPath(currentSourceFile)) {
                            bufferedInput = new BufferedInputStream(new HFSFileInputStream(HFSUtil.getHFSPathByAbsPath(currentSourceFile)));
                        } else {
                            bufferedInput = new BufferedInputStream(new FileInputStream(currentSourceFile));
                        }
                        
                        int bytesRead = 0;
                        long lastTime = 0;
                        while ((bytesRead = bufferedInput.read(buffer)) != -1) {
                            logger.debug("HFTP DOWNLOAD BGEIN:" + neid);
                            // Checked before every chunk so an abort or device Notify error stops
                            // the transfer; the return still runs the finally block that closes
                            // the stream.
                            if (!this.fsmState.equals(HFTPFSMState.DOWNLOAD)) {
                                logger.error("HFTP DOWNLOAD FAILED");
                                return;
                            }
                            
                            TEHFTPPacketDownloadData packet = new TEHFTPPacketDownloadData();
                            //最后一个块，bytesRead不会等于maxPayload，需要按照实际值设置
                            FileData fileData = new FileData();
                            // The whole buffer is attached, and the length marks the valid part.
                            // For a 2000-byte file the reads return 872, 872 and 256, and the last
                            // packet has length 256 while bytes past 256 are left over from the
                            // previous read.
                            fileData.setLength(bytesRead);
                            fileData.setValue(buffer);
                            packet.tlvList.add(fileData);
                            transport.send(packet.encode());
                            
                            //设置下载速率
                            logger.debug("HFTP DOWNLOAD SLEEP BGEIN:" + neid);
                            // Sleeps only for what remains of the rate interval since the last
                            // send. With rate 50 and 20 ms elapsed, it sleeps 30 ms. For the first
                            // chunk lastTime is 0, so diffTime is negative and there is no sleep.
                            long diffTime = this.rate - (System.currentTimeMillis() - lastTime);
                            try{
                                if (diffTime > 0) {
                                    Thread.sleep(diffTime);  
                                }
                            }catch(Exception e){
                                logger.error("HFTP Thread.sleep failed", e);
                            }
                            logger.debug("HFTP DOWNLOAD SLEEP END:" + neid);
                            // Taken after the sleep, so the next interval is measured from the end
                            // of this one.
                            lastTime = System.currentTimeMillis();
                        }

                        //发送文件完成报文，携带MD5校验码
                        AbstractHFTPTLV fileVerifyCodeTLV = new FileVerifyCode();
                        // The MD5 is computed from currentSourceFile by path after all chunks were
                        // sent, and the device verifies the file with it.
                        fileVerifyCodeTLV.setValue(MD5.getFileMD5(currentSourceFile));
                        logger.error("HFTP file MD5 : [{}]", fileVerifyCodeTLV.getValue());
                        
                        TEHFTPPacketEndDownload hftpPacketEndDownload = new TEHFTPPacketEndDownload(HFTPFlag.TT_DOWNLOAD);
                        hftpPacketEndDownload.addTlvList(fileVerifyCodeTLV);
                        transport.send(hftpPacketEndDownload.encode());
                        // Next call waits for EndDownload_ACK.
                        this.fsmState = HFTPFSMState.ENDDOWNLOAD_SENT;
                        
                    } catch (IOException ex) {
                        // A read failure closes the whole session. result still holds errCode from
                        // START, and getRetCode ORs it in.
                        this.fsmState = HFTPFSMState.CLOSED;
                        logger.error("HFTP file download failed", ex);                                  
                    } finally {
                        try {
                            if (bufferedInput != null)
                                bufferedInput.close();
                        } catch (IOException ex) {
                            this.fsmState = HFTPFSMState.CLOSED;
                            logger.error("HFTP file download failed", ex);
                        }
                    }
                    break;
                    
                // Waits for EndDownload_ACK, which processResponse answers with ESTABLISHED so the
                // next call starts the next file. Unlike START_SENT, a missing ACK here closes the
                // whole session.
                case ENDDOWNLOAD_SENT:
                    logger.info("HFTP sendProcess ENDDOWNLOAD_SENT entered");
                    try {
                        logger.info("HFTP sendProcess ENDDOWNLOAD_SENT entered");
                        this.fsmStateLock.wait(this.timeout * 1000);

                        logger.info("HFTP sendProcess ENDDOWNLOAD_SENT wait finish");
                        if (!this.fsmState.equals(HFTPFSMState.ESTABLISHED)) {
                            logger.error("HFTP ENDDOWNLOAD_ACK not received");                                     
                            this.fsmState = HFTPFSMState.CLOSED;
                        }
                    } catch (InterruptedException e) {
                        this.fsmState = HFTPFSMState.CLOSED;
                        logger.error("HFTP wait ENDDOWNLOAD_ACK failed", e);
                    }
                    break;
                    
                // The session ends here whether or not End_ACK arrives, so execute's loop stops
                // after this step; any exception is caught, not just an interrupt.
                case END_SENT:
                    try {
                        logger.info("HFTP sendProcess END_SENT entered");
                        this.fsmStateLock.wait(this.timeout * 1000);

                        logger.info("HFTP sendProcess END_SENT wait finish");
                        if (!this.fsmState.equals(HFTPFSMState.CLOSED)) {
                            this.fsmState = HFTPFSMState.CLOSED;
                            logger.error("HFTP END_SENT timeout");
                        }
                    } catch (Exception e) {
                        this.fsmState = HFTPFSMState.CLOSED;
                        logger.error("HFTP upload END_SENT failed", e);
                    }
                    break;

                // No sending action for these states; the step returns and execute calls
                // sendProcess again.
                case UPLOAD:
                case ENDUPLOAD_RECEIVED:
                case ABORT:
                    break;
                default:
                    logger.info("HFTP sendProcess error state" + this.fsmState.toString());
                    // TODO 异常处理
                    this.fsmState = HFTPFSMState.CLOSED;
                    break;
            }
            logger.info("HFTP sendProcess release lock" + this.fsmState.toString());
        }
    }

    /**
     * Starts a low-priority thread that keeps calling processResponse until the state is CLOSED.
     * An empty array is passed, so decode works only from receiveBuffer. Any exception ends the
     * thread, and receiveProcess starts a new one when the next packet arrives.
     */
    public void startHFTPRspProcessThread() {
        // TODO 处理文件下载过程中，socket异常的问题
        responseProcessThread = new Thread() {

            @Override
            public void run() {
                try {
                    logger.info("<HFTP> HFTP Task Manager ---- "
                            + "The thread HFTP Response Thread has start!");
                    while (!fsmState.equals(HFTPFSMState.CLOSED)) {
                        processResponse(new byte[0]);
                    }
                } catch (Exception e) {
                    logger.error("HFTP RSP Process thread exception", e);
                }
            }
        }; responseProcessThread.setName("HFTPResponseThread");
        // 2 is below Thread.NORM_PRIORITY (5).
        responseProcessThread.setPriority(2);
        responseProcessThread.start();
    }

    /**
     * Called from the transport's handlePacket for every received byte chunk. It appends the chunk
     * under receiveBufferLock and notifies decode, which may be waiting on that lock for data.
     */
    private void receiveProcess(byte[] packet){
        logger.info("HFTP receiveProcess entered");
        synchronized (this.receiveBufferLock) {
            logger.info("HFTP receiveProcess lock got");
            // Both non-empty: concatenate, e.g. 10 buffered bytes plus a 6-byte chunk give a
            // 16-byte buffer. Buffer empty: the chunk array itself becomes the buffer. An empty
            // chunk leaves the buffer unchanged but still notifies.
            if (this.receiveBuffer.length != 0 && packet.length != 0) {
                byte[] buffer = new byte[this.receiveBuffer.length + packet.length];
                System.arraycopy(this.receiveBuffer, 0, buffer, 0, this.receiveBuffer.length);
                System.arraycopy(packet, 0, buffer, this.receiveBuffer.length, packet.length);
                this.receiveBuffer = buffer;
            } else if (packet.length != 0) {
                this.receiveBuffer = packet;
            }
            logger.info("HFTP receiveProcess content :[{}]", this.receiveBuffer);
            this.receiveBufferLock.notify();
        }
        // Checked after releasing the buffer lock. The response thread is created lazily on the
        // first packet and recreated whenever the previous one has ended.
        if (responseProcessThread == null || responseProcessThread.getState() == Thread.State.TERMINATED
                || responseProcessThread.getState() == Thread.State.NEW) {
            logger.info("<HFTP> HFTP Now Restart HPTPRspThread!");
            startHFTPRspProcessThread();
        }
    }

    /**
     * Handles at most one decoded packet per call. A null from decode means no complete packet
     * yet, and the response thread simply calls again.
     */
    private void processResponse(byte[] packet) {
        logger.info("HFTP processResponse entered");
        AbstractHFTPPacket hftpPacket = decode(packet);
        if (hftpPacket == null) {
            logger.info("HFTP processResponse hftpPacket == null");
            return;
        }

        // 优先处理Notify报文，终端向NMS发送的， NMS不必等待fsmStateLock锁
        if (HFTPMsgType.Notify.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                && !HFTPRetCode.OK.isEqual(hftpPacket.getHftpPacketHead().getRetCode())) {
            logger.info("HFTP processResponse Notify received" + hftpPacket.getHftpPacketHead().getRetCode());
            this.fsmState = HFTPFSMState.CLOSED;
            this.retCode = hftpPacket.getHftpPacketHead().getRetCode();
            hftpPacket.getHftpPacketHead().setFlag(hftpPacket.getHftpPacketHead().getFlag() | HFTPFlag.ACK.getValue());
            hftpPacket.getHftpPacketHead().setOptionLen(0);
            try {
                transport.send(hftpPacket.getHftpPacketHead().getHFTPPacketHead());
            } catch (HFTPException e) {
                logger.info("HFTP processResponse Notify ACK FAILED", e);
            }

            return;
        }

        // From here on the response waits for any running sendProcess step to release or wait on
        // the lock.
        synchronized (this.fsmStateLock) {
            logger.info("HFTP processResponse fsmStateLock got");
            // Any non-OK return code is kept, which makes the next sendProcess throw.
            int retCode = hftpPacket.getHftpPacketHead().getRetCode();
            // 记录非OK的返回码
            if (!HFTPRetCode.OK.isEqual(retCode)) {
                this.retCode = retCode;
            }

            // HFTP 逻辑错误
            if (HFTPMsgType.Notify.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                    && !HFTPRetCode.OK.isEqual(hftpPacket.getHftpPacketHead().getRetCode())) {
                logger.info("HFTP processResponse Notify received" + hftpPacket.getHftpPacketHead().getRetCode());
                this.fsmState = HFTPFSMState.CLOSED;
                this.retCode = hftpPacket.getHftpPacketHead().getRetCode();
                hftpPacket.getHftpPacketHead().setFlag(hftpPacket.getHftpPacketHead().getFlag() | HFTPFlag.ACK.getValue());
                hftpPacket.getHftpPacketHead().setOptionLen(0);
                try {
                    transport.send(hftpPacket.getHftpPacketHead().getHFTPPacketHead());
                } catch (HFTPException e) {
                    logger.info("HFTP processResponse Notify ACK FAILED", e);
                }

                return;
            }

            // Only the *_SENT states react, and only to their matching reply; other packets are
            // dropped.
            switch (this.fsmState) {
                case INIT:
                    break;
                case INIT_SENT:
                    logger.info("HFTP processResponse INIT_SENT entered");
                    // Both the message type and the ACK flag must match before the session counts
                    // as established.
                    if (HFTPMsgType.Init_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                            && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {
                        logger.info("HFTP processResponse INIT ACK received");
                        this.fsmState = HFTPFSMState.ESTABLISHED;
                        // Wakes the sendProcess call waiting in INIT_SENT, which then sees
                        // ESTABLISHED.
                        fsmStateLock.notify();
                    } break;
                case ESTABLISHED:
                    break;
                case START_SENT:
                    logger.info("HFTP processResponse START_SENT entered");
                    if (HFTPMsgType.Start_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                            && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {
                        logger.info("HFTP processResponse START ACK received");
                        // Moving to DOWNLOAD makes the waiting START_SENT step fall through, so
                        // the next sendProcess streams the file.
                        this.fsmState = HFTPFSMState.DOWNLOAD;
                        fsmStateLock.notify();
                    } break;
                case UPLOAD:
                    break;
                case DOWNLOAD:
                    logger.info("HFTP processResponse DOWNLOAD entered");
                    break;
                case ENDUPLOAD_RECEIVED:
                    break;
                case ENDDOWNLOAD_SENT:
                    logger.info("HFTP processResponse DOWNLOAD entered");
                    // Unlike the other replies, this one is accepted on message type alone,
                    // without checking the ACK flag.
                    if (HFTPMsgType.EndDownload_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())) {
                        logger.info("HFTP processResponse EndDOWNLOAD_ACK received");
                        this.fsmState = HFTPFSMState.ESTABLISHED;
                        // Clears the pending-file marker set when START was sent, so getRetCode
                        // reflects success for this file.
                        this.result = 0;
                        fsmStateLock.notify();
                    } break;
                case END_SENT:
                    logger.info("HFTP processResponse END_SENT entered");
                    if (HFTPMsgType.End_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                            && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {
                        logger.info("HFTP processResponse END ACK received");
                        // CLOSED ends execute's loop and the response thread's loop.
                        this.fsmState = HFTPFSMState.CLOSED;
                        // END_ACK不用确认，功能包也没有回END ack的必要
                        fsmStateLock.notify();
                    } break;
                case ABORT:
                    // 取消应该在上传的循环中控制,
                    // bufferedInput需要手动关闭IO流
                    break;
                case CLOSED:
                    break;
                default:
                    logger.info("HFTP processResponse error state" + this.fsmState.toString());
                    // TODO 异常处理
                    this.fsmState = HFTPFSMState.CLOSED;
                    break;
            }
            logger.info("HFTP processResponse release lock" + this.fsmState.toString());
        }
    }

    /**
     * Requires msg to hold at least a full header, which decode checks before calling it. Logs the
     * header bytes with byte 6 shown as Err.
     */
    private void rcvMsgPrint(byte[] msg) {
        int hftpHeadLength = TEHFTPPacketHead.getTypeSize();
        byte[] hftpHead = new byte[hftpHeadLength];
        System.arraycopy(msg, 0, hftpHead, 0, hftpHeadLength);
        logger.info("receive HFTP:[neid={}, Err={}, hftphead={}]", this.neid, hftpHead[6], hftpHead);
    }

    /**
     * Pulls one complete packet off the front of receiveBuffer. While the buffer is empty and the
     * session is open, it waits on receiveBufferLock in 30-second rounds, woken by receiveProcess.
     * The factory chosen by the header's message type builds the packet, and any bytes after it
     * stay buffered for the next call.
     */
    private AbstractHFTPPacket decode(byte[] packet) {
        synchronized (this.receiveBufferLock) {
            // 等待接收数据，每30秒超时后重新检查状态机是否已关闭
            while (this.receiveBuffer.length == 0 && !this.fsmState.equals(HFTPFSMState.CLOSED)) {
                try {
                    this.receiveBufferLock.wait(1000 * 30);
                } catch (InterruptedException e) {
                    logger.error("AbstractHFTPPacket decode1", e);
                }
            }
            if (this.receiveBuffer.length != 0 && packet.length != 0) {
                byte[] buffer = new byte[this.receiveBuffer.length + packet.length];
                System.arraycopy(this.receiveBuffer, 0, buffer, 0, this.receiveBuffer.length);
                System.arraycopy(packet, 0, buffer, this.receiveBuffer.length, packet.length);
                this.receiveBuffer = buffer;
            } else if (this.receiveBuffer.length == 0 && packet.length != 0) {
                this.receiveBuffer = packet;
            }

            // 构造hftp响应头
            if (this.receiveBuffer.length < TEHFTPPacketHead.getTypeSize()) {
                logger.info("HFTP packethead length is not enough: {}", this.receiveBuffer.length);
                return null;
            }

            TEHFTPPacketHead hftpPacketHead = new TEHFTPPacketHead();
            hftpPacketHead.readFromStream(this.receiveBuffer);
            this.rcvMsgPrint(this.receiveBuffer);

            // 构造hftp响应内容
            int packetLen = TEHFTPPacketHead.getTypeSize() + hftpPacketHead.getOptionLen();
            if (this.receiveBuffer.length < packetLen) {
                logger.info("HFTP packet length is not enough:", this.receiveBuffer.length, hftpPacketHead.getOptionLen());
                return null;
            }

            // 获取响应包体的类型映射的处理器
            AbstractHFTPPacket hftpPacket = PacketFactoryManager.getInstance().getPacketFactory(
                    hftpPacketHead.getMsgType()).unwrapMessage(this.receiveBuffer, hftpPacketHead);

            // 保留当前报文之后的剩余内容
            if (this.receiveBuffer.length > packetLen) {
                byte[] buffer = new byte[this.receiveBuffer.length - packetLen];
                System.arraycopy(this.receiveBuffer, packetLen, buffer, 0, buffer.length);
                this.receiveBuffer = buffer;
            } else {
                this.receiveBuffer = new byte[0];
            }
            logger.info("HFTP receiveProcess decode1 content :[{}]", this.receiveBuffer);
            return hftpPacket;
        }
    }
    
    /**
     * String replies do nothing; only the byte[] path feeds the state machine.
     */
    private void receiveProcess(String devReplyStr) {
    }

    private void unwrapMessage(String devReplyStr) {
    }

    /**
     * null for both the charset and the end tag; this handler works on byte[] packets.
     */
    @Override
    public String getCharsetName() {
        return null;
    }

    @Override
    public String getPacketEndTag() {
        return null;
    }

    /**
     * Errors reported as strings are ignored.
     */
    @Override
    public void handleError(String devReplyErr) {
    }

    /**
     * Routed to the empty string receiveProcess, so text replies are dropped.
     */
    @Override
    public void handlePacket(String devReplyStr) {
        receiveProcess(devReplyStr);
    }

    /**
     * Entry point for all device bytes; it buffers them and drives the response thread.
     */
    @Override
    public void handlePacket(byte[] packet) {
        receiveProcess(packet);
    }

    /**
     * Milliseconds between data chunk sends; takes effect at the next chunk.
     */
    public void setRate(int rate) {
        this.rate = rate;
    }
    
    /**
     * ORs the protocol return code with result, so the value is non-OK if either the device or
     * abort reported an error, or the last started file never got its EndDownload_ACK.
     */
    public int getRetCode() {
        logger.info("HFTP getRetCode: " + this.retCode);
        logger.info("HFTP getRetCode, result: " + this.result);
        return this.retCode | this.result;
    }

    /**
     * A non-OK value makes the next sendProcess throw.
     */
    public void setRetCode(int retCode) {
        this.retCode = retCode;
    };
    
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Only stored here; it is not passed to the transport.
     */
    public void setConnectTimeout(int connectTimeout) {
        logger.info("HFTP DOWNLOAD CONNECT TIMEOUT SET AS: " + connectTimeout);
        this.connectTimeout = connectTimeout;
    }
}
