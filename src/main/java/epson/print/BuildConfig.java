package epson.print;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
