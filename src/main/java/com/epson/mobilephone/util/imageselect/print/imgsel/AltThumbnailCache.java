/*
 * Builds grid thumbnails for image files and keeps them on disk, so images that have not changed
 * are not decoded again. Each cache entry is a directory under the external cache's thumbnail
 * folder, named by the hash of the source path. It holds one JPEG whose file name is the source
 * file's last-modified time, and this File subclass reports that time as its own lastModified.
 * createThumbnail first checks that entry; on a miss it asks MediaStore or builds a square
 * thumbnail itself, corrects mirrored EXIF orientations and writes the result back.
 * initThumbnailCache should run first, since it loads the saved MediaStore choice and sets the
 * target size from the screen.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import epson.print.EPImageUtil;
import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.common.helper.DisplayCompat;
import com.epson.mobilephone.util.imageselect.print.Util.EpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * サムネイル画像のキャッシュに使用するファイルのクラス
 */
public class AltThumbnailCache extends File {
    private static final String TAG = "ThumbnailCache";

    private static final long serialVersionUID = 1L;

    /**
     * マイクロサムネイルを作成するときの最大サイズ
     */
    private static int TARGET_SIZE_MICRO_THUMBNAIL = 96;

    /**
     * 選択画面のサムネイルで使用するフォルダ名
     */
    public static final String CACHE_DIR_NAME = "thumbnail";

    /**
     * Source timestamp this entry was built for; -1 until it is parsed from a file name or set by
     * setLastModified.
     */
    long modified = -1;

    /**
     * The JPEG inside the entry directory; null until the constructor finds one or setLastModified
     * names one.
     */
    File realObject = null;

    private static final boolean DEFAULT_USE_MEDIASTORE_THUMBNAIL = true;
    /**
     * Shared by all calls in the process; replaced from preferences by initThumbnailCache and by
     * setThumbnailCreateMethod.
     */
    static boolean bUseMediaStoreThumbnail = DEFAULT_USE_MEDIASTORE_THUMBNAIL;

    /**
     * @param path フルパス (ファイル名を含む)
     */
    public AltThumbnailCache(String path) {
        super(path);

        // An existing directory is scanned for plain files, and the last one listed becomes
        // realObject. A non-numeric name leaves modified unchanged. A plain file at this path is
        // deleted so that the path can be used as a directory.
        if (exists()) {
            if (isDirectory()) {
                File[] files = listFiles();
                for (File f : files) {
                    if (f.isDirectory() == false) {
                        realObject = f;
                        try {
                            modified = Long.parseLong(f.getName());
                        } catch (NumberFormatException e) {
                            EpLog.e(TAG, e.getMessage());
                        }
                    }
                }
            } else {
                if (isFile()) {
                    this.delete();
                }
            }
        }
    }

    /**
     * キャッシュに使用するフォルダの作成
     */
    static public void initThumbnailCache(Context context) {
        initCacheDirectory(context);
        bUseMediaStoreThumbnail = loadUseMediaStoreValue(context);

        // マイクロサムネイルのサイズを設定する
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display displayCompat = DisplayCompat.getDisplayCompat(wm, context);

        DisplayMetrics dm = new DisplayMetrics();
        displayCompat.getRealMetrics(dm);

        // Widthとheightのうち小さい方を採用する
        int display = Math.min(dm.widthPixels, dm.heightPixels);

        // グリッドの列数からマイクロサムネイルのサイズを求める
        float pxPerColumn_float = display / context.getResources().getDimensionPixelSize(R.dimen.image_selector_grid_thumbnail_size);
        // The screen's shorter side is divided by the grid cell size in integer arithmetic to get
        // a column count, and the side is then split evenly among those columns. Example: a 1080
        // px side and a 250 px cell give 1080 / 250 = 4 columns, so each thumbnail is 1080 / 4 =
        // 270 px.
        int pxPerColumn_int = (int) pxPerColumn_float;
        TARGET_SIZE_MICRO_THUMBNAIL = display / pxPerColumn_int;

    }

    public static void setThumbnailCreateMethod(Context context, boolean useMediaStore) {
        // The flag is saved and the cache emptied so thumbnails made by the other method are not
        // reused; the folder is then recreated.
        bUseMediaStoreThumbnail = useMediaStore;
        saveUseMediaStoreValue(context, useMediaStore);
        deleteCacheDirectory(context); // キャッシュ削除
        initCacheDirectory(context);
    }

