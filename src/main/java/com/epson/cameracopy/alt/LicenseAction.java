/*
 * Two no-argument callbacks, one for agreement and one for disagreement.
 */
package com.epson.cameracopy.alt;

public interface LicenseAction {
    public void agreeAction();
    public void disagreeAction();
}
