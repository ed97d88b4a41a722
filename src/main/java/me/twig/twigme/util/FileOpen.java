/*
 * Opens a local file in another app by wrapping it in a FileProvider content URI and choosing a
 * MIME type from extension text found anywhere in its path.
 */
package me.twig.twigme.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import me.twig.twigme.R;

public class FileOpen {

    static public void openFile(Context appContext, File url) throws IOException {
        // The authority string must match a FileProvider declared for the app. getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(appContext, "me.twig.twigme.EagleVentures.provider", url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
// Check what kind of file you are trying to open, by comparing the url with extensions,
// and set the matching intent (mime) type so Android knows what application to use to open the file
        String mimeType;
        // Matches by contains on the upper-cased whole path, so the first branch that hits wins.
        // For example, "Song.Mp3" becomes "SONG.MP3" and maps to audio/mpeg. "notes.txt.zip" hits
        // ZIP before the TXT check is reached.
        if (url.toString().toUpperCase().contains(".DOC") || url.toString().toUpperCase().contains(".DOCX")) {
            // Word document
            mimeType = "application/msword";
        } else if (url.toString().toUpperCase().contains(".PDF")) {
            // PDF file
            mimeType = "application/pdf";
        } else if (url.toString().toUpperCase().contains(".PPT") || url.toString().toUpperCase().contains(".PPTX")) {
            // Powerpoint file
            mimeType = "application/vnd.ms-powerpoint";
        } else if (url.toString().toUpperCase().contains(".XLS") || url.toString().toUpperCase().contains(".XLSX")) {
            // Excel file
            mimeType = "application/vnd.ms-excel";
        } else if (url.toString().toUpperCase().contains(".ZIP")) {
            // ZIP archive
            mimeType = "application/zip";
        } else if (url.toString().toUpperCase().contains(".RAR")) {
            // RAR archive
            mimeType = "application/x-rar-compressed";
        } else if (url.toString().toUpperCase().contains(".RTF")) {
            // RTF file
            mimeType = "application/rtf";
        } else if (url.toString().toUpperCase().contains(".WAV")) {
            // WAV audio file
            mimeType = "audio/x-wav";
        } else if (url.toString().toUpperCase().contains(".MP3")) {
            // MP3 audio file
            mimeType = "audio/mpeg";
        } else if (url.toString().toUpperCase().contains(".GIF")) {
            // GIF file
            mimeType = "image/gif";
        } else if (url.toString().toUpperCase().contains(".JPG") || url.toString().toUpperCase().contains(".JPEG")) {
            // JPG file
            mimeType = "image/jpeg";
        } else if (url.toString().toUpperCase().contains(".PNG")) {
            // PNG file
            mimeType = "image/png";
        } else if (url.toString().toUpperCase().contains(".TXT")) {
            // Text file
            mimeType = "text/plain";
        } else if (url.toString().toUpperCase().contains(".3GP") || url.toString().toUpperCase().contains(".MPG") || url.toString().toUpperCase().contains(".MPEG") || url.toString().toUpperCase().contains(".MPE") || url.toString().toUpperCase().contains(".MP4") || url.toString().toUpperCase().contains(".AVI")) {
            // Video files
            mimeType = "video/*";
        } else {
            // When nothing matches, the wildcard type lets any app that views files offer to open
            // it.
            mimeType = "*/*";
        }
        try {
            intent.setDataAndType(uri, mimeType);
            // Needed because the activity is started from a Context that may not be an Activity,
            // such as the application context passed by DownloadFileFromUrl.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the receiving app read the content URI, which it could not open without this
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no installed app handles the URI and type, a short toast is shown instead of the
            // exception propagating.
            Toast.makeText(appContext, appContext.getResources().getString(R.string.noAppToOpenFile), Toast.LENGTH_SHORT).show();
        }
    }
}
