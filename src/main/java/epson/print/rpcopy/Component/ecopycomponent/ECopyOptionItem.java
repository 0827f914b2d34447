/*
 * Models one copy setting reported by a remote copy device: it is either a list of choices with a
 * selected and a default index, or an integer range with a selected and a default value. The
 * static factories near the end ask an ERemoteCopy.ERemoteCopyOptionsResult for a parameter's
 * options and default, turn the parameter into an ECopyOptionItemKey, and map each option to an
 * ECopyOptionItemChoice through valueOf(key, param). Callers then read and change the selection
 * through the getters and select methods. Items can be sent between Android components as a
 * Parcelable; the parcel format stores remote value names, which are mapped back to choices when
 * read, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package epson.print.rpcopy.Component.ecopycomponent;

import android.os.Parcel;
import android.os.Parcelable;

import epson.print.rpcopy.Component.eremoteoperation.ERemoteCopy;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

/**
 * Only one of choiceArray and numberRange is built, chosen by choiceType; the other stays null.
 * Any method that reaches into the wrong one fails with a NullPointerException.
 */
public class ECopyOptionItem implements Parcelable
{
	/**
	 * Each key carries the remote parameter it stands for; key(ERemoteParam) further down does the
	 * reverse lookup.
	 */
	public enum ECopyOptionItemKey
	{
		ColorEffectsType(ERemoteOperation.ERemoteParam.color_effects_type),
		PrintMediaType(ERemoteOperation.ERemoteParam.print_media_type),
		PrintMediaSize(ERemoteOperation.ERemoteParam.print_media_size),
		PrintMediaSource(ERemoteOperation.ERemoteParam.print_media_source),
		PrintQuality(ERemoteOperation.ERemoteParam.print_quality),
		XDensity(ERemoteOperation.ERemoteParam.x_density),
		Copies(ERemoteOperation.ERemoteParam.copies),
		RepeatLayout(ERemoteOperation.ERemoteParam.layout),
		RemoveBackground(ERemoteOperation.ERemoteParam.x_remove_background),
		XCutLine(ERemoteOperation.ERemoteParam.x_cut_line),
		XCutLineStyle(ERemoteOperation.ERemoteParam.x_cut_line_style),
		XCutLineWeight(ERemoteOperation.ERemoteParam.x_cut_line_weight),
		InvalidKey(ERemoteOperation.ERemoteParam.x_null);
		
		/**
		 * The remote parameter name for this key, e.g. Copies holds copies and RepeatLayout holds
		 * layout.
		 */
		ERemoteOperation.ERemoteParam param;
		private ECopyOptionItemKey(ERemoteOperation.ERemoteParam param)
		{
	        this.param = param;
		}
	}
	
	/**
	 * Tells whether an item keeps its values in a ChoiceArray or in a NumberRange, and so which of
	 * the two getter groups below may be used.
	 */
	public enum ECopyOptionItemChoiceType
	{
		ChoiceArray,
		NumberRange,
	}
	
	/**
	 * Each choice pairs an option key with the remote value sent for it. Some remote values (on,
	 * off, dash) appear under several keys, so a value alone is not enough to find a choice;
	 * valueOf needs the key as well.
	 */
	public enum ECopyOptionItemChoice
	{
		ColorEffectsType_Color(ECopyOptionItemKey.ColorEffectsType, ERemoteOperation.ERemoteParam.color),
		ColorEffectsType_MonochromeGrayscale(ECopyOptionItemKey.ColorEffectsType, ERemoteOperation.ERemoteParam.monochrome_grayscale),
		
		PrintMediaSource_Top(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.top),
		PrintMediaSource_Bottom(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.bottom),
		PrintMediaSource_Rear(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.rear),
		PrintMediaSource_Manual(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.manual),
		
		PrintMediaType_Stationery(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery),
		PrintMediaType_PhotographicHighGloss(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.photographic_high_gloss),
		PrintMediaType_Photographic(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.photographic),
		PrintMediaType_PhotographicSemiGloss(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.photographic_semi_gloss),
		PrintMediaType_PhotographicGlossy(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.photographic_glossy),
		PrintMediaType_CustomMediaTypeEpson44(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_44),
		PrintMediaType_PhotographicMatte(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.photographic_matte),
		PrintMediaType_StationeryCoated(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery_coated),
		PrintMediaType_CustomMediaTypeEpson2A(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_2a),
		PrintMediaType_StationeryInkjet(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery_inkjet),
		PrintMediaType_CustomMediaTypeEpson1B(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_1b),
		PrintMediaType_CustomMediaTypeEpson02(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_02),
		PrintMediaType_CustomMediaTypeEpson19(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_19),
		PrintMediaType_Lebals(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.labels),
		PrintMediaType_Envelope(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.envelope),
		PrintMediaType_DBLMEISHI_HALFGROSSY(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_47),
		PrintMediaType_HagakiAtena(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_20),
		PrintMediaType_BussnessPlain(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_39),
		PrintMediaType_StationeryHeavyweight(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery_heavyweight),
		PrintMediaType_StationeryLetterhead(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery_letterhead),
		PrintMediaType_BrightColorPlain(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_46),

