/*
 * Declares what a survey screen needs from the app: which invitation the user has answered, a way
 * to record the answer, and optional custom texts. The interface is Serializable, so it can be
 * placed in an Intent.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

/**
 * The usage-data survey an app invites its user to join.
 */
public interface UserSurveyInfo extends Serializable {

    /** @return 0 not answered, 1 an earlier invitation answered, 2 the current one answered */
    int getResponseStatus(Context context);

    void setUserSurveyAgreement(Context context, boolean agreed);

    /** @return the invitation text, or null for the default text */
    String getUserSurveyInvitationText(Context context);

    /** @return the text of the agree (1) or disagree (0) button, or null for the default text */
    String getButtonString(Context context, int buttonType);
}
