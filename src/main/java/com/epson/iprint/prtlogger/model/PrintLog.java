package com.epson.iprint.prtlogger.model;

import java.io.File;

/**
 * A print's record for the usage log: the common fields, where the print started (uiRoute),
 * the kind of preview and the original file's extension.
 */
public class PrintLog extends CommonLog {

    public int uiRoute;
    public int previewType;
    public String originalFileExtension;

    /**
     * The text after the name's last dot ("pdf" for "a.b.pdf"), or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileExtension(File file) {
        return file == null ? "" : getFileExtension(file.getName());
    }
}
