/*
 * Stand-in for the HFS file service, which no registry serves: the local directory that the system
 * property hfs.root names plays the store. An absolute path below it is an HFS path, and its HFS
 * path is the part below the root.
 */
package com.huawei.nce.hfs.api;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HFSUtil {

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    public static String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    public static boolean isHFSAbsPath(String path) {
        Path root = root();
        return root != null && Paths.get(path).normalize().startsWith(root);
    }

    public static String getHFSPathByAbsPath(String path) {
        return root().relativize(Paths.get(path).normalize()).toString();
    }

    static File file(String hfsPath) {
        return root().resolve(hfsPath).toFile();
    }

    private static Path root() {
        String root = System.getProperty("hfs.root");
        return root == null ? null : Paths.get(root).toAbsolutePath().normalize();
    }
}
