package com.epson.iprint.prtlogger2;

import android.content.Context;

import java.io.File;

/**
 * Set area for saving log information and a configure parameter
 */
public abstract class LoggerConfig {
    /**
     *    Directory for saving log data
     */
    abstract public File getLoggerDir();

    /**
     * Acquisition of log format version
     */
    public abstract DriverLogConfig getDriverLogConfig();
    /**
     * Delegates to getDriverLogConfig(), so a subclass must return a non-null config before this
     * is called.
     */
    public int getDriverLogFormatVersion() {return getDriverLogConfig().getVersionInt();};

    /**
     * Setting area for preference
     *  ex. SharedPreferences name
     */
    public abstract String getSharedPreferencesName();
    /**
     * Acquisition of context
     */
    public abstract Context getContext();

    /**
     * alternative information by program type
     *
     *  usage definition of fixed-size counter
     */
    public boolean[][] FIXEDSIZE_COUNTER_USAGE;
    /**
     * alternative information by program type
     *
     *  variable-length counter definition
     */
    public VarSizeCounterBase[] VARSIZE_COUNTER;

    /**
     * alternative information by program type
     * <p>
     *  Print time switching
     * <p>
     *  true:(default) Recording date is the date of the last print processing
     *  false:Date to start logger recording
     */
    public boolean USE_LAST_PRINTING_TIME = true;
}
