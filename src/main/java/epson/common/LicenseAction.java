/*
 * Two callbacks, one for the agree outcome and one for the disagree outcome.
 */
package epson.common;

public interface LicenseAction {
	public void agreeAction();

	public void disagreeAction();
}
