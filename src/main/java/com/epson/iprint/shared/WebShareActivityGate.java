/*
 * Supplies the destination intent for the gate it extends, copying the incoming share's action,
 * MIME type and stream URI into an intent for WebShareActivity.
 */
package com.epson.iprint.shared;

import android.content.Intent;
import android.net.Uri;

import epson.print.WebShareActivity;

// 受け取った共有データを WebShareActivity へ渡す中継Activity
public class WebShareActivityGate extends ActivityPrintPreviewGate{

    @Override
    protected Intent getDestinationIntent(){

        Intent baseIntent = getIntent();

        Intent nextIntent = new Intent(this, WebShareActivity.class);
        nextIntent.setAction(baseIntent.getAction());
        nextIntent.setType(baseIntent.getType());
        nextIntent.putExtra(
                Intent.EXTRA_STREAM,
                (Uri) baseIntent.getParcelableExtra(Intent.EXTRA_STREAM));
        String shareString = baseIntent.getStringExtra(Intent.EXTRA_TEXT);
        // Shared text is copied only when present, so without it the destination sees no
        // EXTRA_TEXT key.
        if (shareString != null) {
            nextIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        }

        return nextIntent;

    }
}
