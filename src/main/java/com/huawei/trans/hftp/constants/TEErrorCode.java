/*
 * Integer result codes: SUCCEED is 0 and INNER_ERROR is a fixed nonzero code.
 */
package com.huawei.trans.hftp.constants;

public class TEErrorCode
{
    public static final int SUCCEED = 0;
    
	public static final int INNER_ERROR = 0x4101F003;
}
