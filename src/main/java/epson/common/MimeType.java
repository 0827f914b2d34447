/*
 * Maps a fixed set of MIME type strings to enum constants and back. Each constant keeps its type
 * string, and toString returns that string unchanged. toMimeType scans values() in declaration
 * order, compares strings exactly and falls back to UNKNOWN_TYPE when nothing matches.
 */
package epson.common;

public enum MimeType {
    IMAGE_TYPE("image/jpeg"),
    PDF_TYPE("application/pdf"),
    DOC_TYPE_1("application/msword"), //for ms word (doc)
    DOCX_TYPE_2("application/vnd.openxmlformats-officedocument.wordprocessingml.document"), //for ms word (docx)
    EXCEL_TYPE_1("application/vnd.ms-excel"), //for ms excel (xls)
    EXCEL_TYPE_2("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), //for ms excel (xlsx)
    POWERPOINT_TYPE_1("application/vnd.ms-powerpoint"), //for ms powerpoint (ppt)
    POWERPOINT_TYPE_2("application/vnd.openxmlformats-officedocument.presentationml.presentation"), //for ms powerpoint (pptx)
    TEXT_TYPE("text/plain"),
    RTF_TYPE("application/rtf"),
    /**
     * RTF, CSV and BMP each have two constants with different strings, so either spelling resolves
     * to a known constant rather than UNKNOWN_TYPE.
     */
    RTF_TYPE_NEW("text/rtf"),
    CSV_TYPE("text/csv"),
    CSV_TYPE_NEW("text/comma-separated-values"),
    HTML_TYPE("text/html"),
    IMAGE_TYPE_PNG("image/png"),
    IMAGE_TYPE_BMP("image/bmp"),
    IMAGE_TYPE_BMP_NEW("image/x-ms-bmp"),
    IMAGE_TYPE_HEIF("image/heif"),
    IMAGE_TYPE_HEIC("image/heic"),
    UNKNOWN_TYPE("")
    ;

    MimeType(String name) {
        this.name = name;
    }
    private final String name;
    @Override
    public String toString() {
        return name;
    }

    // type string to enum.
    public static MimeType toMimeType(String typestr) {
        MimeType targetMimeType = null;
        for(MimeType type : MimeType.values()) {
            if(type.toString().equals(typestr)) {
                targetMimeType = type;
                break;
            }
        }
        if(targetMimeType != null) {
            return targetMimeType;
        }
        return UNKNOWN_TYPE;
    }
}
