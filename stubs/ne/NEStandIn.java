/*
 * Stand-in for a network element (NE), a device: serves a directory as the NE's files over HFTP on
 * the localhost TCP port that the system property eqx.port names, one connection at a time.
 *   java -Deqx.port=PORT -cp "target/hftp.jar:target/lib/*" ne.NEStandIn DIR
 */
package ne;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.trans.hftp.packets.HFTPUploadDataPacketFactory;
import com.huawei.trans.hftp.packets.TEHFTPPacketHead;
import com.huawei.trans.hftp.packets.TEHFTPPacketUploadData;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.tlv.FileData;
import com.huawei.trans.hftp.tlv.FileVerifyCode;
import com.huawei.trans.hftp.util.MD5;
import com.huawei.uflight.necomm.IOStreamConvertor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class NEStandIn {

    private static final int CHUNK = 1024;

    private final File dir;

    private final OutputStream out;

    private File download;

    private OutputStream downloadOut;

    private int seqNO = 1;

    private NEStandIn(File dir, OutputStream out) {
        this.dir = dir;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("eqx.port"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("NE stand-in serving " + args[0] + " on localhost:" + port);
        serve(server, new File(args[0]));
    }

    /**
     * Answers one connection after another until the server socket is closed.
     */
    public static void serve(ServerSocket server, File dir) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                NEStandIn ne = new NEStandIn(dir, socket.getOutputStream());
                try {
                    ne.talk(socket.getInputStream());
                } finally {
                    ne.closeDownload();
                }
            } catch (EOFException e) {
                // the client closed the connection
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("NE stand-in: " + e);
                }
            }
        }
    }

    private void talk(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        while (true) {
            byte[] head = new byte[TEHFTPPacketHead.getTypeSize()];
            input.readFully(head);
            TEHFTPPacketHead request = new TEHFTPPacketHead();
            request.readFromStream(head);
            byte[] msg = Arrays.copyOf(head, head.length + request.getOptionLen());
            input.readFully(msg, head.length, request.getOptionLen());
            if (!HFTPFlag.ACK.isEqual(request.getFlag())) {
                answer(request, msg);
            }
        }
    }

    private void answer(TEHFTPPacketHead request, byte[] msg) throws IOException {
        short msgType = request.getMsgType();
        if (HFTPMsgType.Start.isEqual(msgType) && HFTPFlag.TT_UPLOAD.isEqual(request.getFlag())) {
            upload(request, new File(dir, path(msg, HFTPTLVType.SourceFile)));
        } else if (HFTPMsgType.Start.isEqual(msgType)) {
            closeDownload();
            download = new File(dir, path(msg, HFTPTLVType.TargetFile));
            download.getParentFile().mkdirs();
            downloadOut = new FileOutputStream(download);
            ack(request, HFTPRetCode.OK);
        } else if (HFTPMsgType.DownloadData.isEqual(msgType)) {
            for (AbstractHFTPTLV tlv : options(request, msg)) {
                if (tlv.getType() == HFTPTLVType.FileData) {
                    downloadOut.write(tlv.getValue());
                }
            }
        } else if (HFTPMsgType.EndDownload.isEqual(msgType)) {
            closeDownload();
            byte[] verifyCode = null;
            for (AbstractHFTPTLV tlv : options(request, msg)) {
                if (tlv.getType() == HFTPTLVType.FileVerifyCode) {
                    verifyCode = tlv.getValue();
                }
            }
            boolean same = Arrays.equals(MD5.getFileMD5(download.getPath()), verifyCode);
            ack(request, same ? HFTPRetCode.OK : HFTPRetCode.Verify_Error);
        } else if (HFTPMsgType.Init.isEqual(msgType) || HFTPMsgType.End.isEqual(msgType)) {
            ack(request, HFTPRetCode.OK);
        }
    }

    /**
     * Sends the file in UploadData packets, then EndUpload with its MD5; Notify when it is missing.
     */
    private void upload(TEHFTPPacketHead request, File file) throws IOException {
        if (!file.isFile()) {
            send(HFTPMsgType.Notify, HFTPRetCode.File_Not_Exist, request, null);
            return;
        }
        ack(request, HFTPRetCode.OK);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK];
            int read;
            while ((read = in.read(buffer)) != -1) {
                FileData fileData = new FileData();
                fileData.setLength(read);
                fileData.setValue(buffer);
                send(HFTPMsgType.UploadData, HFTPRetCode.OK, request, fileData);
            }
        }
        FileVerifyCode fileVerifyCode = new FileVerifyCode();
        fileVerifyCode.setValue(MD5.getFileMD5(file.getPath()));
        send(HFTPMsgType.EndUpload, HFTPRetCode.OK, request, fileVerifyCode);
    }

    /**
     * The same head back with ACK set and no options.
     */
    private void ack(TEHFTPPacketHead request, HFTPRetCode retCode) throws IOException {
        request.setFlag(request.getFlag() | HFTPFlag.ACK.getValue());
        request.setOptionLen(0);
        request.setRetCode((short) retCode.getValue());
        out.write(request.getHFTPPacketHead());
        out.flush();
    }

    private void send(HFTPMsgType type, HFTPRetCode retCode, TEHFTPPacketHead request, AbstractHFTPTLV tlv)
            throws IOException {
        TEHFTPPacketUploadData packet = new TEHFTPPacketUploadData();
        packet.setHftpPacketHead(new TEHFTPPacketHead(request.getVersion(), (short) type.getValue(),
                HFTPFlag.TT_UPLOAD.getValue(), 0, (short) retCode.getValue(), request.getVerifyType(),
                request.getUserHandle(), seqNO++, request.getFileIndex(), 0));
        if (tlv != null) {
            packet.tlvList.add(tlv);
        }
        out.write(packet.encode());
        out.flush();
    }

    private static List<AbstractHFTPTLV> options(TEHFTPPacketHead request, byte[] msg) {
        return new HFTPUploadDataPacketFactory().unwrapMessage(msg, request).tlvList;
    }

    /**
     * The path of a SourceFile or TargetFile option: its value after the 4-byte service type.
     */
    private static String path(byte[] msg, HFTPTLVType type) throws IOException {
        int loc = TEHFTPPacketHead.getTypeSize();
        while (loc + 4 <= msg.length) {
            int length = IOStreamConvertor.readUnsignedShort(msg, loc + 2);
            if (type.isEqual(IOStreamConvertor.readUnsignedShort(msg, loc))) {
                return new String(msg, loc + 8, length - 4);
            }
            loc += 4 + length;
        }
        throw new IOException("Start without " + type);
    }

    private void closeDownload() throws IOException {
        if (downloadOut != null) {
            downloadOut.close();
            downloadOut = null;
        }
    }
}
