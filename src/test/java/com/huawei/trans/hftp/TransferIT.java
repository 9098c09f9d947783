/*
 * Runs the bundle jar in Felix through HFTPExample.startFramework and drives real HFTP transfers
 * against a local NEStandIn server, checking transferred bytes and return codes. The system
 * property eqx.port points the transport at that server, and hfs.root makes a temp folder the HFS
 * store. Every test shares the class-wide folders and properties, so a test that points eqx.port
 * elsewhere restores it in a finally block, letting later tests reach NEStandIn again. NE-side
 * paths are relative to neDir, while local and HFS paths are absolute.
 */
package com.huawei.trans.hftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPTT;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.TEErrorCode;
import com.huawei.trans.hftp.error.HFTPException;
import com.huawei.trans.hftp.packets.HFTPInitPacketFactory;
import com.huawei.trans.hftp.packets.HFTPUploadDataPacketFactory;
import com.huawei.trans.hftp.packets.PacketFactoryManager;
import com.huawei.trans.hftp.packets.TEHFTPPacketHead;
import com.huawei.trans.hftp.packets.TEHFTPPacketInit;
import com.huawei.trans.hftp.packets.VerifyCodeFactoryManager;
import com.huawei.trans.hftp.servicecenter.TEServiceCenter;
import com.huawei.trans.hftp.transport.defaulttransport.EQXTransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.HFTPTarget;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;
import com.huawei.trans.hftp.transport.transportfactory.ITransportFactory;
import com.huawei.trans.hftp.transport.transportfactory.ITransportHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

import example.HFTPExample;
import ne.NEStandIn;

/**
 * Each feature of the bundle, started in Felix as the example starts it, against the NE stand-in.
 */
public class TransferIT {

    /**
     * As a ClassRule, the folder is made before startNeAndBundle runs and removed after the last
     * test, so all tests share the folders below it.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * NEStandIn serves files from here, so an NE path such as "up/a.bin" means neDir/up/a.bin.
     */
    private static File neDir;

    /**
     * Named by hfs.root, so any absolute path below it counts as an HFS path and goes through the
     * HFS streams.
     */
    private static File hfsRoot;

    /**
     * Lies outside hfsRoot, so paths here are plain local files.
     */
    private static File localDir;

    @BeforeClass
    public static void startNeAndBundle() throws Exception {
        neDir = temp.newFolder("ne");
        hfsRoot = temp.newFolder("hfs");
        localDir = temp.newFolder("local");
        // Port 0 picks a free port, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A daemon thread keeps the JVM from waiting on the server after the tests end.
        Thread ne = new Thread(() -> NEStandIn.serve(server, neDir));
        ne.setDaemon(true);
        ne.start();
        // Connection reads eqx.port anew on each getSession, so the property only has to be set
        // before the first transfer.
        System.setProperty("eqx.port", String.valueOf(server.getLocalPort()));
        System.setProperty("hfs.root", hfsRoot.getPath());
        // The bundle's classes, including Activator, are shared with this test through boot
        // delegation. The jar must already be built at target/hftp.jar relative to the working
        // directory.
        HFTPExample.startFramework(new File("target/hftp.jar"));
    }

