package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Lists the signed-in account's Drive folders and downloads files from them; Google Documents come as PDF.
 */
public class GoogleDownloader {
	private static final int TIMEOUT_MILLIS = 60000;

	private final Drive mDrive;
	/** Ids of the folders opened from the root, the current one last. */
	private final LinkedList<String> mFolderIds = new LinkedList<>();

	private GoogleDownloader(Drive drive) {
		mDrive = drive;
	}

	/** Null when the Drive client can't be set up. */
	public static GoogleDownloader createGoogleDownloader(Activity activity, GoogleSignInAccount account) {
		try {
			return new GoogleDownloader(new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
					GoogleDriveAccess.getHttpRequestInitializer(TIMEOUT_MILLIS))
					.setApplicationName(getDriveApplicationName(activity))
					.build());
		} catch (Exception e) {
			return null;
		}
	}

	public static String getTargetScope() {
		return DriveScopes.DRIVE_READONLY;
	}

	public boolean isRootFolder() {
		return mFolderIds.isEmpty();
	}

	/**
	 * Opens a folder (null: the root, a ParentFolder: one level up) and lists it, with a ParentFolder first
	 * below the root.
	 */
	public ArrayList<OnlineFile> listFile(OnlineFile folder) throws IOException {
		if (folder == null) {
			mFolderIds.clear();
		} else if (folder instanceof ParentFolder) {
			if (!mFolderIds.isEmpty()) {
				mFolderIds.removeLast();
			}
		} else {
			mFolderIds.addLast(folder.getId());
		}
		ArrayList<OnlineFile> files = new ArrayList<>();
		if (!isRootFolder()) {
			files.add(new ParentFolder());
		}
		String parentId = isRootFolder() ? "root" : mFolderIds.getLast();
		String query = String.format(Locale.US, "'%s' in parents and trashed = false",
				parentId.replace("\\", "\\\\").replace("'", "\\'"));
		String pageToken = null;
		do {
			FileList list = mDrive.files().list().setQ(query).setPageToken(pageToken)
					.setFields("nextPageToken, files(id, name, mimeType, trashed)").execute();
			for (com.google.api.services.drive.model.File file : list.getFiles()) {
				files.add(new GoogleDriveFile(file));
			}
			pageToken = list.getNextPageToken();
		} while (pageToken != null);
		return files;
	}

	public void startListTask(OnlineFile folder, DriveListTask.ListTaskCompleteListener listener) {
		new DriveListTask(this, listener).execute(folder);
	}

	public DownloadTask startDownload(ActivityWrapper activityWrapper, OnlineFile file,
									  DownloadTask.DownloadCompleteListener listener) {
		DownloadTask task = new DownloadTask(activityWrapper.getActivity().getApplicationContext(), this, listener);
		task.execute(file);
		return task;
	}

	/** Downloads the file's content; the result's name is the local path, null when cancelled. */
	public OnlineFile downloadFile(OnlineFile file, File localFile, Canceller canceller) throws IOException {
		try (OutputStream out = new FileOutputStream(localFile)) {
			mDrive.files().get(file.getId()).executeMediaAndDownloadTo(out);
		}
		return canceller.canceled() ? null : new DownloadFile(localFile.getPath(), file.getMimeType());
	}

	/** Exports a Google Documents file as PDF; the result's name is the local path. */
	public OnlineFile downloadPdf(GoogleDriveFile file, File localFile) throws IOException {
		try (OutputStream out = new FileOutputStream(localFile)) {
			mDrive.files().export(file.getId(), "application/pdf").executeMediaAndDownloadTo(out);
		}
		return new DownloadFile(localFile.getPath(), "application/pdf");
	}

	/**
	 * Returns the application name reported to the Drive service,
	 * falling back to the package name.
	 */
	public static String getDriveApplicationName(Context context) {
		String name = getAppName(context);
		if( name == null ) {
			return context.getPackageName();
		}
		return name;
	}

	/**
	 * Label and versionName joined by a slash, the label alone when versionName is null, and null
	 * only when the package lookup fails.
	 */
	private static String getAppName(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String appName = (String) pinfo.applicationInfo.loadLabel(context.getPackageManager());
			if( pinfo.versionName == null ) {
				return appName;
			}
			return appName + "/" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
