/*
 * Manages one user-chosen Storage Access Framework directory, stored as a URI string in private
 * shared preferences. setSAFSaveDirectory saves a picked tree and takes a persistable read/write
 * grant on it. When it replaces a different stored tree, it releases the grant on the old one.
 * Both intent builders start the picker at the stored tree, and isSAFSaveDirectoryAvailable checks
 * that the stored tree can still be written.
 */
package epson.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import javax.annotation.Nullable;

public class SAFUtils {
    private static final String SAF_PREF_NAME = "saf_saving_directory";
    private static final String KEY_SAF_DIRECTORY = "saf_saving_directory_target";

    /**
     * An explicit previous URI takes precedence over the stored one. With neither, no initial URI
     * extra is added.
     */
    public static Intent getSAFSaveDirectorySelectionIntent(Context context, @Nullable Uri previous) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if(previous != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, previous);
            return intent;
        }

        if(getSAFSaveDirectory(context, null) != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getSAFSaveDirectory(context, null));
        }
        return intent;
    }


    /**
     * Make SAF_saving Intent.
     * @param fileExt "PDF" for a pdf document, otherwise jpeg.
     */
    public static Intent getUriFromSAFSavingIntent(Context context, String fileExt, String fileName) {
        Intent intent= new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // getSAFSaveDirectory returns null when nothing is stored, so this extra can be null.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getSAFSaveDirectory(context, null));
        String docPath;
        // Any value other than exactly "PDF" (case-sensitive) gives a .jpeg name and image/jpeg;
        // for example, ("pdf", "scan") yields "scan.jpeg".
        if(fileExt.equals("PDF")) {
            docPath = fileName+".pdf";
            intent.setType("application/pdf");
        }else {// JPEG
            docPath = fileName+".jpeg";
            intent.setType("image/jpeg");
        }
        intent.putExtra(Intent.EXTRA_TITLE, docPath);
        return intent;
    }

    public static void setSAFSaveDirectory(Context context, Uri uri) {

        // The old grant is released only while the stored tree still reports writable and the new tree is writable.
        if (isSAFSaveDirectoryAvailable(context) && DocumentFile.fromTreeUri(context, uri).canWrite()) {
            Uri previousUri = getSAFSaveDirectory(context, null);
            if(!previousUri.equals(uri)) {
                context.getContentResolver().releasePersistableUriPermission(previousUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // 書き込み可能なDocumentTreeのときだけ保存して永続権限を取得する
        DocumentFile docTree = DocumentFile.fromTreeUri(context, uri);
        // A tree that cannot be written leaves both the stored URI and all grants untouched.
        if(docTree.canWrite()){
            // write uri to SharedPreference
            context.getSharedPreferences(SAF_PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_SAF_DIRECTORY, uri.toString())
                    .apply();
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * When no URI is stored, initial is parsed and returned instead, and a null initial gives
     * null.
     */
    public static Uri getSAFSaveDirectory(Context context, @Nullable String initial) {
        String uriStr = context.getSharedPreferences(SAF_PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SAF_DIRECTORY, initial);
        if (uriStr != null){
            return Uri.parse(uriStr);
        }else{
            return null;
        }
    }

    /**
     * check SAF_save directory is available or not.
     */
    public static boolean isSAFSaveDirectoryAvailable(Context context) {
        // Returns false when nothing is stored or when the stored tree can no longer be written,
        // for example after its grant has been revoked.
        String uriStr = context.getSharedPreferences(SAF_PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SAF_DIRECTORY, null);
        if(uriStr != null) {
            DocumentFile saveDirectory = DocumentFile.fromTreeUri(context, Uri.parse(uriStr));
            return saveDirectory.canWrite();
        }
        return false;
    }
}
