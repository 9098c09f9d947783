/*
 * Holds the ten fixed fields of the 20-byte HFTP header drawn above and converts them to and from
 * bytes. readFromStream parses the fixed fields from a received buffer. getHFTPPacketHead
 * serialises them and computes the Internet checksum over the first 18 bytes, storing it in
 * headerChecksum as a side effect. Packet subclasses set optionLen and then call getHFTPPacketHead
 * to build their byte output. equals and hashCode compare every field, including optionLen and
 * headerChecksum, which encoding rewrites.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.util.InternetCheckSum;
import com.huawei.uflight.necomm.IOStreamConvertor;

/*
 *	0			7 			15 			23 			31
 * 	---------------------------------------------------
 * 	|Version	|MsgType	|  Flag				|
 * 	---------------------------------------------------
 * 	|Option_Len				|RetCode	|VerifyType	|
 *  ---------------------------------------------------
 *  |User_Handle
 *  ---------------------------------------------------
 *  |Seq_No
 *  ---------------------------------------------------
 *  |File_Index				|Head_Checksum			|
 *  --------------------------------------------------- 
 */
public class TEHFTPPacketHead {
	private short version;
	private short msgType;
	private int flag;
	private int optionLen;
	private short retCode;
	private short verifyType;

	private int userHandle;
	private int seqNO;
	private short fileIndex;
	/**
	 * Kept as an int, but it is written as two bytes and readFromStream sign-extends it through a
	 * short cast.
	 */
	private int headerChecksum;

	/**
	 * Size of the fixed head in bytes: five 32-bit rows. Both serialising and parsing rely on it.
	 */
	private static int hftpHeadLength = 20;

	public TEHFTPPacketHead(short version, short msgType, int flag,
			int optionLen, short retCode, short verifyType, int userHandle,
			int seqNO, short fileIndex, int headerChecksum) {
		this.version = version;
		this.msgType = msgType;
		this.flag = flag;
		this.optionLen = optionLen;
		this.retCode = retCode;
		this.verifyType = verifyType;
		this.userHandle = userHandle;
		this.seqNO = seqNO;
		this.fileIndex = fileIndex;
		this.headerChecksum = headerChecksum;
	}

	public TEHFTPPacketHead() {
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setOptionLen(int optionLen) {
		this.optionLen = optionLen;
	}

	public void setRetCode(short retCode) {
		this.retCode = retCode;
	}

	public void setVerifyType(short verifyType) {
		this.verifyType = verifyType;
	}

	public void setUserHandle(int userHandle) {
		this.userHandle = userHandle;
	}

	public void setSeqNO(int seqNO) {
		this.seqNO = seqNO;
	}

	public void setFileIndex(short fileIndex) {
		this.fileIndex = fileIndex;
	}

	public void setHeaderChecksum(int headerChecksum) {
		this.headerChecksum = headerChecksum;
	}

	public short getMsgType() {
		return msgType;
	}

	public int getFlag() {
		return flag;
	}

	public int getOptionLen() {
		return optionLen;
	}

	public short getRetCode() {
		return retCode;
	}

	public short getVerifyType() {
		return verifyType;
	}

	public int getUserHandle() {
		return userHandle;
	}

	public int getSeqNO() {
		return seqNO;
	}

	public short getFileIndex() {
		return fileIndex;
	}

	public int getHeaderChecksum() {
		return headerChecksum;
	}

	/**
	 * Mixes all ten fields, so calling getHFTPPacketHead, which changes headerChecksum, can change
	 * the hash of an object already placed in a hash set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fileIndex;
		result = prime * result + flag;
		result = prime * result + headerChecksum;
		result = prime * result + msgType;
		result = prime * result + optionLen;
		result = prime * result + retCode;
		result = prime * result + seqNO;
		result = prime * result + userHandle;
		result = prime * result + verifyType;
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an End packet never equals a plain head with
		// identical fields. The subclasses shown do not override equals, so their TLV lists play
		// no part.
		if (getClass() != obj.getClass())
			return false;
		TEHFTPPacketHead other = (TEHFTPPacketHead) obj;
		if (fileIndex != other.fileIndex)
			return false;
		if (flag != other.flag)
			return false;
		if (headerChecksum != other.headerChecksum)
			return false;
		if (msgType != other.msgType)
			return false;
		if (optionLen != other.optionLen)
			return false;
		if (retCode != other.retCode)
			return false;
		if (seqNO != other.seqNO)
			return false;
		if (userHandle != other.userHandle)
			return false;
		if (verifyType != other.verifyType)
			return false;
		if (version != other.version)
			return false;
		return true;
	}

	/**
	 * 读取数据.仅读取定长数据, 可扩选数据根据OptionLen视该包是否有效
	 * 
	 * @param input
	 * @return
	 */
	public int readFromStream(byte[] input) {
		// Returns 0 for null, empty or shorter-than-20 input, and leaves the fields unchanged in
		// those cases. Otherwise it returns 20 and does not consume the option area.
		int usSize = 0;
		if (null == input || input.length == 0) {
			return usSize;
		}

		if (input.length < getTypeSize()) {
			return usSize;
		}

		// 已读大小
		usSize = getTypeSize();

		// Offsets follow the diagram: bytes 0, 1, 6 and 7 are single bytes, 2-3, 4-5, 16-17 and
		// 18-19 are unsigned shorts, and 8-11 and 12-15 are ints.
		this.version = (short) IOStreamConvertor.readUnsignedByte(input[0]);
		this.msgType = (short) IOStreamConvertor.readUnsignedByte(input[1]);
		this.flag = IOStreamConvertor.readUnsignedShort(input, 2);
		this.optionLen = IOStreamConvertor.readUnsignedShort(input, 4);
		this.retCode = (short) IOStreamConvertor.readUnsignedByte(input[6]);
		this.verifyType = (short) IOStreamConvertor.readUnsignedByte(input[7]);
		this.userHandle = IOStreamConvertor.readInt(input, 8);
		this.seqNO = IOStreamConvertor.readInt(input, 12);
		this.fileIndex = (short) IOStreamConvertor.readUnsignedShort(input, 16);
		// The short cast makes checksums of 0x8000 and above negative. For example, 0xFFFF is
		// stored as -1, while getHFTPPacketHead stores the unsigned value, so a parsed head need
		// not equal a rebuilt one.
		this.headerChecksum = (short) IOStreamConvertor.readUnsignedShort(input,
				18);

		return usSize;
	}

	public byte[] getHFTPPacketHead() {

		byte[] hftpHead = new byte[hftpHeadLength];
		int nOffset = 0;
		// Casting to byte keeps only the low 8 bits, so a version or msgType of 256 is written as
		// 0.
		byte[] tmpByte = new byte[] { (byte) version };
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 1);
		nOffset++;
		tmpByte = new byte[] { (byte) msgType };
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 1);
		nOffset++;

