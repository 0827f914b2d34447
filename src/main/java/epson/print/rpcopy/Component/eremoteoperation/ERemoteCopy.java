/*
 * Sends remote copy commands to the device at the inherited hostIP and wraps each JSON reply in a
 * typed result. Every operation follows the same path: create a fresh ERemoteRequestBuilder for
 * one RequestParam action with the connection timeout, add keys from a parameter interface and any
 * extra arguments, build and execute the request, then construct a result from the returned
 * JSONObject. The actions are copy, get_options, get_status, cancel and document_changed. Option,
 * status, cancel and document-changed results also keep their builder. The status, cancel and
 * document-changed requests each carry a job_token, which the copy result exposes.
 */
package epson.print.rpcopy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds no state of its own beyond what ERemoteOperation supplies; each call builds an independent
 * request, so calls do not affect one another through this class.
 */
public class ERemoteCopy extends ERemoteOperation {

    /**
     * Supplies the settings for a copy job, but copy reads only client_id, the media type, size
     * and source, print quality, copies, color_effects_type and x_density from it.
     */
    public interface IRemoteCopyParameter extends IRemoteOperationParameter {
        ERemoteParam print_media_type();
        ERemoteParam print_media_size();
        ERemoteParam print_media_source();
        int copies();
        int copy_magnification();
        ERemoteParam layout();
        ERemoteParam orientation();
        ERemoteParam color_effects_type();
        ERemoteParam print_quality();
        ERemoteParam print_sides();
        ERemoteParam print_sheet_collate();
        ERemoteParam scan_media_size();
        ERemoteParam scan_content_type();
        ERemoteParam scan_sides();
        ERemoteParam print_x_auto_pg();
        ERemoteParam print_x_bleed();
        ERemoteParam print_x_dry_time();
        int x_density();
    }

    /**
     * Starts a copy job. layout comes from the separate argument rather than the parameter object,
     * and the background and cut-line settings are passed in directly. x_cut_line must be
     * non-null, because equals is called on it.
     */
    public ERemoteCopyResult copy(IRemoteCopyParameter parameter, ERemoteParam layout, ERemoteParam x_remove_background, ERemoteParam x_cut_line, ERemoteParam x_cut_line_style, ERemoteParam x_cut_line_weight){
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.copy, this.getRequestConnectionTimeout());

        builder.add(ERemoteParam.client_id, parameter.client_id());
        builder.add(ERemoteParam.layout, layout);
        builder.add(ERemoteParam.print_media_type, parameter.print_media_type());
        builder.add(ERemoteParam.print_media_size, parameter.print_media_size());
        builder.add(ERemoteParam.print_media_source, parameter.print_media_source());
        builder.add(ERemoteParam.print_quality, parameter.print_quality());

        builder.add(ERemoteParam.x_remove_background, x_remove_background);
        // The cut-line keys are sent only when x_cut_line is not dash. For example, with
        // x_cut_line == dash, the request carries no x_cut_line, x_cut_line_style or
        // x_cut_line_weight key at all, whatever style and weight were passed.
        if(!x_cut_line.equals(ERemoteParam.dash)){
            builder.add(ERemoteParam.x_cut_line, x_cut_line);
            builder.add(ERemoteParam.x_cut_line_style, x_cut_line_style);
            builder.add(ERemoteParam.x_cut_line_weight, x_cut_line_weight);
        }

        // copies and x_density are plain ints, added as numbers rather than as ERemoteParam
        // values.
        builder.add(ERemoteParam.copies, parameter.copies());
        builder.add(ERemoteParam.color_effects_type, parameter.color_effects_type());
        builder.add(ERemoteParam.x_density, parameter.x_density());

        ERemoteRequest request = builder.getRemoteRequest();
        ERemoteCopyResult result = new ERemoteCopyResult(request.execute());

