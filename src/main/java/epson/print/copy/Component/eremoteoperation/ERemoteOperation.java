/*
 * Builds HTTP form POST requests for a device's remote-operation interface and reads the JSON
 * replies. A builder turns a component and an operation into the path
 * /remote_operation/v1/<component>/<operation> and collects form fields whose keys and values are
 * ERemoteParam wire strings. ERemoteRequest posts those fields URL-encoded in UTF-8 and parses the
 * reply body into a JSONObject. ERemoteOperationResult wraps that object and maps string values
 * back to constants, including the -default and -options companion keys. Network and parsing
 * failures are printed and turned into empty or fallback values, so callers find errors through
 * success() or x_null results.
 */
package epson.print.copy.Component.eremoteoperation;

import android.util.Log;

import epson.common.IPAddressUtils;
import epson.common.httpclient.BasicNameValuePair;
import epson.common.httpclient.IAHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds a target host and a request timeout, and is the enclosing instance that the inner
 * ERemoteRequest and ERemoteReasonResult classes need; ERemoteRequestBuilder extends it so that
 * each builder can create those inner objects itself.
 */
public class ERemoteOperation {
	/**
	 * Fixed strings for building requests: the http scheme, the remote_operation root and v1
	 * version path segments, component names, operation names, and the form content type.
	 */
	static enum RequestParam {
		remote_operation("remote_operation"),
		v1("v1"),
		HTTP("http"),
		Content_Type("application/x-www-form-urlencoded"),
		User_Agent("Mozilla/5.0"),
		device("device"),
		printer("printer"),
		scanner("scanner"),
		copy("copy"),
		copy_photo("copy_photo"),
		combo("combo"),
		get_functions("get_functions"),
		get_status("get_status"),
		get_components("get_components"),
		get_options("get_options"),
		clear_error("clear_error"),
		cancel("cancel"),
		document_changed("document_changed"),
		print_template("print_template"),
		wait_template("wait_template");
		
		public String string;
		RequestParam(String string) {
			this.string = string;
		}
	};
	
	/**
	 * Names used on both sides of the protocol: some constants are JSON or form keys, such as
	 * print_sides, and others are their allowed values, such as one_sided. All of them share one
	 * namespace, so stringOf can map any reply value back to a constant. The Java name differs
	 * from the wire string where the wire uses hyphens or leading digits, as with two_up for 2-up.
	 */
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
		device("device"),
		printer("printer"),
		scanner("scanner"),
		copy("copy"),//component
		copy_photo("copy_photo"), //component
		repeat_copy("repeat_copy"),
		print_x_disc_tray_state("print-x-disc-tray-state"),
		media_empty("media-empty"),
		tray_set("tray-set"),
		tray_missing("tray-missing"),
		
		printer_state("printer-state"),
		scanner_state("scanner-state"),
		
     	idle("idle"),
     	processing("processing"),
     	stopped("stopped"),
		
		printer_state_reasons("printer-state-reasons"),
		none("none"),
		
		marker_supply_empty_error("marker-supply-empty-error"),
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
		
		components("components"),
		disc_tray("disc-tray"),
		adf("adf"),

		layout("layout"),
		standard("standard"),
		borderless("borderless"),
		two_up("2-up"),
		two_up_book("2-up-book"),
		book_two_sided("book-two-sided"),
		mirror("mirror"),
		upper_half("upper-half"),
		lower_half("lower_half"),
		_3_up("3-up"),
		_4_up("4-up"),
		_9_up("9-up"),
		_16_up("16-up"),
		
		scan_sides("scan-sides"),
		print_sides("print-sides"),
		one_sided("one-sided"),
		two_sided_short_edge("two-sided-short-edge"),
		two_sided_long_edge("two-sided-long-edge"),
		x_two_sided("x-two-sided"),
		