    protected static boolean loadUseMediaStoreValue(Context context) {
        SharedPreferences sp = getThumbnailCacheSharedPreferences(context);
        // A missing key falls back to true, which means MediaStore thumbnails are used.
        boolean enable = sp.getBoolean("USE_MEDIASTORE_THUMBNAIL", DEFAULT_USE_MEDIASTORE_THUMBNAIL);
        return enable;
    }

    protected static void saveUseMediaStoreValue(Context context, boolean useMediaStore) {
        SharedPreferences sp = getThumbnailCacheSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("USE_MEDIASTORE_THUMBNAIL", useMediaStore);
        // commit writes synchronously, so the choice is stored before setThumbnailCreateMethod
        // clears the cache.
        editor.commit();
    }

    protected static SharedPreferences getThumbnailCacheSharedPreferences(Context context) {
        return context.getSharedPreferences("PREFS_PHOTO", Context.MODE_PRIVATE);
    }

    public static boolean isUseMediaStoreThumbnail() {
        return bUseMediaStoreThumbnail;
    }


    @Override
    public boolean setLastModified(long modified) {
        // Deletes this path, records the timestamp and names the child file after it; a timestamp
        // of 12345 gives the file name 12345. No filesystem time is changed, and the result is
        // always true.
        this.delete();
        this.modified = modified;
        realObject = new File(getPath(), String.valueOf(modified));

        return true;
    }

    @Override
    public long lastModified() {
        // Returns the timestamp taken from the cached file name, not the directory's filesystem
        // time, so createThumbnail can compare it with the source file's time.
        return modified;
    }

    public String getCachePath() {
        // Creates the entry directory before a write; realObject must already be set by the
        // constructor or by setLastModified.
        if (exists() == false) {
            mkdir();
        }
        return realObject.getPath();
    }


    /**
     * キャッシュ用のフォルダ
     *
     * @param context
     * @return
     */
    static File getCacheDirectory(Context context) {
        // A null context gives a null directory.
        if (context == null) {
            return null;
        }

        return new File(context.getExternalCacheDir(), CACHE_DIR_NAME);
    }

    /**
     * キャッシュ用のフォルダの作成
     *
     * @param context
     */
    static public void initCacheDirectory(Context context) {
        File cache = getCacheDirectory(context);
        if (cache.exists() == false) {
            cache.mkdirs();
        }
    }

    /**
     * キャッシュ用のフォルダの削除
     *
     * @param context
     */
    static public void deleteCacheDirectory(Context context) {
        File cache = getCacheDirectory(context);
        if (cache.exists()) {
            deleteDirectory(cache);
        }
    }

    public static void deleteDirectory(File dir) {
        // A plain file is deleted outright. For a directory, each subdirectory is emptied
        // recursively and each child is deleted, but the directory itself stays, so
        // deleteCacheDirectory leaves an empty thumbnail folder.
        if(!dir.exists()) return;

        if (dir.isDirectory() == false) {
            dir.delete();
        } else {
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                }
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns the thumbnail or null. IOException can come only from the final cache write, because
     * failures before it are caught.
     */
    public static Bitmap createThumbnail(Context context, String filePath, ContentResolver resolver, long previousId) throws IOException {

        File orgFile = new File(filePath);

        // コンテクストからキャッシュのフルパスを作成
        File original = new File(AltThumbnailCache.getCacheDirectory(context), String.valueOf(filePath.hashCode()));
        // The entry is keyed by the path's String hash, so a given source path always maps to the
        // same directory.
        AltThumbnailCache cache = new AltThumbnailCache(original.toString());

        Bitmap thumb = null;
        try {
            // A hit requires the stored timestamp to equal the source file's. A hit that fails to
            // decode falls through and is rebuilt.
            if (cache.exists()) {
                // 画像の更新日付がキャッシュのものと一致すればそれを使う
                if (cache.lastModified() == orgFile.lastModified()) {
                    //bitmapのconfigをRGB_565に変更
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, which is enough for an
                    // opaque JPEG.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    thumb = BitmapFactory.decodeFile(cache.getCachePath(), options);
                    if (thumb != null) {
                        return thumb;
                    }
                } else {
                    // A stale entry is removed before a new thumbnail is made.
                    cache.delete();
                }
            }

            // The MediaStore path looks up the mini thumbnail by the media ID passed as
            // previousId. The other path builds a square of TARGET_SIZE_MICRO_THUMBNAIL pixels
            // from the file itself.
            if (bUseMediaStoreThumbnail) {
                // MediaStoreのサムネイルを使用する
                thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, previousId, MediaStore.Images.Thumbnails.MINI_KIND, null);

            } else {
                // 画像を枠内に収めるため、自前でサムネイル作成
                thumb = createThumbnail_new_logic(filePath, TARGET_SIZE_MICRO_THUMBNAIL);
                if (thumb == null) {
                    // A file that cannot be decoded ends the call here, with nothing cached.
                    return null;
                }
                EPImageUtil epImageUtil = EPImageUtil.getInstance();
                thumb = epImageUtil.check_rotate(filePath, thumb);

                //サムネイルの向きを直す
                Matrix matrix = new Matrix();
                ExifInterface exif = new ExifInterface(filePath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only the four mirrored EXIF orientations add to the matrix. Any other value
                // leaves the identity matrix, so the bitmap is redrawn unchanged.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(90);
                        matrix.postScale(1, -1);//上下反転
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);//左右反転
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(-90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);//上下反転
                        break;
                }
                thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, false);
            }

