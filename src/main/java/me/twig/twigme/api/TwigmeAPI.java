package me.twig.twigme.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.twig.twigme.R;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.StoredData;

/**
 * The app's client of its server. Every request runs on a background thread and answers on the
 * main thread, except fetchSynchronously, which runs on the calling thread.
 *
 * The server answers {"error":false,...} or {"error":true,"errorCode":n,"message":"..."}; an error
 * reply goes to failure() with that code and message and the reply as response text. A request
 * that gets no answer goes to failure() with NO_CONNECTION_ERROR_CODE or
 * CONNECTION_TIME_OUT_ERROR_CODE and one of the string resources no_internet_connection_message,
 * not_connect_to_internet_or_slow or connection_time_out, which the screens compare with.
 *
 * The session token that login returns is kept in StoredData ("uloginToken") and sent as
 * X-Login-Token. A GET goes out without its body: HttpURLConnection turns a GET with a body into
 * a POST.
 */
public class TwigmeAPI
{
    private static final String TAG = "TwigMe_API";

    public static final String LOGIN_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/user/login";
    public static final String LOGIN_USING_GOOGLE_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/user/login/google";
    /**
     * ###USERNAME### is replaced by the URL-encoded e-mail or phone.
     */
    public static final String LOGIN_GET_USER_STATE_URL = Constants.URL_HOST + "/" + Constants.API_VERSION + "/user/state/###USERNAME###";

    /**
     * Host that the account requests (login, auto-login, logout, OTP, password reset, guest
     * login) go to; Constants.URL_HOST, except in tests that point it at their own server.
     * LOGIN_URL stays the key of the login's offline copy either way.
     */
    static String accountHost = Constants.URL_HOST;

    private static final String USERNAME_SLOT = "###USERNAME###";
    /**
     * Appended by AuthenticationActivity to the user-state URL for business-only login; it is not
     * part of the server's URL.
     */
    private static final String USER_STATE_HACK = "GET_USER_STATE_HACK";

    /**
     * Error codes of failures that never reached the server; the server's own codes are >= 0.
     */
    public static final int NO_CONNECTION_ERROR_CODE = -1;
    public static final int CONNECTION_TIME_OUT_ERROR_CODE = -2;

    private static final String HEADER_LOGIN_TOKEN = "X-Login-Token";
    private static final String HEADER_DEVICE = "X-Device";
    private static final String HEADER_DEVICE_ID = "X-Device-Id";

    /**
     * StoredData keys of this class: how the user logged in (Constants.LOGIN_TWIGME or
     * LOGIN_GOOGLE), and the token of the guest session that fetch_for_dummy_user uses.
     */
    private static final String KEY_LOGIN_VIA = "loginVia";
    private static final String KEY_DUMMY_LOGIN_TOKEN = "dummyLoginToken";

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int OFFLINE_CONNECT_TIMEOUT = 30 * 1000;
    private static final int OFFLINE_READ_TIMEOUT = 120 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface IAPICallback
    {
        void success(CallResult result);

        void failure(CallResult result);
    }

    /**
     * The outcome of one request. id is the id given to fetch (the screen level), 0 for the
     * requests that take none.
     */
    public static class CallResult
    {
        private final boolean successful;
        private final String responseText;
        private final String failureMessage;
        private final int errorCode;
        private final long id;
        private final APILocalHelper apiLocalHelper;

        CallResult(boolean successful, String responseText, String failureMessage, int errorCode, long id, APILocalHelper apiLocalHelper)
        {
            this.successful = successful;
            this.responseText = responseText;
            this.failureMessage = failureMessage;
            this.errorCode = errorCode;
            this.id = id;
            this.apiLocalHelper = apiLocalHelper;
        }

        public String getResponseText()
        {
            return responseText;
        }

        public String getFailureMessage()
        {
            return failureMessage;
        }

        public boolean isSuccessful()
        {
            return successful;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public long getId()
        {
            return id;
        }

        public APILocalHelper getApiLocalHelper()
        {
            return apiLocalHelper;
        }
    }

