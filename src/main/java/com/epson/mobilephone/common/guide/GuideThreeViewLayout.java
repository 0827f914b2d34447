/*
 * Lays out exactly three children as a vertically centered stack: a first group sized around a
 * WebView, a paging row and a message-button row. onMeasure first measures the two lower rows at
 * the height they want. It then takes those heights, plus a 15dp gap when the button row has
 * height, away from the padded height, and derives the WebView size from what is left through
 * calculateBaseViewSize. The first child gets that size plus a 32dp margin, capped by the
 * available space; the paging row gets the WebView width, and the button row gets the WebView
 * width plus the margin. onLayout reads these measured sizes back, centers the stack vertically
 * and each row horizontally, and places the rows top to bottom, skipping GONE ones.
 */
package com.epson.mobilephone.common.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 第1ビューグループ(WebView本体)・ページングレイアウト・メッセージボタンの3ビュー構成専用のレイアウト。
 *
 * 3つの子ビューを縦に並べ、表示エリア内で中央に配置する。
 */
public class GuideThreeViewLayout extends ViewGroup {

    private static final String LOG_TAG = "ThreeViewWindowLayout";
    // ページングとメッセージボタン間の隙間。メッセージボタンがGONEの時は無視される。
    private static final int MESSAGE_BUTTON_TOP_MARGIN_DP = 15;
    // WebView本体サイズに加える余白。
    private static final int WEBVIEW_LAYOUT_MARGIN_DP = 32;

    public GuideThreeViewLayout(Context context) {
        super(context);
    }

    public GuideThreeViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideThreeViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The order matters here. The paging and button rows are measured first with AT_MOST specs,
     * because their heights are needed before the WebView height can be derived. All three
     * children are then measured again with EXACTLY specs. With any child count other than three,
     * nothing is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 3つの子ビュー（第1〜第3ビューグループ）以外の構成では何もしない。
        if (getChildCount() != 3) {
            return;
        }

        int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        int layoutHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Padding is removed and the result clamped at 0, so padding larger than the spec never
        // yields a negative size.
        int availableWidth = Math.max(0, layoutWidth - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(0, layoutHeight - getPaddingTop() - getPaddingBottom());
        int widthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        // 1) ページング/メッセージボタンの希望サイズを先に測定。
        View pagingLayout = getChildAt(1);
        // AT_MOST lets each row choose its own height within the padded area; a null or GONE row
        // counts as height 0 below.
        measureChildRespectingVisibility(pagingLayout, widthSpec, heightSpec);
        int pagingHeight = getLocalChildMeasuredHeight(pagingLayout);
        View messageButtonLayout = getChildAt(2);
        measureChildRespectingVisibility(messageButtonLayout, widthSpec, heightSpec);
        int messageButtonHeight = getLocalChildMeasuredHeight(messageButtonLayout);

        // 2) 下段UIを除外した高さと幅から、WebView本体の最終サイズを計算。
        int[] webViewSize = calcWebViewSize(availableWidth,
                calcHeightExcludingArea1(availableHeight, pagingHeight, messageButtonHeight));
        // Example at density 2, with 900x1400px available, paging 80px and buttons 100px: the
        // height left is 1400-80-100-30=1190px. The shorter side, 900px, is 450dp, which is at
        // least 320dp, so both entries are round(315dp*2)=630px.
        int webViewContentWidth = webViewSize[0];
        int webViewContentHeight = webViewSize[1];
        // 3) 第1ビューグループには余白を含めたサイズを割り当て、利用可能サイズで制限する。
        int calcButtonLayoutWidth = calcFirstViewGroupSize(webViewContentWidth);
        // The first child is the WebView size plus 32dp (630+64=694px in the example), capped at
        // the available width and height.
        int firstViewGroupWidth = calcButtonLayoutWidth <= availableWidth ? calcButtonLayoutWidth : availableWidth;
        int calcButtonLayoutHeight = calcFirstViewGroupSize(webViewContentHeight);
        int firstViewGroupHeight = calcButtonLayoutHeight <= availableHeight ? calcButtonLayoutHeight : availableHeight;

        measureChildExact(getChildAt(0), firstViewGroupWidth, firstViewGroupHeight);
        // 4) ページングはWebView本体と同じ幅、メッセージボタンは余白を加えた幅で測定する。
        measureChildExact(pagingLayout, webViewContentWidth, pagingHeight);
        // The button row is measured at the WebView width plus the margin, taken from the uncapped
        // WebView width.
        measureChildExact(messageButtonLayout, webViewContentWidth + dpToPx(WEBVIEW_LAYOUT_MARGIN_DP), messageButtonHeight);

        // resolveSize returns the spec's own size in every mode, so the layout reports the size
        // offered by its parent rather than wrapping its children.
        setMeasuredDimension(resolveSize(layoutWidth, widthMeasureSpec), resolveSize(layoutHeight, heightMeasureSpec));
    }

