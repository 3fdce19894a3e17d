// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth): hands out the
// sign-in intent that GoogleSignIn describes.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
