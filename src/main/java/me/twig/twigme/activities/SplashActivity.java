package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * The launcher. Shows the app name for Constants.SPLASH_DISPLAY_LENGTH ms, then: not logged in ->
 * AuthenticationActivity; logged in -> auto-login, and MainActivity with the login reply as
 * "dashboard_response_in_login", or with "show_main_screen_when_loggedin_on_some_error" when the
 * auto-login fails but the user is still logged in.
 */
public class SplashActivity extends BaseActivity {

    private final Handler handler = new Handler();
    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            routeFromSplash();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(route, Constants.SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(route);
        super.onDestroy();
    }

    private void routeFromSplash() {
        if (!Utils.checkUserIsLoggedIn(getApplicationContext())) {
            openNext(new Intent(this, AuthenticationActivity.class));
            return;
        }
        TwigmeAPI.autoLogin(this, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("dashboard_response_in_login", result.getResponseText());
                openNext(intent);
            }

            @Override
            public void failure(TwigmeAPI.CallResult error) {
                if (Utils.checkUserIsLoggedIn(getApplicationContext())) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("show_main_screen_when_loggedin_on_some_error", true);
                    openNext(intent);
                } else {
                    openNext(new Intent(SplashActivity.this, AuthenticationActivity.class));
                }
            }
        });
    }

    private void openNext(Intent intent) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A new task without the splash, so Back from the next screen leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
