/*
 * Reports to the license library whether the user has answered the usage-log invitation and
 * records the user's answer, delegating both to the logger controller.
 */
package epson.common;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.impl.NewLoggerController;
import com.epson.mobilephone.common.license.DefaultUserSurveyInfo;

public class IprintUserSurveyInfo extends DefaultUserSurveyInfo {
    @Override
    public int getResponseStatus(Context context) {
        // The current-invitation check comes first, so answering the current invitation gives 2
        // even when an earlier one was also answered.
        if(NewLoggerController.isCurrentInvitationAnswered()) {
            return 2; // current invitation answered
        } else if (NewLoggerController.isInvitationAnswered()) {
            return 1; // an earlier invitation answered
        } else {
            return 0; // not answered
        }
    }

    @Override
    public void setUserSurveyAgreement(Context context, boolean agreed) {
        // The answer is saved through the injected controller instance, while the status checks
        // above use static methods.
        ManualInjector.getNewLoggerController().setAnswer(agreed);
    }

    public boolean isUserSurveyEnabled() {
        return NewLoggerController.isLoggerEnabled();
    }
}
