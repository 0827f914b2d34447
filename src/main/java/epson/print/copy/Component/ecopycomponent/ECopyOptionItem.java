/*
 * Models one copy setting as either a list of named choices or a clamped integer range, each with
 * a default and a current selection. The static factories build items from a remote copy options
 * result: the option param is mapped to a key, each offered param is mapped to an
 * ECopyOptionItemChoice, and the item is flagged as local when it comes from the local option
 * lists. Only one of choiceArray and numberRange is filled, as chosen by choiceType, and the
 * accessors for each form assume that form is the one present. Items cross Android component
 * boundaries through Parcel, so writeToParcel and the Parcel constructor must read and write the
 * same fields in the same order.
 */
package epson.print.copy.Component.ecopycomponent;

import android.os.Parcel;
import android.os.Parcelable;

import epson.print.copy.Component.eremoteoperation.ERemoteCopy;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

public class ECopyOptionItem implements Parcelable {
	/**
	 * Each key is paired with the remote param that names the option on the wire; key(param)
	 * further down performs the reverse lookup.
	 */
	public enum ECopyOptionItemKey {
		ColorEffectsType(ERemoteOperation.ERemoteParam.color_effects_type),
		ScanContentType(ERemoteOperation.ERemoteParam.scan_content_type),
		PrintMediaType(ERemoteOperation.ERemoteParam.print_media_type),
		PrintMediaSize(ERemoteOperation.ERemoteParam.print_media_size),
		PrintMediaSource(ERemoteOperation.ERemoteParam.print_media_source),
		PrintQuality(ERemoteOperation.ERemoteParam.print_quality),
		PrintXBleed(ERemoteOperation.ERemoteParam.print_x_bleed),
		XDensity(ERemoteOperation.ERemoteParam.x_density),
		XApf(ERemoteOperation.ERemoteParam.x_apf),
		XColorRestoration(ERemoteOperation.ERemoteParam.x_color_restoration),
		XBorderless(ERemoteOperation.ERemoteParam.x_borderless),
		
		CopyMagnification(ERemoteOperation.ERemoteParam.copy_magnification),
		Copies(ERemoteOperation.ERemoteParam.copies),
		XScale(ERemoteOperation.ERemoteParam.x_scale),
		
		/**
		 * Returned by key(param) for any param that names none of the options above; it is paired
		 * with x_null.
		 */
		InvalidKey(ERemoteOperation.ERemoteParam.x_null);
		