            // MediaStoreのサムネイルは Android 9 以下で向きを調整する
            if (bUseMediaStoreThumbnail && thumb != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // MediaStore thumbnails get the same check_rotate and mirror correction, but only
                // on API 28 and below.
                EPImageUtil epImageUtil = EPImageUtil.getInstance();
                thumb = epImageUtil.check_rotate(filePath, thumb);
                //サムネイルの向きを調整する
                Matrix matrix = new Matrix();
                ExifInterface exif = new ExifInterface(filePath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(90);
                        matrix.postScale(1, -1);//上下反転
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);//左右反転
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(-90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);//上下反転
                        break;
                }
                thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, false);
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory is logged and any other exception is ignored. thumb keeps the last
            // value it held, and a non-null bitmap is still cached and returned.
            e.printStackTrace();
        } catch (Exception e) {
        }

        if (thumb != null) {
            // The entry is stamped with the source's time before writing, which also names the
            // JPEG, so the next call's timestamp comparison hits. The image is stored as JPEG at
            // quality 80.
            cache.setLastModified(orgFile.lastModified());
            FileOutputStream fos = new FileOutputStream(cache.getCachePath());
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        }

        return thumb;
    }

    // 指定サイズの正方形サムネイルを自前で作成する
    public static Bitmap createThumbnail_new_logic(String filePath, int targetSize) {
        Bitmap bitmap = null;
        try {

            // A bounds-only decode reads the size without allocating pixels; a width or height of
            // zero means the file could not be decoded.
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, option);
            int width = option.outWidth;
            int height = option.outHeight;

            // 対象ファイルの読込に失敗した場合、中断する
            if (width == 0 || height == 0) {
                return null;
            }

            // 画像サイズが指定サイズになるように画像の縮小率を計算
            int originalSize = Math.max(width, height);
            // The sample size is the square root of the size ratio, so the decode stays above the
            // target size and the later scale does the rest. Example: 4000x3000 with a target of
            // 270 gives sqrt(4000/270) ≈ 3.85, truncated to 3, which BitmapFactory rounds down to
            // the power of two 2, so it decodes 2000x1500.
            double ratioSample = Math.sqrt((double) originalSize / (double) targetSize);

            // ARGB_8888でbitmapを作る
            BitmapFactory.Options optionATGB8888 = new BitmapFactory.Options();
            optionATGB8888.inPreferredConfig = Bitmap.Config.ARGB_8888;
            optionATGB8888.inSampleSize = (int) ratioSample;
            bitmap = BitmapFactory.decodeFile(filePath, optionATGB8888);
            if (bitmap == null) {
                return null;
            }

            // 正方形[targetSize][targetSize]の画像に変換
            int squareSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float ratioResize = (float) targetSize / (float) squareSize;
            Matrix matrix = new Matrix();
            matrix.postScale(ratioResize, ratioResize);
            //                                  正方形のbitmap、正方形のスタート位置X,Y、正方形サイズ、変換
            Bitmap squareBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - squareSize) / 2
                    , (bitmap.getHeight() - squareSize) / 2, squareSize, squareSize, matrix, true);
            bitmap.recycle();
            bitmap = squareBitmap;

        } catch (OutOfMemoryError e) {
            // On out-of-memory the method returns whatever bitmap it held at that point: null, or
            // the unsquared decode if the crop failed.
            e.printStackTrace();
        }
        return bitmap;
    }
}
