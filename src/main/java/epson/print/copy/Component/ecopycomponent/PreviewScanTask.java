/*
 * Runs a preview scan for the copy preview screen by acting as the controller that the native
 * scanner calls back. execute supplies the option context first, which fills integer properties 1
 * to 3. doInBackground then adds the printer address as property 4 and starts the scan, which
 * reads these properties by key. Through the callbacks, a reported image size creates the preview
 * bitmap and scale, and pixel blocks are drawn scaled into that bitmap. Status changes are
 * forwarded on the UI thread.
 */
package epson.print.copy.Component.ecopycomponent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import epson.common.RxAsynctask;
import epson.print.copy.Component.escandevice.EScanDevice;
import epson.print.copy.Component.escandevice.IScanController;

import java.util.HashMap;

class PreviewScanTask extends RxAsynctask<Void, Void, Void> implements IScanController, ECopyComponent.ITask {
    ECopyComponent.ICopyStatusListener statusListener;
    ECopyPreview copyPreview;
    ECopyComponent.ICopySystemSettings systemSettings;
    HashMap<Integer, Object> properties = new HashMap<>();
    Bitmap previewScanBitmap;
    Canvas canvas;
    /**
     * Ratio from the preview's size calculation, applied to every received block.
     */
    float scale;
    /**
     * Guarded by this task's monitor, since the cancel handle and the scanner callbacks can read
     * or write it from different threads.
     */
    boolean cancelRequested;
    ECopyOptionContext optionContext;

    public PreviewScanTask(ECopyPreview copyPreview, final ECopyComponent.ICopyStatusListener statusListener) {
        this.copyPreview = copyPreview;
        this.statusListener = statusListener;
    }

    void setPropertyValue(int key, Object value) {
        this.properties.put(key, value);
    }

    @Override
    public ECopyComponent.ICopyCancelRequest start() {
        // The returned handle only raises the cancel flag; the scan sees it through
        // isCancelRequested, and the preview frame through setCopyFrameSize.
        super.execute();
        return new ECopyComponent.ICopyCancelRequest() {
            @Override
            public void cancel() {
                synchronized (PreviewScanTask.this) {
                    cancelRequested = true;
                }
            }
        };
    }

    /**
     * Timeout and client ID are not used by a preview scan.
     */
    @Override
    public void setRequestConnectionTimeout(int timeout) {
    }

    @Override
    public void setClientID(String clientID) {
    }

    @Override
    public void setSystemSettings(ECopyComponent.ICopySystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    @Override
    public void setOptionContext(ECopyOptionContext optionContext) {
        this.optionContext = optionContext;

        // Default used when XScale is Autofit or when the selected paper size has no case below.
        int paperMedia = 0x00030000;
        // Relies on the context holding both XScale and PrintMediaSize items, since the lookups
        // return null otherwise.
        if (optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XScale).getSelectedChoice() != ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit) {
            ECopyOptionItem option = this.optionContext.getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize);
            switch (option.getSelectedChoice()) {
                case PrintMediaSize_A4: {
                    paperMedia = 0x00030001;
                    break;
                }
                case PrintMediaSize_B5: {
                    paperMedia = 0x00030002;
                    break;
                }
                case PrintMediaSize_L: {
                    paperMedia = 0x00030003;
                    break;
                }
                case PrintMediaSize_2L: {
                    paperMedia = 0x00030004;
                    break;
                }
                case PrintMediaSize_Postcard: {
                    paperMedia = 0x00030005;
                    break;
                }
                case PrintMediaSize_KG: {
                    paperMedia = 0x00030006;
                    break;
                }
                case PrintMediaSize_8x10in: {
                    paperMedia = 0x00030007;
                    break;
                }
            }
        }


