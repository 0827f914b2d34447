/*
 * Lookup tables that turn the integer codes used for print settings, printer status and printer
 * errors into Android resource ids for display, plus one table of paper sizes keyed by paper code.
 * Most settings tables extend AbstractInfo: each constructor fills a per-instance Hashtable, and
 * lookups answer -1 for an unknown code. PaperSize_constants extends AbstractInfo_size instead,
 * which holds Info_paper objects and answers null. Each instance must be constructed before use,
 * and destructor empties it so that every later lookup misses. ColorTable, StatusTable and
 * ErrorTable keep static tables that are filled once when the class loads; they return the stored
 * Integer arrays, or null for an absent code.
 */
package epson.print.widgets;

import epson.common.Constants;
import epson.common.Info_paper;
import epson.print.R;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Classes nested in an interface are implicitly public and static, so each table is created as new
 * MediaInfo.PaperType() with no enclosing instance. The status fields below are implicitly public
 * static final constants.
 */
public interface MediaInfo {
    //EPS_PRNST
    int EPS_PRNST_IDLE = 0;
    /**
     * StatusTable uses these values as its keys, so changing a value here changes which title and
     * message pair StatusTable hands back for that status.
     */
    int EPS_PRNST_PRINTING = 1;
    int EPS_PRNST_BUSY = 2;
    int EPS_PRNST_CANCELLING = 3;
    /**
     * StatusTable has no entry for EPS_PRNST_ERROR, so StatusTable.getStringId(EPS_PRNST_ERROR)
     * returns null; error details come from ErrorTable instead, keyed by error code.
     */
    int EPS_PRNST_ERROR = 4;

    /**
     * Base for tables whose values are Info_paper objects rather than resource ids; a subclass
     * fills sCodeTable in its constructor, and callers only read it or clear it.
     */
    abstract class AbstractInfo_size {
        /**
         * The final modifier fixes the reference, not the contents: entries can still be added by
         * subclass constructors and removed by destructor. Keys are paper codes boxed to Integer.
         */
        protected final Hashtable<Integer, Info_paper> sCodeTable = new Hashtable<Integer, Info_paper>();
        public Info_paper getStringId(int code) {
            // Despite its name, this returns the Info_paper object itself, or null when the code
            // has no entry; callers must check for null before reading sizes from the result.
            return sCodeTable.containsKey(code) ? sCodeTable.get(code) : null;
        }
        /**
         * Empties the table in place. No public method puts entries back, so after this call every
         * getStringId returns null for the life of the object.
         */
        public void destructor(){
            sCodeTable.clear();
        }
    }
    /**
     * Paper sizes by paper code, at 360 dpi, for every paper size the printer library knows.
     */
    class PaperSize_constants extends AbstractInfo_size {
        public PaperSize_constants() {
            for (Constants.PaperName paper : Constants.PaperName.values()) {
                // The result can be null for a paper code that has no size data; the next line
                // handles that case.
                Info_paper info = Info_paper.get360DpiPaperSizeInfo(paper.getCode());
                // The check is needed because Hashtable rejects null values with a
                // NullPointerException, which would abort construction. A code with no size data
                // is simply left out, so getStringId returns null for it. If two PaperName
                // constants share a code, the later one in values() order overwrites the earlier
                // entry.
                if (info != null) {
                    sCodeTable.put(paper.getCode(), info);
                }
            }
        }
    }
    /**
     * Base for the code-to-integer tables. A subclass constructor fixes the set of keys. After
     * that, putID can only change the values of existing keys, and destructor can remove every
     * key.
     */
    abstract class AbstractInfo {
        /**
         * Maps a code to an int, which is a resource id in most subclasses; PaperSizeType stores
         * media codes here instead. The Hashtable methods are synchronized one call at a time.
         */
        protected final Hashtable<Integer, Integer> sCodeTable = new Hashtable<Integer, Integer>();
        public int getStringId(int code){
            // -1 is the miss sentinel, so a caller must test for it before passing the result on
            // as a resource id. The stored Integer is unboxed on return.
            return sCodeTable.containsKey(code)
                    ? sCodeTable.get(code)
                    : -1;
        }
        // Edit ID string
        public boolean putID(int key, int value) {
            // Replaces the value only for a key the constructor already put. An unknown key leaves
            // the table unchanged and returns false, so the set of codes can never grow. For
            // example, on a Quality instance putID(2, x) returns true and getID(2) then yields x,
            // while putID(3, x) returns false because 3 was never put.
            boolean ret;
            if(sCodeTable.containsKey(key)){
                sCodeTable.put(key, value);
                ret = true;
            }else{
                ret = false;
            }
            return ret;
        }

        public int getID(int key) {
            // Reads the same table as getStringId, with the same -1 sentinel. A value replaced
            // through putID is therefore visible through both methods.
            return sCodeTable.containsKey(key)
                    ? sCodeTable.get(key)
                    : -1;
        }
        public Enumeration<Integer> getKeys(){
            // Keys come back in the Hashtable's internal order, not in the order the constructor
            // put them. A caller that lists the choices to a user has to sort them itself if order
            // matters.
            return sCodeTable.keys();
        }
        public void destructor(){
            // Empties the table in place. Afterwards getStringId and getID return -1 for every
            // code, and putID returns false for every key because no key exists any more.
            sCodeTable.clear();
        }
    }

