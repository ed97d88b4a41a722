package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

/**
 * Google sign-in, started from the sign-in and login screens, which finish themselves. Google's
 * sign-in service is not part of this build: its stand-in answers "not signed in", so the screen
 * returns to sign-in with a message.
 */
public class LoginGoogleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_google);
        // Not signed in with Google.
        Utils.showToast(getApplicationContext(), getString(R.string.googleSignInNotAvailable));
        Intent intent = new Intent(this, AuthenticationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
