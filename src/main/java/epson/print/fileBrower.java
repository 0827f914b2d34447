/*
 * Lets the user pick a document or image through the system document picker, copies the chosen
 * content into the app's temporary media directory and hands it to a preview or print screen
 * chosen by file type. A picker result first goes through GdataConvert.checkFileSize; the success
 * code leads to copyDataToTemp and then browseTo, and each error code queues a dialog tag on the
 * DialogProgressViewModel. The observer set up in onCreate turns queued tags into non-cancelable
 * dialogs, and pressing their button dismisses the dialog and reopens the picker. Each preview
 * screen is started with request code 3, so its return also reopens the picker, which keeps the
 * user in a pick, preview and pick loop until the picker is cancelled. A directory listing path
 * (fill, upOneLevel) shares currentDirectory and is also reached from back navigation.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.prtlogger.model.PrintLog;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.ExternalFileUtils;
import epson.common.Utils;
import epson.common.imageselect.ImageSelectUtil;
import epson.print.Util.Photo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class fileBrower extends ActivityIACommon implements CommonDefine, DialogProgress.DialogButtonClick {
    /**
     * These tags serve both as view model queue keys and as fragment tags, and each has one
     * matching case in showDialog and in onPositiveClick.
     */
    private static final String COPY_FAIL_EXT_NULL = "copy_fail_ext_null";
    private static final String COPY_FAIL_SIZEOVER_DOC = "copy_fail_sizeover_doc";
    private static final String COPY_FAIL_SIZEOVER_EXCEL = "copy_fail_sizeover_excel";
    private static final String COPY_FAIL_SIZEOVER_PPT = "copy_fail_sizeover_ppt";
    private static final int Menu_Create = 1;
    private static final int Menu_Delete = 1;
    private static final int Menu_Rename = 2;
    private ListView list;
    private AdapterView.AdapterContextMenuInfo listItemIndex;
    private DialogProgressViewModel mModelDialog;
    /**
     * Request codes for onActivityResult: 3 marks a return from a preview screen, 2 the document
     * picker and 1 a permission request.
     */
    private static final int RESULT_OPEN_FILE = 3;
    private static final int RESULT_OPEN_SAFACTIVITY = 2;
    private static final int RESULT_RUNTIMEPERMMISSION = 1;
    /**
     * Built in parallel by fill: directoryEntries holds paths relative to currentDirectory, while
     * directotyEntries_new_v2 holds the icon entries that reach the list adapter.
     */
    private List<String> directoryEntries = new ArrayList<>();
    private List<IconifiedText> directotyEntries_new_v2 = new ArrayList<>();
    /**
     * fill compares the current directory's parent with RootPath to decide whether to add a ".."
     * entry, and TopPath is where browsing starts.
     */
    private String RootPath = "/";
    private String TopPath = "/mnt/";
    /**
     * Only browseTo changes this, and only when it is given a directory; fill and upOneLevel read
     * it.
     */
    private File currentDirectory = new File(this.TopPath);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Media directories are initialised before every picker launch, here and again on each
        // path that reopens the picker.
        ExternalFileUtils.getInstance(this).initMediaDir();
        startSAF();

        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
        // Each change of the job deque pulls one entry through checkQueue, where index 0 is the
        // dialog tag and index 1 the action; null means nothing is pending.
        mModelDialog.getDialogJob().observe(this, new Observer<Deque<String[]>>() {
            @Override
            public void onChanged(Deque<String[]> stringQueue) {
                String[] checkQueue = mModelDialog.checkQueue();
                if (checkQueue == null) return;
                final String TAG = checkQueue[0];
                String action = checkQueue[1];
                // An action other than "do_show" or "do_dismiss" is ignored.
                if (action.equals("do_show")) {
                    showDialog(TAG);
                }
                if (action.equals("do_dismiss")) {
                    dismissDialog(TAG);
                }
            }
        });
    }
    /**
     * Opens the system picker with request code 2, so the chosen document arrives in
     * onActivityResult.
     */
    void startSAF() {
        List<String> stringList;
        String mimeTypes [] = {
                "application/pdf",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/rtf",
                "text/rtf",
                "text/csv",
                "text/comma-separated-values",
                "text/plain",
                "text/html",
        };
        // Document types come first and the image types from ImageSelectUtil follow; the combined
        // list is what the picker offers.
        stringList = Stream.concat(Stream.of(mimeTypes), ImageSelectUtil.getMimeTypes().stream()).collect(Collectors.toList());

        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, stringList.toArray(new String[0]));
        startActivityForResult(intent,RESULT_OPEN_SAFACTIVITY);
    }
    /**
     * Copies the content behind a picker Uri into a file in the media temp directory named after
     * the document's display name, and returns that file on every path.
     */
    protected File copyDataToTemp(Uri result) {
        ContentResolver cr= this.getContentResolver();
        byte[] buf = new byte[1024];
        int len;
        Cursor c = cr.query(result, null, null, null, null);
        // The display name is read from the first row of the provider's query result.
        int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        c.moveToFirst();
        // keep only the last path segment so the copy stays inside the temp directory
        File file = new File(ExternalFileUtils.getInstance(this).getMediaTmpDir(), new File(c.getString(nameIndex)).getName());
        try {
            InputStream ins = cr.openInputStream(result);
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte document is
                // written as 1024, 1024 and 452 bytes.
                while ((len = ins.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                ins.close();
                return file;
            } catch (IOException e) {
                // After an IOException, execution falls through to the final return, so the caller
                // gets the same File even if the copy stopped early.
                e.printStackTrace();
            }
        } catch (FileNotFoundException error) {
            // the file could not be opened; the target file is returned as is
        }
        return file;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Any return from a preview screen, whatever its result code, reopens the picker.
            case RESULT_OPEN_FILE:
                ExternalFileUtils.getInstance(this).initMediaDir();
                startSAF();
                break;
            case RESULT_RUNTIMEPERMMISSION:
                // A refused permission is handled like a back press; an accepted one starts the
                // picker.
                if(resultCode != Activity.RESULT_OK) {
                    getOnBackPressedDispatcher().onBackPressed();
                } else {
                    ExternalFileUtils.getInstance(this).initMediaDir();
                    startSAF();
                }
                break;
            case RESULT_OPEN_SAFACTIVITY:
                // With no returned Intent there is no chosen document, so the activity closes.
                if (data == null) {
                    finish();

                    break;
                }
                //google docs文書から選択する場合にファイルサイズチェックを行う
                Uri result = data.getData();
                File fileChosen = null;
                int checkfilesize;
                // The returned code selects one branch below; a value not listed has no case, so
                // no dialog appears and the picker is not reopened.
                checkfilesize = GdataConvert.checkFileSize(result, this);
                switch (checkfilesize) {
                    case 100: // size check passed
                        // browseTo then dispatches the copied file by type to a preview activity.
                        fileChosen = copyDataToTemp(result);
                        browseTo(fileChosen);
                        break;
                    case 101: // extension could not be determined
                        mModelDialog.doShow(COPY_FAIL_EXT_NULL);
                        break;
                    case 104: // document too large
                        mModelDialog.doShow(COPY_FAIL_SIZEOVER_DOC);
                        break;
                    case 105: // spreadsheet too large
                        mModelDialog.doShow(COPY_FAIL_SIZEOVER_EXCEL);
                        break;
                    case 106: // presentation too large
                        mModelDialog.doShow(COPY_FAIL_SIZEOVER_PPT);
                        break;
                }
                break;
        }
    }
    @Override
    public void onPositiveClick(String tag) {
        // Dismisses whichever dialog sent the click, found by the tag shown in showDialog.
        switch (tag) {
            case COPY_FAIL_EXT_NULL:
                mModelDialog.doDismiss(COPY_FAIL_EXT_NULL);
                break;
            case COPY_FAIL_SIZEOVER_DOC:
                mModelDialog.doDismiss(COPY_FAIL_SIZEOVER_DOC);
                break;
            case COPY_FAIL_SIZEOVER_EXCEL:
                mModelDialog.doDismiss(COPY_FAIL_SIZEOVER_EXCEL);
                break;
            case COPY_FAIL_SIZEOVER_PPT:
                mModelDialog.doDismiss(COPY_FAIL_SIZEOVER_PPT);
                break;
            default:
                break;
        }
        // For every tag, including unknown ones, the picker opens again once the dialog is closed.
        ExternalFileUtils.getInstance(this).initMediaDir();
        startSAF();
    }
    @Override
    public void onNegativeClick(String tag) {

    }
    @Override
    public void onNeutralClick(String tag) {

    }
    @Override
    public void onCancelDialog(String tag) {

    }

    /**
     * Builds the error dialog for a queued tag; the size-over cases share one message template and
     * differ only in the number formatted into it.
     */
    private void showDialog(String query) {
        DialogProgress newFragmentM = null;
        String title = null;
        String message = null;
        String Button = getString(R.string.OK);
        switch (query) {
            case COPY_FAIL_EXT_NULL:
                message = getString(R.string.err_convert_gdocs);
                title = getString(R.string.error);
                newFragmentM = DialogProgress.newInstance(query,
                        2,
                        message, title, Button, null, null);
                break;
            case COPY_FAIL_SIZEOVER_DOC:
                message = getString(R.string.err_file_size_gdocs);
                // The number 10 is written into the document message; the spreadsheet case below
                // uses 20 and the presentation case 10.
                message = String.format(message, 10);
                title = getString(R.string.err_title_file_size_gdocs);
                newFragmentM = DialogProgress.newInstance(query,
                        2,
                        message, title, Button, null, null);
                break;
            case COPY_FAIL_SIZEOVER_EXCEL:
                title = getString(R.string.err_title_file_size_gdocs);
                message = getString(R.string.err_file_size_gdocs);
                message = String.format(message, 20);
                newFragmentM = DialogProgress.newInstance(query,
                        2,
                        message, title, Button, null, null);
                break;
            case COPY_FAIL_SIZEOVER_PPT:
                title = getString(R.string.err_title_file_size_gdocs);
                message = getString(R.string.err_file_size_gdocs);
                message = String.format(message, 10);
                newFragmentM = DialogProgress.newInstance(query,
                        2,
                        message, title, Button, null, null);
                break;
        }
        // A tag with no case here shows nothing.
        if (newFragmentM == null) {
            return;
        }
        // With cancel disabled, back and outside taps do not close the dialog, so its button and
        // therefore onPositiveClick is the way out.
        newFragmentM.setCancelable(false);
        // Showing under the tag itself is what lets dismissDialog find the fragment later.
        newFragmentM.show(getSupportFragmentManager(), query);
    }

    private void dismissDialog(String query) {
        // The lookup yields null when no fragment with that tag is attached, so the dismiss is
        // skipped.
        DialogFragment dialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(query);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Rejects null or empty names, names containing any of the listed characters and names
     * starting with a dot; "report.pdf" passes, while "a:b" and ".hidden" fail.
     */
    public static boolean isAvailableFileName(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }

        char[] cannotUseCharcters = {'<', '>', ':', '*', '?', '"', '/', '\\', '|', '¥'};
        for (int i = 0; i < cannotUseCharcters.length; i++) {
            if (fileName.indexOf(cannotUseCharcters[i]) != -1) {
                return false;
            }
        }

        if (fileName.startsWith(".")) {
            return false;
        }

        return true;
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        try {
            if (!upOneLevel()) {
                finish();
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the climb hands the back event to the superclass
            // handler.
            super.onBack(callback);
        }
    }

    private void mMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.str_error_Filename))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns false only when a parent exists but cannot be read; otherwise it browses to the
     * parent and returns true.
     */
    private boolean upOneLevel() {
        String getparent = this.currentDirectory.getParent();
        if (getparent != null) {
            if (!new File(getparent).canRead()) {
                return false;
            }
            browseTo(this.currentDirectory.getParentFile());
            return true;
        }
        // With no parent, at the filesystem root, it returns true, so onBack leaves the activity
        // open.
        return true;
    }

    private boolean isFileText(String file) {
        if (file == null) {
            return false;
        }
        if (Utils.checkMimeType(file, "text/plain")) {
            return true;
        }
        return false;
    }

    private boolean isFilePdf(String file) {
        if (file == null) {
            return false;
        }
        if (Utils.checkMimeType(file, "application/pdf")) {
            return true;
        }

        return false;
    }

    /**
     * True for files that Utils.isGConvertFile, isFilePdf, Photo.IsFilePhoto or isFileText accept,
     * and false for null.
     */
    private boolean getFileType(String file) {
        if (file == null) {
            return false;
        } else if (Utils.isGConvertFile(file) || isFilePdf(file) || (Photo.IsFilePhoto(file)) || isFileText(file)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for a missing path or a directory and true for any other existing file; the
     * photo branch reads the length without using it in the result.
     */
    private boolean getFileSize(String file) {
        File filecheck = new File(file);
        if (filecheck.exists()) {
            if (filecheck.isDirectory()) {
                return false;
            } else if (Photo.IsFilePhoto(file)) {
                long filesize = filecheck.length();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Decides list visibility: existing directories are shown, as are existing files that
     * getFileType accepts, and missing paths are not.
     */
    private boolean getFileShow(String file) {
        File filecheck = new File(file);
        if (filecheck.exists()) {
            if (filecheck.isDirectory()) {
                return true;
            } else if (getFileType(file)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * A directory replaces currentDirectory and is listed; a file is routed by type, with photos
     * checked first, then PDF or convertible documents, then plain text, and anything else gets a
     * toast.
     */
    private void browseTo(File file) {
        if(file.isDirectory()) {
            this.currentDirectory = file;
            fill(file.listFiles());
        } else {
            try {
                if (Photo.IsFilePhoto(file.getAbsolutePath())) {
                    startPhotoPreview(file);
                } else if (isFilePdf(file.getAbsolutePath()) || Utils.isGConvertFile(file.getAbsolutePath())) {
                    if (getFileSize(file.getAbsolutePath())) {
                        Intent intent = new Intent(this, ActivityDocsPrintPreview.class);
                        // Each screen gets request code 3 both as the "from" extra and as the
                        // request code, so its return reaches the RESULT_OPEN_FILE case and
                        // reopens the picker.
                        intent.putExtra("from", RESULT_OPEN_FILE);
                        intent.putExtra("send document", file.getAbsolutePath());
                        intent.putExtra("print_log", getPrintLog(file));
                        startActivityForResult(intent, RESULT_OPEN_FILE);
                    } else {
                        Log.v("file size",">max");
                        Toast.makeText(getBaseContext(), getString(R.string.file_size_notsupport), Toast.LENGTH_SHORT).show();
                    }
                } else if (isFileText(file.getAbsolutePath())) {
                    Intent intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("from", RESULT_OPEN_FILE);
                    intent.putExtra(Intent.EXTRA_TEXT, "file://" + file.getAbsolutePath());
                    startActivityForResult(intent, RESULT_OPEN_FILE);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.file_size_notsupport), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the image to the image selection screen as an ACTION_SEND intent with a print log
     * attached.
     */
    private void startPhotoPreview(File file) {
        Intent intent = new Intent(this, ActivityViewImageSelect.class);
        intent.putExtra("from", RESULT_OPEN_FILE);
        intent.putExtra("FROM_EPSON", true);
        intent.setAction(Intent.ACTION_SEND);
        // Parsing a bare absolute path yields a Uri with no scheme, just the path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file.getAbsolutePath()));
        // The MIME type is set only for PNG files; other images leave the intent type unset.
        if (Utils.checkMimeType(file.getAbsolutePath(), "image/png")) {
            intent.setType("image/png");
        }
        intent.putExtra("typeprint", true);
        intent.putExtra("print_log", getPrintLog(file));
        startActivityForResult(intent, RESULT_OPEN_FILE);
    }

    /**
     * The print log records the fixed uiRoute value 2 and the extension of the chosen file.
     */
    private PrintLog getPrintLog(File file) {
        PrintLog printLog = new PrintLog();
        printLog.uiRoute = 2;
        printLog.originalFileExtension = PrintLog.getFileExtension(file);
        return printLog;
    }

    /**
     * Rebuilds both entry lists from a directory listing, sorts them, adds a ".." entry when the
     * parent is not the root, and puts the icon list into the ListView.
     */
    private void fill(File[] files) {
        Log.v("call","fill function");
        this.directoryEntries.clear();
        this.directotyEntries_new_v2.clear();
        if (files != null) {
            Log.v("abc",String.valueOf(files.length));
            // Entries keep the text after the current path; in "/mnt/sdcard", "/mnt/sdcard/a.pdf"
            // becomes "/a.pdf", and in "/" the file "/a" becomes "a".
            int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();
            for (File file : files) {
                // Names starting with a dot are skipped before any other check.
                if (!file.getName().substring(0, 1).equals(".")) {
                    if(isFilePdf(file.getAbsolutePath())) {
                        getFileShow(file.getAbsolutePath());
                    }if (file.getAbsolutePath().equals("/mnt/secure") || file.getAbsolutePath().equals("/mnt/asec") || file.getAbsolutePath().equals("/mnt/.lfs") || file.getAbsolutePath().equals("/mnt/obb")) {
                    } else if ((this.currentDirectory.getAbsolutePath().equals("/mnt") && file.isDirectory() && file.listFiles() == null) || !getFileShow(file.getAbsolutePath())) {
                    } else {
                        this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength));
                        this.directotyEntries_new_v2.add(createIcon(file.getAbsolutePath()));
                    }
                }
            }
            // Sorting runs before ".." is inserted, so ".." always ends up first.
            Collections.sort(this.directoryEntries, new StringComparator());
            Collections.sort(this.directotyEntries_new_v2, new IconifiedText());
        }
        setTitle(this.currentDirectory.getAbsolutePath());
        Log.v("getparent",this.currentDirectory.getParent());
        // In "/mnt" the parent is "/" and no ".." is added; in "/mnt/sdcard" the parent is "/mnt",
        // so ".." is added.
        if (!this.currentDirectory.getParent().equals(this.RootPath)) {
            Log.v("compare","not equals");
            Log.v("getparent currentDirectory",this.currentDirectory.getParent());
            this.directoryEntries.add(0, "..");
            this.directotyEntries_new_v2.add(0, new IconifiedText("..", getResources().getDrawable(R.drawable.parent_folder),true));
        }
        // Only the icon list reaches the adapter; directoryEntries is kept in step with it.
        IconifiedTextListAdapter adapter = new IconifiedTextListAdapter(this);
        adapter.setListItems(this.directotyEntries_new_v2);
        this.list.setAdapter(adapter);
    }

    /**
     * Orders strings case-insensitively with "." first; if either string is null the pair compares
     * as equal, so "A" sorts before "b".
     */
    class StringComparator implements Comparator<String> {
        public StringComparator() {
        }

        @Override
        public int compare(String paramFirst, String paramSecond) {
            if (paramFirst == null || paramSecond == null) {
                return 0;
            } else if (paramFirst.equalsIgnoreCase(".")) {
                return -1;
            } else {
                if (paramSecond.equalsIgnoreCase(".")) {
                    return 1;
                }
                return paramFirst.compareToIgnoreCase(paramSecond);
            }
        }
    }

    /**
     * Picks an icon by type in the same order as browseTo, and passes true as the third argument
     * only for directories.
     */
    private IconifiedText createIcon(String file) {
        File filecheck = new File(file);
        if(filecheck.isDirectory()){
            return new IconifiedText(filecheck.getName(), getResources().getDrawable(R.drawable.folder), true);
        }
         else if (Photo.IsFilePhoto(file)) {
             return new IconifiedText(filecheck.getName(), getResources().getDrawable(R.drawable.image), false);
         } else if (Utils.isGConvertFile(file) || isFilePdf(file) || isFileText(file)) {
            return new IconifiedText(filecheck.getName(), getResources().getDrawable(R.drawable.file), false);
        }
        return new IconifiedText(filecheck.getName(), getResources().getDrawable(R.drawable.icon), false);
    }
}
