/*
 * Builds a lookup table that turns copy option keys and their choices, held as strings, into
 * display text taken from the app's string resources. The one public method, setMap, writes each
 * entry into a map the caller owns, so the caller creates the map and then reads labels from it by
 * key. Most keys are string literals. The rest come from name() of enum constants, which returns
 * the constant's identifier. Both kinds share one key space, so a literal and an enum name with
 * the same spelling address the same entry.
 */
package epson.print.copy;

import android.content.Context;

import epson.print.R;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemChoice;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemKey;

import java.util.HashMap;

/**
 * Holds only static code and keeps no state of its own; each call works on the map passed in.
 */
public class DisplayUtil {

	/**
	 * Pairs a choice constant with a string resource id so that several entries can be built in a
	 * loop. The key written is the constant's name(), which has the same Option_Choice form as the
	 * literal keys.
	 */
	static class EnumAndDisplayStringId {
		final ECopyOptionItem.ECopyOptionItemChoice copyParamEnum;
		/**
		 * Android string resource id, resolved only when addHashMap runs, so the label follows the
		 * Context's configuration at that moment.
		 */
		final int id;
		EnumAndDisplayStringId(ECopyOptionItem.ECopyOptionItemChoice e, int i){
			copyParamEnum = e;
			id = i;
		}
		/**
		 * Resolves the resource through the given Context and stores it under the constant's name.
		 * As HashMap.put does, this replaces any entry already stored under that key.
		 */
		void addHashMap(Context c, HashMap<String, String> map){
			map.put(copyParamEnum.name(), c.getString(id));
		}
	}
	/**
	 * Both the Context and the map are dereferenced on the first put, so neither may be null.
	 * Entries are only added or overwritten, never removed, so other keys already in the map stay.
	 * A second call with the same Context rewrites the same keys with the same text. A map built
	 * before a language change keeps the old labels until this runs again.
	 */
	public static void setMap(Context c, HashMap<String, String> map){
		// Keys follow one pattern: the bare option name maps to the option's title, and the option
		// name plus an underscore and a choice name maps to that choice's label. For example,
		// ColorEffectsType gives the heading and ColorEffectsType_Color gives the colour choice.
		map.put("ColorEffectsType", c.getString(R.string.color));
		map.put("ColorEffectsType_Color", c.getString(R.string.EPS_CM_COLOR));
		map.put("ColorEffectsType_MonochromeGrayscale", c.getString(R.string.EPS_CM_MONOCHROME));
		map.put("ScanContentType", c.getString(R.string.document_type));
		map.put("ScanContentType_Text", c.getString(R.string.ScanContentType_Text));
		map.put("ScanContentType_Mixed", c.getString(R.string.ScanContentType_Mixed));
		map.put("ScanContentType_Photographic", c.getString(R.string.ScanContentType_Photographic));
		map.put("PrintMediaSource", c.getString(R.string.paper_source));
		map.put("PrintMediaSource_Top", c.getString(R.string.CopySourceUp));
		map.put("PrintMediaSource_Bottom", c.getString(R.string.CopySourceDown));
		map.put("PrintMediaSource_Rear", c.getString(R.string.EPS_MPID_REAR));
   		map.put("PrintMediaSource_Manual", c.getString(R.string.EPS_MPID_REARMANUAL));

		// Paper type keys are written out as literals and must match the choice names used by
		// whoever reads the map; a key spelled differently makes get return null for that choice.
		map.put("PrintMediaType", c.getString(R.string.paper_type));
		map.put("PrintMediaType_Stationery", c.getString(R.string.EPS_MTID_PLAIN));
		map.put("PrintMediaType_PhotographicHighGloss", c.getString(R.string.EPS_MTID_PLATINA));
		map.put("PrintMediaType_Photographic", c.getString(R.string.EPS_MTID_PGPHOTO));
		map.put("PrintMediaType_PhotographicSemiGloss", c.getString(R.string.EPS_MTID_PSPHOTO));
		map.put("PrintMediaType_PhotographicGlossy", c.getString(R.string.EPS_MTID_LCPP));
		map.put("PrintMediaType_CustomMediaTypeEpson44", c.getString(R.string.EPS_MTID_GLOSSYCAST));
		map.put("PrintMediaType_PhotographicMatte", c.getString(R.string.EPS_MTID_MATTE));
		map.put("PrintMediaType_StationeryCoated", c.getString(R.string.EPS_MTID_PHOTOINKJET2));
		map.put("PrintMediaType_CustomMediaTypeEpson2A", c.getString(R.string.EPS_MTID_GLOSSYHAGAKI));
		map.put("PrintMediaType_StationeryInkjet", c.getString(R.string.EPS_MTID_HAGAKIINKJET));
		map.put("PrintMediaType_CustomMediaTypeEpson1B", c.getString(R.string.EPS_MTID_HAGAKIRECL));
		map.put("PrintMediaType_CustomMediaTypeEpson02", c.getString(R.string.EPS_MTID_IRON));
		map.put("PrintMediaType_CustomMediaTypeEpson19", c.getString(R.string.EPS_MTID_VELVETFINEART));
		map.put("PrintMediaType_Lebals", c.getString(R.string.EPS_MTID_MINIPHOTO));
		map.put("PrintMediaType_Envelope", c.getString(R.string.EPS_MTID_ENVELOPE));
		map.put("PrintMediaType_DBLMEISHI_HALFGROSSY", c.getString(R.string.EPS_MTID_BS_HALFGLOSSY_DS));
		map.put("PrintMediaType_HagakiAtena", c.getString(R.string.EPS_MTID_HAGAKIATENA));
		map.put("PrintMediaType_BussnessPlain", c.getString(R.string.EPS_MTID_BUSINESS_PLAIN));

		// These three media types are keyed through the copy package's ECopyOptionItemChoice
		// constants rather than literals. For example, PrintMediaType_StationeryHeavyweight.name()
		// gives the key "PrintMediaType_StationeryHeavyweight", the same form as the literals
		// above.
		EnumAndDisplayStringId[] p = new EnumAndDisplayStringId[]{
				new EnumAndDisplayStringId(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaType_StationeryHeavyweight, R.string.EPS_MTID_THICKPAPER),
				new EnumAndDisplayStringId(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaType_StationeryLetterhead, R.string.EPS_MTID_LETTERHEAD),
				new EnumAndDisplayStringId(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaType_BrightColorPlain, R.string.EPS_MTID_HIGH_QUALITY_PLAIN)
		};
		// Runs after the literal paper type entries, so if any of these names matched an earlier
		// literal key, the resource given here would replace it.
		for(EnumAndDisplayStringId ps : p) ps.addHashMap(c, map);

		// Paper size keys keep the choice name as spelled, such as PrintMediaSize_8x10in, while
		// the resource they point to can carry a different name.
		map.put("PrintMediaSize", c.getString(R.string.paper_size));
		map.put("PrintMediaSize_A4", c.getString(R.string.EPS_MSID_A4));
		map.put("PrintMediaSize_B4", c.getString(R.string.EPS_MSID_B4));
		map.put("PrintMediaSize_B5", c.getString(R.string.EPS_MSID_B5));
		map.put("PrintMediaSize_L", c.getString(R.string.EPS_MSID_L));
		map.put("PrintMediaSize_2L", c.getString(R.string.EPS_MSID_2L));
		map.put("PrintMediaSize_Postcard", c.getString(R.string.EPS_MSID_POSTCARD));
		map.put("PrintMediaSize_KG", c.getString(R.string.EPS_MSID_TRIM_4X6));
		map.put("PrintMediaSize_8x10in", c.getString(R.string.EPS_MSID_8X10));
		map.put("PrintMediaSize_Letter", c.getString(R.string.EPS_MSID_LETTER));
		map.put("PrintMediaSize_Legal", c.getString(R.string.EPS_MSID_LEGAL));
		map.put("PrintMediaSize_A5", c.getString(R.string.EPS_MSID_A5));
		map.put("PrintMediaSize_254x305mm", c.getString(R.string.EPS_MSID_10X12));
		map.put("PrintMediaSize_A3", c.getString(R.string.EPS_MSID_A3));
		map.put("PrintMediaSize_US_B",c.getString(R.string.EPS_MSID_USB));
		map.put("PrintMediaSize_A6", c.getString(R.string.EPS_MSID_A6));
		map.put("PrintMediaSize_CHOU3", c.getString(R.string.EPS_MSID_CHOKEI_3));
		map.put("PrintMediaSize_CHOU4", c.getString(R.string.EPS_MSID_CHOKEI_4));

		map.put("PrintMediaSize_YOU1", c.getString(R.string.EPS_MSID_YOKEI_1));
		map.put("PrintMediaSize_YOU3", c.getString(R.string.EPS_MSID_YOKEI_3));
		map.put("PrintMediaSize_YOU4", c.getString(R.string.EPS_MSID_YOKEI_4));
		map.put("PrintMediaSize_YOU2", c.getString(R.string.EPS_MSID_YOKEI_2));
		map.put("PrintMediaSize_KAKU2", c.getString(R.string.EPS_MSID_KAKU_2));
		map.put("PrintMediaSize_KAKU20", c.getString(R.string.EPS_MSID_KAKU_20));

		map.put("PrintMediaSize_MEISHI",c.getString(R.string.EPS_MSID_BUZCARD_55X91));
		map.put("PrintMediaSize_CARD",  c.getString(R.string.EPS_MSID_CARD_54X86));
		map.put("PrintMediaSize_Hivision",  c.getString(R.string.EPS_MSID_HIVISION));
		map.put("PrintMediaSize_EnvelopeDL",  c.getString(R.string.EPS_MSID_ENV_DL_P));
		map.put("PrintMediaSize_B6",c.getString(R.string.EPS_MSID_B6));
		map.put("PrintMediaSize_Executive", c.getString(R.string.EPS_MSID_EXECUTIVE));
		map.put("PrintMediaSize_8d5x13in", c.getString(R.string.EPS_MSID_8_5X13));
		map.put("PrintMediaSize_11x14in", c.getString(R.string.EPS_MSID_11X14));
		map.put("PrintMediaSize_EnvelopeNumber10", c.getString(R.string.EPS_MSID_ENV_10_P));

		map.put("PrintMediaSize_8K", c.getString(R.string.EPS_MSID_8K));
		map.put("PrintMediaSize_16K", c.getString(R.string.EPS_MSID_16K));
		map.put("PrintMediaSize_HalfLetter", c.getString(R.string.EPS_MSID_HALFLETTER));
   		map.put("PrintMediaSize_IndianLegal215x345mm", c.getString(R.string.EPS_MSID_INDIAN_LEGAL));
		map.put("PrintMediaSize_MexicoOficio8d5x13d4in", c.getString(R.string.EPS_MSID_MEXICO_OFICIO));
		map.put("PrintMediaSize_Oficio9_8d46x12d4in", c.getString(R.string.EPS_MSID_OFICIO9));

		// Quality choices run from Economy, mapped to the draft text, up to Best, mapped to the
		// extra-best text.
		map.put("PrintQuality", c.getString(R.string.quality));
		map.put("PrintQuality_Economy", c.getString(R.string.CopyQualityDraft));
		map.put("PrintQuality_Normal", c.getString(R.string.CopyQualityStandard));
		map.put("PrintQuality_High", c.getString(R.string.CopyQualityBest));
		map.put("PrintQuality_Best", c.getString(R.string.CopyQualityXBest));
		map.put("XScale", c.getString(R.string.copy_scale));
		map.put("XScale_FullSize", c.getString(R.string.XScale_FullSize));
		map.put("XScale_Custom", c.getString(R.string.XScale_Custom));
		map.put("XScale_Autofit", c.getString(R.string.XScale_Autofit));

		// Fixed conversions are keyed as XScale_ plus source size, _to_, and target size, and each
		// one points to its own resource.
		map.put("XScale_Letter_to_KG", c.getString(R.string.XScale_Letter_to_KG));
		map.put("XScale_KG_to_Letter", c.getString(R.string.XScale_KG_to_Letter));
		map.put("XScale_Letter_to_2L", c.getString(R.string.XScale_Letter_to_2L));
		map.put("XScale_2L_to_Letter", c.getString(R.string.XScale_2L_to_Letter));
		map.put("XScale_KG_to_A4", c.getString(R.string.XScale_KG_to_A4));
		map.put("XScale_A4_to_KG", c.getString(R.string.XScale_A4_to_KG));
		map.put("XScale_2L_to_A4", c.getString(R.string.XScale_2L_to_A4));
		map.put("XScale_A4_to_2L", c.getString(R.string.XScale_A4_to_2L));
		map.put("XScale_KG_to_8x10", c.getString(R.string.XScale_KG_to_8x10));
		map.put("XScale_8x10_to_2L", c.getString(R.string.XScale_8x10_to_2L));
		map.put("XScale_Legal_to_Letter", c.getString(R.string.XScale_Legal_to_Letter));
		map.put("XScale_A4_to_Postcard", c.getString(R.string.XScale_A4_to_Postcard));
		map.put("XScale_2L_to_Postcard", c.getString(R.string.XScale_2L_to_Postcard));
		map.put("XScale_L_to_Postcard", c.getString(R.string.XScale_L_to_Postcard));
		map.put("XScale_L_to_2L", c.getString(R.string.XScale_L_to_2L));
		map.put("XScale_Postcard_to_A4", c.getString(R.string.XScale_Postcard_to_A4));
		map.put("XScale_L_to_A4", c.getString(R.string.XScale_L_to_A4));
		map.put("XScale_A4_to_B5", c.getString(R.string.XScale_A4_to_B5));
		map.put("XScale_B5_to_A4", c.getString(R.string.XScale_B5_to_A4));
		map.put("XScale_2L_to_KG", c.getString(R.string.XScale_2L_to_KG));
		map.put("XScale_KG_to_2L", c.getString(R.string.XScale_KG_to_2L));
		map.put("XScale_A5_to_A4", c.getString(R.string.XScale_A5_to_A4));
		map.put("XScale_A4_to_A5", c.getString(R.string.XScale_A4_to_A5));
		map.put("XScale_A4_to_A3", c.getString(R.string.XScale_A4_to_A3));
		// The key reads 11x17 while the resource id reads USB; readers of the map must look the
		// key up exactly as written here.
		map.put("XScale_Letter_to_11x17", c.getString(R.string.XScale_Letter_to_USB));

		// From here on, keys come from the imported ECopyOptionItemKey and ECopyOptionItemChoice
		// in the rpcopy package, not from the copy package's ECopyOptionItem used above. Only
		// name() is stored, so the map does not record which enum a key came from.
		map.put(ECopyOptionItemKey.RepeatLayout.name(), c.getString(R.string.ECopyOptionItemKeyLayout));
		map.put(ECopyOptionItemChoice.RepeatLayout_twoRepeat.name(), c.getString(R.string.ECopyOptionItemChoiceLayout_2Repeat));
		map.put(ECopyOptionItemChoice.RepeatLayout_fourRepeat.name(), c.getString(R.string.ECopyOptionItemChoiceLayout_4Repeat));
		map.put(ECopyOptionItemChoice.RepeatLayout_autoRepeat.name(), c.getString(R.string.ECopyOptionItemChoiceLayout_AutoRepeat));
		// The option key is RemoveBackground but its choices are named XRemoveBackground_On and
		// XRemoveBackground_Off, so the choice keys cannot be built by prefixing the option key.
		map.put(ECopyOptionItemKey.RemoveBackground.name(), c.getString(R.string.ECopyOptionItemKeyXRemoveBackground));
		map.put(ECopyOptionItemChoice.XRemoveBackground_On.name(), c.getString(R.string.ECopyOptionItemChoiceXRemoveBackground_On));
		map.put(ECopyOptionItemChoice.XRemoveBackground_Off.name(), c.getString(R.string.ECopyOptionItemChoiceXRemoveBackground_Off));

		//Print a cut line
		map.put(ECopyOptionItemKey.XCutLine.name(), c.getString(R.string.ECopy_print_a_cut_line_option_key));
		// Each cut line setting has a _Dash choice beside its real choices, and each _Dash choice
		// maps to its own resource, separate from the other labels.
		map.put(ECopyOptionItemChoice.XCutLine_Dash.name(), c.getString(R.string.ECopyOptionItemChoiceXPrintCutLine_Dash));
		map.put(ECopyOptionItemChoice.XCutLine_On.name(), c.getString(R.string.ECopy_print_a_cut_line_option_key_on_item));
		map.put(ECopyOptionItemChoice.XCutLine_Off.name(), c.getString(R.string.ECopy_print_a_cut_line_option_key_off_item));
		//line style
		map.put(ECopyOptionItemKey.XCutLineStyle.name(), c.getString(R.string.ECopy_line_style_option_key));
		map.put(ECopyOptionItemChoice.XCutLineStyle_Dash.name(), c.getString(R.string.ECopyOptionItemChoiceXPrintCutLineStyle_Dash));
		map.put(ECopyOptionItemChoice.XCutLineStyle_Dot.name(), c.getString(R.string.ECopy_line_style_option_key_dotted_line_item));
		map.put(ECopyOptionItemChoice.XCutLineStyle_Continuous.name(), c.getString(R.string.ECopy_line_style_option_key_solidline_item));
		//line width
		map.put(ECopyOptionItemKey.XCutLineWeight.name(), c.getString(R.string.ECopy_line_width_option_key));
		// The option key is XCutLineWeight while its choice constants start with XCutLineWidth,
		// so, as with RemoveBackground, the key and choice prefixes differ.
		map.put(ECopyOptionItemChoice.XCutLineWidth_Dash.name(), c.getString(R.string.ECopyOptionItemChoiceXPrintCutLineWeight_Dash));
		map.put(ECopyOptionItemChoice.XCutLineWidth_Thin.name(), c.getString(R.string.ECopy_line_width_option_key_thin_item));
		map.put(ECopyOptionItemChoice.XCutLineWidth_Medium.name(), c.getString(R.string.ECopy_line_width_option_key_standard_item));//medium
		map.put(ECopyOptionItemChoice.XCutLineWidth_Thick.name(), c.getString(R.string.ECopy_line_width_option_key_thick_item));
	}
}
