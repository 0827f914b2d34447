package com.epson.iprint.prtlogger2;

import java.io.File;

class LoggerUtil {

    /**
     * Makes the folders that the file is to be written in.
     */
    static void ensureDirectory(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * Deletes the files, and folders with all they hold.
     */
    static void deleteFiles(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteFiles(file.listFiles());
            file.delete();
        }
    }
}
