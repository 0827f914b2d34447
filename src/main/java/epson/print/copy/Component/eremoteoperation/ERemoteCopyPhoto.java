/*
 * Sends photo-copy commands to the device at hostIP and wraps each JSON reply in a result object.
 * Every public method builds a request with ERemoteRequestBuilder.requestCopyPhoto for one command
 * (get_options, copy, get_status or cancel). It adds the values from a caller-supplied parameter
 * interface, runs the request and wraps the returned JSONObject in a result type. The method then
 * attaches the builder to that result. The option result also carries client-side choices and
 * defaults for three settings that these option requests never send. getStatus and cancel act on a
 * job named by the job_token their parameters give.
 */
package epson.print.copy.Component.eremoteoperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ERemoteCopyPhoto extends ERemoteCopy {
    /**
     * Non-static inner class, so it can only be built from an ERemoteCopyPhoto instance; it adds
     * local choices and defaults to the device's option reply.
     */
    public class ERemoteCopyPhotoOptionResult extends ERemoteCopyOptionsResult {
        public ERemoteCopyPhotoOptionResult(JSONObject result) {
            super(result);
        }

        /**
         * Returns the client-side choices for three settings. color_effects_type gives color and
         * monochrome_grayscale; print_x_bleed gives standard, midium and minimum;
         * x_color_restoration gives on and off. Any other key, including null, gives an empty
         * list. A new list is built on every call, so a caller may change it without affecting
         * later calls.
         */
        public ArrayList<ERemoteParam> local_options(ERemoteParam Key) {
            ArrayList<ERemoteParam> array = new ArrayList<>();
            if (Key == ERemoteParam.color_effects_type) {
                array.add(ERemoteParam.color);
                array.add(ERemoteParam.monochrome_grayscale);
                return array;
            } else if (Key == ERemoteParam.print_x_bleed) {
                array.add(ERemoteParam.standard);
                array.add(ERemoteParam.midium);
                array.add(ERemoteParam.minimum);
                return array;
            } else {
                if (Key == ERemoteParam.x_color_restoration) {
                    array.add(ERemoteParam.on);
                    array.add(ERemoteParam.off);
                }
                return array;
            }
        }

        /**
         * Gives the default for the same three keys: color, standard and off, each of which is
         * also in the list local_options returns for that key. Any other key gives x_null rather
         * than null.
         */
        public ERemoteParam local_default(ERemoteParam Key) {
            if (Key == ERemoteParam.color_effects_type) {
                return ERemoteParam.color;
            }
            if (Key == ERemoteParam.print_x_bleed) {
                return ERemoteParam.standard;
            }
            return Key == ERemoteParam.x_color_restoration ? ERemoteParam.off : ERemoteParam.x_null;
        }
    }

    /**
     * Input for get_options: the current value of each setting, plus the lists and flag that
     * getOptions passes to the device unchanged.
     */
    public interface IRemoteCopyPhotoOptionsParameter extends IRemoteOperationParameter {
        boolean default_as_fixed();

        ArrayList<ERemoteParam> fixed_parameters();

        ERemoteParam layout();

        ArrayList<ERemoteParam> preferred_parameters();

        ERemoteParam print_media_size();

        ERemoteParam print_media_source();

        ERemoteParam print_media_type();

        ERemoteParam print_quality();

        ArrayList<ERemoteParam> priority_order();

        ERemoteParam x_apf();
    }

    /**
     * Input for a copy job. The list-valued scan area, copies and fit values are strings and are
     * sent as given.
     */
    public interface IRemoteCopyPhotoParameter extends IRemoteOperationParameter {
        ERemoteParam color_effects_type();

        ArrayList<String> copies();

        ERemoteParam layout();

        ERemoteParam print_media_size();

        ERemoteParam print_media_source();

        ERemoteParam print_media_type();

        ERemoteParam print_quality();

        ERemoteParam print_x_auto_pg();

        ERemoteParam print_x_bleed();

        ArrayList<String> scan_area_height();

        ArrayList<String> scan_area_resolution();

        ArrayList<String> scan_area_width();

        ArrayList<String> scan_area_x();

        ArrayList<String> scan_area_y();

        int scan_count();

        ERemoteParam x_apf();

        ERemoteParam x_color_restoration();

        ArrayList<String> x_fit_gamma();

        ArrayList<String> x_fit_matrix();
    }

    /**
     * Queries the device for options, given the caller's current settings and constraint lists.
     * execute() returns the reply's JSONObject directly, so this call waits for the request to
     * finish before it returns.
     */
    public ERemoteCopyPhotoOptionResult getOptions(IRemoteCopyPhotoOptionsParameter options) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopyPhoto(this.hostIP, RequestParam.get_options, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, options.client_id());
        requestBuilder.add(ERemoteParam.layout, options.layout());
        requestBuilder.add(ERemoteParam.print_media_type, options.print_media_type());
        requestBuilder.add(ERemoteParam.print_media_size, options.print_media_size());
        requestBuilder.add(ERemoteParam.print_quality, options.print_quality());
        requestBuilder.add(ERemoteParam.print_media_source, options.print_media_source());
        requestBuilder.add(ERemoteParam.x_apf, options.x_apf());
        requestBuilder.add(ERemoteParam.fixed_parameters, options.fixed_parameters());
        requestBuilder.add(ERemoteParam.preferred_parameters, options.preferred_parameters());
        requestBuilder.add(ERemoteParam.priority_order, options.priority_order());
        requestBuilder.add(ERemoteParam.default_as_fixed, options.default_as_fixed());
        // The builder is kept on the result so that the request which produced the reply stays
        // reachable from it.
        ERemoteCopyPhotoOptionResult result = new ERemoteCopyPhotoOptionResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    /**
     * Asks for every selectable value without constraint. It sends x_null for each setting and the
     * client id, empty fixed and preferred lists, and default_as_fixed false. The priority order
     * is these six settings.
     */
    public ERemoteCopyPhotoOptionResult getSelectableOptions() {
        // Priority order is layout, size, type, x_apf, quality, source, which differs from the
        // order the settings are added below.
        ArrayList<ERemoteParam> arrayList = new ArrayList<>();
        arrayList.add(ERemoteParam.layout);
        arrayList.add(ERemoteParam.print_media_size);
        arrayList.add(ERemoteParam.print_media_type);
        arrayList.add(ERemoteParam.x_apf);
        arrayList.add(ERemoteParam.print_quality);
        arrayList.add(ERemoteParam.print_media_source);
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopyPhoto(this.hostIP, RequestParam.get_options, getRequestConnectionTimeout());
        // client_id takes a String here, so the string form of x_null is sent instead of the enum
        // value.
        requestBuilder.add(ERemoteParam.client_id, ERemoteParam.x_null.string);
        requestBuilder.add(ERemoteParam.layout, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.print_media_type, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.print_media_size, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.print_quality, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.print_media_source, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.x_apf, ERemoteParam.x_null);
        requestBuilder.add(ERemoteParam.fixed_parameters, new ArrayList<ERemoteParam>());
        requestBuilder.add(ERemoteParam.preferred_parameters, new ArrayList<ERemoteParam>());
        requestBuilder.add(ERemoteParam.priority_order, arrayList);
        requestBuilder.add(ERemoteParam.default_as_fixed, false);
        ERemoteCopyPhotoOptionResult result = new ERemoteCopyPhotoOptionResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    /**
     * Starts a copy job with the full print settings, the scan count as an int, and the scan-area
     * geometry and resolution lists.
     */
    public ERemoteCopyResult copy(IRemoteCopyPhotoParameter copy) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopyPhoto(this.hostIP, RequestParam.copy, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, copy.client_id());
        requestBuilder.add(ERemoteParam.layout, copy.layout());
        requestBuilder.add(ERemoteParam.print_media_type, copy.print_media_type());
        requestBuilder.add(ERemoteParam.print_media_size, copy.print_media_size());
        requestBuilder.add(ERemoteParam.print_quality, copy.print_quality());
        requestBuilder.add(ERemoteParam.print_media_source, copy.print_media_source());
        requestBuilder.add(ERemoteParam.x_apf, copy.x_apf());
        requestBuilder.add(ERemoteParam.x_color_restoration, copy.x_color_restoration());
        requestBuilder.add(ERemoteParam.color_effects_type, copy.color_effects_type());
        requestBuilder.add(ERemoteParam.scan_count, copy.scan_count());
        // The String lists are cast to raw List before they are added, unlike the ERemoteParam
        // lists in getOptions, which are passed uncast.
        requestBuilder.add(ERemoteParam.copies, (List) copy.copies());
        requestBuilder.add(ERemoteParam.scan_area_x, (List) copy.scan_area_x());
        requestBuilder.add(ERemoteParam.scan_area_y, (List) copy.scan_area_y());
        requestBuilder.add(ERemoteParam.scan_area_width, (List) copy.scan_area_width());
        requestBuilder.add(ERemoteParam.scan_area_height, (List) copy.scan_area_height());
        requestBuilder.add(ERemoteParam.scan_area_resolution, (List) copy.scan_area_resolution());
        requestBuilder.add(ERemoteParam.print_x_bleed, copy.print_x_bleed());
        requestBuilder.add(ERemoteParam.print_x_auto_pg, copy.print_x_auto_pg());
        requestBuilder.add(ERemoteParam.x_fit_gamma, (List) copy.x_fit_gamma());
        requestBuilder.add(ERemoteParam.x_fit_matrix, (List) copy.x_fit_matrix());
        ERemoteCopyResult result = new ERemoteCopyResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    /**
     * Polls the copy job named by job_token for the listed keys, through the same photo-copy
     * endpoint as copy.
     */
    public ERemoteCopyStatusResult getStatus(IRemoteCopyStatusParameter param) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopyPhoto(this.hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, param.client_id());
        requestBuilder.add(ERemoteParam.keys, param.keys());
        requestBuilder.add(ERemoteParam.job_token, param.job_token());
        ERemoteCopyStatusResult result = new ERemoteCopyStatusResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }

    /**
     * Cancels a job with only the client id and job token; the reply is wrapped as a reason
     * result.
     */
    public ERemoteReasonResult cancel(IRemoteCancelParameter param) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopyPhoto(this.hostIP, RequestParam.cancel, getRequestConnectionTimeout());
        requestBuilder.add(ERemoteParam.client_id, param.client_id());
        requestBuilder.add(ERemoteParam.job_token, param.job_token());
        ERemoteReasonResult result = new ERemoteReasonResult(requestBuilder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(requestBuilder);
        return result;
    }
}
