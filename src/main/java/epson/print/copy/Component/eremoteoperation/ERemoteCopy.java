/*
 * Sends the copy commands (start a copy, query options, query status, cancel, document changed) to
 * the device at hostIP and wraps each JSON reply in a typed result. Every operation takes the same
 * path: ERemoteRequestBuilder.requestCopy is created for one RequestParam, named parameters taken
 * from a caller-supplied parameter interface are added, the request is executed, and the returned
 * JSONObject is handed to a result class. The options, status, cancel and document-changed results
 * also keep the builder that produced them. The options result adds locally built option lists,
 * defaults and scale presets that the device reply does not supply.
 */
package epson.print.copy.Component.eremoteoperation;

import static epson.print.copy.Component.eremoteoperation.ERemoteOperation.ERemoteParam.*;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every request below targets the inherited hostIP and uses getRequestConnectionTimeout(), so both
 * must be set on the operation before any call.
 */
public class ERemoteCopy extends ERemoteOperation {

    /* remote_copy API ----------------------------------------------------------------------*/
    public ERemoteCopyResult copy(final IRemoteCopyParameter r) {
        // Builds and runs the copy request, then returns the reply wrapped so the job token can be
        // read from it.
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.copy, getRequestConnectionTimeout());
        // Each add pairs a parameter constant with the value read from r; bare names such as
        // layout, client_id and orientation resolve through the static import of ERemoteParam.
        requestBuilder.
                add(client_id, r.client_id()).
                add(layout, r.layout()).
                add(ERemoteParam.scan_sides, r.scan_sides()).
                add(ERemoteParam.print_sides, r.print_sides()).
                add(ERemoteParam.scan_media_size, r.scan_media_size()).
                add(ERemoteParam.scan_content_type, r.scan_content_type()).
                add(ERemoteParam.print_media_type, r.print_media_type()).
                add(ERemoteParam.print_media_size, r.print_media_size()).
                add(ERemoteParam.print_media_source, r.print_media_source()).
                add(ERemoteParam.print_quality, r.print_quality()).
                add(ERemoteParam.print_sheet_collate, r.print_sheet_collate()).
                add(ERemoteParam.copies, r.copies()).
                add(ERemoteParam.color_effects_type, r.color_effects_type()).
                add(ERemoteParam.copy_magnification, r.copy_magnification(),
                        new ERemoteRequestBuilder.VariantValueConverter() {
                            @Override
                            public ERemoteParam convertValue(int value) {
                                // Only a magnification of 0 is turned into the auto constant; for
                                // any other value the converter returns null, leaving the integer
                                // to the builder.
                                if (value == 0)
                                    return auto;
                                return null;
                            }
                        }).
                add(ERemoteParam.x_density, r.x_density()).
                add(ERemoteParam.print_x_bleed, r.print_x_bleed()).
                add(orientation, r.orientation()).
                add(print_x_dry_time, r.print_x_dry_time()).
                add(print_x_auto_pg, r.print_x_auto_pg());
        return new ERemoteCopyResult(
                requestBuilder.getRemoteRequest().execute());
    }
    /**
     * Values the copy call reads; copies, copy_magnification and x_density are plain ints, the
     * rest are parameter constants, and client_id comes from IRemoteOperationParameter.
     */
    public interface IRemoteCopyParameter extends IRemoteOperationParameter {
        ERemoteParam        layout();
        ERemoteParam        scan_sides();
        ERemoteParam        print_sides();
        ERemoteParam        scan_media_size();
        ERemoteParam        scan_content_type();
        ERemoteParam        print_media_type();
        ERemoteParam        print_media_size();
        ERemoteParam        print_media_source();
        ERemoteParam        print_quality();
        ERemoteParam        print_sheet_collate();
        int                 copies();
        ERemoteParam        color_effects_type();
        int                 copy_magnification();
        int                 x_density();
        ERemoteParam        print_x_bleed();
        ERemoteParam        orientation();
        ERemoteParam        print_x_dry_time();
        ERemoteParam        print_x_auto_pg();
    }
    /**
     * A non-static inner class, so each instance belongs to an enclosing ERemoteCopy; code outside
     * this class must create it through an ERemoteCopy instance.
     */
    public class ERemoteCopyResult extends ERemoteReasonResult {
        public ERemoteCopyResult(JSONObject result) {
            super(result);
        }
        /**
         * Reads the job_token string from the reply; the status, cancel and document-changed
         * parameters each carry a job_token.
         */
        public String job_token() {
            return getStringValueOf(ERemoteParam.job_token);
        }
    }

    public ERemoteCopyOptionsResult getOptions(IRemoteCopyOptionsParameter r) {
        // Sends the current settings together with the fixed, preferred, priority and
        // default_as_fixed controls taken from r, and wraps the reply as an options result.
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.get_options, getRequestConnectionTimeout());
        requestBuilder.
                add(client_id, r.client_id()).
                add(layout, r.layout()).
                add(ERemoteParam.scan_sides, r.scan_sides()).
                add(ERemoteParam.print_sides, r.print_sides()).
                add(ERemoteParam.scan_media_size, r.scan_media_size()).
                add(ERemoteParam.scan_content_type, r.scan_content_type()).
                add(ERemoteParam.print_media_type, r.print_media_type()).
                add(ERemoteParam.print_media_size, r.print_media_size()).
                add(ERemoteParam.print_media_source, r.print_media_source()).
                add(ERemoteParam.print_quality, r.print_quality()).
                add(ERemoteParam.print_sheet_collate, r.print_sheet_collate()).
                add(fixed_parameters, r.fixed_parameters()).
                add(preferred_parameters, r.preferred_parameters()).
                add(priority_order, r.priority_order()).
                add(default_as_fixed, r.default_as_fixed());
        ERemoteCopyOptionsResult
                copyOptionsResult = new ERemoteCopyOptionsResult(
                requestBuilder.getRemoteRequest().execute());
        // Keeps the builder on the result so the parameters that were sent stay reachable from it.
        copyOptionsResult.setRemoteRequestBuilder(requestBuilder);
        return copyOptionsResult;
    }

    public ERemoteCopyOptionsResult
    getSelectableOptions() {
        // The list order is the priority order sent to the device, starting with
        // print_sheet_collate and ending with print_media_source; this local name hides the
        // statically imported priority_order constant for the rest of the method.
        ArrayList<ERemoteParam>
        priority_order = new ArrayList<>();
        priority_order.add(print_sheet_collate);
        priority_order.add(scan_sides);
        priority_order.add(layout);
        priority_order.add(ERemoteParam.print_sides);
        priority_order.add(scan_media_size);
        priority_order.add(print_media_size);
        priority_order.add(print_media_type);
        priority_order.add(scan_content_type);
        priority_order.add(print_quality);
        priority_order.add(print_media_source);

        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.get_options, getRequestConnectionTimeout());
        // Every setting is sent as x_null (client_id as x_null's string form), with empty fixed
        // and preferred lists and default_as_fixed false, so the request carries no chosen values
        // and only the priority order above.
        requestBuilder.
                add(client_id, x_null.string).
                add(layout, x_null).
                add(ERemoteParam.scan_sides, x_null).
                add(ERemoteParam.print_sides, x_null).
                add(ERemoteParam.scan_media_size, x_null).
                add(ERemoteParam.scan_content_type, x_null).
                add(ERemoteParam.print_media_type, x_null).
                add(ERemoteParam.print_media_size, x_null).
                add(ERemoteParam.print_media_source, x_null).
                add(ERemoteParam.print_quality, x_null).
                add(ERemoteParam.print_sheet_collate, x_null).
                add(fixed_parameters, new ArrayList<ERemoteParam>()).
                add(preferred_parameters, new ArrayList<ERemoteParam>()).
                add(ERemoteParam.priority_order, priority_order).
                add(ERemoteParam.default_as_fixed, false);
        ERemoteCopyOptionsResult
                copyOptionsResult = new ERemoteCopyOptionsResult(
                requestBuilder.getRemoteRequest().execute());
        copyOptionsResult.setRemoteRequestBuilder(requestBuilder);
        return copyOptionsResult;
    }
    public interface IRemoteCopyOptionsParameter extends IRemoteOperationParameter {
        ERemoteParam        layout();
        ERemoteParam        scan_sides();
        ERemoteParam        print_sides();
        ERemoteParam        scan_media_size();
        ERemoteParam        scan_content_type();
        ERemoteParam        print_media_type();
        ERemoteParam        print_media_size();
        ERemoteParam        print_media_source();
        ERemoteParam        print_quality();
        ERemoteParam        print_sheet_collate();
        ArrayList<ERemoteParam>
                            fixed_parameters();
        ArrayList<ERemoteParam>
                            preferred_parameters();
        ArrayList<ERemoteParam>
                            priority_order();
        boolean             default_as_fixed();
    }
    public class ERemoteCopyOptionsResult
            extends ERemoteReasonResult {

        public ERemoteCopyOptionsResult(JSONObject result) {
            super(result);
        }
        /**
         * Delegates to the inherited reader for the option list the device reported for this
         * parameter.
         */
        public ArrayList<ERemoteParam> parameter_options(ERemoteParam parameter) {
            return getOptionsValueOf(parameter);
        }
        /**
         * Delegates to the inherited reader for the default the device reported for this
         * parameter.
         */
        public ERemoteParam parameter_default(ERemoteParam parameter) {
            return getDefaultValueOf(parameter);
        }
        /**
         * Builds option lists that do not come from the reply: color_effects_type gives color and
         * monochrome_grayscale, print_x_bleed gives standard, midium and minimum, and any other
         * parameter gives an empty list, never null.
         */
        public ArrayList<ERemoteParam> local_options(ERemoteParam parameter) {
            ArrayList<ERemoteParam>    options = new ArrayList<>();
            if(parameter == color_effects_type) {
                options.add(color);
                options.add(monochrome_grayscale);
            } else if(parameter == print_x_bleed) {
                ERemoteParam print_media_size = (ERemoteParam) request.remoteParam.get(ERemoteParam.print_media_size);
                options.add(standard);
                options.add(midium);
                options.add(minimum);
            }
            return options;
        }
        /**
         * Local defaults matching local_options, plus x_scale_autofit for x_scale; any other
         * parameter returns x_null rather than null.
         */
        public ERemoteParam local_default(ERemoteParam parameter) {
            if(parameter == color_effects_type) {
                return (color);
            } else if(parameter == print_x_bleed) {
                return (standard);
            } else if(parameter == x_scale) {
                return (x_scale_autofit);
            }
            return x_null;
        }
        //scale options
        public class ScaleOptions {
            /**
             * Media sizes the presets are checked against; a null list makes contains throw
             * NullPointerException once scale_options runs.
             */
            ArrayList<ERemoteParam> mediaSizeList;
            /**
             * Filled only by scale_options and handed back to the caller, so it holds the result
             * of the latest call.
             */
            ArrayList<ERemoteParam> scalePresets;
            public ScaleOptions(ArrayList<ERemoteParam> mediaSizeList) {
                this.mediaSizeList = mediaSizeList;
            }
            public ArrayList<ERemoteParam>
            scale_options() {
                // Starts a new list on every call so repeated calls never stack presets, and the
                // three general presets come first whatever the media list holds.
                scalePresets = new ArrayList<ERemoteParam>();
                scalePresets.add(x_scale_autofit);
                scalePresets.add(x_scale_fullsize);
                scalePresets.add(x_scale_custom);
                // Each conversion preset is added only when both its source and destination sizes
                // are in the media list, in the order written; for example a list of just
                // iso_a4_210x297mm and jis_b5_182x257mm adds x_scale_a4_to_b5 and then
                // x_scale_b5_to_a4, giving five presets.
                checkPaperSize(na_letter_8_5x11in    , na_index_4x6_4x6in   , x_scale_letter_to_kg);
                checkPaperSize(na_index_4x6_4x6in    , na_letter_8_5x11in   , x_scale_kg_to_letter);
                checkPaperSize(na_letter_8_5x11in    , na_5x7_5x7in         , x_scale_letter_to_2l);
                checkPaperSize(na_5x7_5x7in          , na_letter_8_5x11in   , x_scale_2l_to_letter);
                checkPaperSize(na_index_4x6_4x6in    , iso_a4_210x297mm     , x_scale_kg_to_a4);
                checkPaperSize(iso_a4_210x297mm      , na_index_4x6_4x6in   , x_scale_a4_to_kg);
                checkPaperSize(na_5x7_5x7in          , iso_a4_210x297mm     , x_scale_2l_to_a4);
                checkPaperSize(iso_a4_210x297mm      , na_5x7_5x7in         , x_scale_a4_to_2l);
                checkPaperSize(na_index_4x6_4x6in    , na_govt_letter_8x10in, x_scale_kg_to_8x10);
                checkPaperSize(na_govt_letter_8x10in , na_5x7_5x7in         , x_scale_8x10_to_2l);
                checkPaperSize(iso_a4_210x297mm      , jpn_hagaki_100x148mm , x_scale_a4_to_postcard);
                checkPaperSize(na_5x7_5x7in          , jpn_hagaki_100x148mm , x_scale_2l_to_postcard);
                checkPaperSize(oe_photo_l_3_5x5in    , jpn_hagaki_100x148mm , x_scale_l_to_postcard);
                checkPaperSize(oe_photo_l_3_5x5in    , na_5x7_5x7in         , x_scale_l_to_2l);
                checkPaperSize(jpn_hagaki_100x148mm  , iso_a4_210x297mm     , x_scale_postcard_to_a4);
                checkPaperSize(oe_photo_l_3_5x5in    , iso_a4_210x297mm     , x_scale_l_to_a4);
                checkPaperSize(iso_a4_210x297mm      , jis_b5_182x257mm     , x_scale_a4_to_b5);
                checkPaperSize(jis_b5_182x257mm      , iso_a4_210x297mm     , x_scale_b5_to_a4);
                checkPaperSize(na_5x7_5x7in          , na_index_4x6_4x6in   , x_scale_2l_to_kg);
                checkPaperSize(na_index_4x6_4x6in    , na_5x7_5x7in         , x_scale_kg_to_2l);
                checkPaperSize(iso_a5_148x210mm      , iso_a4_210x297mm     , x_scale_a5_to_a4);
                checkPaperSize(iso_a4_210x297mm      , iso_a5_148x210mm     , x_scale_a4_to_a5);
                checkPaperSize(iso_a4_210x297mm      , iso_a3_297x420mm     , x_scale_a4_to_a3);
                checkPaperSize(na_letter_8_5x11in    , na_ledger_11x17in    , x_scale_letter_to_11x17);
                return scalePresets;
            }
            private void checkPaperSize(ERemoteParam src, ERemoteParam dst, ERemoteParam preset) {
                // Requires scalePresets to be already created, which holds because scale_options
                // assigns it before the first check.
                if (this.mediaSizeList.contains(src) && this.mediaSizeList.contains(dst))
                    this.scalePresets.add(preset);
            }
        }
    }

    public ERemoteCopyStatusResult getStatus(IRemoteCopyStatusParameter r) {
        // Asks for the status keys named in r for the given job token and keeps the builder on the
        // result like the options calls.
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.get_status, getRequestConnectionTimeout());
        requestBuilder.
                add(client_id, r.client_id()).
                add(keys, r.keys()).
                add(job_token, r.job_token());
        ERemoteCopyStatusResult copyStatusResult = new ERemoteCopyStatusResult(
                requestBuilder.getRemoteRequest().execute());
        copyStatusResult.setRemoteRequestBuilder(requestBuilder);
        return copyStatusResult;
    }
    /**
     * Adds only job_token; the keys and client_id come from IRemoteStatusParameter.
     */
    public interface IRemoteCopyStatusParameter extends IRemoteStatusParameter {
        String              job_token();
    }
    /**
     * Each getter reads one named key from the status reply through the inherited typed readers,
     * so its return type follows the reader used.
     */
    public class ERemoteCopyStatusResult extends ERemoteReasonResult {
        public ERemoteCopyStatusResult(JSONObject result) {
            super(result);
        }
        /**
         * Single-value fields such as the tray, printer, scanner and job states come back as
         * parameter constants.
         */
        public ERemoteParam     print_x_disc_tray_state() {
            return getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }
        public ERemoteParam     printer_state() {
            return getParamValueOf(ERemoteParam.printer_state);
        }
        /**
         * Reason fields are lists, since a device can report several reasons at once.
         */
        public ArrayList<ERemoteParam>
        printer_state_reasons() {
            return getParamsValueOf(ERemoteParam.printer_state_reasons);
        }
        public boolean      document_on_adf() {
            return getBooleanValueOf(ERemoteParam.document_on_adf);
        }
        public ERemoteParam     scanner_state() {
            return getParamValueOf(ERemoteParam.scanner_state);
        }
        public ArrayList<ERemoteParam>
        scanner_state_reasons() {
            return getParamsValueOf(ERemoteParam.scanner_state_reasons);
        }
        public ERemoteParam     job_state() {
            return getParamValueOf(ERemoteParam.job_state);
        }
        public ERemoteParam     job_result() {
            return getParamValueOf(ERemoteParam.job_result);
        }
        /**
         * Tokens come back as raw strings, not parameter constants.
         */
        public ArrayList<String>
        job_tokens() {
            return getStringsValueOf(ERemoteParam.job_tokens);
        }
        /**
         * Page counters are read as ints, so progress can be shown as current out of total pages.
         */
        public int job_print_total_pages() {
            return getIntValueOf(ERemoteParam.job_print_total_pages);
        }
        public int job_print_current_pages() {
            return getIntValueOf(ERemoteParam.job_print_current_pages);
        }
    }

    /**
     * Sends only the client id and the job token to cancel that job, and returns the plain reason
     * result with its builder.
     */
    public ERemoteReasonResult cancel(IRemoteCancelParameter r) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.cancel, getRequestConnectionTimeout());
        requestBuilder.
                add(client_id, r.client_id()).
                add(job_token, r.job_token());
        ERemoteReasonResult reasonResult = new ERemoteReasonResult(
                requestBuilder.getRemoteRequest().execute());
        reasonResult.setRemoteRequestBuilder(requestBuilder);
        return reasonResult;
    }
    public interface IRemoteCancelParameter extends IRemoteOperationParameter {
        String              job_token();
    }
    /**
     * Tells the device, for the job token, whether a next document follows through the
     * next_document flag, and returns the plain reason result with its builder.
     */
    public ERemoteReasonResult documentChanged(IRemoteCopyDocumentChangedParameter r) {
        ERemoteRequestBuilder requestBuilder = ERemoteRequestBuilder.requestCopy(
                hostIP, RequestParam.document_changed, getRequestConnectionTimeout());
        requestBuilder.
                add(client_id, r.client_id()).
                add(job_token, r.job_token()).
                add(next_document, r.next_document());
        ERemoteReasonResult reasonResult = new ERemoteReasonResult(
                requestBuilder.getRemoteRequest().execute());
        reasonResult.setRemoteRequestBuilder(requestBuilder);
        return reasonResult;
    }
    public interface IRemoteCopyDocumentChangedParameter extends IRemoteOperationParameter {
        String              job_token();
        /**
         * Sent as a boolean flag alongside the job token.
         */
        boolean             next_document();
    }
}
