package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the Box Android SDK and the Box service (neither can be had here). Sign-in is a plain
 * stand-in: the account named by the setting standin.box.user (default "user@localhost") is signed in at
 * once, without a login page; an empty setting means sign-in fails. The account's files are kept in the
 * local folder named by standin.box.dir (default $TMPDIR/standin-box).
 */
public class BoxSession {
    private final Context mContext;
    private BoxAuthentication.AuthListener mListener;

    public BoxSession(Context context) {
        mContext = context;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        mListener = listener;
    }

    public void authenticate(Context context) {
        String user = System.getProperty("standin.box.user", "user@localhost");
        BoxAuthentication.BoxAuthenticationInfo info = new BoxAuthentication.BoxAuthenticationInfo();
        if (user.isEmpty()) {
            if (mListener != null) {
                mListener.onAuthFailure(info, new BoxException("no account"));
            }
            return;
        }
        info.setUser(user, UUID.randomUUID().toString());
        BoxAuthentication.getInstance().onAuthenticated(info, context);
        if (mListener != null) {
            mListener.onAuthCreated(info);
        }
    }

    /** Signs the account out in the background; the listener hears of it. */
    public BoxFutureTask<BoxSession> logout() {
        BoxFutureTask<BoxSession> task = new BoxFutureTask<>(() -> {
            BoxAuthentication.BoxAuthenticationInfo info = new BoxAuthentication.BoxAuthenticationInfo();
            BoxAuthentication.getInstance().onLoggedOut(mContext);
            if (mListener != null) {
                mListener.onLoggedOut(info, null);
            }
            return this;
        });
        new Thread(task, "box-logout").start();
        return task;
    }

    private static File root() {
        File root = new File(System.getProperty("standin.box.dir",
                new File(System.getProperty("java.io.tmpdir"), "standin-box").getPath()));
        root.mkdirs();
        return root;
    }

    /** The local file of an item id ("0" is the root folder), for the signed-in account only. */
    public File file(String id) throws BoxException {
        if (BoxAuthentication.getInstance().getLastAuthenticatedUserId(mContext) == null) {
            throw error(401, "unauthorized", null);
        }
        File file = "0".equals(id) ? root() : new File(root(), id);
        if (!file.toPath().normalize().startsWith(root().toPath())) {
            throw error(404, "not_found", null);
        }
        return file;
    }

    public BoxItem item(File file) {
        String id = root().toPath().relativize(file.toPath()).toString();
        JsonObject json = new JsonObject().add("id", id).add("name", file.getName())
                .add("type", file.isDirectory() ? "folder" : "file");
        return file.isDirectory() ? new BoxFolder(json) : new BoxFile(json);
    }

    public static BoxException error(int status, String code, BoxEntity conflict) {
        return new BoxException(code, new BoxError(status, code, conflict));
    }
}
