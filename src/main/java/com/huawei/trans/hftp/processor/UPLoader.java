/*
 * Receives files from a network element over an HFTP session and writes them to local or HFS
 * paths, checking each against the verify code the element sends. The caller constructs it with a
 * list of FTU entries, calls connect() so the transport delivers bytes to handlePacket, then calls
 * execute(), which repeatedly runs sendProcess() until the state is CLOSED. Incoming bytes are
 * appended to receiveBuffer, and a separate response thread decodes them into packets in
 * processResponse(). That thread changes fsmState under fsmStateLock and notifies the sender,
 * which is waiting on the same lock. UploadData packets are queued in hftpPacketList and written
 * out by the sender thread, and abort() can close the session from any thread.
 */
package com.huawei.trans.hftp.processor;

import com.huawei.nce.hfs.api.HFSFileOutputStream;
import com.huawei.nce.hfs.api.HFSUtil;
import com.huawei.trans.hftp.Activator;
import com.huawei.trans.hftp.FTU;
import com.huawei.trans.hftp.constants.HFTPFSMState;
import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.TEErrorCode;
import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.packets.AbstractHFTPPacket;
import com.huawei.trans.hftp.packets.PacketFactoryManager;
import com.huawei.trans.hftp.packets.TEHFTPPacketEnd;
import com.huawei.trans.hftp.packets.TEHFTPPacketHead;
import com.huawei.trans.hftp.packets.TEHFTPPacketInit;
import com.huawei.trans.hftp.packets.TEHFTPPacketStart;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.transport.defaulttransport.EQXTransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.ITransportHandler;
import com.huawei.trans.hftp.util.MD5;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the transport handler: the transport calls handlePacket(byte[]) with raw bytes, and all
 * protocol progress comes from the two threads sharing fsmStateLock.
 */
public class UPLoader implements ITransportHandler {

    private final Logger logger = LoggerFactory.getLogger(UPLoader.class);

    /**
     * 传输类实现
     */
    private ITransport transport = null;

    /**
     * HFTP会话状态
     */
    private HFTPFSMState fsmState = HFTPFSMState.INIT;

    /**
     * Monitor shared by sendProcess, processResponse and abort. It guards fsmState, hftpPacketList
     * and most errorcode writes, and carries the wait/notify handshake between the sender and the
     * response thread.
     */
    private Object fsmStateLock = new Object();

    /**
     * 交互超时时间
     */
    private int timeout;

    private int connectTimeout = 10;

    /**
     * Set true by the sender only when a wait on fsmStateLock lasts the full timeout, and set
     * false by the response thread on each UploadData packet. An upload therefore times out only
     * after a whole wait period with no data.
     */
    private boolean bTimeout = true;

    /**
     * Bytes received but not yet decoded. It is replaced by a new array on each append or consume
     * rather than grown in place, and is guarded by receiveBufferLock.
     */
    private byte[] receiveBuffer = new byte[0];
    /**
     * Separate from fsmStateLock so that the transport callback can append bytes without waiting
     * for a state step to finish.
     */
    private Object receiveBufferLock = new Object();

    /**
     * 待上传文件list
     */
    private List<FTU> files = null;

    /**
     * UploadData packets queued by the response thread in arrival order and drained by writeFile()
     * on the sender thread.
     */
    private List<AbstractHFTPPacket> hftpPacketList = new ArrayList<AbstractHFTPPacket>();

    /**
     * The most recent EndUpload packet, already marked with the ACK flag and a zero option length,
     * so its head can be sent back unchanged as the acknowledgement.
     */
    private AbstractHFTPPacket HftpEnduploadPacket;
    /**
     * 当前传输文件
     */
    private String currentTargetFile = "";

    private Thread responseProcessThread = null;

    private BufferedOutputStream bufOut = null;

    private HFTPVerifyType verifyType = HFTPVerifyType.MD5;

    /**
     * Running counters used only in logging. Nothing resets them, so they accumulate across all
     * files of the session.
     */
    private int fileDataPacketNum = 0;

    private int fileDataLen = 0;

    private HFTPTarget hftpTarget;

