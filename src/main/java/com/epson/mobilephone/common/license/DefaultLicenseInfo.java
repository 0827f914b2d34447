/*
 * Supplies a getDocumentString that returns null for every document type, so subclasses only
 * implement the remaining LicenseInfo members.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * Base of an app's LicenseInfo; a document type the app does not know has no document.
 */
public abstract class DefaultLicenseInfo implements LicenseInfo {

    @Override
    public String getDocumentString(Context context, int documentType) {
        return null;
    }
}