		scan_media_size("scan-media-size"), //*scanner
		unused("unused"),
		iso_a4_210x297mm("iso_a4_210x297mm"),
		jis_b4_257x364mm("jis_b4_257x364mm"),
		jis_b5_182x257mm("jis_b5_182x257mm"),
		
		print_media_type("print-media-type"),//*printer
		stationery("stationery"),
		photographic_high_gloss("photographic-high-gloss"),
		photographic("photographic"),
		photographic_semi_gloss("photographic-semi-gloss"),
		photographic_glossy("photographic-glossy"),
		custom_media_type_epson_44("custom-media-type-epson-44"),
		photographic_matte("photographic-matte"),
		stationery_coated("stationery-coated"),
		custom_media_type_epson_2a("custom-media-type-epson-2a"),
		stationery_inkjet("stationery-inkjet"),
		custom_media_type_epson_1b("custom-media-type-epson-1b"),
		custom_media_type_epson_02("custom-media-type-epson-02"),
		custom_media_type_epson_19("custom-media-type-epson-19"),
		custom_media_type_epson_22("custom-media-type_epson-22"),
		labels("labels"),
		envelope("envelope"),
		custom_media_type_epson_47("custom-media-type-epson-47"),
		custom_media_type_epson_20("custom-media-type-epson-20"),
		custom_media_type_epson_39("custom-media-type-epson-39"),
		custom_media_type_epson_46("custom-media-type-epson-46"),
		stationery_heavyweight("stationery-heavyweight"),
		stationery_letterhead("stationery-letterhead"),
		
		print_media_size("print-media-size"),//*printer
		oe_photo_l_3_5x5in("oe_photo-l_3.5x5in"),
		na_5x7_5x7in("na_5x7_5x7in"),
		jpn_hagaki_100x148mm("jpn_hagaki_100x148mm"),
		na_index_4x6_4x6in("na_index-4x6_4x6in"),
		na_govt_letter_8x10in("na_govt-letter_8x10in"),
		na_letter_8_5x11in("na_letter_8.5x11in"),
		na_legal_8_5x14in("na_legal_8.5x14in"),
		iso_a5_148x210mm("iso_a5_148x210mm"),
		custom_4psize_254x305mm("custom_4psize_254x305mm"),
		iso_a3_297x420mm("iso_a3_297x420mm"),
		na_ledger_11x17in("na_ledger_11x17in"),
		iso_a6_105x148mm("iso_a6_105x148mm"),
		jpn_chou3_120x235mm("jpn_chou3_120x235mm"),
		jpn_chou4_90x205mm("jpn_chou4_90x205mm"),
		custom_epson_18_120x176mm("custom_epson-18_120x176mm"),
		custom_epson_1A_98x148mm("custom_epson-1A_98x148mm"),
		jpn_you4_105x235mm("jpn_you4_105x235mm"),
		iso_c6_114x162mm("iso_c6_114x162mm"),
		jpn_kaku2_240x332mm("jpn_kaku2_240x332mm"),
		iso_c4_229x324mm("iso_c4_229x324mm"),
		custom_cardsize_55x91mm("custom_cardsize_55x91mm"),
		custom_creditcardsize_54x86mm("custom_creditcardsize_54x86mm"),// <- Credit Card Size
		custom_hivision_101_6x180_6mm("custom_hivision_101.6x180.6mm"),
		iso_dl_110x220mm("iso_dl_110x220mm"),
		jis_b6_128x182mm("jis_b6_128x182mm"),// <- B6
		na_executive_7_25x10_5in("na_executive_7.25x10.5in"),
		na_foolscap_8_5x13in("na_foolscap_8.5x13in"),
		na_edp_11x14in("na_edp_11x14in"),
		na_number_10_4_125x9_5in("na_number-10_4.125x9.5in"),// <- Number 10 Envelope
		om_8k_270x390mm("om_8k_270x390mm"),
		om_16k_195x270mm("om_16k_195x270mm"),
		na_invoice_5_5x8_5in("na_invoice_5.5x8.5in"),
		custom_epson_indianlegal_215x345mm("custom_epson-indianlegal_215x345mm"),// <- Indian Legal
		na_oficio_8_5x13_4in("na_oficio_8.5x13.4in"),
		om_folio_sp_215x315mm("om_folio-sp_215x315mm"),
		
