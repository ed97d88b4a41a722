/*
 * Stores string settings in SharedPreferences, encrypting each value with CryptUtils on write and
 * decrypting it on read. The three business keys always live in the file named Constants.APP_NAME.
 * All other keys go to the file named by PREF_NAME, which changePreference and setPrefName can
 * switch at runtime. PREF_NAME is static, so a switch affects every later call in the process and
 * falls back to Constants.APP_NAME when the process restarts.
 */
package me.twig.twigme.util;

import android.content.Context;
import android.content.SharedPreferences;

import me.twig.twigme.api.Constants;

public class StoredData {
	
	public static final String UACCESSTOKEN = "accessToken";
	public static final String UNAME = "uname";
    public static final String UDATA = "udata";
	public static final String UDISPLAYNAME = "udisplayname";
	public static final String UPROFILEPIC = "uprofilepic";
	public static final String UID = "uid";
    public static final String BUSINESS_ID = "businessTagID";
    public static final String BUSINESS_DOMAIN = "businessDomain";
    public static final String BUSINESS_LEGACY_ID = "business_legacy_id";
    public static final String DEVICEID = "deviceId";
    public static final String APPTOKENGCM = "apptoken";
    public static final String ULOGINTOKEN = "uloginToken";
    public static final String BUSINESSLIST = "businessList";
    public static final String UEMAIL = "uEmail";
    public static final String UPHONE = "uPhone";
    public static final String USHAPASSWORD = "ushaPassword";

	/**
	 * Starts as Constants.APP_NAME as given. Later names are upper-cased, for example "shop"
	 * becomes "SHOP".
	 */
	private static String PREF_NAME = Constants.APP_NAME;

	/**
	 * An absent key makes getString return null, and that null is passed to CryptUtils.decrypt.
	 */
	public static String get(Context context, String key) {
        if (key.equals(BUSINESS_ID) || key.equals(BUSINESS_LEGACY_ID) || key.equals(BUSINESS_DOMAIN)) {
            return CryptUtils.decrypt(context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getString(key, null));
        }
        return CryptUtils.decrypt(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null));
	}

    /**
     * Reads from the named file, except for the business keys, which still come from the APP_NAME
     * file.
     */
    public static String get(String prefName, Context context, String key) {
        if (key.equals(BUSINESS_ID) || key.equals(BUSINESS_LEGACY_ID) || key.equals(BUSINESS_DOMAIN)) {
            return CryptUtils.decrypt(context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getString(key, null));
        }
        return CryptUtils.decrypt(context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null));
    }
	
	/**
	 * Always writes to the current PREF_NAME file. commit writes synchronously before returning.
	 */
	public static void set(Context context, String key, String value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, CryptUtils.encrypt(value));
        editor.commit();
	}

    /**
     * Writes all three business keys in one commit to the APP_NAME file, which is where get and
     * remove look for them.
     */
    public static void setBusinessId(Context context, String businessId, String businessLegacyId) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(BUSINESS_ID, CryptUtils.encrypt(businessId));
        editor.putString(BUSINESS_DOMAIN, CryptUtils.encrypt(businessId));
        editor.putString(BUSINESS_LEGACY_ID, CryptUtils.encrypt(businessLegacyId));
        editor.commit();
    }
	
	public static void remove(Context context, String key) {
        final SharedPreferences.Editor editor;
        // Uses the same file choice as get, so a removed key is removed from the file it is read
        // from.
        if (key.equals(BUSINESS_ID) || key.equals(BUSINESS_LEGACY_ID) || key.equals(BUSINESS_DOMAIN)) {
            editor = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).edit();
        } else {
            editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        }
        editor.remove(key);
		editor.commit();
	}

    /**
     * Reads the token and business list from the current file before switching, then writes them
     * into the new file. Reading after the switch would read the new file instead. A null token is
     * stored as "". The business IDs are reset to the Constants values.
     */
    public static void changePreference(Context context, String preferencenName) {
        String appToken = get(context, APPTOKENGCM);
        String businesList = get(context, BUSINESSLIST);
        PREF_NAME = preferencenName.toUpperCase();
        appToken = appToken == null ? "" : appToken;
        set(context, APPTOKENGCM, appToken);
        set(context, BUSINESSLIST, businesList);
        setBusinessId(context, Constants.BUSINESS_ID, Constants.BUSINESS_LEGACY_TAG_ID);
    }

    /**
     * Returns the active file name, upper-cased once it has been switched.
     */
    public static String getPrefName() {
        return PREF_NAME;
    }

    public static void setPrefName(String pref_name) {
        // Only switches the file. Unlike changePreference, it copies no values across.
        PREF_NAME = pref_name.toUpperCase();
    }
}
