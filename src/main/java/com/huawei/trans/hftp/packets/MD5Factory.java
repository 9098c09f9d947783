/*
 * Supplies file MD5 digests as verify codes by delegating to the MD5 utility. register adds it to
 * VerifyCodeFactoryManager under HFTPVerifyType.MD5, which Activator does at start.
 */
package com.huawei.trans.hftp.packets;

import com.huawei.trans.hftp.constants.HFTPVerifyType;
import com.huawei.trans.hftp.util.MD5;

public class MD5Factory implements IVerifyCodeFactory {

    /* (non-Javadoc)
     * @see com.huawei.trans.hftp.packets.IVerifyCodeFactory#getVerifyCode(java.lang.String)
     */
    @Override
    public byte[] getVerifyCode(String filePath) {
        return MD5.getFileMD5(filePath);
    }

    public void register(){
        VerifyCodeFactoryManager.getInstance().register(HFTPVerifyType.MD5, this);
    }
}