		scan_content_type("scan-content-type"),//*scanner
		text("text"),
		mixed("mixed"),
		
		print_media_source("print-media-source"),//*printer
		top("top"),
		bottom("bottom"),
		manual("manual"),
		rear("rear"),
		
		print_quality("print-quality"),
		draft("draft"),
		normal("normal"),
		high("high"),
		/**
		 * The wire string here differs from the constant name, so match replies on the constant,
		 * not on name().
		 */
		best("x-best"),// <- best
		
		print_sheet_collate("print-sheet-collate"),
		collated("collated"),
		uncollated("uncollated"),
		
		fixed_parameters("fixed-parameters"),
		preferred_parameters("preferred-parameters"),
		priority_order("priority-order"),
		default_as_fixed("default-as-fixed"),
		frame("frame"),
		oval("oval"),
		oval_soft_edge("oval-soft-edge"),
		copies("copies"),
		
		color_effects_type("color-effects-type"),
		color("color"),
		monochrome_grayscale("monochrome-grayscale"),
		
		copy_magnification("copy-magnification"),
		auto("auto"),
		
		x_density("x-density"),
		print_x_bleed("print-x-bleed"),
		midium("midium"),
		minimum("minimum"),
		
		orientation("orientation"),
		portrait("portrait"),
		landscape("landscape"),
		
		print_x_dry_time("print-x-dry-time"),
		Long("long"),
		longer("longer"),
		
		print_x_auto_pg("print-x-auto-pg"),
		on("on"),
		off("off"),

		job_state("job-state"),
		nextpaper("nextpaper"),
		scanning("scanning"),
		printing("printing"),
		copying("copying"),
		canceling("canceling"),
		finished("finished"),
		pending("pending"),
		pending_for_template("pending-for-template"),
		waiting_image_for_template("waiting-image-for-template"),
		printing_template("printing-template"),
		waiting_image("waiting-image"),
		waiting_template("waiting-template"),
		
		job_result("job-result"),
		canceled("canceled"),
		memory_full("memory_full"),
		remove_adf_paper("remove_adf_paper"),
		set_adf_paper("set_adf_paper"),
		document_error("document_error"),
		
		
		image_too_large("image-too-large"),
		communication_error("communication-error"),
	
		job_tokens("job-tokens"),
		job_print_total_pages("job-print-total-pages"),
		job_print_current_pages("job-print-current-pages"),
		job_image_post_url("job-image-post-url"),
        x_apf("x-apf"),
		x_color_restoration("x-color-restoration"), 
 	   // scan parameter keys
     	scan_count("scan-count"),
     	scan_area_x("scan-area-x"),
     	scan_area_y("scan-area-y"),
     	scan_area_width("scan-area-width"),
     	scan_area_height("scan-area-height"),
     	scan_area_resolution("scan-area-resolution"),
     	x_fit_gamma("x-fit-gamma"),
     	x_fit_matrix("x-fit-matrix"),
     	
