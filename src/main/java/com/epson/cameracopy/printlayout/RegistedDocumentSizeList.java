/*
 * Keeps one shared, ordered list of document sizes and a selected entry, and stores both in a
 * private app file as JSON. getInstance builds the single instance and then restores it:
 * restoreData reads JSON first, then falls back to Java object serialization, and if both fail it
 * resets to seventeen built-in sizes taken from parallel arrays. add, update, both select methods
 * and reset write the file right away through saveData, but delete and deleteAll change only
 * memory until storeData is called. The selection is held as an object reference and saved as its
 * list position.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;

import epson.print.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistedDocumentSizeList{
    private static final String REGISTED_DOCUMENTSIZE_LIST_FILENAME = "registed_documentsize.bin";
    /**
     * List order is the display order; every position argument indexes into it, and restoreData
     * swaps in a new list object.
     */
    private LinkedList<DocumentSizeInfo> mDocumentSizeList = new LinkedList<>();
    Context mContext;
    /**
     * Points at an element of the list, or is null when nothing is selected.
     */
    DocumentSizeInfo mCurrentDocumentSize;
    private static final int CLASS_SAVE_VERSION = 1;
    /**
     * Matches the length of each parallel array below; reset reads index i from all six arrays, so
     * adding a default size means extending every array and this count together.
     */
    private static int DEFAULT_PAPER_SIZE_COUNT = 17;

    private static final int[] PAPER_SIZE_NAME = {
            R.string.papersize_auto,
            R.string.papersize_a3,
            R.string.papersize_a4,
            R.string.papersize_a5,
            R.string.papersize_a6,
            R.string.papersize_b4,
            R.string.papersize_b5,
            R.string.papersize_b6,
            R.string.papersize_letter,
            R.string.papersize_legal,
            R.string.papersize_postcard,
            R.string.papersize_10x15,
            R.string.papersize_l,
            R.string.papersize_2l,
            R.string.papersize_card,
            R.string.papersize_buzcard,
            R.string.papersize_passport};
    /**
     * Index i in each array describes the same size; for example, index 2 is A4 with scale 1,
     * width 210, height 297, paper id 0 and name id 3.
     */
    private static final int[] PAPER_SIZE_SCALE = { 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1};
    private static final double[] PAPER_SIZE_WIDTH  = { 210.0, 297.0, 210.0, 148.0, 105.0, 257.0, 182.0, 128.0, 8.5,  8.5, 100.0, 102.0,  89.0, 127.0, 54.0, 55.0, 128.0};
    private static final double[] PAPER_SIZE_HEIGHT = { 297.0, 420.0, 297.0, 210.0, 148.0, 364.0, 257.0, 182.0, 11.0, 14.0, 148.0, 152.0, 127.0, 178.0, 86.0, 91.0, 182.0};
    /**
     * Auto uses -1, and two entries share 46, so a paper id does not identify a single default
     * entry.
     */
    private static final int[] PAPER_SIZE_ID = {-1, 62, 0, 3, 4, 63, 5, 46, 1, 2, 16, 10, 15, 28, 35, 36, 46};
    private static final int[] DOCSIZE_NAME_ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    static RegistedDocumentSizeList sRegistedDocumentSizeList;
    /**
     * Only clears state and does not read the file; getInstance calls restoreData afterwards.
     */
    RegistedDocumentSizeList(Context context){
        if (context == null){
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        initData();
    }

    /**
     * Return the currently selected document size.
     * @param context Store context
     * @return Selected object, or null when nothing is selected
     */
    public static DocumentSizeInfo getCurrentDocumentSize(Context context){
        // Both branches end up calling the instance getter; with no instance yet, getInstance
        // creates it and restores it first.
        if(sRegistedDocumentSizeList!=null) return sRegistedDocumentSizeList.getCurrentDocumentSize();
        else return RegistedDocumentSizeList.getInstance(context).getCurrentDocumentSize();
    }


    /* Returns the shared instance, creating it and restoring its data on first use. */
    public static RegistedDocumentSizeList getInstance(Context context){
        if(context==null) throw new RuntimeException("context == null");

        if(sRegistedDocumentSizeList==null){
            sRegistedDocumentSizeList= new RegistedDocumentSizeList(context);
            // Must follow construction; when the file is missing or unreadable, restoreData falls
            // back to reset, which fills in the defaults and saves them.
            sRegistedDocumentSizeList.restoreData(context);
        }
        return sRegistedDocumentSizeList;
    }

    public Collection<DocumentSizeInfo> getRegistedList(){
        return mDocumentSizeList;
    }

    public DocumentSizeInfo getCurrentDocumentSize(){
        return mCurrentDocumentSize;
    }

    /**
     * New document size. After being added, it is selected.
     * @param info document size.
     */
    public void add(DocumentSizeInfo info){
        if(info!=null){
            // Appends at the end without checking for duplicates and rewrites the whole file, so
            // reset writes the file once for each default size.
            mDocumentSizeList.add(info);
            mCurrentDocumentSize = info;
            saveData(mContext);
        }
    }
    public void update(DocumentSizeInfo info,int position){
        // An out-of-range position throws IndexOutOfBoundsException; dest.update copies the new
        // values into the stored object, so other references to it see the change.
        DocumentSizeInfo dest = mDocumentSizeList.get(position);
        if(dest!=null){
            dest.update(info);
            mCurrentDocumentSize = mDocumentSizeList.get(position);
            saveData(mContext);
        }
    }

    public void delete(DocumentSizeInfo info, int position){
        // Removes the first element equal to info, whatever the position; position only decides
        // the new selection, and nothing is saved here.
        mDocumentSizeList.remove(info);

        if(mCurrentDocumentSize!=null
            && mCurrentDocumentSize.equals(info)){
            // For example, deleting the selected entry at position 3 selects the entry now at 2;
            // deleting it at position 0 selects the new first entry, or null when the list is
            // empty.
            if(position>0){
                mCurrentDocumentSize = mDocumentSizeList.get(position-1);
            } else {
                if(mDocumentSizeList.size()>0){
                    mCurrentDocumentSize = mDocumentSizeList.get(0);
                } else {
                    mCurrentDocumentSize = null;
                }
            }
        }
    }

    public void deleteAll(){
        // Removing the list from itself empties it; the file keeps the old contents until
        // storeData runs.
        mDocumentSizeList.removeAll(mDocumentSizeList);
        mCurrentDocumentSize = null;
    }

    public void reset(){
        // Clears first so the defaults are not appended after existing entries.
        initData();

        DocumentSizeInfo documentSizeInfo = null;

        for(int i=0; i<DEFAULT_PAPER_SIZE_COUNT; i++){
            documentSizeInfo = new DocumentSizeInfo();
            documentSizeInfo.setDocSizeName(mContext.getString(PAPER_SIZE_NAME[i]));
            documentSizeInfo.setScaleId(PAPER_SIZE_SCALE[i]);
            documentSizeInfo.setWidth(PAPER_SIZE_WIDTH[i]);
            documentSizeInfo.setHeight(PAPER_SIZE_HEIGHT[i]);
            documentSizeInfo.setPaperId(PAPER_SIZE_ID[i]);
            documentSizeInfo.setDocSizeNameId(DOCSIZE_NAME_ID[i]);
            add(documentSizeInfo);
        }
        // add left the last default selected, so this moves the selection to the first entry,
        // Auto, and saves again.
        select(0);
    }

    public int size(){
        return mDocumentSizeList.size();
    }
    public DocumentSizeInfo getItem(int position){
        return mDocumentSizeList.get(position);
    }

    /**
     * Search by document name
     * @param docSizeName document name
     * @return Returns the document size information(DocumentSizeInfo) found
     */
    public DocumentSizeInfo getItem(String docSizeName){
        for (DocumentSizeInfo item : mDocumentSizeList) {
            // Comparison is case-sensitive, and the first matching entry wins.
            if(item.getDocSizeName().equals(docSizeName)){
                return item;
            }
        }
        return  null;
    }

    /**
     * Check for duplicates of user paper size
     * @param docSizeName Paper size name
     * @param notIndex Position number excluded from the check
     * @return true when the size name is duplicated
     */
    public boolean isExistDocumentSizeName(String docSizeName, int notIndex){
        DocumentSizeInfo item = getItem(docSizeName);
        if( item!=null){
            // For example, a name found at index 4 while editing index 4 gives false, but the same
            // name checked for a new entry with notIndex -1 gives true.
            final int itemPositon = mDocumentSizeList.indexOf(item);

            // If the position is different (including when a new one is added), it is treated as a duplicate.
            return (itemPositon!=notIndex);
        }
        return false;
    }

    public void storeData(){
        saveData(mContext);
    }
    public boolean isSelected(DocumentSizeInfo info){
        // Uses equals, while getCurrentDocumentSizePosition uses identity.
        if(mCurrentDocumentSize==null) return false;
        return mCurrentDocumentSize.equals(info);
    }

    public void select(int position){
        // A negative position clears the selection without saving; an in-range position selects
        // and saves; anything else throws.
        if(position<0){
            mCurrentDocumentSize = null;
        }else {
            if(position<mDocumentSizeList.size()) {
                mCurrentDocumentSize = mDocumentSizeList.get(position);
                saveData(mContext);
            }
            else{
                throw new IndexOutOfBoundsException(String.format(Locale.US,"position <%d> learger than list size <%s>",position,mDocumentSizeList.size()));
            }
        }
    }
    public void select(DocumentSizeInfo info){
        if(info==null) throw new IllegalArgumentException("DocumentSizeInfo is null");
        // When an equal entry exists, the stored entry becomes selected rather than info itself;
        // otherwise info is appended and selected, and both cases save.
        int position = mDocumentSizeList.indexOf(info);
        if(position>=0){
            mCurrentDocumentSize = mDocumentSizeList.get(position);
        }else{
            mDocumentSizeList.add(info);
            mCurrentDocumentSize = info;
        }
        saveData(mContext);
    }

    /**
     *  Return the location to be selected. Returns -1 (invalid) without selection.
     * @return Location number to select
     */
    public int getCurrentDocumentSizePosition(){
        int i=0;
        for (DocumentSizeInfo item : mDocumentSizeList) {
            // Identity comparison; the result is -1 when nothing is selected or the selected
            // object is not in the list, and saveData stores that value as the position.
            if(item==mCurrentDocumentSize){
                return i;
            }
            i++;
        }
        return -1;
    }
    public Iterator<DocumentSizeInfo> getIterator(){
        return mDocumentSizeList.iterator();
    }
    public int indexOf(DocumentSizeInfo item) {
        if(mDocumentSizeList==null) return -1;
        return mDocumentSizeList.indexOf(item);
    }

    private void initData(){
        mDocumentSizeList.clear();
        mCurrentDocumentSize = null;
    }

    /**
     *  The paper size list is saved to a file as JSON.
     * @param context Store context
     */
    private void saveData(Context context) {

        FileOutputStream out = null;

        try {
            // MODE_PRIVATE replaces any earlier file contents, so each save rewrites the full
            // state.
            out = context.openFileOutput(REGISTED_DOCUMENTSIZE_LIST_FILENAME, Context.MODE_PRIVATE);
            JSONObject param = new JSONObject();
            param.put("version", CLASS_SAVE_VERSION);
            param.put("DocumentSizeInfoList", DocumentSizeInfo.makeDocumentSizeInfoList(mDocumentSizeList));
            param.put("currentDocumentSize", getCurrentDocumentSizePosition()); //int
            // Encoded with the platform default charset, which restoreData also uses when it
            // builds the String.
            out.write(param.toString().getBytes());
        } catch (IOException e) {
            // ignore
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     *  Recover the paper size list from a file.
     *  Falls back to the old serialized format when the file is not JSON,
     *  and to the default sizes when it is missing or unreadable.
     * @param context Store context
     */
    private void restoreData(Context context){
        FileInputStream in = null;
        ObjectInputStream ois = null;
        JSONObject jsonObject = null;

        int version;
        Integer  currentListPos;
        try {
            in = context.openFileInput(REGISTED_DOCUMENTSIZE_LIST_FILENAME);
            start_read_json:
            {
                try {
                    // Reads the whole file in a single read, sizing the buffer from available().
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    jsonObject = new JSONObject(new String(buffer));
                    Integer vs = jsonObject.getInt("version");
                    // A version mismatch throws IOException, which skips the serialized fallback
                    // and leads straight to reset.
                    if ( vs != CLASS_SAVE_VERSION ) {
                        throw new IOException();
                    }
                    mDocumentSizeList = DocumentSizeInfo.getDocumentSizeInfoList(jsonObject);
                    // optInt gives 0 when the key is absent, so the first entry is then selected.
                    currentListPos = jsonObject.optInt("currentDocumentSize");
                } catch (JSONException e) {
                    // Text that is not valid JSON lands here; clearing jsonObject makes the
                    // serialized-format block run next.
                    e.printStackTrace();
                    currentListPos = null;
                    jsonObject = null;
                }
            }

            start_read_bson:
            {
                if ( jsonObject == null) {
                    // The JSON attempt already consumed the stream, so the file is reopened from
                    // the start.
                    in.close();
                    in = context.openFileInput(REGISTED_DOCUMENTSIZE_LIST_FILENAME);
                    ois = new ObjectInputStream(in);
                    // The old format holds three objects in order: an Integer version, the
                    // LinkedList of sizes and an Integer position.
                    version = (Integer) ois.readObject();
                    if ( version != CLASS_SAVE_VERSION ) {
                        //Version does not match
                        throw new IOException();
                    }

                    mDocumentSizeList = (LinkedList) ois.readObject();
                    currentListPos = (Integer) ois.readObject();
                }
            }

            start_validate_currentpos:
            {
                // For example, with 17 entries, position 17 or -1 clears the selection, while 5
                // selects the sixth entry.
                if ( currentListPos != null
                        && currentListPos < mDocumentSizeList.size() ) {
                    if ( currentListPos < 0 ) {
                        mCurrentDocumentSize = null;
                    }else{
                        mCurrentDocumentSize = mDocumentSizeList.get(currentListPos);
                    }
                }else{
                    mCurrentDocumentSize = null;
                }
            }

        } catch (ClassNotFoundException e) {
            //There is no data or the file is corrupt
            reset();

        } catch (IOException e) {
            //There is no data or the file is corrupt
            reset();
        } finally {
            // Closes both streams whichever path was taken; close errors are ignored because the
            // data is already read.
            if ( ois != null ) {
                try {
                    ois.close();
                } catch ( IOException e ) {
                    // ignore
                }
            }
            if ( in != null ) {
                try {
                    in.close();
                } catch ( IOException e ) {
                    // ignore
                }
            }
        }
    }
}
