/*
 * Lets the user name the scanned images, choose PDF or JPEG, and hand them to a mail app through a
 * chooser. onCreate reads the image paths from the SAVING_FILE_PATH extra, fills in a
 * date-and-time default name and shows the images' total size. The send button builds the
 * attachments: one PDF made by libHaru, or JPEG copies in a temp folder with sequence-numbered
 * names. Each attachment is shared as a ScannedFileProvider URI. When the chooser returns,
 * onActivityResult may close the screen and re-enables the send button.
 */
package epson.scan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import epson.common.ExternalFileUtils;
import epson.print.ActivityIACommon;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.ScanFileNumber;
import epson.print.Util.EPLog;
import epson.print.Util.Utils;
import epson.print.Util.ViewUtils;
import epson.print.fileBrower;
import epson.provider.ScannedFileProvider;
import epson.scan.lib.libHaru;
import epson.server.utils.MyUtility;

import java.io.File;
import java.util.ArrayList;

public class MailActivity extends ActivityIACommon implements View.OnClickListener, CommonDefine {

    private Intent emailIntent;
    private EditText mFileName;
    private RadioGroup chooseFileType;
    private String mFileType = "PDF";
    private String mInitialFileName;
    private ArrayList<String> saveFilePathArray = new ArrayList<>();
    private File fileAttachment;
    private int count;
    private Long fileSizeInByte;
    private float fileSizeInKb;
    private float totalFileSize = 0.0f;
    private Button saveBtn, clearBtn;
    private Utils utils=new Utils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_as);
        setActionBar(R.string.str_btn_mail,true);
        ViewUtils.setWindowInsets(this);
        mFileName = findViewById(R.id.save_as_dialog_file_name);
        InputFilter[] filterArray = new InputFilter[1];
        // The name field accepts at most 64 characters.
        filterArray[0] = new InputFilter.LengthFilter(64);
        mFileName.setFilters(filterArray);
        mFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the field loses focus, the selection collapses and the cursor moves to
                // position 0, so the field shows the start of a long name.
                if (!hasFocus) {
                    mFileName.extendSelection(0);
                    mFileName.setSelection(0);
                }
            }
        });
        chooseFileType = findViewById(R.id.file_type_for_save_as);
        saveBtn = findViewById(R.id.save_button);
        saveBtn.setText(R.string.str_btn_mail);
        saveBtn.setOnClickListener(this);
        clearBtn =findViewById(R.id.clear_mail_title_btn);
        clearBtn.setOnClickListener(this);
        // PDF is checked before the listener is attached, which matches the initial "PDF" value of
        // mFileType.
        chooseFileType.check(R.id.save_as_pdf_type);
        chooseFileType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.save_as_pdf_type:
                        mFileType = "PDF";
                        break;
                    case R.id.save_as_jpeg_type:
                        mFileType = "JPEG";
                        break;
                    default:
                        break;
                }
            }
        });
        Intent activityintent = getIntent();
        saveFilePathArray = activityintent.getStringArrayListExtra("SAVING_FILE_PATH");
        // The stored scan count is the first sequence number used when several JPEGs keep the
        // default name.
        count = ScanFileNumber.getCount(MailActivity.this);
        String filename = Utils.getDateAndTime();
        mInitialFileName = filename;
        mFileName.setText(filename);
        // Each size is divided as a long, so a partial kilobyte is dropped before summing: 1536
        // bytes counts as 1 KB.
        for (int i = 0; i < saveFilePathArray.size(); i++) {
            fileAttachment = new File(saveFilePathArray.get(i));
            fileSizeInByte = fileAttachment.length();
            fileSizeInKb = fileSizeInByte / 1024;
            EPLog.i("Data", " " + fileSizeInKb);
            totalFileSize = totalFileSize + fileSizeInKb;
        }
        // Totals above 500 KB are shown in MB: a total of 2048 KB displays as 2.0MB. Smaller
        // totals are shown in KB.
        if (totalFileSize > 500) {
            ((TextView) findViewById(R.id.save_as_file_size)).setText(MyUtility.mathRound(totalFileSize / 1024, 2) + "MB");
        } else {
            ((TextView) findViewById(R.id.save_as_file_size)).setText(MyUtility.mathRound(totalFileSize, 2) + "KB");
        }
        if( mFileName.getText().toString().length() > 0 )
        {
            clearBtn.setVisibility(View.VISIBLE);
        }
        mFileName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                // An empty name hides the clear button and disables sending. Any other text shows
                // the clear button and enables sending again.
                if( mFileName.getText().toString().equals("")  == true )
                {
                    clearBtn.setVisibility(View.GONE);
                    saveBtn.setEnabled(false);
                }
                else {
                    clearBtn.setVisibility(View.VISIBLE);
                    saveBtn.setEnabled(true);
                }
            }
        });


    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_button:
                // A rejected name only shows a toast, and the break keeps the send button enabled.
                if(!fileBrower.isAvailableFileName(mFileName.getText().toString())){
                    Toast.makeText(getApplicationContext(),R.string.str_error_Filename, Toast.LENGTH_LONG).show();
                    break;
                }
                // The button stays disabled until onActivityResult, which blocks repeated taps
                // while the chooser is open.
                saveBtn.setEnabled(false);

                String files;
                int isRename = 0;
                try {
                    // The typed name is used for PDF, for a renamed JPEG set and for a single
                    // JPEG. Only several JPEGs under the unchanged default name use
                    // mInitialFileName. isRename records that the user changed the name.
                    if( mFileType.equals("PDF") ){
                        files = mFileName.getText().toString();
                    }else if(!mFileName.getText().toString().equals(mInitialFileName)){
                        files = mFileName.getText().toString();
                        isRename = 1;
                    }else if(saveFilePathArray.size() == 1){
                        files = mFileName.getText().toString();
                    }else{
                        files = mInitialFileName;
                    }
                    int i = 0;
                    if( mFileType.equals("PDF") ) {
                        libHaru mPDFObj = new libHaru();
                        // The PDF is written into the scanned-image directory as the chosen name
                        // plus ".pdf", built from every path in order.
                        String pathOfPDF = new File(ExternalFileUtils.getInstance(this).getScannedImageDir(), files + ".pdf").getPath();
                        mPDFObj.createPDF(saveFilePathArray,pathOfPDF);
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        fileAttachment = new File(pathOfPDF);
                        Uri contentUri = ScannedFileProvider.getUriForFile(this, fileAttachment);
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    }else if( mFileType.equals("JPEG") ){
                        ArrayList<Uri> files1 = new ArrayList<Uri>();
                        emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        // Numbering starts at the stored count, or at 1 after a rename. For
                        // example, a renamed set of three images is named with editNumber(1),
                        // editNumber(2) and editNumber(3) after the typed name.
                        int counting = count;
                        String tempMainFolder = ExternalFileUtils.getInstance(this).getScannedImageDir();
                        ExternalFileUtils.getInstance(this).createTempFolder(tempMainFolder); //temp folder created for mail attachment
                        // A single image keeps the plain name with no number appended.
                        if(saveFilePathArray.size() == 1){
                            File jpegimage = MyUtility.createTempFile(this, saveFilePathArray.get(0), files + ".jpg"); //file written to temp folder
                            fileAttachment = jpegimage;
                            files1.add(ScannedFileProvider.getUriForFile(this, jpegimage));
                        } else{
                            if(isRename == 1)
                                counting=1;
                            for (i = 0; i < saveFilePathArray.size(); i++) {
                                File jpegimage = MyUtility.createTempFile(this, saveFilePathArray.get(i), files +utils.editNumber(counting)+ ".jpg"); //file written to temp folder
                                fileAttachment = jpegimage;
                                counting = counting+1;
                                files1.add(ScannedFileProvider.getUriForFile(this, jpegimage));
                            }
                        }
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files1);
                    }
                    // The message/rfc822 type applies to both the PDF and the JPEG intents, so the
                    // chooser lists mail apps.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.using_Epson_iPrint));
                    // Request code 1 is the value onActivityResult checks.
                    startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1);
                    break;
                } catch (Exception e) {
                    // After an exception the stack trace is printed and control falls into the
                    // clear case below.
                    e.printStackTrace();
                }
                // falls through: a failed send also clears the file name
            case R.id.clear_mail_title_btn:
                mFileName.setText("");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 from the chooser request makes this screen report RESULT_OK and finish.
        // The send button is re-enabled in every case.
        if(requestCode == 1 &&  resultCode == 0){
            setResult(RESULT_OK);
            finish();
        }
        saveBtn.setEnabled(true);

    }

}