     	// scan area name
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
     	x_scale_a4_to_b5("x-scale-a4-to-b5"), // <- A4-B5
     	x_scale_b5_to_a4("x-scale-b5-to-a4"), // <- B5-A4
     	x_scale_letter_to_kg("x-scale-letter-to-kg"), // <- Letter-KG
     	x_scale_kg_to_letter("x-scale-kg-to-letter"), // <- KG-Letter
     	x_scale_letter_to_2l("x-scale-letter-to-2l"), // <- Letter-2L
     	x_scale_2l_to_letter("x-scale-2l-to-letter"), // <- 2L-Letter
     	x_scale_kg_to_a4("x-scale-kg-to-a4"),// <- KG-A4
     	x_scale_a4_to_kg("x-scale-a4-to-kg"), // <- A4-KG
     	x_scale_a4_to_2l("x-scale-a4-to-2l"), // <- A4-2L
     	x_scale_kg_to_8x10("x-scale-kg-to-8x10"), // <- KG-8x10In
     	x_scale_8x10_to_2l("x-scale-8x10-to-2l"), // <- 8x10In-2L
     	x_scale_legal_to_letter("x-scale-legal-to-letter"), 
     	x_scale_2l_to_kg("x-scale-2l-to-kg"), // <- 2L-KG
     	x_scale_kg_to_2l("x-scale-kg-to-2l"), // <- KG-2L
     	x_scale_a5_to_a4("x-scale-a5-to-a4"),// <- A5-A4
     	x_scale_a4_to_a5("x-scale-a4-to-a5"), // <- A4_A5
     	x_scale_a4_to_a3("x-scale-a4-to-a3"),// <- A4-A3
     	x_scale_letter_to_11x17("x-scale-letter-to-11x17"), // <- Letter-11x17In
     	/**
     	 * Shares its wire string with layout. Because stringOf returns the first match in
     	 * declaration order, a reply value of that string resolves to layout and never to this
     	 * constant.
     	 */
     	x_borderless("layout"),
     	
     	/**
     	 * Sentinel that stringOf and the result getters return when a value is missing or unknown.
     	 * Both the String and the ERemoteParam overloads of the builder's add skip it, so such
     	 * lookups are never sent.
     	 */
     	x_null(""),
     	x_failed_communication("x-failed-communication"),
     	x_unknown("x-unknown"),
     	x_invalid_photo_setting("x-invalid-photo-setting");
     	
		
		public String string;
		ERemoteParam(String string) {
			this.string = string;
		}
		
