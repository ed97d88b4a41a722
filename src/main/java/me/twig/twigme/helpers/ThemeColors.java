package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import me.twig.twigme.R;

/**
 * Constructing this applies the saved theme to the context. As with any setTheme call, only views
 * inflated afterwards pick the theme up.
 */
public class ThemeColors
{
	private static final String NAME = "ThemeColors"; //the name of the preferences file where the data will be stored
	private static final String KEY = "theme"; //the key to access the stored data

	public ThemeColors(Context context)
	{
		// The value is upper-cased, so a stored "red" or "Red" matches. A missing key falls
		// through to the default theme.
		String style = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY, "default").toUpperCase(); //read the stored color from the "ThemeColors" preferences to set the theme accordingly
		switch(style) //switch-case statement for setting themes
		{
			case "RED":
				context.setTheme(R.style.AppThemeRed);
				break;
            case "BLUE":
                context.setTheme(R.style.AppThemeBlue);
                break;
            case "YELLOW":
                context.setTheme(R.style.AppThemeYellow);
                break;
            case "ORANGE":
                context.setTheme(R.style.AppThemeOrange);
                break;
			case "BROWN":
				context.setTheme(R.style.AppThemeBrown);
				break;
			case "PURPLE":
				context.setTheme(R.style.AppThemePurple);
				break;
			case "LIME":
				context.setTheme(R.style.AppThemeLime);
				break;
			case "PINK":
				context.setTheme(R.style.AppThemePink);
				break;
			case "TEAL":
				context.setTheme(R.style.AppThemeTeal);
				break;
			case "BLUEGREY":
				context.setTheme(R.style.AppThemeBlueGrey);
				break;
			// Any unrecognised name also lands here.
			default: //default theme
				context.setTheme(R.style.AppTheme);
		}
	}

	public static void setNewThemeColor(Activity act, String color)
	{
		SharedPreferences sp = act.getSharedPreferences(NAME, Context.MODE_PRIVATE); //access settings for the application
		SharedPreferences.Editor spEdit = sp.edit();
		// color must not be null, since it is trimmed before it is stored.
		spEdit.putString(KEY, color.trim());
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// the recreated activity reads the new value.
		spEdit.apply(); //saves the chosen color

		act.recreate(); //recreates the activity to apply the new theme color
	}
}
