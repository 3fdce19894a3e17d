// Stand-in for com.facebook.login.LoginManager (Facebook Login). The login service is not rebuilt here:
// logInWithReadPermissions starts, for result REQUEST_CODE, an intent with action ACTION_LOGIN (the asked
// permissions in EXTRA_PERMISSIONS) that whoever plays the login dialog answers (the start or a test).
// An answer with RESULT_OK and EXTRA_ID (with EXTRA_NAME and EXTRA_EMAIL) becomes the LoginResult passed to
// onSuccess; any other answer reports onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.extra.PERMISSIONS";
    public static final String EXTRA_ID = "com.facebook.login.extra.ID";
    public static final String EXTRA_NAME = "com.facebook.login.extra.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.extra.EMAIL";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
                if (resultCode != Activity.RESULT_OK || id == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(id, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL))));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
