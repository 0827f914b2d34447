/*
 * onCreate wires the WebView, the address field and five buttons, and it opens EXTRA_TEXT only on
 * a fresh start. Typed addresses, and those returned by the bookmark and history screens through
 * onActivityResult, all go through loadUrl. loadUrl also writes the address into the field.
 * onPageFinished writes the final address back and records the visit. Printing captures the page
 * synchronously on the main thread into JPEG files and passes their paths to the print preview,
 * whose result is handed on for the custom action.
 */
package epson.print;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import epson.common.ExternalFileUtils;
import epson.common.PaperSize;
import epson.print.screen.PrintSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * The web screen. Opens the address given in EXTRA_TEXT (shared text, the "web" action of other apps, or a
 * text file from fileBrower), shows shared text that holds no address as a page, or opens what the user types.
 * Visits go to the browser history and can be bookmarked (Bookmark, ActivityBookmark, ActivityHistory).
 * Print captures the page as images of the print paper's proportions and hands them to ActivityPrintWeb.
 * Sharing to the web screen stays off while it is open (WebPrintPreviewViewModel).
 */
public class WebviewActivity extends ActivityIACommon implements CommonDefine, View.OnClickListener {
    /**
     * These request codes tell onActivityResult which screen answered.
     */
    private static final int REQUEST_CODE_BOOKMARK = 1;
    private static final int REQUEST_CODE_HISTORY = 2;
    private static final int REQUEST_CODE_PRINT = 3;