    public static class Auth
    {
        /**
         * Forgets the session (token, access token, stored password hash), so the user has to log
         * in again. The user's name, e-mail and phone stay, to prefill the login screen.
         */
        public static void resetAuthenticationDetails(Context context)
        {
            StoredData.remove(context, StoredData.ULOGINTOKEN);
            StoredData.remove(context, StoredData.UACCESSTOKEN);
            StoredData.remove(context, StoredData.USHAPASSWORD);
        }
    }

    /**
     * Work done on the background thread after a successful reply, before the callback runs.
     */
    private interface SuccessStep
    {
        void onSuccess(Context context, CallResult result) throws JSONException;
    }

    public TwigmeAPI()
    {
    }

    public static void fetch(Context context, String url, String method, String jsonData, boolean offlineCopyShown, IAPICallback callback)
    {
        enqueue(context, 0, url, method, jsonData, offlineCopyShown, null, loginToken(context), true, null, callback);
    }

    /**
     * id comes back in CallResult.getId() and apiLocalHelper in getApiLocalHelper().
     * offlineCopyShown: a cached copy is on screen, so a timeout reads as a slow connection
     * (not_connect_to_internet_or_slow) rather than connection_time_out.
     */
    public static void fetch(Context context, long id, String url, String method, String jsonData, boolean offlineCopyShown, APILocalHelper apiLocalHelper, IAPICallback callback)
    {
        enqueue(context, id, url, method, jsonData, offlineCopyShown, apiLocalHelper, loginToken(context), true, null, callback);
    }

    /**
     * Runs the request on the calling thread (not the main thread) and returns its result, also a
     * refusal or a request that got no answer; nothing is shown or stored.
     */
    public static CallResult send(Context context, long id, String url, String method, String jsonData, APILocalHelper apiLocalHelper)
    {
        Context appContext = appContext(context);
        return execute(appContext, id, url, method, jsonData, false, apiLocalHelper, loginToken(appContext));
    }