        // The 2-up types override any value from the size switch: for A4_2up with L selected and
        // no autofit, paperMedia first becomes 0x00030003 and then 0x00030001.
        ECopyComponent.ECopyType copyType = this.optionContext.getCopyType();
        if (copyType == ECopyComponent.ECopyType.A4_2up || copyType == ECopyComponent.ECopyType.A4_2up_Book) {
            paperMedia = 0x00030001;
        } else if (copyType == ECopyComponent.ECopyType.B5_2up || copyType == ECopyComponent.ECopyType.B5_2up_Book) {
            paperMedia = 0x00030002;
        }
        // property keys read by the native scanner through getIntegerValue/getStringValue
        this.setPropertyValue(3, paperMedia);
        this.setPropertyValue(1, 0x00010000);
        this.setPropertyValue(2, 0x00020001);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Read here rather than in setOptionContext, so the address comes from the settings that
        // execute injected.
        this.setPropertyValue(4, systemSettings.getPrinterIPAddress());
        // Passes this task as the controller; the scanner calls the getters and set callbacks
        // below.
        EScanDevice.nativeStartScan(this);
        return null;
    }

    @Override
    public int getIntegerValue(int key) {
        // Casts and unboxes, so the key must already hold an Integer; keys 1 to 3 are filled by
        // setOptionContext.
        return (int) properties.get(key);
    }

    @Override
    public String getStringValue(int key) {
        return (String) properties.get(key);
    }

    @Override
    public boolean isCancelRequested() {
        synchronized (this) {
            return cancelRequested;
        }
    }

    /**
     * Status changes are moved onto the UI thread through the preview's context, which must be an
     * Activity, so listener and preview calls run there and not on the scanning thread.
     */
    @Override
    public void setScanStatusChanged(final int status, final int argument) {
        ((Activity) this.copyPreview.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case 1: // scan started
                        // Drops any bitmap from an earlier scan; setScanImageSize creates the new
                        // one.
                        previewScanBitmap = null;

                        statusListener.onStarted(ECopyComponent.ICopyStatusListener.CopyTaskType.Preview);
                        break;

                    case 3:
                        // Clears the current bitmap to white while keeping its size.
                        previewScanBitmap.eraseColor(Color.WHITE);
                        break;

                    case 2: // scan finished
                        ECopyComponent.ICopyStatusListener.CopyTaskResult result;
                        // Argument 2 and any value not listed here both end as ErrorOther.
                        switch (argument) {
                            case 0:
                                result = ECopyComponent.ICopyStatusListener.CopyTaskResult.Succeed;
                                break;
                            case 1:
                                result = ECopyComponent.ICopyStatusListener.CopyTaskResult.Canceled;
                                break;
                            case 3:
                                result = ECopyComponent.ICopyStatusListener.CopyTaskResult.Busy;
                                break;
                            default:
                                result = ECopyComponent.ICopyStatusListener.CopyTaskResult.ErrorOther;
                                break;
                        }
                        statusListener.onFinished(ECopyComponent.ICopyStatusListener.CopyTaskType.Preview, result);
                        break;

                    case 4: {
                        // Hands the bitmap built so far to the preview to draw.
                        copyPreview.drawScanPreview(previewScanBitmap);
                        break;
                    }

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void setScanImageSize(int width, int height){
        // The preview decides the bitmap size and scale; the callback stores them along with the
        // canvas that setScanImageBlockReceived draws into, so it must have run before any block
        // arrives.
        this.copyPreview.calculateScanImageSize(width, height, new ECopyPreview.ScanImageSizeCalculator() {
            @Override
            public void onScanImageSize(int previewScanWidth, int previewScanHeight, float scale) {
                PreviewScanTask.this.scale = scale;
                previewScanBitmap = Bitmap.createBitmap(previewScanWidth, previewScanHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(previewScanBitmap);
            }
        });
    }

    @Override
    public void setScanImageBlockReceived(int[] blockPixels, int left, int top, int width, int height) {
        final Bitmap blockBitmap = Bitmap.createBitmap(blockPixels, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // The block and its offset are scaled by the same factor: with scale 0.5, a 200x100 block
        // at left 400, top 40 is drawn as 100x50 at 200, 20 in the preview bitmap.
        matrix.postScale(scale, scale);
        matrix.postTranslate(left * scale, top * scale);
        canvas.drawBitmap(blockBitmap, matrix, null);
    }

    @Override
    public void setCopyFrameSize(int left, int top, int right, int bottom) {
        RectF rect = new RectF(left, top, right, bottom);
        synchronized (this) {
            // After a cancel, the preview gets an empty rectangle instead of the scanner's frame.
            if (cancelRequested) {
                rect = new RectF(); // empty rect
            }
        }
        this.copyPreview.setPaperFrame(rect);

    }
}
