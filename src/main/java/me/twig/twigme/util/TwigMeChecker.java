package me.twig.twigme.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.twigme.api.Constants;

/**
 * The rules that tell a tag id, a tag URL, a share URL and a tag Wi-Fi SSID apart from other text.
 * A tag id is 13 characters of A-Z and 2-9 without I and O, as in MainActivity's deep-link
 * patterns.
 */
public class TwigMeChecker {

    private static final String TAG_ID = "[A-Z2-9&&[^IO]]{13}";
    private static final Pattern TAG_PATTERN = Pattern.compile(TAG_ID);
    /** The last path segment of a URL, before any query or fragment. */
    private static final Pattern URL_PATTERN = Pattern.compile("(?i:https?)://([^/?#]+)(?:/[^?#]*)?/(" + TAG_ID + ")/?(?:[?#].*)?");
    /** A tag id alone, or after a prefix that ends in a character other than a letter or digit. */
    private static final Pattern SSID_PATTERN = Pattern.compile("(?:.*[^A-Za-z0-9])?(" + TAG_ID + ")");

    /**
     * True for a bare tag id. With checkUrl, also true for an http(s) URL on the app's server or
     * on Constants.BASE_HOST whose last path segment is a tag id.
     */
    public static boolean isTwigMeTag(String value, boolean checkUrl) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        if (TAG_PATTERN.matcher(text).matches()) {
            return true;
        }
        return checkUrl && getTwigMeTagFromTwigMeUrl(text) != null;
    }

    /**
     * The tag id of a tag URL (the app scheme "twigme://" may lead it), or the text itself when it
     * is a bare tag id; null for anything else.
     */
    public static String getTwigMeTagFromTwigMeUrl(String url) {
        if (url == null) {
            return null;
        }
        String text = url.trim();
        if (text.startsWith(Constants.APP_SCHEME)) {
            text = text.substring(Constants.APP_SCHEME.length());
        }
        if (TAG_PATTERN.matcher(text).matches()) {
            return text;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        if (matcher.matches() && isTwigMeHost(matcher.group(1))) {
            return matcher.group(2);
        }
        return null;
    }

    /** An http(s) link to "/vNN/share/..." on the app's server, with or without "www.". */
    public static boolean isTwigMeShareURL(String url) {
        if (url == null) {
            return false;
        }
        return Pattern.matches("(?i:https?)://(www\\.)?" + Pattern.quote(Constants.DOMAIN) + "/v[0-9]{1,3}/share/.*", url.trim());
    }

    /**
     * An SSID that is a tag id, or that ends in one after a separator such as "-", "_" or a space
     * (e.g. "Lobby-ABCDEFGHJKLMN"). The quotes Android may put around an SSID are ignored.
     */
    public static boolean isTwigMeWiFiSsid(String ssid) {
        return getTwigMeTagFromWiFiSsid(ssid) != null;
    }

    public static String getTwigMeTagFromWiFiSsid(String ssid) {
        if (ssid == null) {
            return null;
        }
        String text = ssid.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        Matcher matcher = SSID_PATTERN.matcher(text);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** The app server's host (Constants.DOMAIN without its port) or BASE_HOST, each with or without "www.". */
    private static boolean isTwigMeHost(String authority) {
        String host = hostOf(authority);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host.equals(hostOf(Constants.DOMAIN)) || host.equals(hostOf(Constants.BASE_HOST));
    }

    private static String hostOf(String authority) {
        String host = authority.toLowerCase(Locale.US);
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }
}
