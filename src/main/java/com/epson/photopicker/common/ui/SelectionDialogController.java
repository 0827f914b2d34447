/*
 * Shows the picker's information dialogs by tag and turns their button clicks into callbacks. Each
 * show method stores its arguments in fields, then asks the CustomDialogManager to show a tag.
 * When onCreateDialog is called for that tag, it picks a private builder, which reads the stored
 * fields to compose the message. The controller registers itself as the positive-button listener,
 * so onClickDialog receives the tag back and routes it to the SAF callback or the shared
 * SelectionDialogCallback. All dialogs share one set of fields, so a later show call replaces the
 * result, list and callback used by any dialog built after it.
 */
package com.epson.photopicker.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.epson.photopicker.R;
import com.epson.photopicker.data.helper.PhotoSelectionResult;

/**
 * Display logic Controller
 */
public class SelectionDialogController implements CustomDialog.ClickListener {
  /**
   * Tags name each dialog to the manager and are matched with equals in onCreateDialog and
   * onClickDialog, so each value must stay distinct.
   */
  public static final String
          DIALOG_TAG_SAF_PRE_SELECTION = "dialog_tag_saf_pre_selection",
          DIALOG_TAG_UNSUPPORTED = "dialog_tag_unsupported_photos",
          DIALOG_TAG_PARTIAL = "dialog_tag_partial_photos",
          DIALOG_TAG_LIMIT = "dialog_tag_selection_limit",
          DIALOG_TAG_PARTIAL_AND_LIMIT = "dialog_tag_partial_photos_and_selection_limit",
          DIALOG_TAG_CANNOT_ADD_MORE_PHOTOS = "dialog_tag_cannot_add_more_photos",
          DIALOG_TAG_LOADING = "dialog_tag_loading";


  /**
   * List of supported formatted Strings
   */
  private String supportedList;
  /**
   * Callback
   */
  private SelectionDialogCallback callback;
  /**
   * Used only by the SAF pre-selection dialog; its onOk receives the checkbox state when OK is
   * clicked.
   */
  private SafPreSelectionDialogCallback safCallback;
  /**
   * Store Data
   */
  private PhotoSelectionResult result;
  /**
   * Counts formatted into the SAF pre-selection message; only showSAFPreSelectionDialog sets them.
   */
  private int maxSelectablePhotos;
  private int selectablePhotos;
  /**
   * Receives each change of the checkbox as it happens, before the OK click.
   */
  private SafCheckedChangeListener safCheckedChangeListener;
  /**
   * Checkbox of the most recently built SAF dialog; onClickDialog reads its state and then clears
   * it, so a click with no built box reports false.
   */
  private CheckBox safPreSelectionCheckBox;
  private final Context context;


  public SelectionDialogController(Context context) {
    this.context = context;
  }

  /**
   * External method using manager
   */
  public void showSAFPreSelectionDialog(CustomDialogManager manager,
                                        int maxSelectablePhotos,
                                        int selectablePhotos,
                                        SafCheckedChangeListener safCheckedChangeListener,
                                        SafPreSelectionDialogCallback safCallback
  ) {
    // Values are stored rather than passed because the builder runs later, when onCreateDialog is
    // called for this tag.
    this.maxSelectablePhotos = maxSelectablePhotos;
    this.selectablePhotos = selectablePhotos;
    this.safCheckedChangeListener = safCheckedChangeListener;
    this.safCallback = safCallback;

    manager.showDialog(DIALOG_TAG_SAF_PRE_SELECTION);
  }

  /**
   * Its single button is routed to callback.onRetry in onClickDialog, while every other tag with a
   * button leads to onOk.
   */
  public void showUnsupportedDialog(CustomDialogManager manager,
                                    String supportedList,
                                    SelectionDialogCallback callback) {
    this.supportedList = supportedList;
    this.callback = callback;
    manager.showDialog(DIALOG_TAG_UNSUPPORTED);
  }

  /**
   * The result must be non-null before the dialog is built, since buildPartialDialog reads its
   * counts directly.
   */
  public void showPartialDialog(CustomDialogManager manager,
                                PhotoSelectionResult result,
                                String supportedList,
                                SelectionDialogCallback callback) {
    this.result = result;
    this.supportedList = supportedList;
    this.callback = callback;
    manager.showDialog(DIALOG_TAG_PARTIAL);
  }

