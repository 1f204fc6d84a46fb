// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private AuthorizeListener listener;
    private boolean waiting;

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Stand-in's own: AuthorizationManager.authorize leaves its request waiting here. */
    public void await() {
        waiting = true;
    }

    /** Delivers the outcome of a waiting authorization to the registered listener. */
    public void onResume() {
        if (waiting && listener != null) {
            waiting = false;
            AuthorizationManager.answer(listener);
        }
    }
}