    private WebView mWebView;
    private EditText mUrlText;
    /** Started by another app's "web" action: the print's outcome is handed back to it. */
    private boolean mIsCustomAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets draw() reach the whole page, not only the part on screen.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_webview);
        setActionBar(R.string.web_btn_label, true);
        // Creating the view model here binds it to this activity's lifetime.
        new ViewModelProvider(this).get(WebPrintPreviewViewModel.class);

        mUrlText = (EditText) findViewById(R.id.et_url);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // File access lets file: addresses load. open() checks those that come from the intent
        // against the app's data directory before loading them.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A page reported as a data: address is neither shown in the field nor recorded. A
                // page without a title is recorded under its address.
                if (url != null && !url.startsWith("data:")) {
                    mUrlText.setText(url);
                    Bookmark.updateVisitedHistory(WebviewActivity.this, getContentResolver(), url,
                            view.getTitle() != null ? view.getTitle() : url, true);
                }
            }
        });
        mUrlText.setOnEditorActionListener((v, actionId, event) -> {
            // The event is null for keyboard actions such as Go, so the Enter check needs the null
            // test. Returning true consumes the key.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                openTypedAddress();
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_go).setOnClickListener(this);
        findViewById(R.id.btn_add_bookmark).setOnClickListener(this);
        findViewById(R.id.btn_bookmarks).setOnClickListener(this);
        findViewById(R.id.btn_history).setOnClickListener(this);
        findViewById(R.id.btn_web_print_preview).setOnClickListener(this);

        Intent intent = getIntent();
        mIsCustomAction = "com.epson.iprint.web".equals(intent.getAction());
        // A restored activity (savedInstanceState set) does not open the intent's text again.
        if (savedInstanceState == null) {
            open(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** An address is opened; other text is shown as a page; nothing leaves the page empty. */
    private void open(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A file: address is either loaded or refused, and it is never searched for a web address
        // or shown as text.
        if (text.startsWith("file:")) {
            if (!isPrivateFile(text)) {
                loadUrl(text);
            }
            return;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // Only the first address found in the text is opened, and the words around it are dropped.
        if (matcher.find()) {
            loadUrl(matcher.group());
        } else {
            // htmlEncode escapes markup characters so the text shows literally, and pre-wrap keeps
            // its line breaks while wrapping long lines.
            mWebView.loadDataWithBaseURL(null, "<pre style=\"white-space:pre-wrap\">" + TextUtils.htmlEncode(text)
                    + "</pre>", "text/html", "UTF-8", null);
        }
    }

    /** Whether a file address points into this app's own data directory. */
    private boolean isPrivateFile(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            // A file address without a path counts as private, so it is refused.
            return true;
        }
        try {
            // Canonical paths resolve ".." and symbolic links, so a path that climbs back into the
            // data directory still matches.
            String file = new File(path).getCanonicalPath();
            String data = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator means a sibling directory whose name only begins with the
            // data directory's name is not treated as inside it.
            return file.equals(data) || file.startsWith(data + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as private and not loaded.
            return true;
        }
    }

    private void loadUrl(String url) {
        if (!url.contains("://") && !url.startsWith("file:")) {
            // A bare host typed without a scheme is opened over http.
            url = "http://" + url;
        }
        // Setting the field first shows the target at once, and onPageFinished later replaces it
        // with the address actually reached, for example after a redirect.
        mUrlText.setText(url);
        mWebView.loadUrl(url);
    }

    private void openTypedAddress() {
        String url = mUrlText.getText().toString().trim();
        if (!url.isEmpty()) {
            loadUrl(url);
        }
    }

    private String currentUrl() {
        // getUrl() is null before any page has loaded, so the field's text is used instead.
        return mWebView.getUrl() != null ? mWebView.getUrl() : mUrlText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_go) {
            openTypedAddress();
        } else if (id == R.id.btn_add_bookmark) {
            String url = currentUrl();
            // An empty address adds no bookmark, and a page without a title is saved under its
            // address.
            if (!url.isEmpty()) {
                String title = mWebView.getTitle();
                Bookmark.addBookmark(getContentResolver(), url, TextUtils.isEmpty(title) ? url : title);
                Toast.makeText(this, R.string.str_bookmark_added, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.btn_bookmarks) {
            // The current address goes along as "CurrentLink", and the chosen address comes back
            // as "extra_url" in onActivityResult.
            startActivityForResult(new Intent(this, ActivityBookmark.class).putExtra("CurrentLink", currentUrl()),
                    REQUEST_CODE_BOOKMARK);
        } else if (id == R.id.btn_history) {
            startActivityForResult(new Intent(this, ActivityHistory.class).putExtra("CurrentLink", currentUrl()),
                    REQUEST_CODE_HISTORY);
        } else if (id == R.id.btn_web_print_preview) {
            printPage();
        }
    }

    /** Captures the page and opens the print preview with its images. */
    private void printPage() {
        ArrayList<String> pages;
        try {
            pages = capturePages();
        } catch (IOException | OutOfMemoryError e) {
            Toast.makeText(this, R.string.str_err_msg_out_of_memory_title, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, ActivityPrintWeb.class);
        intent.putStringArrayListExtra("print_web", pages);
        intent.putExtra("print_url", currentUrl());
        intent.putExtra("from_customaction", mIsCustomAction);
        startActivityForResult(intent, REQUEST_CODE_PRINT);
    }

    /**
     * Draws the page, from its top, into JPEG images as wide as the page view and as high as the document print
     * paper's proportions give, one image a page; at least one.
     */
    ArrayList<String> capturePages() throws IOException {
        PrintSetting setting = new PrintSetting(this, PrintSetting.Kind.document);
        // The paper size comes from the saved document print settings.
        setting.loadSettings();
        PaperSize paper = new PaperSize(setting.paperSizeValue);
        int width = Math.max(mWebView.getWidth(), 1);
        // Integer arithmetic is used, with both results kept at least 1. For example, a width of
        // 1080 and paper sides in ratio 210 : 297 give 1080 * 297 / 210 = 1527.
        int pageHeight = Math.max(width * paper.mHeight / Math.max(paper.mWidth, 1), 1);
        float scale = getResources().getDisplayMetrics().density;
        // getContentHeight is in CSS pixels, so multiplying by density gives screen pixels. The
        // result is never less than the view's own height.
        int documentHeight = Math.max((int) (mWebView.getContentHeight() * scale), mWebView.getHeight());

        ExternalFileUtils.getInstance(this).initTempViewDir();
        // Both directories are prepared before writing, and the images go in the temporary view
        // directory.
        ExternalFileUtils.getInstance(this).initPrintDir();
        File folder = new File(ExternalFileUtils.getInstance(this).getTempViewDir());
        ArrayList<String> pages = new ArrayList<>();
        // With documentHeight 3000 and pageHeight 1527, the slices start at 0 and 1527, giving two
        // images. The isEmpty test still yields one image when documentHeight is 0.
        for (int top = 0; top < documentHeight || pages.isEmpty(); top += pageHeight) {
            Bitmap page = Bitmap.createBitmap(width, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            // Shifting by -top brings the slice that starts at top to the canvas origin. White
            // shows wherever the document ends before the image does.
            canvas.translate(0, -top);
            mWebView.draw(canvas);
            // Names are numbered from 1, so a new capture replaces files of the same name from an
            // earlier one.
            File file = new File(folder, "web_page_" + (pages.size() + 1) + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                // Recycling in finally frees each page's pixels even when writing fails, so only
                // one page bitmap is held at a time.
                page.recycle();
            }
            pages.add(file.getPath());
        }
        return pages;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_BOOKMARK:
            case REQUEST_CODE_HISTORY:
                // An address is loaded only when the screen answered RESULT_OK with "extra_url"
                // set. Otherwise the current page stays.
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("extra_url") != null) {
                    loadUrl(data.getStringExtra("extra_url"));
                }
                break;
            case REQUEST_CODE_PRINT:
                // ActivityPrintWeb ends itself only for another app's "web" action: its answer goes back.
                if (mIsCustomAction) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