		/**
		 * The remote option name this key stands for, set once by the enum constructor.
		 */
		ERemoteOperation.ERemoteParam param;
		private ECopyOptionItemKey(ERemoteOperation.ERemoteParam param){
			this.param = param;
		}
	};
	
	
	/**
	 * Android uses this creator to rebuild items from a Parcel; createFromParcel delegates to the
	 * package-private Parcel constructor.
	 */
	public final static Parcelable.Creator<ECopyOptionItem> CREATOR= new Parcelable.Creator<ECopyOptionItem>() {  
        public ECopyOptionItem createFromParcel(Parcel source) {
            return new ECopyOptionItem(source);  
        }  

        public ECopyOptionItem[] newArray(int size) {  
            return new ECopyOptionItem[size];  
        }  
    };
    
	
	/**
	 * Zero means the parcel carries no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		
		return 0;
	}

	/**
	 * Layout is key name, choice type name, enabled and local flags as 0 or 1 ints, then the
	 * form-specific fields. Enum values travel as their name() strings, so renaming an enum
	 * constant breaks parcels written by code that still uses the old name.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key.name());
		dest.writeString(choiceType.name());
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(isLocalOption ? 1 : 0);
		
		// Only the form named by choiceType is written; the other, null, sub-object is never
		// touched.
		switch (choiceType) {
		case ChoiceArray:
			{
    			// The count comes first so the reader knows how many choice strings follow.
    			dest.writeInt(choiceArray.choices.size());
    			for(ECopyOptionItemChoice choice : choiceArray.choices){
    				// A null entry, left where valueOf found no matching choice, is written as
    				// x_null so the string count still matches the list size.
    				dest.writeString(choice != null ? choice.param.name() : ERemoteOperation.ERemoteParam.x_null.name());
    			}
    			// Selected and default are list indexes, not choice names, so they stay valid only
    			// while the list keeps the same order.
    			dest.writeInt(choiceArray.selectedChoice);
    			dest.writeInt(choiceArray.defaultChoice);
			}
			break;
		case NumberRange:
			{
				dest.writeInt(numberRange.min);
				dest.writeInt(numberRange.max);
				dest.writeInt(numberRange.selectedValue);
				dest.writeInt(numberRange.defaultValue);
				dest.writeInt(numberRange.exceptionValue);
			}
			break;
		}
		
	}
	
	/**
	 * Mirrors writeToParcel field for field; the enum valueOf calls throw IllegalArgumentException
	 * if a string names no constant.
	 */
	ECopyOptionItem(Parcel parcel){
		key = ECopyOptionItemKey.valueOf(parcel.readString());
		choiceType = ECopyOptionItemChoiceType.valueOf(parcel.readString());
		enabled = parcel.readInt() == 1 ? true : false;
		isLocalOption = parcel.readInt() == 1 ? true : false;
		
		switch (choiceType) {
		case ChoiceArray:
			{
				choiceArray = new ChoiceArray();
    			int numberOfChoice = parcel.readInt();
    			for(int i = 0; i < numberOfChoice; i++){
    				ERemoteOperation.ERemoteParam param = ERemoteOperation.ERemoteParam.valueOf(parcel.readString());
    				// Choices are rebuilt from key and param rather than read by enum name. An
    				// x_null written for a null entry matches no case in valueOf, so it comes back
    				// as null and list positions are kept.
    				choiceArray.choices.add(ECopyOptionItemChoice.valueOf(key, param));
    			}
    			// Indexes are restored as written and are not checked against the list size; the
    			// getters catch any resulting IndexOutOfBoundsException.
    			choiceArray.selectedChoice = parcel.readInt();
    			choiceArray.defaultChoice = parcel.readInt();
			}
			break;
		case NumberRange:
			{
				numberRange = new NumberRange();
				numberRange.min = parcel.readInt();
				numberRange.max = parcel.readInt();
				numberRange.selectedValue = parcel.readInt();
				numberRange.defaultValue = parcel.readInt();
				numberRange.exceptionValue = parcel.readInt();
			}
			break;
		}
	}
	
	/**
	 * Selects which sub-object of an item is populated.
	 */
	public enum ECopyOptionItemChoiceType {
		ChoiceArray,
		NumberRange,
	}
	
