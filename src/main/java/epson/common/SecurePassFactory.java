/*
 * Stores strings in EncryptedSharedPreferences protected by an AES256-GCM master key. Among them
 * is a JSON list of printer serial/password pairs capped at ten entries. Each public method
 * rebuilds the master key and preferences into the static fields before using them. getSavedData
 * reads whichever preferences the static field holds, so it relies on that refresh having run
 * first. When creation fails, the stack trace is printed and the field keeps what an earlier call
 * stored, or null if none did.
 */
package epson.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import epson.common.printer_login.PrinterLoginModel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class SecurePassFactory {

    static MasterKey mMasterKey;
    static SharedPreferences mEncryptedSharedPreferences;
    private static final String SECRET_SHARED_PREFS_NAME = "secret_shared_prefs_name";
    private static final String SECRET_KEY_UK_SECURITY = "uk_security_key";
    private static final int MAXIMUM_PASS_COUNT = 10;

    private static SharedPreferences getEncryptedSharedPrefs(Context context) {
        try {
            mMasterKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        try {
            mEncryptedSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    SECRET_SHARED_PREFS_NAME,
                    mMasterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return mEncryptedSharedPreferences;
    }

    public static void savePrinterLoginPass(Context context, String serialNo, String pass) {
        mEncryptedSharedPreferences = getEncryptedSharedPrefs(context);
        if (mEncryptedSharedPreferences == null) return;
        ArrayList<PrinterLoginModel> loginModels = getSavedData();
        // Saving an existing serial removes its old entry, and the new entry is appended. The list
        // is therefore ordered from least to most recently saved.
        loginModels.removeIf(printerLoginModel -> printerLoginModel.getSerialNumber().equals(serialNo));
        PrinterLoginModel model = new PrinterLoginModel();
        model.setSerialNumber(serialNo);
        model.setPassword(pass);
        loginModels.add(model);

        // Only one entry can be added per call, so dropping index 0 once brings 11 entries back to
        // 10, evicting the oldest save.
        if (loginModels.size() > MAXIMUM_PASS_COUNT)
            //remove older
            loginModels.remove(0);

        //Save to shared pref
        Gson gson = new Gson();
        String json = gson.toJson(loginModels);
        SharedPreferences.Editor editor = mEncryptedSharedPreferences.edit();
        editor.putString(SECRET_KEY_UK_SECURITY, json);
        // apply writes asynchronously, but the in-memory preferences already hold the new JSON for
        // subsequent reads.
        editor.apply();
    }

    public static String getSavedPass(Context context, String serialNo) {
        mEncryptedSharedPreferences = getEncryptedSharedPrefs(context);
        String pass = null;
        // Serials are unique after a save, but the loop keeps the last match. It returns null when
        // the serial is absent or no preferences are available.
        for (PrinterLoginModel model : getSavedData()) {
            if (model.getSerialNumber().equals(serialNo)) {
                pass = model.getPassword();
            }
        }
        return pass;
    }


    private static ArrayList < PrinterLoginModel > getSavedData() {
        ArrayList < PrinterLoginModel > arrayList = new ArrayList < > ();
        String json = mEncryptedSharedPreferences == null ? null : mEncryptedSharedPreferences.getString(SECRET_KEY_UK_SECURITY, null);
        if (json != null) {
            // A TypeToken keeps the generic element type, which would otherwise be erased, so Gson
            // builds PrinterLoginModel objects.
            Type type = new TypeToken< List<PrinterLoginModel>>() {}.getType();
            Gson gson = new Gson();
            arrayList = gson.fromJson(json, type);
        }
        return arrayList;
    }

    /**
     * Writes under any key, including the one holding the password list, which it would replace.
     */
    public static void putString(Context context, String key, String data) {

        mEncryptedSharedPreferences = getEncryptedSharedPrefs(context);
        if (mEncryptedSharedPreferences != null) {
            SharedPreferences.Editor editor = mEncryptedSharedPreferences.edit();
            editor.putString(key, data);
            editor.apply();
        }

    }

    @Nullable
    public static String getStringOrNull(Context context, String key) {

        mEncryptedSharedPreferences = getEncryptedSharedPrefs(context);
        if (mEncryptedSharedPreferences != null) {
            return mEncryptedSharedPreferences.getString(key, null);
        }
        return null;
    }


}
