// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth): options the
// local sign-in ignores.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Builder drops requested scopes and email; the real one keeps them.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
