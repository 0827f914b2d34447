/*
 * Maps file extensions, dot included, to constants whose toString returns that extension.
 */
package epson.common;

public enum ExtType {
    FileType_JPG(".jpg"),
    FileType_PDF(".pdf"),
    FileType_WORD_1(".doc"),
    FileType_WORD_2(".docx"),
    FileType_EXCEL_1(".xls"),
    FileType_EXCEL_2(".xlsx"),
    FileType_POWERPOINT_1(".ppt"),
    FileType_POWERPOINT_2(".pptx"),
    FileType_TXT(".txt"),
    FileType_RTF(".rtf"),
    FileType_CSV(".csv"),
    FileType_HTML_1(".htm"),
    FileType_HTML_2(".html"),
    FileType_JPEG(".jpeg"),
    FileType_PNG(".png"),
    FileType_BMP(".bmp"),
    FileType_HEIF(".heic"),
    UNKNOWN_TYPE("");

    private final String name;

    ExtType(String s) {
        name = s;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Exact, case-sensitive match on the whole string including the dot: ".jpg" gives
     * FileType_JPG, but ".JPG", "jpg" or null give UNKNOWN_TYPE, and the empty string matches
     * UNKNOWN_TYPE itself.
     */
    public static ExtType toExtType(String ext) {
        ExtType result = null;
        for (ExtType extType : ExtType.values()) {
            if (extType.toString().equals(ext)) {
                result = extType;
                break;
            }
        }
        return (result != null) ? result : UNKNOWN_TYPE;
    }
}
