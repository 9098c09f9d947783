/*
 * Describes the Init packet head, which only sets header fields and carries no TLVs or encode
 * method of its own. The preset constructors choose MD5 as the verify type, whereas the End and
 * Start packets choose NON_Verify. The caller can fill the public buffer field directly.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPFlag;
import com.huawei.trans.hftp.constants.HFTPMsgType;
import com.huawei.trans.hftp.constants.HFTPRetCode;
import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.constants.HFTPVersion;
import com.huawei.trans.hftp.transport.transportfactory.ITransport;

public class TEHFTPPacketInit extends TEHFTPPacketHead {

	public byte[] m_BufVec;

	private ITransport transport;

	public TEHFTPPacketInit() {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.Init.getValue(),// msgType
				HFTPFlag.TT_UPLOAD.getValue() | HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(), // Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.MD5.getValue(),// verifyType
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum
	}

	/**
	 * The caller's transfer-type flag is OR-ed with NON_ACK and NON_BR. userHandle, Seq_No and
	 * fileIndex are fixed at 1.
	 */
	public TEHFTPPacketInit(HFTPFlag tt) {
		super((short) HFTPVersion.V1.getValue(),// version
				(short) HFTPMsgType.Init.getValue(),// msgType
				tt.getValue() | HFTPFlag.NON_ACK.getValue()
						| HFTPFlag.NON_BR.getValue(), // Flag
				0,
				(short) HFTPRetCode.OK.getValue(),// retCode
				(short) HFTPVerifyType.MD5.getValue(),// verifyType
				1,// userHandle
				1, // Seq_No
				(short) 1,// fileIndex
				0);// Head_checksum
	}

	public TEHFTPPacketInit(short version, short msgType, int flag, int optionLen,
			short retCode, short verifyType,int userHandle, int seqNO, short fileIndex,
			short headerChecksum) {
		super(version, msgType, flag, optionLen, retCode,verifyType,userHandle, seqNO,
				fileIndex, headerChecksum);
	}

	/**
	 * Uses the head's empty constructor, so every head field, including verifyType, stays zero.
	 */
	public TEHFTPPacketInit(ITransport transport) {
		this.transport = transport;
	}

}
