package com.huawei.trans.hftp.transport.transportfactory;

/**
 * The network element a transfer runs against, named by its NE id.
 */
public class HFTPTarget {

    private Integer neID;

    public HFTPTarget(int neID) {
        this.neID = neID;
    }

    public Integer getNeID() {
        return neID;
    }

    @Override
    public String toString() {
        return "HFTPTarget [neID=" + neID + "]";
    }
}
