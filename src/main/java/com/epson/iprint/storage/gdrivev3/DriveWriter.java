/*
 * Wraps a Google Drive v3 client that finds and creates folders, uploads files as they are, and
 * converts office-type documents to PDF. Conversion uploads the file under a Google Docs MIME type
 * so Drive converts it. It then reads the new file's exportLinks, downloads the PDF link into a
 * local file and deletes the temporary Drive file. Analytics events are sent after the upload,
 * download and delete steps. An optional notifier is told DOWNLOAD and then DELETE.
 */
package com.epson.iprint.storage.gdrivev3;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.gdconv.ConvertStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DriveWriter {

	/**
	 * Being an IOException, it also reaches callers that catch IOException only.
	 */
	public static class ConvertMimeTypeException extends IOException {

		public ConvertMimeTypeException(String message) {
			super(message);
		}
	}

	/**
	 * Google Drive API で　新ディレクトリ作らるの場合、　親ディレクトリの
	 * ID 　と新ディレクトリの　Nameは　必要。
	 * その親ディレクトリの　IDが　"root"　のばあい、Root Folderに　保存する。
	 */
	private static final String ROOT_ID = "root";

	private final Drive mDrive;

	public DriveWriter(Drive drive) {
		mDrive = drive;
	}

	/**
	 * DRIVE_FILE limits access to files the app created or opened.
	 */
	public static String getWriteScope() {
		return DriveScopes.DRIVE_FILE;
	}

	/**
	 * Example: "text/csv" maps to the spreadsheet type and "application/pdf" to null. docMimeType
	 * must not be null, because a switch on a null String throws NullPointerException.
	 */
	static String getGoogleDocsConvertMimeType(String docMimeType) {
		switch (docMimeType) {
			case "application/msword":
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
			case "text/plain":
			case "text/html":
			case "application/rtf":
			case "application/vnd.google-apps.document":
				return "application/vnd.google-apps.document";

			case "application/vnd.ms-excel":
			case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
			case "text/csv":
				return "application/vnd.google-apps.spreadsheet";

			case "application/vnd.ms-powerpoint":
			case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
				return "application/vnd.google-apps.presentation";

			default:
				return null;
		}
	}

	/**
	 * Builds a {@link DriveWriter} for the authorized account.
	 *
	 * @throws IllegalStateException if not authorized or the Drive service can't be set up.
	 */
	public static DriveWriter createDriveWriter(Context context, int what) {
		if( !GoogleDriveAccess.isAuthorized() ) {
			throw new IllegalStateException();
		}
		try {
			final HttpTransport httpTransport = new NetHttpTransport();
			final JsonFactory jsonFactory = new GsonFactory();
			final HttpRequestInitializer httpRequestInitializerWithRetry = GoogleDriveAccess.getHttpRequestInitializer(what);

			Drive drive = new Drive.Builder(httpTransport, jsonFactory, httpRequestInitializerWithRetry)
				.setApplicationName(GoogleDownloader.getDriveApplicationName(context))
				.build();
			return new DriveWriter(drive);
		} catch (Exception e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * A null folderName returns just the root id without a query. Otherwise it returns the ids of
	 * all matching folders on the returned page, which may be several because Drive allows
	 * duplicate names, or none.
	 */
	public List<String> findFolder(String parentId, String folderName) throws IOException {
		if (parentId == null) {
			parentId = ROOT_ID;
		}
		if (folderName == null) {
			return Arrays.asList(ROOT_ID);
		}
		// Escape backslashes and quotes so the values stay inside the query literals
		String escapedName = folderName.replace("\\", "\\\\").replace("'", "\\'");
		String escapedParentId = parentId.replace("\\", "\\\\").replace("'", "\\'");
		String query = String.format(Locale.US, "name = '%s' and '%s' in parents" +
			" and trashed = false" +
			" and mimeType contains '%s'", escapedName, escapedParentId, "application/vnd.google-apps.folder");
		FileList execute = mDrive.files().list().setQ(query).execute();
		List<File> files = execute.getFiles();
		ArrayList<String> strings = new ArrayList<>();
		for (File file : files) {
			strings.add(file.getId());
		}
		return strings;
	}

	public String createFolderInRoot(String folderName) throws IOException {
		// Without parents, Drive places the folder in My Drive's root; it does not check whether a
		// folder of this name already exists.
		File folderInRoot = new File().setName(folderName)
			.setMimeType("application/vnd.google-apps.folder");
		File execute = mDrive.files().create(folderInRoot)
			.setFields("id")
			.execute();
		return execute.getId();
	}

	/**
	 * Uploads a local file as it is (no conversion) into the folder, under the name given.
	 */
	public String uploadFile(String filePath, String fileMimeType, String folderId, String name) throws IOException {
		File fileMetaData = new File()
			.setParents(Collections.singletonList(folderId))
			.setName(name);
		FileContent mediaContent = new FileContent(fileMimeType, new java.io.File(filePath));
		// Only the id field is requested, and it is returned as the new file's id.
		return mDrive.files().create(fileMetaData, mediaContent)
			.setFields("id")
			.execute()
			.getId();
	}

	public void convertFileToPdf(String filePath, String fileMimeType, String folderId, java.io.File pdfFile,
	                             ConvertStatusNotifier notify, String printerKey) throws IOException {
		if (folderId == null) {
			folderId = ROOT_ID;
		}
		final String convertMimeType = getGoogleDocsConvertMimeType(fileMimeType);
		// The lowercased suffix is used only in analytics events.
		final String suffix = Utils.getSuffix(filePath).toLowerCase();
		// Unsupported types are logged to analytics and rejected before anything is uploaded.
		if (convertMimeType == null) {
			ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), printerKey,
				GDConversionSetupParams.Process.Upload, suffix, GDConversionSetupParams.Status.FileTypeIsNotSupported));
			throw new ConvertMimeTypeException("mime type <" + fileMimeType + "> not supported");
		}
		// Giving a Google Docs MIME type that differs from the media's type makes Drive convert
		// the content on upload.
		File fileMetaData = new File()
			.setParents(Collections.singletonList(folderId))
			.setMimeType(convertMimeType)
			.setName("iprint_convert_tmp.tmp");
		java.io.File mediaFile = new java.io.File(filePath);
		final FileContent mediaContent = new FileContent(fileMimeType, mediaFile);

		Drive.Files.Create createFile = mDrive.files().create(fileMetaData, mediaContent);

		MediaHttpUploader uploader = createFile.getMediaHttpUploader();
		// A resumable upload is used; Drive media chunk sizes must be multiples of 256 KiB, and
		// 262144 bytes is exactly 256 KiB.
		uploader.setDirectUploadEnabled(false);
		uploader.setChunkSize(262144);

		File mFile = createFile
			.setFields("id, parents")
			.execute();

		ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), printerKey,
			GDConversionSetupParams.Process.Upload, suffix, GDConversionSetupParams.Status.Success));

		if (notify != null) {
			notify.changeStatus(ConvertStatus.DOWNLOAD);
		}

		String fileId = mFile.getId();
		// A second request fetches exportLinks, a map from export MIME type to download URL.
		File mFileWithExportedLinks = mDrive.files().get(fileId).setFields("exportLinks").execute();
		Object links = mFileWithExportedLinks.get("exportLinks");
		String exportLink;
		Map<String, String> mapLinks = new HashMap<>();
		// Only String-to-String entries are copied; others are logged and skipped.
		if (links instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) links).entrySet()) {
				if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
					mapLinks.put((String) entry.getKey(), (String) entry.getValue());
				} else {
					EPLog.w("Google Drive", "Invalid entry in exportLinks: "
						+ entry);
				}
			}
		} else {
			EPLog.w("Google Drive", "Unexpected type for exportLinks: " +
				links.getClass().getName());
		}
		// When there is no PDF link, no download runs, and pdfFile stays as the empty file that
		// FileOutputStream created.
		exportLink = mapLinks.get("application/pdf");
		EPLog.d("Google Drive", "exportLink = " + exportLink);

		// The finally block deletes the temporary Drive file whether the download succeeded or
		// threw; if the upload itself fails, nothing is deleted because no file id exists.
		try (OutputStream out = new FileOutputStream(pdfFile)) {
			// The downloader comes from a get request but is used only with the export URL.
			MediaHttpDownloader downloader = getMediaHttpDownloader(mDrive.files().get(fileId));
			if (exportLink != null) {
				downloader.download(new GenericUrl(exportLink), out);
			}
			ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), printerKey,
				GDConversionSetupParams.Process.Download, null, GDConversionSetupParams.Status.Success));
		} finally {
			if (notify != null) {
				notify.changeStatus(ConvertStatus.DELETE);
			}
			mDrive.files().delete(fileId).execute();
			ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), printerKey,
				GDConversionSetupParams.Process.Delete, null, GDConversionSetupParams.Status.Success));
		}
	}

	/**
	 * Configures a chunked download in 256 KiB pieces instead of a single direct request.
	 */
	private MediaHttpDownloader getMediaHttpDownloader(Drive.Files.Get get) {
		MediaHttpDownloader downloader = get.getMediaHttpDownloader();
		downloader.setDirectDownloadEnabled(false);
		downloader.setChunkSize(262144);
		return downloader;
	}

	public interface ConvertStatusNotifier {
		void changeStatus(ConvertStatus convertStatus);
	}

	/**
	 * Searches only the root and returns the first match, creating the folder there when none
	 * exists.
	 */
	public String findOrCreateFolder(String folderName) throws IOException {
		List<String> folder = findFolder(null, folderName);
		if (!folder.isEmpty()) {
			return folder.get(0);
		}
		String folderInRoot = createFolderInRoot(folderName);
		return folderInRoot;
	}
}
