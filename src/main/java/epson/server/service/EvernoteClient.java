/*
 * Builds one Evernote production session from the keys that SecureKeyStore supplies, caches it in
 * a static field and hands that same instance to every later caller, including logout.
 */
package epson.server.service;

import android.content.Context;

import com.epson.iprint.storage.SecureKeyStore;
import com.evernote.client.android.EvernoteSession;

public class EvernoteClient {
    static EvernoteSession session;

    public static EvernoteSession getEvernoteSession(Context context) {
        if (session != null) {
            return session;
        }
        // Linked notebooks are turned off, and the session is also registered as the library's
        // singleton.
        session = new EvernoteSession.Builder(context)
                .setEvernoteService(EvernoteSession.EvernoteService.PRODUCTION)
                .setSupportAppLinkedNotebooks(false)
                .build(new SecureKeyStore().getApiKeyB(context), new SecureKeyStore().getSecKeyB(context))
                .asSingleton();
        return session;
    }

    public static void logout(Context context) {
        try {
            // If no session exists yet, one is built here just so it can be logged out.
            getEvernoteSession(context).logOut();
        } catch (Exception e) {
            // logout failures are ignored
        }
    }
}