    /**
     * 下段UI（ページング+メッセージ）を除外したWebViewの最大高さを計算する。
     *
     * 最大高さ = 利用可能高さ-ページング-メッセージボタン-メッセージボタン上マージン
     *
     * MESSAGE_BUTTON_TOP_MARGINは、メッセージボタンが表示されている場合のみ確保される。
     *
     * @param availableHeight 利用可能な高さ
     * @param pagingHeight ページングレイアウトの高さ
     * @param messageButtonHeight メッセージボタンレイアウトの高さ
     * @return WebViewの利用可能高さ(px)
     */
    private int calcHeightExcludingArea1(int availableHeight, int pagingHeight, int messageButtonHeight) {
        // The gap is subtracted only when the button row has height, so a GONE row frees the gap
        // as well. Example at density 2: 1000px minus paging 40px, buttons 100px and a 30px gap
        // gives 830px. The result is clamped at 0.
        if (messageButtonHeight > 0) {
            return Math.max(0, availableHeight - pagingHeight - messageButtonHeight - dpToPx(MESSAGE_BUTTON_TOP_MARGIN_DP));
        }
        return Math.max(0, availableHeight - pagingHeight - messageButtonHeight);
    }

    /**
     * 子ビューの測定済み高さを取得する。nullまたはGONEの場合は0。
     *
     * @param child 対象の子ビュー
     * @return 測定済み高さ(px)
     */
    private int getLocalChildMeasuredHeight(View child) {
        // Null and GONE children count as 0, so they take no space from the WebView height budget.
        if (child == null || child.getVisibility() == View.GONE) {
            return 0;
        }

        return child.getMeasuredHeight();
    }

    /**
     * 利用可能な幅・高さからWebView本体の最終寸法を計算する。
     *
     * - 短い辺が320dp以上 → 短い辺を基準にした正方形
     * - それ以外 → 幅と高さをそれぞれ個別に計算
     *
     * @param width 利用可能な幅
     * @param height 利用可能な高さ
     * @return [0]=最終幅(px), [1]=最終高さ(px)
     */
    private int[] calcWebViewSize(int width, int height) {
        int baseSize = Math.min(height, width);
        // The shorter side is converted to dp. At 320dp or more, both axes use it, which gives a
        // square.
        if (pxToDp(baseSize) >= 320.0f) {
            int px = calculateSizePx(baseSize);
            return new int[]{px, px};
        }
        // Below 320dp each axis is sized on its own. Example at density 2, 600x1000px: width 300dp
        // becomes 233.2dp, which is 466px, and height 500dp becomes 350dp, which is 700px.
        return new int[]{calculateSizePx(width), calculateSizePx(height)};
    }

