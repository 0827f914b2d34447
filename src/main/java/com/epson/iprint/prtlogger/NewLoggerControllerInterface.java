/*
 * Two-method contract; ManualInjector.getNewLoggerController() returns a fresh implementation per
 * call.
 */
package com.epson.iprint.prtlogger;

public interface NewLoggerControllerInterface {
    void setAnswer(boolean isAgree);

    void stopLoggerIfNotAgreed();
}