		PrintMediaSize_A4(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_a4_210x297mm),
		PrintMediaSize_B4(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jis_b4_257x364mm),
		PrintMediaSize_B5(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jis_b5_182x257mm),
		PrintMediaSize_L(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.oe_photo_l_3_5x5in),
		PrintMediaSize_2L(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_5x7_5x7in),
		PrintMediaSize_Postcard(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_hagaki_100x148mm),
		PrintMediaSize_KG(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_index_4x6_4x6in),
		PrintMediaSize_8x10in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_govt_letter_8x10in),
		PrintMediaSize_Letter(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_letter_8_5x11in),
		PrintMediaSize_Legal(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_legal_8_5x14in),
		PrintMediaSize_A5(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_a5_148x210mm),
		PrintMediaSize_254x305mm(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_4psize_254x305mm),
		PrintMediaSize_A3(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_a3_297x420mm),
		PrintMediaSize_US_B(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_ledger_11x17in),
		PrintMediaSize_A6(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_a6_105x148mm),
		PrintMediaSize_CHOU3(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_chou3_120x235mm),
		PrintMediaSize_CHOU4(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_chou4_90x205mm),
		PrintMediaSize_YOU1(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_18_120x176mm),
		PrintMediaSize_YOU3(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_1A_98x148mm),
		PrintMediaSize_YOU4(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_you4_105x235mm),
		PrintMediaSize_YOU2(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_c6_114x162mm),
		PrintMediaSize_KAKU2(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_kaku2_240x332mm),
		PrintMediaSize_KAKU20(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_c4_229x324mm),
		PrintMediaSize_MEISHI(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_cardsize_55x91mm),
		PrintMediaSize_CARD(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_creditcardsize_54x86mm),
		PrintMediaSize_Hivision(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_hivision_101_6x180_6mm),
		PrintMediaSize_EnvelopeDL(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_dl_110x220mm),
		PrintMediaSize_B6(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jis_b6_128x182mm),
		PrintMediaSize_Executive(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_executive_7_25x10_5in),
		PrintMediaSize_8d5x13in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_foolscap_8_5x13in),
		PrintMediaSize_11x14in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_edp_11x14in),
		PrintMediaSize_EnvelopeNumber10(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_number_10_4_125x9_5in),
		PrintMediaSize_8K(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_8k_270x390mm),
		PrintMediaSize_16K(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_16k_195x270mm),
		PrintMediaSize_HalfLetter(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_invoice_5_5x8_5in),
		PrintMediaSize_IndianLegal215x345mm(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_indianlegal_215x345mm),
		PrintMediaSize_MexicoOficio8d5x13d4in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_oficio_8_5x13_4in),
		PrintMediaSize_Oficio9_8d46x12d4in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_folio_sp_215x315mm),

		PrintQuality_Economy(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.draft),
		PrintQuality_Normal(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.normal),
		PrintQuality_High(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.high),
		PrintQuality_Best(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.best),
		
		RepeatLayout_twoRepeat(ECopyOptionItemKey.RepeatLayout, ERemoteOperation.ERemoteParam.two_repeat),
		RepeatLayout_fourRepeat(ECopyOptionItemKey.RepeatLayout, ERemoteOperation.ERemoteParam.four_repeat),
		RepeatLayout_autoRepeat(ECopyOptionItemKey.RepeatLayout, ERemoteOperation.ERemoteParam.auto_repeat),
		
		XRemoveBackground_On(ECopyOptionItemKey.RemoveBackground, ERemoteOperation.ERemoteParam.on),
		XRemoveBackground_Off(ECopyOptionItemKey.RemoveBackground, ERemoteOperation.ERemoteParam.off),
		
		XCutLine_Dash(ECopyOptionItemKey.XCutLine, ERemoteOperation.ERemoteParam.dash),
		XCutLine_On(ECopyOptionItemKey.XCutLine, ERemoteOperation.ERemoteParam.on),
		XCutLine_Off(ECopyOptionItemKey.XCutLine, ERemoteOperation.ERemoteParam.off),
		
		XCutLineStyle_Dash(ECopyOptionItemKey.XCutLineStyle, ERemoteOperation.ERemoteParam.dash),
		XCutLineStyle_Dot(ECopyOptionItemKey.XCutLineStyle, ERemoteOperation.ERemoteParam.dot),
		XCutLineStyle_Continuous(ECopyOptionItemKey.XCutLineStyle, ERemoteOperation.ERemoteParam.continuous),
		
		XCutLineWidth_Dash(ECopyOptionItemKey.XCutLineWeight, ERemoteOperation.ERemoteParam.dash),
		XCutLineWidth_Thin(ECopyOptionItemKey.XCutLineWeight, ERemoteOperation.ERemoteParam.thin),
		XCutLineWidth_Medium(ECopyOptionItemKey.XCutLineWeight, ERemoteOperation.ERemoteParam.medium),
		XCutLineWidth_Thick(ECopyOptionItemKey.XCutLineWeight, ERemoteOperation.ERemoteParam.thick);
		
		ECopyOptionItemKey key;
		ERemoteOperation.ERemoteParam param;
		private ECopyOptionItemChoice(ECopyOptionItemKey key, ERemoteOperation.ERemoteParam param)
		{
			this.param = param;
		}
		/**
		 * Returns the remote value of this choice; updateChoicesXCutLine compares it with dash to
		 * see whether the dashed cut line is selected.
		 */
		public ERemoteOperation.ERemoteParam getParam()
		{
            return this.param;
        }
		
		/**
		 * Finds the choice for a key and remote value, e.g. (PrintQuality, draft) gives
		 * PrintQuality_Economy. Keys with no case here (XDensity, Copies, InvalidKey) give null
		 * for any value, and so does a value that matches no case in the branch it starts in or in
		 * any later branch.
		 */
		public static ECopyOptionItemChoice valueOf(ECopyOptionItemKey key, ERemoteOperation.ERemoteParam type)
		{
			// A value not matched for its key falls through to the choices of the following keys.
			switch (key) {
				case ColorEffectsType:
					switch (type) {
						case color:
							return ColorEffectsType_Color;
						case monochrome_grayscale:
							return ColorEffectsType_MonochromeGrayscale;
					}
				case PrintMediaType:
					switch (type) {
						case stationery:
							return PrintMediaType_Stationery;
						case photographic_high_gloss:
							return PrintMediaType_PhotographicHighGloss;
						case photographic:
							return PrintMediaType_Photographic;
						case photographic_semi_gloss:
							return PrintMediaType_PhotographicSemiGloss;
						case photographic_glossy:
							return PrintMediaType_PhotographicGlossy;
						case custom_media_type_epson_44:
							return PrintMediaType_CustomMediaTypeEpson44;
						case photographic_matte:
							return PrintMediaType_PhotographicMatte;
						case stationery_coated:
							return PrintMediaType_StationeryCoated;
						case custom_media_type_epson_2a:
							return PrintMediaType_CustomMediaTypeEpson2A;
						case stationery_inkjet:
							return PrintMediaType_StationeryInkjet;
						case custom_media_type_epson_1b:
							return PrintMediaType_CustomMediaTypeEpson1B;
						case custom_media_type_epson_02:
							return PrintMediaType_CustomMediaTypeEpson02;
						case custom_media_type_epson_19:
							return PrintMediaType_CustomMediaTypeEpson19;
						
						case labels:
							return PrintMediaType_Lebals;
						case envelope:
							return PrintMediaType_Envelope;
						case custom_media_type_epson_47:
							return PrintMediaType_DBLMEISHI_HALFGROSSY;
						case custom_media_type_epson_20:
							return PrintMediaType_HagakiAtena;
						case custom_media_type_epson_39:
							return PrintMediaType_BussnessPlain;
						case custom_media_type_epson_46:
							return PrintMediaType_BrightColorPlain;
						case stationery_heavyweight:
							return PrintMediaType_StationeryHeavyweight;
						case stationery_letterhead:
							return PrintMediaType_StationeryLetterhead;
					}
				case PrintMediaSize:
					switch (type) {
						case iso_a4_210x297mm:
							return PrintMediaSize_A4;
						case jis_b4_257x364mm:
							return PrintMediaSize_B4;
						case jis_b5_182x257mm:
							return PrintMediaSize_B5;
						case oe_photo_l_3_5x5in:
							return PrintMediaSize_L;
						case na_5x7_5x7in:
							return PrintMediaSize_2L;
						case jpn_hagaki_100x148mm:
							return PrintMediaSize_Postcard;
						case na_index_4x6_4x6in:
							return PrintMediaSize_KG;
						case na_govt_letter_8x10in:
							return PrintMediaSize_8x10in;
						case na_letter_8_5x11in:
							return PrintMediaSize_Letter;
						case na_legal_8_5x14in:
							return PrintMediaSize_Legal;
						case iso_a5_148x210mm:
							return PrintMediaSize_A5;
						case custom_4psize_254x305mm:
							return PrintMediaSize_254x305mm;
						case iso_a3_297x420mm:
							return PrintMediaSize_A3;
						case na_ledger_11x17in:
							return PrintMediaSize_US_B;
						case iso_a6_105x148mm:
							return PrintMediaSize_A6;
						case jpn_chou3_120x235mm:
							return PrintMediaSize_CHOU3;
						case jpn_chou4_90x205mm:
							return PrintMediaSize_CHOU4;
						case custom_epson_18_120x176mm:
							return PrintMediaSize_YOU1;
						case custom_epson_1A_98x148mm:
							return PrintMediaSize_YOU3;
						case jpn_you4_105x235mm:
							return PrintMediaSize_YOU4;
						case iso_c6_114x162mm:
							return PrintMediaSize_YOU2;
						case jpn_kaku2_240x332mm:
							return PrintMediaSize_KAKU2;
						case iso_c4_229x324mm:
							return PrintMediaSize_KAKU20;
						case custom_cardsize_55x91mm:
							return PrintMediaSize_MEISHI;
						case custom_creditcardsize_54x86mm:
							return PrintMediaSize_CARD;
						case custom_hivision_101_6x180_6mm:
							return PrintMediaSize_Hivision;
						case iso_dl_110x220mm:
							return PrintMediaSize_EnvelopeDL;
						case jis_b6_128x182mm:
							return PrintMediaSize_B6;
						case na_executive_7_25x10_5in:
							return PrintMediaSize_Executive;
						case na_foolscap_8_5x13in:
							return PrintMediaSize_8d5x13in;
						case na_edp_11x14in:
							return PrintMediaSize_11x14in;
						case na_number_10_4_125x9_5in:
							return PrintMediaSize_EnvelopeNumber10;
						case om_8k_270x390mm:
							return PrintMediaSize_8K;
						case om_16k_195x270mm:
							return PrintMediaSize_16K;
						case na_invoice_5_5x8_5in:
							return PrintMediaSize_HalfLetter;
						case custom_epson_indianlegal_215x345mm:
							return PrintMediaSize_IndianLegal215x345mm;
						case na_oficio_8_5x13_4in:
							return PrintMediaSize_MexicoOficio8d5x13d4in;
						case om_folio_sp_215x315mm:
							return PrintMediaSize_Oficio9_8d46x12d4in;
					}
				case PrintMediaSource:
					switch (type) {
						case top:
							return PrintMediaSource_Top;
						case bottom:
							return PrintMediaSource_Bottom;
						case rear:
							return PrintMediaSource_Rear;
						case manual:
							return PrintMediaSource_Manual;
					}
				case PrintQuality:
					switch (type) {
						case draft:
							return PrintQuality_Economy;
						case normal:
							return PrintQuality_Normal;
						case high:
							return PrintQuality_High;
						case best:
							return PrintQuality_Best;
					}
				case RepeatLayout:
					switch (type) {
						case two_repeat:
							return RepeatLayout_twoRepeat;
						case four_repeat:
							return RepeatLayout_fourRepeat;
						case auto_repeat:
							return RepeatLayout_autoRepeat;
					}
				case RemoveBackground:
					switch (type) {
						case on:
							return XRemoveBackground_On;
						case off:
							return XRemoveBackground_Off;
					}
				case XCutLine:
					switch (type) {
						case on:
							return XCutLine_On;
						case off:
							return XCutLine_Off;
						// An unset value (x_null) counts as a dashed line for all three cut-line
						// keys, e.g. (XCutLineWeight, x_null) gives XCutLineWidth_Dash.
						case x_null:
						case dash:
							return XCutLine_Dash;
					}
				case XCutLineStyle:
					switch (type) {
						case x_null:
						case dash:
							return XCutLineStyle_Dash;
						case dot:
							return XCutLineStyle_Dot;
						case continuous:
							return XCutLineStyle_Continuous;
                    }
				case XCutLineWeight:
					switch (type) {
						case x_null:
						case dash:
							return XCutLineWidth_Dash;
						case thin:
							return XCutLineWidth_Thin;
						case medium:
							return XCutLineWidth_Medium;
						case thick:
							return XCutLineWidth_Thick;
					}
					// Reached only when an XCutLineWeight value matched none of its cases; the
					// method then returns null.
					break;
			}
			return null;
		}
	}
	
	/**
	 * Holds the list of choices and two positions in it. selectedChoice and defaultChoice are list
	 * indices, not choices, so they must be updated whenever the list is reordered or shrunk.
	 */
	class ChoiceArray
	{
		ArrayList<ECopyOptionItemChoice> choices;
		/**
		 * Index into choices of the current selection; getSelectedChoice turns an index that is
		 * out of range into null.
		 */
		int selectedChoice;
		int defaultChoice;
		
		public ChoiceArray()
		{
			choices = new ArrayList<ECopyOptionItemChoice>();
		}
		
		/**
		 * The new list holds the same choice constants, so later adds or removes on either list do
		 * not affect the other.
		 */
		public ChoiceArray(ChoiceArray choiceArray)
		{
			choices = new ArrayList<ECopyOptionItemChoice>();
			for (ECopyOptionItemChoice choice : choiceArray.choices) {
				choices.add(choice);
			}
			selectedChoice = choiceArray.selectedChoice;
			defaultChoice = choiceArray.defaultChoice;
		}
		
		/**
		 * Two arrays are equal only when they hold the same choices in the same order and point at
		 * the same selected and default positions. Comparing with != is enough because the entries
		 * are enum constants.
		 */
		@Override
		public boolean equals(Object object)
		{
			if (this == object) return true;
			if (!(object instanceof ChoiceArray)) return false;
			
			ChoiceArray otherChoiceArray = (ChoiceArray)object;
			
			if (selectedChoice != otherChoiceArray.selectedChoice) return false;
			if (defaultChoice != otherChoiceArray.defaultChoice) return false;
			
			if (choices.size() != otherChoiceArray.choices.size()) return false;
			for (int i = 0; i < choices.size(); i++) {
				if (choices.get(i) != otherChoiceArray.choices.get(i)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Range for a numeric option. selectValue clamps values into min..max, except exceptionValue,
	 * which is stored as is.
	 */
	class NumberRange
	{
		int min;
		int max;
		int selectedValue;
		int defaultValue;
		/**
		 * A marker value that selectValue accepts even when it lies outside min..max; items built
		 * by the int factory use DefaultExceptionValue (-10000).
		 */
		int exceptionValue;
		
		public NumberRange()
		{
		}
		
		/**
		 * All five fields are ints, so this copy shares no state with the source.
		 */
		public NumberRange(NumberRange numberRange)
		{
			min = numberRange.min;
			max = numberRange.max;
			selectedValue = numberRange.selectedValue;
			defaultValue = numberRange.defaultValue;
			exceptionValue = numberRange.exceptionValue;
		}
		
		@Override
		public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof NumberRange)) return false;
            
            NumberRange otherNumberRange = (NumberRange)object;
            return min == otherNumberRange.min &&
                max == otherNumberRange.max &&
                selectedValue == otherNumberRange.selectedValue &&
                defaultValue == otherNumberRange.defaultValue &&
                exceptionValue == otherNumberRange.exceptionValue;
        }
	}
	
	ECopyOptionItemKey key;
	ECopyOptionItemChoiceType choiceType;
	
	boolean enabled;
	boolean isLocalOption;
	/**
	 * Set only when choiceType is ChoiceArray.
	 */
	ChoiceArray choiceArray;
	/**
	 * Set only when choiceType is NumberRange.
	 */
	NumberRange numberRange;
	
	/**
	 * Exception value passed by the int factory createLocalOptionItem, so selectValue(-10000) is
	 * stored even though it lies below any usual minimum.
	 */
	static int DefaultExceptionValue = -10000;
	public static int CopyMagnificationAutofitValue = -999;
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Writes key name, choice type name, enabled and isLocalOption as 0/1, then either the choice
	 * list (count, one remote value name per entry, selected index, default index) or the five
	 * range ints. The Parcel constructor reads in exactly this order, so both must change
	 * together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(key.name());
		dest.writeString(choiceType.name());
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(isLocalOption ? 1 : 0);
		// Only the part that matches choiceType is written; the other part is null and would fail
		// if touched.
		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray) {
			dest.writeInt(this.choiceArray.choices.size());
			for (ECopyOptionItemChoice choice : this.choiceArray.choices) {
				// Writes the remote value name, not the choice name. A null entry is written as
				// x_null, which reads back as null.
				dest.writeString(choice != null ? choice.param.name() : ERemoteOperation.ERemoteParam.x_null.name());
			}
			dest.writeInt(this.choiceArray.selectedChoice);
			dest.writeInt(this.choiceArray.defaultChoice);
		}
		else {
			dest.writeInt(numberRange.min);
			dest.writeInt(numberRange.max);
			dest.writeInt(numberRange.selectedValue);
			dest.writeInt(numberRange.defaultValue);
			dest.writeInt(numberRange.exceptionValue);
		}
	}
	
	public static final Parcelable.Creator<ECopyOptionItem> CREATOR = new Parcelable.Creator<ECopyOptionItem>() {
		public ECopyOptionItem createFromParcel(Parcel in) {
			return new ECopyOptionItem(in);
		}
		public ECopyOptionItem[] newArray(int size) {
			return new ECopyOptionItem[size];
		}
	};
	
	/**
	 * Reads the fields in the order writeToParcel wrote them. Enum names are turned back with
	 * valueOf, which throws IllegalArgumentException for a name that no longer exists.
	 */
	ECopyOptionItem(Parcel in)
	{
		// The key is read first because each choice is rebuilt from the key plus its remote value;
		// e.g. dash under key XCutLineStyle gives XCutLineStyle_Dash rather than XCutLine_Dash.
		key = ECopyOptionItemKey.valueOf(in.readString());
		choiceType = ECopyOptionItemChoiceType.valueOf(in.readString());
        this.enabled = in.readInt() == 1;
        this.isLocalOption = in.readInt() == 1;
		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray) {
			this.choiceArray = new ChoiceArray();
			int choiceCount = in.readInt();
			for (int i = 0; i < choiceCount; i++) {
				ERemoteOperation.ERemoteParam param = ERemoteOperation.ERemoteParam.valueOf(in.readString());
				choiceArray.choices.add(ECopyOptionItemChoice.valueOf(key, param));
			}
			// The indices are restored as written and not checked against the rebuilt list size.
			this.choiceArray.selectedChoice = in.readInt();
			this.choiceArray.defaultChoice = in.readInt();
		}
		else {
			numberRange = new NumberRange();
			numberRange.min = in.readInt();
			numberRange.max = in.readInt();
			numberRange.selectedValue = in.readInt();
			numberRange.defaultValue = in.readInt();
			numberRange.exceptionValue = in.readInt();
		}
	}
	
	/**
	 * Deep-copies whichever holder choiceType selects, so changing the copy's selection or choice
	 * list leaves the original as it was.
	 */
	ECopyOptionItem(ECopyOptionItem item)
	{
		key = item.key;
		choiceType = item.choiceType;
		enabled = item.enabled;
		isLocalOption = item.isLocalOption;
		
		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray) {
			choiceArray = new ChoiceArray(item.choiceArray);
		}
		else {
			numberRange = new NumberRange(item.numberRange);
		}
	}
	
	/**
	 * enabled is not compared, so two items that differ only in whether they are enabled count as
	 * equal.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object) return true;
		if (!(object instanceof ECopyOptionItem)) return false;
		
		ECopyOptionItem otherItem = (ECopyOptionItem)object;
		
		if (key != otherItem.key) return false;
		if (choiceType != otherItem.choiceType) return false;
		if (isLocalOption != otherItem.isLocalOption) return false;

		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray) {
			return choiceArray.equals(otherItem.choiceArray);
		}
		else {
			return numberRange.equals(otherItem.numberRange);
		}
	}
	
	/**
	 * Builds a choice item from remote values in the device's order. The default index starts at 0
	 * and moves to the position of defaultSelection; with duplicates the last match wins. Example:
	 * [top, bottom, rear] with default bottom gives defaultChoice 1, selectedChoice 1, enabled
	 * true.
	 */
	ECopyOptionItem(ECopyOptionItemKey key, ArrayList<ERemoteOperation.ERemoteParam> choicesOfECopy, ERemoteOperation.ERemoteParam defaultSelection)
	{
		this.key = key;
		choiceType = ECopyOptionItemChoiceType.ChoiceArray;
		
		choiceArray = new ChoiceArray();
		choiceArray.defaultChoice = 0;
		
		for (ERemoteOperation.ERemoteParam param : choicesOfECopy) {
			// Each value is mapped through valueOf with this item's key; a value with no choice
			// for that key adds a null entry.
			choiceArray.choices.add(ECopyOptionItemChoice.valueOf(this.key, param));
			if (param == defaultSelection) {
				choiceArray.defaultChoice = choiceArray.choices.size() - 1;
			}
		}
		
		// A new item starts with its default selected.
		choiceArray.selectedChoice = choiceArray.defaultChoice;
		
		// An item with zero or one choice is disabled, since there is nothing to choose between.
		if (choicesOfECopy.size() > 1) {
			enabled = true;
		}
		else {
			enabled = false;
		}
	}
	
	/**
	 * Numeric items start enabled whatever the range, and select their default value;
	 * isLocalOption stays false unless a factory sets it.
	 */
	ECopyOptionItem(ECopyOptionItemKey key, int min, int max, int defaultValue, int exceptionValue)
	{
		this.key = key;
		choiceType = ECopyOptionItemChoiceType.NumberRange;
		enabled = true;
		
		numberRange = new NumberRange();
		numberRange.min = min;
		numberRange.max = max;
		numberRange.selectedValue = defaultValue;
		numberRange.defaultValue = defaultValue;
		numberRange.exceptionValue = exceptionValue;
	}
	
	public ECopyOptionItemKey getKey()
	{
		return this.key;
	}
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	public ECopyOptionItemChoiceType getChoiceType()
	{
		return this.choiceType;
	}
	
	/**
	 * This and the next three getters read numberRange, which is null for ChoiceArray items, so
	 * call them only when getChoiceType() is NumberRange.
	 */
	public int getMinimumValue()
	{
		return this.numberRange.min;
	}
	
	public int getMaximumValue()
	{
		return this.numberRange.max;
	}
	
	public int getDefaultValue()
	{
		return this.numberRange.defaultValue;
	}
	
	public int getSelectedValue()
	{
		return this.numberRange.selectedValue;
	}
	
	/**
	 * Clamps into min..max unless the value equals exceptionValue. Example with min 25, max 400
	 * and exception -999: 500 becomes 400, 10 becomes 25, and -999 is kept.
	 */
	public void selectValue(int value)
	{
		if (value == numberRange.exceptionValue) {
			numberRange.selectedValue = value;
		}
		else {
			numberRange.selectedValue = Math.min(Math.max(this.numberRange.min, value), this.numberRange.max);
		}
	}
	
	/**
	 * Returns the item's own list, not a copy, so a caller that changes it changes this item's
	 * choices and can leave the stored indices pointing at other entries.
	 */
	public ArrayList<ECopyOptionItemChoice> getSelectableChoices()
	{
		try {
			return this.choiceArray.choices;
		}
		catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Gives null when defaultChoice is not a valid index, e.g. for an empty list or after
	 * updateChoicesXCutLine has set it to -1.
	 */
	public ECopyOptionItemChoice getDefaultChoice()
	{
		try {
			return this.choiceArray.choices.get(this.choiceArray.defaultChoice);
		}
		catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Synchronized like selectChoice and updateChoicesXCutLine, so a read does not run while
	 * another thread changes the index or list through those methods.
	 */
	public synchronized ECopyOptionItemChoice getSelectedChoice()
	{
		try {
			return this.choiceArray.choices.get(this.choiceArray.selectedChoice);
		}
		catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Searches by reference and selects the first match. If the choice is not in the list, the
	 * current selection stays unchanged; the default index is never touched.
	 */
	public synchronized void selectChoice(ECopyOptionItemChoice choice)
	{
		int i = 0;
		for (ECopyOptionItemChoice c : this.choiceArray.choices) {
			if (c == choice) {
				this.choiceArray.selectedChoice = i;
				break;
			}
			i++;
		}
	}

	/**
	 * Keeps the cut-line list in step with the dashed choice. If dash is selected, the list is
	 * reduced to XCutLine_Dash alone; otherwise XCutLine_Dash is removed and both indices are
	 * found again. Either way enabled is recomputed from the new list size.
	 */
	public synchronized void updateChoicesXCutLine() 
	{
		// Needs a selected choice: when getSelectedChoice returns null, calling getParam on it
		// throws a NullPointerException.
		if (ERemoteOperation.ERemoteParam.dash.equals(this.getSelectedChoice().getParam())) {
			// A list that already holds just one choice is left as it is.
			if (this.choiceArray.choices.size() > 1) {
				this.choiceArray.choices.clear();
				this.choiceArray.choices.add(ECopyOptionItemChoice.XCutLine_Dash);
				this.choiceArray.selectedChoice = 0;
				this.choiceArray.defaultChoice = 0;
			}
		} 
		else {
			// The current choices are fetched before removal because removing shifts the entries
			// that follow Dash down by one.
			if (this.choiceArray.choices.indexOf(ECopyOptionItemChoice.XCutLine_Dash) != -1) {
				ECopyOptionItemChoice selectedChoice = this.getSelectedChoice();
				ECopyOptionItemChoice defaultChoice = this.getDefaultChoice();
				this.choiceArray.choices.remove(ECopyOptionItemChoice.XCutLine_Dash);
				// Example: [Dash, On, Off] with On selected and Dash as default becomes [On, Off],
				// selected 0 and default -1, so getDefaultChoice then returns null.
				this.choiceArray.selectedChoice = this.choiceArray.choices.indexOf(selectedChoice);
				this.choiceArray.defaultChoice = this.choiceArray.choices.indexOf(defaultChoice);
			}
		}
		
		// Same rule as the choice constructor: more than one choice enables the item.
		if (this.choiceArray.choices.size() > 1) {
			enabled = true;
		}
		else {
			enabled = false;
		}
	}
	
	/**
	 * Maps a copy type to the remote layout value; Standard, Photo and any type not listed give
	 * standard.
	 */
	static ERemoteOperation.ERemoteParam layoutOf(ECopyComponent.ECopyType type)
	{
		ERemoteOperation.ERemoteParam param = ERemoteOperation.ERemoteParam.standard;
		switch (type) {
			case Standard:
			case Photo:
				param = ERemoteOperation.ERemoteParam.standard;
				break;
			case Borderless:
				param = ERemoteOperation.ERemoteParam.borderless;
				break;
			case A4_2up:
			case B5_2up:
				param = ERemoteOperation.ERemoteParam.two_up;
				break;
			case A4_2up_Book:
			case B5_2up_Book:
				param = ERemoteOperation.ERemoteParam.two_up_book;
				break;
			case Mirror:
				param = ERemoteOperation.ERemoteParam.mirror;
				break;
			default:
				break;
		}
		return param;
	}
	
	/**
	 * Reverse of ECopyOptionItemKey.param for the twelve option parameters; any other value,
	 * including x_null, gives InvalidKey.
	 */
	static ECopyOptionItemKey key(ERemoteOperation.ERemoteParam param)
	{
		ECopyOptionItemKey key = ECopyOptionItemKey.InvalidKey;
		switch (param) {
			case color_effects_type:
				key = ECopyOptionItemKey.ColorEffectsType;
				break;
			case print_media_type:
				key = ECopyOptionItemKey.PrintMediaType;
				break;
			case print_media_size:
				key = ECopyOptionItemKey.PrintMediaSize;
				break;
			case print_media_source:
				key = ECopyOptionItemKey.PrintMediaSource;
				break;
			case print_quality:
				key = ECopyOptionItemKey.PrintQuality;
				break;
			case x_density:
				key = ECopyOptionItemKey.XDensity;
				break;
			case layout:
				key = ECopyOptionItemKey.RepeatLayout;
				break;
			case x_remove_background:
				key = ECopyOptionItemKey.RemoveBackground;
				break;
			case x_cut_line:
				key = ECopyOptionItemKey.XCutLine;
				break;
			case x_cut_line_style:
				key = ECopyOptionItemKey.XCutLineStyle;
				break;
			case x_cut_line_weight:
				key = ECopyOptionItemKey.XCutLineWeight;
				break;
			case copies:
				key = ECopyOptionItemKey.Copies;
				break;
			default:
				break;
		}
		return key;
	}
	
	/**
	 * Builds a device option from the parameter's option list and default. If the default is
	 * missing from the list, it is appended, so it still becomes a selectable choice; e.g. [top,
	 * bottom] with default rear becomes [top, bottom, rear] with defaultChoice 2.
	 */
	static ECopyOptionItem createOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options)
	{
		ArrayList<ERemoteOperation.ERemoteParam> choicesOfECopy = options.parameter_options(param);
		ERemoteOperation.ERemoteParam defaultSelection = options.parameter_default(param);
		
		boolean defaultFound = false;
		for (ERemoteOperation.ERemoteParam paramOfECopy : choicesOfECopy) {
			// Calls equals on defaultSelection, so a null default throws a NullPointerException
			// here.
			if (defaultSelection.equals(paramOfECopy)) {
				defaultFound = true;
				break;
			}
		}
		
		if (!defaultFound) {
			// This appends to the list returned by options, and that extra entry also counts
			// toward the more-than-one rule that enables the item.
			choicesOfECopy.add(defaultSelection);
		}
		
		return new ECopyOptionItem(key(param), choicesOfECopy, defaultSelection);
	}

	/**
	 * Same as createOptionItem but reads the local lists and does not append a missing default, so
	 * then the first choice becomes the default. The item is marked local.
	 */
	static ECopyOptionItem createLocalOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options)
	{
		ArrayList<ERemoteOperation.ERemoteParam> choicesOfECopy = options.local_options(param);
		ERemoteOperation.ERemoteParam defaultSelection = options.local_default(param);
		ECopyOptionItem item = new ECopyOptionItem(key(param), choicesOfECopy, defaultSelection);
		item.isLocalOption = true;
		return item;
	}

	/**
	 * Scale choices are not read directly; they are derived from the device's paper size options,
	 * while the default comes from the local defaults for param.
	 */
	static ECopyOptionItem createScaleOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options)
	{
		ArrayList<ERemoteOperation.ERemoteParam> paperSizeOptions = options.parameter_options(ERemoteOperation.ERemoteParam.print_media_size);
		// ScaleOptions is an inner class of ERemoteCopyOptionsResult, so it is created through
		// this options instance and is tied to it.
		ERemoteCopy.ERemoteCopyOptionsResult.ScaleOptions scaleOptionsClass = options.new ScaleOptions(paperSizeOptions);
		ArrayList<ERemoteOperation.ERemoteParam> scaleOptions = scaleOptionsClass.scale_options();
		ERemoteOperation.ERemoteParam defaultSelection = options.local_default(param);
		ECopyOptionItem item = new ECopyOptionItem(key(param), scaleOptions, defaultSelection);
		item.isLocalOption = true;
		return item;
	}

	/**
	 * Numeric local option with DefaultExceptionValue as its exception value; it starts enabled
	 * with defaultValue selected.
	 */
	static ECopyOptionItem createLocalOptionItem(ERemoteOperation.ERemoteParam param, int min, int max, int defaultValue)
	{
		ECopyOptionItem item = new ECopyOptionItem(key(param), min, max, defaultValue, DefaultExceptionValue);
		item.isLocalOption = true;
		return item;
	}
}