    /** {@inheritDoc} 子ビュー構成: 第1ビューグループ・ページング・メッセージボタンを表示エリア内で中央配置。 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout mirrors onMeasure and does nothing unless there are exactly three children.
        if (getChildCount() != 3) {
            return;
        }

        View firstViewGroup = getChildAt(0);
        View pagingLayout = getChildAt(1);
        View messageButtonLayout = getChildAt(2);
        // GONEビューはレイアウト計算に寄与しないため、高さ0として扱う。
        int firstViewGroupHeight = firstViewGroup.getVisibility() == View.GONE ? 0 : firstViewGroup.getMeasuredHeight();
        int pagingHeight = pagingLayout.getVisibility() == View.GONE ? 0 : pagingLayout.getMeasuredHeight();
        int messageButtonHeight = messageButtonLayout.getVisibility() == View.GONE ? 0 : messageButtonLayout.getMeasuredHeight();
        // Total stack height. In the measure example this is 694+80+100 plus the 30px gap, which
        // is 904px.
        int totalHeight = firstViewGroupHeight + pagingHeight + messageButtonHeight;
        if (messageButtonHeight > 0) {
            totalHeight += dpToPx(MESSAGE_BUTTON_TOP_MARGIN_DP);
        }

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int firstViewGroupWidth = firstViewGroup.getMeasuredWidth();
        // The first child is centered horizontally in the padded width; the offset is clamped at 0
        // so an oversized child starts at the left padding.
        int firstViewGroupLeft = getPaddingLeft() + Math.max(0, (availableWidth - firstViewGroupWidth) / 2);
        // The stack is centered vertically. With 1400px available the top is padding plus
        // (1400-904)/2=248px; an overflowing stack starts at the top padding.
        int currentTop = getPaddingTop() + Math.max(0, (availableHeight - totalHeight) / 2);
        if (firstViewGroup.getVisibility() != View.GONE) {
            firstViewGroup.layout(firstViewGroupLeft, currentTop,
                    firstViewGroupLeft + firstViewGroupWidth, currentTop + firstViewGroupHeight);
            // currentTop advances only past visible rows, so a GONE row leaves no gap.
            currentTop += firstViewGroupHeight;
        }

        // The paging width undoes calcFirstViewGroupSize, for example 694-64=630px, which is the
        // WebView width whenever the first child was not capped.
        int pagingWidth = calcWebViewSizeFrom1StViewGroup(firstViewGroupWidth);
        int pagingLeft = getPaddingLeft() + Math.max(0, (availableWidth - pagingWidth) / 2);

        if (pagingLayout.getVisibility() != View.GONE) {
            pagingLayout.layout(pagingLeft, currentTop, pagingLeft + pagingWidth, currentTop + pagingHeight);
            currentTop += pagingHeight;
        }

        if (messageButtonLayout.getVisibility() != View.GONE) {
            // The 15dp gap is inserted only above a visible button row, matching the height budget
            // in onMeasure.
            currentTop += dpToPx(MESSAGE_BUTTON_TOP_MARGIN_DP);
            int messageWidth = messageButtonLayout.getMeasuredWidth();
            // The button row is centered on its measured width, which is the WebView width plus
            // the margin.
            int messageLeft = getPaddingLeft() + (availableWidth - messageWidth) / 2;
            messageButtonLayout.layout(messageLeft, currentTop,
                    messageLeft + messageWidth, currentTop + messageButtonHeight);
        }
    }

    /** WebView最終サイズに余白を加えて、第1ビューグループのサイズを計算する。 */
    private int calcFirstViewGroupSize(int webViewSize) {
        // Adds the 32dp margin once per axis, e.g. 630px+64px=694px at density 2.
        return webViewSize + dpToPx(WEBVIEW_LAYOUT_MARGIN_DP);
    }

    /** 第1ビューグループからWEBVIEW_LAYOUT_MARGIN_DP分を除いたWebViewグループサイズを計算する。 */
    private int calcWebViewSizeFrom1StViewGroup(int firstViewGroupWidth) {
        // A first child narrower than the margin gives a paging width of 0 instead of a negative
        // value.
        return Math.max(0, firstViewGroupWidth - dpToPx(WEBVIEW_LAYOUT_MARGIN_DP));
    }