    /**
     * Runs the request on the calling thread (not the main thread). Returns the result of a
     * successful reply, stored as the offline copy when saveOffline; null after a failure, whose
     * message is shown as a toast unless apiLocalHelper turns toasts off.
     */
    public static CallResult fetchSynchronously(Context context, long id, String url, String method, String jsonData, boolean offlineCopyShown, APILocalHelper apiLocalHelper, boolean saveOffline)
    {
        final Context appContext = appContext(context);
        CallResult result = execute(appContext, id, url, method, jsonData, offlineCopyShown, apiLocalHelper, loginToken(appContext));
        if (result.successful)
        {
            if (saveOffline)
            {
                storeOfflineCopy(appContext, url, method, jsonData, result.getResponseText());
            }
            return result;
        }
        Log.e(TAG, "Request failed: " + url + " " + result.getErrorCode() + " " + result.getFailureMessage());
        if ((apiLocalHelper == null || apiLocalHelper.isShowToastMessage()) && result.getFailureMessage() != null)
        {
            final String message = result.getFailureMessage();
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
        return null;
    }

    /**
     * Renews the session with the stored user name and token; the reply is the login reply (a
     * dashboard page) and may carry a new token. A refusal (one of the server's error codes) ends
     * the stored login before the callback runs; a request that gets no answer keeps it. Throws
     * IllegalStateException when nobody is logged in.
     */
    public static void autoLogin(final Context context, final IAPICallback callback)
    {
        String username = StoredData.get(context, StoredData.UNAME);
        String token = loginToken(context);
        if (username == null || token == null)
        {
            throw new IllegalStateException("No stored login to renew");
        }
        JSONObject body = new JSONObject();
        try
        {
            body.put("username", username);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        enqueue(context, 0, accountUrl("/user/autologin"), "POST", body.toString(), false, null, token, false, new SuccessStep()
        {
            @Override
            public void onSuccess(Context context, CallResult result) throws JSONException
            {
                storeLogin(context, new JSONObject(result.getResponseText()), null);
            }
        }, new IAPICallback()
        {
            @Override
            public void success(CallResult result)
            {
                callback.success(result);
            }

            @Override
            public void failure(CallResult result)
            {
                if (result.getErrorCode() > 0)
                {
                    Auth.resetAuthenticationDetails(context);
                }
                callback.failure(result);
            }
        });
    }

    /**
     * Logs in with e-mail or phone and password. deviceId null sends the stored one. On success
     * the token and the user's details are stored, and the reply (a dashboard page) is kept as
     * the offline copy of LOGIN_URL, POST, without the body that holds the password.
     */
    public static void loginTwigMe(Context context, final String username, String password, String deviceId, IAPICallback callback)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("username", username);
            body.put("password", password);
            // The business chosen on the login screen, whose dashboard the reply is.
            body.put("business_legacy_id", Constants.BUSINESS_LEGACY_TAG_ID);
            String device = deviceId != null ? deviceId : StoredData.get(context, StoredData.DEVICEID);
            if (device != null)
            {
                body.put("deviceId", device);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        enqueue(context, 0, accountUrl("/user/login"), "POST", body.toString(), false, null, null, false, new SuccessStep()
        {
            @Override
            public void onSuccess(Context context, CallResult result) throws JSONException
            {
                storeLogin(context, new JSONObject(result.getResponseText()), username);
                StoredData.set(context, KEY_LOGIN_VIA, String.valueOf(Constants.LOGIN_TWIGME));
                storeOfflineCopy(context, LOGIN_URL, "POST", null, result.getResponseText());
            }
        }, callback);
    }

    /**
     * Opens a guest session for screens reached before login (password reset link). Its token is
     * kept apart from the user's, for fetch_for_dummy_user.
     */
    public static void loginTwigMeForDummyUser(Context context, IAPICallback callback)
    {
        enqueue(context, 0, accountUrl("/user/login/dummy"), "POST", "{}", false, null, null, false, new SuccessStep()
        {
            @Override
            public void onSuccess(Context context, CallResult result) throws JSONException
            {
                JSONObject reply = new JSONObject(result.getResponseText());
                if (!reply.isNull("loginToken"))
                {
                    StoredData.set(context, KEY_DUMMY_LOGIN_TOKEN, reply.getString("loginToken"));
                }
            }
        }, callback);
    }

    /**
     * fetch with the guest session of loginTwigMeForDummyUser; nothing is stored offline.
     */
    public static void fetch_for_dummy_user(Context context, String url, String method, String jsonData, boolean offlineCopyShown, IAPICallback callback)
    {
        enqueue(context, 0, url, method, jsonData, offlineCopyShown, null, StoredData.get(context, KEY_DUMMY_LOGIN_TOKEN), false, null, callback);
    }

    /**
     * GET of the user-state URL (LOGIN_GET_USER_STATE_URL filled in); username fills the slot if
     * the caller left it.
     */
    public static void getUserLoginState(Context context, String url, String username, IAPICallback callback)
    {
        String stateUrl = url;
        if (stateUrl.endsWith(USER_STATE_HACK))
        {
            stateUrl = stateUrl.substring(0, stateUrl.length() - USER_STATE_HACK.length());
        }
        if (stateUrl.contains(USERNAME_SLOT) && username != null)
        {
            stateUrl = stateUrl.replace(USERNAME_SLOT, Uri.encode(username));
        }
        enqueue(context, 0, stateUrl, "GET", null, false, null, null, false, null, callback);
    }

    /**
     * Asks the server to send a code to mobile; otpType is "user_activate" or "reset_password".
     */
    public static void generateOTP(Context context, String mobile, String otpType, IAPICallback callback)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("mobile", mobile);
            body.put("type", otpType);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        enqueue(context, 0, accountUrl("/user/otp"), "POST", body.toString(), false, null, null, false, null, callback);
    }

    /**
     * Asks the server to mail a password reset (or, for an inactive user, the activation link).
     */
    public static void resetPassword(Context context, String username, IAPICallback callback)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("username", username);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        enqueue(context, 0, accountUrl("/user/resetpassword"), "POST", body.toString(), false, null, null, false, null, callback);
    }