		/**
		 * Scans values() with an exact, case-sensitive comparison. The first constant in
		 * declaration order whose string matches wins, and x_null is returned when none matches. A
		 * null argument makes compareTo throw NullPointerException.
		 */
		public static ERemoteParam stringOf(final String string) {
			for (ERemoteParam param : ERemoteParam.values()) {
				if(param.string.compareTo(string) == 0) {
					return param;
				}
			}
			return x_null;
		}
	    /**
	     * Returns the wire string rather than the constant name; the list overload of add relies
	     * on this when it joins values.
	     */
	    public String toString() {
			return this.string;
		}
    }


	
	/**
	 * Stores a copy of the argument; a null argument throws NullPointerException from the String
	 * constructor.
	 */
	public void setHostIP(final String hostIP) {
		this.hostIP = new String(hostIP);
	}
	public String getHostIP() {
		return this.hostIP;
	}
	
	public void setRequestConnectionTimeout(int timeout) {
		this.requestConnectionTimeout = timeout;
	}
	public int getRequestConnectionTimeout() {
		return this.requestConnectionTimeout;
	}
	
	String hostIP;
	/**
	 * Defaults to 1000 * 10, that is 10000.
	 */
	int requestConnectionTimeout = 1000 * 10;

	/**
	 * Wraps one parsed JSON reply and offers typed getters keyed by ERemoteParam. Each value
	 * getter catches lookup and conversion failures, prints the stack trace and returns a fallback
	 * such as false, 0, an empty string, x_null or an empty list. A missing key therefore cannot
	 * be told apart from a real false, 0 or empty value.
	 */
	public static class ERemoteOperationResult {

		public ERemoteOperationResult(final JSONObject jsonObject) {
			this.json = jsonObject;
		}
		
		public String toString() {
			return this.json.toString();
		}
		
		/**
		 * True when the key is absent or holds JSON null, as JSONObject.isNull defines it. Unlike
		 * the getters, this logs nothing.
		 */
		public boolean isNull(final ERemoteParam param) {
			return this.json.isNull(param.string);
		}

		public void setRemoteRequestBuilder(ERemoteRequestBuilder result) {
			this.request = result;
		}
		
		/**
		 * Reads the reply's success flag. A reply without it yields false, and so does the empty
		 * object that parseResponse or execute returns after a failure.
		 */
		public boolean success() {
			try {
				return this.json.getBoolean(ERemoteParam.success.string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		boolean getBooleanValueOf(ERemoteParam param) {
			boolean result = false;
			try {
				result = this.json.getBoolean(param.string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		int getIntValueOf(ERemoteParam param) {
			int result = 0;
			try {
				result = this.json.getInt(param.string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		String getStringValueOf(ERemoteParam param) {
			String result = "";
			try {
				result = this.json.getString(param.string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Splits a comma-separated value and trims each part, so "a, b" gives [a, b]. The parts
		 * stay plain strings and are not mapped to ERemoteParam.
		 */
		ArrayList<String> getStringsValueOf(ERemoteParam param) {
			ArrayList<String> result = new ArrayList<String>();
			try {
				String[] values = this.json.getString(param.string).split(",");
				int length = values.length;
				for (int i = 0; i < length; i++) {
					result.add(values[i].trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * return the param which has the same name as the value stored for the key in the parameters.<br />
		 * otherwise return ERemoteParam.x_null that means does not exist.
		 * @param param example: we have { "print-sides" : "two-sided-long-edge" , "print-sides-options" : "two-sided-long-edge,one-sided" , "print-sides-default" : "one-sided" }<br />
		 * in this case if you select "print-sides" you will receive "two-sided-long-edge".
		 * @return this method return a parameter as ERemoteParam. you can use the result param for calling the method add(ERemoteParam key, ERemoteParam value) of the Builder.
		 */
		ERemoteParam getParamValueOf(ERemoteParam param) {
			// A missing key and an unrecognised value both end as x_null, so the caller cannot
			// tell them apart. Passing that result to the builder's add(key, ERemoteParam) sends
			// nothing for the key.
			ERemoteParam result = ERemoteParam.x_null;
			try {
				String value = this.json.getString(param.string);
				result = ERemoteParam.stringOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * return the default param value for the param key, read from the json parameter named key + "-default".
		 * @param param should be specified like the x_scale
		 * @return the matching ERemoteParam, or ERemoteParam.x_null if none
		 */
		ERemoteParam getDefaultValueOf(ERemoteParam param) {
			// With the javadoc's example reply, getDefaultValueOf(print_sides) reads
			// "print-sides-default", finds "one-sided" and returns one_sided.
			ERemoteParam result = ERemoteParam.x_null;
			try {
				String value = this.json.getString(param.string + "-default");
				result = ERemoteParam.stringOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Reads the key + "-options" list and keeps only the values that stringOf recognises, so
		 * unknown choices are dropped without notice. For example, "two-sided-long-edge,one-sided"
		 * gives [two_sided_long_edge, one_sided].
		 */
		ArrayList<ERemoteParam> getOptionsValueOf(ERemoteParam param) {
			ArrayList<ERemoteParam> result = new ArrayList<ERemoteOperation.ERemoteParam>();
			
			try {
				String[] values = this.json.getString(param.string + "-options").split(",");
				for (String value : values) {
					ERemoteParam remoteValue = ERemoteParam.stringOf(value.trim());
					if ( remoteValue != ERemoteParam.x_null) {
						result.add(remoteValue);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Unlike getOptionsValueOf, this keeps unrecognised entries as x_null, so the result has
		 * one entry per comma-separated part.
		 */
		ArrayList<ERemoteParam> getParamsValueOf(ERemoteParam param) {
			ArrayList<ERemoteParam> result = new ArrayList<ERemoteOperation.ERemoteParam>();

			try {
				String[] values = this.getStringValueOf(param).split(",");
				for (String value : values) {
					result.add(ERemoteParam.stringOf(value.trim()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Buffers the whole response body in memory, logs it and parses it as a JSON object. If
		 * reading or parsing fails, the empty object created first is returned, and success()
		 * reports that as false.
		 */
		static JSONObject parseResponse(IAHttpClient.HttpResponse response) {
			
			JSONObject jsonObject = new JSONObject();
			
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(outputStream);
				
				Log.d("ERequest C", outputStream.toString());
				jsonObject = new JSONObject(outputStream.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return jsonObject;
		}
		
		JSONObject json;
		ERemoteRequestBuilder request;
	}

	/**
	 * A non-static inner class, so it can only be created through an ERemoteOperation instance,
	 * such as a builder.
	 */
	public class ERemoteReasonResult extends ERemoteOperationResult{
		public ERemoteReasonResult(JSONObject jsonObject) {
			super(jsonObject);
		}
		/**
		 * Maps the reply's reason field to a constant such as busy or illegal_state. Returns
		 * x_null when the field is absent or unknown.
		 */
		public ERemoteParam reason() {
			return getParamValueOf(ERemoteParam.reason);
		}
	}

	/**
	 * Supplies the client-id value that a caller sends with a request.
	 */
	public interface IRemoteOperationParameter {
    	public String client_id();
    }
    
    /**
     * Adds the list of status keys to query on top of the client id.
     */
    public interface IRemoteStatusParameter extends IRemoteOperationParameter {
    	ArrayList<ERemoteParam> keys();
    }


    /**
     * One ready-to-send form POST. As a non-static inner class it needs an enclosing
     * ERemoteOperation, which getRemoteRequest supplies because it is called on a builder.
     */
    class ERemoteRequest {
		/**
		 * Builds the POST with an application/x-www-form-urlencoded body, encoded in UTF-8, from
		 * the pairs in list order. An UnsupportedEncodingException is printed, not thrown.
		 */
		public ERemoteRequest(String requestURI, ArrayList<BasicNameValuePair> messageBody, int timeout) {
			try {
				this.request = new IAHttpClient.HttpPost(requestURI);
				this.request.setContentEncoding("UTF-8");

				this.request.setContentType(RequestParam.Content_Type.string);
				this.request.setEntity(IAHttpClient.HttpPost.getUrlEncodedFormEntity(messageBody, "UTF-8"));
				this.timeout = timeout;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}
		
		/**
		 * Logs the URI and body, then sends the POST through a new IAHttpClient whose connection
		 * and socket timeouts both use this.timeout. Any exception is printed and yields an empty
		 * JSONObject, so the caller sees a reply whose success() is false.
		 */
		public JSONObject execute() {
			JSONObject result = new JSONObject();
			try {
				Log.d("ERequest A", this.request.getURI().toString());
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				this.request.getEntity().writeTo(output);
				Log.d("ERequest B", output.toString());
				
				IAHttpClient client = new IAHttpClient();
				client.setConnectionTimeout(this.timeout);
				client.setSoTimeout(this.timeout);
				IAHttpClient.HttpResponse response = client.execute(this.request);
				
				result = ERemoteOperationResult.parseResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		IAHttpClient.HttpPost request;
		int timeout;
	}

	
	
	/**
	 * Collects one request. A factory method fixes the component and the v1 API version, and each
	 * add call appends one form field. It extends ERemoteOperation so that it can act as the
	 * enclosing instance for ERemoteRequest.
	 */
	static class ERemoteRequestBuilder extends ERemoteOperation {

		/**
		 * Turns an integer setting into its wire constant. Returning null makes the add overload
		 * send the number itself.
		 */
		public static interface VariantValueConverter {
			ERemoteParam convertValue(int value);
		}
		
		/**
		 * The factory methods differ only in the component segment. For example,
		 * requestPrinter(host, RequestParam.get_status, t) targets
		 * /remote_operation/v1/printer/get_status on that host.
		 */
		public static ERemoteRequestBuilder requestDevice(String hostIP, RequestParam operation, int timeout){
			return new ERemoteRequestBuilder(hostIP, RequestParam.device, RequestParam.v1, operation, timeout);
		}

		public static ERemoteRequestBuilder requestPrinter(String hostIP, RequestParam operation, int timeout) {
			return new ERemoteRequestBuilder(hostIP, RequestParam.printer, RequestParam.v1, operation, timeout);
		}
		
		public static ERemoteRequestBuilder requestScanner(String hostIP, RequestParam operation, int timeout) {
			return new ERemoteRequestBuilder(hostIP, RequestParam.scanner, RequestParam.v1, operation, timeout);
		}
		
		public static ERemoteRequestBuilder requestCopy(String hostIP, RequestParam operation, int timeout) {
			return new ERemoteRequestBuilder(hostIP, RequestParam.copy, RequestParam.v1, operation, timeout);
		}
		
		public static ERemoteRequestBuilder requestCopyPhoto(String hostIP, RequestParam operation, int timeout) {
			return new ERemoteRequestBuilder(hostIP, RequestParam.copy_photo, RequestParam.v1, operation, timeout);
		}
		
		public static ERemoteRequestBuilder requestCombo(String hostIP, RequestParam operation, int timeout) {
			return new ERemoteRequestBuilder(hostIP, RequestParam.combo, RequestParam.v1, operation, timeout);
		}
		
		/**
		 * The URL is fixed here; later add calls only grow messageBody and remoteParam.
		 */
		ERemoteRequestBuilder(String hostIP, RequestParam component, RequestParam apiVersion, RequestParam operation, int timeout){
			this.component = component;
			this.apiVersion = apiVersion;
			this.operation = operation;
			this.timeout = timeout;
			this.messageBody = new ArrayList<BasicNameValuePair>();
			
			// path: /remote_operation/<version>/<component>/<operation>
			StringBuffer path = new StringBuffer("/").append(RequestParam.remote_operation.string).append("/").append(apiVersion.string).append("/").append(component.string).append("/").append(operation.string);
			// The scheme, host and path go to IPAddressUtils.buildURL, and the resulting address
			// is what getRemoteRequest posts to.
			this.requestURI = new StringBuffer(IPAddressUtils.buildURL(RequestParam.HTTP.string, hostIP, path.toString()));
			
			this.remoteParam = new HashMap<ERemoteParam, Object>();
		}
		
		RequestParam component;
		RequestParam apiVersion;
		RequestParam operation;
		/**
		 * Form fields in insertion order. Adding the same key twice sends it twice, while
		 * remoteParam below keeps only the last value for that key.
		 */
		ArrayList<BasicNameValuePair> messageBody;
		StringBuffer requestURI;
		HashMap<ERemoteParam, Object> remoteParam;
		int timeout;
		
		/**
		 * Removes one trailing separator left by the join loops. It does nothing on an empty
		 * buffer, so an empty array or list is sent as an empty value.
		 */
		void deleteLastCharIf(StringBuffer buffer, char whatIs) {
			if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == whatIs) {
				buffer.deleteCharAt(buffer.length() - 1);
			}
		}
		
		public ERemoteRequestBuilder add(ERemoteParam key, boolean value) {
			remoteParam.put(key, Boolean.valueOf(value));
			messageBody.add(new BasicNameValuePair(key.string, String.valueOf(value)));
			return this;
		}
		
		public ERemoteRequestBuilder add(ERemoteParam key, int value) {
    		remoteParam.put(key, Integer.valueOf(value));
    		messageBody.add(new BasicNameValuePair(key.string, String.valueOf(value)));
    		return this;
		}
		
		/**
		 * Joins the numbers with commas and trims the final comma, so {10, 20, 30} is sent as
		 * "10,20,30".
		 */
		public ERemoteRequestBuilder add(ERemoteParam key, int[] value) {
			remoteParam.put(key, Arrays.asList(value));
			StringBuffer buffer = new StringBuffer();
			for (int data : value) {
				buffer.append(data);
				buffer.append(",");
			}
			deleteLastCharIf(buffer, ',');
			messageBody.add(new BasicNameValuePair(key.string, String.valueOf(buffer)));
			return this;
		}
		
    	/**
    	 * Returns without adding anything when the value equals x_null's string, as the
    	 * ERemoteParam overload does. The value must not be null, because equals is called on it.
    	 */
    	public ERemoteRequestBuilder add(ERemoteParam key, String value) {
			if (value.equals(ERemoteParam.x_null.string)) {
				return this;
			}
    		remoteParam.put(key, value);
    		messageBody.add(new BasicNameValuePair(key.string, value));
    		return this;
    	}
    	
    	/**
    	 * Sends the converter's wire string when the converter returns a constant, and the decimal
    	 * number otherwise. For example, a converter that maps 0 to auto and returns null for 150
    	 * makes 0 send "auto" and 150 send "150". remoteParam stores that String, not the
    	 * constant.
    	 */
    	public ERemoteRequestBuilder add(ERemoteParam key, int remoteValue, VariantValueConverter converter) {
    		String value = String.valueOf(remoteValue);
    		ERemoteParam param = converter.convertValue(remoteValue);
    		if (param != null) {
    			value = param.string;
    		}
    		
    		remoteParam.put(key, value);
    		messageBody.add(new BasicNameValuePair(key.string, value));
    		return this;
    	}
    	
    	/**
    	 * Skips x_null, so results from getParamValueOf or getDefaultValueOf can be passed
    	 * straight in without sending an unknown value.
    	 */
    	public ERemoteRequestBuilder add(ERemoteParam key, ERemoteParam value) {
			if (value == ERemoteParam.x_null) {
				return this;
			}
    		remoteParam.put(key, value);
    		messageBody.add(new BasicNameValuePair(key.string, value.string));
    		return this;
    	}
    	
    	/**
    	 * Joins wire strings through toString, so [one_sided, two_sided_long_edge] becomes
    	 * "one-sided,two-sided-long-edge". remoteParam keeps a reference to the caller's list.
    	 */
    	public ERemoteRequestBuilder add(ERemoteParam key, ArrayList<ERemoteParam> value) {
    		remoteParam.put(key, value);
    		StringBuffer joinedValues = new StringBuffer();
    		for (ERemoteParam param : value) {
    			joinedValues.append(param.toString());
    			joinedValues.append(",");
    		}
    		deleteLastCharIf(joinedValues, ',');
    		messageBody.add(new BasicNameValuePair(key.string, String.valueOf(joinedValues)));
    		return this;
    	}
    	
    	/**
    	 * Same joining as the list overload above, for raw strings. The strings are sent as given
    	 * and are not checked against x_null.
    	 */
    	public ERemoteRequestBuilder add(ERemoteParam key, List<String> value) {
    		remoteParam.put(key, value);
    		StringBuffer buffer = new StringBuffer();
    		for (String uuid : value) {
    			buffer.append(uuid);
    			buffer.append(",");
    		}
    		deleteLastCharIf(buffer, ',');
    		messageBody.add(new BasicNameValuePair(key.string, String.valueOf(buffer)));
    		return this;
    	}
    	
    	/**
    	 * Call this after all add calls. Each call builds a separate ERemoteRequest from the
    	 * current URL, fields and timeout, with this builder as its enclosing instance.
    	 */
    	public ERemoteRequest getRemoteRequest() {
    		return new ERemoteRequest(this.requestURI.toString(), this.messageBody, this.timeout);
    	}
	}

	
}
