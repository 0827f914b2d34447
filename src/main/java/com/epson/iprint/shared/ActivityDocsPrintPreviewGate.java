/*
 * Builds the forwarding intent for document previews, which the base gate launches once sharing is
 * allowed, by copying the caller's action and type into an intent aimed at
 * ActivityDocsPrintPreview.
 */
package com.epson.iprint.shared;

import android.content.Intent;
import android.net.Uri;

import epson.print.ActivityDocsPrintPreview;

public class ActivityDocsPrintPreviewGate extends ActivityPrintPreviewGate {
    @Override
    protected Intent getDestinationIntent() {
        Intent intent = getIntent();
        Intent sendintent = new Intent(this, ActivityDocsPrintPreview.class);
        sendintent.setAction(intent.getAction());
        sendintent.setType(intent.getType());
        // The URI moves only for view and send actions; any other action forwards just action and
        // type.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            sendintent.setDataAndType(data, intent.getType());
        } else if(Intent.ACTION_SEND.equals(intent.getAction())) {
            sendintent.putExtra(Intent.EXTRA_STREAM, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        return sendintent;
    }
}
