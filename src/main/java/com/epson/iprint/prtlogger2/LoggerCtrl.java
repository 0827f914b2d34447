package com.epson.iprint.prtlogger2;

import java.util.Locale;

/**
 * Log recording control class
 */
public class LoggerCtrl {

    LoggerInternalData mLoggerInternalData;

    /**
     * Constructor
     * @param loggerConfig Logger data
     */
    public LoggerCtrl(LoggerInternalData loggerConfig) {
        mLoggerInternalData = loggerConfig;
    }

    //--------------------------------------------------------------------------------------------
    //  Core code for controlling recording log
    //--------------------------------------------------------------------------------------------

    /**
     * Check state displayed Log recording 'Invitation screen'
     *
     * @return true:Invitation required false:Invitation not required
     */
    public boolean invitationRequired(DeviceInfo deviceInfo) {

        int status = getLogStatus();

        // The invitation is shown again after an answer if the device model differs from the saved
        // one. With no saved model, the stored default "" is what gets compared.
        return (((status & LOGGER_STATUS_BIT_ANSWER) == 0) || modelNameChenged(deviceInfo));
    }

    /**
     * Read agree status
     * @return true:agreement false:disagreement
     */
    public boolean agreement() {
        int status = getLogStatus();
        return ((status & LOGGER_STATUS_BIT_AGREE) != 0);
    }

    /**
     * Set agree status
     */
    public void setPrefsAgreement(boolean ok) {
        int status = getLogStatus();
        if (ok) {
            status |= LOGGER_STATUS_BIT_AGREE;
        } else {
            status &= ~LOGGER_STATUS_BIT_AGREE;
        }
        setLogStatus(status);
    }

    /**
     * Determine whether to acquire log data
     * @return true ：get  false:not get
     */
    public boolean isLogEnable() {
        int status = getLogStatus();
        // The answered bit is not checked here. Agreement alone enables logging unless the stop
        // bit is set.
        return (((status & LOGGER_STATUS_BIT_LOG_STOP) == 0)
                && ((status & LOGGER_STATUS_BIT_AGREE) != 0));
    }

    /**
     * Answer processing by the Invitation screen
     *
     * @param ok        :true Answer   false answer disagreement
     * @param deviceInfo      : device information acquisition
     * @param loggerServerSuper : log server control class
     */
    public void setAgreement(boolean ok, DeviceInfo deviceInfo, LoggerServerSuper loggerServerSuper) {

        // Order matters on disagreement. The agree bit is updated before the preferences are
        // wiped, and the answered bit and model name are written afterwards, so all of them
        // survive the wipe.
        if (ok) {
            // Answer:agreement
            setPrefsAgreement(true);
        } else {
            // Answer:disagreement
            setPrefsAgreement(false);
            // Cancel user registration
            loggerServerSuper.invokeUserRregistration();
            // delete all sharedpreferences
            deleteSharedPrefsExpectStatus();
        }
        // Answer processing
        setAnswered();
        // save model name
        saveModelName(deviceInfo);
    }


    /**
     * set : Question has been answered
     */
    public void setAnswered() {
        int status = getLogStatus();
        status |= LOGGER_STATUS_BIT_ANSWER;
        setLogStatus(status);
    }

    /**
     * Set stop log acquisition
     */
    public void setStopLogStatus() {
        int status = getLogStatus();
        // No method in this class clears this bit, so once it is set isLogEnable stays false.
        status |= LOGGER_STATUS_BIT_LOG_STOP;
        setLogStatus(status);
    }

    // The last date of printing（Time: milliseconds）
    public void saveLastPrintTime(long time) {
        mLoggerInternalData.getLoggerPreferences().setLong("last_print_time", time);
    }

    /**
     * Acquisition date of last print processing completion
     */
    public long getLastPrintTime() {
        // Returns 0 when no print time has been saved.
        return mLoggerInternalData.getLoggerPreferences().getLong("last_print_time", 0);
    }

    // ---------------------------------------------------------------------------
    // 3GNW connection control-related
    // ---------------------------------------------------------------------------

