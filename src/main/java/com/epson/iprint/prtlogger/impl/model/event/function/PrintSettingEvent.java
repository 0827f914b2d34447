/*
 * Turns the parameters of a print job in progress into a PrintSettingModel, taking the PrintLog
 * and PrintSetting from the ProgressParams once at construction. Numeric settings such as paper
 * size, type, quality, layout, colour and duplex go through the matching MediaInfo table to a
 * string resource ID. That ID is then resolved against an English-locale context, so the reported
 * text does not depend on the device language. The photo-only values (date print, APF and
 * sharpness) are returned only when the log's preview type is 1, and are null otherwise.
 */
package com.epson.iprint.prtlogger.impl.model.event.function;

import android.content.Context;
import android.content.res.Configuration;

import com.epson.iprint.prtlogger.helper.AnalyticsPreferences;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.PrintSettingModel;
import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.print.IprintApplication;
import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;

import java.util.Locale;

public class PrintSettingEvent implements PrintSettingModel {
    /**
     * Not final because a missing log from the progress params is replaced with an empty PrintLog,
     * so later reads such as callerPackage and previewType never dereference null.
     */
    private PrintLog printLog;
    private final PrintProgress.ProgressParams progressParams;
    private final PrintSetting printSettings;
    private final boolean isPrintPhoto;

    public PrintSettingEvent(PrintProgress.ProgressParams progressParams) {
        this.progressParams = progressParams;

        printLog = progressParams.getPrintLog();
        if (printLog == null){
            printLog = new PrintLog();
        }

        // preview type 1 is photo printing
        isPrintPhoto = printLog.previewType == 1;

        printSettings = progressParams.getPrintSetting();
        // Settings are loaded once here, before any getter reads copiesValue or the other value
        // fields; the getters do not reload them.
        printSettings.loadSettings();
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        return new CommonFunctionModel() {
            @Override
            public PrinterData getPrinterData() {
                return  AnalyticsUtils.getPrinterData();
            }

            @Override
            public String getConnectionType() {
                return  AnalyticsUtils.getConnectionType();
            }

            @Override
            public int getPagesAmount() {
                // Total pages is the stored print number times the copies setting; for example, 3
                // pages with copiesValue 2 gives 6.
                return AnalyticsPreferences.getPrintNumber() * printSettings.copiesValue;
            }

            @Override
            public String getAppCaller() {
                return printLog.callerPackage;
            }
        };
    }

    @Override
    public String getActionID() {
        // Unlike the other events, the action string is derived from the whole PrintLog rather
        // than from a single action code.
        return AnalyticsUtils.getActionString(printLog);
    }

    @Override
    public String getFileExtension() {
        return printLog.originalFileExtension;
    }

    @Override
    public String getPaperSource() {
        return getPaperSourceString(printSettings.paperSourceValue);
    }

    @Override
    public String getMediaSize() {
        return getMediaSizeString(printSettings.paperSizeValue);
    }

    @Override
    public String getMediaType() {
        return getMediaTypeString(printSettings.paperTypeValue);
    }

    @Override
    public String getMediaQuality() {
        return getMediaQualityString(printSettings.qualityValue);
    }

    @Override
    public String getMediaLayout() {
        // Layout is not a single settings field: AnalyticsUtils first computes a layout value from
        // the whole PrintSetting, and that value is then mapped like the others.
        return getMediaLayoutString(AnalyticsUtils.getLayoutValue(printSettings));
    }

    @Override
    public String getColor() {
        return getColorString(printSettings.colorValue);
    }

    @Override
    public String getPrintDuplexPrinting() {
        return getPrintDuplexPrintingString(printSettings.duplexValue);
    }

    @Override
    public String getDatePrint() {
        if (isPrintPhoto) {
            return AnalyticsUtils.getDateString(printSettings.printdate);
        }
        else {
            return null;
        }
    }

    @Override
    public String getApf() {
        if (isPrintPhoto) {
            // The APF state comes from the progress params, not the print settings, and is
            // reported as the ON or OFF constant.
            return progressParams.getApfMode() ? AnalyticsData.RETURN_VALUE_ON : AnalyticsData.RETURN_VALUE_OFF;
        }
        else {
            return null;
        }
    }

    @Override
    public String getSharpness() {
        if (isPrintPhoto) {
            return AnalyticsUtils.getSharpnessString(printSettings.sharpnessForPhoto);
        }
        else {
            return null;
        }
    }


    public String getPaperSourceString(int value) {
        MediaInfo.PaperSource paperSource = new MediaInfo.PaperSource();
        return getString(paperSource.getStringId(value));
    }

    public String getMediaSizeString(int value) {
        MediaInfo.PaperSize paperSize = new MediaInfo.PaperSize();
        return getString(paperSize.getStringId(value));
    }

    public String getMediaTypeString(int value) {
        MediaInfo.PaperType paperType = new MediaInfo.PaperType();
        return getString(paperType.getStringId(value));
    }

    public String getMediaQualityString(int value) {
        MediaInfo.Quality quality = new MediaInfo.Quality();
        return getString(quality.getStringId(value));
    }

    public String getMediaLayoutString(int value) {
        MediaInfo.Layout layout = new MediaInfo.Layout();
        return getString(layout.getStringId(value));
    }


    public String getColorString(int value) {
        MediaInfo.Color color = new MediaInfo.Color();
        return getString(color.getStringId(value));
    }

    public String getPrintDuplexPrintingString(int value) {
        MediaInfo.Duplex duplex = new MediaInfo.Duplex();
        return getString(duplex.getStringId(value));
    }

    /**
     * Each lookup builds a new English context, so no locale state is kept or shared between
     * calls.
     */
    private String getString(int resId) {
        return getEnglishConfigContext().getString(resId);
    }

    private Context getEnglishConfigContext() {
        // A new Configuration with only the en locale set is applied to the application context,
        // giving a context whose resources resolve to English regardless of the device locale.
        Configuration configuration = new Configuration();
        configuration.setLocale(new Locale("en"));
        return IprintApplication.getInstance().createConfigurationContext(configuration);
    }
}