    /**
     * Ends the session on the server; on success the stored login and the user's details are
     * removed.
     */
    public static void logout(Context context, IAPICallback callback)
    {
        enqueue(context, 0, accountUrl("/user/logout"), "POST", null, false, null, loginToken(context), false, new SuccessStep()
        {
            @Override
            public void onSuccess(Context context, CallResult result)
            {
                Auth.resetAuthenticationDetails(context);
                StoredData.remove(context, StoredData.UNAME);
                StoredData.remove(context, StoredData.UDATA);
                StoredData.remove(context, StoredData.UDISPLAYNAME);
                StoredData.remove(context, StoredData.UPROFILEPIC);
                StoredData.remove(context, StoredData.UID);
                StoredData.remove(context, StoredData.UEMAIL);
                StoredData.remove(context, StoredData.UPHONE);
                StoredData.remove(context, KEY_LOGIN_VIA);
                StoredData.remove(context, KEY_DUMMY_LOGIN_TOKEN);
            }
        }, callback);
    }

    /**
     * Constants.LOGIN_TWIGME or LOGIN_GOOGLE as stored at login, -1 when unknown.
     */
    public static int getLoginVia(Context context)
    {
        String loginVia = StoredData.get(context, KEY_LOGIN_VIA);
        if (loginVia == null)
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(loginVia);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static String accountUrl(String path)
    {
        return accountHost + "/" + Constants.API_VERSION + path;
    }

    private static String loginToken(Context context)
    {
        return StoredData.get(context, StoredData.ULOGINTOKEN);
    }

    private static Context appContext(Context context)
    {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Keeps the token of a login reply and the user's details from its "user" object. typedUsername
     * stands in for a reply without a user name.
     */
    private static void storeLogin(Context context, JSONObject reply, String typedUsername) throws JSONException
    {
        if (!reply.isNull("loginToken"))
        {
            StoredData.set(context, StoredData.ULOGINTOKEN, reply.getString("loginToken"));
        }
        JSONObject user = reply.optJSONObject("user");
        if (user != null)
        {
            StoredData.set(context, StoredData.UDATA, user.toString());
            storeUserField(context, user, "usertagid", StoredData.UID);
            storeUserField(context, user, "username", StoredData.UNAME);
            storeUserField(context, user, "displayname", StoredData.UDISPLAYNAME);
            storeUserField(context, user, "email", StoredData.UEMAIL);
            storeUserField(context, user, "phone", StoredData.UPHONE);
            storeUserField(context, user, "profilepic", StoredData.UPROFILEPIC);
        }
        if (StoredData.get(context, StoredData.UNAME) == null && typedUsername != null)
        {
            StoredData.set(context, StoredData.UNAME, typedUsername);
        }
    }

    private static void storeUserField(Context context, JSONObject user, String jsonKey, String storedKey) throws JSONException
    {
        if (!user.isNull(jsonKey))
        {
            StoredData.set(context, storedKey, user.getString(jsonKey));
        }
    }

    private static void storeOfflineCopy(Context context, String url, String method, String jsonData, String response)
    {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        try
        {
            offlineDbHelper.open();
            offlineDbHelper.createEntry(url, method == null ? Constants.DEFAULT_FETCH_METHOD : method, jsonData, response);
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Offline copy not stored: " + url, e);
        }
        finally
        {
            offlineDbHelper.close();
        }
    }

    /**
     * Runs the request on the executor; a successful reply is stored offline when saveOffline,
     * then successStep runs, then the callback is called on the main thread.
     */
    private static void enqueue(Context context, final long id, final String url, final String method, final String jsonData,
                                final boolean offlineCopyShown, final APILocalHelper apiLocalHelper, final String token,
                                final boolean saveOffline, final SuccessStep successStep, final IAPICallback callback)
    {
        final Context appContext = appContext(context);
        EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                CallResult result = execute(appContext, id, url, method, jsonData, offlineCopyShown, apiLocalHelper, token);
                if (result.successful)
                {
                    if (saveOffline)
                    {
                        storeOfflineCopy(appContext, url, method, jsonData, result.getResponseText());
                    }
                    if (successStep != null)
                    {
                        try
                        {
                            successStep.onSuccess(appContext, result);
                        }
                        catch (JSONException | RuntimeException e)
                        {
                            Log.e(TAG, "Reply not understood: " + url, e);
                        }
                    }
                }
                deliver(result, callback);
            }
        });
    }

