/*
 * Lists the registered document sizes from RegistedDocumentSizeList and lets the user pick, edit,
 * delete, add or reset them. Tapping a row stores its position in mSelectPos and toggles a
 * floating menu whose buttons act on that position. Every button press hides the menu again. Add
 * and edit hand a DocumentSizeInfo to DocumentSizeEditActivity, and onStart reloads the adapter so
 * the list shows changes made there. Delete and reset first show NotifyDialogFragment, which calls
 * back into doPositiveClick with the dialog id.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.util.Locale;

public class DocumentSizeSettingActivity extends ActivityIACommon implements View.OnClickListener {
    /**
     * Dialog ids go into the fragment arguments and come back through doPositiveClick, which uses
     * them to tell the delete confirmation from the reset one.
     */
    private int ID_DIALOG_DELETE = 1;
    private int ID_DIALOG_RESET = 2;
    private ListView mListView;
    SelectListAdapter mSelectListAdapter;
    private Button mSelect;
    private Button mEdit;
    private Button mDelete;
    private Button mAdd;
    private Button mClear;
    /**
     * Row last tapped, which the menu buttons act on. It is saved under "selectPos" so it survives
     * recreation, and defaults to 0 when no state was saved.
     */
    private int mSelectPos;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectPos = savedInstanceState.getInt("selectPos", 0);
        }

        setContentView(R.layout.activity_document_size_setting);
        setActionBar(R.string.document_size_title, true);
        ViewUtils.setWindowInsets(this);
        mListView = (ListView) findViewById(R.id.docsize_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is passed along with the row view and position, and the handler
                // casts it to DocumentSizeInfo.
                onSelectDocsizeList(mSelectListAdapter.getItem(position), view, position);
            }
        });

        mSelectListAdapter = new SelectListAdapter();
        mListView.setAdapter(mSelectListAdapter);


        mSelect = (Button) findViewById(R.id.select_button);
        mSelect.setOnClickListener(this);

        mEdit = (Button) findViewById(R.id.edit_button);
        mEdit.setOnClickListener(this);

        mDelete = (Button) findViewById(R.id.delete_button);
        mDelete.setOnClickListener(this);

        mAdd = (Button) findViewById(R.id.add_button);
        mAdd.setOnClickListener(this);

        mClear = (Button) findViewById(R.id.clear_button);
        mClear.setOnClickListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectPos", mSelectPos);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading on every start picks up entries added or edited in DocumentSizeEditActivity
        // once the user returns to this screen.
        mSelectListAdapter.reload();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_button:
                selectDocumentSize(mSelectPos);
                break;
            case R.id.edit_button:
                editDocumentSize(mSelectPos);
                break;
            case R.id.delete_button:
                deleteDocumentSize();
                break;
            case R.id.add_button:
                addNewDocumentSize();
                break;
            case R.id.clear_button:
                resetDocumentSizeList();
                break;
            default:
                break;
        }
        // Runs after whichever button was pressed, so the menu closes in every case, including
        // when a dialog is about to appear.
        findViewById(R.id.document_size_menu).setVisibility(View.INVISIBLE);
    }

    /**
     * Works as a menu toggle. If the menu is hidden, it is filled from the tapped entry and shown;
     * if it is already shown, the tap only hides it. In both cases mSelectPos becomes the tapped
     * position, so a tap that closes the menu still changes which row the buttons act on.
     */
    public void onSelectDocsizeList(Object object, View view, int pos) {
        mSelectPos = pos;
        if(findViewById(R.id.document_size_menu).getVisibility() != View.VISIBLE) {
            DocumentSizeInfo docsInfo = (DocumentSizeInfo)object;
            ((TextView) findViewById(R.id.menu_text)).setText(docsInfo.getDocSizeName(this));

            // Edit is enabled only for entries whose paper id is -2, the id addNewDocumentSize
            // gives to new sizes. Delete is disabled only for paper id -1.
            boolean enableEdit = (docsInfo.getPaperId() == -2);
            mEdit.setEnabled(enableEdit);
            boolean enableDelete = (docsInfo.getPaperId() != -1);
            mDelete.setEnabled(enableDelete);
            findViewById(R.id.document_size_menu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.document_size_menu).setVisibility(View.INVISIBLE);
        }
    }

    private void addNewDocumentSize() {
        DocumentSizeInfo documentSizeInfo = new DocumentSizeInfo();
        Locale locale = Locale.getDefault();
        String localCountry = locale.getCountry();
        // US and Canada country codes get 8.5 by 11 with scale id 2; any other country gets 210 by
        // 297 with scale id 1. Both branches set the same name, paper id -2 and name id 0.
        if(localCountry.equals(Locale.US.getCountry()) || localCountry.equals(Locale.CANADA.getCountry())) {
            documentSizeInfo.setDocSizeName(this.getString(R.string.new_document_size));
            documentSizeInfo.setScaleId(2);
            double width = 8.5d;
            documentSizeInfo.setWidth(width);
            double height = 11.0d;
            documentSizeInfo.setHeight(height);
            documentSizeInfo.setPaperId(-2);
            documentSizeInfo.setDocSizeNameId(0);
        } else {
            documentSizeInfo.setDocSizeName(this.getString(R.string.new_document_size));
            documentSizeInfo.setScaleId(1);
            double width = 210.0d;
            documentSizeInfo.setWidth(width);
            double height = 297.0d;
            documentSizeInfo.setHeight(height);
            documentSizeInfo.setPaperId(-2);
            documentSizeInfo.setDocSizeNameId(0);
        }
        Intent intent = new Intent(this, DocumentSizeEditActivity.class);
        intent.putExtra("DocumentSize", (Parcelable) documentSizeInfo);
        // -1 is sent in place of a list position, marking this as a new entry rather than an
        // existing row.
        intent.putExtra("DocumentSizePos", -1);
        startActivity(intent);
    }

    private void selectDocumentSize(int mSelectPos) {
        // The choice is written to the registered list, and then the screen closes without setting
        // a result.
        mSelectListAdapter.select(mSelectPos);
        finish();
    }

    private void editDocumentSize(int mSelectPos) {
        DocumentSizeInfo documentSizeInfo = (DocumentSizeInfo) mSelectListAdapter.getItem(mSelectPos);
        Intent intent = new Intent(this, DocumentSizeEditActivity.class);
        intent.putExtra("DocumentSize", (Parcelable) documentSizeInfo);
        intent.putExtra("DocumentSizePos", mSelectPos);
        startActivity(intent);
    }

    /**
     * Deletion waits for confirmation. The dialog carries ID_DIALOG_DELETE so doPositiveClick
     * knows to remove the row in mSelectPos.
     */
    private void deleteDocumentSize() {
        Bundle args = new Bundle();
        String message = this.getString(R.string.delete_documentsize_message);
        args.putString("message", message);
        args.putInt("id", ID_DIALOG_DELETE);

        DialogFragment notify_fragment = new NotifyDialogFragment();
        notify_fragment.setArguments(args);
        notify_fragment.show(this.getSupportFragmentManager(), "notify-dialog");
    }

    private void resetDocumentSizeList() {
        Bundle args = new Bundle();
        String message = this.getString(R.string.reset_documentsize_message);
        args.putString("message", message);
        args.putInt("id", ID_DIALOG_RESET);

        DialogFragment notify_fragment = new NotifyDialogFragment();
        notify_fragment.setArguments(args);
        notify_fragment.show(this.getSupportFragmentManager(), "notify-dialog");
    }

    /**
     * Called by NotifyDialogFragment's yes button. Reset restores the list through the adapter.
     * Delete removes the entry at mSelectPos and then moves mSelectPos back by one; for example,
     * deleting row 3 leaves it at 2.
     */
    public void doPositiveClick(int id) {
        if(id == ID_DIALOG_RESET) {
            mSelectListAdapter.reset();
        } else if(id == ID_DIALOG_DELETE) {
            DocumentSizeInfo documentSizeInfo = (DocumentSizeInfo)mSelectListAdapter.getItem(mSelectPos);
            mSelectListAdapter.delete(documentSizeInfo, mSelectPos);
            mSelectPos--;
        }
    }

    /**
     * Nothing was changed before the dialog appeared, so the no button needs no action.
     */
    public void doNegativeClick(int id) {

    }

    /**
     * Confirmation dialog built from two arguments, "message" and "id". Both buttons cast the host
     * activity to DocumentSizeSettingActivity, so this dialog works only when shown from that
     * activity.
     */
    public static class NotifyDialogFragment extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            String message = getArguments().getString("message");
            // Declared final so the button listeners can pass the dialog id back. The listeners'
            // own id2 argument is the button id and is ignored.
            final int id = getArguments().getInt("id");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id2) {
                    ((DocumentSizeSettingActivity)getActivity()).doPositiveClick(id);
                }
            });
            builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id2) {
                    ((DocumentSizeSettingActivity)getActivity()).doNegativeClick(id);
                }
            });
            AlertDialog alert = builder.create();
            // A touch outside the dialog does not dismiss it, so the user cannot skip the yes or
            // no choice that way.
            alert.setCanceledOnTouchOutside(false);
            return alert;
        }
    }

    /**
     * Adapter over the shared RegistedDocumentSizeList. Each change goes to the list first, and
     * notifyDataSetChanged then redraws the rows.
     */
    class SelectListAdapter extends BaseAdapter {
        RegistedDocumentSizeList mRegistedDocumentSizeList;

        public SelectListAdapter() {
            reload();
        }

        public void reload() {
            // Fetches the list again on each reload, so the rows show what the list holds at this
            // moment.
            mRegistedDocumentSizeList = RegistedDocumentSizeList.getInstance(DocumentSizeSettingActivity.this);
            notifyDataSetChanged();
        }

        public void select(int pos) {
            mRegistedDocumentSizeList.select(pos);
            notifyDataSetChanged();
        }

        public void delete(DocumentSizeInfo documentSizeInfo, int pos) {
            mRegistedDocumentSizeList.delete(documentSizeInfo, pos);
            notifyDataSetChanged();
        }

        public void reset() {
            mRegistedDocumentSizeList.reset();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Until a list is loaded, the adapter reports no rows and getItem returns null.
            return (mRegistedDocumentSizeList == null) ? 0 : mRegistedDocumentSizeList.size();
        }

        @Override
        public Object getItem(int position) {
            return (mRegistedDocumentSizeList == null) ? null : mRegistedDocumentSizeList.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so positions rather than ids identify entries on this
            // screen.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one, and inflates select_list_row
            // only otherwise.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.select_list_row, parent, false);
            if(mRegistedDocumentSizeList == null) {
                return view;
            }

            DocumentSizeInfo documentSizeInfo = mRegistedDocumentSizeList.getItem(position);
            TextView textName = (TextView)view.findViewById(R.id.docsize_name);
            textName.setText(documentSizeInfo.getDocSizeName(DocumentSizeSettingActivity.this));

            ImageView selectImage = (ImageView)view.findViewById(R.id.current_docsize_image);
            // The marker is hidden with INVISIBLE rather than GONE, so the row layout stays the
            // same whether or not the entry is the selected one.
            if(mRegistedDocumentSizeList.isSelected(documentSizeInfo)) {
                selectImage.setVisibility(View.VISIBLE);
            } else {
                selectImage.setVisibility(View.INVISIBLE);
            }
            return view;
        }

    }
}
