/*
 * Builds the forwarding intent for image selection, which the base gate launches once sharing is
 * allowed. The caller's action and type are copied into an intent aimed at
 * ActivityViewImageSelect, and each URI is carried in the slot its action uses.
 */
package com.epson.iprint.shared;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import epson.print.ActivityViewImageSelect;

public class ActivityViewImageSelectGate extends ActivityPrintPreviewGate{

    @Override
    protected Intent getDestinationIntent() {
        Intent intent = getIntent();
        Intent sendintent = new Intent(this, ActivityViewImageSelect.class);
        sendintent.setAction(intent.getAction());
        sendintent.setType(intent.getType());
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            sendintent.putExtra(Intent.EXTRA_STREAM, uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // A multiple send carries a list of stream URIs, so it is copied as a list rather than
            // as a single Uri.
            ArrayList<Uri> uri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            sendintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            sendintent.setDataAndType(data, intent.getType());
        }
        return sendintent;
    }
}
