// Stand-in for Play services GoogleSignInClient: its sign-in intent carries the requested scopes.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "com.google.android.gms.auth.scopes";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            uris.add(scope.getScopeUri());
        }
        // Targets the app's own package, not Play services, so an app activity must handle it.
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName()).putStringArrayListExtra(EXTRA_SCOPES, uris);
    }
}
