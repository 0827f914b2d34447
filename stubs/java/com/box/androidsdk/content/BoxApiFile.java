package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Box Android SDK (not served): the file requests, on the stand-in Box account's
 * local folder (see BoxSession). A file's id is its path in that folder.
 */
public class BoxApiFile {
    private final BoxSession mSession;

    public BoxApiFile(BoxSession session) {
        mSession = session;
    }

    /** A new file; one of that name in the folder is a conflict (409), as the service answers. */
    public BoxRequest<BoxFile> getUploadRequest(final InputStream in, final String name, final String folderId) {
        return () -> {
            File file = new File(mSession.file(folderId), name);
            if (file.exists()) {
                throw BoxSession.error(409, "item_name_in_use", mSession.item(file));
            }
            return write(in, file);
        };
    }

    public BoxRequest<BoxFile> getUploadNewVersionRequest(final InputStream in, final String fileId) {
        return () -> write(in, mSession.file(fileId));
    }

    public BoxRequest<BoxFile> getDownloadRequest(final File target, final String fileId) {
        return () -> {
            File file = mSession.file(fileId);
            if (!file.isFile()) {
                throw BoxSession.error(404, "not_found", null);
            }
            try {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new BoxException(e.toString());
            }
            return (BoxFile) mSession.item(file);
        };
    }

    private BoxFile write(InputStream in, File file) throws BoxException {
        if (!file.getParentFile().isDirectory()) {
            throw BoxSession.error(404, "not_found", null);
        }
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new BoxException(e.toString());
        }
        return (BoxFile) mSession.item(file);
    }
}
