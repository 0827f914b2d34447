/*
 * Client for the device's combo remote operations: option lookup, template print, template wait
 * and status queries. Each operation follows the same sequence. It creates an
 * ERemoteRequestBuilder for the combo request kind with the inherited hostIP and connection
 * timeout, adds client_id and the operation's parameters, and executes the request. It then wraps
 * the returned JSON in a result class derived from ERemoteReasonResult and attaches the builder to
 * that result. Callers supply request values through small parameter interfaces, and result
 * accessors read values back from the response by parameter name.
 */
package epson.print.copy.Component.eremoteoperation;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Has no fields of its own; the hostIP and connection timeout it uses come from ERemoteOperation.
 */
public class ERemoteCombo extends ERemoteOperation {
    public ERemoteCombo() {
    }

    /**
     * Copy Apli から要求用パラメータ
     */
    public interface IRemoteComboOptionsParameter extends IRemoteOperationParameter {
        /**
         * layout のコピー条件
         */
        ERemoteParam layout();

        /**
         * print_media_type のコピー条件
         */
        ERemoteParam print_media_type();

        /**
         * print_media_size のコピー条件
         */
        ERemoteParam print_media_size();

        /**
         * frame のコピー条件
         */
        ERemoteParam frame();

        /**
         * 固定のコピー条件の種類
         */
        ArrayList<ERemoteParam> fixed_parameters();

        /**
         * 優先順位
         */
        ArrayList<ERemoteParam> priority_order();

        /**
         * パラメータの既定値が 1 つだけになっているとき
         */
        boolean default_as_fixed();

        ArrayList<ERemoteParam> preferred_parameters();
    }

    /**
     * Returns the options list and the default value the device sent for a named condition, using
     * the inherited lookup helpers.
     */
    public class ERemoteComboOptionsResult extends ERemoteReasonResult {
        public ERemoteComboOptionsResult(JSONObject response) {
            super(response);
        }

        public ArrayList<ERemoteParam> parameter_options(ERemoteParam paramName) {
            return getOptionsValueOf(paramName);
        }

        public ERemoteParam parameter_default(ERemoteParam paramName) {
            return getDefaultValueOf(paramName);
        }
    }

