// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
    private final String userId;
    private final String userName;

    User(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /** Answers the signed-in user's profile, or an error while nobody is signed in. */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.signedIn;
        if (user == null) {
            listener.onError(new AuthError("nobody is signed in"));
        } else {
            listener.onSuccess(user);
        }
    }
}
