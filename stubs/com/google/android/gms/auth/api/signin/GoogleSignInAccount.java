// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth): the one local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Returns fixed values, unlike the real signed-in account's details.
 */
public class GoogleSignInAccount {
    static final GoogleSignInAccount LOCAL = new GoogleSignInAccount();

    public String getDisplayName() {
        return "Local account";
    }

    public String getEmail() {
        return "local@localhost";
    }

    public Account getAccount() {
        return new Account(getEmail(), "com.google");
    }
}
