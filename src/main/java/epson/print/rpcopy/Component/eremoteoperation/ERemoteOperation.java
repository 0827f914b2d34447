/*
 * Builds form-encoded HTTP POST commands for a device's remote operation interface, sends them,
 * and reads the JSON replies. A caller picks an ERemoteRequestBuilder factory for the target and
 * the command, and those two choices fix the URL path. Repeated add() calls then append name-value
 * pairs whose names and symbolic values come from ERemoteParam. getRemoteRequest() turns the pairs
 * into an ERemoteRequest, and its execute() posts them and returns the parsed JSON object, or an
 * empty one on any failure. ERemoteOperationResult wraps that object and maps string fields back
 * to ERemoteParam constants, returning fixed defaults instead of throwing when keys are missing or
 * malformed.
 */
package epson.print.rpcopy.Component.eremoteoperation;

import android.util.Log;

import epson.common.IPAddressUtils;
import epson.common.httpclient.BasicNameValuePair;
import epson.common.httpclient.IAHttpClient;
import epson.print.Util.EPLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ERemoteOperation {
	
	/**
	 * Fixed strings for building a request. Most become segments of the URL path, HTTP is the URL
	 * scheme, and Content_Type becomes the header value of each ERemoteRequest.
	 */
	enum RequestParam{
		remote_operation("remote_operation"),
		v1("v1"),
		HTTP("http"),
		Content_Type("application/x-www-form-urlencoded"),
		User_Agent("Mozilla/5.0"),
		device("device"), printer("printer"), scanner("scanner"),
		copy("copy"), copy_photo("copy_photo"), combo("combo"), repeat_copy("repeat_copy"),
		get_functions("get_functions"), get_status("get_status"),
		get_components("get_components"), get_options("get_options"),
		clear_error("clear_error"),
		cancel("cancel"), document_changed("document_changed");
		
		public String string;
		RequestParam(String s) {
			string = s;
		}
	}
	
	/* ------------------------------------------ */
	/* Interface of remote operation response		*/
	/* ------------------------------------------ */
	public enum ERemoteParam {
		client_id("client-id"),
		success("success"),
		reason("reason"),
		illegal_combination("illegal_combination"),
		illegal_state("illegal_state"),
		already_finished("already_finished"),
		unknown_token("unknown_token"),
		busy("busy"),
		
		job_token("job-token"),
		next_document("next-document"),
		
		functions("functions"),
		keys("keys"),
		device("device"), printer("printer"), scanner("scanner"),
		copy("copy"), copy_photo("copy_photo"), repeat_copy("repeat_copy"),
		print_x_disc_tray_state("print-x-disc-tray-state"),
		media_empty("media-empty"), tray_set("tray-set"), tray_missing("tray-missing"),
		x_remove_background("x-remove-background"),
		x_cut_line("x-cut-line"), x_cut_line_style("x-cut-line-style"),
		dash("-"), dot("dot"), continuous("continuous"),
		x_cut_line_weight("x-cut-line-weight"),
		thin("thin"), medium("medium"), thick("thick"),

		printer_state("printer-state"), scanner_state("scanner-state"), 
		idle("idle"), processing("processing"), stopped("stopped"),
		print_data_accepted("print-data-accepted"), clearing_error("clearing-error"),
		printer_state_reasons("printer-state-reasons"),
		none("none"), marker_supply_empty_error("marker-supply-empty-error"),
		marker_waste_full_error("marker-waste-full-error"),
		media_jam_error("media-jam-error"),
		media_empty_error("media-empty-error"),
		input_tray_missing_error("input-tray-missing-error"),
		cover_open_error("cover-open-error"),
		output_area_full_error("output-area-full-error"),
		other_error("other-error"),
		marker_supply_low_warning("marker-supply-low-warning"),
		cover_open("cover-open"),
		scanner_state_reasons("scanner-state-reasons"),
		media_size_missmatch_error("media-size-missmatch-error"),
		document_on_adf("document-on-adf"),

		// Device status //
		components("components"),
		disc_tray("disc-tray"), adf("adf"),

		// functions/printer, functions/copy, functions/combo //
		layout("layout"), standard("standard"), borderless("borderless"),
		/**
		 * Constant names cannot start with a digit, so values such as "2-up" get spelled-out or
		 * underscore-prefixed names.
		 */
		two_up("2-up"), two_up_book("2-up-book"), book_two_sided("book-two-sided"),
		mirror("mirror"), upper_half("upper-half"), lower_half("lower_half"),
		_3_up("3-up"), _4_up("4-up"), _9_up("9-up"), _16_up("16-up"),
		two_repeat("2-repeat"), four_repeat("4-repeat"), auto_repeat("auto-repeat"),

		// functions/scanner //
		scan_sides("scan-sides"), 
		// functions/printer //
		print_sides("print-sides"),
		
		one_sided("one-sided"),
		two_sided_short_edge("two-sided-short-edge"), two_sided_long_edge("two-sided-long-edge"),
		x_two_sided("x-two-sided"),

		scan_media_size("scan-media-size"),

		unused("unused"),
		iso_a4_210x297mm("iso_a4_210x297mm"), jis_b5_182x257mm("jis_b5_182x257mm"),
		print_media_type("print-media-type"), 
		stationery("stationery"), photographic_high_gloss("photographic-high-gloss"),
		photographic("photographic"), photographic_semi_gloss("photographic-semi-gloss"),
		photographic_glossy("photographic-glossy"), custom_media_type_epson_44("custom-media-type-epson-44"),
		photographic_matte("photographic-matte"), stationery_coated("stationery-coated"),
		custom_media_type_epson_2a("custom-media-type-epson-2a"), stationery_inkjet("stationery-inkjet"),
		custom_media_type_epson_1b("custom-media-type-epson-1b"), custom_media_type_epson_02("custom-media-type-epson-02"),
		custom_media_type_epson_19("custom-media-type-epson-19"), custom_media_type_epson_22("custom-media-type_epson-22"),
		labels("labels"), jis_b4_257x364mm("jis_b4_257x364mm"), envelope("envelope"),
		custom_media_type_epson_47("custom-media-type-epson-47"), custom_media_type_epson_20("custom-media-type-epson-20"),
		custom_media_type_epson_39("custom-media-type-epson-39"), custom_media_type_epson_46("custom-media-type-epson-46"),
		stationery_heavyweight("stationery-heavyweight"), stationery_letterhead("stationery-letterhead"),
		print_media_size("print-media-size"),

		oe_photo_l_3_5x5in("oe_photo-l_3.5x5in"), na_5x7_5x7in("na_5x7_5x7in"),
		jpn_hagaki_100x148mm("jpn_hagaki_100x148mm"), na_index_4x6_4x6in("na_index-4x6_4x6in"),
		na_govt_letter_8x10in("na_govt-letter_8x10in"), na_letter_8_5x11in("na_letter_8.5x11in"),
		na_legal_8_5x14in("na_legal_8.5x14in"), iso_a5_148x210mm("iso_a5_148x210mm"),
		custom_4psize_254x305mm("custom_4psize_254x305mm"), iso_a3_297x420mm("iso_a3_297x420mm"),
		na_ledger_11x17in("na_ledger_11x17in"), iso_a6_105x148mm("iso_a6_105x148mm"),
		jpn_chou3_120x235mm("jpn_chou3_120x235mm"), jpn_chou4_90x205mm("jpn_chou4_90x205mm"),
		custom_epson_18_120x176mm("custom_epson-18_120x176mm"), custom_epson_1A_98x148mm("custom_epson-1A_98x148mm"),
		jpn_you4_105x235mm("jpn_you4_105x235mm"), iso_c6_114x162mm("iso_c6_114x162mm"),
		jpn_kaku2_240x332mm("jpn_kaku2_240x332mm"), iso_c4_229x324mm("iso_c4_229x324mm"),
		custom_cardsize_55x91mm("custom_cardsize_55x91mm"), custom_creditcardsize_54x86mm("custom_creditcardsize_54x86mm"),
		custom_hivision_101_6x180_6mm("custom_hivision_101.6x180.6mm"), iso_dl_110x220mm("iso_dl_110x220mm"),

		jis_b6_128x182mm("jis_b6_128x182mm"), na_executive_7_25x10_5in("na_executive_7.25x10.5in"),
		na_foolscap_8_5x13in("na_foolscap_8.5x13in"), na_edp_11x14in("na_edp_11x14in"),
		na_number_10_4_125x9_5in("na_number-10_4.125x9.5in"), om_8k_270x390mm("om_8k_270x390mm"),
		om_16k_195x270mm("om_16k_195x270mm"),
		na_invoice_5_5x8_5in("na_invoice_5.5x8.5in"),
		custom_epson_indianlegal_215x345mm("custom_epson-indianlegal_215x345mm"),
		na_oficio_8_5x13_4in("na_oficio_8.5x13.4in"),
		om_folio_sp_215x315mm("om_folio-sp_215x315mm"),
		
		// functions/scanner //
		scan_content_type("scan-content-type"),
		text("text"), mixed("mixed"),

		// functions/printer //
		print_media_source("print-media-source"),
		top("top"), bottom("bottom"),
		manual("manual"), rear("rear"),

		print_quality("print-quality"),
		draft("draft"), normal("normal"), high("high"), best("x-best"),
		
		print_sheet_collate("print-sheet-collate"),
		collated("collated"), uncollated("uncollated"),

		fixed_parameters("fixed-parameters"), 
		preferred_parameters("preferred-parameters"),

		priority_order("priority-order"), 
		default_as_fixed("default-as-fixed"),

		frame("frame"), oval("oval"), oval_soft_edge("oval-soft-edge"),

		copies("copies"),

		color_effects_type("color-effects-type"), 
		color("color"), monochrome_grayscale("monochrome-grayscale"),
		
		copy_magnification("copy-magnification"),

		auto("auto"),

		x_density("x-density"),

		print_x_bleed("print-x-bleed"),
		midium("midium"), minimum("minimum"), // the name medium is already taken //

		orientation("orientation"),
		portrait("portrait"), landscape("landscape"),

		print_x_dry_time("print-x-dry-time"),
		Long("long"),
		longer("longer"),
		
		print_x_auto_pg("print-x-auto-pg"),
		on("on"), off("off"),

		// get_status //
		job_state("job-state"),
		nextpaper("nextpaper"), scanning("scanning"), printing("printing"), copying("copying"),
		canceling("canceling"), finished("finished"), pending("pending"),
		pending_for_template("pending-for-template"),



		//Job-state reason
		waiting_image_for_template("waiting-image-for-template"),
		printing_template("printing-template"),
		waiting_image("waiting-image"),
		waiting_template("waiting-template"),

		job_result("job-result"),
		canceled("canceled"),

		memory_full("memory_full"), 
		remove_adf_paper("remove_adf_paper"), set_adf_paper("set_adf_paper"), 
		document_error("document_error"), image_too_large("image-too-large"),
		communication_error("communication-error"),

		job_tokens("job-tokens"),
		job_print_total_pages("job-print-total-pages"),
		job_print_current_pages("job-print-current-pages"),
		job_image_post_url("job-image-post-url"),
		x_apf("x-apf"),
		x_color_restoration("x-color-restoration"),

		scan_count("scan-count"), 
		scan_area_x("scan-area-x"), scan_area_y("scan-area-y"), 
		scan_area_width("scan-area-width"), scan_area_height("scan-area-height"),
		scan_area_resolution("scan-area-resolution"),

		x_fit_gamma("x-fit-gamma"),
		x_fit_matrix("x-fit-matrix"),

		x_scale("x-scale"),
		x_scale_fullsize("x-scale-fullsize"), 
		x_scale_custom("x-scale-custom"), 
		x_scale_autofit("x-scale-autofit"),

		x_scale_a4_to_postcard("x-scale-a4-to-postcard"), 
		x_scale_2l_to_postcard("x-scale-2l-to-postcard"), 
		x_scale_l_to_postcard("x-scale-l-to-postcard"),

		x_scale_l_to_2l("x-scale-l-to-2l"), 
		x_scale_2l_to_a4("x-scale-2l-to-a4"),
		x_scale_postcard_to_a4("x-scale-postcard-to-a4"),
		x_scale_l_to_a4("x-scale-l-to-a4"),

		x_scale_a4_to_b5("x-scale-a4-to-b5"), 
		x_scale_b5_to_a4("x-scale-b5-to-a4"), 
		x_scale_letter_to_kg("x-scale-letter-to-kg"), 
		x_scale_kg_to_letter("x-scale-kg-to-letter"), 

		x_scale_letter_to_2l("x-scale-letter-to-2l"), 
		x_scale_2l_to_letter("x-scale-2l-to-letter"),
		x_scale_kg_to_a4("x-scale-kg-to-a4"), 
		x_scale_a4_to_kg("x-scale-a4-to-kg"), 
		x_scale_a4_to_2l("x-scale-a4-to-2l"),

		x_scale_kg_to_8x10("x-scale-kg-to-8x10"), 
		x_scale_8x10_to_2l("x-scale-8x10-to-2l"),

		x_scale_legal_to_letter("x-scale-legal-to-letter"),

		x_scale_2l_to_kg("x-scale-2l-to-kg"), 
		x_scale_kg_to_2l("x-scale-kg-to-2l"),

		x_scale_a5_to_a4("x-scale-a5-to-a4"),
		x_scale_a4_to_a5("x-scale-a4-to-a5"),
		x_scale_a4_to_a3("x-scale-a4-to-a3"),
		x_scale_letter_to_11x17("x-scale-letter-to-11x17"),

		/**
		 * Shares the string "layout" with the earlier constant layout. stringOf scans in
		 * declaration order, so parsing "layout" always yields layout and never this constant.
		 */
		x_borderless("layout"),
		/**
		 * Returned by stringOf for any unmatched text, and skipped by the builder's add methods,
		 * so it acts as the "no value" marker in both directions.
		 */
		x_null(""),
		x_failed_communication("x-failed-communication"),
		x_unknown("x-unknown"),
		x_invalid_photo_setting("x-invalid-photo-setting"),
		;

		public String string;
		ERemoteParam(String s) {
			string = s;
		}
		
		public String toString() {
			return string;
		}

		/**
		 * Linear scan over all constants in declaration order, returning the first whose string
		 * equals value exactly (case-sensitive) and x_null when none match. A null value throws
		 * NullPointerException from compareTo.
		 */
		public static ERemoteParam stringOf(String value) {
			ERemoteParam[] values = ERemoteParam.values();
			for(ERemoteParam cur : values){
				if(cur.string.compareTo(value) == 0) {
					return cur;
				}
			}
			
			return x_null;
		}
	}
	
	public interface IRemoteOperationParameter {
		public String client_id();
	}
	public interface IRemoteStatusParameter extends IRemoteOperationParameter {
		public ArrayList<ERemoteParam> keys();
	}

	/* -------------------------------------------- */
	/* Request Builder for Remote Operation			*/
	/* -------------------------------------------- */
	static class ERemoteRequestBuilder extends ERemoteOperation {
		
		/**
		 * Maps an integer setting to its symbolic value. Returning null makes add() send the
		 * number itself.
		 */
		public interface VariantValueConverter {
			public ERemoteParam convertValue(int value);
		}
		
		int timeout;
		RequestParam operation, version, command;
		/**
		 * Ordered body pairs as sent. Adding the same parameter twice appends two pairs, while
		 * remoteParam keeps only the last value.
		 */
		ArrayList<BasicNameValuePair> messageBody;
		StringBuffer requestURI;
		/**
		 * Typed copy of each added value keyed by parameter, kept next to the wire-form pairs in
		 * messageBody.
		 */
		HashMap<ERemoteParam,Object> remoteParam;
		
		/**
		 * Drops one trailing separator left by the join loops. An empty buffer is left unchanged.
		 */
		void deleteLastCharIf(StringBuffer buf, char character){
			if((buf.length() > 0) && (buf.charAt(buf.length() - 1) == character)) {
				buf.deleteCharAt(buf.length() - 1);
			}
		}
		
		ERemoteRequestBuilder(String hostIP, RequestParam ope, RequestParam ver, RequestParam cmd, int reqTimeout){

			operation = ope;
			version = ver;
			command = cmd;
			timeout = reqTimeout;
			messageBody = new ArrayList<BasicNameValuePair>();
		
			// Path is /remote_operation/<version>/<operation>/<command>. For example,
			// requestPrinter with get_status gives /remote_operation/v1/printer/get_status.
			StringBuffer path = new StringBuffer().append("/")
												 .append(RequestParam.remote_operation.string).append("/")
												 .append(ver.string).append("/")
												 .append(ope.string).append("/")
												 .append(cmd.string);
			
			// Scheme, host and path are joined by IPAddressUtils.buildURL. The result is kept in a
			// StringBuffer but is not changed after construction.
			requestURI = new StringBuffer(
					IPAddressUtils.buildURL(RequestParam.HTTP.string, hostIP, path.toString())
			);

			remoteParam = new HashMap<ERemoteOperation.ERemoteParam, Object>();

		}
		
		
		/*	----------------------------- 	*/
		/*	Factory of Request Builder		*/
		/*	----------------------------- 	*/
		public static ERemoteRequestBuilder requestDevice(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP, 
											RequestParam.device,
											RequestParam.v1,
											command, reqTimeout);
		}

		public static ERemoteRequestBuilder requestPrinter(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP,
											RequestParam.printer,
											RequestParam.v1, 
											command, reqTimeout);
		}

		public static ERemoteRequestBuilder requestScanner(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP, 
											RequestParam.scanner,
											RequestParam.v1, 
											command, reqTimeout);

		}

		/**
		 * Uses the repeat_copy segment, so the path is /remote_operation/v1/repeat_copy/<command>.
		 */
		public static ERemoteRequestBuilder requestCopy(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP, 
											RequestParam.repeat_copy,
											RequestParam.v1, 
											command, reqTimeout);

		}

		public static ERemoteRequestBuilder requestCopyPhoto(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP, 
											RequestParam.copy_photo,
											RequestParam.v1, 
											command, reqTimeout);

		}

		public static ERemoteRequestBuilder requestCombo(String hostIP, RequestParam command, int reqTimeout) {
			return new ERemoteRequestBuilder(hostIP, 
											RequestParam.combo,
											RequestParam.v1, 
											command, reqTimeout);

		}

		
		/*	-------------------------------------- 	*/
		/*	Add parameter to Operation Request 		*/
		/*	-------------------------------------- 	*/
		public void add(ERemoteParam param, boolean value) {
			remoteParam.put(param, new Boolean(value));
			messageBody.add(new BasicNameValuePair(param.string, String.valueOf(value)));			
		}

		public void add(ERemoteParam param, int value) {
			remoteParam.put(param, new Integer(value));
			messageBody.add(new BasicNameValuePair(param.string, String.valueOf(value)));			
		}

		/**
		 * Sends the integers as one comma-joined value. For example, {1, 2, 3} becomes "1,2,3",
		 * and an empty array becomes an empty value.
		 */
		public void add(ERemoteParam param, int[] value) {
			remoteParam.put(param, Arrays.asList(value));

			StringBuffer values = new StringBuffer();
			for(int i : value){
				values.append(i).append(",");
			}
			deleteLastCharIf(values, ',');

			messageBody.add(new BasicNameValuePair(param.string, String.valueOf(values)));			
		}

		/**
		 * value must not be null, because equals is called on it. A value equal to the x_null
		 * string adds nothing to either collection.
		 */
		public void add(ERemoteParam param, String value) {

			if(value.equals(ERemoteParam.x_null.string)) return;

			remoteParam.put(param, value);

			messageBody.add(new BasicNameValuePair(param.string, value));			
		}

		/**
		 * The converter decides the wire text. For example, if it maps 2 to two_up, the pair is
		 * sent as "2-up"; if it returns null, the pair is sent as "2". The map stores the chosen
		 * string rather than the enum.
		 */
		public void add(ERemoteParam param, int value, ERemoteRequestBuilder.VariantValueConverter conv) {
			String strVal = String.valueOf(value);
			ERemoteParam val = conv.convertValue(value);
			if(val != null){
				strVal = val.string;
			}

			remoteParam.put(param, strVal);

			messageBody.add(new BasicNameValuePair(param.string, strVal));			
		}
		
		public void add(ERemoteParam param, ERemoteParam value) {
			
			// x_null means "not set", so the parameter is left out of the request entirely.
			if(value == ERemoteParam.x_null) return;

			remoteParam.put(param, value);
			
			messageBody.add(new BasicNameValuePair(param.string, value.string));			
		}

		/**
		 * Joins each constant's wire string with commas. For example, [color,
		 * monochrome_grayscale] becomes "color,monochrome-grayscale".
		 */
		public void add(ERemoteParam param, ArrayList<ERemoteParam> value) {
			remoteParam.put(param, value);
			
			StringBuffer values = new StringBuffer();
			for(ERemoteParam v : value){
				values.append(v.string).append(",");
			}
			deleteLastCharIf(values, ',');

			messageBody.add(new BasicNameValuePair(param.string, String.valueOf(values)));			
		}
	
		/**
		 * Strings are joined as given, so a string that itself contains a comma would read as
		 * extra items on the device side.
		 */
		public void add(ERemoteParam param, List<String> value) {
			remoteParam.put(param, value);
			StringBuffer values = new StringBuffer();
			for(String aValue : value){
				values.append(aValue).append(",");
			}
			deleteLastCharIf(values, ',');

			messageBody.add(new BasicNameValuePair(param.string, String.valueOf(values)));			
		}

		/* ---------------------------- 	*/
		/* Generate ERemoteRequest		*/
		/* ---------------------------- 	*/
		public ERemoteRequest getRemoteRequest(){
			// Hands over the builder's current pairs and timeout, so parameters must all be added
			// before this call.
			return new ERemoteRequest(requestURI.toString(), messageBody, timeout);
		}

	}
	
	/**
	 * Non-static inner class, so it can only be created with an enclosing ERemoteOperation
	 * instance, which the builder supplies.
	 */
	class ERemoteRequest {

		IAHttpClient.HttpPost request;
		int timeout;
		
		public ERemoteRequest(String uri, ArrayList<BasicNameValuePair> msgBody, int reqTimeout){
			// If the encoding is refused, the stack trace is printed and construction still
			// completes, with timeout left at 0.
			try {
				request = new IAHttpClient.HttpPost(uri);
				// 設定したい項目を追加する
				request.setContentEncoding("UTF-8");
				request.setContentType(RequestParam.Content_Type.string);

				request.setEntity(IAHttpClient.HttpPost.getUrlEncodedFormEntity(msgBody, "UTF-8"));
				timeout = reqTimeout;

			} catch (UnsupportedEncodingException e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Each call creates a new IAHttpClient. The request URI and the encoded body are logged
		 * before sending. The same timeout value is used for both the connection timeout and the
		 * socket timeout.
		 */
		public JSONObject execute(){
			try {
	            Log.d("ERequest A", request.getURI().toString());
	            ByteArrayOutputStream output = new ByteArrayOutputStream();
	            request.getEntity().writeTo(output);
	            Log.d("ERequest B", output.toString());

                IAHttpClient httpClient = new IAHttpClient();

	    		httpClient.setConnectionTimeout(timeout);
	    		httpClient.setSoTimeout(timeout);

				IAHttpClient.HttpResponse response = httpClient.execute(request);

				JSONObject result = ERemoteOperationResult.parseResponse(response);
				
				return result;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return new JSONObject();
		}
	}
	
	/* ------------------------------------------ */
	/* Remote Operation's result Object			*/
	/* ------------------------------------------ */
	public static class ERemoteOperationResult {
		JSONObject json;
		ERemoteRequestBuilder request;
		
		/**
		 * Reads the whole reply body into memory, converts it with ByteArrayOutputStream's
		 * default-charset toString, logs it, and parses it as a JSON object. Any failure,
		 * including a non-JSON body, yields an empty object.
		 */
		static JSONObject parseResponse(IAHttpClient.HttpResponse response){

			JSONObject ret = new JSONObject();
			
			try {
	            ByteArrayOutputStream output = new ByteArrayOutputStream();
	            response.getEntity().writeTo(output);
	            Log.d("ERequest C", output.toString());

	            ret = new JSONObject(output.toString());
				
			}catch (Exception e){
				e.printStackTrace();
			}
			
			return ret;
		}
		
		public ERemoteOperationResult(JSONObject result){
			json = result;
		}
		
		public String toString(){
			return json.toString();
		}

		/**
		 * True both when the key is missing and when its value is JSON null.
		 */
		public boolean isNull(ERemoteParam param) {
			return json.isNull(param.string);
		}
		
		public void setRemoteRequestBuilder(ERemoteRequestBuilder reqBuilder) {
			request = reqBuilder;
		}

		/**
		 * A missing or non-boolean success field counts as failure, so an empty reply from a
		 * failed request reads as false.
		 */
		public boolean success(){
			try {
				return json.getBoolean(ERemoteParam.success.string);
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		boolean getBooleanValueOf(ERemoteParam param) {
			boolean ret = false;
			
			try {
				ret = json.getBoolean(param.string);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return ret;
		}
		
		int getIntValueOf(ERemoteParam param) {
			
			int ret = 0;
			try {
				ret = json.getInt(param.string);
			}catch (Exception e) {
				// missing or non-integer value yields 0
			}
			
			return ret;
		}
		
		/**
		 * Returns an empty string when the key is missing.
		 */
		String getStringValueOf(ERemoteParam param){
			String ret = "";
			
			try {
				ret = json.getString(param.string);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/**
		 * Splits a comma list and trims each item. For example, "a, b" gives ["a", "b"]. A missing
		 * key gives an empty list, but an empty value gives a list with one empty string.
		 */
		ArrayList<String> getStringsValueOf(ERemoteParam param) {
			ArrayList<String> ret = new ArrayList<String>();
			
			try {
				for(String cur: json.getString(param.string).split(",")){
					ret.add(cur.trim());
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			
			return ret;
		}

		/**
		 * Unknown text maps to x_null through stringOf, and a missing key also yields x_null after
		 * logging the key name. A null param fails inside the try, which is why the catch checks
		 * for null before reading param.string.
		 */
		ERemoteParam getParamValueOf(ERemoteParam param) {
			ERemoteParam ret = ERemoteParam.x_null;
			
			try {
				ret = ERemoteParam.stringOf(json.getString(param.string));
			} catch(Exception e){

				if(param == null){
					EPLog.e("ERemoteOpe", "param null");
				}else{
					String str = "param.string[==null]";
					if(param.string != null) {
						str = param.string;
					}

					EPLog.e("ERemoteOpe", "getString(" + str + ")");
				}

				e.printStackTrace();
			}

			return ret;
		}

		/**
		 * Reads the key with "-default" appended. For example, print_quality reads
		 * "print-quality-default", and a value of "x-best" gives best.
		 */
		ERemoteParam getDefaultValueOf(ERemoteParam param) {
			ERemoteParam ret = ERemoteParam.x_null;
			
			try {
				ret = ERemoteParam.stringOf(json.getString(param.string+"-default"));
			} catch(Exception e){
				e.printStackTrace();
			}
			
			return ret;
		}

		/**
		 * Reads the key with "-options" appended and drops values that stringOf does not
		 * recognise. For example, "draft, normal, foo" gives [draft, normal]. A missing key gives
		 * an empty list.
		 */
		ArrayList<ERemoteParam> getOptionsValueOf(ERemoteParam param){
			ArrayList<ERemoteParam> options = new ArrayList<ERemoteParam>();
			
			try {
				for(String opt : json.getString(param.string+"-options").split(",")) {
					
					ERemoteParam option = ERemoteParam.stringOf(opt.trim());
					if(option != ERemoteParam.x_null){
						options.add(option);
					}
				}
				
			} catch (Exception e){
				EPLog.e("OperationResult", "getOptionsValueOf() Exception <" + e.toString() + ">");
				e.printStackTrace();
			}

			return options;
		}

		/**
		 * Unlike getOptionsValueOf, unrecognised items are kept as x_null, so list positions match
		 * the reply. A missing key gives one entry rather than an empty list, because the empty
		 * string still splits into one item.
		 */
		ArrayList<ERemoteParam> getParamsValueOf(ERemoteParam param){
			ArrayList<ERemoteParam> options = new ArrayList<ERemoteParam>();
			
			try {
				for(String opt : getStringValueOf(param).split(",")) {
					options.add(ERemoteParam.stringOf(opt.trim()));
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			return options;
			
		}
	}

	/**
	 * Non-static inner class, so creating it needs an enclosing ERemoteOperation instance.
	 */
	public class ERemoteReasonResult extends ERemoteOperationResult {
		public ERemoteReasonResult(JSONObject result) {
			super(result);
		}
		
		public ERemoteParam reason() {
			return getParamValueOf(ERemoteParam.reason);
		}
	}
	
	
	/* ------------------------------------------ */
	/* Instance of Remote Operation				*/
	/* ------------------------------------------ */

	
	/*	------------------------------	*/
	/*	Field of ERemoteOperation		*/
	/*	------------------------------	*/
	String hostIP;
	/**
	 * Default for callers that build requests. Changing it affects only values read through the
	 * getter afterwards.
	 */
	int requestConnectionTimeout = 10 * 1000;

	public void setHostIP(String ip) {
		// Stores a copy of the text. A null ip throws a NullPointerException here.
		hostIP = new String(ip);
	}

	public String getHostIP(){
		return hostIP;
	}

	public void setRequestConnectionTimeout(int connectionTimeout) {
		requestConnectionTimeout = connectionTimeout;
	}

	public int getRequestConnectionTimeout(){
		return requestConnectionTimeout;
	}

}
