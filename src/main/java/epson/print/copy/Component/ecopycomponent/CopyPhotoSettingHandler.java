/*
 * Reads a photo copy settings XML file with a namespace-aware SAX parser and collects attribute
 * values into public lists as elements are met. Gamma and matrix attributes hold comma-separated
 * hex numbers, which are reformatted into fixed-width uppercase hex strings. Copies and
 * trimmingRect values are stored as read. Each list gains one entry per matching element in
 * document order, so index i across the scanArea lists describes the i-th trimmingRect. Callers
 * build the handler with a file path, call parse, and then read the lists.
 */
package epson.print.copy.Component.ecopycomponent;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class CopyPhotoSettingHandler extends DefaultHandler {

    /**
     * Element and attribute names that startElement matches; element names are compared ignoring
     * case.
     */
    final String photoCopySettings = "photoCopySettings";
    final String photoCopySetting = "photoCopySetting";
    final String xGamma = "xGamma";
    final String r = "r";
    final String g = "g";
    final String b = "b";

    final String xMatrix = "xMatrix";
    final String value = "value";

    final String copies = "copies";

    final String trimmingRect = "trimmingRect";
    final String dpi = "dpi";
    final String x = "x";
    final String y = "y";
    final String width = "width";
    final String height = "height";

    /**
     * One entry per copies element, holding its value attribute unparsed; its size alone decides
     * whether parse reports success.
     */
    public ArrayList<String> scanCopies = new ArrayList<>();

    /**
     * Parallel lists filled together from each trimmingRect element with its dpi, x, y, width and
     * height attributes as raw strings; a missing attribute adds null.
     */
    public ArrayList<String> scanAreaResolution = new ArrayList<>();
    public ArrayList<String> scanAreaX = new ArrayList<>();
    public ArrayList<String> scanAreaY = new ArrayList<>();
    public ArrayList<String> scanAreaHeight = new ArrayList<>();
    public ArrayList<String> scanAreaWidth = new ArrayList<>();

    public ArrayList<String> xFitGamma = new ArrayList<>();
    public ArrayList<String> xFitMatrix = new ArrayList<>();

    String path;

    /**
     * コンストラクター.
     *
     * @param str 設定XMLファイルのパス
     */
    public CopyPhotoSettingHandler(String str) {
        this.path = str;
    }

    /**
     * スキャン処理タイプ数を返す.
     * @return XML中のcopies要素数
     */
    public int getScanCount() {
        return this.scanCopies.size();
    }

    /**
     * XML解析本体
     * @return true: 成功
     */
    public boolean parse() {
        SAXParserFactory sf;
        SAXParser sp;

        sf = SAXParserFactory.newInstance();
        sf.setNamespaceAware(true);

        try {
            sp = sf.newSAXParser();
            File f = new File(path);
            sp.parse(f, this);

        } catch (Exception e) {
            // A failure clears only scanCopies, so the false return below is the signal; the other
            // lists may keep entries added before the error.
            this.scanCopies.clear();
            e.printStackTrace();
        }

        return (this.scanCopies.size() > 0);
    }

    /**
     * XML中のガンマ値、マトリクス値をフォーマット.
     * @param in    カンマ区切りの16進数文字列
     * @param format    出力書式
     * @return  出力文字列
     */
    String xFormat(String in, String format) {
        StringBuffer sb = new StringBuffer();

        String[] values = in.split(",");
        for (String val : values) {
            int valInt;
            // Each item is read as base 16, so a null or non-hex item throws, and during a parse
            // that exception ends up in the catch in parse. Example with %02X: "a,ff" gives 10 and
            // 255 and is appended as "0AFF"; the width is only a minimum, so "100" stays "100".
            valInt = Integer.parseInt(val, 16);
            sb.append(String.format(format, valInt));
        }

        return sb.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attr) {

        if (localName.equalsIgnoreCase(photoCopySettings) ||
                localName.equalsIgnoreCase(photoCopySetting)) {
        } else if (localName.equalsIgnoreCase(xGamma)) {
            StringBuffer sb = new StringBuffer();
            // The r, g and b results are joined with no separator into one gamma string.
            sb.append(xFormat(attr.getValue(r), "%02X"));
            sb.append(xFormat(attr.getValue(g), "%02X"));
            sb.append(xFormat(attr.getValue(b), "%02X"));
            xFitGamma.add(sb.toString());

        } else if (localName.equalsIgnoreCase(xMatrix)) {
            // Matrix numbers get at least four hex digits, so "1,2" becomes "00010002".
            String matrix = xFormat(attr.getValue(value), "%04X");
            xFitMatrix.add(matrix);

        } else if (localName.equalsIgnoreCase(copies)) {
            scanCopies.add(attr.getValue(value));

        } else if (localName.equalsIgnoreCase(trimmingRect)) {
            scanAreaResolution.add(attr.getValue(dpi));
            scanAreaX.add(attr.getValue(x));
            scanAreaY.add(attr.getValue(y));
            scanAreaWidth.add(attr.getValue(width));
            scanAreaHeight.add(attr.getValue(height));
        }

    }
}
