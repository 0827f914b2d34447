package standin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The host's shared storage, which Robolectric lacks, for the start and the tests: registers the
 * documents provider stand-in (DocumentTreeProvider), answers the system's folder picker
 * (ACTION_OPEN_DOCUMENT_TREE) with a folder of it, and reports the real free space of the app's
 * folders and of the shared storage (Robolectric's StatFs reports none).
 */
public final class StorageHost {
    private StorageHost() {
    }

    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentTreeProvider.AUTHORITY;
        info.name = DocumentTreeProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentTreeProvider.class).create(info);
        Context context = RuntimeEnvironment.getApplication();
        for (File dir : new File[]{context.getFilesDir(), context.getExternalFilesDir(null),
                new File(context.getExternalFilesDir(null).getPath().split("/Android/")[0])}) {
            long blocks = dir.getUsableSpace() / 4096;
            ShadowStatFs.registerStats(dir, (int) Math.min(blocks, Integer.MAX_VALUE), (int) Math.min(blocks, Integer.MAX_VALUE),
                    (int) Math.min(blocks, Integer.MAX_VALUE));
        }
    }

    /** The folder the user picks in the system's folder picker: "Pictures" of the shared storage. */
    /** The system's document picker: the file, put in the shared storage, as the document the user picks. */
    public static Uri pickedDocument(File file) throws java.io.IOException {
        File copy = new File(DocumentTreeProvider.folder(), file.getName());
        java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return DocumentsContract.buildDocumentUri(DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.documentId(copy));
    }

    public static Intent pickedFolder() {
        new File(DocumentTreeProvider.folder(), "Pictures").mkdirs();
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.AUTHORITY, "primary:Pictures");
        return new Intent().setData(tree);
    }
}