  /**
   * Only addedCount and rejectedByLimitCount from the result appear in this dialog's message.
   */
  public void showLimitDialog(CustomDialogManager manager,
                              PhotoSelectionResult result,
                              SelectionDialogCallback callback) {
    this.result = result;
    this.callback = callback;
    manager.showDialog(DIALOG_TAG_LIMIT);
  }

  /**
   * Used when both format rejection and limit truncation happened; the message joins all four
   * parts.
   */
  public void showPartialAndLimitDialog(CustomDialogManager manager,
                                        PhotoSelectionResult result,
                                        String supportedList,
                                        SelectionDialogCallback callback) {
    this.result = result;
    this.supportedList = supportedList;
    this.callback = callback;
    manager.showDialog(DIALOG_TAG_PARTIAL_AND_LIMIT);
  }

  /**
   * Needs no result; the message is a fixed string and the button leads to callback.onOk.
   */
  public void showCannotAddMorePhotosDialog(CustomDialogManager manager,
                                            SelectionDialogCallback callback) {
    this.callback = callback;
    manager.showDialog(DIALOG_TAG_CANNOT_ADD_MORE_PHOTOS);
  }

  /**
   * Stores nothing, so showing the loading dialog leaves the callback and result of other dialogs
   * unchanged.
   */
  public void showLoadingDialog(CustomDialogManager manager) {
    manager.showDialog(DIALOG_TAG_LOADING);
  }

  /**
   * Dismisses by the same tag, so only the loading dialog is affected.
   */
  public void dismissLoadingDialog(CustomDialogManager manager) {
    manager.dismissDialog(DIALOG_TAG_LOADING);
  }


  /**
   * Dialog lifecycle logic branching
   */
  public CustomDialog.Builder onCreateDialog(String tag) {
    // Tags are compared in order; any tag not listed here, including null, falls through to return
    // null.
    if (DIALOG_TAG_SAF_PRE_SELECTION.equals(tag)) {
      return buildSAFPreSelectionDialog();
    }
    if (DIALOG_TAG_UNSUPPORTED.equals(tag)) {
      return buildUnsupportedDialog();
    }
    // Partial
    if (DIALOG_TAG_PARTIAL.equals(tag)) {
      return buildPartialDialog();
    }

    // Over
    if (DIALOG_TAG_LIMIT.equals(tag)) {
      return buildLimitDialog();
    }

    // Combined Dialog
    if (DIALOG_TAG_PARTIAL_AND_LIMIT.equals(tag)) {
      return buildPartialAndLimitDialog();
    }

    // Cannot Add More Photos Dialog
    if (DIALOG_TAG_CANNOT_ADD_MORE_PHOTOS.equals(tag)) {
      return buildCannotAddMorePhotosDialog();
    }

    // Loading
    if (DIALOG_TAG_LOADING.equals(tag)) {
      return buildLoadingDialog();
    }
    return null;
  }

  @Override
  public void onClickDialog(String tag, int which) {
    // The SAF dialog is handled first because it reports through safCallback and must not fall
    // through to callback.
    if (DIALOG_TAG_SAF_PRE_SELECTION.equals(tag)) {
      // If the dialog view was never built, the box counts as unchecked.
      boolean isChecked = safPreSelectionCheckBox != null && safPreSelectionCheckBox.isChecked();
      safPreSelectionCheckBox = null; // Release the view reference
      if (safCallback != null) safCallback.onOk(isChecked);
      return;
    }

    // Without a stored callback, clicks on every other tag are ignored.
    if (callback == null) return;
    if (DIALOG_TAG_UNSUPPORTED.equals(tag)) {
      callback.onRetry();
      return;
    }
    // Every remaining tag, such as partial, limit, combined and cannot-add, confirms with onOk.
    callback.onOk();
  }

