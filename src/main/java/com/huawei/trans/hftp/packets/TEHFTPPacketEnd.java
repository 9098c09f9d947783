/*
 * Builds the End packet as a byte array: a 20-byte HFTP head followed by an option area of encoded
 * TLVs. A constructor fixes the head fields and the TLV list, and encode() joins the TLV
 * encodings, stores their total length as the head's optionLen, and then prepends the head. The
 * head's checksum covers the updated optionLen, so each encode call rewrites both optionLen and
 * the checksum.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.HFTPVersion;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.tlv.PacketVerifyCode;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

import java.util.ArrayList;
import java.util.List;

public class TEHFTPPacketEnd extends TEHFTPPacketHead {

	private byte[] m_BufVec;

	public byte[] getM_BufVec() {
		return m_BufVec;
	}

	public void setM_BufVec(byte[] m_BufVec) {
		this.m_BufVec = m_BufVec;
	}

	/**
	 * Holds the option TLVs in the order they are written. The first two constructors put one
	 * PacketVerifyCode in it.
	 */
	private List<AbstractHFTPTLV> tlvList = new ArrayList<AbstractHFTPTLV>();

	private ITransport transport;

	/**
	 * Flags are TT_UPLOAD, NON_ACK and NON_BR OR-ed together. The only TLV is a PacketVerifyCode
	 * with an empty value.
	 */
	public TEHFTPPacketEnd() {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.End.getValue(),// msgType
				HFTPFlag.TT_UPLOAD.getValue() | HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(), // Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.NON_Verify.getValue(),
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum

		PacketVerifyCode packetVerifyCode = new PacketVerifyCode();
		packetVerifyCode.setValue(new byte[0]);

		tlvList.add(packetVerifyCode);
	}

	/**
	 * Unlike the no-argument form, this ORs ACK rather than NON_ACK with the caller's
	 * transfer-type flag. The TLV list is the same single empty PacketVerifyCode.
	 */
	public TEHFTPPacketEnd(HFTPFlag tt) {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.End.getValue(),// msgType
				tt.getValue() | HFTPFlag.ACK.getValue()
						| HFTPFlag.NON_BR.getValue(),// Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.NON_Verify.getValue(),
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum

		PacketVerifyCode packetVerifyCode = new PacketVerifyCode();
		packetVerifyCode.setValue(new byte[0]);

		tlvList.add(packetVerifyCode);
	}

	/**
	 * Takes every head field from the caller and adds no TLV, so encode() yields only the 20-byte
	 * head with optionLen 0.
	 */
	public TEHFTPPacketEnd(short version, short msgType, int flag, int optionLen,
			short retCode,short verifyType, int userHandle, int seqNO,
			short fileIndex, short headerChecksum) {
		super(version, msgType, flag, optionLen, retCode,verifyType,
				userHandle, seqNO, fileIndex, headerChecksum);
	}

	/**
	 * Uses the head's empty constructor, so every head field stays zero and no TLV is added.
	 */
	public TEHFTPPacketEnd(ITransport transport) {
		this.transport = transport;
	}

	public byte[] encode() {

		return byteMerger(tlvList);
	}

	/**
	 * Concatenates the encoded TLVs behind the packet head.
	 */
	private byte[] byteMerger(List<AbstractHFTPTLV> tlvList) {

		byte[] optArea = new byte[0];
		for (AbstractHFTPTLV tlv : tlvList) {
			// Each pass allocates an array sized to the old area plus this TLV's encoding and
			// copies both in, so TLVs appear in list order.
			byte[] merged = new byte[tlv.encode().length + optArea.length];
			System.arraycopy(optArea, 0, merged, 0, optArea.length);
			System.arraycopy(tlv.encode(), 0, merged, optArea.length,
					tlv.encode().length);
			optArea = merged;
		}

		// optionLen has to be set before the head is built, because the head writes it and its
		// checksum covers it. For example, TLVs encoding to 4 and 6 bytes give optionLen 10 and a
		// 30-byte packet.
		super.setOptionLen(optArea.length);
		byte[] hftpHead = getHFTPPacketHead();

		byte[] dataAll = new byte[hftpHead.length + optArea.length];

		System.arraycopy(hftpHead, 0, dataAll, 0, hftpHead.length);
		System.arraycopy(optArea, 0, dataAll, hftpHead.length, optArea.length);

		return dataAll;
	}

}
