/*
 * Protocol return codes: OK is 0, the error codes run from 1 to 18, and Other_Error is 255. Each
 * constant exposes its number and an exact-match test against a raw int, so a code such as 200
 * matches no constant.
 */
package com.huawei.trans.hftp.constants;

public enum HFTPRetCode {
    OK(0), Invalid_Header(1), Header_Checksum_Error(2), Verify_Error(3), File_Not_Exist(4), Users_exceeded(
            5), No_storage(6), Target_file_too_long_when_breakpoint_resume(7), File_Operation_Error(8), Lack_TLV(
            9), File_Type_Error(10), Invalid_Version(11), Invalid_Message_Type(12), Invalid_VerifyType(13), Operation_Timeout(
            14), Operation_Aborted(15), RetCode_Error(16),File_Path_Format_Error(17), Ne_User_No_Right(18),Other_Error(255);

    private final int value;

    private HFTPRetCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isEqual(int code) {
        return this.value == code;
    }
}