  /**
   * Build & Design Each Dialog
   */
  private CustomDialog.Builder buildSAFPreSelectionDialog() {
    // maxSelectablePhotos is passed before selectablePhotos, so their order must match the
    // placeholders in the string resource.
    String msg = context.getString(
            R.string.str_pre_info_add_more_photos,
            maxSelectablePhotos,
            selectablePhotos
    );

    // Inflated without a parent; the dialog attaches the view through setView.
    View customView = LayoutInflater.from(context)
            .inflate(R.layout.dlg_mes_checkbox, null);
    // Kept in a field so onClickDialog can read the box after the user presses OK.
    safPreSelectionCheckBox = customView.findViewById(R.id.checkBox1);
    safPreSelectionCheckBox.setText(context.getString(R.string.not_display_next_time));
    safPreSelectionCheckBox.setChecked(false); // default unchecked

    // Forwards each toggle immediately; the final state is passed again through safCallback on OK.
    safPreSelectionCheckBox.setOnCheckedChangeListener((btn, isChecked) -> {
      if (safCheckedChangeListener != null) {
        safCheckedChangeListener.onCheckedChanged(isChecked);
      }
    });

    // Not cancelable and with OK as its one button; the controller itself is the click listener.
    return new CustomDialog.Builder()
            .setView(customView)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_ok), this);
  }

  private CustomDialog.Builder buildUnsupportedDialog() {
    // The message is the unsupported text, a blank line, then the supported type list formatted
    // from supportedList.
    String msg = context.getString(R.string.str_unsupported_photos_message) +
            "\n\n" + context.getString(R.string.str_supported_file_type, supportedList);

    return new CustomDialog.Builder()
            .setTitle(context.getString(R.string.str_unsupported_photos_title))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_select_again), this);
  }

  /**
   * For example, with 3 added and 2 rejected by format, the message shows the added line with 3,
   * the partial line with 2, then the supported types, separated by blank lines.
   */
  private CustomDialog.Builder buildPartialDialog() {
    // Case where some selected photos have unsupported formats
    String msg = context.getString(R.string.str_photos_added, result.addedCount) +
            "\n\n" + context.getString(R.string.str_partial_photos_message, result.rejectedByFormatCount) +
            "\n\n" + context.getString(R.string.str_supported_file_type, supportedList);
    return new CustomDialog.Builder()
            .setTitle(context.getString(R.string.str_partial_photos_title))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_ok), this);
  }

  /**
   * With 5 added and 2 over the limit, the added line shows 5 and the limit line shows 2.
   */
  private CustomDialog.Builder buildLimitDialog() {
    // Case of exceeding the maximum selectable quantity limit
    String msg = context.getString(R.string.str_photos_added, result.addedCount) +
            "\n\n" + context.getString(R.string.str_selection_limit_exceeded_message, result.rejectedByLimitCount);
    return new CustomDialog.Builder()
            .setTitle(context.getString(R.string.str_selection_limit_exceeded_title))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_ok), this);
  }

  /**
   * Reuses the partial title; the message carries the added, format-rejected and limit-rejected
   * counts plus the supported list.
   */
  private CustomDialog.Builder buildPartialAndLimitDialog() {
    // Case of unsupported formats and exceeding the maximum selectable quantity limit
    String msg = context.getString(R.string.str_photos_added, result.addedCount) +
            "\n\n" + context.getString(R.string.str_partial_photos_message, result.rejectedByFormatCount) +
            "\n\n" + context.getString(R.string.str_selection_limit_exceeded_message, result.rejectedByLimitCount) +
            "\n\n" + context.getString(R.string.str_supported_file_type, supportedList);
    return new CustomDialog.Builder()
            .setTitle(context.getString(R.string.str_partial_photos_title))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_ok), this);
  }

  /**
   * Fixed message with no numbers, so no stored field is read.
   */
  private CustomDialog.Builder buildCannotAddMorePhotosDialog() {
    // Case where the maximum number of selections is reached
    String msg = context.getString(R.string.max_image);
    return new CustomDialog.Builder()
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.str_ok), this);
  }

  // Loading dialog
  private CustomDialog.Builder buildLoadingDialog() {
    // Indeterminate because no progress amount is known; built without buttons and with
    // setCancelable(false), it closes through dismissLoadingDialog.
    ProgressBar pb = new ProgressBar(context);
    pb.setIndeterminate(true);
    return new CustomDialog.Builder()
            .setView(pb)
            .setCancelable(false);
  }

  /**
   * Implemented by the caller to react to each checkbox toggle in the SAF pre-selection dialog.
   */
  public interface SafCheckedChangeListener {
    void onCheckedChanged(boolean isChecked);
  }
}
