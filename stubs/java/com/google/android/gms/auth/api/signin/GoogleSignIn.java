// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth). The sign-in service is
// not rebuilt here: the sign-in intent (action ACTION_SIGN_IN) is answered by whoever plays the account picker
// (the start or a test), and its answer's extras EXTRA_ID, EXTRA_NAME, EXTRA_EMAIL and EXTRA_PICTURE become the
// GoogleSignInAccount. An answer without EXTRA_ID (or none at all) is a cancel: an ApiException with status
// GoogleSignInStatusCodes.SIGN_IN_CANCELLED (12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.extra.ID";
    public static final String EXTRA_NAME = "com.google.android.gms.auth.api.signin.extra.NAME";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.extra.EMAIL";
    public static final String EXTRA_PICTURE = "com.google.android.gms.auth.api.signin.extra.PICTURE";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String picture = data.getStringExtra(EXTRA_PICTURE);
        Uri photoUrl = (picture == null || picture.isEmpty()) ? null : Uri.parse(picture);
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL), photoUrl));
    }
}
