/*
 * Serves files from one folder as content uris under the test.documents authority, and builds the
 * PDFs the tests print. serve() registers the provider with Robolectric and points the static
 * folder at the file's parent, so every uri resolves by its last path segment against the folder
 * served last. query reports the display name and size, openFile hands out a read-only descriptor,
 * and getType picks a MIME type from the file extension. pdf() draws Letter pages with their lower
 * half filled in the page colour and can encrypt the result.
 */
package epson.print;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.Robolectric;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test helper: another app's documents, as the system's document picker hands them out (content uris with
 * a display name and size), kept in a folder; and the PDFs the tests print, made with PDFBox.
 */
public class Documents extends ContentProvider {
    /**
     * Must match the authority that serve() registers and puts into the uris.
     */
    static final String AUTHORITY = "test.documents";
    /**
     * Static because Robolectric creates the provider instance itself; the last serve() call
     * decides where every uri points.
     */
    static File folder;

    /** Registers the provider over a folder; returns the uri of a file there. */
    static Uri serve(File file) {
        // Registers again on every call, once for each served file.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        folder = file.getParentFile();
        // The file name becomes the uri's last segment, which file() resolves back against folder.
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    /** A Letter-size PDF, one page per colour, each page filled with its colour but for a white top half. */
    static File pdf(File file, String password, Color... pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Color color : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(color);
                    // PDF coordinates start at the bottom-left, so 612 x 396 from (0, 0) fills the
                    // lower half of the 612 x 792 Letter page and leaves the top white.
                    content.addRect(0, 0, 612, 396);
                    content.fill();
                }
            }
            if (password != null) {
                // The given password opens the document; the owner password is the same text
                // prefixed with "owner-", and the permissions are left at their defaults.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password,
                        new AccessPermission());
                policy.setEncryptionKeyLength(128);
                // protect only sets the policy here; the encryption is applied by the save below.
                document.protect(policy);
            }
            document.save(file);
        }
        return file;
    }

    private File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only .pdf, .txt and .docx are recognised; any other name gets a null type.
        return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".txt") ? "text/plain"
                : name.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, selection and sort order are ignored: one row with the display name and
        // size, always.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The descriptor is read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * No writes are supported: insert returns null, and delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
