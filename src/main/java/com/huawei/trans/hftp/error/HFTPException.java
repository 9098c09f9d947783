/*
 * Checked exception that carries an integer error code alongside the usual message and cause. Each
 * constructor passes the message and cause it receives to Exception, stores the code and leaves it
 * readable through getErrorCode.
 */
package com.huawei.trans.hftp.error;

public class HFTPException extends Exception {

    private static final long serialVersionUID = -8596836286048703883L;
    
    /**
     * Set only by the constructors; it has no setter.
     */
    private int errorCode;
    
    public HFTPException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public HFTPException(int errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }

    public HFTPException(int errorCode, String details, Throwable cause) {
        super(details, cause);
        this.errorCode = errorCode;
    }

    public HFTPException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
