package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.OneDriveService;
import com.onedrive.sdk.options.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the OneDrive SDK (not served): sends a stream in chunks into the stand-in OneDrive
 * folder (see OneDriveService), telling the progress after each chunk; the callback runs on the caller's
 * thread. With the option "@name.conflictBehavior" "rename", an existing name gets a number added.
 */
public class ChunkedUploadProvider<T> {
    private final File mTarget;
    private final InputStream mStream;
    private final int mSize;
    private final Class<T> mType;

    public ChunkedUploadProvider(File target, InputStream stream, int size, Class<T> type) {
        mTarget = target;
        mStream = stream;
        mSize = size;
        mType = type;
    }

    /** configs: the chunk size in bytes, then the number of tries (one is enough here). */
    public void upload(List<? extends Option> options, IProgressCallback<T> callback, int... configs) throws IOException {
        File target = mTarget;
        for (Option option : options) {
            if ("@name.conflictBehavior".equals(option.getName()) && "rename".equals(option.getValue())) {
                target = OneDriveService.freeName(mTarget);
            }
        }
        byte[] chunk = new byte[configs.length > 0 ? configs[0] : 327680];
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        long sent = 0;
        try (OutputStream out = new FileOutputStream(part)) {
            int n;
            while (sent < mSize && (n = mStream.read(chunk, 0, (int) Math.min(chunk.length, mSize - sent))) > 0) {
                out.write(chunk, 0, n);
                sent += n;
                callback.progress(sent, mSize);
            }
        } catch (IOException e) {
            part.delete();
            callback.failure(new ClientException("upload failed", e));
            return;
        }
        if (!part.renameTo(target)) {
            part.delete();
            callback.failure(new ClientException("upload failed", null));
            return;
        }
        callback.success(mType.cast(OneDriveService.item(target)));
    }
}
