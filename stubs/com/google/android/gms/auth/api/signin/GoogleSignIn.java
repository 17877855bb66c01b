// Stand-in for Play services GoogleSignIn: the device's local user is always signed in, with the Drive scopes granted.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    private static final String LOCAL_USER = "local.user@localhost";
    private static final List<Scope> GRANTED = Arrays.asList(new Scope("openid"), new Scope("profile"),
            new Scope("email"), new Scope("https://www.googleapis.com/auth/drive.file"),
            new Scope("https://www.googleapis.com/auth/drive.appdata"));

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return new GoogleSignInAccount(LOCAL_USER, new HashSet<>(GRANTED));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * Any non-null intent succeeds, granting the fixed scopes plus any listed under the client's
     * scope extra; only null fails, where the library expects a sign-in activity result.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new Exception("Sign-in failed: no sign-in result"));
        }
        Set<Scope> scopes = new HashSet<>(GRANTED);
        List<String> uris = data.getStringArrayListExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        return Tasks.forResult(new GoogleSignInAccount(LOCAL_USER, scopes));
    }
}
