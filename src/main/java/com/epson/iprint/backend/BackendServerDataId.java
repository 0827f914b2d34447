/*
 * Fixed strings sent to or compared against the backend, such as application and OS names, boot
 * type codes and information type codes.
 */
package com.epson.iprint.backend;

/**
 * 作成したパラーメタや、受け取ったサーバーデータ内容
 */
public class BackendServerDataId {


    // バックエンド内でアプリケーションを識別するための共通のID(key=application_id)
    public static final String BASE_APPLICATION_ID = "iPrint";

    // client_os内のAndroid(key=client_os)
    public static final String BASE_CLIENT_OS = "Android";

    // 通常起動(key=boot_type)
    public static final String NORMAL_BOOT_PARAM = "1";

    // 初回起動(key=boot_type)
    public static final String FIRST_BOOT_PARAM = "4";

    // 一般的なお知らせ情報(key=information_type)
    public static final String GENERAL_INFO = "1";

    // 強制アップデートの情報(key=information_type)
    public static final String FORCE_UPDATE_INFO = "2";

    // 初回起動の情報(key=information_type)
    public static final String FIRST_BOOT_INFO = "3";

    /**
     * Outcome codes that BackendViewModel posts through its info LiveData after a notification
     * request: new entries, none, or failure.
     */
    public static final int NEW_NOTIFICATION = 1;

    public static final int EMPTY_NOTIFICATION = 2;

    public static final int ERROR_NOTIFICATION = 3;
}
