/*
 * Wraps the Evernote note-store calls used for browsing, uploading and downloading, and maps their
 * results onto StorageItem objects. A synthetic root item leads to the account's notebooks, each a
 * directory whose path is its GUID. A notebook's notes are flattened into one file item per named
 * attachment, with the resource GUID as the path. Uploads go into a notebook with a fixed name,
 * found or created on demand, as a new note holding the file as its single resource. Each network
 * method fetches the shared session from the other EvernoteClient class.
 */
package com.epson.iprint.storage.evernote;

import android.content.Context;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageItem.ItemType;
import com.epson.iprint.storage.StorageServiceClient.ProcessError;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;

import epson.common.Utils;
import epson.print.Util.EPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EvernoteRequest {
    private static final String TAG = "EvernoteRequest";
    /**
     * Path of the synthetic root item. getItemList compares the parent's path against it to decide
     * between listing notebooks and listing attachments.
     */
    private static final String URI_FILE_FEED = "root";
    private static final String URI_FILE_DEMI = "/";

    /**
     * ENML wrapper placed around every uploaded note body, because Evernote takes note content as
     * an en-note XML document.
     */
    private static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
    "<en-note>";
    private static final String NOTE_SUFFIX = "</en-note>";

    private Context mContext;

    public EvernoteRequest(Context context) {
        this.mContext = context;
    }

    public StorageItem getFeedItem() {
        StorageItem item = new StorageItem();
        item.path = URI_FILE_FEED;
        item.type = ItemType.DIRECTORY;
        return item;
    }

    public List<StorageItem> getItemList(StorageItem parent)
        throws IOException, TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
        EvernoteSession mEvernoteSession = epson.server.service.EvernoteClient.getEvernoteSession(mContext);
        // Only directories can be listed. A file item fails with IOException, which the
        // enumerator's handleException call turns into ERROR.
        if (parent.type != ItemType.DIRECTORY) {
            throw new IOException("Invalid ItemType");
        }

        List<StorageItem> items = new ArrayList<StorageItem>();
        if (URI_FILE_FEED.equals(parent.path)) {
            // At the root level, every notebook in the account becomes a directory, with the
            // Notebook kept in userInfo.
            List<Notebook> notebookList = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().listNotebooks();
            for (Notebook notebook : notebookList) {
                StorageItem item = new StorageItem();
                item.path = notebook.getGuid();
                item.name = notebook.getName();
                item.type = ItemType.DIRECTORY;
                item.userInfo = notebook;
                items.add(item);
            }
        } else {
            NoteFilter noteFilter = new NoteFilter();
            // Sorts the most recently updated notes first. The same filter serves both the count
            // and the fetch.
            noteFilter.setOrder(NoteSortOrder.UPDATED.getValue());
            noteFilter.setAscending(false);
            noteFilter.setNotebookGuid(parent.path);
            // The note count is fetched first so that findNotes can request all of the notebook's
            // notes in one page, starting at offset 0.
            Map<String, Integer> noteCounts = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().findNoteCounts(noteFilter, false).getNotebookCounts();
            if (noteCounts != null) {
                Integer noteCount = noteCounts.get(parent.path);
                // A notebook missing from the counts map has no notes, so an empty list is
                // returned.
                if (noteCount == null) {
                    return new ArrayList<StorageItem>();
                }
                NoteList noteList = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().findNotes(noteFilter, 0, noteCount);
                if (noteList == null) {
                    return new ArrayList<StorageItem>();
                }

                for (Note note : noteList.getNotes()) {
                    List<Resource> resources = note.getResources();
                    if (resources != null) {
                        for (Resource resource : resources) {
                            // Attachments without a file name are skipped, so each note
                            // contributes zero or more file items.
                            if (resource.getAttributes().getFileName() == null) {
                                continue;
                            }
                            StorageItem item = new StorageItem();
                            item.path = resource.getGuid();
                            item.name = resource.getAttributes().getFileName();
                            item.type = ItemType.FILE;
                            item.userInfo = resource;
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }

    /* package */ StorageItem getUploadFolder()
            throws TException, EDAMUserException, EDAMSystemException {
        EvernoteSession mEvernoteSession = epson.server.service.EvernoteClient.getEvernoteSession(mContext);
        StorageItem item = null;
        List<Notebook> notebookList = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().listNotebooks();
        // Scans every notebook; if several share the upload name, the last one listed wins.
        // Returns null when none matches, which makes the uploader create one.
        for (Notebook notebook : notebookList) {
            if ("Epson iPrint".equals(notebook.getName())) {
                item = new StorageItem();
                item.path = notebook.getGuid();
                item.name = notebook.getName();
                item.type = ItemType.DIRECTORY;
                item.userInfo = notebook;
            }
        }
        return item;
    }

    /* package */ StorageItem newUploadFolder()
            throws TException, EDAMUserException, EDAMSystemException {
        EvernoteSession mEvernoteSession = epson.server.service.EvernoteClient.getEvernoteSession(mContext);
        Notebook notebook = new Notebook();
        notebook.setName("Epson iPrint");
        // The Notebook returned by the server replaces the local one, because only the returned
        // one carries the assigned GUID.
        notebook = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().createNotebook(notebook);
        StorageItem item = new StorageItem();
        item.path = notebook.getGuid();
        item.name = notebook.getName();
        item.type = ItemType.DIRECTORY;
        item.userInfo = notebook;
        return item;
    }

    public ProcessError handleException(Exception e) {
        EPLog.e(TAG, "handleException");
        // Falls back to the cause's message when the exception has none. The message is used only
        // for logging.
        String msg = e.getMessage();
        if (msg == null && e.getCause() != null) {
            msg = e.getCause().getMessage();
        }
        if (msg != null) {
            EPLog.e(TAG, msg);
        }
        // Every exception maps to ERROR; this method never returns RETRY.
        return ProcessError.ERROR;
    }

    /* package */ UploadHandler getUploadHandler() {
        return new UploadHandler();
    }

    /* package */ class UploadHandler {

        /**
         * Read only after createNote returns, so a cancel cannot stop an upload already in
         * progress; it only changes the reported result to CANCELED.
         */
        private boolean canceled = false;

        void cancel() {
            this.canceled = true;
            EPLog.d(TAG, "Upload Canceled\uff01\uff01");
        }

        ProcessError upload(StorageItem destination, String sourcePath, String uploadFilename)
                throws FileNotFoundException, NoSuchAlgorithmException,
                TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException {
            EvernoteSession mEvernoteSession = epson.server.service.EvernoteClient.getEvernoteSession(mContext);

            // The destination must carry a Notebook in userInfo, as set by getUploadFolder or
            // newUploadFolder.
            Notebook notebook = (Notebook) destination.userInfo;

            File file = new File(sourcePath);

            Resource resource = new Resource();
            // The whole file is read into memory, and the Data also carries its size and MD5 hash.
            resource.setData(readFileAsData(file.getAbsolutePath()));
            // The MIME type is derived from the file's extension.
            resource.setMime(Utils.getExtType(Utils.getExtention(file.getAbsolutePath())));
            // The en-media tag refers to the attached resource by its type and hash, so the hex
            // MD5 here must come from the same Data that is set on the resource.
            String body = NOTE_PREFIX +
            "<p>Epson iPrint scan data:</p>" +
            "<en-media type=\"" + resource.getMime() + "\" hash=\"" + bytesToHex(resource.getData().getBodyHash()) + "\"/>" +
            NOTE_SUFFIX;
            ResourceAttributes att = new ResourceAttributes();
            att.setFileName(uploadFilename);
            resource.setAttributes(att);
            Note note = new Note();
            note.setTitle(uploadFilename);
            note.setCreated(System.currentTimeMillis());
            note.setUpdated(System.currentTimeMillis());
            note.setActive(true);
            note.setResourcesIsSet(true);
            note.setNotebookGuid(notebook.getGuid());
            List<Resource> resources = new Vector<Resource>();
            resources.add(resource);
            note.setResources(resources);
            note.setContent(body);

            mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().createNote(note);
            return canceled ? ProcessError.CANCELED : ProcessError.NONE;
        }
    }

    /* package */ DownloadHandler getDownloadHandler() {
        return new DownloadHandler();
    }

    /* package */ class DownloadHandler {
        private boolean canceled = false;

        void cancel() {
            this.canceled = true;
        }

        ProcessError download(String fileUrl, String destinationPath)
                throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, IOException {
            EvernoteSession mEvernoteSession = epson.server.service.EvernoteClient.getEvernoteSession(mContext);
            // Fetches the resource by GUID with its binary data and attributes, leaving out
            // recognition data and alternate data.
            Resource resource = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient().getResource(fileUrl,
                    true, false, true, false);
            resource.getAttributes().getFileName();
            Data data = resource.getData();
            File file = new File(destinationPath);
            // Any existing file at the destination path is overwritten.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                byte[] body = data.getBody();
                outStream.write(body);
            } catch (IOException ioe) {
                // A write failure is passed on to the caller after the finally block closes the
                // stream.
                throw ioe;
            } finally {
                try {
                    outStream.close();
                } catch (IOException ignore) {}
            }

            // Cancellation is checked only after the file is written, so a canceled download still
            // leaves the file on disk.
            return canceled ? ProcessError.CANCELED : ProcessError.NONE;
        }
    }

    /**
     * Copies the file into memory in 10240-byte chunks until read returns -1, then builds a Data
     * with its length and MD5 digest. A missing file throws FileNotFoundException before anything
     * is read.
     */
    private static Data readFileAsData(String localPath) throws FileNotFoundException, NoSuchAlgorithmException {
        FileInputStream inStream = new FileInputStream(localPath);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte [] tmp = new byte[10240];

        try {
            for (;;) {
                int len = inStream.read(tmp);
                if (len < 0) {
                    break;
                }
                outStream.write(tmp, 0, len);
            }
        } catch (IOException e) {
            // A read error stops the copying; the bytes read so far are still hashed and returned.
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
            }
        }

        byte[] body = outStream.toByteArray();

        Data data = new Data();
        data.setSize(body.length);
        data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
        data.setBody(body);
        return data;
    }

    /**
     * Turns each byte into two lowercase hex digits. For example, byte -89 masks to 167, and
     * 167/16 = 10 gives 'a' while 167%16 = 7 gives '7', so the result is "a7". A 16-byte MD5
     * digest gives 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v / 16];
            hexChars[j * 2 + 1] = HEX_CHARS[v % 16];
        }
        return new String(hexChars);
    }
}