        return result;
    }

    /**
     * An inner, non-static class, so each instance belongs to an ERemoteCopy instance; it adds
     * only a job_token accessor to the reason-based result.
     */
    public class ERemoteCopyResult extends ERemoteReasonResult {
        public ERemoteCopyResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Reads job_token from the reply as a string; this is the token that the status, cancel
         * and document-changed parameter interfaces carry.
         */
        public String job_token() {
            return this.getStringValueOf(ERemoteParam.job_token);
        }
    }

    /**
     * Describes the current selections plus the constraint lists the options query sends: which
     * parameters are fixed or preferred, their priority order, and whether defaults count as
     * fixed.
     */
    public interface IRemoteCopyOptionsParameter extends IRemoteOperationParameter{
        ERemoteParam print_media_type();
        ERemoteParam print_media_size();
        ERemoteParam print_media_source();
        ERemoteParam print_quality();
        ERemoteParam print_sides();
        ERemoteParam print_sheet_collate();
        ERemoteParam layout();
        ERemoteParam scan_media_size();
        ERemoteParam scan_content_type();
        ERemoteParam scan_sides();
        ArrayList<ERemoteParam> fixed_parameters();
        ArrayList<ERemoteParam> preferred_parameters();
        ArrayList<ERemoteParam> priority_order();
        boolean default_as_fixed();
    }

    /**
     * Asks the device which values are allowed given the current selections and constraints.
     * Unlike copy, this always sends all three cut-line keys, even when x_cut_line is dash, and
     * color_effects_type comes from an argument rather than the parameter object.
     */
    public ERemoteCopyOptionsResult getOptions(IRemoteCopyOptionsParameter parameter,
                                               ERemoteParam x_remove_background,
                                               ERemoteParam color_effects_type,
                                               ERemoteParam x_cut_line,
                                               ERemoteParam x_cut_line_style,
                                               ERemoteParam x_cut_line_weight){
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.get_options, this.getRequestConnectionTimeout());
        builder.add(ERemoteParam.client_id, parameter.client_id());
        builder.add(ERemoteParam.layout, parameter.layout());
        builder.add(ERemoteParam.print_media_type, parameter.print_media_type());
        builder.add(ERemoteParam.print_media_size, parameter.print_media_size());
        builder.add(ERemoteParam.print_media_source, parameter.print_media_source());
        builder.add(ERemoteParam.print_quality, parameter.print_quality());

        builder.add(ERemoteParam.x_remove_background,x_remove_background);
        builder.add(ERemoteParam.color_effects_type, color_effects_type);
        builder.add(ERemoteParam.x_cut_line, x_cut_line);
        builder.add(ERemoteParam.x_cut_line_style, x_cut_line_style);
        builder.add(ERemoteParam.x_cut_line_weight, x_cut_line_weight);

        builder.add(ERemoteParam.fixed_parameters, parameter.fixed_parameters());
        builder.add(ERemoteParam.preferred_parameters, parameter.preferred_parameters());
        builder.add(ERemoteParam.priority_order, parameter.priority_order());
        builder.add(ERemoteParam.default_as_fixed, parameter.default_as_fixed());

        ERemoteRequest request = builder.getRemoteRequest();
        ERemoteCopyOptionsResult result = new ERemoteCopyOptionsResult(request.execute());
        // Passes the builder to the result; local_options later reads the sent print_media_size
        // through the result's request field.
        result.setRemoteRequestBuilder(builder);

        return result;
    }

    /**
     * Queries the options with no choices committed. Every selectable key is sent as x_null, the
     * three lists are empty and default_as_fixed is false, so the reply reflects what the device
     * offers without prior selections.
     */
    public ERemoteCopyOptionsResult getSelectableOptions(){
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.get_options, this.getRequestConnectionTimeout());


        ArrayList<ERemoteParam> noSelectedPrams = new ArrayList<ERemoteParam>();

        // client_id takes the string form of x_null, since the other operations add client_id as
        // the value returned by client_id() rather than as an ERemoteParam.
        builder.add(ERemoteParam.client_id, ERemoteParam.x_null.string);
        builder.add(ERemoteParam.color_effects_type, ERemoteParam.x_null);
        builder.add(ERemoteParam.layout, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_media_size, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_media_type, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_media_source, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_quality, ERemoteParam.x_null);

        builder.add(ERemoteParam.x_remove_background,ERemoteParam.x_null);
        builder.add(ERemoteParam.x_cut_line, ERemoteParam.x_null);
        builder.add(ERemoteParam.x_cut_line_style, ERemoteParam.x_null);
        builder.add(ERemoteParam.x_cut_line_weight, ERemoteParam.x_null);

        // Each list is a new empty ArrayList; noSelectedPrams is likewise empty and serves as
        // priority_order.
        builder.add(ERemoteParam.fixed_parameters, new ArrayList<ERemoteParam>());
        builder.add(ERemoteParam.preferred_parameters, new ArrayList<ERemoteParam>());
        builder.add(ERemoteParam.priority_order, noSelectedPrams);
        builder.add(ERemoteParam.default_as_fixed, false);

        ERemoteRequest request = builder.getRemoteRequest();
        ERemoteCopyOptionsResult result = new ERemoteCopyOptionsResult(request.execute());
        result.setRemoteRequestBuilder(builder);

        return result;
    }

    /**
     * Wraps a get_options reply. The device-reported options and defaults come from the JSON,
     * while the local_* methods return fixed values built on the client.
     */
    public class ERemoteCopyOptionsResult extends ERemoteReasonResult{
        public ERemoteCopyOptionsResult(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Returns the list of values the device allows for key, as parsed from the reply.
         */
        public ArrayList<ERemoteParam> parameter_options(ERemoteParam key){
            return getOptionsValueOf(key);
        }

        /**
         * Returns the device's default value for key from the reply.
         */
        public ERemoteParam parameter_default(ERemoteParam key){
            return this.getDefaultValueOf(key);
        }

        /**
         * Builds a fresh list on each call, without consulting the reply. color_effects_type gives
         * [color, monochrome_grayscale], print_x_bleed gives [standard, midium, minimum], and any
         * other key gives an empty list.
         */
        public ArrayList<ERemoteParam> local_options(ERemoteParam key){
            ArrayList<ERemoteParam> option = new ArrayList<ERemoteParam>();
            if(key == ERemoteParam.color_effects_type){
                option.add(ERemoteParam.color);
                option.add(ERemoteParam.monochrome_grayscale);
            }else if(key == ERemoteParam.print_x_bleed){
                ERemoteParam print_media_size = (ERemoteParam) this.request.remoteParam.get(ERemoteParam.print_media_size);
                option.add(ERemoteParam.standard);
                option.add(ERemoteParam.midium);
                option.add(ERemoteParam.minimum);
            }

            return option;
        }

        /**
         * The client-side default for the same keys, plus x_scale, which defaults to
         * x_scale_autofit. Any other key returns x_null, never null.
         */
        public ERemoteParam local_default(ERemoteParam key){
            if(key == ERemoteParam.color_effects_type){
                return ERemoteParam.color;
            } else if (key == ERemoteParam.print_x_bleed) {
                return ERemoteParam.standard;
            } else if (key == ERemoteParam.x_scale){
                return ERemoteParam.x_scale_autofit;
            }else{
                return ERemoteParam.x_null;
            }
        }

        /**
         * Derives the scale presets the user can pick from the list of media sizes it is given.
         * The list is stored by reference, and a null list fails once scale_options calls
         * checkPaperSize.
         */
        public class ScaleOptions {
            ArrayList<ERemoteParam> mediaSizeList;
            ArrayList<ERemoteParam> scalePresets;
            public ScaleOptions(ArrayList<ERemoteParam> value){
                this.mediaSizeList = value;
            }
            public ArrayList<ERemoteParam> scale_options(){
                // The preset list is recreated on every call, so calling scale_options twice does
                // not duplicate entries; scalePresets must exist before checkPaperSize runs.
                scalePresets = new ArrayList<ERemoteParam>();
                // The autofit, full-size and custom presets are always present and always come
                // first.
                scalePresets.add(ERemoteParam.x_scale_autofit);
                scalePresets.add(ERemoteParam.x_scale_fullsize);
                scalePresets.add(ERemoteParam.x_scale_custom);

                // Each pairing is directional, and its preset is added only when both sizes are in
                // the list; the order of these checks fixes the order of the output. For example,
                // with [iso_a4_210x297mm, jis_b5_182x257mm] only the A4/B5 checks match, giving
                // autofit, fullsize, custom, x_scale_a4_to_b5, x_scale_b5_to_a4.
                checkPaperSize(ERemoteParam.na_letter_8_5x11in, ERemoteParam.na_index_4x6_4x6in, ERemoteParam.x_scale_letter_to_kg);
                checkPaperSize(ERemoteParam.na_index_4x6_4x6in, ERemoteParam.na_letter_8_5x11in, ERemoteParam.x_scale_kg_to_letter);
                checkPaperSize(ERemoteParam.na_letter_8_5x11in, ERemoteParam.na_5x7_5x7in, ERemoteParam.x_scale_letter_to_2l);
                checkPaperSize(ERemoteParam.na_5x7_5x7in, ERemoteParam.na_letter_8_5x11in, ERemoteParam.x_scale_2l_to_letter);
                checkPaperSize(ERemoteParam.na_index_4x6_4x6in, ERemoteParam.iso_a4_210x297mm, ERemoteParam.x_scale_kg_to_a4);
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.na_index_4x6_4x6in, ERemoteParam.x_scale_a4_to_kg);
                checkPaperSize(ERemoteParam.na_5x7_5x7in, ERemoteParam.iso_a4_210x297mm, ERemoteParam.x_scale_2l_to_a4);
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.na_5x7_5x7in, ERemoteParam.x_scale_a4_to_2l);
                checkPaperSize(ERemoteParam.na_index_4x6_4x6in, ERemoteParam.na_govt_letter_8x10in, ERemoteParam.x_scale_kg_to_8x10);
                checkPaperSize(ERemoteParam.na_govt_letter_8x10in, ERemoteParam.na_5x7_5x7in, ERemoteParam.x_scale_8x10_to_2l);
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.jpn_hagaki_100x148mm, ERemoteParam.x_scale_a4_to_postcard);
                checkPaperSize(ERemoteParam.na_5x7_5x7in, ERemoteParam.jpn_hagaki_100x148mm, ERemoteParam.x_scale_2l_to_postcard);
                checkPaperSize(ERemoteParam.oe_photo_l_3_5x5in, ERemoteParam.jpn_hagaki_100x148mm, ERemoteParam.x_scale_l_to_postcard);
                checkPaperSize(ERemoteParam.oe_photo_l_3_5x5in, ERemoteParam.na_5x7_5x7in, ERemoteParam.x_scale_l_to_2l);
                checkPaperSize(ERemoteParam.jpn_hagaki_100x148mm, ERemoteParam.iso_a4_210x297mm, ERemoteParam.x_scale_postcard_to_a4);
                checkPaperSize(ERemoteParam.oe_photo_l_3_5x5in, ERemoteParam.iso_a4_210x297mm, ERemoteParam.x_scale_l_to_a4);
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.jis_b5_182x257mm, ERemoteParam.x_scale_a4_to_b5);
                checkPaperSize(ERemoteParam.jis_b5_182x257mm, ERemoteParam.iso_a4_210x297mm,ERemoteParam.x_scale_b5_to_a4);
                checkPaperSize(ERemoteParam.na_5x7_5x7in, ERemoteParam.na_index_4x6_4x6in,ERemoteParam.x_scale_2l_to_kg);
                checkPaperSize(ERemoteParam.na_index_4x6_4x6in, ERemoteParam.na_5x7_5x7in, ERemoteParam.x_scale_kg_to_2l);
                checkPaperSize(ERemoteParam.iso_a5_148x210mm, ERemoteParam.iso_a4_210x297mm, ERemoteParam.x_scale_a5_to_a4);
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.iso_a5_148x210mm, ERemoteParam.x_scale_a4_to_a5);
                // A3 and ledger appear only as targets here, so there is a preset to enlarge to
                // them but none to reduce from them.
                checkPaperSize(ERemoteParam.iso_a4_210x297mm, ERemoteParam.iso_a3_297x420mm, ERemoteParam.x_scale_a4_to_a3);
                checkPaperSize(ERemoteParam.na_letter_8_5x11in, ERemoteParam.na_ledger_11x17in, ERemoteParam.x_scale_letter_to_11x17);

                return scalePresets;
            }

            /**
             * Membership uses ArrayList.contains, so matching relies on ERemoteParam equality. A
             * size that occurs twice in the list still adds the preset only once per check.
             */
            private void checkPaperSize(ERemoteParam sourcePaper, ERemoteParam targetPaper, ERemoteParam scalePara){
                if(this.mediaSizeList.contains(sourcePaper) && this.mediaSizeList.contains(targetPaper)){
                    this.scalePresets.add(scalePara);
                }
            }
        }
    }

    /**
     * Adds the job_token of the job whose progress is being queried to the base status parameters,
     * which supply keys.
     */
    public interface IRemoteCopyStatusParameter extends  IRemoteStatusParameter{
        String job_token();
    }

    /**
     * Polls the job and device state; keys names which values the device should report, and
     * job_token selects the job.
     */
    public ERemoteCopyStatusResult getStatus(IRemoteCopyStatusParameter parameter){
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.get_status, this.getRequestConnectionTimeout());

        builder.add(ERemoteParam.client_id, parameter.client_id());
        builder.add(ERemoteParam.keys, parameter.keys());
        builder.add(ERemoteParam.job_token, parameter.job_token());

        ERemoteRequest request = builder.getRemoteRequest();

        ERemoteCopyStatusResult result = new ERemoteCopyStatusResult(request.execute());
        result.setRemoteRequestBuilder(builder);

        return result;
    }

    /**
     * Each accessor reads a single key from the status reply through the base-class getters,
     * converting it to the matching type: a parameter, a list of parameters, a boolean, a list of
     * strings or an int.
     */
    public class ERemoteCopyStatusResult extends ERemoteReasonResult{
        public ERemoteCopyStatusResult(JSONObject jsonObject) {
            super(jsonObject);
        }
        public ERemoteParam print_x_disc_tray_state(){
            return this.getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }
        public ERemoteParam printer_state(){
            return this.getParamValueOf(ERemoteParam.printer_state);
        }
        public ArrayList<ERemoteParam> printer_state_reasons(){
            return this.getParamsValueOf(ERemoteParam.printer_state_reasons);
        }
        /**
         * Reports whether a document is on the automatic document feeder, as a boolean from the
         * reply.
         */
        public boolean document_on_adf() { return this.getBooleanValueOf(ERemoteParam.document_on_adf);}
        public ERemoteParam scanner_state(){
            return this.getParamValueOf(ERemoteParam.scanner_state);
        }
        public ArrayList<ERemoteParam> scanner_state_reasons(){
            return this.getParamsValueOf(ERemoteParam.scanner_state_reasons);
        }
        public ERemoteParam job_state(){
            return this.getParamValueOf(ERemoteParam.job_state);
        }
        public ERemoteParam job_result(){
            return this.getParamValueOf(ERemoteParam.job_result);
        }
        /**
         * Returns every job token listed in the reply, as plain strings.
         */
        public ArrayList<String> job_tokens(){ return this.getStringsValueOf(ERemoteParam.job_tokens);}
        /**
         * The total and current page counts are read as ints, so a caller can compute progress as
         * current over total, for example 2 of 5 pages.
         */
        public int job_print_total_pages(){
            return this.getIntValueOf(ERemoteParam.job_print_total_pages);
        }
        public int job_print_current_pages(){
            return this.getIntValueOf(ERemoteParam.job_print_current_pages);
        }
    }

    /**
     * Identifies the copy job to cancel by the token that the copy result returned.
     */
    public interface IRemoteCancelParameter extends IRemoteOperationParameter {
        String job_token();
    }

    /**
     * Sends a cancel request for one job and returns a plain reason result, since the reply needs
     * no extra accessors.
     */
    public ERemoteReasonResult cancel(IRemoteCancelParameter parameter) {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.cancel, this.getRequestConnectionTimeout());

        builder.add(ERemoteParam.client_id, parameter.client_id());
        builder.add(ERemoteParam.job_token, parameter.job_token());

        ERemoteRequest request = builder.getRemoteRequest();
        ERemoteReasonResult result = new ERemoteReasonResult(request.execute());
        result.setRemoteRequestBuilder(builder);

        return result;
    }

    /**
     * next_document tells the device whether another document follows for the same job.
     */
    public interface IRemoteCopyDocumentChangedParameter extends IRemoteOperationParameter {
        String job_token();
        boolean next_document();
    }

    /**
     * Informs the device that the document for the job named by job_token has changed, sending
     * next_document as a boolean, and returns a plain reason result with the builder attached.
     */
    public ERemoteReasonResult documentChanged(IRemoteCopyDocumentChangedParameter parameter) {
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCopy(this.hostIP, RequestParam.document_changed, this.getRequestConnectionTimeout());

        builder.add(ERemoteParam.client_id, parameter.client_id());
        builder.add(ERemoteParam.job_token, parameter.job_token());
        builder.add(ERemoteParam.next_document, parameter.next_document());

        ERemoteRequest request = builder.getRemoteRequest();
        ERemoteReasonResult result = new ERemoteReasonResult(request.execute());
        result.setRemoteRequestBuilder(builder);

        return result;
    }
}
