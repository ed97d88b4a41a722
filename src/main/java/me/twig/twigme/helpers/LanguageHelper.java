package me.twig.twigme.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's display language. The chosen language code (e.g. "hi") is kept in its own preferences
 * file, and every activity gets its base context through onAttach, so the choice applies to each
 * screen created afterwards.
 */
public class LanguageHelper {

    private static final String PREF_NAME = "LanguageHelper";
    private static final String KEY_LANGUAGE = "language";

    /** The context with the stored language applied; unchanged when none has been chosen. */
    public static Context onAttach(Context context) {
        String language = getLanguage(context);
        if (language == null) {
            return context;
        }
        return updateResources(context, language);
    }

    /** The chosen language code, or null before one is chosen. */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
    }

    /** Stores the language code and returns the context with it applied. */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).commit();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
