package epson.print;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import epson.print.Util.EPLog;
import epson.print.Util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cache entry for one image: a folder named from the image path hash, holding one file whose name
 * is the source image's last-modified time.
 */
public class ThumbnailCache extends File{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "ThumbnailCache";
	
	private static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
	
	long modified = -1;
	File realObject = null;
	
	static boolean bUseMediaStoreThumbnail = true;
	private static final boolean DEFAULT_USE_MEDIASTORE_THUMBNAIL = true;

	
	public ThumbnailCache(String path) {
		super(path);
		// Reads the cached timestamp back from the file name; with several files, the last one
		// listed wins. A name that is not a number leaves modified at -1, so it never matches.
		if(this.exists()){
			if(this.isDirectory()){
				File[] f = this.listFiles();
				for(File ff : f){
					if(!ff.isDirectory()){
						realObject = ff;
						try{
							modified = Long.parseLong(ff.getName());
						}catch(NumberFormatException e){
							EPLog.e(TAG, e.getMessage());
						}
					}
				}
					
			}else if(this.isFile()){
				// if thumbnail is cached as a file, we have to remove it
				this.delete();
			}
		}
	}
	
	/**
	 * Init ThumbnailCache class.
	 * 	- Uses for "use MediaStoreThumbnail" feature.
	 * @param context to obtain SharedPreferences
	 */
    public static void initThumbnailCache(Context context) {
    	SharedPreferences pref = context.getSharedPreferences("PREFS_PHOTO", Context.MODE_PRIVATE);
    	bUseMediaStoreThumbnail = pref.getBoolean("USE_MEDIASTORE_THUMBNAIL", DEFAULT_USE_MEDIASTORE_THUMBNAIL);
    }
    
    /**
     * Toggle use MediaStoreThumbnail or not. And save it to SharedPreferences.
     * 	- After toggle, cache thumbnail folder will be removed.
     * 
     * @param context to obtain SharedPreferences
     */
    public static void toggleUseMediaStoreThumbnail(Context context) {
    	// Saves the new flag, then empties the thumbnail folder so thumbnails built the other way
    	// are not served from cache.
    	bUseMediaStoreThumbnail = !bUseMediaStoreThumbnail;
    	SharedPreferences pref = context.getSharedPreferences("PREFS_PHOTO", Context.MODE_PRIVATE);
    	 SharedPreferences.Editor editor = pref.edit();
 		editor.putBoolean("USE_MEDIASTORE_THUMBNAIL", bUseMediaStoreThumbnail);
 	    editor.commit();
 	    
 	    // remove cached thumbnails to apply new use MediaStore thumbnail flag
 	   Utils.getInstance();
	   Utils.mUtils.deleteTempFoler(CommonDefine.THUMBNAIL_FOLDER);
 	   Utils.mUtils.createTempFolder(CommonDefine.THUMBNAIL_FOLDER);
    }
    
    /**
     * get "use MediaStoreThumbnail" flag.
     * @return boolean use mediastore thumbnail or not
     */
    public static boolean isUseMediaStoreThumbnail() {
    	return bUseMediaStoreThumbnail;
    }
	
	/**
	 * Does not touch file times. It only aims realObject at a new file named after time, so the
	 * next lookup can read the timestamp from that name.
	 */
	public boolean setLastModified(long time){
		this.delete();
		modified = time;
		realObject = new File(this.getPath(), String.valueOf(time));
		return true;
	}
	
	/**
	 * getLastModified time for this file
	 */
	public long lastModified(){
		return modified;
	}
	
	/**
	 * get cache path of this file
	 */
	public String getCachePath(){
		// The folder is created here so a FileOutputStream can be opened on the returned path.
		// realObject stays null until a file was found or setLastModified ran.
		if(!this.exists())
			this.mkdir();
		return realObject.getPath();
	}
	
	/**
	 * Create Thumbnail of image.
	 * Method will return the thumbnail or create a new thumbnail if cache doesn't exist.
	 * @param imagePath as filesystem path
	 * @param cr ContentResolver
	 * @param origId from MediaStore
	 */
	public static Bitmap createThumbnail(String imagePath, ContentResolver cr, long origId) throws IOException{
		Bitmap bm = null;
		File imageFile = new File(imagePath);
		
		String imageFileCachePath = CommonDefine.THUMBNAIL_FOLDER+"/"+(imagePath.hashCode());
		ThumbnailCache thumbnail = new ThumbnailCache(imageFileCachePath);
		
		try{
			if(thumbnail.exists()) {
				// A cached entry is valid only while its stored timestamp equals the image's
				// current last-modified time.
				if(thumbnail.lastModified() == imageFile.lastModified()){
					BitmapFactory.Options option = new BitmapFactory.Options();
					// RGB_565 uses 2 bytes per pixel and has no alpha, half of ARGB_8888.
					option.inPreferredConfig = Bitmap.Config.RGB_565;
					bm = BitmapFactory.decodeFile(thumbnail.getCachePath(),option);
					if(bm != null) return bm; // get cached thumbnail
				}else{
					thumbnail.delete();
				}
			}
			
			if (bUseMediaStoreThumbnail) {
				// The MICRO_KIND thumbnail is passed through check_rotate with the image path.
				bm = MediaStore.Images.Thumbnails.getThumbnail(cr, origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				EPImageUtil imageUtil = new EPImageUtil();
				if (imageUtil != null) {
					bm = imageUtil.check_rotate(imagePath, bm);
				}
			} else {
				bm = createThumbnail(imagePath, TARGET_SIZE_MICRO_THUMBNAIL);
			}
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		
		// cache this thumbnail
		if(bm != null) {
			// Must run before getCachePath so the written file name carries the source timestamp.
			thumbnail.setLastModified(imageFile.lastModified());
			FileOutputStream fos = new FileOutputStream(thumbnail.getCachePath());
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.flush();
			fos.close();
		}
		
		return bm;
	}
	
	/**
	 * Create Thumbnail from image file path, and bitmap width/height pixel.
	 * @param imagePath
	 * @param pixel of thumbnail size
	 * @return thumbnail of image
	 */
	public static Bitmap createThumbnail(String imagePath, int pixel){
		Bitmap bitmap = null;
		try{
			BitmapFactory.Options optionInJust = new BitmapFactory.Options();
			optionInJust.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, optionInJust);
			
			if(optionInJust.outWidth == 0 || optionInJust.outHeight == 0)
				return bitmap;
			
			// the minimun value of sampleByWidth and sampleByHeight
			int sampleSize = Math.min(optionInJust.outWidth / pixel, optionInJust.outHeight / pixel);
			
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			option.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(imagePath, option);
			
			if(bitmap == null)
				return null;
			
			// extract thumbnail from decoded bitmap
			int shortLength = Math.min(bitmap.getWidth(), bitmap.getHeight());
			float scale = (float) pixel / shortLength;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Takes the centred square of the short side and scales it to pixel. For 250x187 the
			// crop starts at x 31, y 0, and 187 scales by 0.513 to 96x96.
			bitmap = Bitmap.createBitmap(bitmap, 
					 (bitmap.getWidth() - shortLength) / 2,
					 (bitmap.getHeight() - shortLength) / 2,
					 shortLength, shortLength, matrix, true); 
			
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		return bitmap;
	}
}
