package com.onedrive.sdk.extensions;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the OneDrive service (it can't be had here) and the OneDrive SDK's requests (not
 * served): the drive is the local folder named by the setting standin.onedrive.dir (default
 * $TMPDIR/standin-onedrive). An item's id is its path in that folder; the root's is "root". Folders
 * are listed 200 items a page. Converting a document to PDF on download is beyond a stand-in: such a
 * request fails, as the service does when it can't convert a file.
 */
public class OneDriveService {
    private static final String ROOT_ID = "root";
    private static final int PAGE_SIZE = 200;

    private static File root() {
        File root = new File(System.getProperty("standin.onedrive.dir",
                new File(System.getProperty("java.io.tmpdir"), "standin-onedrive").getPath()));
        root.mkdirs();
        return root;
    }

    /** Runs the request in the background and tells its result on the main thread. */
    static <T> void async(Callable<T> request, ICallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = request.call();
                main.post(() -> callback.success(result));
            } catch (Exception e) {
                ClientException ex = e instanceof ClientException ? (ClientException) e : new ClientException(e.toString(), e);
                main.post(() -> callback.failure(ex));
            }
        }, "onedrive-request").start();
    }

    private static File file(IOneDriveClient client, String id) {
        if (client.getAuthenticator().getAccountInfo() == null || client.getAuthenticator().getAccountInfo().isExpired()) {
            throw new ClientException("not signed in", null);
        }
        File file = ROOT_ID.equals(id) ? root() : new File(root(), id);
        if (!file.toPath().normalize().startsWith(root().toPath())) {
            throw new ClientException("itemNotFound", null);
        }
        return file;
    }

    public static Item item(File file) {
        Item item = new Item();
        item.id = file.equals(root()) ? ROOT_ID : root().toPath().relativize(file.toPath()).toString();
        item.name = file.getName();
        // A folder's size here is File.length() of the directory itself, not the total size of its
        // contents that OneDrive reports for a folder.
        item.size = file.length();
        item.parentReference = new Item.ItemReference();
        item.parentReference.path = "/drive/root:/" + root().toPath().relativize(file.getParentFile().toPath());
        if (file.isDirectory()) {
            item.folder = new Item.Folder();
            String[] children = file.list();
            item.folder.childCount = children == null ? 0 : children.length;
        } else {
            item.file = new Item.File();
            item.file.mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        return item;
    }

    /** The file itself if free, else "name 1.ext", "name 2.ext", ... */
    public static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File free = file;
        for (int n = 1; free.exists(); n++) {
            free = new File(file.getParentFile(), base + " " + n + ext);
        }
        return free;
    }

    public static class DriveRequestBuilder {
        private final IOneDriveClient mClient;

        DriveRequestBuilder(IOneDriveClient client) {
            mClient = client;
        }

        public ItemRequestBuilder getRoot() {
            return new ItemRequestBuilder(mClient, ROOT_ID);
        }

        public ItemRequestBuilder getItems(String id) {
            return new ItemRequestBuilder(mClient, id);
        }

        public DriveRequestBuilder buildRequest() {
            return this;
        }

        /** The drive, with the free space of the disk that holds its folder. */
        public Drive get() {
            Drive drive = new Drive();
            drive.quota = new Drive.Quota();
            drive.quota.remaining = file(mClient, ROOT_ID).getUsableSpace();
            return drive;
        }
    }

    public static class ItemRequestBuilder {
        private final IOneDriveClient mClient;
        private final String mId;

        ItemRequestBuilder(IOneDriveClient client, String id) {
            mClient = client;
            mId = id;
        }

        public ItemRequestBuilder buildRequest() {
            return this;
        }

        public void get(ICallback<Item> callback) {
            async(() -> {
                File file = file(mClient, mId);
                if (!file.exists()) {
                    throw new ClientException("itemNotFound", null);
                }
                return item(file);
            }, callback);
        }

        /** The item at a path below this one ("/a/b%20c.pdf", URL-encoded). */
        public ItemRequestBuilder getItemWithPath(String path) {
            try {
                String relative = URLDecoder.decode(path, "UTF-8").replaceAll("^/+", "");
                String base = ROOT_ID.equals(mId) ? "" : mId + "/";
                return new ItemRequestBuilder(mClient, base + relative);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), e);
            }
        }

        /**
         * The descriptor is ignored here; the OneDrive SDK sends it in the body of the request
         * that opens the upload session.
         */
        public ItemRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
            return this;
        }

        /** Opens an upload to this path. */
        public UploadSession post() {
            // Here the session is just the local target file, made at once without any request;
            // the SDK's post() asks the service to open an upload session.
            return new UploadSession(file(mClient, mId));
        }

        public ItemCollectionRequestBuilder getChildren() {
            return new ItemCollectionRequestBuilder(mClient, mId, 0);
        }

        public ItemStreamRequestBuilder getContent() {
            return new ItemStreamRequestBuilder(mClient, mId);
        }
    }

    public static class ItemCollectionRequestBuilder {
        private final IOneDriveClient mClient;
        private final String mId;
        private final int mFirst;

        ItemCollectionRequestBuilder(IOneDriveClient client, String id, int first) {
            mClient = client;
            mId = id;
            mFirst = first;
        }

        public ItemCollectionRequestBuilder buildRequest() {
            return this;
        }

        public void get(ICallback<IItemCollectionPage> callback) {
            async(() -> {
                File[] files = file(mClient, mId).listFiles();
                if (files == null) {
                    throw new ClientException("itemNotFound", null);
                }
                Arrays.sort(files);
                List<Item> page = new ArrayList<>();
                for (int i = mFirst; i < files.length && i < mFirst + PAGE_SIZE; i++) {
                    page.add(item(files[i]));
                }
                boolean more = mFirst + PAGE_SIZE < files.length;
                return new IItemCollectionPage() {
                    @Override
                    public List<Item> getCurrentPage() {
                        return page;
                    }

                    @Override
                    public ItemCollectionRequestBuilder getNextPage() {
                        return more ? new ItemCollectionRequestBuilder(mClient, mId, mFirst + PAGE_SIZE) : null;
                    }
                };
            }, callback);
        }
    }

    public static class ItemStreamRequestBuilder {
        private final IOneDriveClient mClient;
        private final String mId;
        private List<? extends Option> mOptions = Collections.emptyList();

        ItemStreamRequestBuilder(IOneDriveClient client, String id) {
            mClient = client;
            mId = id;
        }

        public ItemStreamRequestBuilder buildRequest() {
            return this;
        }

        /**
         * Of these options only "format" is looked at, in get(); any other option is ignored here,
         * while the SDK sends every option with the request.
         */
        public ItemStreamRequestBuilder buildRequest(List<? extends Option> options) {
            mOptions = options;
            return this;
        }

        /** The file's content; a conversion ("format") fails, as one the service can't do. */
        public InputStream get() {
            for (Option option : mOptions) {
                if ("format".equals(option.getName())) {
                    throw new ClientException("the stand-in converts no file to " + option.getValue(), null);
                }
            }
            try {
                return new FileInputStream(file(mClient, mId));
            } catch (IOException e) {
                throw new ClientException("itemNotFound", e);
            }
        }
    }
}
