// Stand-in for the Facebook SDK 3.x Session. There is no Facebook here: a session opens for the
// user set with setLoginUser (by a test, or whoever plays the user's part) and is granted the
// permissions it asks for; with no such user, opening fails as a cancelled login does. State
// changes reach the session's callback on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static volatile GraphUser loginUser;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<>();
    private StatusCallback callback;
    GraphUser user;

    /**
     * The context is ignored here, whereas the SDK's Session reads the application ID from it.
     */
    public Session(Context context) {
    }

    /** The user a sign-in will give from now on; null makes sign-in fail. */
    public static void setLoginUser(GraphUser user) {
        loginUser = user;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    /**
     * Opens or fails at once from setLoginUser here, whereas the SDK starts a login activity or
     * dialog and finishes the request through onActivityResult.
     */
    public void openForRead(OpenRequest request) {
        callback = request.callback;
        GraphUser signingIn = loginUser;
        if (signingIn != null) {
            user = signingIn;
            permissions.addAll(request.permissions);
            changeState(SessionState.OPENED, null);
        } else {
            changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookError("Sign-in cancelled"));
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (isOpened()) {
            permissions.addAll(request.permissions);
            changeState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    /**
     * Always false here, whereas the SDK's Session returns true when the result belongs to its
     * pending login.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        user = null;
        close();
    }

    public void close() {
        if (!isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        final StatusCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.call(Session.this, newState, exception);
                }
            });
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
