// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
// It keeps one device's sign-in in memory. What the person does at the next authorization is set
// only by a test's or the example's own call to setNextAuthorization.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public final class AuthorizationManager {
    static User signedIn;
    private static String token;
    private static User nextUser;
    private static AuthError nextError;

    /**
     * At the next authorization the person signs in as the given user, or it fails with the given
     * error; with neither, the person cancels. Each authorization uses this up.
     */
    public static void setNextAuthorization(String userId, String userName, AuthError error) {
        nextUser = userId == null ? null : new User(userId, userName);
        nextError = error;
    }

    /** The request waits on its RequestContext until that context's onResume. */
    public static void authorize(AuthorizeRequest request) {
        request.requestContext.await();
    }

    /** Called by RequestContext.onResume for a waiting request: delivers what the person did. */
    public static void answer(AuthorizeListener listener) {
        User user = nextUser;
        AuthError error = nextError;
        setNextAuthorization(null, null, null);
        if (error != null) {
            listener.onError(error);
        } else if (user == null) {
            listener.onCancel(new AuthCancellation());
        } else {
            signedIn = user;
            token = UUID.randomUUID().toString();
            listener.onSuccess(new AuthorizeResult(token, user));
        }
    }

    /** The stored token, with no user, or a null token while nobody is signed in. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(signedIn == null ? null : token, null));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        signedIn = null;
        token = null;
        listener.onSuccess(null);
    }
}
