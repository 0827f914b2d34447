/*
 * Wraps one Drive API File as an OnlineFile and decides whether it appears in the list: trashed
 * files never do, folders always do, and other files only if they are Google Documents types or
 * have a printable name. isGoogleDocuments also tells DownloadTask to fetch the file as PDF. The
 * set of Google Documents MIME types is built lazily once and shared by all instances.
 */
package com.epson.iprint.storage.gdrivev3;

import com.epson.iprint.storage.StorageServiceClient;
import com.google.api.services.drive.model.File;

import java.util.HashSet;

public class GoogleDriveFile implements OnlineFile {
    private final File mDriveFile;

    /**
     * Built on first use by prepareFileTypeSet; read only after that call.
     */
    private static HashSet<String> sGoogleDocumentsTypeSet = null;

    public GoogleDriveFile(File driveFile) {
        mDriveFile = driveFile;
    }

    @Override
    public String getName() {
        String name = mDriveFile.getName();
        return name;
    }

    @Override
    public boolean isFolder() {
        // Drive marks folders by this MIME type, not by a separate flag.
        return "application/vnd.google-apps.folder".equals(mDriveFile.getMimeType());
    }

    @Override
    public String getId() {
        String id = mDriveFile.getId();
        return id;
    }

    @Override
    public String getMimeType() {
        return mDriveFile.getMimeType();
    }

    @Override
    public boolean isDisplayFile() {
        // Trashed entries are hidden, folders included.
        if (localGetTrashed()) {
            return false;
        }

        if (isFolder()) {
            return true;
        }
        if (isIprintFile()) {
            return true;
        }
        return false;
    }

    private boolean isIprintFile() {
        if (localGetTrashed()) {
            return false;
        }
        prepareFileTypeSet();
        String mimeType = getMimeType();
        // Google Documents types pass whatever their name; other files pass by name, e.g.
        // "report.pdf" passes the .pdf check.
        if (sGoogleDocumentsTypeSet.contains(mimeType)) {
            // Google Documents file
            return true;
        } else {
            String name = getName();
            return StorageServiceClient.isPrintableFilename(name);
        }
    }

    public boolean isGoogleDocuments() {
        prepareFileTypeSet();
        String mime = getMimeType();
        if (sGoogleDocumentsTypeSet.contains(mime)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean localGetTrashed() {
        // A missing trashed value (null) counts as not trashed.
        Boolean isTrashed = mDriveFile.getTrashed();
        return isTrashed != null && isTrashed;
    }

    /**
     * Synchronized so two threads calling at once build the set only once.
     */
    private static synchronized void prepareFileTypeSet() {
        if (sGoogleDocumentsTypeSet == null) {
            sGoogleDocumentsTypeSet = new HashSet<>();
            sGoogleDocumentsTypeSet.add("application/vnd.google-apps.document");
            sGoogleDocumentsTypeSet.add("application/vnd.google-apps.spreadsheet");
            sGoogleDocumentsTypeSet.add("application/vnd.google-apps.drawing");
            sGoogleDocumentsTypeSet.add("application/vnd.google-apps.presentation");
        }
    }
}
