/*
 * Hand-written dependency wiring for the logger package: the rest of the app asks this class for
 * the analytics sender, the analytics data object, the logger controller and event models, and
 * never constructs the impl classes directly. The sender and data objects are created lazily once
 * and then shared, while every model factory and the controller factory builds a new object on
 * each call. The typical flow is to build a model here from app-side parameters such as CopyParams
 * or MyPrinter, then pass it to the matching send method of getAnalyticsInstance().
 */
package com.epson.iprint.prtlogger.di;

import com.epson.iprint.prtlogger.AnalyticsInterface;
import com.epson.iprint.prtlogger.NewLoggerControllerInterface;
import com.epson.iprint.prtlogger.impl.Analytics;
import com.epson.iprint.prtlogger.impl.AnalyticsDataImpl;
import com.epson.iprint.prtlogger.impl.NewLoggerController;
import com.epson.iprint.prtlogger.impl.model.event.function.CopySettingEvent;
import com.epson.iprint.prtlogger.impl.model.event.function.MemoryCardAccessEvent;
import com.epson.iprint.prtlogger.impl.model.event.function.PrintSettingEvent;
import com.epson.iprint.prtlogger.impl.model.event.function.RepeatCopySettingEvent;
import com.epson.iprint.prtlogger.impl.model.event.function.ScanSettingEvent;
import com.epson.iprint.prtlogger.impl.model.event.setup.BleSetupEvent;
import com.epson.iprint.prtlogger.impl.model.event.setup.GDConversionSetupEvent;
import com.epson.iprint.prtlogger.impl.model.event.setup.MenuDataLogEvent;
import com.epson.iprint.prtlogger.impl.model.event.setup.UnsupportedPrinterSetupEvent;
import com.epson.iprint.prtlogger.impl.model.event.tap.AppLinkageEvent;
import com.epson.iprint.prtlogger.impl.model.event.tap.ButtonTapEvent;
import com.epson.iprint.prtlogger.impl.model.event.tap.SmartPanelDialogEvent;
import com.epson.iprint.prtlogger.model.AnalyticsDataInterface;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.prtlogger.model.SetUpPath;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.iprint.prtlogger.model.event.function.CopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.MemoryCardAccessModel;
import com.epson.iprint.prtlogger.model.event.function.PrintSettingModel;
import com.epson.iprint.prtlogger.model.event.function.RepeatCopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.ScanSettingModel;
import com.epson.iprint.prtlogger.model.event.setup.BleModel;
import com.epson.iprint.prtlogger.model.event.setup.GDConversionSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.UnsupportedPrinterModel;
import com.epson.iprint.prtlogger.model.event.tap.AppLinkageModel;
import com.epson.iprint.prtlogger.model.event.tap.ButtonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.MenuDataLogModel;
import com.epson.iprint.prtlogger.model.event.tap.SmartPanelDialogModel;

import epson.print.MyPrinter;
import epson.print.copy.Component.ecopycomponent.CopyParams;
import epson.print.rpcopy.Component.ecopycomponent.RepeatCopyAnalyticsParams;
import epson.print.screen.PrintProgress;
import epson.scan.lib.I1ScanParams;

public class ManualInjector {

    /**
     * Holds the one Analytics object for the process; it stays null until getAnalyticsInstance()
     * first runs.
     */
    private static AnalyticsInterface analyticsInstance = null;
    /**
     * Same lazy pattern as analyticsInstance, kept apart because the data object is a different
     * type.
     */
    private static AnalyticsDataInterface analyticsData = null;

    /**
     * synchronized on the class so two threads racing on the first call cannot each create an
     * Analytics object; later calls return the stored one.
     */
    public synchronized static AnalyticsInterface getAnalyticsInstance() {
        if (analyticsInstance == null) {
            analyticsInstance = new Analytics();
        }

        return analyticsInstance;
    }

    /**
     * Uses the class lock, the same one getAnalyticsInstance() uses, so the two getters also
     * serialize with each other.
     */
    public synchronized static AnalyticsDataInterface getAnalyticsData() {
        if (analyticsData == null) {
            analyticsData = new AnalyticsDataImpl();
        }

        return analyticsData;
    }

    /**
     * Each model factory returns a new event object, so models are never shared between sends; the
     * arguments go straight to the event constructor.
     */
    public static CopySettingModel getCopySettingModel(CopyParams copyParams, CommonLog i14cCommonLog) {
        return new CopySettingEvent(copyParams,i14cCommonLog);
    }

    public static MemoryCardAccessModel getMemoryCardAccessModel(CommonLog memoryCardCommonLog) {
        return new MemoryCardAccessEvent(memoryCardCommonLog);
    }

    public static PrintSettingModel getPrintSettingModel(PrintProgress.ProgressParams progressParams) {
        return new PrintSettingEvent(progressParams);
    }

    public static RepeatCopySettingModel getRepeatCopySettingModel(RepeatCopyAnalyticsParams repeatCopyAnalyticsParams, CommonLog commonLog) {
        return new RepeatCopySettingEvent(repeatCopyAnalyticsParams, commonLog);
    }

    public static ScanSettingModel getScanSettingModel(I1ScanParams scanParams, CommonLog commonLog) {
        return new ScanSettingEvent(scanParams, commonLog);
    }

    /**
     * Builds the BLE setup event from the printer plus the path and result values of the setup
     * attempt.
     */
    public static BleModel getBleModel(MyPrinter myPrinter, SetUpPath setUpPath, SetUpResult setUpResult)  {

        return new BleSetupEvent(myPrinter, setUpPath, setUpResult);
    }

    public static UnsupportedPrinterModel getUnsupportedPrinterModel(MyPrinter myPrinter) {
        return new UnsupportedPrinterSetupEvent(myPrinter);
    }

    /**
     * The error type string goes to MenuDataLogEvent along with the setup result; despite the
     * method name, the object returned is a MenuDataLogModel.
     */
    public static MenuDataLogModel getMenuDataErrorModel(SetUpResult setUpResult, String errorType) {
        return new MenuDataLogEvent(setUpResult, errorType);
    }

    public static AppLinkageModel getAppLinkageModel(
            String appName, String appLinkageTapValue) {
        return new AppLinkageEvent(appName, appLinkageTapValue);
    }

    public static ButtonTapModel getButtonTapModel(String buttonTapValue) {
        return new ButtonTapEvent(buttonTapValue);
    }

    /**
     * The same tap value parameter that getButtonTapModel takes, plus the dialog data, goes to the
     * smart panel event.
     */
    public static SmartPanelDialogModel getSmartPanelDialogModel(String buttonTapValue, SmartPanelDialogData smartPanelDialogData) {
        return new SmartPanelDialogEvent(buttonTapValue,smartPanelDialogData);
    }

    /**
     * Not cached like the analytics getters: every call returns a new NewLoggerController.
     */
    public static NewLoggerControllerInterface getNewLoggerController(){
        return new NewLoggerController();
    }
    /**
     * setupTime and setupPath are plain strings here, while the process and status are
     * GDConversionSetupParams enums; all five go unchanged into GDConversionSetupEvent.
     */
    public static GDConversionSetupModel getGDConversionModel(MyPrinter myPrinter, String setupTime, GDConversionSetupParams.Process setupProcess, String setupPath, GDConversionSetupParams.Status setupStatus){
        return new GDConversionSetupEvent(myPrinter, setupTime, setupProcess, setupPath, setupStatus);
    }
}
