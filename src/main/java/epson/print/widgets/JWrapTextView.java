/*
 * A TextView that, when the default locale language is Japanese, replaces its text before each
 * draw with a copy holding explicit line breaks, then draws normally. The nested Hyphenation class
 * measures the text with the view's paint and places breaks by line-start and line-end rules for
 * brackets, small kana, marks and punctuation, with one static flag deciding whether punctuation
 * may stay at the end of a line it overflows.
 */
package epson.print.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class JWrapTextView extends AppCompatTextView {
	
    /**
     * 日本語の禁則処理による改行クラス.
     */
    static class Hyphenation {

        // 行頭に移動する文字
        private static final char HYP_JPN_FRONT[] = {
            ')', '）', ']', '｝', '〉', '》', '」', '』', '】', '〟', '’', '”', '≫',
            'ー', 'ァ', 'ィ', 'ゥ', 'ェ', 'ォ', 'ッ', 'ャ', 'ュ', 'ョ', 'ヮ', 'ヵ', 'ヶ',
            'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ', 'っ', 'ゃ', 'ゅ', 'ょ', '−', '-', '〜',
            '?', '？', '!', '！', '･', '・', '‥', '…', ':', ';', '：', '；'
        };
        /**
         * Handled apart from HYP_JPN_FRONT: with isPunctuationToEnd false these are pulled to the
         * next line like line-start characters; with it true they stay at the end of the
         * overflowing line.
         */
        private static final char HYP_JPN_FRONT_PUNCTUATION[] = {
            '。', '.', '、', ','
        };
        // 行末に移動する文字
        private static final char HYP_JPN_BACK[] = {
            '(', '（', '[', '｛', '〈', '《', '「', '『', '【', '〝', '‘', '“', '≪'
        };
        private static final char NEWLINE_CHARA = '\n';


        /** 行頭禁則文に該当する文字の場合、該当文字を禁則にかけるかどうか本クラスで制御フラグ ... */
        private static boolean isPunctuationToEnd = false;

        /**
         * 句読点を禁則にかけるかフラグを設定する.
         * @param isAutoNewLineByPunctuation 句読点を行末に残す場合true
         */
        public static void setIsPunctuationToEnd(boolean isAutoNewLineByPunctuation) {
            // Static, so the setting applies to every later call from any view until changed.
            isPunctuationToEnd = isAutoNewLineByPunctuation;
        }

        /**
         * 日本語の文字類を判定し、改行を割り振る.
         * @param textString 対象の文字列
         * @param t テキストビュー
         * @return 編集後のテキスト
         */
        static public CharSequence japaneseHyphenation(String textString, TextView t) {

            // Before layout getWidth() is 0, the width goes negative, and the result has one
            // character per line, starting with an empty line.
            int w = t.getWidth() - t.getCompoundPaddingLeft() - t.getCompoundPaddingRight();
            return japaneseHyphenation(textString, t, w);
        }

        /**
         * 日本語の文字類を判定し、改行を割り振る.
         * @param textString 対象の文字列
         * @param t テキストビュー
         * @param width 横幅
         * @return 編集後のテキスト
         */
        static public CharSequence japaneseHyphenation(String textString, TextView t, int width) {
            // Walks the text one char at a time, measuring the span from start to the current
            // char; when it no longer fits, a break is written, by default just before the current
            // char, and start moves to the first char of the new line.
            TextPaint paint = t.getPaint();
            float w;
            SpannableStringBuilder textBuffer = new SpannableStringBuilder();
            int start = 0;

            for (int index = 0; index < textString.length(); index++) {
                int end = index + 1;
                String drawString = textString.substring(start, end);
                char aKaracter = textString.charAt(index);

                if (aKaracter == NEWLINE_CHARA) {
                    // 改行文字を見つけた場合、そのまま処理継続
                    textBuffer.append(textString.substring(start, index));
                    textBuffer.append("\n");
                    start = end;

                    continue;
                }

                w = Layout.getDesiredWidth(drawString, paint);

                if (w > width) {
                    // このサイズを超えるので、そのままだと折り返される→文字別禁則処理を行う
                    boolean hyp = false;

                    // A line-start character pulls the previous char down with it; index - 1 >
                    // start keeps at least one char on the current line, so no empty line or
                    // endless loop results.
                    for (int i = 0; i < HYP_JPN_FRONT.length ; i++) {
                        // 行頭に残す文字列に該当する場合、1文字戻す
                        if (aKaracter == HYP_JPN_FRONT[i] && index - 1 > start) {
                            index--;
                            hyp = true;

                            break; // 次の文字へ
                        }
                    }

                    // Example with room for three chars and the flag false: in "あいう。え" the 。
                    // overflows at index 3, so index drops to 2, "あい" ends the line and the next
                    // span starts at う.
                    if (!isPunctuationToEnd && (hyp == false)) {
                        // 句読点は禁則にかけない場合、特定文字をチェック
                        for (int i = 0; i < HYP_JPN_FRONT_PUNCTUATION.length ; i++) {
                            // 行頭に残す文字列に該当する場合、1文字戻す
                            if (aKaracter == HYP_JPN_FRONT_PUNCTUATION[i] && index - 1 > start) {
                                index--;
                                hyp = true;

                                break; // 次の文字へ
                            }
                        }
                    }

                    boolean isToEndBrace = false;

                    // Only when nothing was pulled back: an opening bracket just before the
                    // overflowing char moves down too, so no line ends with it.
                    if (!hyp && (index - 1 > start)) {

                        // 行頭に残す文字じゃない場合
                        char backChar = textString.charAt(index - 1);

                        for (int i = 0; i < HYP_JPN_BACK.length ; i++) {
                            // 行末に加える文字に該当する場合、1文字戻す
                            if (backChar == HYP_JPN_BACK[i]) {
                                index--;
                                isToEndBrace = true;

                                break; // 次の文字へ
                            }
                        }
                    }

                    boolean isToEndPunctuation = false;
                    if (isPunctuationToEnd && (hyp == false) && (isToEndBrace == false)) {
                        // 句読点を禁則にかけるフラグが効いている＝他禁則に当てはまらなかった場合
                        // 特定文字をチェック
                        for (int i = 0; i < HYP_JPN_FRONT_PUNCTUATION.length ; i++) {
                            // 行末に残す文字列に該当する場合、offsetをつける
                            if (aKaracter == HYP_JPN_FRONT_PUNCTUATION[i]) {
                                isToEndPunctuation = true;
                                break;
                            }
                        }
                    }

                    // With the flag true the same example keeps 。 on the line: offset 1 writes
                    // "あいう。" and the next line starts at え.
                    int offset = (isToEndPunctuation ? 1 : 0);

                    textBuffer.append(textString.substring(start, index + offset));
                    textBuffer.append("\n");
                    start = index + offset;

                    // 改行文字の直後が改行文字の場合、改行文字を飛ばす
                    if ((start < textString.length()) && (textString.charAt(start) == NEWLINE_CHARA)) {
                        // Skips a newline right after the inserted break so the two do not leave a
                        // blank line.
                        index++;
                        start++;
                    }
                }
            }

            if (textString.substring(start).length() > 0) {
                textBuffer.append(textString.substring(start));
            }

            return textBuffer;
        }

        /**
         * 日本語の文字類を判定し、改行を割り振る. 横幅を文字単位で指定します.
         * @param textString 対象の文字列
         * @param t テキストビュー
         * @param characterWidth 横幅
         * @return 編集後のテキスト
         */
        static public CharSequence japaneseHyphenationInCharacters(String textString, TextView t, int characterWidth) {
            TextPaint paint = t.getPaint();

            float unitWidth = Layout.getDesiredWidth("あ", paint);
            // The cast truncates the width of あ before multiplying: 24.6 px and 10 chars give 240,
            // not 246.
            int w = (int)unitWidth * characterWidth;

            return japaneseHyphenation(textString, t, w);
        }
    }

    public JWrapTextView(Context context) {
        super(context, null);
    }

    public JWrapTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public JWrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

	// 日本語か
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage())
        	|| Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
    	    // Runs on every draw; on later draws getText() already holds the breaks added earlier,
    	    // and the loop keeps them as ordinary newlines.
    	    CharSequence txt = Hyphenation.japaneseHyphenation(getText().toString(), this);
    	    setText(txt);
        }

        super.onDraw(canvas);

    }
}
