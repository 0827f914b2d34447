/*
 * Returns null for the invitation text and for both button texts, which UserSurveyInfo reads as
 * "use the default"; subclasses supply the survey status and the agreement handling.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * Base of an app's UserSurveyInfo, with the default invitation and button texts.
 */
public abstract class DefaultUserSurveyInfo implements UserSurveyInfo {

    @Override
    public String getUserSurveyInvitationText(Context context) {
        return null;
    }

    @Override
    public String getButtonString(Context context, int buttonType) {
        return null;
    }
}
