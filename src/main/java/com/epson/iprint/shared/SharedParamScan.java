/*
 * Holds the parameters of a scan request read from a Bundle and collects the paths of the files
 * the scan produces. setParam must run first: it fills the fields and creates the empty output
 * list that setArrayOutFilePath appends to and clearArrayOutFilePath empties.
 */
package com.epson.iprint.shared;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

public class SharedParamScan extends SharedParam implements Serializable {
    private static final long serialVersionUID = 1810612490181007537L;

    private int scan_type = 0;
    private int pixel_main = 0;
    private int pixel_sub = 0;
    private int res_main = 0;
    private int res_sub = 0;
    private String folder_name = null;
    private String file_name = null;
    private int scan_mode = 0;
    private ArrayList<String> arrayOutFilePath = null;

    @Override
    protected void setParam(Bundle param) throws SharedDataException{
        //スキャンタイプ
        scan_type = param.getInt("SCAN_TYPE");
        // getInt without a default gives 0 for a missing key, so an absent SCAN_TYPE fails this
        // check for 1 to 3.
        if(this.scan_type < 1 || this.scan_type > 3) throw new ParametersErrorException("SCAN_TYPE errorr");
        //メインスキャンPix
        pixel_main = param.getInt("PIXEL_MAIN");
        // Only SCAN_TYPE and PIXEL_MAIN are checked; the remaining values are stored as read, as 0
        // or null when absent.
        if(this.pixel_main < 0) throw new ParametersErrorException("PIXEL_MAIN errorr");
        //サブスキャンPix
        pixel_sub = param.getInt("PIXEL_SUB");
        //メイン解像度
        res_main = param.getInt("RES_MAIN");
        //サブ解像度
        res_sub = param.getInt("RES_SUB");
        //フォルダ名
        folder_name = param.getString("FOLDER_NAME");
        //ファイル名
        file_name = param.getString("FILE_NAME");
        //スキャンモード
        scan_mode = param.getInt("SCAN_MODE");
        //パッケージ名
        package_name = param.getString("PACKAGE_NAME");
        //ファイルパス
        arrayOutFilePath = new ArrayList<String>();

        // Set only after both checks pass, so a thrown error leaves isValid as it was.
        isValid = true;
    }

    public int getScan_type() {
        return scan_type;
    }

    public int getPixel_main() {
        return pixel_main;
    }

    public int getPixel_sub() {
        return pixel_sub;
    }

    public int getRes_main() {
        return res_main;
    }

    public int getRes_sub() {
        return res_sub;
    }

    public String getFolder_name() {
        return folder_name;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getScan_mode() {
        return scan_mode;
    }

    public ArrayList<String> getArrayOutFilePath(){ return  arrayOutFilePath; }

    public void setArrayOutFilePath(String outfile) {
        arrayOutFilePath.add(outfile);
    }
    public void clearArrayOutFilePath(){
        arrayOutFilePath.clear();
    }
}
