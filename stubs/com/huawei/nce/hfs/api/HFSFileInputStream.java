/*
 * Stand-in for the HFS file service, which no registry serves: reads the file at the HFS path
 * below hfs.root.
 */
package com.huawei.nce.hfs.api;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class HFSFileInputStream extends FileInputStream {

    public HFSFileInputStream(String hfsPath) throws FileNotFoundException {
        super(HFSUtil.file(hfsPath));
    }
}
