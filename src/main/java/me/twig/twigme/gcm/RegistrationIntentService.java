package me.twig.twigme.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.StoredData;

/**
 * Registers a new push token (extra "token", from TwigMeGcmListenerService.onNewToken): keeps it
 * in StoredData "apptoken" and sends it to Constants.REGISTER_URL as
 * {"token":...,"deviceId":...}, with the login token once the user is logged in.
 */
public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "TwigMe";

    /**
     * Constants.REGISTER_URL, except in tests that point it at their own server.
     */
    static String registerUrl = Constants.REGISTER_URL;

    public RegistrationIntentService()
    {
        super(RegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String token = intent != null ? intent.getStringExtra("token") : null;
        if (token == null || token.length() == 0)
        {
            return;
        }
        Context context = getApplicationContext();
        StoredData.set(context, StoredData.APPTOKENGCM, token);

        JSONObject body = new JSONObject();
        try
        {
            body.put("token", token);
            String deviceId = StoredData.get(context, StoredData.DEVICEID);
            if (deviceId != null)
            {
                body.put("deviceId", deviceId);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        APILocalHelper localHelper = new APILocalHelper();
        localHelper.setShowToastMessage(false);
        TwigmeAPI.CallResult result = TwigmeAPI.fetchSynchronously(context, 0, registerUrl, Constants.METHOD_POST, body.toString(),
                false, localHelper, false);
        Log.e(TAG, result != null ? "Push token registered" : "Push token not registered");
    }
}
