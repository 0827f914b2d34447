package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;

/**
 * Stand-in for the Box Android SDK (not served): the folder requests, on the stand-in Box account's
 * local folder (see BoxSession). A folder's id is its path in that folder; the root's is "0".
 */
public class BoxApiFolder {
    private final BoxSession mSession;

    public BoxApiFolder(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(final String folderId) {
        return () -> {
            File folder = mSession.file(folderId);
            if (!folder.isDirectory()) {
                throw BoxSession.error(404, "not_found", null);
            }
            return new BoxIteratorItems(mSession, folder.listFiles());
        };
    }

    public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return () -> {
            File folder = new File(mSession.file(parentId), name);
            if (folder.exists()) {
                throw BoxSession.error(409, "item_name_in_use", mSession.item(folder));
            }
            if (!folder.mkdirs()) {
                throw BoxSession.error(500, "cannot_create", null);
            }
            return (BoxFolder) mSession.item(folder);
        };
    }
}
