/*
 * Holds the StrictMode handler returned to callers. The default handler does nothing on start,
 * restoreStatus or permitAll.
 */
package epson.print;

public class IprintStrictMode {

    /**
     * Package-private and not final, so code in this package can swap in another implementation.
     */
    static StrictModeInterface mStrictMode = new DummyStrictMode();

    public static StrictModeInterface getStrictMode() {
        return mStrictMode;
    }

    interface StrictModeInterface {
        /**
         * Enable StrictMode Settings
         */
        void start();

        /**
         * Disable StrictMode Settings
         */
        void restoreStatus();

        /**
         * Set permitNetwork mode
         */
        void permitAll();
    }

    static class DummyStrictMode implements StrictModeInterface {
        @Override public void start() {}
        @Override public void restoreStatus() {}
        @Override public void permitAll() {}
    }
}