    /**
     * 子ビューの可視性を考慮して測定する。
     * GONEなら0x0で測定し、それ以外なら指定のMeasureSpecで測定する。
     *
     * @param child 対象の子ビュー
     * @param widthMeasureSpec 幅のMeasureSpec
     * @param heightMeasureSpec 高さのMeasureSpec
     */
    private void measureChildRespectingVisibility(View child, int widthMeasureSpec, int heightMeasureSpec) {
        if (child == null) {
            return;
        }
        if (child.getVisibility() == View.GONE) {
            // A GONE child still gets an exact 0x0 measure, so its measured size is defined and
            // its height reads as 0.
            measureChildExact(child, 0, 0);
            return;
        }
        // Visible children pick their own size within the AT_MOST bounds passed in.
        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 子ビューをEXACTLYモードで固定サイズ測定する。
     * サイズが0未満の場合は0にクランプする。
     *
     * @param child 対象の子ビュー
     * @param width 測定幅(px)
     * @param height 測定高さ(px)
     */
    private void measureChildExact(View child, int width, int height) {
        if (child == null) {
            return;
        }

        // Negative sizes, which can come from the subtractions above, are clamped so the spec
        // always carries 0 or more.
        int safeWidth = Math.max(0, width);
        int safeHeight = Math.max(0, height);
        child.measure(
                MeasureSpec.makeMeasureSpec(safeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(safeHeight, MeasureSpec.EXACTLY)
        );
    }

    /** dpをpxに変換する。端末密度(density)を使用。 */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 15dp at density 2.625 is 39.375, which gives 39px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** dpをpx(浮動小数点)に変換する。端末密度(density)を使用。 */
    private float dpToPxF(float dp) {
        // Left unrounded so calculateSizePx rounds only once, at the end.
        return dp * getResources().getDisplayMetrics().density;
    }

    /** pxをdpに変換する。端末密度(density)を使用。 */
    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /** {@inheritDoc} 渡されたLayoutParamsを複製する。 */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The ViewGroup.LayoutParams copy constructor keeps only the width and height of p.
        return new ViewGroup.LayoutParams(p);
    }

    /**
     * pxサイズをdpに変換してベースビューサイズを計算し、pxに戻す。
     *
     * @param baseSize 基準サイズ(px)
     * @return ベースビューサイズ(px)
     */
    private int calculateSizePx(int baseSize) {
        // Round trip: px to dp, the dp rule in calculateBaseViewSize, then back to px with a
        // single rounding.
        float screenWidthDp = pxToDp(baseSize);
        return Math.round(dpToPxF(calculateBaseViewSize(screenWidthDp)));
    }


    /**
     * 基準サイズからベースビューサイズを計算する(dp設計値)。
     * 320dp未満270dp以上では「基準-32dp」と「基準*0.7」の間を線形補間する。
     *
     * @param screenWidthDp 基準サイズ(dp)
     * @return base 値(dp)
     */
    static float calculateBaseViewSize(float screenWidthDp) {
        // At this threshold and above, the size is fixed at 500dp, e.g. an input of 800dp gives
        // 500dp.
        if (screenWidthDp >= 746.2857f) {
            return 500.0f;
        }
        if (screenWidthDp >= 320.0f) {
            // From 320dp the result is 70% of the input, e.g. 400dp gives 280dp and 320dp gives
            // 224dp.
            return screenWidthDp * 0.7f;
        }
        if (screenWidthDp >= 270.0f) {
            // The blend moves from the minus-32dp value at 270dp (238dp) toward the 70% value,
            // reaching 224dp at 320dp. For example, 300dp gives 268+30*(210-268)/50=233.2dp.
            return screenWidthDp - 32.0f + (
                    (screenWidthDp - 270.0f) * ((screenWidthDp * 0.7f) - (screenWidthDp - 32.0f))) / 50.0f;
        }
        // Below 270dp the result is the input minus 32dp, e.g. 250dp gives 218dp.
        return screenWidthDp - 32.0f;
    }
}
