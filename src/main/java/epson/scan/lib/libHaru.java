/*
 * Builds a PDF through a native library: createPDF starts a document, adds each image path as a
 * page in list order, then finishes with the output path.
 */
package epson.scan.lib;

import java.util.ArrayList;

public class libHaru {
    static {
        System.loadLibrary("haru");
    }
    public native int initDoc();
    public native int addPage(String imagefilepath);
    public native int EndDoc(String PDFfilepath);

    public int createPDF(ArrayList<String> listFilePath, String outPDFPath) {
        // Stops at the first nonzero result and returns it without calling EndDoc; an empty list
        // still reaches EndDoc.
        int result = initDoc();
        if (result != 0)
            return result;
        for (int i = 0; i < listFilePath.size(); i++) {
            result = addPage(listFilePath.get(i));
            if (result != 0) {
                return result;
            }
        }
        return EndDoc(outPDFPath);
    }
}
