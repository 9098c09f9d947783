/*
 * Encodes a data packet from the TLV list and head object inherited from AbstractHFTPPacket.
 * encode() writes each TLV into a buffer, sets the head's optionLen to the buffer size, serialises
 * the checksummed head, and then appends the TLV bytes.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 数据包. 封装数据传输
 */
public class TEHFTPPacketUploadData extends AbstractHFTPPacket {

	private ITransport transport;

	 public TEHFTPPacketUploadData() {
	 }

	public TEHFTPPacketUploadData(short version, short msgType, int flag,
			int optionLen, short retCode, short verifyType, int userHandle, int seqNO,
			short fileIndex, short headerChecksum) {
	}

	/**
	 * Only stores the transport and leaves the inherited TLV list and head as the parent sets
	 * them.
	 */
	public TEHFTPPacketUploadData(ITransport transport) {
		this.transport = transport;
	}

	@Override
	public byte[] encode() {

		return byteMerger(tlvList);
	}

	/**
	 * Writes the head, with optionLen set to the encoded TLVs' length, then the TLVs in list
	 * order.
	 */
	private byte[] byteMerger(List<AbstractHFTPTLV> tlvList) {
		ByteArrayOutputStream optArea = new ByteArrayOutputStream();
		for (AbstractHFTPTLV tlv : tlvList) {
			byte[] encode = tlv.encode();
			optArea.write(encode, 0, encode.length);
		}

		// Has to run before getHFTPPacketHead so the written optionLen and the checksum over it
		// match the TLV bytes. For example, 12 TLV bytes give a 32-byte packet.
		getHftpPacketHead().setOptionLen(optArea.size());
		byte[] hftpPacketHead = getHftpPacketHead().getHFTPPacketHead();
		ByteArrayOutputStream encode = new ByteArrayOutputStream();
		encode.write(hftpPacketHead, 0, hftpPacketHead.length);
		encode.write(optArea.toByteArray(), 0, optArea.size());
		return encode.toByteArray();
	}
}
