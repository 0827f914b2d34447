package epson.scan.lib;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;

/**
 * Extends Parcelable so an implementation can be placed in an Intent or Bundle. State read through
 * the getters here (search status, supported options, resolutions, found scanners) reaches the
 * receiving side only if the implementation writes it to the Parcel and reads it back.
 * ScanSettingHelper treats 0 from escanWrapperSetScanner as success and any other value as
 * failure.
 */
public interface EscanLibInterface extends Parcelable {

    /**
     * Interface escanProbeScannerById
     *
     * @param accessPath Access path of the scanner.
     * @param scannerId  Scanner ID
     * @param scanAddr   The scan address.
     * @return This method returns the result code.
     */
    int escanProbeScannerById(int accessPath, char[] scannerId, char[] scanAddr);

    /**
     * Interface probeScannerByIp.
     * This method probes a scanner device by its IP address.<br> This method returns with result code.
     *
     * @param ip      Scanner ip.
     * @param modelid Scanner modelId.
     * @return This method returns the result code.
     */
    int probeScannerByIp(String ip, String modelid);

    /**
     * Interface probeScannerById
     *
     * @param scanid  Scanner id.
     * @param modelid Scanner modelId.
     * @return This method returns the result code.
     */
    int probeScannerById(String scanid, String modelid);

    /**
     * Interface escanWrapperSetScanner
     *
     * @param index Set the settings for Scanner subscript
     * @return This method returns the result code.
     */
    int escanWrapperSetScanner(int index);

    /**
     * Interface escanWrapperReleaseDriver
     *
     * @return This method returns the escan wrapper release driver result.
     */
    int escanWrapperReleaseDriver();

    /**
     * Interface escanWrapperInitDriver
     *
     * @param context Application context
     * @return This method returns the escan wrapper init driver result.
     */
    int escanWrapperInitDriver(Context context);

    /**
     * Interface escanWrapperCancelFindScanner
     *
     * @return This method returns the escan wrapper cancel find scanner result.
     */
    int escanWrapperCancelFindScanner();

    /**
     * Interface GetSupportedOption
     *
     * @return This method returns the supported options by scanner.
     */
    int GetSupportedOption();

    /**
     * Interface getEscanSupportOption
     *
     * @return This method returns the supported options by scanner.
     */
    int[] getEscanSupportOption();

    /**
     * Interface setEscanSupportOption
     * This method sets the supported options by scanner.
     */
    void setEscanSupportOption(int[] escanSupportOption);

    /**
     * Interface getSearchStt
     *
     * @return This method returns the search status.
     */
    boolean getSearchStt();

    /**
     * Interface setSearchStt
     * This method sets the boolean search status.
     */
    void setSearchStt(boolean mSearchStt);

    /**
     * Interface getStatus
     *
     * @return This method returns to status value.
     */
    int[] getStatus();

    /**
     * Interface getEscanSupportResolution
     *
     * @return This method returns the supported resolutions.
     */
    int[] getEscanSupportResolution();

    /**
     * ListScannerInfo
     *
     * @return This method returns the list of found scanners.
     */
    List<ScannerInfo> getListFoundScanner();
}