    private int neid;

    /**
     * Keeps this initial value unless a verify code matches (0) or not (Verify_Error), a target
     * can't be opened (File_Operation_Error), a Notify carries a return code, the NE reports no
     * user right, or abort() runs.
     */
    private int errorcode = TEErrorCode.INNER_ERROR;

    /**
     * When true, targets are always opened with a plain FileOutputStream, even when the path is an
     * HFS path.
     */
    private boolean disableHFSFlag = false;

    /**
     * Picks the transport factory. With no OSGi context it uses EQXTransportFactory directly;
     * otherwise it fetches the registered ITransportFactory service. Both paths record the target
     * and its NE id for logging.
     */
    private void createTransport(HFTPTarget hftpTarget) throws HFTPException {

        // ctx为空表示使用默认传输类型
        if (null == Activator.ctx) {
            logger.info("com.huawei.trans.hftp.Activator.ctx is null");

            ITransportFactory<HFTPTarget> transportFactory = new EQXTransportFactory();
            this.transport = transportFactory.createTransport(hftpTarget);
            this.hftpTarget = hftpTarget;
            this.neid = hftpTarget.getNeID();
        } else {
            ServiceReference servicerf = Activator.ctx.getServiceReference(ITransportFactory.class.getName());
            // With no registered factory service it logs and returns, leaving transport
            // unassigned.
            if (servicerf == null) {
                this.logger.error("getServiceReference failed:", ITransportFactory.class.getName());
                return;
            }
            ITransportFactory<HFTPTarget> transportFactory = (ITransportFactory<HFTPTarget>) Activator.ctx
                    .getService(servicerf);
            this.transport = transportFactory.createTransport(hftpTarget);
            this.hftpTarget = hftpTarget;
            this.neid = hftpTarget.getNeID();
        }
    }

    /**
     * 多文件上传构造函数
     *
     * @param files
     */
    public UPLoader(List<FTU> files) {
        transport = null;
        this.files = files;
    }

    /**
     * 连接目标网元
     *
     * @param hftpTarget
     * @throws HFTPException
     */
    public void connect(HFTPTarget hftpTarget) throws HFTPException {

        createTransport(hftpTarget);

        // 可抛出异常，上层处理
        this.transport.connect(hftpTarget, this);
    }

    /**
     * 带超时时间连接目标网元
     *
     * @param hftpTarget
     * @param timeout
     * @throws HFTPException
     */
    public void connect(HFTPTarget hftpTarget, int timeout) throws HFTPException {

        createTransport(hftpTarget);

        // 可抛出异常，上层处理
        this.transport.connect(hftpTarget, this, timeout);
    }

    /**
     * 执行上传交互流程 该UPLoader创建后需要调用connect()连接上NE，调用execute()开始上传交互流程
     *
     * @param timeout
     * @throws HFTPException
     */
    public void execute(int timeout) throws HFTPException {

        logger.info("start execute hftp" + this.fsmStateLock );
        this.timeout = timeout;
        try {
            // Each call performs one state step. Blocking steps wait on fsmStateLock, which
            // releases it so the response thread can advance the state.
            do {
                sendProcess();
            } while (!fsmState.equals(HFTPFSMState.CLOSED));

            transport.close();
            if (bufOut != null) {
                try {
                    bufOut.close();
                } catch (IOException e) {
                    logger.error("HFTP sendProcess bufOut.close() FAILED", e);
                }
                bufOut = null;
            }
        } finally {
            if (bufOut != null) {
                try {
                    bufOut.close();
                } catch (IOException e) {
                    logger.error("HFTP sendProcess bufOut.close() FAILED", e);
                }
                bufOut = null;
            }
            // The finally block repeats the cleanup so that the transport and output stream are
            // also closed when sendProcess throws, for example when a send fails.
            transport.close();
        }

    }

