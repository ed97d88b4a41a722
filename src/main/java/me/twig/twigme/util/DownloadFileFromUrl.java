/*
 * Downloads one URL into a folder under external storage on a background thread, shows a progress
 * dialog meanwhile, and then either opens the file or reports the outcome by local broadcast. The
 * sendBroadCast flag set in the constructor chooses two things: where doInBackground takes the
 * file name from, and which branch onPostExecute follows. doInBackground sets success only after
 * the file is written and handed to the media store, and onPostExecute reads that flag together
 * with the returned path. currentUrlIndex is echoed back in the broadcast so the listener can
 * match a result to its request.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;

public class DownloadFileFromUrl extends AsyncTask<String, String, String> {

    Activity parentActivity;
    ProgressDialog progressDialog;
    boolean success = false;
    boolean sendBroadCast = false;

    /**
     * Stays -1 with the one-argument constructor. That constructor leaves sendBroadCast false, so
     * no broadcast ever carries this value.
     */
    int currentUrlIndex = -1;

    public DownloadFileFromUrl(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public DownloadFileFromUrl(Activity parentActivity, boolean sendBroadCast, int currentUrlIndex) {
        this.parentActivity = parentActivity;
        this.sendBroadCast = sendBroadCast;
        this.currentUrlIndex = currentUrlIndex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Shown on the UI thread before doInBackground starts. It is dismissed in onPostExecute
        // whether or not the download succeeded.
        progressDialog = ProgressDialog.show(parentActivity, "Downloading", "Please wait!");
        progressDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    protected String doInBackground(String ... params) {
        int count;
        HttpURLConnection connection = null;

        String file_name;
        String file_url = params[0];
        // params[0] is the URL. Without broadcast, the caller must also pass params[1], which may
        // be null; otherwise the read below throws.
        if (sendBroadCast) {
            try {
                // Decodes a percent-encoded name, for example "My%20Photo.jpg" becomes "My
                // Photo.jpg". If decoding fails, the raw name from the URL is used.
                file_name = URLDecoder.decode(Utils.getFileNameFromUrl(file_url), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                file_name = Utils.getFileNameFromUrl(file_url);
            }
        } else {
            if (params[1] != null) {
                file_name = params[1];
            } else {
                // With no explicit name, a unique name is built from the URL's extension.
                file_name = Utils.getUniqueImageFilename(Utils.getFileExtensionFromUrl(file_url));
            }
        }
        try {
            URL url = new URL(file_url);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(30000);
            connection.connect();

            // This is -1 when the server sends no length. In that case the copy loop publishes no
            // progress.
            int lenghtOfFile = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            String myFolderPath = "";
            String fileName = "";
            try {

                // Builds <external storage>/APP_NAME/Media/<folder chosen by extension>. mkdir
                // creates a single level, so each parent must be made before its child.
                String folder_main = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
                File fFolder = new File(folder_main);
                if (!fFolder.exists()) {
                    fFolder.mkdir();
                }
                folder_main += File.separator + "Media";
                File f1 = new File(folder_main);
                if (!f1.exists()) {
                    f1.mkdir();
                }
                String folderName = Utils.getTwigMeFolderNameBasedOnFileExtension(file_name);
                folder_main += File.separator + folderName;
                // File(URI) decodes the %20 back to spaces, so f2 points at the same folder as
                // folder_main.
                URI mainFolderPathUri = new URI("file:///" + folder_main.replaceAll(" ", "%20")); // this statement created for special character handling in path name
                File f2 = new File(mainFolderPathUri);
                if (!f2.exists()) {
                    f2.mkdir();
                }
                myFolderPath = folder_main;
                fileName = file_name;
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(parentActivity, null);
                // Returning null here leaves success false, so onPostExecute shows the error toast
                // and, in broadcast mode, sends isError true.
                return null;
            }
            File file = new File(myFolderPath, fileName);
            String folderCanonicalPath = new File(myFolderPath).getCanonicalPath();
            // Rejects names that resolve outside the target folder. For example, "../x.jpg"
            // canonicalises to the parent folder and fails the check. The added separator stops a
            // sibling folder such as "Images2" from matching the prefix "Images".
            if (!file.getCanonicalPath().startsWith(folderCanonicalPath + File.separator)) {
                Log.e("Error: ", "Invalid file name: " + fileName);
                input.close();
                return null;
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                byte data[] = new byte[1024];
                long total = 0;

                // Copies in 1 KB chunks. The percentage uses long arithmetic: for example, 512 KB
                // done of 2048 KB publishes "25".
                while ((count = input.read(data)) != -1) {
                    total += count;

                    if (lenghtOfFile > 0) {
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    // The nested finally closes input even when closing output throws.
                    input.close();
                }
            }
            // From API 19 on, except 21 and 22, a scan broadcast is sent for the file. On 21 and
            // 22 a row with type image/jpeg is inserted into MediaStore instead. Below 19, a
            // media-mounted broadcast is sent.
            if (Build.VERSION.SDK_INT >= 19) {
                if (Build.VERSION.SDK_INT != 21 && Build.VERSION.SDK_INT != 22) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    parentActivity.sendBroadcast(mediaScanIntent);
                } else {
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.DATA, file.toString());
                    image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                    parentActivity.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            image);
                }
            } else {
                parentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
            }
            // The only place success becomes true: the file has been written and the media step
            // did not throw.
            success = true;
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception after the name is chosen ends here with null, and success stays false.
            Log.e("Error: ", e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every exit from the try, including the early returns.
                connection.disconnect();
            }
        }
    }

    protected void onProgressUpdate(String ...progress) {
        // The published percentage arrives as a string and is parsed back to an int. The message
        // then reads, for example, "25%".
        progressDialog.setProgress(Integer.parseInt(progress[0]));
        progressDialog.setMessage(String.valueOf(progress[0]).concat("%"));
    }

    @Override
    protected void onPostExecute(String localFilePath) {

        progressDialog.dismiss();
        if (success) {
            // Without broadcast, the file is opened through FileOpen. An IOException from opening
            // is only logged, after the success toast.
            if (!sendBroadCast) {
                Utils.showToast(parentActivity, "File downloaded");
                if (localFilePath != null) {
                    File file = new File(localFilePath);

                    try {
                        FileOpen.openFile(parentActivity.getApplicationContext(), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Listeners receive the action "image_download_locally" with isError, the local
                // path and the request index.
                Intent broadcast = new Intent("image_download_locally");
                broadcast.putExtra("isError", false);
                broadcast.putExtra("localFilePath", localFilePath);
                broadcast.putExtra("currentUrlIndex", currentUrlIndex);
                LocalBroadcastManager.getInstance(parentActivity.getApplicationContext()).sendBroadcast(broadcast);
            }
        } else {
            // The error toast is shown in both modes. In broadcast mode the path sent is the null
            // returned by doInBackground.
            Utils.showToast(parentActivity, parentActivity.getResources().getString(R.string.errorInDownloadingFile));
            if (sendBroadCast) {
                Intent broadcast = new Intent("image_download_locally");
                broadcast.putExtra("isError", true);
                broadcast.putExtra("localFilePath", localFilePath);
                broadcast.putExtra("currentUrlIndex", currentUrlIndex);
                LocalBroadcastManager.getInstance(parentActivity.getApplicationContext()).sendBroadcast(broadcast);
            }
        }

    }
}
