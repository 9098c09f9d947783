/*
 * Builds the Start packet, which carries file information for an upload as a 20-byte head plus six
 * TLVs built from an FTU. The FTU constructor takes the service type, source path, sink path, file
 * index and file size from it and fills the TLV list in a fixed order. encode() concatenates the
 * TLV encodings, sets optionLen to their total, and then prepends the head, whose checksum covers
 * that optionLen. The other constructors add no TLVs, so for them encode() yields only the head.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.FTU;
import com.huawei.trans.hftp.constants.HFTPFileType;
import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.HFTPVersion;
import com.huawei.trans.hftp.tlv.AbstractHFTPTLV;
import com.huawei.trans.hftp.tlv.FileInfo;
import com.huawei.trans.hftp.tlv.FileSize;
import com.huawei.trans.hftp.tlv.FileVerifyCode;
import com.huawei.trans.hftp.tlv.PacketVerifyCode;
import com.huawei.trans.hftp.tlv.SourceFile;
import com.huawei.trans.hftp.tlv.TargetFile;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据包. Start 主要用于文件信息传递
 */
public class TEHFTPPacketStart extends TEHFTPPacketHead{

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
	 * 创建StartData包 可扩展选项TLV：SourceFile、TargetFile、FileInfo、FileSize、FileVerifyCode、PacketVerifyCode
	 * 
	 * @param ftu
	 */
	public TEHFTPPacketStart(FTU ftu) {
		// fileIndex comes from the FTU, whereas the other packets here fix it at 1. The flags are
		// TT_UPLOAD, NON_ACK and NON_BR.
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.Start.getValue(),// msgType
				HFTPFlag.TT_UPLOAD.getValue() | HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(), // Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.NON_Verify.getValue(),
				1,// userHandle
				1,// Seq_No
				ftu.getFileindex(),// fileIndex
				0);// Head_checksum

		// Source and target TLVs share the FTU's service type and differ only in path: the source
		// file for one, the sink file for the other.
		SourceFile sourceFile = new SourceFile();
		sourceFile.setServiceType(ftu.getServiceType());
		sourceFile.setFilepath(ftu.getSourceFile());
		
		tlvList.add(sourceFile);

		TargetFile targetFile = new TargetFile();
		targetFile.setServiceType(ftu.getServiceType());
		targetFile.setFilepath(ftu.getSinkFile());

		tlvList.add(targetFile);

		// FileInfo carries the file index and Normal type but zero for both size fields. The real
		// size travels separately in the FileSize TLV that follows.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileIndex(ftu.getFileindex());
		fileInfo.setFileType(HFTPFileType.Normal.getValue());
		fileInfo.setFileSize(0L);
		fileInfo.setExistingFileSize(0L);

		tlvList.add(fileInfo);

		FileSize fileSize = new FileSize();
		fileSize.setFileSize(ftu.getFileSize());
		tlvList.add(fileSize);

		// Both verify-code TLVs are added with empty values, matching the NON_Verify type in the
		// head.
		FileVerifyCode fileVerifyCode = new FileVerifyCode();
		fileVerifyCode.setValue(new byte[0]);

		tlvList.add(fileVerifyCode);

		PacketVerifyCode packetVerifyCode = new PacketVerifyCode();
		packetVerifyCode.setValue(new byte[0]);

		tlvList.add(packetVerifyCode);

	}

	/**
	 * Sets every head field from the caller and builds no TLVs.
	 */
	public TEHFTPPacketStart(short version, short msgType, int flag, int optionLen,
			short retCode,short verifyType  , int userHandle, int seqNO, short fileIndex,
			short headerChecksum) {
		super(version, msgType, flag, optionLen, retCode,verifyType, userHandle, seqNO,
				fileIndex, headerChecksum);
	}

	public TEHFTPPacketStart(ITransport transport) {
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
			// Each TLV's encoding is appended after the previous bytes in a newly allocated array,
			// preserving the construction order.
			byte[] merged = new byte[tlv.encode().length + optArea.length];
			System.arraycopy(optArea, 0, merged, 0, optArea.length);
			System.arraycopy(tlv.encode(), 0, merged, optArea.length, tlv
					.encode().length);
			optArea = merged;	
		}
		
		// Must precede getHFTPPacketHead, because the head serialises optionLen and checksums it.
		// For example, TLVs totalling 60 bytes give optionLen 60 and an 80-byte packet.
		super.setOptionLen(optArea.length);
		byte[] hftpHead = getHFTPPacketHead();
		
		byte[] dataAll = new byte[hftpHead.length + optArea.length];

		System.arraycopy(hftpHead, 0, dataAll, 0, hftpHead.length);
		System.arraycopy(optArea, 0, dataAll, hftpHead.length, optArea.length);

		return dataAll;
	}

}
