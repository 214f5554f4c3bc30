// Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not to be had here):
// the device counts as signed in to one local account until signed out; the state is kept in SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "local.signin.SIGN_IN";
    private static Context sContext;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return prefs(context).getBoolean("signed_out", false) ? null : GoogleSignInAccount.LOCAL;
    }

    /** The result of the sign-in intent signs the local account in again. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !ACTION_SIGN_IN.equals(data.getAction())) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        setSignedOut(false);
        return Tasks.forResult(GoogleSignInAccount.LOCAL);
    }

    static void setSignedOut(boolean signedOut) {
        prefs(sContext).edit().putBoolean("signed_out", signedOut).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("local_sign_in", Context.MODE_PRIVATE);
    }
}
