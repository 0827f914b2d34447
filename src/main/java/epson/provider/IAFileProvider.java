package epson.provider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Base of the app's FileProviders: hands out content:// URIs for the app's files (paths in
 * res/xml/file_paths.xml) under the authority "&lt;package&gt;.fileprovider".
 */
public class IAFileProvider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
