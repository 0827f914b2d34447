/*
 * Declares what the licence screens read from an app (its name, its documents, the agreement
 * state) and what they write back (the latest document versions, the user's agreement). The
 * interface is Serializable, so an implementation can be put into an Intent or a Bundle.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

/**
 * What the licence screens ask of the app: its name, its documents (1 EULA, 2 privacy statement,
 * 3 open source licences; a URL or the text itself) and the state of the user's agreement.
 */
public interface LicenseInfo extends Serializable {

    String getApplicationName(Context context);

    String getDocumentString(Context context, int documentType);

    /**
     * @return -1 never agreed, 0 both documents newer than the agreement, 1 the EULA newer, 2 the
     * privacy statement newer, 3 agreed to the current versions
     */
    int getLicenseAgreement(Context context);

    /**
     * The parameter order is privacy version first and EULA version second, the reverse of the
     * LicensesVersion constructor.
     */
    void setLatestLicencesVersion(Context context, int privacyVersion, int eulaVersion);

    void setLicenceAgreement(Context context);

    /** The latest versions of the two documents. */
    class LicensesVersion {
        public final int eulaVersion;
        public final int privacyVersion;

        public LicensesVersion(int eulaVersion, int privacyVersion) {
            this.eulaVersion = eulaVersion;
            this.privacyVersion = privacyVersion;
        }
    }
}
