/*
 * Builds a file-browser list for the remote storage server whose number is passed to setResource:
 * Evernote is server 1 and Google Docs is server 3. A row click records the item's name, guid and
 * whether it is a folder, then calls the inherited refresh(). buildData reads those fields and
 * either lists notebooks and attachments or downloads the chosen item. triggerEmptyView then acts
 * on the flags left behind (download done, signed out or signed in): it opens a print activity,
 * saves the remember-account preference or updates the title button. Progress and errors reach the
 * owning activity only as messages on its Handler, each sent only while mIsActivityDestroyed is
 * false.
 */
package epson.server.builder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.iprint.storage.StorageSecureStore;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.google.api.client.http.HttpTransport;

import epson.common.Utils;
import epson.print.ActivityDocsPrintPreview;
import epson.print.ActivityPrintWeb;
import epson.print.ActivityViewImageSelect;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.server.screens.FolderViewer;
import epson.server.service.EvernoteSession;
import epson.server.utils.MyFileObj;
import epson.server.utils.MyUtility;
import epson.server.utils.NetworkConnectivityListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * List builder whose mutable fields (mGuid, mDownloadFlag, mIsSignIn, mIsSignOut) carry state from
 * one callback to the next. Click and title-button handlers set them before refresh or
 * triggerEmptyView reads them.
 */
public class FileListBuilder extends AbstractListBuilder implements CommonDefine {

/******************************Constant***********************************/
	public static final String ACCOUNT_PREFS_NAME = "prefs";
	/**
	 * Codes sent as Message.what to mActivityHandler; the activity's handler decides what each one
	 * does. FINISH_WHEN_LOGIN_FAIL is also reused as an arg1 value in login error messages.
	 */
	private static final int FINISH_WHEN_LOGIN_FAIL = 0;
    protected static final int CREATE_DIALOG = 1;
    private static final int BROWSE_BTN = 2;
    private static final int DOWNLOADING = 3;
    private static final int DOWNLOAD_FINISH = 4;
    private static final int REFRESH_SERVER = 8;
    private static final int FINISH = 16;
    protected static final int FINISH_LOGIN_FAIL = 21;
    /**
     * ICON, NAME and BROWSE_BTN index the view vector that buildViewHolderContent fills, so they
     * must follow the order of its add calls.
     */
    private static final int ICON = 0;
    private static final int NAME = 1;
    private static final int MAX_RETRY_TIME = 2;
/******************************Variable**********************************/
    private static int mRetryTime = 0;
	/**
	 * Read from the session only when a listing runs; the download branch reuses the token left by
	 * the previous listing.
	 */
	private String mAuthToken;
	private Handler mActivityHandler;
	private Context mContext;
	private int mSelectedServer;
	private NetworkConnectivityListener mNetworkListener;
	/**
	 * Created only when the top level is listed (mGuid null), so a notebook view or a download
	 * works only after a top-level listing on this instance.
	 */
	private NoteStore.Client noteStore = null;
	/**
	 * null means the top level has not been loaded, "root" means show the cached notebook rows,
	 * and any other value is the guid of a clicked notebook or attachment.
	 */
	private String mGuid = null;
	/**
	 * Back-navigation stack for server 3; the sentinel "0" stands for the top level and is turned
	 * back into null when popped.
	 */
	private Stack<String> mParentGuids = new Stack<String>();
	private Boolean mHasParent = false;
	private String mFileName = null;
	/**
	 * True when the clicked row is a file, so buildData keeps mData and downloads instead of
	 * rebuilding the list; triggerEmptyView clears it afterwards.
	 */
	private Boolean mDownloadFlag = false;
	private String mUsername = null;
	private String mPassword = null;
	/**
	 * Path of the last file written by the Evernote download; triggerEmptyView shows an error
	 * dialog when it is still null.
	 */
	private String mStoredFile = null;
	/**
	 * Cached notebook rows, so returning to "root" needs no second listNotebooks call; the
	 * sign-out handler empties it.
	 */
	private Vector<Object> mEvernoteRoot = new Vector<Object>();
	private Boolean mIsSignOut = false;
	private Boolean mIsSignIn = false;
	/**
	 * Keeps the last sign-in result after triggerEmptyView clears mIsSignIn, so handleBackPress
	 * can skip resetting the relog state.
	 */
	private Boolean mtempSignIn = false;
	/**
	 * Becomes true only after the downloaded bytes are written while the activity is alive;
	 * triggerEmptyView opens the file only when it is true.
	 */
	private boolean downloadFinish;