	/**
	 * Every selectable value pairs the option key it belongs to with the remote param sent for it.
	 * The same param can appear under several keys (standard, on, off, photographic), so the param
	 * alone does not identify a choice.
	 */
	public enum ECopyOptionItemChoice {
		//ColorEffectsType
		ColorEffectsType_Color(ECopyOptionItemKey.ColorEffectsType, ERemoteOperation.ERemoteParam.color),
		ColorEffectsType_MonochromeGrayscale(ECopyOptionItemKey.ColorEffectsType, ERemoteOperation.ERemoteParam.monochrome_grayscale),
		//ScanContentType
		ScanContentType_Text(ECopyOptionItemKey.ScanContentType, ERemoteOperation.ERemoteParam.text),
		ScanContentType_Mixed(ECopyOptionItemKey.ScanContentType, ERemoteOperation.ERemoteParam.mixed),
		ScanContentType_Photographic(ECopyOptionItemKey.ScanContentType, ERemoteOperation.ERemoteParam.photographic),
		//PrintMediaSource
		PrintMediaSource_Top(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.top),
		PrintMediaSource_Bottom(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.bottom),
		PrintMediaSource_Rear(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.rear),
		PrintMediaSource_Manual(ECopyOptionItemKey.PrintMediaSource, ERemoteOperation.ERemoteParam.manual),
		//PrintMediaType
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
		PrintMediaType_HagakiAtena(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_20),	    //"HAGAKI ATENA"
		PrintMediaType_BussnessPlain(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.custom_media_type_epson_39),	//"BUSSNESS PLAIN"
		PrintMediaType_StationeryHeavyweight(ECopyOptionItemKey.PrintMediaType, ERemoteOperation.ERemoteParam.stationery_heavyweight), //"Heavyweight Paper"
		PrintMediaType_StationeryLetterhead(ECopyOptionItemKey.PrintMediaType,ERemoteOperation.ERemoteParam.stationery_letterhead),   //"Letterhead"
		PrintMediaType_BrightColorPlain(ECopyOptionItemKey.PrintMediaType,ERemoteOperation.ERemoteParam.custom_media_type_epson_46),
		//PrintMediaSize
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
		PrintMediaSize_YOU1(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_18_120x176mm), //YOU1
		PrintMediaSize_YOU3(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_1A_98x148mm), //YOU3
		PrintMediaSize_YOU4(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_you4_105x235mm),
		PrintMediaSize_YOU2(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_c6_114x162mm),
		PrintMediaSize_KAKU2(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.jpn_kaku2_240x332mm),
		PrintMediaSize_KAKU20(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_c4_229x324mm),
		PrintMediaSize_MEISHI(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_cardsize_55x91mm),
		PrintMediaSize_CARD(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_creditcardsize_54x86mm), //CARD--CARD SIZE
		PrintMediaSize_Hivision(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_hivision_101_6x180_6mm),
		PrintMediaSize_EnvelopeDL(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.iso_dl_110x220mm), //EnvelopeDL
		PrintMediaSize_B6(ECopyOptionItemKey.PrintMediaSize,ERemoteOperation.ERemoteParam.jis_b6_128x182mm),           //B6
		PrintMediaSize_Executive(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_executive_7_25x10_5in),
		PrintMediaSize_8d5x13in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_foolscap_8_5x13in), //8d5 x 13in
		PrintMediaSize_11x14in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_edp_11x14in),         //11in*14in
		PrintMediaSize_EnvelopeNumber10(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_number_10_4_125x9_5in),//Envelope Number 10
		PrintMediaSize_8K(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_8k_270x390mm),           //8k
		PrintMediaSize_16K(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_16k_195x270mm),         //16k
		PrintMediaSize_HalfLetter(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_invoice_5_5x8_5in),//Half Letter 
		PrintMediaSize_IndianLegal215x345mm(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.custom_epson_indianlegal_215x345mm), //Indian Legal 215*345MM
		PrintMediaSize_MexicoOficio8d5x13d4in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.na_oficio_8_5x13_4in),           //Mexico(oficio)8d5x13d4in
		PrintMediaSize_Oficio9_8d46x12d4in(ECopyOptionItemKey.PrintMediaSize, ERemoteOperation.ERemoteParam.om_folio_sp_215x315mm), //Oficio9-8d46x12d4in
		//PrintXBleed
		PrintXBleed_Standard(ECopyOptionItemKey.PrintXBleed, ERemoteOperation.ERemoteParam.standard),
		PrintXBleed_Midium(ECopyOptionItemKey.PrintXBleed, ERemoteOperation.ERemoteParam.midium),
		PrintXBleed_Minimum(ECopyOptionItemKey.PrintXBleed, ERemoteOperation.ERemoteParam.minimum),
		//PrintQuality
		PrintQuality_Economy(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.draft),
		PrintQuality_Normal(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.normal),
		PrintQuality_High(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.high),
		PrintQuality_Best(ECopyOptionItemKey.PrintQuality, ERemoteOperation.ERemoteParam.best),
		//XApf
		XApf_On(ECopyOptionItemKey.XApf, ERemoteOperation.ERemoteParam.on),
		XApf_Off(ECopyOptionItemKey.XApf, ERemoteOperation.ERemoteParam.off), 
		//XColorRestoration
		XColorRestoration_On(ECopyOptionItemKey.XColorRestoration, ERemoteOperation.ERemoteParam.on),
		XColorRestoration_Off(ECopyOptionItemKey.XColorRestoration, ERemoteOperation.ERemoteParam.off),
		//XBorderless
		XBorderless_Borderless(ECopyOptionItemKey.XBorderless, ERemoteOperation.ERemoteParam.borderless),
		XBorderless_Standard(ECopyOptionItemKey.XBorderless, ERemoteOperation.ERemoteParam.standard),
		
		//XScale
		XScale_FullSize(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_fullsize),
		XScale_Custom(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_custom),
		XScale_Autofit(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_autofit),
		XScale_A4_to_Postcard(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_postcard),
		XScale_2L_to_Postcard(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_2l_to_postcard),
		XScale_L_to_Postcard(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_l_to_postcard),
		XScale_L_to_2L(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_l_to_2l),
		XScale_2L_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_2l_to_a4),
		XScale_Postcard_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_postcard_to_a4),
		XScale_L_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_l_to_a4),
		XScale_A4_to_B5(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_b5),
		XScale_B5_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_b5_to_a4),
		XScale_Letter_to_KG(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_letter_to_kg),
		XScale_KG_to_Letter(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_kg_to_letter),
		XScale_Letter_to_2L(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_letter_to_2l),
		XScale_2L_to_Letter(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_2l_to_letter),
		XScale_KG_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_kg_to_a4),
		XScale_A4_to_KG(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_kg),
		XScale_A4_to_2L(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_2l),
		XScale_KG_to_8x10(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_kg_to_8x10),
		XScale_8x10_to_2L(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_8x10_to_2l),
		XScale_Legal_to_Letter(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_legal_to_letter),
		XScale_2L_to_KG(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_2l_to_kg),
		XScale_KG_to_2L(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_kg_to_2l),
		XScale_A5_to_A4(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a5_to_a4),
		XScale_A4_to_A5(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_a5),
		XScale_A4_to_A3(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_a4_to_a3),
		XScale_Letter_to_11x17(ECopyOptionItemKey.XScale, ERemoteOperation.ERemoteParam.x_scale_letter_to_11x17),
		;
		
		ECopyOptionItemKey key;
		ERemoteOperation.ERemoteParam param;
		/**
		 * The remote value to send when this choice is selected.
		 */
		public ERemoteOperation.ERemoteParam getParam(){
			return param;
		};

		private ECopyOptionItemChoice(ECopyOptionItemKey key, ERemoteOperation.ERemoteParam param){
			this.param = param;
		}
		
		/**
		 * Looks a choice up by key and param. Keys with no choice list (XDensity,
		 * CopyMagnification, Copies, InvalidKey) go to the default branch and return null. A param
		 * that matches nothing from its key onward reaches the final return null. Example: key
		 * PrintQuality with param best returns PrintQuality_Best.
		 */
		public static ECopyOptionItemChoice valueOf(ECopyOptionItemKey key, ERemoteOperation.ERemoteParam param){
			// a param not matched under its key falls through to the following keys' choices
			switch (key) {
			case ColorEffectsType:
				switch (param) {
				case color:
					return ColorEffectsType_Color;
				case monochrome_grayscale:
					return ColorEffectsType_MonochromeGrayscale;
				default:
					break;
				}
			case ScanContentType:
				switch (param) {
				case text:
					return ScanContentType_Text;
				case mixed:
					return ScanContentType_Mixed;
				case photographic:
					return ScanContentType_Photographic;
				default:
					break;
				}
			case PrintMediaType:
				switch (param) {
				case photographic:
					return PrintMediaType_Photographic;
				case stationery:
					return PrintMediaType_Stationery;
				case photographic_high_gloss:
					return PrintMediaType_PhotographicHighGloss;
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
				case stationery_heavyweight:
					return PrintMediaType_StationeryHeavyweight;
				case stationery_letterhead:
					return PrintMediaType_StationeryLetterhead;
				case custom_media_type_epson_46:
					return PrintMediaType_BrightColorPlain;
				default:
					break;
				}
			case PrintMediaSize:
				switch (param) {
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
				default:
					break;
				}
			case PrintMediaSource:
				switch (param) {
				case top:
					return PrintMediaSource_Top;
				case bottom:
					return PrintMediaSource_Bottom;
				case rear:
					return PrintMediaSource_Rear;
				case manual:
					return PrintMediaSource_Manual;
				default:
					break;
				}
			case PrintQuality:
				switch (param) {
				case draft:
					return PrintQuality_Economy;
				case normal:
					return PrintQuality_Normal;
				case high:
					return PrintQuality_High;
				case best:
					return PrintQuality_Best;
				default:
					break;
				}
			case PrintXBleed:
				switch (param) {
				case standard:
					return PrintXBleed_Standard;
				case midium:
					return PrintXBleed_Midium;
				case minimum:
					return PrintXBleed_Minimum;
				default:
					break;
				}
			case XApf:
				switch (param) {
				case on:
					return XApf_On;
				case off:
					return XApf_Off;
				default:
					break;
				}
			case XColorRestoration:
				switch (param) {
				case on:
					return XColorRestoration_On;
				case off:
					return XColorRestoration_Off;
				default:
					break;
				}
			case XBorderless:
				switch (param) {
				case standard:
					return XBorderless_Standard;
				case borderless:
					return XBorderless_Borderless;
				default:
					break;
				}
			case XScale:
				switch (param) {
				case x_scale_fullsize:      
					return XScale_FullSize;
				case x_scale_custom:
					return XScale_Custom;
				case x_scale_autofit:
					return XScale_Autofit;
				case x_scale_a4_to_postcard:
					return XScale_A4_to_Postcard;
				case x_scale_2l_to_postcard:
					return XScale_2L_to_Postcard;
				case x_scale_l_to_postcard:
					return XScale_L_to_Postcard;
				case x_scale_l_to_2l:
					return XScale_L_to_2L;
				case x_scale_2l_to_a4:
					return XScale_2L_to_A4;
				case x_scale_a4_to_2l:
					return XScale_A4_to_2L;
				case x_scale_postcard_to_a4:
					return XScale_Postcard_to_A4;
				case x_scale_l_to_a4:
					return XScale_L_to_A4;
				case x_scale_a4_to_b5:
					return XScale_A4_to_B5;
				case x_scale_b5_to_a4:
					return XScale_B5_to_A4;
				case x_scale_letter_to_kg:
					return XScale_Letter_to_KG;
				case x_scale_kg_to_letter:
					return XScale_KG_to_Letter;
				case x_scale_letter_to_2l:
					return XScale_Letter_to_2L;
				case x_scale_2l_to_letter:
					return XScale_2L_to_Letter;
				case x_scale_kg_to_a4:
					return XScale_KG_to_A4;
				case x_scale_a4_to_kg:
					return XScale_A4_to_KG;
				case x_scale_kg_to_8x10:
					return XScale_KG_to_8x10;
				case x_scale_8x10_to_2l:
					return XScale_8x10_to_2L;
				case x_scale_legal_to_letter:
					return XScale_Legal_to_Letter;
				case x_scale_2l_to_kg:
					return XScale_2L_to_KG;
				case x_scale_kg_to_2l:
					return XScale_KG_to_2L;
				case x_scale_a5_to_a4:
					return XScale_A5_to_A4;
				case x_scale_a4_to_a5:
					return XScale_A4_to_A5;
				case x_scale_a4_to_a3:
					return XScale_A4_to_A3;
				case x_scale_letter_to_11x17:
					return XScale_Letter_to_11x17;
				default:
					break;
				}
				// This ends the last case, so an unmatched XScale param leaves the switch and
				// returns null below.
				break;
			default:
				return null;
			}
			
			return null;
		}
	}

	
	/**
	 * Public constant holding -999; the code here does not read it.
	 */
	public static int CopyMagnificationAutofitValue = -999;
	/**
	 * Exception value given to every range item built by the factories here; selectValue stores
	 * this value without clamping.
	 */
	static int DefaultExceptionValue = -10000;
	
	/**
	 * The option this item configures, set by every constructor.
	 */
	ECopyOptionItemKey key;
	/**
	 * For choice items this is true only when more than one value is offered; range items always
	 * start as true.
	 */
	boolean enabled;
	ECopyOptionItemChoiceType choiceType;
	ChoiceArray choiceArray;
	NumberRange numberRange;
	
	/**
	 * True for items built by the createLocal and createScale factories, which draw on the local
	 * option lists instead of the device parameter lists.
	 */
	boolean isLocalOption;
	
	
	
	/**
	 * Copies the active form into a new sub-object, so selecting on the copy leaves the original's
	 * selection alone. The choice constants themselves are shared.
	 */
	ECopyOptionItem(ECopyOptionItem item){
		key = item.key;
		choiceType = item.choiceType;
		enabled = item.enabled;
		isLocalOption = item.isLocalOption;
		
		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray){
			choiceArray = new ChoiceArray(item.choiceArray);
		} else {
			numberRange = new NumberRange(item.numberRange);
		}
	}
	
	/**
	 * Compares key, choice type, local flag and then the active sub-object. The enabled flag is
	 * not compared, so two items that differ only in enabled are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ECopyOptionItem)) {
			return false;
		}
		
		final ECopyOptionItem item = (ECopyOptionItem) o;
		
		if (key != item.key){
			return false;
		}
		
		if (choiceType != item.choiceType){
			return false;
		}
		
		if (isLocalOption != item.isLocalOption){
			return false;
		}
		
		// The type check above guarantees both items have the same sub-object filled.
		if (choiceType == ECopyOptionItemChoiceType.ChoiceArray){
			return this.choiceArray.equals(item.choiceArray);
		} else {
			return this.numberRange.equals(item.numberRange);
		}
	}
	
	public ECopyOptionItemKey getKey(){ 
		return key; 
	}
	
	public boolean isEnabled(){
		return enabled; 
	}
	
	public ECopyOptionItemChoiceType getChoiceType() { 
		return choiceType; 
	}

	// number range
	public int getMinimumValue() {
		return numberRange.min;
	}
	
	public int getMaximumValue() { 
		return numberRange.max; 
	}
	
	public int getDefaultValue() { 
		return numberRange.defaultValue; 
	}
	
	/**
	 * The default is stored as given, but the selection passes through selectValue's clamp.
	 * Example: with range 25..400, setDefaultValue(500) stores default 500 and selected 400.
	 */
	protected void setDefaultValue(int value) { 
		numberRange.defaultValue = value;
        selectValue(value);
	}
	
	public int getSelectedValue() { 
		return numberRange.selectedValue; 
	}
	
	/**
	 * Values other than the exception value are clamped into min..max. Example: with min 1, max 99
	 * and exception -10000, selecting 150 gives 99, selecting 0 gives 1, and selecting -10000 is
	 * stored as -10000.
	 */
	public void selectValue(int value) {
		numberRange.selectedValue = (value != numberRange.exceptionValue) ?
		Math.min(Math.max(numberRange.min, value), numberRange.max): value;
	}
	
	// choice array
	
	public ArrayList<ECopyOptionItemChoice> getSelectableChoices(){
		// Returns the live list, so changes a caller makes to it alter this item.
		try {
			return choiceArray.choices;
		} catch (IndexOutOfBoundsException e) {
			return null;
		} 
	}
	
	/**
	 * With an empty list, defaultChoice is 0 and get(0) throws, so the catch turns that case into
	 * null. A stored null entry is also returned as null.
	 */
	public ECopyOptionItemChoice getDefaultChoice(){
		try {
			return choiceArray.choices.get(choiceArray.defaultChoice);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}		
	}
	
	/**
	 * Same index lookup as getDefaultChoice, returning null when the stored index is out of range.
	 */
	public ECopyOptionItemChoice getSelectedChoice(){
		try {
			return choiceArray.choices.get(choiceArray.selectedChoice);
		} catch (IndexOutOfBoundsException e) {
			return null;
		} 
		
	}
	
	/**
	 * Matches by identity and stops at the first hit, so with duplicates the lowest index wins. A
	 * choice not in the list, including null when no entry is null, leaves the selection
	 * unchanged.
	 */
	public void selectChoice(ECopyOptionItemChoice choice){
		int count = 0;
		for(ECopyOptionItemChoice choiceIter : choiceArray.choices){
			if (choiceIter == choice){
				choiceArray.selectedChoice = count;
				break;
			}
			
			count++;
		}			
	}
	
	/**
	 * Maps a copy type to its layout param. Standard and Photo both give standard, and the A4 and
	 * B5 variants share two_up or two_up_book. Any type not listed keeps the initial standard.
	 */
	static ERemoteOperation.ERemoteParam layoutOf(ECopyComponent.ECopyType copyType) {
		
		ERemoteOperation.ERemoteParam param = ERemoteOperation.ERemoteParam.standard;
		switch (copyType) {
		case Standard:
			param = ERemoteOperation.ERemoteParam.standard;
			break;
		case Photo:
			param = ERemoteOperation.ERemoteParam.standard;
			break;
		case Borderless:
			param = ERemoteOperation.ERemoteParam.borderless;
			break;
		case A4_2up:
			param = ERemoteOperation.ERemoteParam.two_up;
			break;
		case B5_2up:
			param = ERemoteOperation.ERemoteParam.two_up;
			break;
		case A4_2up_Book:
			param = ERemoteOperation.ERemoteParam.two_up_book;
			break;
		case B5_2up_Book:
			param = ERemoteOperation.ERemoteParam.two_up_book;
			break;
		case Mirror:
			param = ERemoteOperation.ERemoteParam.mirror;
			break;
		}
		
		return param;
	}
	
	/**
	 * Reverse of the key enum's param pairing; any param that is not an option name gives
	 * InvalidKey.
	 */
	static ECopyOptionItemKey key(ERemoteOperation.ERemoteParam param){
		ECopyOptionItemKey key = ECopyOptionItemKey.InvalidKey;
		
		switch (param){
		case color_effects_type:
			key = ECopyOptionItemKey.ColorEffectsType;
			break;
		case scan_content_type:
			key = ECopyOptionItemKey.ScanContentType;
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
		case print_x_bleed:
			key = ECopyOptionItemKey.PrintXBleed;
			break;
		case x_density:
			key = ECopyOptionItemKey.XDensity;
			break;
		case x_apf:
			key = ECopyOptionItemKey.XApf;
			break;
		case x_color_restoration:
			key = ECopyOptionItemKey.XColorRestoration;
			break;
		case x_borderless:
			key = ECopyOptionItemKey.XBorderless;
			break;
		case copy_magnification:
			key = ECopyOptionItemKey.CopyMagnification;
			break;
		case copies:
			key = ECopyOptionItemKey.Copies;
			break;
		case x_scale:
			key = ECopyOptionItemKey.XScale;
			break;
		default:
			break;
		}
		
		return key;
	}

	/**
	 * Builds a choice item from the device parameter list and default for this param. Offered
	 * values that have no matching choice end up as null entries.
	 */
	static ECopyOptionItem createOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options){
		ArrayList<ERemoteOperation.ERemoteParam> parameter_options = options.parameter_options(param);
		ERemoteOperation.ERemoteParam parameter_default = options.parameter_default(param);
		return new ECopyOptionItem(key(param), parameter_options, parameter_default);
	}
	/**
	 * Public entry point for a device-side integer range item. It starts enabled with the
	 * selection at the default, and it uses the shared exception value.
	 */
	public static ECopyOptionItem createOptionItem(ERemoteOperation.ERemoteParam param, int min, int max, int defaultValue){
		return new ECopyOptionItem(key(param), min, max, defaultValue, DefaultExceptionValue);
	}
	
	/**
	 * Same as createOptionItem but reads the local option list and default, and flags the item as
	 * local.
	 */
	static ECopyOptionItem createLocalOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options){
		ArrayList<ERemoteOperation.ERemoteParam> parameter_options = options.local_options(param);
		ERemoteOperation.ERemoteParam parameter_default = options.local_default(param);
		ECopyOptionItem item = new ECopyOptionItem(key(param), parameter_options, parameter_default);
		item.isLocalOption = true;
		return item;
	}
	
	/**
	 * Scale choices are derived from the media sizes the device offers for print_media_size,
	 * passed through ScaleOptions, while the default comes from the local defaults for this param.
	 */
	static ECopyOptionItem createScaleOptionItem(ERemoteOperation.ERemoteParam param, ERemoteCopy.ERemoteCopyOptionsResult options){
		ArrayList<ERemoteOperation.ERemoteParam> parameter_sizes = options.parameter_options(ERemoteOperation.ERemoteParam.print_media_size);
		ERemoteCopy.ERemoteCopyOptionsResult.ScaleOptions scaleOptions = options.new ScaleOptions(parameter_sizes);
		ArrayList<ERemoteOperation.ERemoteParam> parameter_options = scaleOptions.scale_options();
		ERemoteOperation.ERemoteParam parameter_default = options.local_default(param);
		ECopyOptionItem item = new ECopyOptionItem(key(param), parameter_options, parameter_default);
		item.isLocalOption = true;
		return item;
	}
	
	/**
	 * Local counterpart of the public range factory; it differs only in setting isLocalOption.
	 */
	static ECopyOptionItem createLocalOptionItem(ERemoteOperation.ERemoteParam param, int min, int max, int defaultValue){
		
		ECopyOptionItem item = new ECopyOptionItem(key(param), min, max, defaultValue, DefaultExceptionValue);
		item.isLocalOption = true;
		
		return item;
	}

	
	/**
	 * Ordered choice list with selected and default positions held as indexes into it.
	 */
	class ChoiceArray{
		ArrayList<ECopyOptionItemChoice> choices = new ArrayList<ECopyOptionItemChoice>();
		int selectedChoice;
		int defaultChoice;
		
		
		public ChoiceArray(){
			
		}
		/**
		 * Copies the references into a new list, so adding to or removing from one list does not
		 * affect the other.
		 */
		public ChoiceArray(ChoiceArray choiceArray){
			
			for(ECopyOptionItemChoice choice : choiceArray.choices){
				choices.add(choice);
			}
			
			selectedChoice = choiceArray.selectedChoice;
			defaultChoice = choiceArray.defaultChoice;
		}
		
		/**
		 * Equal only when both indexes match and the lists hold the same constants in the same
		 * order.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o){
				return true;
			}

			if (!(o instanceof ChoiceArray)){
				return false;
			}

			final ChoiceArray choiceArray = (ChoiceArray)o;

			if (selectedChoice != choiceArray.selectedChoice){
				return false;
			}

			if (defaultChoice != choiceArray.defaultChoice){
				return false;
			}
			
			if (choices.size() != choiceArray.choices.size()){
				return false;
			}
			
			for(int i = 0; i < choices.size(); i++){
				ECopyOptionItemChoice item = choices.get(i);
				ECopyOptionItemChoice itemRhs = choiceArray.choices.get(i);
				
				if (item != itemRhs){
					return false;
				}
			}

			return true;
		}
	};
	
	/**
	 * Integer bounds plus the selected, default and exception values. Only selectValue applies the
	 * clamping; the constructors store values as given.
	 */
	class NumberRange{
		int min;
		int max;
		int selectedValue;
		int defaultValue;
		int exceptionValue;
				
		public NumberRange(){
			
		}
		public NumberRange(NumberRange numberRange){
			min = numberRange.min;
			max = numberRange.max;
			selectedValue = numberRange.selectedValue;
			defaultValue = numberRange.defaultValue;
			exceptionValue = numberRange.exceptionValue;
		}
		
		/**
		 * All five fields must match for two ranges to be equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o){
				return true;
			}

			if (!(o instanceof NumberRange)){
				return false;
			}

			final NumberRange numberRange = (NumberRange)o;

			return min == numberRange.min 
					&& max == numberRange.max
					&& selectedValue == numberRange.selectedValue
					&& defaultValue == numberRange.defaultValue
					&& exceptionValue == numberRange.exceptionValue;
		 }
	};
	
	/**
	 * Each offered param becomes a choice through valueOf with this item's key. Unmatched params
	 * become null entries, so indexes still line up with arrPossibleValue.
	 */
	ECopyOptionItem(ECopyOptionItemKey key, ArrayList<ERemoteOperation.ERemoteParam> arrPossibleValue, ERemoteOperation.ERemoteParam defaultValue){
		this.key = key;
		choiceType = ECopyOptionItemChoiceType.ChoiceArray;
		choiceArray = new ChoiceArray();
		choiceArray.defaultChoice = 0;

		for(ERemoteOperation.ERemoteParam choiceIter : arrPossibleValue){
			choiceArray.choices.add(ECopyOptionItemChoice.valueOf(this.key, choiceIter));
			
			
			// If the default appears more than once, the last match wins. If it never appears,
			// defaultChoice stays 0.
			if (choiceIter == defaultValue){
				choiceArray.defaultChoice = choiceArray.choices.size() - 1;
			}
		}
		// A new item starts with the default selected.
		choiceArray.selectedChoice = choiceArray.defaultChoice;
		
		// One or zero offered values leave nothing to choose, so the item is disabled.
		if (arrPossibleValue.size() > 1){
			enabled = true;
		} else {
			enabled = false;
		}
	}

	/**
	 * Values are stored without clamping. Example: a default of 0 with range 1..99 stays 0 until
	 * selectValue or setDefaultValue is called.
	 */
	ECopyOptionItem(ECopyOptionItemKey key, int minValue, int maxValue, int defaultValue, int exceptionValue){
		this.key = key;
		choiceType = ECopyOptionItemChoiceType.NumberRange;
		enabled = true;

		numberRange = new NumberRange();
		numberRange.min = minValue;
		numberRange.max = maxValue;
		numberRange.selectedValue = defaultValue;
		numberRange.defaultValue = defaultValue;
		numberRange.exceptionValue = exceptionValue;
	}
}
