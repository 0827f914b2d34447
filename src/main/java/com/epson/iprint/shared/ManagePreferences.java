/*
 * Backs up and restores the print settings store, and writes preset or caller-chosen photo print
 * settings. pushPreferrences copies every entry of the "PrintSetting" preferences into the
 * "PrintSettingClone" file, and popPreferrences copies them back, so a push must come before the
 * pop for the restore to have anything to copy. Both copy through putInPrefs, which writes each
 * value with the typed Editor call that matches its runtime class. The two setPreferences
 * overloads load the photo PrintSetting, overwrite some of its fields and save it.
 */
package com.epson.iprint.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import epson.print.screen.PrintSetting;

import java.util.Map;

public class ManagePreferences {

    public static final String PREFS_INFO_PRINT_CLONE = "PrintSettingClone";

    public boolean pushPreferrences(Context mContext){

        //原紙設定エリア
        SharedPreferences prefsSrc = mContext.getSharedPreferences(
                "PrintSetting", Context.MODE_PRIVATE);
        // クローンエリア
        SharedPreferences prefsDst = mContext.getSharedPreferences(PREFS_INFO_PRINT_CLONE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefsDst.edit();
        // The clone is cleared first so that keys removed from the source since an earlier push do
        // not survive. Null values are skipped, and the method returns the result of commit, which
        // is false if the write failed.
        ed.clear();
        for (Map.Entry<String, ?> entry : prefsSrc.getAll().entrySet())
        {
            Log.v("hoge PUSH", String.format("%s=%s", entry.getKey(), entry.getValue()));
            if (entry.getValue() != null) putInPrefs(ed, entry.getKey(), entry.getValue());
        }
        return ed.commit();
    }

    public boolean popPreferrences(Context mContext) {
        // 原紙設定エリア
        SharedPreferences prefsDst = mContext.getSharedPreferences(
                "PrintSetting", Context.MODE_PRIVATE);
        // 戻す元エリア
        SharedPreferences prefsSrc = mContext.getSharedPreferences(PREFS_INFO_PRINT_CLONE,
                Context.MODE_PRIVATE);

        // Unlike the push, the destination is not cleared: keys that are in PrintSetting but not
        // in the clone keep their current values.
        SharedPreferences.Editor ed = prefsDst.edit();
        for (Map.Entry<String, ?> entry : prefsSrc.getAll().entrySet()) {
            Log.v("hoge POP", String.format("%s=%s", entry.getKey(), entry.getValue()));
            if (entry.getValue() != null) putInPrefs(ed, entry.getKey(), entry.getValue());
        }
        return ed.commit();
    }

    /**
     * Writes 0 to the PrintSettingSaved int of the named preferences file and commits it
     * synchronously; getSavedFlag also reports 0 when the key was never written.
     */
    public void resetSavedFlag(Context mContext, String prefName) {
        // プリント設定保存
        mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
                .putInt("PrintSettingSaved", 0).commit();
    }

    public int getSavedFlag(Context mContext, String prefName) {
        // プリント設定保存
        return mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getInt("PrintSettingSaved", 0);
    }

    public boolean setPreferences(String packageName, Context context){
        // Only a package name that contains the fixed substring gets the preset values; any other
        // caller leaves the settings untouched and gets false.
        if(-1 != packageName.indexOf("com.panasonic.psn.fax")){
            PrintSetting ps = new PrintSetting(context, PrintSetting.Kind.photo);
            ps.loadSettings();
            ps.paperSizeValue = 0;          //A4
            ps.paperTypeValue = 0;          //普通紙
            ps.colorValue = 1;              //モノクロ
            ps.layoutValue = 2;              //縁あり
            ps.copiesValue = 1;             //コピー枚数
            ps.saveSettings();
            return true;
        }
        return false;
    }

    public boolean setPreferences(int mediaType, int mediaSize, int colorMode, int layoutType, Context context){
        // The values are stored as given, with no range checks, copies is forced to 1, and the
        // method always returns true.
        PrintSetting ps = new PrintSetting(context, PrintSetting.Kind.photo);
        ps.loadSettings();
        ps.paperTypeValue = mediaType;
        ps.paperSizeValue = mediaSize;
        ps.colorValue = colorMode;
        ps.layoutValue = layoutType;
        ps.copiesValue = 1;
        ps.saveSettings();
        return true;
    }

    //データのコピー
    public static SharedPreferences.Editor putInPrefs(final SharedPreferences.Editor ed, String key, Object val) {
        // Picks the Editor call from the value's runtime class, so val must be non-null because
        // getClass is called on it. Types other than the six handled ones, such as string sets,
        // are dropped without notice. A Bundle is flattened recursively into one entry per key:
        // for example, key "opt" holding a Bundle {"n": 3} stores the int 3 under "opt__n".
        if(Boolean.class.isAssignableFrom(val.getClass())) {
            ed.putBoolean(key, (Boolean) val);
        }
        else if(Integer.class.isAssignableFrom(val.getClass())) {
            ed.putInt(key, (Integer) val);
        }
        else if(Float.class.isAssignableFrom(val.getClass())) {
            ed.putFloat(key, (Float) val);
        }
        else if(Long.class.isAssignableFrom(val.getClass())) {
            ed.putLong(key, (Long) val);
        }
        else if(String.class.isAssignableFrom(val.getClass())) {
            ed.putString(key, (String) val);
        }
        else if(Bundle.class.isAssignableFrom(val.getClass())) {
            Bundle bundle = (Bundle) val;
            for(String bundleParamKey : bundle.keySet()){
                Object bundleParamVal = bundle.get(bundleParamKey);
                String storedBundleParamKey = getStoredBundleParamKey(key, bundleParamKey);
                putInPrefs(ed, storedBundleParamKey, bundleParamVal);
            }
        }
        // Returns the same editor so that calls can chain; nothing is committed here.
        return ed;
    }

    private static String getStoredBundleParamKey(String bundleKey, String bundleParamKey){
        return bundleKey + "__" + bundleParamKey;
    }
}
