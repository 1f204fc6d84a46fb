// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
}