    /**
     * Maps each media type code, taken from Constants.MediaName, to the string resource that names
     * that media type.
     */
    class PaperType extends AbstractInfo {
        public PaperType(){
            // Keys come from getCode(), not ordinal(), so the table follows the numeric codes
            // defined in MediaName. If two constants ever shared a code, the later put would
            // silently replace the earlier string.
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLAIN.getCode(), R.string.EPS_MTID_PLAIN);
            sCodeTable.put(Constants.MediaName.EPS_MTID_IRON.getCode(), R.string.EPS_MTID_IRON);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PHOTOINKJET.getCode(), R.string.EPS_MTID_PHOTOINKJET);
            sCodeTable.put(Constants.MediaName.EPS_MTID_MATTE.getCode(), R.string.EPS_MTID_MATTE);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PHOTO.getCode(), R.string.EPS_MTID_PHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_MINIPHOTO.getCode(), R.string.EPS_MTID_MINIPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PGPHOTO.getCode(), R.string.EPS_MTID_PGPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PSPHOTO.getCode(), R.string.EPS_MTID_PSPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLPHOTO.getCode(), R.string.EPS_MTID_PLPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_ARCHMATTE.getCode(), R.string.EPS_MTID_ARCHMATTE);
            sCodeTable.put(Constants.MediaName.EPS_MTID_WATERCOLOR.getCode(), R.string.EPS_MTID_WATERCOLOR);
            sCodeTable.put(Constants.MediaName.EPS_MTID_ECOPHOTO.getCode(), R.string.EPS_MTID_ECOPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_VELVETFINEART.getCode(), R.string.EPS_MTID_VELVETFINEART);
            sCodeTable.put(Constants.MediaName.EPS_MTID_HAGAKIRECL.getCode(), R.string.EPS_MTID_HAGAKIRECL);
            sCodeTable.put(Constants.MediaName.EPS_MTID_HAGAKIINKJET.getCode(), R.string.EPS_MTID_HAGAKIINKJET);
            // The numbered variants such as PLAIN1 and PLAIN2, or THICKPAPER1 to THICKPAPER5, are
            // separate keys, each with its own string resource.
            sCodeTable.put(Constants.MediaName.EPS_MTID_PHOTOINKJET2.getCode(), R.string.EPS_MTID_PHOTOINKJET2);
            sCodeTable.put(Constants.MediaName.EPS_MTID_MATTEMEISHI.getCode(), R.string.EPS_MTID_MATTEMEISHI);
            sCodeTable.put(Constants.MediaName.EPS_MTID_HAGAKIATENA.getCode(), R.string.EPS_MTID_HAGAKIATENA);
            sCodeTable.put(Constants.MediaName.EPS_MTID_ENVELOPE.getCode(), R.string.EPS_MTID_ENVELOPE);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLATINA.getCode(), R.string.EPS_MTID_PLATINA);
            sCodeTable.put(Constants.MediaName.EPS_MTID_ULTRASMOOTH.getCode(), R.string.EPS_MTID_ULTRASMOOTH);
            sCodeTable.put(Constants.MediaName.EPS_MTID_SFHAGAKI.getCode(), R.string.EPS_MTID_SFHAGAKI);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PHOTOSTD.getCode(), R.string.EPS_MTID_PHOTOSTD);
            sCodeTable.put(Constants.MediaName.EPS_MTID_GLOSSYHAGAKI.getCode(), R.string.EPS_MTID_GLOSSYHAGAKI);
            sCodeTable.put(Constants.MediaName.EPS_MTID_GLOSSYPHOTO.getCode(), R.string.EPS_MTID_GLOSSYPHOTO);
            sCodeTable.put(Constants.MediaName.EPS_MTID_GLOSSYCAST.getCode(), R.string.EPS_MTID_GLOSSYCAST);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER.getCode(), R.string.EPS_MTID_THICKPAPER);
            sCodeTable.put(Constants.MediaName.EPS_MTID_BSMATTE_DS.getCode(), R.string.EPS_MTID_BSMATTE_DS);
            sCodeTable.put(Constants.MediaName.EPS_MTID_3D.getCode(), R.string.EPS_MTID_3D);
            sCodeTable.put(Constants.MediaName.EPS_MTID_LCPP.getCode(), R.string.EPS_MTID_LCPP);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PREPRINTED.getCode(), R.string.EPS_MTID_PREPRINTED);
            sCodeTable.put(Constants.MediaName.EPS_MTID_LETTERHEAD.getCode(), R.string.EPS_MTID_LETTERHEAD);
            sCodeTable.put(Constants.MediaName.EPS_MTID_RECYCLED.getCode(), R.string.EPS_MTID_RECYCLED);
            sCodeTable.put(Constants.MediaName.EPS_MTID_COLOR.getCode(), R.string.EPS_MTID_COLOR);
            sCodeTable.put(Constants.MediaName.EPS_MTID_BUSINESS_PLAIN.getCode(), R.string.EPS_MTID_BUSINESS_PLAIN);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLAIN_ROLL_STICKER.getCode(), R.string.EPS_MTID_PLAIN_ROLL_STICKER);
            sCodeTable.put(Constants.MediaName.EPS_MTID_GROSSY_ROLL_STICKER.getCode(), R.string.EPS_MTID_GROSSY_ROLL_STICKER);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLAIN1.getCode(), R.string.EPS_MTID_PLAIN1);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLAIN2.getCode(), R.string.EPS_MTID_PLAIN2);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER1.getCode(), R.string.EPS_MTID_THICKPAPER1);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER2.getCode(), R.string.EPS_MTID_THICKPAPER2);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER3.getCode(), R.string.EPS_MTID_THICKPAPER3);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER4.getCode(), R.string.EPS_MTID_THICKPAPER4);
            sCodeTable.put(Constants.MediaName.EPS_MTID_THICKPAPER5.getCode(), R.string.EPS_MTID_THICKPAPER5);
            sCodeTable.put(Constants.MediaName.EPS_MTID_HIGH_QUALITY_PLAIN.getCode(), R.string.EPS_MTID_HIGH_QUALITY_PLAIN);
            sCodeTable.put(Constants.MediaName.EPS_MTID_BS_HALFGLOSSY_DS.getCode(), R.string.EPS_MTID_BS_HALFGLOSSY_DS);
            sCodeTable.put(Constants.MediaName.EPS_MTID_CDDVD.getCode(), R.string.EPS_MTID_CDDVD);
            sCodeTable.put(Constants.MediaName.EPS_MTID_CDDVDHIGH.getCode(), R.string.EPS_MTID_CDDVDHIGH);
            sCodeTable.put(Constants.MediaName.EPS_MTID_PLOOFING_WHITE_MAT.getCode(), R.string.EPS_MTID_PLOOFING_WHITE_MAT);
            // The last put in the constructor; any MediaName code not put here yields -1 from
            // getStringId and false from putID.
            sCodeTable.put(Constants.MediaName.EPS_MTID_AUTO_PLAIN.getCode(), R.string.EPS_MTID_AUTO_PLAIN);
        }
    }

    /**
     * 印刷サイズ
     */
    class PaperSize extends AbstractInfo{
        /**
         * Maps each paper size code from Constants.PaperName to the string resource that names the
         * size. PaperSizeType is keyed by many of the same codes, but it maps them to media codes
         * instead.
         */
        public PaperSize(){
            sCodeTable.put(Constants.PaperName.EPS_MSID_A4.getCode(), R.string.EPS_MSID_A4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_LETTER.getCode(), R.string.EPS_MSID_LETTER);
            sCodeTable.put(Constants.PaperName.EPS_MSID_LEGAL.getCode(), R.string.EPS_MSID_LEGAL);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A5.getCode(), R.string.EPS_MSID_A5);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A6.getCode(), R.string.EPS_MSID_A6);
            sCodeTable.put(Constants.PaperName.EPS_MSID_B5.getCode(), R.string.EPS_MSID_B5);
            sCodeTable.put(Constants.PaperName.EPS_MSID_EXECUTIVE.getCode(), R.string.EPS_MSID_EXECUTIVE);
            sCodeTable.put(Constants.PaperName.EPS_MSID_HALFLETTER.getCode(), R.string.EPS_MSID_HALFLETTER);
            sCodeTable.put(Constants.PaperName.EPS_MSID_PANORAMIC.getCode(), R.string.EPS_MSID_PANORAMIC);
            sCodeTable.put(Constants.PaperName.EPS_MSID_TRIM_4X6.getCode(), R.string.EPS_MSID_TRIM_4X6);
            sCodeTable.put(Constants.PaperName.EPS_MSID_4X6.getCode(), R.string.EPS_MSID_4X6);
            sCodeTable.put(Constants.PaperName.EPS_MSID_5X8.getCode(), R.string.EPS_MSID_5X8);
            sCodeTable.put(Constants.PaperName.EPS_MSID_8X10.getCode(), R.string.EPS_MSID_8X10);
            sCodeTable.put(Constants.PaperName.EPS_MSID_10X15.getCode(), R.string.EPS_MSID_10X15);
            sCodeTable.put(Constants.PaperName.EPS_MSID_200X300.getCode(), R.string.EPS_MSID_200X300);
            sCodeTable.put(Constants.PaperName.EPS_MSID_L.getCode(), R.string.EPS_MSID_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_POSTCARD.getCode(), R.string.EPS_MSID_POSTCARD);
            sCodeTable.put(Constants.PaperName.EPS_MSID_DBLPOSTCARD.getCode(), R.string.EPS_MSID_DBLPOSTCARD);
            // Envelope sizes appear twice, as _L and _P codes (for example ENV_10_L and ENV_10_P).
            // Each has its own key and string, so the two never collide in the table.
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_10_L.getCode(), R.string.EPS_MSID_ENV_10_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C6_L.getCode(), R.string.EPS_MSID_ENV_C6_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_DL_L.getCode(), R.string.EPS_MSID_ENV_DL_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_NEWEVN_L.getCode(), R.string.EPS_MSID_NEWEVN_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_CHOKEI_3.getCode(), R.string.EPS_MSID_CHOKEI_3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_CHOKEI_4.getCode(), R.string.EPS_MSID_CHOKEI_4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_1.getCode(), R.string.EPS_MSID_YOKEI_1);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_2.getCode(), R.string.EPS_MSID_YOKEI_2);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_3.getCode(), R.string.EPS_MSID_YOKEI_3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_4.getCode(), R.string.EPS_MSID_YOKEI_4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_2L.getCode(), R.string.EPS_MSID_2L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_10_P.getCode(), R.string.EPS_MSID_ENV_10_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C6_P.getCode(), R.string.EPS_MSID_ENV_C6_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_DL_P.getCode(), R.string.EPS_MSID_ENV_DL_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_NEWENV_P.getCode(), R.string.EPS_MSID_NEWENV_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_MEISHI.getCode(), R.string.EPS_MSID_MEISHI);
            sCodeTable.put(Constants.PaperName.EPS_MSID_BUZCARD_89X50.getCode(), R.string.EPS_MSID_BUZCARD_89X50);
            sCodeTable.put(Constants.PaperName.EPS_MSID_CARD_54X86.getCode(), R.string.EPS_MSID_CARD_54X86);
            sCodeTable.put(Constants.PaperName.EPS_MSID_BUZCARD_55X91.getCode(), R.string.EPS_MSID_BUZCARD_55X91);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ALBUM_L.getCode(), R.string.EPS_MSID_ALBUM_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ALBUM_A5.getCode(), R.string.EPS_MSID_ALBUM_A5);
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_L_L.getCode(), R.string.EPS_MSID_PALBUM_L_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_2L.getCode(), R.string.EPS_MSID_PALBUM_2L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_A5_L.getCode(), R.string.EPS_MSID_PALBUM_A5_L);
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_A4.getCode(), R.string.EPS_MSID_PALBUM_A4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_HIVISION.getCode(), R.string.EPS_MSID_HIVISION);
            sCodeTable.put(Constants.PaperName.EPS_MSID_KAKU_2.getCode(), R.string.EPS_MSID_KAKU_2);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C4_P.getCode(), R.string.EPS_MSID_ENV_C4_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_B6.getCode(), R.string.EPS_MSID_B6);
            sCodeTable.put(Constants.PaperName.EPS_MSID_KAKU_20.getCode(), R.string.EPS_MSID_KAKU_20);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A5_24HOLE.getCode(), R.string.EPS_MSID_A5_24HOLE);
            sCodeTable.put(Constants.PaperName.EPS_MSID_CHOKEI_40.getCode(), R.string.EPS_MSID_CHOKEI_40);
            sCodeTable.put(Constants.PaperName.EPS_MSID_QUADRAPLEPOSTCARD.getCode(), R.string.EPS_MSID_QUADRAPLEPOSTCARD);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_0.getCode(), R.string.EPS_MSID_YOKEI_0);
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C5_P.getCode(), R.string.EPS_MSID_ENV_C5_P);
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_6.getCode(), R.string.EPS_MSID_YOKEI_6);
            sCodeTable.put(Constants.PaperName.EPS_MSID_MEXICO_OFICIO.getCode(), R.string.EPS_MSID_MEXICO_OFICIO);
            sCodeTable.put(Constants.PaperName.EPS_MSID_OFICIO9.getCode(), R.string.EPS_MSID_OFICIO9);
            sCodeTable.put(Constants.PaperName.EPS_MSID_INDIAN_LEGAL.getCode(), R.string.EPS_MSID_INDIAN_LEGAL);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A3NOBI.getCode(), R.string.EPS_MSID_A3NOBI);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A3.getCode(), R.string.EPS_MSID_A3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_B4.getCode(), R.string.EPS_MSID_B4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_USB.getCode(), R.string.EPS_MSID_USB);
            sCodeTable.put(Constants.PaperName.EPS_MSID_11X14.getCode(), R.string.EPS_MSID_11X14);
            sCodeTable.put(Constants.PaperName.EPS_MSID_B3.getCode(), R.string.EPS_MSID_B3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_A2.getCode(), R.string.EPS_MSID_A2);
            sCodeTable.put(Constants.PaperName.EPS_MSID_USC.getCode(), R.string.EPS_MSID_USC);
            sCodeTable.put(Constants.PaperName.EPS_MSID_10X12.getCode(), R.string.EPS_MSID_10X12);
            sCodeTable.put(Constants.PaperName.EPS_MSID_12X12.getCode(), R.string.EPS_MSID_12X12);
            // SP1 to SP5 have names here but no entry in PaperSizeType, so a default media lookup
            // for these codes returns -1.
            sCodeTable.put(Constants.PaperName.EPS_MSID_SP1.getCode(), R.string.EPS_MSID_SP1);
            sCodeTable.put(Constants.PaperName.EPS_MSID_SP2.getCode(), R.string.EPS_MSID_SP2);
            sCodeTable.put(Constants.PaperName.EPS_MSID_SP3.getCode(), R.string.EPS_MSID_SP3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_SP4.getCode(), R.string.EPS_MSID_SP4);
            sCodeTable.put(Constants.PaperName.EPS_MSID_SP5.getCode(), R.string.EPS_MSID_SP5);
            sCodeTable.put(Constants.PaperName.EPS_MSID_16K.getCode(), R.string.EPS_MSID_16K);
            sCodeTable.put(Constants.PaperName.EPS_MSID_8K.getCode(), R.string.EPS_MSID_8K);
            sCodeTable.put(Constants.PaperName.EPS_MSID_SRA3.getCode(), R.string.EPS_MSID_SRA3);
            sCodeTable.put(Constants.PaperName.EPS_MSID_12X18.getCode(), R.string.EPS_MSID_12X18);
            sCodeTable.put(Constants.PaperName.EPS_MSID_8_5X13.getCode(), R.string.EPS_MSID_8_5X13);
            // EPS_MSID_USER is given a display string like any other size. This class holds no
            // dimensions for it; sizes come only from PaperSize_constants, and only when
            // Info_paper supplies them.
            sCodeTable.put(Constants.PaperName.EPS_MSID_USER.getCode(), R.string.EPS_MSID_USER);
            sCodeTable.put(Constants.PaperName.EPS_MSID_HALFCUT.getCode(), R.string.EPS_MSID_HALFCUT);
            sCodeTable.put(Constants.PaperName.EPS_MSID_16X20.getCode(), R.string.EPS_MSID_16X20);
        }
    }

    /**
     * 品質
     */
    class Quality extends AbstractInfo{
        /**
         * Keys are 1, 2 and 4, with no entry for 3, so getStringId(3) returns -1, as does any
         * other value outside these three.
         */
        public Quality (){
            sCodeTable.put(1, R.string.EPS_MQID_DRAFT);
            sCodeTable.put(2, R.string.EPS_MQID_STANDARD);
            sCodeTable.put(4, R.string.EPS_MQID_BEST);
        }
    }

    /**
     * レイアウト
     */
    class Layout extends AbstractInfo{
        /**
         * Each code must match exactly: lookups do no bit splitting. A value such as 3, which is 1
         * + 2, or 65537 is not a key and returns -1.
         */
        public Layout(){
            sCodeTable.put(0, R.string.EPS_MLID_CUSTOM);
            sCodeTable.put(1, R.string.EPS_MLID_BORDERLESS);
            sCodeTable.put(2, R.string.EPS_MLID_BORDERS);
            sCodeTable.put(4, R.string.EPS_MLID_CDLABEL);
            // These three keys are far above the small layout codes, but they are plain Hashtable
            // keys and need no special handling.
            sCodeTable.put(65536, R.string.EPS_MLID_BORDERS_2in1);
            sCodeTable.put(131072, R.string.EPS_MLID_BORDERS_4in1_Z);
            sCodeTable.put(262144, R.string.EPS_MLID_BORDERS_4in1_N);
        }
    }


    /**
     * 用紙トレイ
     */
    class PaperSource extends AbstractInfo{
        /**
         * The puts are not in numeric order (32 and 64 come before 8, and 32768 sits in the
         * middle). Order has no effect on lookups or on getKeys, which follows Hashtable order
         * anyway.
         */
        public PaperSource(){
            sCodeTable.put(1, R.string.EPS_MPID_REAR);
            sCodeTable.put(2, R.string.EPS_MPID_FRONT1);
            sCodeTable.put(4, R.string.EPS_MPID_FRONT2);
            sCodeTable.put(32, R.string.EPS_MPID_FRONT3);
            sCodeTable.put(64, R.string.EPS_MPID_FRONT4);
            sCodeTable.put(8, R.string.EPS_MPID_CDTRAY);
            sCodeTable.put(32768, R.string.EPS_MPID_MPTRAY);
            sCodeTable.put(16, R.string.EPS_MPID_REARMANUAL);
            sCodeTable.put(512, R.string.EPS_MPID_MANUAL2);
            sCodeTable.put(256, R.string.EPS_MPID_ROLL);
            sCodeTable.put(1024, R.string.EPS_MPID_MPTRAY_IJ);
            sCodeTable.put(2048, R.string.EPS_MPID_HIGHCAP);
            // Code 128 is put last but is an ordinary key. A combined value such as 129 is not
            // split and returns -1.
            sCodeTable.put(128, R.string.EPS_MPID_AUTO);
        }
    }

    /**
     * 日付印刷
     */
    class PrintDate extends AbstractInfo{
        /**
         * Four consecutive codes, 0 to 3, with 0 naming the option that prints no date; any other
         * value returns -1.
         */
        public PrintDate(){
            sCodeTable.put(0, R.string.EPS_PD_NONE);
            sCodeTable.put(1, R.string.EPS_PD_DATETYPE1);
            sCodeTable.put(2, R.string.EPS_PD_DATETYPE2);
            sCodeTable.put(3, R.string.EPS_PD_DATETYPE3);
        }
    }

    /**
     * Color
     */
    class Color extends AbstractInfo{
        /**
         * Only 0 and 1 are keys; a caller passing any other color mode value gets -1 back.
         */
        public Color(){
            sCodeTable.put(0, R.string.EPS_CM_COLOR);
            sCodeTable.put(1, R.string.EPS_CM_MONOCHROME);
        }
    }


    /**
     * 両面タイプ
     */
    class Duplex extends AbstractInfo{
        /**
         * 0, 1 and 2 each name one duplex choice; other values return -1.
         */
        public Duplex(){
            sCodeTable.put(0, R.string.EPS_DUPLEX_NONE);
            sCodeTable.put(1, R.string.EPS_DUPLEX_LONG);
            sCodeTable.put(2, R.string.EPS_DUPLEX_SHORT);
        }
    }

    /**
     * 給紙方向
     */
    class FeedDirection extends AbstractInfo{
        /**
         * Only 0 and 1 are keys; any other value returns -1.
         */
        public FeedDirection(){
            sCodeTable.put(0, R.string.EPS_FEEDDIR_PORTRAIT);
            sCodeTable.put(1, R.string.EPS_FEEDDIR_LANDSCAPE);
        }
    }


    /**
     * APF設定
     */
    class ApfState extends AbstractInfo{
        /**
         * ApfState and SharpnessState both map 0 to the same EPS_APF_RDE_NOTHING string and differ
         * only in the string used for 1.
         */
        public ApfState(){
            sCodeTable.put(0, R.string.EPS_APF_RDE_NOTHING);
            sCodeTable.put(1, R.string.apf_setting_on_str);
        }
    }

    class SharpnessState extends AbstractInfo{
        /**
         * Separate instance with its own table, so putID on a SharpnessState never changes an
         * ApfState, even though both start with the same string for 0.
         */
        public SharpnessState(){
            sCodeTable.put(0, R.string.EPS_APF_RDE_NOTHING);
            sCodeTable.put(1, R.string.EPS_APF_RDE_CORRECT);
        }
    }

    /**
     * 用紙サイズごとの用紙タイプ
     */
    class PaperSizeType extends AbstractInfo{
        /**
         * Unlike its siblings, the values here are media type codes, not resource ids. So
         * getStringId returns a code that PaperType can turn into a string. For example, A4 maps
         * to the EPS_MTID_PLAIN code, and new PaperType().getStringId of that code gives
         * R.string.EPS_MTID_PLAIN.
         */
        public PaperSizeType(){
            // Only A4, Letter, Legal and USB map to plain paper. Every other size listed here maps
            // to the EPS_MTID_PGPHOTO code.
            sCodeTable.put(Constants.PaperName.EPS_MSID_A4.getCode(),Constants.MediaName.EPS_MTID_PLAIN.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_LETTER.getCode(),Constants.MediaName.EPS_MTID_PLAIN.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_LEGAL.getCode(),Constants.MediaName.EPS_MTID_PLAIN.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_A5.getCode(),Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_A6.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_B5.getCode(),Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_EXECUTIVE.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_HALFLETTER.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_PANORAMIC.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_TRIM_4X6.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_4X6.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_5X8.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_8X10.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_10X15.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_200X300.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_POSTCARD.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_DBLPOSTCARD.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_10_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C6_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_DL_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_NEWEVN_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_CHOKEI_3.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_CHOKEI_4.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_1.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_2.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_3.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_YOKEI_4.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_2L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_10_P.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C6_P.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_DL_P.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_NEWENV_P.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_MEISHI.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_BUZCARD_89X50.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_CARD_54X86.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_BUZCARD_55X91.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ALBUM_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ALBUM_A5.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_L_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_2L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_A5_L.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_PALBUM_A4.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_HIVISION.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_KAKU_2.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_ENV_C4_P.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_B6.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_KAKU_20.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            // Sizes named in PaperSize but not put in this table, such as A5_24HOLE, CHOKEI_40,
            // YOKEI_0, 16K or SRA3, return -1 here. A caller needs a fallback media type for them.
            sCodeTable.put(Constants.PaperName.EPS_MSID_A3NOBI.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_A3.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_B4.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            // USB is the one large size that maps to plain paper; A3, B4, A2 and USC around it map
            // to the PGPHOTO code.
            sCodeTable.put(Constants.PaperName.EPS_MSID_USB.getCode(), Constants.MediaName.EPS_MTID_PLAIN.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_11X14.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_B3.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_A2.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_USC.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_10X12.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_12X12.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            // The user-defined size also maps to the PGPHOTO code, like most of the other
            // non-plain sizes.
            sCodeTable.put(Constants.PaperName.EPS_MSID_USER.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_HALFCUT.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
            sCodeTable.put(Constants.PaperName.EPS_MSID_16X20.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode());
        }
    }

    /**
     * Maps an ink color to a pair of resources: element 0 is a color resource for drawing the ink
     * and element 1 is the string naming it. The table is static and filled once when the class is
     * first used.
     */
    class ColorTable {
        /**
         * Static and not final, so the same table is shared by all code in the process. It is
         * keyed by ColorName ordinal, not by a code value.
         */
        protected static Hashtable<Integer, Integer[]> mHashMap = new Hashtable<Integer, Integer[]>();
        static{
            // Keys use ordinal(), so reordering or inserting constants in ColorName shifts every
            // key. Callers must pass the enum position, and a value from getCode() would not
            // match.
            mHashMap.put(Constants.ColorName.EPS_COLOR_BLACK.ordinal(), new Integer[]{R.color.all_black, R.string.EPS_COLOR_BLACK});
            mHashMap.put(Constants.ColorName.EPS_COLOR_CYAN.ordinal(), new Integer[]{R.color.cyan, R.string.EPS_COLOR_CYAN});
            mHashMap.put(Constants.ColorName.EPS_COLOR_MAGENTA.ordinal(), new Integer[]{R.color.magenta, R.string.EPS_COLOR_MAGENTA});
            mHashMap.put(Constants.ColorName.EPS_COLOR_YELLOW.ordinal(), new Integer[]{R.color.yellow, R.string.EPS_COLOR_YELLOW});
            mHashMap.put(Constants.ColorName.EPS_COLOR_LIGHTCYAN.ordinal(), new Integer[]{R.color.light_cyan, R.string.EPS_COLOR_LIGHTCYAN});
            mHashMap.put(Constants.ColorName.EPS_COLOR_LIGHTMAGENTA.ordinal(), new Integer[]{R.color.light_magenta, R.string.EPS_COLOR_LIGHTMAGENTA});
            mHashMap.put(Constants.ColorName.EPS_COLOR_LIGHTYELLOW.ordinal(), new Integer[]{R.color.light_yellow, R.string.EPS_COLOR_LIGHTYELLOW});
            mHashMap.put(Constants.ColorName.EPS_COLOR_DARKYELLOW.ordinal(), new Integer[]{R.color.dark_yellow, R.string.EPS_COLOR_DARKYELLOW});
            mHashMap.put(Constants.ColorName.EPS_COLOR_LIGHTBLACK.ordinal(), new Integer[]{R.color.light_black, R.string.EPS_COLOR_LIGHTBLACK});
            mHashMap.put(Constants.ColorName.EPS_COLOR_RED.ordinal(), new Integer[]{R.color.red, R.string.EPS_COLOR_RED});
            mHashMap.put(Constants.ColorName.EPS_COLOR_VIOLET.ordinal(), new Integer[]{R.color.violet, R.string.EPS_COLOR_VIOLET});
            mHashMap.put(Constants.ColorName.EPS_COLOR_MATTEBLACK.ordinal(), new Integer[]{R.color.matte_black, R.string.EPS_COLOR_MATTEBLACK});
            mHashMap.put(Constants.ColorName.EPS_COLOR_LIGHTLIGHTBLACK.ordinal(), new Integer[]{R.color.light_light_black, R.string.EPS_COLOR_LIGHTLIGHTBLACK});
            // Photo black reuses the all_black color resource; the ink is told apart only by the
            // string in element 1.
            mHashMap.put(Constants.ColorName.EPS_COLOR_PHOTOBLACK.ordinal(), new Integer[]{R.color.all_black, R.string.EPS_COLOR_PHOTOBLACK});
            mHashMap.put(Constants.ColorName.EPS_COLOR_CLEAR.ordinal(), new Integer[]{R.color.clear, R.string.EPS_COLOR_CLEAR});
            mHashMap.put(Constants.ColorName.EPS_COLOR_GRAY.ordinal(), new Integer[]{R.color.gray_ink, R.string.EPS_COLOR_GRAY});
            mHashMap.put(Constants.ColorName.EPS_COLOR_BLACK2.ordinal(), new Integer[]{R.color.black2, R.string.EPS_COLOR_BLACK2});
            mHashMap.put(Constants.ColorName.EPS_COLOR_ORANGE.ordinal(), new Integer[]{R.color.orange, R.string.EPS_COLOR_ORANGE});
            mHashMap.put(Constants.ColorName.EPS_COLOR_GREEN.ordinal(), new Integer[]{R.color.green, R.string.EPS_COLOR_GREEN});
            mHashMap.put(Constants.ColorName.EPS_COLOR_WHITE.ordinal(), new Integer[]{R.color.all_white, R.string.EPS_COLOR_WHITE});
            mHashMap.put(Constants.ColorName.EPS_COLOR_CLEAN.ordinal(), new Integer[]{R.color.clean, R.string.EPS_COLOR_CLEAN});
            mHashMap.put(Constants.ColorName.EPS_COLOR_COMPOSITE.ordinal(), new Integer[]{R.color.composite, R.string.EPS_COLOR_COMPOSITE});
            // BLACK1 is a third entry drawn with all_black, alongside BLACK and PHOTOBLACK.
            mHashMap.put(Constants.ColorName.EPS_COLOR_BLACK1.ordinal(), new Integer[]{R.color.all_black, R.string.EPS_COLOR_BLACK1});
        }
        public static Integer[] getColorName(int code){
            // Returns the stored array itself, or null for an ordinal with no entry. Writing into
            // the returned array changes what every later caller receives for that color.
            return mHashMap.containsKey(code) ? mHashMap.get(code) : null;
        }
    };

    /**
     * Maps a printer status from the EPS_PRNST constants to a title and message resource pair.
     * Only the idle, printing, busy and cancelling states have entries.
     */
    class StatusTable {
        protected static Hashtable<Integer, Integer[]> sCodeTable = new Hashtable<Integer, Integer[]>();
        static{
            // Element 0 is the title and element 1 the message. This is the opposite order to
            // ErrorTable, where the message comes first, so code that reads both tables must not
            // share one index for them.
            sCodeTable.put(MediaInfo.EPS_PRNST_IDLE, new Integer[]{R.string.EPS_PRNST_IDLE_TITLE, R.string.EPS_PRNST_IDLE});
            sCodeTable.put(MediaInfo.EPS_PRNST_PRINTING, new Integer[]{R.string.EPS_PRNST_PRINTING_TITLE, R.string.EPS_PRNST_PRINTING});
            sCodeTable.put(MediaInfo.EPS_PRNST_BUSY, new Integer[]{R.string.EPS_PRNST_BUSY_TITLE, R.string.EPS_PRNST_BUSY});
            sCodeTable.put(MediaInfo.EPS_PRNST_CANCELLING, new Integer[]{R.string.EPS_PRNST_CANCELLING_TITLE, R.string.EPS_PRNST_CANCELLING});
        }
        public static Integer[] getStringId(int sttCode){
            // Returns the shared stored array or null. EPS_PRNST_ERROR and any value outside 0 to
            // 3 give null, so callers must handle null before indexing.
            return sCodeTable.containsKey(sttCode) ? sCodeTable.get(sttCode) : null;
        }
    }

    /**
     * Maps a printer error code to a message string, a title string and a third element that is 0
     * or 1 in every entry. Positive codes run from 1 to 51, then 100 to 106, 108 and 200; the
     * negative codes follow.
     */
    class ErrorTable {
        protected static Hashtable<Integer, Integer[]> sCodeTable = new Hashtable<Integer, Integer[]>();
        static{
            // Array layout for every entry is {message resource, title resource, 0 or 1}. Callers
            // read by position, so a new entry must keep this order.
            sCodeTable.put(1, new Integer[]{R.string.EPS_PRNERR_GENERAL, R.string.EPS_PRNERR_GENERAL_TITLE, 0});
            sCodeTable.put(2, new Integer[]{R.string.EPS_PRNERR_FATAL, R.string.EPS_PRNERR_FATAL_TITLE, 0});
            sCodeTable.put(3, new Integer[]{R.string.EPS_PRNERR_INTERFACE, R.string.EPS_PRNERR_INTERFACE_TITLE, 1});
            sCodeTable.put(4, new Integer[]{R.string.EPS_PRNERR_COVEROPEN, R.string.EPS_PRNERR_COVEROPEN_TITLE, 1});
            sCodeTable.put(5, new Integer[]{R.string.EPS_PRNERR_PAPERJAM, R.string.EPS_PRNERR_PAPERJAM_TITLE, 0});
            sCodeTable.put(6, new Integer[]{R.string.EPS_PRNERR_INKOUT, R.string.EPS_PRNERR_INKOUT_TITLE, 1});
            sCodeTable.put(7, new Integer[]{R.string.EPS_PRNERR_PAPEROUT, R.string.EPS_PRNERR_PAPEROUT_TITLE, 1});
            sCodeTable.put(8, new Integer[]{R.string.EPS_PRNERR_SIZE_TYPE_PATH, R.string.EPS_PRNERR_SIZE_TYPE_PATH_TITLE, 0});
            sCodeTable.put(9, new Integer[]{R.string.EPS_PRNERR_SERVICEREQ, R.string.EPS_PRNERR_SERVICEREQ_TITLE, 0});
            sCodeTable.put(10, new Integer[]{R.string.EPS_PRNERR_DOUBLEFEED, R.string.EPS_PRNERR_DOUBLEFEED_TITLE, 1});
            sCodeTable.put(11, new Integer[]{R.string.EPS_PRNERR_INKCOVEROPEN, R.string.EPS_PRNERR_INKCOVEROPEN_TITLE, 1});
            sCodeTable.put(12, new Integer[]{R.string.EPS_PRNERR_NOTRAY, R.string.EPS_PRNERR_NOTRAY_TITLE, 1});
            sCodeTable.put(13, new Integer[]{R.string.EPS_PRNERR_CARDLOADING, R.string.EPS_PRNERR_CARDLOADING_TITLE, 0});
            sCodeTable.put(14, new Integer[]{R.string.EPS_PRNERR_CARTRIDGEOVERFLOW, R.string.EPS_PRNERR_CARTRIDGEOVERFLOW_TITLE, 1});
            sCodeTable.put(15, new Integer[]{R.string.EPS_PRNERR_BATTERYVOLTAGE, R.string.EPS_PRNERR_BATTERYVOLTAGE_TITLE, 0});
            sCodeTable.put(16, new Integer[]{R.string.EPS_PRNERR_BATTERYTEMPERATURE, R.string.EPS_PRNERR_BATTERYTEMPERATURE_TITLE, 0});
            sCodeTable.put(17, new Integer[]{R.string.EPS_PRNERR_BATTERYEMPTY, R.string.EPS_PRNERR_BATTERYEMPTY_TITLE, 0});
            sCodeTable.put(18, new Integer[]{R.string.EPS_PRNERR_SHUTOFF, R.string.EPS_PRNERR_SHUTOFF_TITLE, 1});
            sCodeTable.put(19, new Integer[]{R.string.EPS_PRNERR_NOT_INITIALFILL, R.string.EPS_PRNERR_NOT_INITIALFILL_TITLE, 1});
            sCodeTable.put(20, new Integer[]{R.string.EPS_PRNERR_PRINTPACKEND, R.string.EPS_PRNERR_PRINTPACKEND_TITLE, 1});
            sCodeTable.put(21, new Integer[]{R.string.EPS_PRNERR_SCANNEROPEN, R.string.EPS_PRNERR_SCANNEROPEN_TITLE, 1});
            sCodeTable.put(22, new Integer[]{R.string.EPS_PRNERR_CDRGUIDEOPEN, R.string.EPS_PRNERR_CDRGUIDEOPEN_TITLE, 1});
            sCodeTable.put(23, new Integer[]{R.string.EPS_PRNERR_CDDVDCONFIG, R.string.EPS_PRNERR_CDDVDCONFIG_TITLE, 1});
            sCodeTable.put(24, new Integer[]{R.string.EPS_PRNERR_CDREXIST_MAINTE, R.string.EPS_PRNERR_CDREXIST_MAINTE_TITLE, 1});
            sCodeTable.put(25,  new Integer[]{R.string.EPS_PRNERR_FEEDERCLOSE, R.string.EPS_PRNERR_FEEDERCLOSE_TITLE, 1});
            sCodeTable.put(26, new Integer[]{R.string.EPS_PRNERR_3DMEDIA_FACE, R.string.EPS_PRNERR_3DMEDIA_FACE_TITLE, 1});
            sCodeTable.put(27, new Integer[]{R.string.EPS_PRNERR_3DMEDIA_DIRECTION, R.string.EPS_PRNERR_3DMEDIA_DIRECTION_TITLE, 1});
            // multi feed
            sCodeTable.put(28, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_SET_PAPER, R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_TITLE, 1});
            sCodeTable.put(29, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_NOLCD, R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_NOLCD_TITLE, 1});
            sCodeTable.put(30, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_FAILED, R.string.EPS_PRNERR_MANUALFEED_FAILED_TITLE, 1});
            sCodeTable.put(31, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_FAILED_NOLCD, R.string.EPS_PRNERR_MANUALFEED_FAILED_NOLCD_TITLE, 1});
            sCodeTable.put(32, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE, R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_TITLE, 1});
            sCodeTable.put(33, new Integer[]{R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_NOLCD, R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_NOLCD_TITLE, 1});
            sCodeTable.put(34, new Integer[]{R.string.EPS_PRNERR_CDDVDCONFIG_STARTBUTTON, R.string.EPS_PRNERR_CDDVDCONFIG_STARTBUTTON_TITLE, 1});
            sCodeTable.put(35, new Integer[]{R.string.EPS_PRNERR_CDDVDCONFIG_FEEDBUTTON, R.string.EPS_PRNERR_CDDVDCONFIG_FEEDBUTTON_TITLE, 1});
            // Code 36 stores the same string id as both message and title, so a dialog built from
            // it shows that text twice.
            sCodeTable.put(36, new Integer[]{R.string.EPS_PRNERR_INTERRUPT_BY_INKEND, R.string.EPS_PRNERR_INTERRUPT_BY_INKEND, 1});
            sCodeTable.put(37, new Integer[]{R.string.EPS_PRNERR_ROLLPAPER_TOOSHORT, R.string.EPS_PRNERR_ROLLPAPER_TOOSHORT_TITLE, 1});
            sCodeTable.put(38, new Integer[]{R.string.EPS_PRNERR_NO_BATTERY, R.string.EPS_PRNERR_NO_BATTERY_TITLE, 1});
            sCodeTable.put(39, new Integer[]{R.string.EPS_PRNERR_LOW_BATTERY_FNC, R.string.EPS_PRNERR_LOW_BATTERY_FNC_TITLE, 1});
            sCodeTable.put(40, new Integer[]{R.string.EPS_PRNERR_BATTERY_CHARGING, R.string.EPS_PRNERR_BATTERY_CHARGING_TITLE, 1});
            sCodeTable.put(41, new Integer[]{R.string.EPS_PRNERR_BATTERY_TEMPERATURE_HIGH, R.string.EPS_PRNERR_BATTERY_TEMPERATURE_HIGH_TITLE, 1});
            sCodeTable.put(42, new Integer[]{R.string.EPS_PRNERR_BATTERY_TEMPERATURE_LOW, R.string.EPS_PRNERR_BATTERY_TEMPERATURE_LOW_TITLE, 1});
            sCodeTable.put(43, new Integer[]{R.string.EPS_PRNERR_PC_DIRECTION1, R.string.EPS_PRNERR_PC_DIRECTION1_TITLE, 1});
            // Code 46 is put before 44 and 45. Insertion order has no effect on lookups, because
            // each put stands alone.
            sCodeTable.put(46, new Integer[]{R.string.EPS_PRNERR_PC_DIRECTION2, R.string.EPS_PRNERR_PC_DIRECTION2_TITLE, 1});
            sCodeTable.put(44, new Integer[]{R.string.EPS_PRNERR_PC_FACE1, R.string.EPS_PRNERR_PC_FACE1_TITLE, 1});
            sCodeTable.put(45, new Integer[]{R.string.EPS_PRNERR_PC_FACE2, R.string.EPS_PRNERR_PC_FACE2_TITLE, 1});

            sCodeTable.put(47, new Integer[]{R.string.EPS_PRNERR_REPLACE_MAINTENANCE_BOX_MSG, R.string.EPS_PRNERR_REPLACE_MAINTENANCE_BOX_TITLE, 1});
            sCodeTable.put(48, new Integer[]{R.string.EPS_PRNERR_NO_MAINTENANCE_BOX_MSG, R.string.EPS_PRNERR_NO_MAINTENANCE_BOX_TITLE, 1});

            sCodeTable.put(49, new Integer[]{R.string.EPS_PRNERR_STACKER_FULL_MSG, R.string.EPS_PRNERR_STACKER_FULL_TITLE, 1});
            sCodeTable.put(50, new Integer[]{R.string.EPS_PRNERR_NO_STAPLE_MSG, R.string.EPS_PRNERR_NO_STAPLE_TITLE, 1});
            sCodeTable.put(51, new Integer[]{R.string.EPS_PRNERR_DISABLE_DUPLEX_MSG, R.string.EPS_PRNERR_DISABLE_DUPLEX_TITLE, 1});

            // Codes 52 to 99 have no entries, so getStringId returns null for them, as it does for
            // 107 and any other unlisted code.
            sCodeTable.put(100, new Integer[]{R.string.EPS_PRNERR_BUSY, R.string.EPS_PRNERR_BUSY_TITLE, 1});
            sCodeTable.put(101, new Integer[]{R.string.EPS_PRNERR_FACTORY, R.string.EPS_PRNERR_FACTORY_TITLE, 1});
            // Code 102 has the same message, title and flag as the communication error -1300
            // below, so both codes produce an identical message.
            sCodeTable.put(102, new Integer[]{R.string.EPS_PRNERR_COMM3, R.string.EPS_PRNERR_COMM_TITLE3, 0});
            sCodeTable.put(103, new Integer[]{R.string.EPS_PRNERR_CEMPTY, R.string.EPS_PRNERR_CEMPTY_TITLE, 1});
            sCodeTable.put(104, new Integer[]{R.string.EPS_PRNERR_CFAIL, R.string.EPS_PRNERR_CFAIL_TITLE, 1});
            sCodeTable.put(105, new Integer[]{R.string.EPS_PRNERR_TRAYCLOSE, R.string.EPS_PRNERR_TRAYCLOSE_TITLE, 1});
            sCodeTable.put(106, new Integer[]{R.string.EPS_PRNERR_CDGUIDECLOSE, R.string.EPS_PRNERR_CDGUIDECLOSE_TITLE, 1});
            // The code jumps from 106 to 108; 107 has no entry and returns null.
            sCodeTable.put(108, new Integer[]{R.string.EPS_PRNERR_DISABEL_CLEANING, R.string.EPS_PRNERR_DISABEL_CLEANING_TITLE, 1});
            sCodeTable.put(200, new Integer[]{R.string.EPS_PRNERR_ANY, R.string.EPS_PRNERR_ANY_TITLE, 1});
            // communication errors
            sCodeTable.put(-1300, new Integer[]{R.string.EPS_PRNERR_COMM3, R.string.EPS_PRNERR_COMM_TITLE3, 0});
            // Negative keys are ordinary Hashtable keys and need no special handling. -1100 and
            // -11001 are distinct codes with different message and title strings.
            sCodeTable.put(-1100, new Integer[]{R.string.EPS_PRNERR_COMM1, R.string.EPS_PRNERR_COMM_TITLE1, 0});
            sCodeTable.put(-11001, new Integer[]{R.string.EPS_PRNERR_COMM4, R.string.EPS_PRNERR_COMM_TITLE4, 0});
            // -13001 and -1351 share the COMM2 message and title, so a caller cannot tell these
            // two codes apart from the strings alone.
            sCodeTable.put(-13001, new Integer[]{R.string.EPS_PRNERR_COMM2, R.string.EPS_PRNERR_COMM_TITLE2, 0});
            sCodeTable.put(-1351, new Integer[]{R.string.EPS_PRNERR_COMM2, R.string.EPS_PRNERR_COMM_TITLE2, 0});
            sCodeTable.put(-11005, new Integer[]{R.string.EPS_PRNERR_COMM5, R.string.EPS_PRNERR_COMM_TITLE5, 0});
            sCodeTable.put(-5201, new Integer[]{R.string.str_err_msg_out_of_memory_title, R.string.EPS_PRNERR_GENERAL_ERR, 0});
            // Pairs the COMM_TITLE2 title with a message used nowhere else in this table, with 0
            // as the third element.
            sCodeTable.put(-500001,  new Integer[]{R.string.str_ipprinter_comerror, R.string.EPS_PRNERR_COMM_TITLE2, 0});
        }
        public static Integer[] getStringId(int code){
            // Returns the stored array, which is shared, or null for an unlisted code; writing
            // into the returned array alters the table for every later caller.
            return sCodeTable.containsKey(code) ? sCodeTable.get(code) : null;
        }
    }

}
