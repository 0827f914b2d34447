/*
 * Runs image selection in single-image mode, listing photos through PhotoImageFinder. On next it
 * opens the first selected file in ImagePreviewActivity. When that preview returns, whatever its
 * result, this activity finishes.
 */
package epson.print.imgsel;

import android.content.Intent;

import com.epson.cameracopy.ui.ImagePreviewActivity;

import java.util.ArrayList;

public class CameraCopyImageSelectActivity extends ImageSelectActivity {

    private static final int REQUEST_CODE_IMAGE_PREVIEW = 104;

    @Override
    public ImageFinder getImageFinder() {
        return new PhotoImageFinder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_IMAGE_PREVIEW) {
            finish();
        }
    }

    @Override
    protected void goNext() {
        ArrayList<String> fileList = getImageSelector().getFileArrayList();
        // With nothing selected the activity stays open and no preview is started.
        if (fileList.size() <= 0) {
            return;
        }

        Intent intent = new Intent(this, ImagePreviewActivity.class);
        // The preview receives the path under the "file_name" extra.
        intent.putExtra("file_name", fileList.get(0));
        startActivityForResult(intent, REQUEST_CODE_IMAGE_PREVIEW);
    }

    @Override
    public boolean singleImageMode() {
        return true;
    }
}
