// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public interface AuthorizeListener extends Listener<AuthorizeResult, AuthError> {
    void onCancel(AuthCancellation cancellation);
}
