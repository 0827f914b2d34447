/*
 * Keeps two objects in the app's private file storage using Java serialization: the scan
 * parameters and the scanner's info and capability object. Each public static method hands off to
 * a protected instance method on a singleton that is created on first use. Because the constructor
 * and the instance methods are protected, replaceInstance can install a subclass that overrides
 * them. Loading the parameters falls back to a fresh default set when no readable file exists,
 * while loading the info object returns null in that case. updateScanSize reads the parameters,
 * changes the size and writes them back.
 */
package epson.scan.i2lib;

import android.content.Context;

import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.I2LibScannerInfoAndCapability;
import com.epson.lib.escani2.ScanI2Params;
import com.epson.lib.escani2.ScanSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class I2ScanParamManager {
    private static final String TAG = "I2ScanParamManager";
    /**
     * File name for the serialized ScanI2Params, resolved inside the app's private files
     * directory.
     */
    private static final String I2SCAN_PARAM_FILE_NAME = "i2_scan_params.bin";
    /**
     * File name for the serialized I2LibScannerInfoAndCapability, kept apart from the parameters
     * file so each can be deleted on its own.
     */
    private static final String I2SCAN_ALL_INFO_FILE_NAME = "i2_all_info";
    /**
     * Used for both the main and the sub resolution in getDefaultScanI2Params.
     */
    static final int DEFAULT_RESOLUTION = 150;

    /**
     * Protected so that only this package and subclasses can create instances, leaving getInstance
     * and replaceInstance in control of the shared one.
     */
    protected I2ScanParamManager() {
    }

    private static I2ScanParamManager sI2ScanParamManager = null;

    /**
     * Synchronized so that two threads racing on the first call still create only one instance.
     */
    public static synchronized I2ScanParamManager getInstance() {
        if (sI2ScanParamManager == null) {
            sI2ScanParamManager = new I2ScanParamManager();
        }
        return sI2ScanParamManager;
    }

    /**
     * Swaps the singleton that every static method delegates to, so an overriding subclass takes
     * over all loading, saving and deleting.
     */
    @SuppressWarnings("unused")
    protected static void replaceInstance(I2ScanParamManager theInstance) {
        sI2ScanParamManager = theInstance;
    }


    /**
     * This method save provided param object as serialized
     *
     * @param applicationContext to access to storage
     * @param scanI2Params       scan parameter to save
     * @throws IOException
     */
    public static void saveParams(Context applicationContext, ScanI2Params scanI2Params) throws IOException {
        I2ScanParamManager.getInstance().saveParamsNonStatic(applicationContext, scanI2Params);
    }

    /**
     * MODE_PRIVATE replaces any existing file. If opening or writing fails, the stream is closed
     * when it exists and the original throwable is rethrown, and a failure from that close is
     * dropped. On success, an IOException from close is thrown to the caller, since closing also
     * flushes the buffered serialized bytes.
     */
    protected void saveParamsNonStatic(Context applicationContext, ScanI2Params scanI2Params) throws IOException {
        ObjectOutputStream out = null;
        IOException exception = null;
        try {
            out = new ObjectOutputStream(applicationContext.openFileOutput(I2SCAN_PARAM_FILE_NAME, Context.MODE_PRIVATE));
            out.writeObject(scanI2Params);
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                    throw th;
                } catch (IOException e) {
                    throw th;
                }
            }
            throw th;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e3) {
                exception = e3;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * This method load saved ScanI2Params.
     * <p>
     * If not saved data, get from getDefaultScanI2Params() and return.
     *
     * @param applicationContext to access to storage
     * @return loaded ScanI2Params
     */
    public static ScanI2Params loadScanI2Params(Context applicationContext) {
        return I2ScanParamManager.getInstance().loadScanI2ParamsNonStatic(applicationContext);
    }

    /**
     * FileNotFoundException must be caught before IOException because it is a subclass. Both cases
     * give defaults: a missing file (never saved, or deleted) and a corrupt or incompatible one.
     * The defaults are only returned and not written back. Any other exception, such as a
     * ClassCastException when the file holds another type, propagates after the stream is closed.
     */
    protected ScanI2Params loadScanI2ParamsNonStatic(Context applicationContext) {
        ScanI2Params scanI2Params = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(applicationContext.openFileInput(I2SCAN_PARAM_FILE_NAME));
            scanI2Params = (ScanI2Params) in.readObject();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e2) {
            scanI2Params = getDefaultScanI2Params();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e3) {
                }
            }
        } catch (IOException | ClassNotFoundException e4) {
            scanI2Params = getDefaultScanI2Params();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e5) {
                }
            }
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e6) {
                }
            }
            throw th;
        }
        return scanI2Params;
    }

    /**
     * This method delete saved ScanI2Params object file.
     *
     * @param applicationContext to access to storage
     */
    @SuppressWarnings("unused")
    public static void deleteScanI2Params(Context applicationContext) {
        I2ScanParamManager.getInstance().deleteScanI2ParamsNonStatic(applicationContext);
    }

    /**
     * The result of delete is ignored, and a missing file is simply skipped. After this,
     * loadScanI2Params returns defaults.
     */
    protected void deleteScanI2ParamsNonStatic(Context applicationContext) {
        File file = applicationContext.getFileStreamPath(I2SCAN_PARAM_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * make ScanI2Params instance with default value.
     *
     * @return default ScanI2Params
     */
    static public ScanI2Params getDefaultScanI2Params() {
        // Each call builds a new object, so callers can change the result without affecting later
        // calls. These are the values loadScanI2Params hands back whenever no readable file
        // exists. Any field not set here keeps the value given by the ScanI2Params constructor.
        ScanI2Params scanI2Params = new ScanI2Params();
        scanI2Params.resolutionMain = DEFAULT_RESOLUTION;
        scanI2Params.resolutionSub = DEFAULT_RESOLUTION;
        scanI2Params.inputUnit = EscanI2Lib.InputUnit.ADF;
        // The paper size depends on the device locale, so defaults can differ between devices.
        scanI2Params.scanSize = ScanSize.getLocaleDefaultSize();
        scanI2Params.colorMode = EscanI2Lib.ColorMode.COLOR_24BIT;
        scanI2Params.userGamma = EscanI2Lib.Gamma.GAMMA_180;
        scanI2Params.autoCrop = EscanI2Lib.AutoCrop.FALSE;
        scanI2Params.autoSkew = EscanI2Lib.AutoSkew.FALSE;
        scanI2Params.lookupTableNo = 0;
        scanI2Params.duplex = false;
        scanI2Params.overScan = false;
        scanI2Params.density = 128;
        scanI2Params.densityChangeable = false;
        scanI2Params.doubleFeedLevel = EscanI2Lib.DoubleFeedLevel.LEVEL_NONE;
        scanI2Params.maxScanSheets = 30;
        scanI2Params.maxWriteSheets = 30;
        scanI2Params.qualityHW = 90;
        scanI2Params.qualitySW = 90;
        return scanI2Params;
    }

    public static void updateScanSize(Context applicationContext, ScanSize scanSize) throws IOException {
        I2ScanParamManager.getInstance().updateScanSizeNonStatic(applicationContext, scanSize);
    }

    /**
     * Goes through the static load and save, so the current singleton handles both steps. If
     * nothing was saved yet, the first call stores the full default set with only scanSize
     * replaced. A failed save leaves the previous file in place, unless the failure came after the
     * file was opened, since opening it truncates it.
     */
    protected void updateScanSizeNonStatic(Context applicationContext, ScanSize scanSize) throws IOException {
        ScanI2Params scanI2Params = loadScanI2Params(applicationContext);
        scanI2Params.scanSize = scanSize;
        saveParams(applicationContext, scanI2Params);
    }

    public static void saveI2AllInfo(Context applicationContext, I2LibScannerInfoAndCapability i2AllInfo) throws IOException {
        I2ScanParamManager.getInstance().saveI2AllInfoNonStatic(applicationContext, i2AllInfo);
    }

    /**
     * Uses the same open, write and close error handling as saveParamsNonStatic, with the info
     * file as the target.
     */
    protected void saveI2AllInfoNonStatic(Context applicationContext, I2LibScannerInfoAndCapability i2AllInfo) throws IOException {
        ObjectOutputStream out = null;
        IOException exception = null;
        try {
            out = new ObjectOutputStream(applicationContext.openFileOutput(I2SCAN_ALL_INFO_FILE_NAME, Context.MODE_PRIVATE));
            out.writeObject(i2AllInfo);
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                    throw th;
                } catch (IOException e) {
                    throw th;
                }
            }
            throw th;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e3) {
                exception = e3;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public static I2LibScannerInfoAndCapability loadI2AllInfo(Context applicationContext) {
        return I2ScanParamManager.getInstance().loadI2AllInfoNonStatic(applicationContext);
    }

    /**
     * Unlike the parameters loader, this one has no default. It returns null when the file is
     * missing, unreadable or names an unknown class, so callers must check for null. Unchecked
     * exceptions are still rethrown after the stream is closed.
     */
    protected I2LibScannerInfoAndCapability loadI2AllInfoNonStatic(Context applicationContext) {
        I2LibScannerInfoAndCapability i2AllInfo = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(applicationContext.openFileInput(I2SCAN_ALL_INFO_FILE_NAME));
            i2AllInfo = (I2LibScannerInfoAndCapability) in.readObject();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e2) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e3) {
                }
            }
        } catch (IOException | ClassNotFoundException e4) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e5) {
                }
            }
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e6) {
                }
            }
            throw th;
        }
        return i2AllInfo;
    }

    /**
     * This method delete saved saveI2AllInfoNonStatic object file.
     *
     * @param applicationContext to access to storage
     */
    public static void deleteAllInfoFile(Context applicationContext) {
        I2ScanParamManager.getInstance().deleteAllInfoFileNonStatic(applicationContext);
    }

    /**
     * Removes only the info file, leaving the saved scan parameters untouched. A later
     * loadI2AllInfo returns null until saveI2AllInfo runs again.
     */
    protected void deleteAllInfoFileNonStatic(Context applicationContext) {
        File file = applicationContext.getFileStreamPath(I2SCAN_ALL_INFO_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }
}
