package me.twig.twigme.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.util.Utils;

/**
 * Asks for the permissions named in the "permissionNames" extra (String[]). It always answers
 * RESULT_OK with the caller's extras handed back (url, fileName, type, extra_data, ...) plus the
 * boolean "result": true when every permission is granted. On a refusal the "message" extra, which
 * says what the permission is for, is shown.
 */
public class PermissionManagerActivity extends BaseActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any way out of this screen answers "not granted" until the request says otherwise.
        answer(false);
        if (savedInstanceState != null) {
            // recreated while the system dialog is up: its answer still comes to this instance
            return;
        }
        String[] permissionNames = getIntent().getStringArrayExtra("permissionNames");
        List<String> missing = new ArrayList<>();
        if (permissionNames != null) {
            for (String permission : permissionNames) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            answer(true);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted && getIntent().getStringExtra("message") != null) {
            Utils.showToast(this, getIntent().getStringExtra("message"));
        }
        answer(granted);
        finish();
    }

    private void answer(boolean granted) {
        Intent data = new Intent();
        if (getIntent().getExtras() != null) {
            data.putExtras(getIntent().getExtras());
        }
        data.putExtra("result", granted);
        setResult(RESULT_OK, data);
    }
}