    /**
     * 指定された条件のオプションの一覧と既定値を取得
     * @param parameter リクエストパラメータ
     * @return リクエスト完了時の結果情報
     */
    public ERemoteComboOptionsResult getOptions(IRemoteComboOptionsParameter parameter) {
        // A new builder is made on each call with the current hostIP and timeout, so both must be
        // set beforehand.
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCombo(hostIP, RequestParam.get_options, getRequestConnectionTimeout());

        // client_id
        builder.add(ERemoteParam.client_id, parameter.client_id());

        // 指定パラメータ
        builder.add(ERemoteParam.layout, parameter.layout());
        builder.add(ERemoteParam.print_media_type, parameter.print_media_type());
        builder.add(ERemoteParam.print_media_size, parameter.print_media_size());
        builder.add(ERemoteParam.frame, parameter.frame());

        // パラメータの動的特定設定
        builder.add(ERemoteParam.fixed_parameters, parameter.fixed_parameters());
        builder.add(ERemoteParam.priority_order, parameter.priority_order());
        // Unlike the enum and list values above, this setting is sent as a plain boolean.
        builder.add(ERemoteParam.default_as_fixed, parameter.default_as_fixed());

        // execute sends the request and returns the response JSON that the result is built from.
        // The builder is then attached so the result keeps the request it came from.
        ERemoteComboOptionsResult result = new ERemoteComboOptionsResult(builder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(builder);
        return result;
    }

    /**
     * layout, print_media_size, print_media_type, frame の選択肢を取得
     * @return リクエスト完了時の結果情報
     */
    public ERemoteComboOptionsResult getSelectableOptions() {
        // The priority list sent with this request: layout, then media size, then media type, then
        // frame.
        ArrayList<ERemoteParam> order = new ArrayList<>();
        order.add(ERemoteParam.layout);
        order.add(ERemoteParam.print_media_size);
        order.add(ERemoteParam.print_media_type);
        order.add(ERemoteParam.frame);
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCombo(hostIP, RequestParam.get_options, getRequestConnectionTimeout());
        // Unlike getOptions, every condition is sent as x_null and the client id as x_null's
        // string, with no fixed parameters and default_as_fixed false. As a result, the request
        // depends on no caller input.
        builder.add(ERemoteParam.client_id, ERemoteParam.x_null.string);
        builder.add(ERemoteParam.layout, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_media_type, ERemoteParam.x_null);
        builder.add(ERemoteParam.print_media_size, ERemoteParam.x_null);
        builder.add(ERemoteParam.frame, ERemoteParam.x_null);
        builder.add(ERemoteParam.fixed_parameters, new ArrayList<ERemoteParam>());
        builder.add(ERemoteParam.priority_order, order);
        builder.add(ERemoteParam.default_as_fixed, false);
        ERemoteComboOptionsResult result = new ERemoteComboOptionsResult(builder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(builder);
        return result;
    }

    /**
     * Copy Apli から要求用パラメータ
     */
    public interface IRemoteComboPrintTemplateParameter extends IRemoteOperationParameter {
        /**
         * layout のコピー条件
         */
        ERemoteParam layout();

        /**
         * print_media_type のコピー条件
         */
        ERemoteParam print_media_type();

        /**
         * print_media_size のコピー条件
         */
        ERemoteParam print_media_size();

        /**
         * frame のコピー条件
         */
        ERemoteParam frame();
    }

    /**
     * Adds nothing to ERemoteReasonResult, so the print request's outcome is read only through
     * what that base class offers.
     */
    public class ERemoteComboPrintTemplateResult extends ERemoteReasonResult {
        public ERemoteComboPrintTemplateResult(JSONObject response) {
            super(response);
        }
    }

    /**
     * @param parameter リクエストパラメータ
     * @return リクエスト完了時の結果情報
     */
    public ERemoteComboPrintTemplateResult printTemplate(IRemoteComboPrintTemplateParameter parameter) {
        // Sends the same four copy conditions as getOptions, but without the fixed, priority or
        // default settings.
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCombo(hostIP, RequestParam.print_template, getRequestConnectionTimeout());

        // client_id
        builder.add(ERemoteParam.client_id, parameter.client_id());

        // 指定パラメータ
        builder.add(ERemoteParam.layout, parameter.layout());
        builder.add(ERemoteParam.print_media_type, parameter.print_media_type());
        builder.add(ERemoteParam.print_media_size, parameter.print_media_size());
        builder.add(ERemoteParam.frame, parameter.frame());

        ERemoteComboPrintTemplateResult result = new ERemoteComboPrintTemplateResult(builder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(builder);
        return result;
    }

    /**
     * Copy Apli から要求用パラメータ
     */
    public interface IRemoteComboWaitTemplateParameter extends IRemoteOperationParameter {
    }

    public class ERemoteComboWaitTemplateResult extends ERemoteReasonResult {
        public ERemoteComboWaitTemplateResult(JSONObject response) {
            super(response);
        }
    }

    /**
     * @param parameter リクエストパラメータ
     * @return リクエスト完了時の結果情報
     */
    public ERemoteComboWaitTemplateResult waitTemplate(IRemoteComboWaitTemplateParameter parameter) {
        // Sends only client_id, since this parameter interface adds no fields to
        // IRemoteOperationParameter.
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCombo(hostIP, RequestParam.wait_template, getRequestConnectionTimeout());

        // client_id
        builder.add(ERemoteParam.client_id, parameter.client_id());

        ERemoteComboWaitTemplateResult result = new ERemoteComboWaitTemplateResult(builder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(builder);
        return result;
    }

    /**
     * Copy Apli から要求用パラメータ
     */
    public interface IRemoteComboStatusParameter extends IRemoteOperationParameter {
        /**
         * ステータスの種類の選択肢一覧
         */
        ArrayList<ERemoteParam> keys();

        /**
         * Sent as job_token in getStatus, alongside the requested keys.
         */
        ERemoteParam job_token();
    }

    public class ERemoteComboStatusResult extends ERemoteReasonResult {
        public ERemoteComboStatusResult(JSONObject response) {
            super(response);
        }

        /**
         * Each accessor below reads one value from the response by its parameter name. The keys
         * sent in getStatus decide which values the device was asked for.
         */
        public ERemoteParam print_x_disc_tray_state() {
            return getParamValueOf(ERemoteParam.print_x_disc_tray_state);
        }

        /**
         * idle
         * processing
         * stopped
         */
        public ERemoteParam printer_state() {
            return getParamValueOf(ERemoteParam.printer_state);
        }

        public ERemoteParam printer_state_reasons() {
            return getParamValueOf(ERemoteParam.printer_state_reasons);
        }

        /**
         * 原稿があるときに true
         */
        public boolean document_on_adf() {
            return getBooleanValueOf(ERemoteParam.document_on_adf);
        }

        /**
         * idle
         * processing
         * stopped
         */
        public ERemoteParam scanner_state() {
            return getParamValueOf(ERemoteParam.scanner_state);
        }

        public ERemoteParam scanner_state_reasons() {
            return getParamValueOf(ERemoteParam.scanner_state_reasons);
        }

        public ERemoteParam job_state() {
            return getParamValueOf(ERemoteParam.job_state);
        }

        public ERemoteParam job_result() {
            return getParamValueOf(ERemoteParam.job_result);
        }

        /**
         * Read as a list of strings rather than as a single parameter value.
         */
        public ArrayList<String> job_tokens() {
            return getStringsValueOf(ERemoteParam.job_tokens);
        }

        /**
         * Page counts are read as ints through getIntValueOf.
         */
        public int job_print_total_pages() {
            return getIntValueOf(ERemoteParam.job_print_total_pages);
        }

        public int job_print_current_pages() {
            return getIntValueOf(ERemoteParam.job_print_current_pages);
        }

        public int job_image_post_url() {
            return getIntValueOf(ERemoteParam.job_image_post_url);
        }
    }

    /**
     * 指定されたキーワードのステータスを取得
     * @param parameter リクエストパラメータ
     * @return リクエスト完了時の結果情報
     */
    public ERemoteComboStatusResult getStatus(IRemoteComboStatusParameter parameter) {
        // Combines client_id, the list of wanted status keys and a job token into one get_status
        // request.
        ERemoteRequestBuilder builder = ERemoteRequestBuilder.requestCombo(hostIP, RequestParam.get_status, getRequestConnectionTimeout());

        // client_id
        builder.add(ERemoteParam.client_id, parameter.client_id());

        // 指定パラメータ
        builder.add(ERemoteParam.keys, parameter.keys());

        // job_token のパラメータ
        builder.add(ERemoteParam.job_token, parameter.job_token());

        ERemoteComboStatusResult result = new ERemoteComboStatusResult(builder.getRemoteRequest().execute());
        result.setRemoteRequestBuilder(builder);
        return result;
    }
}