    /**
     * Seeding Random with the size makes the content repeatable, so two files of the same size
     * hold the same bytes; mkdirs creates folders such as "up".
     */
    private static byte[] write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Pairs of source and sink paths; the loaders take files off the list as they go. */
    private static List<FTU> files(String... paths) {
        List<FTU> files = new ArrayList<FTU>();
        // Paths come in source/sink pairs; an odd count throws at paths[i + 1].
        for (int i = 0; i < paths.length; i += 2) {
            files.add(new FTU(paths[i], paths[i + 1], 0));
        }
        return files;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void bundleStartRegistersTheFactoriesAndTheTransportService() {
        // Activator.ctx can be read here only because boot delegation loads one Activator class
        // for both the test and the bundle.
        assertEquals(Bundle.ACTIVE, Activator.ctx.getBundle().getState());
        PacketFactoryManager packets = PacketFactoryManager.getInstance();
        assertTrue(packets.getPacketFactory(HFTPMsgType.Init) instanceof HFTPInitPacketFactory);
        assertTrue(packets.getPacketFactory(HFTPMsgType.UploadData) instanceof HFTPUploadDataPacketFactory);
        assertTrue(TEServiceCenter.getHFTPTransportFactory() instanceof EQXTransportFactory);
    }

    @Test
    public void verifyCodeOfAFileIsItsMd5() throws Exception {
        File file = new File(localDir, "abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        byte[] md5 = VerifyCodeFactoryManager.getInstance().getVerifyCodeFactory(HFTPVerifyType.MD5)
                .getVerifyCode(file.getPath());
        // "%032x" on a positive BigInteger keeps leading zeros, giving the well-known MD5 hex of
        // "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new BigInteger(1, md5)));
    }

    @Test
    public void uploadBringsFilesToLocalAndHfsPaths() throws Exception {
        byte[] a = write(new File(neDir, "up/a.bin"), 5000);
        // The é checks that a non-ASCII name survives the transfer.
        byte[] b = write(new File(neDir, "up/bé.bin"), 2500);
        File local = new File(localDir, "a.bin");
        // Lies below hfsRoot, so this sink is written through HFSFileOutputStream.
        File hfs = new File(hfsRoot, "b.bin");
        HFTP hftp = new HFTP(1, files("up/a.bin", local.getPath(), "up/bé.bin", hfs.getPath()), HFTPTT.UPLOAD);
        // 0 means every file transferred.
        assertEquals(0, hftp.execute());
        assertArrayEquals(a, read(local));
        assertArrayEquals(b, read(hfs));
    }

    @Test
    public void downloadSendsPacedFilesFromLocalAndHfsPaths() throws Exception {
        byte[] c = write(new File(localDir, "c.bin"), 3000);
        byte[] d = write(new File(hfsRoot, "d.bin"), 4000);
        // Sources are one local path and one HFS path; the second NE target has a non-ASCII name.
        HFTP hftp = new HFTP(1, files(new File(localDir, "c.bin").getPath(), "down/c.bin",
                new File(hfsRoot, "d.bin").getPath(), "down/dé.bin"), HFTPTT.DOWNLOAD);
        // Paced sending still has to deliver both files intact.
        hftp.setRate(5);
        assertEquals(0, hftp.execute());
        assertArrayEquals(c, read(new File(neDir, "down/c.bin")));
        assertArrayEquals(d, read(new File(neDir, "down/dé.bin")));
    }

    @Test
    public void uploadReportsAFileThatFailsEvenWhenALaterOneVerifies() throws Exception {
        byte[] a = write(new File(neDir, "up/fa.bin"), 3000);
        write(new File(neDir, "up/fb.bin"), 2000);
        File local = new File(localDir, "fa.bin");
        // A target that can't be opened is skipped: nothing of it lands in the next file.
        HFTP hftp = new HFTP(1, files("up/fb.bin", new File(localDir, "no/dir/fb.bin").getPath(), "up/fa.bin",
                local.getPath()), HFTPTT.UPLOAD);
        // The overall result keeps the failing file's code even though fa.bin, the later file,
        // verifies.
        assertEquals(HFTPRetCode.File_Operation_Error.getValue(), hftp.execute());
        // The skipped file leaves fa.bin complete and unchanged.
        assertArrayEquals(a, read(local));

        // /dev/null takes the data but reads back empty, so its verify code differs.
        hftp = new HFTP(1, files("up/fb.bin", "/dev/null", "up/fa.bin", local.getPath()), HFTPTT.UPLOAD);
        assertEquals(HFTPRetCode.Verify_Error.getValue(), hftp.execute());
    }

    @Test(timeout = 20000)
    public void abortStopsAPacedDownload() throws Exception {
        // 87200 bytes paced at rate 50, large enough that the abort 500 ms in lands mid-transfer.
        write(new File(localDir, "big.bin"), 872 * 100);
        HFTP hftp = new HFTP(1, files(new File(localDir, "big.bin").getPath(), "down/big.bin"), HFTPTT.DOWNLOAD);
        hftp.setRate(50);
        // abort is called from another thread while execute blocks in this one.
        Thread aborter = new Thread(() -> {
            try {
                Thread.sleep(500);
                hftp.abort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        aborter.start();
        long start = System.currentTimeMillis();
        // The file's result is still the downloader's error code, since its EndDownload ACK never came.
        assertEquals(HFTPRetCode.Operation_Aborted.getValue() | 989860497, hftp.execute());
        // execute must return within 4 s, so abort does not wait for the paced sending to run out.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test(timeout = 20000)
    public void abortWhileTheNeHoldsBackItsStartAckEndsTheUpload() throws Exception {
        // An NE that answers Init and nothing else.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // This NE reads each request as a head of getTypeSize bytes followed by getOptionLen
        // option bytes, and replies to Init only.
        Thread ne = new Thread(() -> {
            try (Socket socket = silent.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[TEHFTPPacketHead.getTypeSize()];
                    in.readFully(head);
                    TEHFTPPacketHead request = new TEHFTPPacketHead();
                    request.readFromStream(head);
                    in.readFully(new byte[request.getOptionLen()]);
                    if (HFTPMsgType.Init.isEqual(request.getMsgType())) {
                        // The reply is the request head echoed back with the ACK flag set and no
                        // options.
                        request.setFlag(request.getFlag() | HFTPFlag.ACK.getValue());
                        socket.getOutputStream().write(request.getHFTPPacketHead());
                    }
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        });
        ne.setDaemon(true);
        ne.start();
        String port = System.getProperty("eqx.port");
        // The old value is kept so the finally block can point later tests back at NEStandIn.
        System.setProperty("eqx.port", String.valueOf(silent.getLocalPort()));
        try {
            HFTP hftp = new HFTP(1, files("up/a.bin", new File(localDir, "s1.bin").getPath(), "up/b.bin",
                    new File(localDir, "s2.bin").getPath()), HFTPTT.UPLOAD);
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    hftp.abort();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // An upload aborted while waiting for a Start ACK returns Operation_Aborted alone,
            // with no file error code OR'd in.
            assertEquals(HFTPRetCode.Operation_Aborted.getValue(), hftp.execute());
        } finally {
            System.setProperty("eqx.port", port);
            // Closing the listening socket stops further accepts; the accepted socket closes
            // through try-with-resources.
            silent.close();
        }
    }

    @Test
    public void transportServiceSendsAndReceivesRawBytes() throws Exception {
        // The session's reader thread delivers the chunks, so a blocking queue hands them to the
        // test thread.
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        @SuppressWarnings("unchecked")
        ITransportFactory<HFTPTarget> factory = (ITransportFactory<HFTPTarget>) TEServiceCenter
                .getHFTPTransportFactory();
        HFTPTarget target = new HFTPTarget(1);
        ITransport transport = factory.createTransport(target);
        // Only raw byte packets are collected; the string callbacks are left empty.
        ITransportHandler handler = new ITransportHandler() {
            public void handlePacket(byte[] packet) {
                received.add(packet);
            }

            public void handlePacket(String devReplyStr) {
            }

            public void handleError(String devReplyErr) {
            }

            public String getPacketEndTag() {
                return null;
            }

            public String getCharsetName() {
                return null;
            }
        };
        // The second round connects again after close.
        for (int round = 0; round < 2; round++) {
            transport.connect(target, handler);
            try {
                // Sends a bare Init head with no options.
                transport.send(new TEHFTPPacketInit().getHFTPPacketHead());
                TEHFTPPacketHead ack = new TEHFTPPacketHead();
                // Waits up to 10 s for a reply. Only the first chunk is parsed, so the 20-byte
                // reply is expected to arrive in a single read.
                ack.readFromStream(received.poll(10, TimeUnit.SECONDS));
                assertEquals(HFTPMsgType.Init_ACK.getValue(), ack.getMsgType());
                assertTrue(HFTPFlag.ACK.isEqual(ack.getFlag()));
            } finally {
                // Closing in finally lets the second round's connect start fresh on the same
                // transport.
                transport.close();
            }
        }
    }

    @Test(timeout = 20000)
    public void fileMissingOnTheNeGivesFileNotExistAndEndsTheSession() throws Exception {
        // This file exists on the NE, yet it must not arrive once the missing first file ends the
        // session.
        write(new File(neDir, "up/after.bin"), 100);
        File after = new File(localDir, "after.bin");
        HFTP hftp = new HFTP(1, files("no/such.bin", new File(localDir, "none.bin").getPath(), "up/after.bin",
                after.getPath()), HFTPTT.UPLOAD);
        assertEquals(HFTPRetCode.File_Not_Exist.getValue(), hftp.execute());
        assertFalse(after.exists());
    }

    @Test
    public void neThatNothingListensForMakesExecuteThrow() throws Exception {
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Binding and then closing leaves a loopback port that nothing listens on, so the connect
        // is refused.
        closed.close();
        String port = System.getProperty("eqx.port");
        System.setProperty("eqx.port", String.valueOf(closed.getLocalPort()));
        try {
            new HFTP(1, files("up/a.bin", new File(localDir, "x.bin").getPath()), HFTPTT.UPLOAD).execute();
            // Reached only if execute returns instead of throwing.
            fail("connected to a closed port");
        } catch (HFTPException expected) {
            // The refused connection surfaces as an HFTPException carrying INNER_ERROR.
            assertEquals(TEErrorCode.INNER_ERROR, expected.getErrorCode());
        } finally {
            System.setProperty("eqx.port", port);
        }
    }

    @Test(timeout = 20000)
    public void missingLocalSourceOnDownloadFailsInsteadOfHanging() throws Exception {
        HFTP hftp = new HFTP(1, files(new File(localDir, "missing.bin").getPath(), "down/m.bin"), HFTPTT.DOWNLOAD);
        // The timeout catches a hang; only a non-zero result is required.
        assertNotEquals(0, hftp.execute());
    }
}
