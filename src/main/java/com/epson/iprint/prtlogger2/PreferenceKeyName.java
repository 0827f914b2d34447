/*
 * Holds the preference file names and key strings the logger uses to store the model name,
 * mobile-connection consent, UUID, discard flag, last run times, status and last print time.
 */
package com.epson.iprint.prtlogger2;

/**プリファレンスのキー名。
 * 
 */
public class PreferenceKeyName {
    
    /**端末モデル名
     */
    static final String PREFERENCE_TERMINAL_MODEL_NAME="terminal_model_name";    
    
	
    /**
     * 3Gが接続許可されたかチェックした時刻
     */
    static final String PREFERENCE_3GCONNECTION_CHECK_TIME="three_g_connection_check_time";
    /**
     * 3Gのアクセス許可のチェックして許可された。
     */
    static final String PREFERENCE_3GCONNECTION_AGREEMNET="three_g_connection_agrree";

    
    /**
     * Same string as LOGGER_PREF_NAME, so both constants name the same preference file.
     */
    public static final String PREFS_LOGGER = "PREFS_LOGGER";

    // Logger
    public static final String LOGGER_PREF_NAME = "PREFS_LOGGER";
    /** LoggerからのUUDI */
    public static final String LOGGER_UUDI = "LOGGER_UUDI";
    /** Loggerの廃棄命令有無 */
    public static final String LOGGER_DISCARDED = "LOGGER_DISCARDED";
    /** check collectionの最終実行時間 */
    public static final String LOGGER_LASTEXECTIME_CHECKCOLLECTION = "LOGGER_LASTEXECTIME_CHECKCOLLECTION";
    /** send logの最終実行時間 */
    public static final String LOGGER_LASTEXECTIME_SENDLOG = "LOGGER_LASTEXECTIME_SENDLOG";

    // old Logger shared pref
    public static final String OLD_LOGGER_PREF_NAME = "print_logger";
    /**
     * Format pattern for per-index keys; formatting it with 3 gives "logger_data_3".
     */
    static final String PREFERENCE_LOGGER_INT_DATA_FORMAT = "logger_data_%d";
    // ロガー状態を記録するためのキー
    static final String PREFERENCE_LOGGER_STATUS = "logger_status";

	/**最終印刷時刻。
	 */
	static final String PREFERENCE_LAST_PRINT_TIME="last_print_time";	
    
	
    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private PreferenceKeyName() {};
  
}
