/*
 * Stand-in for the platform's file store, which can't be had here: a small working replacement,
 * written from what ACEFileServiceHelper calls. Each file's bytes are kept by name in the folder
 * that the system property ace.store.dir names, by default .ace-store in the user's home.
 */
package com.alibaba.appengine.api.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StoreService {
    private File file(String fileName) {
        File dir = new File(System.getProperty("ace.store.dir", System.getProperty("user.home") + "/.ace-store"));
        dir.mkdirs();
        return new File(dir, fileName);
    }

    public boolean isFileExist(String fileName) {
        return file(fileName).isFile();
    }

    public void deleteFile(String fileName) throws IOException {
        Files.deleteIfExists(file(fileName).toPath());
    }

    public byte[] getBinaryFile(String fileName) throws IOException {
        return Files.readAllBytes(file(fileName).toPath());
    }

    public void saveBinaryFile(byte[] bytes, String fileName) throws IOException {
        Files.write(file(fileName).toPath(), bytes);
    }
}
