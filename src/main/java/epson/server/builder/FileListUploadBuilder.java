/*
 * Builds an upload screen with a name field, a PDF or JPEG choice and an upload button, and sends
 * the selected local images to the server picked by setResource. buildLayout wires the widgets,
 * and pressing upload sets mUploadFlag and calls the inherited refresh(). buildData then runs in
 * one of two phases chosen by mUploadFlag: without it, the server branch logs in, and for Evernote
 * it finds or creates the target notebook; with it, buildData fills mTempFiles and the branch
 * uploads them. The Evernote phases share mNoteStore, mAuthToken and mParentGuid, so a login pass
 * must come before an upload pass. Progress and errors go to the activity as messages on
 * mActivityHandler, and triggerEmptyView deletes the temp files and switches the UI between its
 * signed-in and signed-out states.
 */
package epson.server.builder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.iprint.storage.StorageSecureStore;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.google.api.client.http.HttpTransport;

import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.Utils;
import epson.scan.lib.libHaru;
import epson.server.screens.FolderViewer;
import epson.server.service.EvernoteSession;
import epson.server.utils.MyFileObj;
import epson.server.utils.MyUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class FileListUploadBuilder extends AbstractListBuilder implements CommonDefine
{
	protected static final int ACTIVE_SAVE_BTN 	= 0;
	/**
	 * Every error message this class sends uses CREATE_DIALOG as its what code, and further codes
	 * travel in arg1 and arg2.
	 */
	protected static final int CREATE_DIALOG 	= 1;
	protected static final int CLOSE_UPLOAD_ERROR = 3;
	/**
	 * Login-phase errors carry FINISH_LOGIN_FAIL in arg2, while upload-phase errors carry
	 * CLOSE_UPLOAD_ERROR in arg2.
	 */
	protected static final int FINISH_LOGIN_FAIL = 21;
	private static final int FINISH_WHEN_LOGIN_FAIL = 0;
	/**
	 * An upload loop sends UPLOADING before it starts and UPLOAD_FINISH after it ends, as empty
	 * messages, and only while the activity is not destroyed.
	 */
	private static final int UPLOADING = 6;
	private static final int UPLOAD_FINISH = 7;
	private static final int REFRESH_SERVER = 8;
	/**
	 * These are indices into the vector built by buildViewHolderContent, so they must follow the
	 * order of its add calls.
	 */
	private final int ICON = 0;
	private final int NAME = 1;
	private final int BROWSE_BTN = 2;
	/**
	 * A note's content must be a complete en-note document, and buildEvernoteData puts the media
	 * reference between this prefix and NOTE_SUFFIX.
	 */
	private static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
			"<en-note>";
	private static final String NOTE_SUFFIX = "</en-note>";

	private static final int MAX_RETRY_TIME = 2;

	/**
	 * These are set by the login phase of buildEvernoteData and only read by the upload phase.
	 */
	private NoteStore.Client mNoteStore = null;
	private String mAuthToken;
	/**
	 * This is the GUID of the notebook named iPrintFolder, and each uploaded note is placed in it.
	 */
	private String mParentGuid;

	/**
	 * The phase switch for buildData: false means log in, and true means build temp files and
	 * upload. The upload button and resetUploadFlag set it, and sign-out clears it.
	 */
	private Boolean mUploadFlag = false;

	private static int mRetryTime = 0;

	private Context mContext;

	/**
	 * This comes from setResource. Id 1 routes to the Evernote branch, id 3 to
	 * buildGoogleDocsData, and any other id to neither.
	 */
	private int mSelectedServer;
	private File mConvertedFile;

	private HttpTransport mTransport;
	private Button mSaveBtn;
	private Button mClear;
	private EditText mInputFileName;
	private SharedPreferences settings;
	/**
	 * A counter read from the "CountNumber" preferences. It forms the default file name and is the
	 * first number when several images are numbered.
	 */
	private int count;
	private ArrayList<String> mListFilePath;
	private String mUsername = null;
	private String mPassword = null;
	/**
	 * The extension, with its leading dot. The radio group sets it, but the image path of
	 * buildData replaces it with the first source file's extension.
	 */
	private String mFileType = ".pdf";

	private Boolean mIsConverted = false;
	/**
	 * Files made for the current upload pass. Each pass clears the list first, and
	 * triggerEmptyView deletes the files.
	 */
	private Vector<File> mTempFiles = new Vector<File>();
	/**
	 * The notebook name is matched ignoring case, and the notebook is created if it is absent.
	 */
	private static String iPrintFolder = "Epson iPrint";

	private Utils utils = new Utils();
	public static final String ACCOUNT_PREFS_NAME = "prefs";

	private final int BOX_NET_XML_FOLDER_DEPTH = 5;

	/**
	 * Login and sign-out set these flags, and triggerEmptyView reads them to pick a UI state and
	 * then clears them.
	 */
	private boolean mIsLogIn = false;
	private Boolean mIsSignOut = false;
	private Handler mActivityHandler;

	/* Class constructor */
	public FileListUploadBuilder(Context context, ViewGroup parentView,
			Handler handler, ArrayList<String> saveFilePath, boolean isBrowseForGet)
	{
		super(context, parentView);
		// The handler receives every status and error message, and the path list is the source
		// images for the upload.
		mActivityHandler = handler;
		mListFilePath = saveFilePath;
		mContext = context;
		mBrowseForGet = isBrowseForGet;
	}

	public FileListUploadBuilder(Context context, ViewGroup parentView, Handler handler,
			ArrayList<String> saveFilePath, boolean isBrowseForGet, HttpTransport transport)
	{
		// The same as the first constructor, but it also keeps an HttpTransport.
		super(context, parentView);
		mActivityHandler = handler;
		mListFilePath = saveFilePath;
		mContext = context;
		mBrowseForGet = isBrowseForGet;
		mTransport = transport;
	}

	@Override
	protected void buildLayout(ViewGroup layout)
	{
		super.buildLayout(layout);

		mSaveBtn = (Button) mLayout.findViewById(R.id.save_button);
		// Upload starts disabled and afterTextChanged enables it only while the name is non-empty;
		// the login branch of triggerEmptyView enables it as well.
		mSaveBtn.setEnabled(false);

		mSaveBtn.setText(mContext.getString(R.string.upload_btn_label));

		mClear = (Button) mLayout.findViewById(R.id.clear_name_btn);
		
		/* File name input */
		mInputFileName = (EditText) mLayout.findViewById(R.id.upload_dialog_file_name);
		
		// Limit length of displayed file name to 64 characters
		final int UPLOAD_FILE_NAME_LIMIT = 64;
		// The length filter caps typed or pasted text at 64 characters.
		final InputFilter[] FilterArray = new InputFilter[1];
    	FilterArray[0] = new InputFilter.LengthFilter(UPLOAD_FILE_NAME_LIMIT);
    	mInputFileName.setFilters(FilterArray);

    	mInputFileName.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{   
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) 
    	    {
    	         // When focus leaves the field, the selection collapses to index 0, so a long name
    	         // scrolls back to its start.
    	         if(!hasFocus)
    	         {   
    	        	 mInputFileName.extendSelection(0);
    	        	 mInputFileName.setSelection(0);
    	         }
    	    } 
    	});
		
		// The counter is read from its own preferences file and defaults to 1 when unset. For
		// example, count 1 gives the prefix followed by utils.editNumber(1).
		settings = mContext.getSharedPreferences("CountNumber", Context.MODE_PRIVATE);
		count = settings.getInt("CountNumber", 1);

		mInputFileName.setText("EPSON" + utils.editNumber(count));

		// The default name is never empty, so the clear button is shown from the start.
		if (mInputFileName.getText().toString().length() > 0)
			mClear.setVisibility(View.VISIBLE);

		mInputFileName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{

				// The clear button and the upload button follow whether the name is empty, so an
				// empty name can never be uploaded.
				if (mInputFileName.getText().toString().length() > 0)
				{
					mClear.setVisibility(View.VISIBLE);
					mSaveBtn.setEnabled(true);
				}
				else
				{
					mClear.setVisibility(View.GONE);
					mSaveBtn.setEnabled(false);
				}


			}
		});
		mClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button and disables
				// upload.
				mInputFileName.getText().clear();
			}
		});

		RadioGroup chooseFileType = (RadioGroup) mLayout.findViewById(R.id.file_type_for_upload);
		// PDF is checked before the listener is attached, so the listener does not fire and
		// mFileType is set directly on the next line.
		chooseFileType.check(R.id.pdf_type);
		mFileType = ".pdf";

		chooseFileType.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener()
				{	
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{

						// Checked ids other than the two listed leave mFileType unchanged.
						switch(checkedId)
						{
						case R.id.pdf_type:
							mFileType = ".pdf";
							EPLog.i("FileListUploadBuilder", "..".concat(mFileType));
							break;
						case R.id.jpeg_type:
							mFileType = ".jpg";
							EPLog.i("FileListUploadBuilder", "..".concat(mFileType));
							break;
						}
					}

				});

		mSaveBtn.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0)
					{
						if (mInputFileName.getText().toString().length() > 0)
						{
							// The next buildData then takes the upload path instead of the login
							// path.
							mUploadFlag = true;
							refresh();
						}
					}
				});
	}

	@Override
	protected void buildData()
	{
		if (mFileType.equals(".pdf") && mIsConverted == false)
		{
			EPLog.i("FileListUploadBuilder", "Converting.....................");
			mIsConverted = true;

		}

		// Clearing the list first keeps files from an earlier pass from being uploaded again.
		if (mUploadFlag == true)
		{

			mTempFiles.clear();

			if(mFileType.equals(".pdf"))
			{
				String newFileName = mInputFileName.getText().toString();

				libHaru haru = new libHaru();

				// All selected images are combined into one PDF. A name "scan1" gives
				// SCAN_SCANNED_IMAGE_PATH + "scan1.pdf".
				String outFile = new StringBuilder().append(SCAN_SCANNED_IMAGE_PATH).append(newFileName).append(mFileType).toString();

				haru.createPDF(mListFilePath, outFile);

				mTempFiles.add(new File(outFile));
			}
			else
			{
				EPLog.i("buildData", ".....................");
				// Starting at count lets an untouched default name continue the saved numbering.
				int fileNum = count;
				String newFileName;
				// default name "EPSON" + "XXXX" and more than one file selected
				if (mInputFileName.getText().toString().equals("EPSON" + utils.editNumber(count)) && mListFilePath.size() != 1)
				{
					// With the default name and several files, only the bare prefix is kept, and
					// the numbers added below form the rest of each name.
					newFileName = "EPSON";
				}
				// use file name user input
				else
				{
					newFileName = mInputFileName.getText().toString();
				}

				EPLog.i("newFileName", ".....................".concat(newFileName));

				String originalName = mListFilePath.get(0).toString();

				EPLog.i("originalName", ".....................".concat(originalName));

				// The extension is taken from the last dot of the first path onward, so that path
				// must contain a dot, and every file in the pass gets this extension.
				mFileType = originalName.substring(originalName.lastIndexOf('.'));

				// more than 1 file selected
				if (mListFilePath.size() != 1)
				{
					// A typed name restarts numbering at 1. Three files named "trip" become "trip"
					// + editNumber(1), (2) and (3) with the extension, while the default name with
					// count 5 gives the prefix + editNumber(5), (6) and (7).
					if (!mInputFileName.getText().toString().equals("EPSON" + utils.editNumber(count)))
					{
						fileNum = 1;
					}
					for (String file : mListFilePath)
					{
						String newName =  new StringBuilder().append(newFileName).append(utils.editNumber(fileNum)).append(mFileType).toString(); 
						fileNum++;
						File tempFile = MyUtility.createTempFile(file, newName);
						// A null temp file ends the whole pass with an error message. Files
						// already made stay in mTempFiles, and the server routing below is
						// skipped.
						if (tempFile == null)
						{
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 4;
							mActivityHandler.sendMessage(msg);
							return;
						}

						mTempFiles.add(tempFile);
					}

				}
				else
				{
					// file name includes "."
					if (newFileName.indexOf(".") != -1)
					{
						// A name with a dot gets "/" appended before the extension, so "a.b" with
						// ".jpg" is passed on as "a.b/.jpg".
						newFileName = new StringBuilder().append(newFileName).append("/").toString();
					}

					String newName =  new StringBuilder().append(newFileName).append(mFileType).toString();
					File tempFile = MyUtility.createTempFile(mListFilePath.get(0), newName);
					if (tempFile == null)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 4;
						mActivityHandler.sendMessage(msg);
						return;
					}
					mTempFiles.add(tempFile);
				}
			}
		}

		EPLog.i("buildServerData", "........**.............");
		// The result is split at its first space into username and password, so it must contain
		// one. For example, "u p q" gives "u" and "p q".
		String originalFileKey = MyUtility.authenticate(mContext, mSelectedServer);
		mUsername = originalFileKey.substring(0, originalFileKey.indexOf(" "));
		mPassword = originalFileKey.substring(originalFileKey.indexOf(" ") + 1);

		// This dispatch runs in both phases, and each server method checks mUploadFlag itself.
		switch(mSelectedServer)
		{
		case 1:
			buildEvernoteData();
			break;
		case 3:
			buildGoogleDocsData();
			break;
		default:
			break;
		}
	}

	private void buildGoogleDocsData()
	{
		// The upload phase passes each temp file to uploadTogGoogle between the UPLOADING and
		// UPLOAD_FINISH messages. Otherwise the pass only marks login, so triggerEmptyView shows
		// the upload controls.
		if (mUploadFlag == true)
		{
			if (!mIsActivityDestroyed)
			{
				mActivityHandler.sendEmptyMessage(
						UPLOADING);
			}

			for (File file : mTempFiles)
			{
				File sourceFile = new File(
						file.getAbsolutePath());

				uploadTogGoogle(sourceFile);
			}

			if (!mIsActivityDestroyed)
			{
				mActivityHandler.sendEmptyMessage(
						UPLOAD_FINISH);
			}
		}
		else
		{
			mIsLogIn = true;
		}
	}

	private void buildEvernoteData()
	{
		// The upload phase turns each temp file into its own note, and the login phase in the else
		// branch sets up the session state that this phase uses.
		if (mUploadFlag == true)
		{
			if (!mIsActivityDestroyed)
			{
				mActivityHandler.sendEmptyMessage(UPLOADING);
			}

			for (File file:mTempFiles)
			{
				Resource resource = new Resource();

				String name = file.getName();

				// The extension without its dot, for example "jpg" from ".jpg", chooses the MIME
				// type, and it is the same for every file in the pass.
				String fileExtension = mFileType.substring(1);


				try {
					// The whole file is read into memory with its MD5. A read failure sends an
					// upload error message and ends the pass without UPLOAD_FINISH.
					resource.setData(readFileAsData(file
							.getAbsolutePath()));
					EPLog.e("EVERNOTE", file.getAbsolutePath());

				} catch (Exception e) {
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						EPLog.e("EVERNOTE:" , "go to here: " + e.toString());
						return;
					}
				}

				// An extension not in the list below leaves the MIME type empty.
				String mimeType = "";

				/* Set the mime type */
				if (fileExtension.equals("pdf"))
					mimeType = "application/pdf";
				else if (fileExtension.equals("png"))
					mimeType = "image/jpeg";
				else if (fileExtension.equals("jpeg"))
					mimeType = "image/jpeg";
				else if (fileExtension.equals("jpg"))
					mimeType = "image/jpeg";

				resource.setMime(mimeType);

				StringBuilder noteBody = new StringBuilder();
				noteBody.append(NOTE_PREFIX);
				noteBody.append("<p>Epson iPrint scan data:</p>");
				noteBody.append("<en-media type=\"");
				// The en-media hash is the hex MD5 of the resource body, and it links this tag to
				// the attached resource, so it must match the hash set by readFileAsData.
				noteBody.append(mimeType).append("\" hash=\"");
				noteBody.append(bytesToHex(resource.getData()
						.getBodyHash()));
				noteBody.append("\"/>");
				noteBody.append(NOTE_SUFFIX);

				ResourceAttributes resAtt = new ResourceAttributes();
				// The attachment file name and the note title are both the temp file's name.
				resAtt.setFileName(name);
				resource.setAttributes(resAtt);

				Note note = new Note();

				note.setTitle(name);
				note.setCreated(System.currentTimeMillis());
				note.setUpdated(System.currentTimeMillis());
				note.setActive(true);
				note.setResourcesIsSet(true);
				note.setNotebookGuid(mParentGuid);

				List<Resource> resourceList = new Vector<Resource>();
				resourceList.add(resource);
				note.setResources(resourceList);

				note.setContent(noteBody.toString());

				try {

					// The first failure of any kind caught below sends the upload error message
					// and skips the remaining files. OutOfMemoryError and NullPointerException are
					// handled the same way.
					mNoteStore.createNote(mAuthToken,
							note);

				} catch (EDAMUserException e) {
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}
				} catch (EDAMSystemException e) {
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}
				} catch (EDAMNotFoundException e) {
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}
				} catch (TException e) {
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}
				} catch(OutOfMemoryError e){
					if(!mIsActivityDestroyed){
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}

				}catch(NullPointerException e)
				{
					if(!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 2;
						msg.arg2 = CLOSE_UPLOAD_ERROR;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
						return;
					}
				}

			}

			// UPLOAD_FINISH is reached only after the loop has finished every file.
			if (!mIsActivityDestroyed)
			{
				mActivityHandler.sendEmptyMessage(UPLOAD_FINISH);
			}
		}
		else
		{
			// The login phase takes its token and note store from the session kept statically on
			// FolderViewer.
			mAuthToken = FolderViewer.everNoteSession.getAuthToken();

			try {
				mNoteStore = FolderViewer.everNoteSession
						.createNoteStore();
			} catch (TTransportException e) {
				// A transport failure puts CLOSE_UPLOAD_ERROR in arg1, and a session-state failure
				// puts FINISH_WHEN_LOGIN_FAIL in arg1, so the handler can tell the two apart.
				if (!mIsActivityDestroyed)
				{
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = CLOSE_UPLOAD_ERROR;
					msg.arg2 = FINISH_LOGIN_FAIL;
					mActivityHandler.sendMessage(msg);
					e.printStackTrace();
					return;
				}
			} catch (IllegalStateException e) {
				if (!mIsActivityDestroyed)
				{
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = FINISH_WHEN_LOGIN_FAIL;
					msg.arg2 = FINISH_LOGIN_FAIL;
					mActivityHandler.sendMessage(msg);
					e.printStackTrace();

					return;
				}
			}

			List<Notebook> notebooks = null;

			try
			{
				notebooks = mNoteStore.listNotebooks(mAuthToken);
				// mIsLogIn is set only after listNotebooks succeeds, and a later failure to create
				// the notebook does not clear it.
				mIsLogIn = true;

			}
			catch (EDAMUserException e)
			{
				if (!mIsActivityDestroyed)
				{
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = FINISH_WHEN_LOGIN_FAIL;
					msg.arg2 = FINISH_LOGIN_FAIL;
					mActivityHandler.sendMessage(msg);
					e.printStackTrace();
					return;
				}
			}
			catch (EDAMSystemException e)
			{
				if (!mIsActivityDestroyed)
				{
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = CLOSE_UPLOAD_ERROR;
					msg.arg2 = FINISH_LOGIN_FAIL;
					mActivityHandler.sendMessage(msg);
					e.printStackTrace();
					return;
				}
			}
			catch (TException e)
			{
				if (!mIsActivityDestroyed)
				{
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = CLOSE_UPLOAD_ERROR;
					msg.arg2 = FINISH_LOGIN_FAIL;
					mActivityHandler.sendMessage(msg);
					e.printStackTrace();
					return;
				}
			}

			// The first notebook whose name matches iPrintFolder, ignoring case, supplies the
			// GUID.
			for (Notebook notebook : notebooks)
			{
				if (notebook.getName().equalsIgnoreCase(iPrintFolder))
				{
					mParentGuid = notebook.getGuid();
					break;
				}
			}

			/* Need to create the folder */
			if (mParentGuid == null)
			{
				Notebook epsonNotebook = new Notebook();
				epsonNotebook.setName(iPrintFolder);
				try
				{
					// If creation fails, an error message is sent but the method does not return,
					// and mParentGuid stays null.
					mParentGuid = mNoteStore.createNotebook(mAuthToken, epsonNotebook).getGuid();
				}
				catch (EDAMUserException e)
				{
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = CLOSE_UPLOAD_ERROR;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
				catch (EDAMSystemException e)
				{
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = CLOSE_UPLOAD_ERROR;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
				catch (TException e)
				{
					if (!mIsActivityDestroyed)
					{
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = CLOSE_UPLOAD_ERROR;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public View buildViewHolder()
	{
		return mLayoutInflater.inflate(R.layout.file_list_item, null);
	}

	@Override
	public Vector<View> buildViewHolderContent(View base)
	{
		// The add order here sets the ICON, NAME and BROWSE_BTN indices.
		Vector<View> viewReferencer = new Vector<View>();
		viewReferencer.add(base.findViewById(R.id.file_folder_icon));
		viewReferencer.add(base.findViewById(R.id.file_folder_name));
		viewReferencer.add(base.findViewById(R.id.browse_folder));
		return viewReferencer;
	}

	/**
	 * Fills one row from the MyFileObj at position: a folder or file icon, the name joined with
	 * its extension, and the more button for directories only.
	 */
	@Override
	public void buildViewHolderContentData(int position,
			Vector<View> viewReferencer, Vector<Object> data)
	{
		((ImageView) viewReferencer.elementAt(ICON)).setImageResource(
				((MyFileObj)data.elementAt(position)).getIsDirectory()? R.drawable.folder:R.drawable.file);
		((TextView)viewReferencer.elementAt(NAME)).setText(
				new StringBuilder().append(((MyFileObj)data.elementAt(position)).getName()).
				append(((MyFileObj)data.elementAt(position)).getExtention()).toString());

		// Hide MORE button for files
		if(((MyFileObj)data.elementAt(position)).getIsDirectory())
		{
			((ImageView)viewReferencer.elementAt(BROWSE_BTN)).setImageResource(R.drawable.more);
			((ImageView)viewReferencer.elementAt(BROWSE_BTN)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
				}
			});
		}
		else
		{

			((ImageView)viewReferencer.elementAt(BROWSE_BTN)).setVisibility(View.GONE);

		}
	}

	@Override
	public void setResource(Object res)
	{
		// The cast unboxes an Integer, so any other type, or null, throws here.
		mSelectedServer = (Integer)res;
	}

	@Override
	public void destructor()
	{
		super.destructor();
	}

	@Override
	protected void triggerEmptyView()
	{

		// Every regular file left in mTempFiles is deleted before a UI state is chosen.
		if (mTempFiles != null)
		{
			for (File file : mTempFiles)
			{
				if (file.isFile())
				{
					file.delete();
				}
			}
		}

		// Only one branch runs per call, checked in this order: cancel, sign-out, then login. Each
		// flag is cleared when it is used.
		if (mIsUserCanceled == true)
		{
			mIsUserCanceled = false;
		}
		else if (mIsSignOut == true)
		{
			/* Un-remember account */
			SharedPreferences loginSharedPreferences = mContext.getSharedPreferences(
					"login_server", Context.MODE_PRIVATE);

			SharedPreferences.Editor loginEditor = loginSharedPreferences.edit();
			// Sign-out clears the remembered flag for server 1 or 3 in the "login_server"
			// preferences, and commit writes it at once.
			switch (mSelectedServer)
			{
			case 1:
				loginEditor.putBoolean("EVERNOTE_ACCOUNT_REMBERED", false);
				break;
			case 3:
				loginEditor.putBoolean("GOOGLE_ACCOUNT_REMBERED", false);
				break;
			default:
				break;
			}
			loginEditor.commit();


			mIsSignOut = false;

			// The signed-out UI hides progress and the name and type section, shows the bold
			// sign-in prompt in the empty view, and relabels the title button.
			mSaveBtn.setEnabled(false);

			mLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);
			mLayout.findViewById(R.id.upload_file_name_file_type_section).setVisibility(View.INVISIBLE);
			mLayout.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

			TextView signInRequest = (TextView)mLayout.findViewById(android.R.id.empty);
			signInRequest.setText(R.string.sign_in_request);
			signInRequest.setTypeface(null, Typeface.BOLD);
			signInRequest.setTextSize(18);

			((Button)mLayout.findViewById(R.id.title_right_button)).setText(mContext.getString(R.string.sign_in_btn_label));
			mLayout.findViewById(R.id.title_right_button).setEnabled(true);

			((Button)mLayout.findViewById(R.id.title_right_button)).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}

					});
		}
		else if (mIsLogIn == true)
		{
			/* Remember account */
			SharedPreferences loginSharedPreferences = mContext.getSharedPreferences(
					"login_server", Context.MODE_PRIVATE);

			SharedPreferences.Editor loginEditor = loginSharedPreferences.edit();
			// Of the servers, only id 1 has its account marked as remembered on login.
			switch (mSelectedServer)
			{
			case 1:
				loginEditor.putBoolean("EVERNOTE_ACCOUNT_REMBERED", true);
				break;
			default:
				break;
			}
			loginEditor.commit();


			mIsLogIn = false;

			// The signed-in UI shows the name, type and save sections, and enables both the upload
			// button and the title button, labelled sign out.
			mLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);
			mLayout.findViewById(android.R.id.empty).setVisibility(View.GONE);
			mLayout.findViewById(R.id.upload_file_name_file_type_section).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.save_section).setVisibility(View.VISIBLE);

			mSaveBtn.setEnabled(true);

			mLayout.findViewById(R.id.title_right_button).setEnabled(true);

			((Button)mLayout.findViewById(R.id.title_right_button)).setText(R.string.sign_out_btn_label);
		}


	}

	private static Data readFileAsData(String fileName) throws Exception
	{
		// Reads the whole file into memory in 10 KiB blocks and stores its size, MD5 digest and
		// bytes in one Data object. Any failure is thrown to the caller.
		FileInputStream in = new FileInputStream(fileName);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		byte[] block = new byte[10240]; // 10KiB at a time
		int len;
		// read returns -1 at end of stream, so a read of zero bytes writes nothing and the loop
		// continues.
		while ((len = in.read(block)) >= 0) {
			byteOut.write(block, 0, len);
		}
		in.close();
		byte[] body = byteOut.toByteArray();

		Data data = new Data();
		data.setSize(body.length);

		// The MD5 digest becomes the body hash that the en-media tag in the note refers to.
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] hash = md.digest(body);
		data.setBodyHash(hash);
		data.setBody(body);

		return data;
	}

	/**
	 * Turns each byte into two lowercase hex digits, so a 16-byte MD5 gives 32 characters.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte hashByte : bytes)
		{
			// Masking maps a signed byte to 0-255, and values below 0x10 get a leading zero. For
			// example, byte 10 becomes "0a" and byte -1 becomes "ff".
			int intVal = 0xff & hashByte;
			if (intVal < 0x10)
			{
				sb.append('0');
			}
			sb.append(Integer.toHexString(intVal));
		}
		return sb.toString();
	}

	private void uploadTogGoogle(File sourceFile)
	{

	}

	/**
	 * The buffer is sized from the file length and filled by a single read. Open or read failures
	 * are rethrown as RuntimeException, and errors on close are ignored.
	 */
	public static byte[] readBinaryFile(String file_name)
	{
		File f = new File(file_name);
		int len = (int) f.length();
		byte[] buf = new byte[len];
		InputStream is = null;
		try
		{
			is = new FileInputStream(f);
			is.read(buf);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException ex)
			{
			}
		}
		return buf;
	}

	private String FindSaveFolder()
	{
		return null;
	}

	@Override
	public void buildTitle()
	{
		// The inflated title view becomes mLayout, which every later findViewById call uses.
		mLayout = (ViewGroup)mLayoutInflater.inflate(R.layout.folder_content_title,mParentView);
		((Button)mLayout.findViewById(R.id.title_right_button)).setText(R.string.sign_out_btn_label);
		// The title button stays disabled until the login branch of triggerEmptyView enables it.
		mLayout.findViewById(R.id.title_right_button).setEnabled(false);

		mLayout.findViewById(R.id.title_right_button).setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0)
					{
						String mUsernameKey = null;
						String mPasswordKey = null;

						// Sign-out picks the secure-store keys for the server, and for server 1 it
						// also revokes and logs out the Evernote session.
						switch (mSelectedServer)
						{
						case 1:
							mUsernameKey = "FolderViewer.EVERNOTE_USERNAME";
							mPasswordKey = "FolderViewer.EVERNOTE_PASSWORD";

							EvernoteSession.revokeAuthenticationResult();
							FolderViewer.everNoteSession.logOut();
							break;
						case 3:
							mUsernameKey = "FolderViewer.GOOGLE_USERNAME";
							mPasswordKey = "FolderViewer.GOOGLE_PASSWORD";

							break;
						default:
							break;
						}

						StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();

						secureStore.revoke(mUsernameKey);
						secureStore.revoke(mPasswordKey);


						// mIsSignOut makes the triggerEmptyView call below take its sign-out
						// branch, unless a user cancel is pending. Clearing mUploadFlag sends the
						// next buildData back to login.
						mIsSignOut = true;
						mUploadFlag = false;


						FolderViewer.resetIsRelog(mSelectedServer);

						mLayout.findViewById(R.id.upload_file_name_file_type_section).setVisibility(View.INVISIBLE);
						mLayout.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
						mLayout.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

						((Button)mLayout.findViewById(R.id.save_button)).setTextColor(Color.GRAY);

						TextView signInRequest = (TextView)mLayout.findViewById(android.R.id.empty);
						signInRequest.setText(R.string.sign_in_request);
						signInRequest.setTypeface(null, Typeface.BOLD);
						signInRequest.setTextSize(18);

						triggerEmptyView();

					}
				});
	}

	public void setSaveAttribute(String name, String type)
	{
	}

	public void resetUploadFlag()
	{
		// Sets mUploadFlag so that the next buildData pass takes the upload path.
		mUploadFlag = true;
	}
}
