package me.twig.twigme.gcm;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Helpers of the push notification service.
 */
public class NotificationUtils
{
    /**
     * True unless one of the app's processes is in the foreground (a screen of the app is shown),
     * which tells whether a push is shown in the open screen or in the tray.
     */
    public static boolean isAppIsInBackground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
        {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
        {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.pkgList == null)
            {
                continue;
            }
            for (String packageName : process.pkgList)
            {
                if (packageName.equals(context.getPackageName()))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
