package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Box Android SDK (not served): name search in the stand-in Box account's local
 * folder (see BoxSession). A query starting with "^" matches names that start with the rest.
 */
public class BoxApiSearch {
    private final BoxSession mSession;

    public BoxApiSearch(BoxSession session) {
        mSession = session;
    }

    public SearchRequest getSearchRequest(String query) {
        return new SearchRequest(query);
    }

    public class SearchRequest implements BoxRequest<BoxIteratorItems> {
        private final String mQuery;
        private int mOffset;
        /**
         * With no setLimit, every match comes back in one call, whereas Box's search API returns
         * at most 30 results by default.
         */
        private int mLimit = Integer.MAX_VALUE;
        private String mType;
        private String[] mAncestorIds = {"0"};

        SearchRequest(String query) {
            mQuery = query;
        }

        public SearchRequest setOffset(int offset) {
            mOffset = offset;
            return this;
        }

        public SearchRequest setLimit(int limit) {
            mLimit = limit;
            return this;
        }

        public SearchRequest limitType(String type) {
            mType = type;
            return this;
        }

        public SearchRequest limitAncestorFolderIds(String[] folderIds) {
            mAncestorIds = folderIds;
            return this;
        }

        @Override
        public BoxIteratorItems send() throws BoxException {
            List<File> found = new ArrayList<>();
            for (String id : mAncestorIds) {
                find(mSession.file(id), found);
            }
            List<File> page = found.subList(Math.min(mOffset, found.size()),
                    (int) Math.min((long) mOffset + mLimit, found.size()));
            return new BoxIteratorItems(mSession, page.toArray(new File[0]));
        }

        private void find(File folder, List<File> found) {
            File[] files = folder.listFiles();
            if (files == null) {
                return;
            }
            // Results come depth first in path order, whereas Box orders search results by
            // relevance unless asked otherwise.
            Arrays.sort(files);
            for (File file : files) {
                boolean typeOk = mType == null || mType.equals(file.isDirectory() ? "folder" : "file");
                boolean nameOk = mQuery.startsWith("^") ? file.getName().startsWith(mQuery.substring(1))
                        : file.getName().contains(mQuery);
                if (typeOk && nameOk) {
                    found.add(file);
                }
                if (file.isDirectory()) {
                    find(file, found);
                }
            }
        }
    }
}
