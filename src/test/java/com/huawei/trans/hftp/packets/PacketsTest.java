/*
 * Tests the 20-byte packet head, the Start packet's TLV layout and how the Init and UploadData
 * factories parse options, all without Felix. Each TLV is a 2-byte type and a 2-byte length
 * followed by the value. The factories are registered by hand before any test, so
 * PacketFactoryManager lookups return these exact instances.
 */
package com.huawei.trans.hftp.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.trans.hftp.FTU;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPTLVType;
import com.huawei.trans.hftp.tlv.FileData;
import com.huawei.trans.hftp.tlv.FileVerifyCode;
import com.huawei.uflight.necomm.IOStreamConvertor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PacketsTest {

    /**
     * Static instances let packetFactoryLookupByWireCode check identity with assertSame.
     */
    private static HFTPInitPacketFactory initFactory = new HFTPInitPacketFactory();

    private static HFTPUploadDataPacketFactory uploadDataFactory = new HFTPUploadDataPacketFactory();

    /** Registers the factories as Activator.start does. */
    @BeforeClass
    public static void registerFactories() {
        // Runs once before all tests, since JUnit does not fix their order and the lookup test
        // needs both factories registered.
        initFactory.register();
        uploadDataFactory.register();
    }

    @Test
    public void headRoundTripWithHandComputedChecksum() {
        TEHFTPPacketHead head = new TEHFTPPacketHead((short) 1, (short) 2, 2, 16, (short) 0, (short) 1, 1, 1,
                (short) 1, 0);
        byte[] bytes = head.getHFTPPacketHead();
        // Words 0102 0002 0010 0001 0000 0001 0000 0001 0001 sum to 0118; complemented FEE7.
        assertEquals(20, bytes.length);
        assertEquals((byte) 0xFE, bytes[18]);
        assertEquals((byte) 0xE7, bytes[19]);

        TEHFTPPacketHead read = new TEHFTPPacketHead();
        // readFromStream returns the number of bytes it consumed: the whole 20-byte head.
        assertEquals(20, read.readFromStream(bytes));
        assertEquals(head, read);
    }

    @Test
    public void startPacketCarriesItsSixTlvsInOrder() {
        FTU ftu = new FTU("src/a.txt", "dst/bb.txt", 3);
        TEHFTPPacketStart start = new TEHFTPPacketStart(ftu);
        byte[] bytes = start.encode();
        // The head's option length covers every byte after the head.
        assertEquals(bytes.length - TEHFTPPacketHead.getTypeSize(), start.getOptionLen());

        HFTPTLVType[] types = { HFTPTLVType.SourceFile, HFTPTLVType.TargetFile, HFTPTLVType.FileInfo,
                HFTPTLVType.FileSize, HFTPTLVType.FileVerifyCode, HFTPTLVType.PacketVerifyCode };
        // The path TLVs hold 4 bytes before the path: 4 + 9 for "src/a.txt" and 4 + 10 for
        // "dst/bb.txt". FileInfo takes 12 bytes, FileSize 4, and both verify codes are empty.
        int[] lengths = { 4 + 9, 4 + 10, 12, 4, 0, 0 };
        int loc = TEHFTPPacketHead.getTypeSize();
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i].getValue(), IOStreamConvertor.readUnsignedShort(bytes, loc));
            assertEquals(lengths[i], IOStreamConvertor.readUnsignedShort(bytes, loc + 2));
            // Each TLV takes its 4 header bytes plus its value length.
            loc += 4 + lengths[i];
        }
        assertEquals(bytes.length, loc);
        // Offset 45 = 20 head + 4 SourceFile header + 13 SourceFile value + 4 TargetFile header +
        // 4 value bytes before the path.
        assertEquals("dst/bb.txt", new String(bytes, 20 + 4 + 13 + 8, 10, StandardCharsets.US_ASCII));
    }

    private static byte[] uploadData(byte[] data, byte[] verifyCode) {
        TEHFTPPacketUploadData packet = new TEHFTPPacketUploadData();
        packet.setHftpPacketHead(new TEHFTPPacketHead((short) 1, (short) HFTPMsgType.UploadData.getValue(), 2, 0,
                (short) 0, (short) 0, 1, 7, (short) 1, 0));
        FileData fileData = new FileData();
        // Only FileData gets an explicit length; the verify code's length is set by nothing here
        // before encode.
        fileData.setLength(data.length);
        fileData.setValue(data);
        packet.tlvList.add(fileData);
        FileVerifyCode fileVerifyCode = new FileVerifyCode();
        fileVerifyCode.setValue(verifyCode);
        packet.tlvList.add(fileVerifyCode);
        return packet.encode();
    }

    private static AbstractHFTPPacket unwrap(IPacketFactory<?> factory, byte[] msg) {
        TEHFTPPacketHead head = new TEHFTPPacketHead();
        head.readFromStream(msg);
        // The parsed head is passed in alongside the raw bytes, and its option length bounds the
        // parsing.
        return factory.unwrapMessage(msg, head);
    }

    @Test
    public void factoriesKeepFileDataAndVerifyCode() {
        byte[] msg = uploadData("hello".getBytes(), new byte[] { 9, 8, 7 });
        AbstractHFTPPacket packet = unwrap(uploadDataFactory, msg);
        assertEquals(7, packet.getHftpPacketHead().getSeqNO());
        assertEquals(2, packet.tlvList.size());
        assertEquals(HFTPTLVType.FileData, packet.tlvList.get(0).getType());
        assertArrayEquals("hello".getBytes(), packet.tlvList.get(0).getValue());
        assertEquals(HFTPTLVType.FileVerifyCode, packet.tlvList.get(1).getType());
        assertArrayEquals(new byte[] { 9, 8, 7 }, packet.tlvList.get(1).getValue());

        // The Init factory keeps the file data alone.
        packet = unwrap(initFactory, msg);
        assertEquals(1, packet.tlvList.size());
        assertArrayEquals("hello".getBytes(), packet.tlvList.get(0).getValue());
    }

    @Test
    public void tlvRunningPastTheOptionAreaEndsParsing() {
        byte[] msg = uploadData("hello".getBytes(), new byte[] { 9, 8, 7 });
        // The verify code's length claims 200 bytes, more than the packet holds.
        msg[20 + 4 + 5 + 3] = (byte) 200;
        AbstractHFTPPacket packet = unwrap(uploadDataFactory, msg);
        assertEquals(1, packet.tlvList.size());
        assertEquals(HFTPTLVType.FileData, packet.tlvList.get(0).getType());

        // Cut short: the option area is clamped to the bytes present, so the FileData is lost too.
        packet = unwrap(uploadDataFactory, Arrays.copyOf(msg, 26));
        assertTrue(packet.tlvList.isEmpty());
    }

    @Test
    public void messageShorterThanAHeadGivesAPacketWithoutOptions() {
        TEHFTPPacketHead head = new TEHFTPPacketHead((short) 1, (short) 1, 1, 8, (short) 0, (short) 1, 1, 1,
                (short) 1, 0);
        // 12 bytes are shorter than a head, while the head given alongside claims 8 option bytes.
        byte[] shortMsg = Arrays.copyOf(head.getHFTPPacketHead(), 12);
        for (IPacketFactory<?> factory : new IPacketFactory<?>[] { initFactory, uploadDataFactory }) {
            AbstractHFTPPacket packet = factory.unwrapMessage(shortMsg, head);
            // The factory keeps the head object it was given instead of copying it.
            assertSame(head, packet.getHftpPacketHead());
            assertTrue(packet.tlvList.isEmpty());
        }
    }

    @Test
    public void packetFactoryLookupByWireCode() {
        PacketFactoryManager manager = PacketFactoryManager.getInstance();
        assertSame(initFactory, manager.getPacketFactory((short) HFTPMsgType.Init_ACK.getValue()));
        assertSame(uploadDataFactory, manager.getPacketFactory((short) HFTPMsgType.Start_ACK.getValue()));
        // Per these lookups, Init_ACK maps to the Init factory, while Start_ACK and the
        // unregistered code 99 both give the UploadData factory.
        assertSame(uploadDataFactory, manager.getPacketFactory((short) 99));
    }
}
