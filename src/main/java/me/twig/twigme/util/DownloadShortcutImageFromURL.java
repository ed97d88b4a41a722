/*
 * Downloads the image on a background thread and hands the result to the UI thread. doInBackground
 * returns the saved file's absolute path or null, and onPostExecute either reports the failure or
 * passes the path with extraData to MainActivity.createShortcut. An image with the same file name
 * overwrites the earlier copy.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.logger.Log;

/**
 * Downloads a home-screen shortcut's image into files/images/BusinessShortcutImageTemp (the cache
 * that ActionsListener and MenuItemActionsListener look in first, keyed by the URL's file name),
 * then has MainActivity create the shortcut. extraData is the action's data that
 * MainActivity.createShortcut reads (name, url, method, jsondata).
 */
public class DownloadShortcutImageFromURL extends AsyncTask<String, Void, String> {

    private final Activity activity;
    private final String extraData;

    public DownloadShortcutImageFromURL(Activity activity, String extraData) {
        this.activity = activity;
        this.extraData = extraData;
    }

    /** Returns the path of the saved image, or null when the download failed. */
    @Override
    protected String doInBackground(String... params) {
        String imageUrl = params[0];
        HttpURLConnection connection = null;
        try {
            File filesDir = activity.getExternalFilesDir(null);
            if (filesDir == null) {
                // getExternalFilesDir gives null when external storage is not available, and then
                // nothing is downloaded.
                return null;
            }
            File folder = new File(filesDir, "images" + File.separator + "BusinessShortcutImageTemp");
            if (!folder.exists() && !folder.mkdirs()) {
                return null;
            }
            File file = new File(folder, FilenameUtils.getName(imageUrl));
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                return null;
            }
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any final status other than 200 returns null before the file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; a read of 0 bytes also stops the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("TwigMe", "Shortcut image download failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String imagePath) {
        // The shortcut is made only when the activity is a MainActivity that is not finishing;
        // otherwise the saved image is left unused.
        if (imagePath == null) {
            Utils.showToast(activity, null);
        } else if (activity instanceof MainActivity && !activity.isFinishing()) {
            ((MainActivity) activity).createShortcut(imagePath, extraData);
        }
    }
}
