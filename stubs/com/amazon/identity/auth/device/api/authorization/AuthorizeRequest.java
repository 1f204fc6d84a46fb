// Stand-in for Login with Amazon (a sign-in service, not rebuilt here): only the members that AmazonWrapper calls.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class AuthorizeRequest {
    final RequestContext requestContext;

    AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public static class Builder {
        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
