/*
 * Builds the EndDownload packet as a 20-byte head plus the encoded TLVs that callers append with
 * addTlvList. No TLV is present after construction, so an encode() with nothing added gives a bare
 * head with optionLen 0. Each encode() recomputes optionLen from the current list and rebuilds the
 * checksummed head, so TLVs added after one encode appear in the next.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.HFTPVersion;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

import java.util.ArrayList;
import java.util.List;

public class TEHFTPPacketEndDownload extends TEHFTPPacketHead {

	private byte[] m_BufVec;

	public byte[] getM_BufVec() {
		return m_BufVec;
	}

	public void setM_BufVec(byte[] m_BufVec) {
		this.m_BufVec = m_BufVec;
	}

	private List<AbstractHFTPTLV> tlvList = new ArrayList<AbstractHFTPTLV>();

	private ITransport transport;

	/**
	 * msgType is EndDownload and the flags are TT_DOWNLOAD, NON_ACK and NON_BR OR-ed together.
	 */
	public TEHFTPPacketEndDownload() {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.EndDownload.getValue(),// msgType
				HFTPFlag.TT_DOWNLOAD.getValue()
						| HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(), // Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.NON_Verify.getValue(),
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum
	}

	/**
	 * The caller picks the transfer-type flag, and NON_ACK and NON_BR are always OR-ed in, so this
	 * form never carries ACK.
	 */
	public TEHFTPPacketEndDownload(HFTPFlag tt) {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.EndDownload.getValue(),// msgType
				tt.getValue() | HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(),// Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.NON_Verify.getValue(),
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum
	}

	public TEHFTPPacketEndDownload(short version, short msgType, int flag, int optionLen,
			short retCode,short verifyType, int userHandle, int seqNO,
			short fileIndex, short headerChecksum) {
		super(version, msgType, flag, optionLen, retCode,verifyType,
				userHandle, seqNO, fileIndex, headerChecksum);
	}

	/**
	 * Uses the head's empty constructor, so all head fields stay zero.
	 */
	public TEHFTPPacketEndDownload(ITransport transport) {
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
			// Grows the option area by copying the previous bytes and then this TLV's encoding
			// into a new array, which keeps list order.
			byte[] merged = new byte[tlv.encode().length + optArea.length];
			System.arraycopy(optArea, 0, merged, 0, optArea.length);
			System.arraycopy(tlv.encode(), 0, merged, optArea.length,
					tlv.encode().length);
			optArea = merged;
		}

		// Set before getHFTPPacketHead because the head serialises optionLen and checksums it. For
		// example, two TLVs of 5 bytes each give optionLen 10 and a 30-byte result.
		super.setOptionLen(optArea.length);
		byte[] hftpHead = getHFTPPacketHead();

		byte[] dataAll = new byte[hftpHead.length + optArea.length];

		System.arraycopy(hftpHead, 0, dataAll, 0, hftpHead.length);
		System.arraycopy(optArea, 0, dataAll, hftpHead.length, optArea.length);

		return dataAll;
	}

	/**
	 * Appends after existing TLVs without checking for duplicates. The next encode() writes it
	 * last and counts its length in optionLen.
	 */
	public void addTlvList(AbstractHFTPTLV value) {
		tlvList.add(value);
	}

}
