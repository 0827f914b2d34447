/*
 * Stages of a Drive conversion, shown as progress and used to label failures.
 */
package epson.print.gdconv;

public enum  ConvertStatus {
	INIT,
	UPLOAD,
	DOWNLOAD,
	DELETE
}