		tmpByte = IOStreamConvertor.unsignedShort2Bytes(flag);
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 2);
		nOffset += 2;
		tmpByte = IOStreamConvertor.unsignedShort2Bytes(optionLen);
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 2);
		nOffset += 2;
		tmpByte = new byte[] { (byte) retCode };
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 1);
		nOffset++;
		tmpByte = new byte[] { (byte) verifyType };
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 1);
		nOffset++;
		// long2Bytes gives eight bytes, and only its last four are copied into the 4-byte
		// userHandle slot. seqNO is handled the same way.
		tmpByte = IOStreamConvertor.long2Bytes(userHandle);
		System.arraycopy(tmpByte, 4, hftpHead, nOffset, 4);
		nOffset += 4;
		tmpByte = IOStreamConvertor.long2Bytes(seqNO);
		System.arraycopy(tmpByte, 4, hftpHead, nOffset, 4);
		nOffset += 4;
		tmpByte = IOStreamConvertor.unsignedShort2Bytes(fileIndex);
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 2);
		nOffset += 2;

		// After fileIndex, nOffset is 18, so the checksum covers bytes 0-17 and excludes its own
		// slot.
		byte hftpPacketHeader[] = new byte[nOffset];
		System.arraycopy(hftpHead, 0, hftpPacketHeader, 0, nOffset);
		InternetCheckSum checksum = new InternetCheckSum();
		checksum.update(hftpPacketHeader);
		// Overwrites the field, so getHeaderChecksum reflects the most recent serialisation rather
		// than the constructor argument.
		headerChecksum = checksum.getChecksum();

		tmpByte = IOStreamConvertor.unsignedShort2Bytes(headerChecksum);
		System.arraycopy(tmpByte, 0, hftpHead, nOffset, 2);
		return hftpHead;
	}

	@Override
	public String toString() {
		return "TEHFTPPacketHead [fileIndex=" + fileIndex + ", flag=" + flag
				+ ", headerChecksum=" + headerChecksum + ", msgType=" + msgType
				+ ", optionLen=" + optionLen + ", retCode=" + retCode
				+ ", seqNO=" + seqNO + ", userHandle=" + userHandle
				+ ", verifyType=" + verifyType + ", version=" + version + "]";
	}

	static public int getTypeSize() {
		return hftpHeadLength;
	}
}
