package com.epson.iprint.storage.gdrivev3;

public class GoogleV3UploadClient {
    public static final String UPLOAD_FOLDER_NAME = "Epson iPrint";

    private static boolean sCheckSignIn = false;

    /**
     * Set up the SignIn or SingOut value.
     *
     * @param signIn SignIn or SingOut.
     */
    public static void setSingInValue(boolean signIn) {
        // Stores the flag in a static field shared by the whole process.
        sCheckSignIn = signIn;
    }
}