    /**
     * One step of the sender-side state machine, run entirely under fsmStateLock. States that
     * expect a reply wait on the lock, and processResponse or abort wakes them after changing
     * fsmState.
     */
    private void sendProcess() throws HFTPException {

        logger.info("HFTP sendProcess entered");
        synchronized (this.fsmStateLock) {
            logger.info("HFTP sendProcess fsmStateLock got");
            switch (this.fsmState) {
            case INIT:
                logger.info("HFTP sendProcess INIT entered");
                TEHFTPPacketInit hftpPacketInit = new TEHFTPPacketInit();
                // Init is sent as a bare header with no TLVs.
                transport.send(hftpPacketInit.getHFTPPacketHead());
                this.fsmState = HFTPFSMState.INIT_SENT;
                break;
            case INIT_SENT:
                try {
                    logger.info("HFTP sendProcess INIT_SENT entered");
                    // Returns on notify or after timeout seconds. The state is re-checked
                    // afterwards because both outcomes look the same.
                    fsmStateLock.wait(timeout * 1000);
                    logger.info("HFTP sendProcess INIT_SENT wait finish");

                    if (!this.fsmState.equals(HFTPFSMState.ESTABLISHED)) {
                        logger.error("HFTP INIT_ACK not received");
                        this.fsmState = HFTPFSMState.CLOSED;
                    }
                } catch (InterruptedException e) {
                    this.fsmState = HFTPFSMState.CLOSED;
                    logger.error("HFTP session create failed", e);
                }
                break;
            case ESTABLISHED:
                logger.info("HFTP sendProcess ESTABLISHED entered");
                // Files are taken from the head of the list and removed once START is sent or their
                // target can't be opened, so a file that fails is not retried. An empty list moves
                // the session to END.
                if (!files.isEmpty()) {
                    logger.info("HFTP sendProcess START send entered");
                    FTU ftu = files.get(0);
                    // The sink path is made absolute before the START packet is built, so the
                    // packet and the local output stream use the same path.
                    if (!HFSUtil.isAbsolutePath(ftu.getSinkFile())) {
                        ftu.setSinkFile(HFSUtil.getAbsolutePath(ftu.getSinkFile()));
                    }
                    TEHFTPPacketStart hftpPacketStart = new TEHFTPPacketStart(ftu);
                    this.currentTargetFile = ftu.getSinkFile();
                    try {
                        // Closes the previous file's stream, which may still be open if that file
                        // timed out or failed mid-transfer.
                        if (bufOut != null) {
                            bufOut.close();
                            bufOut = null;
                        }
                        // An HFS absolute path is written through HFSFileOutputStream unless HFS
                        // is disabled; every other path goes to the local file system.
                        if (!isDisableHFSFlag() && HFSUtil.isHFSAbsPath(this.currentTargetFile)) {
                            bufOut = new BufferedOutputStream(
                                    new HFSFileOutputStream(HFSUtil.getHFSPathByAbsPath(this.currentTargetFile)));
                        } else {
                            bufOut = new BufferedOutputStream(new FileOutputStream(this.currentTargetFile));
                        }
                    } catch (IOException e) {
                        logger.error("HFTP sendProcess ESTABLISHED exception", e);
                        this.errorcode = HFTPRetCode.File_Operation_Error.getValue();
                        files.remove(0);
                        break;
                    }
                    // START is sent only after the stream has opened, so data arriving after
                    // Start_ACK always has somewhere to be written.
                    transport.send(hftpPacketStart.encode());
                    files.remove(0);
                    this.fsmState = HFTPFSMState.START_SENT;
                } else {
                    logger.info("HFTP sendProcess END send entered");
                    TEHFTPPacketEnd hftpPacketEnd = new TEHFTPPacketEnd();
                    transport.send(hftpPacketEnd.encode());
                    this.fsmState = HFTPFSMState.END_SENT;
                }
                break;
            case START_SENT:
                logger.info("HFTP sendProcess START_SENT entered");
                try {
                    fsmStateLock.wait(timeout * 1000);
                    logger.info("HFTP sendProcess START_SENT wait finish");
                    // ENDUPLOAD_RECEIVED is accepted too, since the receiver may handle Start_ACK
                    // and EndUpload before this thread wakes, and CLOSED (abort or an error
                    // Notify) ends the session. Otherwise the session returns to ESTABLISHED and
                    // moves on to the next file.
                    if (!this.fsmState.equals(HFTPFSMState.UPLOAD)
                            && !this.fsmState.equals(HFTPFSMState.ENDUPLOAD_RECEIVED)
                            && !this.fsmState.equals(HFTPFSMState.CLOSED)) {
                        logger.info("HFTP sendProcess START_ACK not received");
                        this.fsmState = HFTPFSMState.ESTABLISHED;
                    }
                } catch (InterruptedException e) {
                    this.fsmState = HFTPFSMState.ESTABLISHED;
                    logger.error("HFTP file start failed", e);
                }
                break;
            case DOWNLOAD:
            case ENDDOWNLOAD_SENT:
                break;
            case UPLOAD:
                // Loops one wait per notification while the file is still uploading. Each
                // UploadData packet wakes it so queued data is written promptly.
                do {
                    logger.info("HFTP sendProcess UPLOAD entered");
                    try {
                        long timeOutMillis = timeout * 1000;
                        long startTimestamp = System.currentTimeMillis();
                        this.fsmStateLock.wait(timeOutMillis);
                        long endTimestamp = System.currentTimeMillis();
                        // Elapsed time separates a full timeout from an early wake-up. With
                        // timeout 10, a wait that returns after 10000 ms or more with no notify
                        // sets bTimeout. A wake-up after 200 ms caused by a packet leaves the
                        // false value set by the response thread.
                        if ((endTimestamp - startTimestamp) >= timeOutMillis) {
                            // 没有数据包到达，超时
                            bTimeout = true;
                        }
                        logger.info("HFTP sendProcess UPLOAD wait finish, bTimeout={}.", bTimeout);

                        // Returning with CLOSED lets execute() leave its loop. The open stream is
                        // closed there.
                        if (this.fsmState.equals(HFTPFSMState.CLOSED)) {
                            logger.info("HFTP sendProcess UPLOAD ABORT");
                            return;
                        }

                        // Any state other than UPLOAD or ENDUPLOAD_RECEIVED drops back to
                        // ESTABLISHED, so the session moves to the next file.
                        if (!this.fsmState.equals(HFTPFSMState.ENDUPLOAD_RECEIVED)
                                && !this.fsmState.equals(HFTPFSMState.UPLOAD)) {
                            logger.info("HFTP sendProcess wait file error" + this.fsmState.toString());
                            this.fsmState = HFTPFSMState.ESTABLISHED;
                        } else if (this.fsmState.equals(HFTPFSMState.UPLOAD) && bTimeout) {
                            logger.error("HFTP upload timeout");
                            hftpPacketList.clear();
                            this.fsmState = HFTPFSMState.ESTABLISHED;
                        } else if (this.fsmState.equals(HFTPFSMState.UPLOAD)) {
                            logger.info("HFTP sendProcess UPLOAD notify entered");
                            if (bufOut != null) {
                                writeFile();
                            }
                        }
                    } catch (Exception e) {
                        this.fsmState = HFTPFSMState.ESTABLISHED;
                        logger.error("HFTP upload failed", e);
                    }
                } while (this.fsmState.equals(HFTPFSMState.UPLOAD));
                break;
            case ENDUPLOAD_RECEIVED:
                logger.info("HFTP sendProcess ENDUPLOAD_RECEIVED entered");
                try {
                    // Writes any packets queued after the last UPLOAD wake-up, then flushes and
                    // closes the stream, so the MD5 below is computed over the complete file.
                    if (bufOut != null) {
                        writeFile();
                        bufOut.flush();
                        bufOut.close();
                        bufOut = null;
                    }
                } catch (IOException e) {
                    logger.info("HFTP sendProcess ENDUPLOAD_RECEIVED exeption", e);
                }

                byte[] NMSMD5 = MD5.getFileMD5(this.currentTargetFile);
                logger.info(this.currentTargetFile + "NMS VERIFYCODE is {}", NMSMD5);

                // Null when the EndUpload packet has no FileVerifyCode TLV. Arrays.equals then
                // matches only if the local digest is also null.
                byte[] NEMD5 = getVerifyCode(this.HftpEnduploadPacket);
                logger.info(this.currentTargetFile + "NE VERIFYCODE is {}", NEMD5);

                // errorcode is only ever set to 0 here, unless an earlier file failed. A mismatch
                // sets Verify_Error, and the file is still acknowledged.
                if (Arrays.equals(NMSMD5, NEMD5)) {
                    logger.info(this.currentTargetFile + "VERIFYCODE CHECK SUCCESS");
                    if (!HFTPRetCode.Verify_Error.isEqual(this.errorcode)
                            && !HFTPRetCode.File_Operation_Error.isEqual(this.errorcode)) {
                        this.errorcode = 0;
                    }
                } else {
                    this.errorcode = HFTPRetCode.Verify_Error.getValue();
                }
                // The acknowledgement is sent whether or not the codes matched. A mismatch is
                // reported only through errorcode.
                transport.send(this.HftpEnduploadPacket.getHftpPacketHead().getHFTPPacketHead());
                this.fsmState = HFTPFSMState.ESTABLISHED;
                break;

            // Only End_ACK or abort sets CLOSED while this step waits. Any other outcome is
            // treated as a timeout, and the session is closed anyway.
            case END_SENT:
                try {
                    logger.info("HFTP sendProcess END_SENT entered");
                    fsmStateLock.wait(timeout * 1000);
                    logger.info("HFTP sendProcess END_SENT wait finish");
                    if (!this.fsmState.equals(HFTPFSMState.CLOSED)) {
                        this.fsmState = HFTPFSMState.CLOSED;
                        logger.error("HFTP END_SENT timeout");
                        if (bufOut != null) {
                            try {
                                bufOut.flush();
                                bufOut.close();
                                bufOut = null;
                            } catch (IOException e) {
                                logger.info("HFTP sendProcess END_SENT exeption", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    this.fsmState = HFTPFSMState.CLOSED;
                    logger.error("HFTP upload END_SENT failed", e);
                }
                break;
            default:
                logger.info("HFTP sendProcess error state" + this.fsmState.toString());
                this.fsmState = HFTPFSMState.CLOSED;
                break;
            }
            logger.info("HFTP sendProcess release lock" + this.fsmState.toString());
        }
    }

    /**
     * Returns the value of the first FileVerifyCode TLV in the packet, or null if there is none.
     */
    private byte[] getVerifyCode(AbstractHFTPPacket packet) {
        for (AbstractHFTPTLV tlv : packet.tlvList) {
            if (tlv.getType() == HFTPTLVType.FileVerifyCode) {
                return tlv.getValue();
            }
        }
        return null;
    }

    /**
     * Appends the FileData TLVs of the queued packets in queue order. seqNO is only logged, so the
     * file is correct only if packets arrive in order. Callers hold fsmStateLock, which stops the
     * response thread from adding packets during the iteration.
     */
    private void writeFile() throws IOException {
        for (AbstractHFTPPacket hftpPacket : hftpPacketList) {
            // 只写入文件数据TLV
            for (AbstractHFTPTLV tlv : hftpPacket.tlvList) {
                if (!tlv.getType().equals(HFTPTLVType.FileData)) {
                    continue;
                } else {
                	this.fileDataPacketNum++;
                    this.fileDataLen += tlv.getValue().length;
                    logger.info("HFTP sendProcess UPLOAD entered, fileDataPacketNum:" +
                    this.fileDataPacketNum + ";fileDataLen:" + this.fileDataLen + ";seqNO:" +
                    hftpPacket.getHftpPacketHead().getSeqNO());
                    
                    bufOut.write(tlv.getValue(), 0, tlv.getValue().length);
                }
            }
        }
        logger.info("HFTP sendProcess UPLOAD entered, the hftpPacketList size:" + hftpPacketList.size());
        // Clearing here means each packet is written exactly once, even though both UPLOAD and
        // ENDUPLOAD_RECEIVED call this method.
        hftpPacketList.clear();
    }

    /**
     * Runs processResponse until the state is CLOSED. An empty array is passed so decode() works
     * only from receiveBuffer. Any exception ends the thread, and receiveProcess starts a new one
     * when more bytes arrive.
     */
    public void startHFTPRspProcessThread() {
        responseProcessThread = new Thread(() -> {
            try {
                logger.info("<HFTP> HFTP Task Manager ---- The thread HFTP Response Thread has start!");
                while (!fsmState.equals(HFTPFSMState.CLOSED))
                    processResponse(new byte[0]);
            } catch (Exception e) {
                logger.error("HFTP RSP Process thread exception", e);
            }
        });
        responseProcessThread.setName("HFTPResponseThread-" + System.currentTimeMillis() + "-" + fsmStateLock);
        responseProcessThread.setPriority(2);
        responseProcessThread.start();
    }

    /**
     * Called on the transport's thread. It appends the bytes and wakes decode(). For example, 10
     * buffered bytes plus a 20-byte packet give a 30-byte buffer.
     */
    private void receiveProcess(byte[] packet) {
        logger.info("HFTP receiveProcess entered");
        synchronized (this.receiveBufferLock) {
            logger.info("HFTP receiveProcess lock got");

            if (receiveBuffer.length != 0 && packet.length != 0) {
                byte[] buffer = new byte[receiveBuffer.length + packet.length];
                System.arraycopy(receiveBuffer, 0, buffer, 0, receiveBuffer.length);
                System.arraycopy(packet, 0, buffer, receiveBuffer.length, packet.length);
                receiveBuffer = buffer;
            } else if (packet.length != 0) {
                // With an empty buffer, the incoming array is kept as-is rather than copied.
                receiveBuffer = packet;
            }
            this.receiveBufferLock.notify();
        }

        // The response thread is started lazily on the first received bytes, and restarted
        // whenever the previous one has ended.
        if (responseProcessThread == null || responseProcessThread.getState() == Thread.State.TERMINATED
                || responseProcessThread.getState() == Thread.State.NEW) {
            logger.info("<HFTP> HFTP Now Restart HPTPRspThread!");
            startHFTPRspProcessThread();
        }
    }

    /**
     * Decodes at most one packet. Null means not enough bytes yet, and the response thread simply
     * calls again. Otherwise the packet drives the receive-side state transitions under
     * fsmStateLock.
     */
    private void processResponse(byte[] packet) {

        logger.debug("HFTP processResponse entered");
        AbstractHFTPPacket hftpPacket = decode(packet);

        if (hftpPacket == null) {
            return;
        }

        // 变更状态
        synchronized (this.fsmStateLock) {
            logger.info("HFTP processResponse fsmStateLock got" + this.fsmStateLock);

            // 确定是否是携带错误码的Notify消息
            if (HFTPMsgType.Notify.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                    && !HFTPRetCode.OK.isEqual(hftpPacket.getHftpPacketHead().getRetCode())) {
                logger.info("HFTP processResponse Notify received" + hftpPacket.getHftpPacketHead().getRetCode());

                this.fsmState = HFTPFSMState.CLOSED;
                this.errorcode = hftpPacket.getHftpPacketHead().getRetCode();
                this.fsmStateLock.notify();
                // 回应Notify的ACK消息
                hftpPacket.getHftpPacketHead()
                        .setFlag(hftpPacket.getHftpPacketHead().getFlag() | HFTPFlag.ACK.getValue());
                hftpPacket.getHftpPacketHead().setOptionLen(0);
                try {
                    transport.send(hftpPacket.getHftpPacketHead().getHFTPPacketHead());
                } catch (HFTPException e) {
                    logger.info("HFTP processResponse Notify ACK FAILED", e);
                }
                return;
            }
            
            // The no-right code is recorded, but the packet still goes through the normal state
            // handling below.
            if(hftpPacket.getHftpPacketHead().getRetCode() == HFTPRetCode.Ne_User_No_Right.getValue()){
                this.errorcode = HFTPRetCode.Ne_User_No_Right.getValue();
            }

            // A packet that doesn't fit the current state is dropped without reply.
            switch (this.fsmState) {
            case INIT:
            case ESTABLISHED:
            case DOWNLOAD:
            case ENDUPLOAD_RECEIVED:
            case ENDDOWNLOAD_SENT:
            case CLOSED:
                break;
            case INIT_SENT:
                logger.info("HFTP processResponse INIT_SENT entered");
                if (HFTPMsgType.Init_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                        && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {

                    logger.info("HFTP processResponse INIT ACK received");

                    this.fsmState = HFTPFSMState.ESTABLISHED;
                    this.fsmStateLock.notify();
                }
                break;
            case START_SENT:

                logger.info("HFTP processResponse START_SENT entered");
                if (HFTPMsgType.Start_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                        && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {

                    logger.info("HFTP processResponse START ACK received");

                    this.fsmState = HFTPFSMState.UPLOAD;
                    this.fsmStateLock.notify();
                }
                break;
            case UPLOAD:
            	logger.info("HFTP processResponse UPLOAD entered");
                // UploadData is only queued here. The sender thread writes it, so file I/O never
                // blocks this thread while it holds the lock.
                if (HFTPMsgType.UploadData.isEqual(hftpPacket.getHftpPacketHead().getMsgType())) {
                    logger.info("HFTP receive uploadstatus" + hftpPacket.getHftpPacketHead().toString());
                    bTimeout = false;
                    hftpPacketList.add(hftpPacket);
                    this.fsmStateLock.notify();
                } else if (HFTPMsgType.EndUpload.isEqual(hftpPacket.getHftpPacketHead().getMsgType())) {
                    logger.info("HFTP processResponse EndUpload received");
                    // 回应EndUpload的ACK消息
                    hftpPacket.getHftpPacketHead()
                            .setFlag(hftpPacket.getHftpPacketHead().getFlag() | HFTPFlag.ACK.getValue());
                    hftpPacket.getHftpPacketHead().setOptionLen(0);
                    this.HftpEnduploadPacket = hftpPacket;
                    this.fsmState = HFTPFSMState.ENDUPLOAD_RECEIVED;
                    this.fsmStateLock.notify();
                }
                break;
            case END_SENT:
                logger.info("HFTP processResponse END_SENT entered");
                if (HFTPMsgType.End_ACK.isEqual(hftpPacket.getHftpPacketHead().getMsgType())
                        && HFTPFlag.ACK.isEqual(hftpPacket.getHftpPacketHead().getFlag())) {

                    logger.info("HFTP processResponse END ACK received");

                    this.fsmState = HFTPFSMState.CLOSED;
                    this.fsmStateLock.notify();
                }
                break;
            default:
                logger.info("HFTP processResponse error state" + this.fsmState.toString());
                this.fsmState = HFTPFSMState.CLOSED;
                break;
            }
            logger.info("HFTP processResponse release lock" + this.fsmState.toString());
        }
    }

    /**
     * Logs the header bytes of the next buffered packet. It needs at least a full header, which
     * decode() checks before calling it.
     */
    private void rcvMsgPrint(byte[] msg) {

        int hftpHeadLength = TEHFTPPacketHead.getTypeSize();
        byte[] hftpHead = new byte[hftpHeadLength];
        System.arraycopy(msg, 0, hftpHead, 0, hftpHeadLength);

        this.logger.debug("receive HFTP:[neid={}, Err={}, hftphead={}]", this.neid, hftpHead[6], hftpHead);
    }

    /**
     * Frames one packet from receiveBuffer. Total length is the header size plus the header's
     * option length. For a header size H with optionLen 100 and a buffer of H + 150 bytes, the
     * first H + 100 bytes form the packet and 50 bytes stay buffered for the next call.
     */
    private AbstractHFTPPacket decode(byte[] packet) {
        synchronized (this.receiveBufferLock) {
            // Waits up to 30 s at a time for bytes, and gives up at once when the session is
            // CLOSED. An empty buffer then returns null at the length check.
            while (receiveBuffer.length == 0) {
                if (this.fsmState.equals(HFTPFSMState.CLOSED)) {
                    break;
                }

                try {
                    this.receiveBufferLock.wait(30 * 1000);
                } catch (InterruptedException e) {
                    logger.error("AbstractHFTPPacket decode1", e);
                }
            }
            if (receiveBuffer.length != 0 && packet.length != 0) {
                byte[] buffer = new byte[receiveBuffer.length + packet.length];
                System.arraycopy(receiveBuffer, 0, buffer, 0, receiveBuffer.length);
                System.arraycopy(packet, 0, buffer, receiveBuffer.length, packet.length);
                receiveBuffer = buffer;
            } else if (receiveBuffer.length == 0 && packet.length != 0) {
                receiveBuffer = packet;
            }
            // A partial header is left in the buffer and completed by later appends.
            if (receiveBuffer.length < TEHFTPPacketHead.getTypeSize()) {
                logger.info("HFTP packethead length is not enough: {}", receiveBuffer.length);
                return null;
            }

            // 打印收到的报文
            rcvMsgPrint(receiveBuffer);

            // 解析报文头
            TEHFTPPacketHead hftpPacketHead = new TEHFTPPacketHead();
            hftpPacketHead.readFromStream(receiveBuffer);
            int packetLen = TEHFTPPacketHead.getTypeSize() + hftpPacketHead.getOptionLen();

            // 如果整个数据包buffer还没接收完整，返回不处理，下次再处理
            if (receiveBuffer.length < packetLen) {

                logger.debug("HFTP packet length is not enough:", receiveBuffer.length, hftpPacketHead.getOptionLen());
                return null;
            }
            // The factory is chosen by message type, so each type is decoded into its own packet
            // class.
            AbstractHFTPPacket hftpPacket = PacketFactoryManager.getInstance()
                    .getPacketFactory(hftpPacketHead.getMsgType()).unwrapMessage(receiveBuffer, hftpPacketHead);
            // Keeps bytes beyond this packet, which may be the start of the next one.
            if (receiveBuffer.length > packetLen) {
                byte[] buffer = new byte[receiveBuffer.length - packetLen];
                System.arraycopy(receiveBuffer, packetLen, buffer, 0, buffer.length);
                receiveBuffer = buffer;
            } else {
                receiveBuffer = new byte[0];
            }
            return hftpPacket;
        }
    }

    /**
     * 接受EQUIPMENT服务器接口
     * 
     * @param devReplyStr
     */
    private void receiveProcess(String devReplyStr) {

    }

    private void unwrapMessage(String devReplyStr) {

    }

    @Override
    public String getCharsetName() {
        return null;
    }

    @Override
    public String getPacketEndTag() {
        return null;
    }

    @Override
    public void handleError(String devReplyErr) {

    }

    @Override
    public void handlePacket(String devReplyStr) {
        receiveProcess(devReplyStr);
    }

    /**
     * Transport callback for binary data. All HFTP traffic enters here.
     */
    @Override
    public void handlePacket(byte[] packet) {
        receiveProcess(packet);
    }

    /**
     * Meant to be read after execute() returns. 0 means the last verify check passed and no
     * earlier file failed its verify check or target open, although a later error code can still
     * replace it.
     */
    public int getErrorcode() {
        logger.info("HFTP getErrorcode(): " + this.errorcode);
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    /**
     * 主动终止上传
     */
    public void abort() throws HFTPException {
        // Sets CLOSED and wakes every wait on fsmStateLock so the sender re-checks the state. The
        // state is written under the lock, so a sender step in progress can't overwrite it.
        logger.info("HFTP ABORT() UPLOADNEID:" + this.neid);

        synchronized (fsmStateLock) {
            this.fsmState = HFTPFSMState.CLOSED;
            setErrorcode(HFTPRetCode.Operation_Aborted.getValue());
            fsmStateLock.notifyAll();
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        logger.info("HFTP UPLOAD CONNECT TIMEOUT SET AS: " + connectTimeout);
        this.connectTimeout = connectTimeout;
    }

    public boolean isDisableHFSFlag() {
        return disableHFSFlag;
    }

    public void setDisableHFSFlag(boolean disableHFSFlag) {
        this.disableHFSFlag = disableHFSFlag;
    }
}