    // save 3G connection agreement
    public void set3GConnectionAgreemnet(boolean val) {
        // Also stamps the inquiry time, so check3GInquiryTime returns false for the next 15 days.
        mLoggerInternalData.getLoggerPreferences().setBoolean("three_g_connection_agrree", val);
        // Record the time of the question
        save3GInquireTime(System.currentTimeMillis());
    }

    // Get 3G connection agreement
    public boolean get3GConnectionAgreemnet() {
        return mLoggerInternalData.getLoggerPreferences().getBoolean("three_g_connection_agrree", false);
    }

    // Should be asked the 3G connection agreement
    public boolean check3GInquiryTime() {
        long now = System.currentTimeMillis();
        // The product is int arithmetic: 15 days = 1,296,000,000 ms, which fits, but more than 24
        // days would exceed Integer.MAX_VALUE. With no saved inquiry time, the stored 0 makes this
        // true.
        if (now - get3GInquireTime() > CHECK_DAY_3G_CONNECTION_AGREEMENT*24*60*60*1000) {
            return true;
        }
        return false;
    }


    // ---------------------------------------------------------------------------
    // define log data
    // ---------------------------------------------------------------------------

    // store int value
    public void setLogData(int kind, int value) {

        // One key per kind, e.g. kind 5 uses "logger_data_5".
        String keyName = String.format(Locale.US, "logger_data_%d", kind);
        mLoggerInternalData.getLoggerPreferences().setInt(keyName, value);
    }

    // returns int value
    public int getLogIntData(int kind) {

        String keyName = String.format(Locale.US, "logger_data_%d", kind);
        // -1 means the key is absent, so a stored -1 cannot be told apart from no value.
        return mLoggerInternalData.getLoggerPreferences().getInt(keyName, -1);
    }

    //--------------------------------------------------------------------------------------------
    //  for internal use
    //--------------------------------------------------------------------------------------------

    // Judge whether the model name has changed
    private boolean modelNameChenged(DeviceInfo deviceInfo) {
        String prev_model_name = getModelName();
        // A null model name from deviceInfo counts as changed.
        return !(prev_model_name.equals(deviceInfo.getModelName()));
    }

    public void saveModelName(DeviceInfo deviceInfo) {
        //save it
        setModelName(deviceInfo.getModelName());
    }

    // ---------------------------------------------------------------------------
    // for internal use
    // ---------------------------------------------------------------------------
    // Answered the question
    private static final int LOGGER_STATUS_BIT_ANSWER = 0x1;
    // Agreement / disagreement
    private static final int LOGGER_STATUS_BIT_AGREE = 0x2;
    // Log recording stop
    private static final int LOGGER_STATUS_BIT_LOG_STOP = 0x4;

    // Check interval of 3G connection agreement (day)
    private static final int CHECK_DAY_3G_CONNECTION_AGREEMENT = 15;

    // for internal use set int value
    private void setLogStatus(int status) {
        mLoggerInternalData.getLoggerPreferences().setInt("logger_status", status);
    }
    // for internal use
    private int getLogStatus() {
        return mLoggerInternalData.getLoggerPreferences().getInt("logger_status", 0);
    }
    // Get model name
    private String getModelName() {
        return mLoggerInternalData.getLoggerPreferences().getString("terminal_model_name", "");
    }
    // save model name
    public void setModelName(String modelName) {
        mLoggerInternalData.getLoggerPreferences().setString("terminal_model_name", modelName);
    }
    // get last inquire time of inquiry 3g network use
    private long get3GInquireTime() {
        return mLoggerInternalData.getLoggerPreferences().getLong("three_g_connection_check_time", 0);
    }
    // Recording the last inquired time of 3G network use
    private void save3GInquireTime(long time) {
        mLoggerInternalData.getLoggerPreferences().setLong("three_g_connection_check_time", time);
    }

    // delete whole old area, retain status area
    private void deleteSharedPrefsExpectStatus() {

        // Status is read before the clear and written back after it. Reversing the order would
        // lose the answer, agree and stop bits.
        int status = getLogStatus();
        mLoggerInternalData.getLoggerPreferences().clearPreference();
        setLogStatus(status);
    }
}
