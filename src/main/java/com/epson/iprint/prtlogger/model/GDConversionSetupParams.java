/*
 * Two enums give display labels for a conversion flow. Process names the step (login, upload,
 * download or delete), and Status gives the outcome: Success, Cancel or one of several "Failed
 * (...)" reasons. Each constant keeps its label in the name field and returns it from toString, so
 * string concatenation shows the label; for example, Upload prints as "Upload File".
 */
package com.epson.iprint.prtlogger.model;

public class GDConversionSetupParams {
    public enum Process {
        Login("Login"),
        Upload("Upload File"),
        Download("Download File"),
        Delete("Delete File");

        /**
         * This is a field, not the Enum name() method: Upload.name is "Upload File", while
         * Upload.name() still returns "Upload".
         */
        public final String name;

        Process(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Status {
        Success("Success"),
        Cancel("Canceled"),
        AddScopePermissionsError("Failed (Add scope permission error)"),
        SignInAccountIsNull("Failed (SignIn account is null)"),
        AuthIssueThenSignInAgain("Failed (Auth issue then sign in again)"),
        GooglePlayServiceIsNotInstalled("Failed (Google Play Service is not Installed)"),
        FilePathIsNull("Failed (File path is null)"),
        FileTypeIsNotSupported("Failed (File type is not supported)"),
        MimeTypeIsNull("Failed (Mime type is null)"),
        DocSizeExceedsLimit("Failed (Doc size exceeds limit)"),
        InternetUnavailable("Failed (Internet unavailable)"),
        ContextIsNull("Failed (Context is null)"),
        IOException("Failed (IO Exception)");

        /**
         * As with Process, Cancel.name is "Canceled", while Cancel.name() stays "Cancel".
         */
        public final String name;

        Status(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
