/*
 * Computes a verify code, as bytes, from the file at a path.
 */
package com.huawei.trans.hftp.packets;

public interface IVerifyCodeFactory {
    public byte[] getVerifyCode(String filePath);
}