	// Constructor
	public FileListBuilder(Context c, ViewGroup parent, Handler h,HttpTransport transport, boolean forGet) {
		super(c, parent);
		mActivityHandler = h;
		mContext = c;
		mBrowseForGet = forGet;
	}

	public FileListBuilder(Context c, ViewGroup parent, Handler h, boolean forGet) {
		super(c, parent);
		mActivityHandler = h;
		mContext = c;
		mBrowseForGet = forGet;
	}

	@Override
	protected void buildLayout(ViewGroup parent) {
		super.buildLayout(parent);
		ListView listView = (ListView) mLayout.findViewById(android.R.id.list);
		// A zero cache colour hint keeps the list background visible while the list scrolls.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// The row's name, guid and folder flag are saved before refresh so buildData can
				// tell whether to open a notebook or download a file.
				mFileName = ((MyFileObj) mAdapter.getItem(position)).getName();
				Boolean isFolder = ((MyFileObj) mAdapter.getItem(position)).getIsDirectory();
				mGuid = ((MyFileObj) mAdapter.getItem(position)).getGuid();
				// A file row sets mDownloadFlag and a folder row clears it, which picks the branch
				// buildData takes.
				mDownloadFlag = !isFolder;
				mHasParent = ((MyFileObj) mAdapter.getItem(position)).getIsDirectory();
					refresh();
			}
		});
	}

	/*
	 * Build the list
	 */
	@Override
	protected void buildData() {
		EPLog.i("FileListBuilder", "buildData................."
				+ mSelectedServer);
		
		// During a download the current rows are kept, so the list still shows after the file
		// arrives.
		if (!mDownloadFlag) {
			mData.clear();
		}

		// Credentials come back as "<username> <password>"
		String credentials = MyUtility.authenticate(mContext, mSelectedServer);
		// The credential string must contain a space. The split is at the first space, so "amy pa
		// ss" gives the user "amy" and the password "pa ss". With no space, indexOf returns -1 and
		// substring throws.
		mUsername = credentials.substring(0, credentials.indexOf(" "));
		mPassword = credentials.substring(credentials.indexOf(" ") + 1);

			// A fresh listener is built on every pass; the download branches start it and
			// triggerEmptyView stops it after a download.
			mNetworkListener = new NetworkConnectivityListener(
					mActivityHandler);
			switch (mSelectedServer) {
			case 1: // Evernote
					buildEvernoteData();
				break;
			case 3: // Google Docs
			        buildGoogleDocsData();
			        break;
			default:
				break;
			}
	}

	/**
	 * Function builds data for Google Docs
	 */
	private void buildGoogleDocsData() {
		// Marks the pass as signed in so triggerEmptyView takes its sign-in branch when no
		// download is pending.
		mIsSignIn = true;
		if (mDownloadFlag) {
			mNetworkListener.startListening(mContext);
			try {
				if (!mIsActivityDestroyed) {
					mActivityHandler.sendEmptyMessage(DOWNLOADING);
					EPLog.w("FileListBuilder::buildGoogleDocsData",
							"sendEmptyMessage(DOWNLOADING)");
				}

				download(mFileName);
				if (!mIsActivityDestroyed) {
					mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					EPLog.w("FileListBuilder::buildGoogleDocsData",
							"sendEmptyMessage(DOWNLOAD_FINISH)");
				}
			} catch (IOException e) {
				if (!mIsActivityDestroyed) {

					// A failed download is shown as a dialog with arg1 set to 1, the same value
					// the Evernote download failures use.
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = 1;
					mActivityHandler.sendMessage(msg);
					EPLog.e("FileListBuilder::buildGoogleDocsData",
							"sendEmptyMessage(DOWNLOAD_ERROR)");
					e.printStackTrace();
				}

			}
		} 
		else {
			showAllFile();
		}

	}
	
	private void showAllFile() {
	}

	private void download(String fileName) throws IOException {
	}

	@Override
	public View buildViewHolder() {
		// Each row is inflated from file_list_item; buildViewHolderContent then picks out its
		// three child views.
		return mLayoutInflater.inflate(R.layout.file_list_item, null);
	}

	@Override
	public Vector<View> buildViewHolderContent(View base) {
		// The add order fixes the ICON, NAME and BROWSE_BTN indexes used by
		// buildViewHolderContentData.
		Vector<View> views = new Vector<View>();
		views.add(base.findViewById(R.id.file_folder_icon));
		views.add(base.findViewById(R.id.file_folder_name));
		views.add(base.findViewById(R.id.browse_folder));
		return views;
	}

	@Override
	public void buildViewHolderContentData(int position, Vector<View> views,
			Vector<Object> data) {
		// The label is the name followed by the extension, e.g. "report" and ".pdf" give
		// "report.pdf"; a null name shows as "null" through String.valueOf.
		try {
			((ImageView) views.elementAt(ICON))
				.setImageResource(((MyFileObj) data.elementAt(position))
					.getIsDirectory() ? R.drawable.folder:R.drawable.file);
			((TextView) views.elementAt(NAME))
				.setText(new StringBuilder(String.valueOf(
					((MyFileObj) data.elementAt(position)).getName()))
					.append(((MyFileObj) data.elementAt(position))
					.getExtention()).toString());
			// Folders get the "more" icon and files hide the browse button; the folder branch only
			// sets the icon and never sets visibility.
			if (((MyFileObj) data.elementAt(position)).getIsDirectory()) {
				((ImageView) views.elementAt(BROWSE_BTN)).setImageResource(R.drawable.more);
				((ImageView) views.elementAt(BROWSE_BTN))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			} else
				((ImageView) views.elementAt(BROWSE_BTN)).setVisibility(View.GONE);
		} catch (Exception e) {
			// Any failure while filling one row, such as a bad cast, is caught and logged so the
			// other rows still render.
			e.printStackTrace();
		}

	}

	/*
	 * The resource of FileListBuilder is the number of the selected server.
	 */
	@Override
	public void setResource(Object res) {
		// The resource must be an Integer server number; a null fails on unboxing and another type
		// fails on the cast.
		mSelectedServer = (Integer) res;
	}

	@Override
	public void destructor() {
		super.destructor();
	}

	@Override
	protected void triggerEmptyView() {
		// Three cases are checked in priority order: a finished download, then a sign-out, then a
		// sign-in. A pending download hides the other two.
		if (mDownloadFlag && !mIsActivityDestroyed) {
				// Stops the listener that the download branch started before fetching.
				mNetworkListener.stopListening();
				mDownloadFlag = false;
				Intent intent = new Intent();
				intent.putExtra("from", DOWNLOAD_FINISH);
				// No stored path means the download never reached the write, so an error dialog is
				// sent and nothing is opened.
				if (mStoredFile == null) {
					if (!mIsActivityDestroyed) {
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 1;
						mActivityHandler.sendMessage(msg);
						EPLog.e("FileListBuilder::triggerEmptyView","sendMessage::CREATE_DIALOG");
						return;
					}
				} 	
				else if (mIsUserCanceled) {
					mIsUserCanceled = false;
					return;
				}
				// The file opens only when it was fully written and the network listener still
				// reports online; otherwise the error path below runs.
				if (downloadFinish && mNetworkListener.getIsOnline()) {
					// PDFs and files that Utils treats as convertible documents go to the document
					// preview screen.
					if (Utils.checkMimeType(mStoredFile, "application/pdf")
							|| Utils.isGConvertFile(mStoredFile)) {
						EPLog.w("doc file : ", mStoredFile);
						intent.putExtra("send document", mStoredFile);
						intent.setClass(mContext,ActivityDocsPrintPreview.class);
						// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that may
						// not be an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} else {
						// Photos are passed as an ACTION_SEND stream to the image selection
						// screen; only PNG files also get an explicit MIME type.
						if (Utils.isPhotoFile(mStoredFile)) {
							if (Utils.checkMimeType(mStoredFile, "image/png")) {
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse(mStoredFile));
								intent.setType("image/png");
							} else {
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse(mStoredFile));
							}
							EPLog.e("Downloaded file : ", mStoredFile);
							intent.putExtra("typeprint", true);
							intent.setClass(mContext, ActivityViewImageSelect.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("FROM_EPSON", true);
							mContext.startActivity(intent);
						} else {
							// Any other file type is passed in a one-element list to the web print
							// screen.
							ArrayList<String> imageForReview = new ArrayList<String>();
							imageForReview.add(mStoredFile);
							EPLog.e("Downloaded file : ", mStoredFile);
							intent.putStringArrayListExtra("print_web", imageForReview);
							intent.putExtra("typeprint", true);
							intent.setClass(mContext, ActivityPrintWeb.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					}
				} else {
					// The progress state is closed with DOWNLOAD_FINISH before the error dialog is
					// sent.
					mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					Message msg = new Message();
					msg.what = CREATE_DIALOG;
					msg.arg1 = 1;
					mActivityHandler.sendMessage(msg);
					EPLog.e("FileListBuilder::triggerEmptyView","DOWNLOAD_FINISH&&sendMessage::CREATE_DIALOG");
				}
		} else if (mIsSignOut) {
			/************************Save *********************/
			SharedPreferences sharedpre = mContext.getSharedPreferences(
					"login_server", Context.MODE_PRIVATE);
			// Sign-out clears the per-server remember flag in the "login_server" preferences;
			// other server numbers change nothing.
			SharedPreferences.Editor editor = sharedpre.edit();
			switch (mSelectedServer) {
			case 1: // Evernote
				editor.putBoolean("EVERNOTE_ACCOUNT_REMBERED", false);
				break;
			case 3: // Google Docs
				editor.putBoolean("GOOGLE_ACCOUNT_REMBERED", false);
				break;
			default:
				break;
			}
			editor.commit();
			mIsSignOut = false;
			// The list is hidden and a bold sign-in prompt is shown in the empty view.
			TextView emptyView = (TextView) mLayout.findViewById(android.R.id.empty);
			emptyView.setVisibility(View.VISIBLE);
			mLayout.findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
			emptyView.setText(mContext.getString(R.string.sign_in_request));
			emptyView.setTextSize(18.f);
			emptyView.setTypeface(null, Typeface.BOLD);
			((Button) (mLayout.findViewById(R.id.title_right_button)))
					.setText(mContext.getString(R.string.sign_in_btn_label));
			((Button) (mLayout.findViewById(R.id.title_right_button)))
					.setOnClickListener(new View.OnClickListener() {
						// This replaces the sign-out listener, so the title button now sends
						// FINISH_WHEN_LOGIN_FAIL to the activity.
						@Override
						public void onClick(View v) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(FINISH_WHEN_LOGIN_FAIL);
							}
						}
					});
		} else if (mIsSignIn) {
			/************************Save *********************/
			SharedPreferences sharedpre = mContext.getSharedPreferences("login_server", Context.MODE_PRIVATE);
			// Only server 1 records the account as remembered on sign-in.
			SharedPreferences.Editor editor = sharedpre.edit();
			switch (mSelectedServer) {
			case 1: // Evernote
				editor.putBoolean("EVERNOTE_ACCOUNT_REMBERED", true);
				break;
			default:
				break;
			}
			editor.commit();
			// The result is copied before mIsSignIn is cleared, so handleBackPress can still see
			// that a sign-in succeeded.
			mtempSignIn = mIsSignIn;
			EPLog.i("triggerEmptyView", "mIsSignIn = " + mIsSignIn);
			mIsSignIn = false;
			((Button) (mLayout.findViewById(R.id.title_right_button)))
					.setText(mContext.getString(R.string.sign_out_btn_label));
			// Hides the progress indicator and empty view so the loaded list is visible.
			mLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);
			mLayout.findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
	}

	@Override
	public void buildTitle() {
		// The title is inflated into the parent view and becomes mLayout, which buildLayout and
		// triggerEmptyView search later.
		mLayout = (ViewGroup) mLayoutInflater.inflate(R.layout.folder_content_title, mParentView);
		mLayout.findViewById(R.id.title_left_button).setVisibility(View.GONE);
		((Button) (mLayout.findViewById(R.id.title_right_button)))
				.setText(mContext.getString(R.string.sign_out_btn_label));
		mLayout.findViewById(R.id.title_right_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The keys name the stored username and password entries that are revoked
					// below for the selected server.
					String mUsernameKey = null;
					String mPasswordKey = null;
					switch(mSelectedServer){
					case 1: // Evernote
						{
							mUsernameKey = "FolderViewer.EVERNOTE_USERNAME";
							mPasswordKey = "FolderViewer.EVERNOTE_PASSWORD";
							// For Evernote, the saved authentication result is revoked and the
							// shared session is logged out as well.
							EvernoteSession.revokeAuthenticationResult();
							FolderViewer.everNoteSession.logOut();
						}
						break;
					case 3: // Google Docs
						{
							mUsernameKey = "FolderViewer.GOOGLE_USERNAME";
							mPasswordKey = "FolderViewer.GOOGLE_PASSWORD";
						}
						break;
					default:
						break;
					}
					StorageSecureStore secureStore = StorageSecureStore
							.getSharedSecureStore();
					secureStore.revoke(mUsernameKey);
					secureStore.revoke(mPasswordKey);
					// Resetting mGuid makes the next Evernote pass reconnect and list notebooks
					// again instead of using stale state.
					mGuid = null;
					mIsSignOut = true;
					if (!mEvernoteRoot.isEmpty())
						mEvernoteRoot.clear();
					FolderViewer.resetIsRelog(mSelectedServer);
					// Called directly with mIsSignOut set, so the sign-out branch runs as long as
					// mDownloadFlag is false.
					triggerEmptyView();
				}// onClick
			});
	}
	
	private void buildEvernoteData(){
		if(mDownloadFlag){//Downloading:
			
						if (!mIsActivityDestroyed) {
							mActivityHandler.sendEmptyMessage(DOWNLOADING);
						}
						// Creates the download folder on first use, including any missing parents.
						File destinationDir = new File(EPSONIPRINT_DOWNLOAD_FOLDER);
						if (!destinationDir.exists())
							destinationDir.mkdirs();//Make folder
						try {
							mNetworkListener.startListening(mContext);
							// Fetches the resource with its data and attributes but without
							// recognition or alternate data, using the token and note store from
							// the last listing.
							Resource attachment = noteStore.getResource(mAuthToken, mGuid, true, false, true, false);
							String name = attachment.getAttributes().getFileName();
							Data data = attachment.getData();
							File file = new File(EPSONIPRINT_DOWNLOAD_FOLDER, name);
							String basePath = destinationDir.getCanonicalPath() + File.separator;
							// Canonical paths keep the written file inside the download folder; a
							// name such as "../x.pdf" resolves outside it and is rejected through
							// the IOException handler below.
							if (!file.getCanonicalPath().startsWith(basePath)) {
								throw new IOException("Invalid file name: " + name);
							}
							// The path is recorded before writing, so triggerEmptyView can find
							// the file.
							mStoredFile = file.toString();
							FileOutputStream fos = new FileOutputStream(file);
							// The whole attachment body is written in one call, so the full file
							// is held in memory.
							fos.write(data.getBody());
							fos.close();
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								downloadFinish = true;
							}
						} catch (EDAMUserException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						} catch (EDAMSystemException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						} catch (EDAMNotFoundException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						} catch (TException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						} catch (FileNotFoundException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						} catch (IOException e) {
							if (!mIsActivityDestroyed) {
								mActivityHandler.sendEmptyMessage(DOWNLOAD_FINISH);

								Message msg = new Message();
								msg.what = CREATE_DIALOG;
								msg.arg1 = 1;
								mActivityHandler.sendMessage(msg);
								e.printStackTrace();
								downloadFinish = false;
							}
						}
		}
		//Show All note:
		else{//if not download
			// Top level: connect to the note store and list every notebook as a folder row.
			if (mGuid == null) {
				//Create connection and check authToken:
				mAuthToken = FolderViewer.everNoteSession.getAuthToken();

				try {
					// A transport failure sends a dialog with arg1 3, and an IllegalStateException
					// sends one with arg1 FINISH_WHEN_LOGIN_FAIL; both pass FINISH_LOGIN_FAIL as
					// arg2.
					noteStore = FolderViewer.everNoteSession.createNoteStore();
				} catch (TTransportException e1) {
					if (!mIsActivityDestroyed) {
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 3;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e1.printStackTrace();
						return;
					}
				} catch (IllegalStateException e2){
										if (!mIsActivityDestroyed) {
											Message msg = new Message();
											msg.what = CREATE_DIALOG;
											msg.arg1 = FINISH_WHEN_LOGIN_FAIL;
											msg.arg2 = FINISH_LOGIN_FAIL;
											mActivityHandler.sendMessage(msg);
											e2.printStackTrace();
											return;
										}
									}	

				List<Notebook> notebooks = null;


				try {
					// A successful notebook listing is what marks the user as signed in.
					notebooks = noteStore.listNotebooks(mAuthToken);
					mIsSignIn = true;
				} catch (EDAMUserException e) {
					if (!mIsActivityDestroyed) {
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = FINISH_WHEN_LOGIN_FAIL;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
					return;

				} catch (EDAMSystemException e) {
					if (!mIsActivityDestroyed) {
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 3;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
					return;
				} catch (TException e) {
					if (!mIsActivityDestroyed) {
						Message msg = new Message();
						msg.what = CREATE_DIALOG;
						msg.arg1 = 3;
						msg.arg2 = FINISH_LOGIN_FAIL;
						mActivityHandler.sendMessage(msg);
						e.printStackTrace();
					}
					return;
				}
				// The first notebook in the returned list is only logged.
				Notebook use = notebooks.get(0);
				//Get list notebooks:
				for (Notebook notebook : notebooks) {
					EPLog.e("NoteLog","****************************************************************");
					System.out.println("Notebook: " + notebook.getName());
					// Each notebook becomes a row keyed by its guid; the last argument is true
					// here and for the ".." row, and false for attachments.
					MyFileObj m = new MyFileObj(notebook.getGuid(),notebook.getName(), "", null, true);
					mData.add(m);
				}
				EPLog.e("NoteLog", "Default notebook name..............................");
				EPLog.e("NoteLog", use.getName());
				// The notebook rows are cached for later visits to "root".
				mEvernoteRoot.addAll(mData);
			} else {
				//Show All note:
				mAuthToken = FolderViewer.everNoteSession.getAuthToken();
				// "root" restores the cached notebook rows with no server call.
				if (mGuid.equals("root")) {
					mData.addAll(mEvernoteRoot);
				} else {
					// Add .. folder:
					MyFileObj folder = new MyFileObj("root", "..", "", null, true);
					mData.add(folder);
					NoteFilter noteFilter = new NoteFilter();
					// Notes are sorted by update time, newest first, and limited to the clicked
					// notebook.
					noteFilter.setOrder(NoteSortOrder.UPDATED.getValue());
					noteFilter.setAscending(false);
					noteFilter.setNotebookGuid(mGuid);
					NoteList noteList = null;
					try {
						// The count comes first so findNotes can fetch every note in one call: a
						// notebook with 7 notes gives findNotes(offset 0, max 7). A missing count
						// unboxes null and lands in the NullPointerException handler.
						int numberOfNote = noteStore.findNoteCounts(
								mAuthToken, noteFilter, false).getNotebookCounts().get(mGuid);
						noteList = noteStore.findNotes(mAuthToken, noteFilter,
								0, numberOfNote);
					} catch (EDAMUserException e) {
						if (!mIsActivityDestroyed) {
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 0;
							msg.arg2 = FINISH_LOGIN_FAIL;
							// On a user error mGuid is reset to "root", so the next refresh shows
							// the cached notebook list.
							mGuid = "root";
							mActivityHandler.sendMessage(msg);
							e.printStackTrace();
							return;
						}

					} catch (EDAMSystemException e) {
						if (!mIsActivityDestroyed) {
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 3;
							mActivityHandler.sendMessage(msg);
							e.printStackTrace();
							return;
						}
					} catch (EDAMNotFoundException e) {
						if (!mIsActivityDestroyed) {
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 3;
							mActivityHandler.sendMessage(msg);
							e.printStackTrace();
							return;
						}
					} catch (TException e) {
						if (!mIsActivityDestroyed) {
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 3;
							mActivityHandler.sendMessage(msg);
							e.printStackTrace();
							return;
						}
					} catch (NullPointerException e) {
						// No count for this notebook
						if (!mIsActivityDestroyed) {
							Message msg = new Message();
							msg.what = CREATE_DIALOG;
							msg.arg1 = 3;
							mActivityHandler.sendMessage(msg);

							e.printStackTrace();
							return;
						}
					}//try

					// Get note in notebook
					for (Note note : noteList.getNotes()) {
						System.out.println(" * " + note.getTitle());
						// Get files from the note's resources
						List<Resource> noteAttachments = note.getResources();
						if (noteAttachments != null) {
							for (Resource attachment : noteAttachments) {
								MyFileObj m;
								String name = attachment.getAttributes()
										.getFileName();
								if (name != null) {
									// Each attachment row is keyed by the resource guid, which the
									// download branch passes to getResource; the fourth argument
									// joins a host prefix, the notebook guid and the name.
									m = new MyFileObj(
											attachment.getGuid(),
											name,
											"",
											"www.evernote.com" + mGuid + "/"
													+ name, false);
									mData.add(m);
								}
							}
						}
					}

				}
			}
		}
	}

	public File lastDownloadedFile() {
		// The folder constant and the clicked row's name are joined with no separator, and the
		// name is the row name, not the attachment file name that the Evernote download writes.
		return new File(EPSONIPRINT_DOWNLOAD_FOLDER + mFileName);
	}

	public void handleBackPress() {
				EPLog.i("FileListBuilder", "handleBackPress ");
				// The relog state is reset unless a sign-in has succeeded on this builder.
				if(!mtempSignIn){
					EPLog.i("FileListBuilder", "handleBackPress:: mtempSignIn == false");
					FolderViewer.resetIsRelog(mSelectedServer);
				}
				EPLog.i("FileListBuilder", "handleBackPress mIsBackPress= "+mIsBackPress);
				
		// While mIsBackPress is false a back press only logs.
		if(mIsBackPress){
				if (mSelectedServer == 1) { // Evernote
						// At the top level or the cached root, back finishes the activity; inside
						// a notebook it returns to the cached notebook list.
						if (mGuid == null || mGuid.equals("root")) {
							mActivityHandler.sendEmptyMessage(FINISH);
						} else {
							mGuid = "root";
							refresh();
						}
				} else if (mSelectedServer == 3) { // Google Docs
					EPLog.i("FileListBuilder", "handleBackPress GOOGLEDOCS= "+mGuid);
		                // A guid that contains one of these file markers is treated as a file
		                // view, so back finishes the activity.
		                if (mGuid == null
		                    || mGuid.indexOf("/file%") != -1 ||
		                    		mGuid.indexOf("/spreadsheet%")!= -1
		                            || mGuid
		                            .indexOf("/pdf%") != -1) {
		                    EPLog.i("FileListBuilder",
		                        "handleBackPress GOOGLEDOCS sendEmptyMessage(FINISH ");
		                    mActivityHandler.sendEmptyMessage(FINISH);
		                } else {
		
					// With an empty stack the view goes to the top level and pushes the "0"
					// sentinel; a later pop of "0" is mapped back to null below.
					if (mParentGuids.empty()) {
						mGuid = null;
						mParentGuids.clear();
						mParentGuids.push("0");
					} else {
						mGuid = mParentGuids.pop();
					}
					// mFileName is set to ".." before refresh, as if the ".." row had been
					// clicked.
					mFileName = "..";
					if ("0".equals(mGuid))
						mGuid = null;
					refresh();
				}// check if is on files
			}// else if GOOGLEDOCS
		}//If: mIsBackPress
		else	
			EPLog.e("FileListBuilder","...........Press Back when loading file........");
	}
}
