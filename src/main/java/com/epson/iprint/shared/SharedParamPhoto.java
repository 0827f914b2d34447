/*
 * Holds and validates the parameters of a photo print request received as a Bundle, and can be
 * passed between components as a Parcelable. setParam reads each key and throws
 * ParametersErrorException on the first bad value. It then builds arrayFileFullPath, either by
 * copying each input URI to a temp file through UriUtil.savefile or by joining the folder with
 * each file name. isValid becomes true only when every step succeeds. Callers then read the
 * getters and may rewrite the full-path list through its setters.
 */
package com.epson.iprint.shared;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.mobilephone.common.PrintingLib.define.Constants;

import epson.common.helper.ExtrasCompat;

import java.util.ArrayList;

public class SharedParamPhoto extends SharedParam implements Parcelable {
    private static final long serialVersionUID = 1L;

    public static final Creator<SharedParamPhoto> CREATOR = new Creator<SharedParamPhoto>() {
        @Override
        public SharedParamPhoto createFromParcel(Parcel in) {
            return new SharedParamPhoto(in);
        }

        @Override
        public SharedParamPhoto[] newArray(int size) {
            return new SharedParamPhoto[size];
        }
    };

    private int file_type = 0;

    private String folder_name = null;
    private ArrayList<String> arrayFilePath = null;
    private ArrayList<Uri> mArrayUriPath = null;
    private ArrayList<String> arrayFileFullPath = null;

    private int print_mode = 0;
    private int media_type = 0;
    private int media_size = 0;
    private int color_mode = 0;
    private int layout_type = 2;

    /**
     * Fields are read in exactly the order writeToParcel writes them; adding or reordering a field
     * in one method without the other corrupts every later value.
     */
    protected SharedParamPhoto(Parcel in) {
        file_type = in.readInt();
        folder_name = in.readString();
        arrayFilePath = in.createStringArrayList();
        mArrayUriPath = in.createTypedArrayList(Uri.CREATOR);
        arrayFileFullPath = in.createStringArrayList();
        print_mode = in.readInt();
        media_type = in.readInt();
        media_size = in.readInt();
        color_mode = in.readInt();
        layout_type = in.readInt();
        // isValid and package_name are inherited from SharedParam; the boolean travels through the
        // Parcel as 1 or 0.
        isValid = in.readInt() != 0;
        package_name = in.readString();
    }

