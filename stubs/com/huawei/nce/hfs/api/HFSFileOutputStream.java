/*
 * Stand-in for the HFS file service, which no registry serves: writes the file at the HFS path
 * below hfs.root.
 */
package com.huawei.nce.hfs.api;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class HFSFileOutputStream extends FileOutputStream {

    public HFSFileOutputStream(String hfsPath) throws FileNotFoundException {
        super(HFSUtil.file(hfsPath));
    }
}
