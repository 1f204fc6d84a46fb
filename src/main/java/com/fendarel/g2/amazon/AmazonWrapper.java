/*
 * Bridges Login with Amazon sign-in to a Unity game. login() first asks the SDK for an existing
 * token for the profile scope. When no token comes back, it falls back to an interactive authorize
 * request, whose result reaches the listener registered in the constructor. Both paths end in
 * _fetchProfile, which fills in the user id and name when the token result lacked them. Every
 * outcome goes through _updateState, which sets or clears the shared login fields and then sends
 * the outcome's enum name to a Unity object. onResume must be forwarded from the activity's resume
 * to the request context.
 */
package com.fendarel.g2.amazon;

import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.unity3d.player.UnityPlayer;

public final class AmazonWrapper {
    /**
     * Unity receives each outcome as a call to the method named below on the game object with this
     * name. The message text is a CallbackType name, such as "LoggedIn".
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AmazonAccount";
    private static final String UNITY_CALLBACK_METHOD_NAME = "loginCallbackInternal";
    private static final String TAG = AmazonWrapper.class.getName();

    /**
     * Created from the current Unity activity during construction, so a wrapper can only be built
     * while that activity exists.
     */
    private RequestContext requestContext;

    /**
     * Set only by a LoggedIn outcome, and cleared by every other outcome and by logOut.
     */
    private boolean loggedIn;

    private String userId = null;
    private String accessToken = null;
    private String nickname = null;

    public AmazonWrapper() {
        Log.d(TAG, "registering listener");

        this.requestContext = RequestContext.create(UnityPlayer.currentActivity);
        // This listener receives the results of authorize requests built from this context by
        // _authorize, not the results of getToken.
        this.requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onCancel(AuthCancellation authCancellation) {
                Log.w(TAG, "User cancelled authorization");

                // Cancellation clears any token and user fields left from earlier before Unity is
                // told.
                _updateState(CallbackType.LoginCanceled);
                showAuthToast("Authorization cancelled");
            }
            @Override
            public void onError(AuthError authError) {
                Log.e(TAG,"AuthError during authorization", authError);

                _updateState(CallbackType.LoginError);
                showAuthToast("Error during authorization.  Please try again.");
            }
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                Log.d(TAG, "success");

                accessToken = authorizeResult.getAccessToken();

                // The user in the result may be null. When both the id and the token end up set,
                // _fetchProfile skips the network fetch and reports LoggedIn directly.
                User user = authorizeResult.getUser();
                if (user != null) {
                    userId = user.getUserId();
                    nickname = user.getUserName();
                }
                _fetchProfile();
            }
        });
    }

    /**
     * Only the enum names reach Unity, so renaming a constant changes the message the game
     * receives.
     */
    enum CallbackType {
        LoggedIn, LoginError, LoginCanceled, LoggedOut
    }

    private void _authorize()
    {
        Log.d(TAG, "authorizing");

        // The authorize call is posted to the UI thread because it can start the interactive
        // sign-in flow. Its outcome arrives in the constructor's listener, not here.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthorizationManager.authorize(
                        new AuthorizeRequest.Builder(requestContext)
                                .addScopes(ProfileScope.profile())
                                .build());
            }
        });
    }

    private void _fetchProfile() {
        // For example, with a token and id "x" already known, this returns at once with LoggedIn.
        // With a token but a null id, it falls through to User.fetch.
        if (userId != null && accessToken != null) {
            Log.i(TAG, "userId=" + userId + " name=" + nickname + ", skipping");
            _updateState(CallbackType.LoggedIn);
            return;
        }

        Log.d(TAG, "fetching");

        User.fetch(UnityPlayer.currentActivity.getApplicationContext(), new Listener<User, AuthError>() {
            public void onSuccess(User user) {
                Log.d(TAG, "fetching succeeded");
                nickname = user.getUserName();
                userId = user.getUserId();
                _updateState(CallbackType.LoggedIn);
            }

            // A failed profile fetch discards the token as well, so the next login starts over.
            public void onError(AuthError ae) {
                _updateState(CallbackType.LoginError);
                showAuthToast("Error retrieving profile information.\nPlease log in again");
            }
        });
    }

    private static void _sendCallback(final String message)
    {
        // The message is posted to the UI thread rather than sent from the calling thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, message);
            }
        });
    }

    private void _setLoggedInState() {
        this.loggedIn = true;
    }
    private void _setLoggedOutState() {
        this.loggedIn = false;
        this.accessToken = null;
        this.userId = null;
        this.nickname = null;
    }

    private void _updateState(CallbackType type) {
        // LoggedIn only sets the flag and keeps the token and user fields filled in earlier. The
        // other three types all clear those fields.
        switch (type) {
            case LoggedIn:
                _setLoggedInState();
                break;
            case LoggedOut:
            case LoginCanceled:
            case LoginError:
                _setLoggedOutState();
                break;
        }
        // The state change happens before the message is posted, so the getters already reflect
        // the outcome when Unity handles it.
        _sendCallback(type.toString());
    }

    private static void showAuthToast(final String authToastMessage) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), authToastMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    public void cancelLogin() {
        Log.d(TAG, "canceling");
    }

    public String getAccessToken() {
        return accessToken;
    }
    public String getNickname() {
        return nickname;
    }
    public String getUserId() {
        return userId;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void logOut() {
        Log.d(TAG, "logging out");

        // Success and error both clear the local state, so the wrapper counts as logged out either
        // way. No message is sent to Unity for a logout.
        AuthorizationManager.signOut(UnityPlayer.currentActivity.getApplicationContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void response) {
                _setLoggedOutState();
            }

            @Override
            public void onError(AuthError ae) {
                Log.e(TAG, "Error clearing authorization state.", ae);
                _setLoggedOutState();
            }
        });
    }

    public void login() {
        Log.d(TAG, "trying logging in");

        final Scope[] authScopes = {ProfileScope.profile()};
        // getToken looks up an existing token for the profile scope. Both a null token in a
        // successful result and any error fall back to the interactive _authorize path.
        AuthorizationManager.getToken(UnityPlayer.currentActivity.getApplicationContext(), authScopes,
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult authorizeResult) {
                        accessToken = authorizeResult.getAccessToken();
                        if (accessToken != null) {
                            User user = authorizeResult.getUser();
                            if (user != null) {
                                userId = user.getUserId();
                                nickname = user.getUserName();
                            }
                            _fetchProfile();
                        } else {
                            Log.d(TAG, "access token not set");
                            _authorize();
                        }
                    }

                    @Override
                    public void onError(AuthError authError) {
                        Log.e(TAG, "access token retrieving error:", authError);

                        // Cleared so that getAccessToken does not return a token from an earlier
                        // login while the new authorization is running.
                        accessToken = null;
                        _authorize();
                    }
                });
    }

    public void onResume() {
        Log.d(TAG, "resuming");

        // The request context needs this resume to deliver the result of an interactive authorize
        // flow to its registered listener.
        this.requestContext.onResume();
    }
}