    public SharedParamPhoto(){}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(file_type);
        dest.writeString(folder_name);
        dest.writeStringList(arrayFilePath);
        dest.writeTypedList(mArrayUriPath);
        dest.writeStringList(arrayFileFullPath);
        dest.writeInt(print_mode);
        dest.writeInt(media_type);
        dest.writeInt(media_size);
        dest.writeInt(color_mode);
        dest.writeInt(layout_type);
        dest.writeInt(isValid ? 1 : 0);
        dest.writeString(package_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    protected void setParam(Bundle param) throws SharedDataException {

        //---->File情報
        //＜FILE_TYPE＞
        file_type  = param.getInt("FILE_TYPE", 2);
        // An absent FILE_TYPE defaults to 2, and only values 0 to 4 are accepted.
        if(file_type < 0 || file_type > 4) throw new ParametersErrorException("FILE_TYPE errorr");

        //＜FILE_URI＞
        mArrayUriPath = ExtrasCompat.getParcelableArrayListCompat(param, "FILE_URI", Uri.class);

        //＜FOLDER_NAME＞
        folder_name = param.getString("FOLDER_NAME");
        // mArrayUriPath must be read before this check because isInputUri looks at it; a folder
        // name is required only when no URI was supplied.
        if(folder_name == null && ! isInputUri()) throw new ParametersErrorException("FOLDER_NAME error or URI path error");
        //＜FILE_NAME＞
        arrayFilePath = param.getStringArrayList("FILE_NAME");
        // A missing FILE_NAME list passes this check, but an empty list with no URIs is rejected.
        if(arrayFilePath != null && arrayFilePath.size() == 0 && !isInputUri()) throw  new ParametersErrorException("FILE_NAME error or URI path error");

        //---->Print情報
        //＜PRINT_MODE＞
        print_mode = param.getInt("PRINT_MODE", 0);
        // PRINT_MODE defaults to 0 and accepts only 0 or 1.
        if(print_mode < 0 || print_mode > 1) throw new ParametersErrorException("PRINT_MODE error");

        //＜MEDIA_TYPE＞
        media_type = param.getInt("MEDIA_TYPE", 0);
        // Only the four listed media codes pass; the default of 0 passes only if it equals one of
        // them.
        if(media_type != Constants.MediaName.EPS_MTID_PLAIN.getCode() && media_type != Constants.MediaName.EPS_MTID_PGPHOTO.getCode()
                && media_type != Constants.MediaName.EPS_MTID_HAGAKIRECL.getCode() && media_type != Constants.MediaName.EPS_MTID_HAGAKIINKJET.getCode())
            throw new ParametersErrorException("MEDIA_TYPE error");


        //＜MEDIA_SIZE＞
        media_size = param.getInt("MEDIA_SIZE", 0);
        // Paper size follows the same pattern against four size codes.
        if(media_size != Constants.PaperName.EPS_MSID_A4.getCode() && media_size != Constants.PaperName.EPS_MSID_4X6.getCode()
                && media_size != Constants.PaperName.EPS_MSID_L.getCode() && media_size != Constants.PaperName.EPS_MSID_POSTCARD.getCode())
            throw new ParametersErrorException("MEDIA_SIZE error");
        //＜COLOR_MODE＞
        color_mode = param.getInt("COLOR_MODE", 0);
        if(color_mode != 0 && color_mode != 1)
            throw new ParametersErrorException("COLOR_MODE error");
        //＜LAYOUT_TYPE＞
        layout_type = param.getInt("LAYOUT_TYPE", 2);
        // The default of 2 matches the field initializer, so an absent LAYOUT_TYPE gives the same
        // layout as a fresh instance.
        if(layout_type != 1 && layout_type != 2)
            throw new ParametersErrorException("LAYOUT_TYPE error");


        //＜PACKAGE_NAME＞
        package_name = param.getString("PACKAGE_NAME");
        // PACKAGE_NAME has no default, so a missing value makes the whole request fail.
        if(package_name == null) throw  new ParametersErrorException("PACKAGE_NAME error");

        //---->output
        setFullPathName();

        // This line is reached only when no check threw, so a true isValid means every field above
        // is in range.
        this.isValid = true;
    }

    private void setFullPathName(){
        // A new list is made on each call, so earlier results are discarded. When both are given,
        // URIs take priority over folder and file names.
        arrayFileFullPath = new ArrayList<>();
        if(isInputUri()) {
            for (int i = 0; i < mArrayUriPath.size(); i++){
                String safestr = null;
                // Each URI is copied to the temp folder under its index as the file name, such as
                // "0" or "1". A failed copy is skipped, so the list can be shorter than the URI
                // list and its indexes may not line up with it.
                safestr = UriUtil.savefile(mArrayUriPath.get(i), String.valueOf(i));
                if (safestr != null) arrayFileFullPath.add(safestr);
            }
        }
        else if(otherSupportedPath()) {
            for (int i = 0; i < arrayFilePath.size(); i++){
                // Joins with a slash: for example, folder "pics" and name "a.jpg" give
                // "pics/a.jpg".
                arrayFileFullPath.add(folder_name+ "/" +arrayFilePath.get(i));}
        }
    }

    public boolean isInputUri(){
        boolean ret = false;
        if(mArrayUriPath != null && mArrayUriPath.size() > 0) ret = true;
        return ret;
    }

    public boolean otherSupportedPath(){
        boolean ret = false;
        // File names count only below Android Q. On Q and later, with no URIs, the full-path list
        // stays empty even though setParam succeeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (arrayFilePath != null && arrayFilePath.size() > 0)
                ret = true;
        }
        return ret;
    }

    public int getFile_type() {
        return file_type;
    }

    public boolean isTIFF() {
        // Only file type 4 is reported as TIFF.
        return file_type == 4;
    }
    public boolean isFileTypeValid(){
        // A value of 0 passes the range check in setParam but is reported as invalid here.
        return file_type > 0;
    }

    public String getFolder_name(){ return  folder_name; }

    public ArrayList<String> getArrayFilePath(){return arrayFilePath;}

    public ArrayList<String> getArrayFileFullPath() { return arrayFileFullPath;}

    public void setArrayFileFullPath(String outfile) {
        // Appends to the list, which exists only after setParam or unparceling has filled it.
        arrayFileFullPath.add(outfile);
    }
    public void  setArrayFileFullPath(int count, String outfile){
        // Replaces the entry at count, which must be below the list size or ArrayList.set throws.
        arrayFileFullPath.set(count, outfile);
    }
    public void clearArrayFileFullPath(){
        arrayFileFullPath.clear();
    }
    public int getPrint_mode(){return print_mode;}

    public int getMedia_type(){return media_type;}

    public int getMedia_size(){return media_size;}

    public int getColor_mode(){return color_mode;}

    public int getLayout_type() { return layout_type;}

}
