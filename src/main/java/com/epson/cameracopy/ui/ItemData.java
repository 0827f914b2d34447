/*
 * Describes one row of a folder list. A non-null name is shown with a folder icon; a null name
 * stands for the parent-folder entry, shown with its own icon.
 */
package com.epson.cameracopy.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.R;

class ItemData {

    String mFileName = null;

    ItemData(String fileName) {
        if (fileName != null) {
            // Stays null when given null, which is what selects the parent-folder look in
            // DrawItem.
            mFileName = new String(fileName);
        }
    }

    public void DrawItem(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.file_item_image);
        TextView textView = (TextView) convertView.findViewById(R.id.file_item_text);
        if (mFileName != null) {
            imageView.setImageResource(R.drawable.folder);
            textView.setText(mFileName);
        }
        else {
            imageView.setImageResource(R.drawable.parent_folder);
            // Clears the label so a recycled row does not keep the name it showed before.
            textView.setText("");
        }
    }
}
