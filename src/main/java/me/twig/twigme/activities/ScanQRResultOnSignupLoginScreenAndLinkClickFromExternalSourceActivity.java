package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.util.TwigMeChecker;

/**
 * A QR code scanned on the sign-in screen, or a link opened from another app, while nobody is
 * signed in ("result_text"). A tag needs a signed-in user, so the screen names the tag and leads
 * to sign-in; any other text is shown as it is.
 */
public class ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result_signup_login);
        String text = getIntent().getStringExtra("result_text");
        TextView txtResult = (TextView) findViewById(R.id.txtScanResult);
        TextView txtHint = (TextView) findViewById(R.id.txtScanResultHint);
        if (TwigMeChecker.isTwigMeTag(text, true)) {
            txtResult.setText(getString(R.string.scanResultTag, TwigMeChecker.getTwigMeTagFromTwigMeUrl(text)));
            txtHint.setText(R.string.scanResultSignInToOpen);
        } else {
            txtResult.setText(text);
            txtHint.setText(R.string.notTwigMeTag);
        }
        findViewById(R.id.btnScanResultSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in screen this was scanned on, if any, comes back to the top.
                Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