    private static void deliver(final CallResult result, final IAPICallback callback)
    {
        if (callback == null)
        {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (result.successful)
                {
                    callback.success(result);
                }
                else
                {
                    callback.failure(result);
                }
            }
        });
    }

    /**
     * One HTTP exchange on the current thread.
     */
    private static CallResult execute(Context context, long id, String url, String method, String jsonData,
                                      boolean offlineCopyShown, APILocalHelper apiLocalHelper, String token)
    {
        String httpMethod = method == null || method.trim().length() == 0 ? Constants.DEFAULT_FETCH_METHOD : method.trim().toUpperCase();
        boolean offlineTimeOut = apiLocalHelper != null && apiLocalHelper.isSetOfflineConnectionTimeOut();
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(offlineTimeOut ? OFFLINE_CONNECT_TIMEOUT : CONNECT_TIMEOUT);
            connection.setReadTimeout(offlineTimeOut ? OFFLINE_READ_TIMEOUT : READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(httpMethod);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(HEADER_DEVICE, Constants.API_HEADER_DEVICE);
            String deviceId = StoredData.get(context, StoredData.DEVICEID);
            if (deviceId != null)
            {
                connection.setRequestProperty(HEADER_DEVICE_ID, deviceId);
            }
            if (token != null)
            {
                connection.setRequestProperty(HEADER_LOGIN_TOKEN, token);
            }
            if (!httpMethod.equals("GET"))
            {
                byte[] body = (jsonData == null ? "" : jsonData).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(body);
                }
                finally
                {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);

            JSONObject reply = null;
            try
            {
                reply = new JSONObject(text);
            }
            catch (JSONException e)
            {
                // not a JSON object: judged by the HTTP status alone
            }
            if (reply != null && reply.optBoolean("error", false))
            {
                String message = reply.isNull("message") ? null : reply.optString("message");
                return new CallResult(false, text, message, reply.optInt("errorCode", 0), id, apiLocalHelper);
            }
            if (status >= 200 && status < 300)
            {
                return new CallResult(true, text, null, 0, id, apiLocalHelper);
            }
            return new CallResult(false, text, status + " " + connection.getResponseMessage(), 0, id, apiLocalHelper);
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            Log.e(TAG, "Bad request " + httpMethod + " " + url, e);
            return new CallResult(false, null, String.valueOf(e.getMessage()), 0, id, apiLocalHelper);
        }
        catch (SocketTimeoutException e)
        {
            String message = context.getString(offlineCopyShown ? R.string.not_connect_to_internet_or_slow : R.string.connection_time_out);
            return new CallResult(false, null, message, CONNECTION_TIME_OUT_ERROR_CODE, id, apiLocalHelper);
        }
        catch (ConnectException | UnknownHostException | NoRouteToHostException e)
        {
            return new CallResult(false, null, context.getString(R.string.no_internet_connection_message), NO_CONNECTION_ERROR_CODE, id, apiLocalHelper);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Request broke off: " + httpMethod + " " + url, e);
            return new CallResult(false, null, context.getString(R.string.not_connect_to_internet_or_slow), NO_CONNECTION_ERROR_CODE, id, apiLocalHelper);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }
}
