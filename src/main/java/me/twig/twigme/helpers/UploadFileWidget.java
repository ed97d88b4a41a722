package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;

/**
 * Form widget for files: a button that opens the system's file chooser, and a row per file with a
 * button that removes it. Without setMultiUploadEnabled(true) it holds one file, and a new pick
 * replaces it; with it, up to setMaxMultiUpload files (no limit when that is 0 or less).
 *
 * With setUpload_to_api_first(true) a picked file is uploaded at once through TwigmeAPI: a JSON
 * body made of UPLOAD_JSON_DATA (when given) plus "filename", "mimeType" and the file's bytes in
 * base64 as "data", sent with UPLOAD_HTTP_METHOD (POST when not given) to UPLOAD_URL
 * (Constants.IMAGE_UPLOAD_URL when not given). The file then stands for the URL of the reply
 * ("url", or "url" of its "data", or "imgurl"). Otherwise the file is copied into the app's
 * Constants.OFFLINE_INTERACTION_IMAGES_FOLDER and stands for that local path.
 *
 * getValue gives the files: the one path or URL ("" when none), or with multi-upload a JSON array
 * of them.
 */
public class UploadFileWidget extends LinearLayout {

    static final int REQUEST_PICK_FILE = 7211;
    private static final String PICKER_FRAGMENT_TAG = "UploadFileWidget.picker";

    private final Activity parentActivity;
    private final float pixelDensity;

    private boolean enable = true;
    private boolean multiUploadEnabled = false;
    private int maxMultiUpload = 0;
    private boolean upload_to_api_first = false;
    private String upload_url;
    private String upload_http_method;
    private String upload_json_data;
    private String uploadButtonText;

    private final List<String> files = new ArrayList<>();
    private int filesInWork = 0;

    private Button btnUpload;
    private LinearLayout fileRowsLayout;
    private TextView txtStatus;

    public UploadFileWidget(Activity parentActivity) {
        super(parentActivity);
        this.parentActivity = parentActivity;
        this.pixelDensity = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
    }

    /**
     * Builds the button and the file rows; the setters may be called before or after.
     */
    public void createFileWidget() {
        btnUpload = new Button(getContext());
        btnUpload.setAllCaps(false);
        btnUpload.setText(uploadButtonText != null ? uploadButtonText : getContext().getString(R.string.upload_file));
        btnUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFiles();
            }
        });
        addView(btnUpload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        txtStatus = new TextView(getContext());
        txtStatus.setText(R.string.uploading_file);
        txtStatus.setVisibility(GONE);
        addView(txtStatus);

        fileRowsLayout = new LinearLayout(getContext());
        fileRowsLayout.setOrientation(VERTICAL);
        addView(fileRowsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        showFiles();
    }

    /**
     * false keeps the user from adding or removing files.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        showFiles();
    }

    /**
     * The files the widget starts with: a JSON array of paths/URLs, or a single one.
     */
    public void setDefaultValue(String value) {
        files.clear();
        if (value != null && value.trim().length() > 0) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    files.add(array.getString(i));
                }
            } catch (JSONException e) {
                files.add(value.trim());
            }
        }
        showFiles();
    }

    public void setMultiUploadEnabled(boolean multiUploadEnabled) {
        this.multiUploadEnabled = multiUploadEnabled;
        showFiles();
    }

    public void setMaxMultiUpload(int maxMultiUpload) {
        this.maxMultiUpload = maxMultiUpload;
        showFiles();
    }

    public void setUpload_to_api_first(boolean upload_to_api_first) {
        this.upload_to_api_first = upload_to_api_first;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }

    public void setUpload_http_method(String upload_http_method) {
        this.upload_http_method = upload_http_method;
    }

    public void setUpload_json_data(String upload_json_data) {
        this.upload_json_data = upload_json_data;
    }

    public void setUploadButtonText(String uploadButtonText) {
        this.uploadButtonText = uploadButtonText;
        if (btnUpload != null && uploadButtonText != null) {
            btnUpload.setText(uploadButtonText);
        }
    }

    public String getValue() {
        if (multiUploadEnabled) {
            return new JSONArray(files).toString();
        }
        return files.isEmpty() ? "" : files.get(0);
    }

    /**
     * How many more files may be added now; a single-file widget may always replace its file.
     */
    private int roomForFiles() {
        if (!multiUploadEnabled) {
            return 1;
        }
        if (maxMultiUpload <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(maxMultiUpload - files.size() - filesInWork, 0);
    }

    private void pickFiles() {
        if (roomForFiles() == 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.upload_file_max_reached, maxMultiUpload), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiUploadEnabled);
        FilePickerFragment picker = new FilePickerFragment();
        picker.widget = this;
        picker.pickIntent = Intent.createChooser(intent, btnUpload.getText());
        parentActivity.getFragmentManager().beginTransaction().add(picker, PICKER_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Takes the files the chooser returned, as many as there is room for.
     */
    void onFilesPicked(List<Uri> uris) {
        int room = roomForFiles();
        for (int i = 0; i < uris.size() && i < room; i++) {
            filesInWork++;
            new FileTask(uris.get(i)).execute();
        }
        showFiles();
    }

    private void addFile(String file) {
        if (!multiUploadEnabled) {
            files.clear();
        }
        files.add(file);
    }

    private void showFiles() {
        if (fileRowsLayout == null) {
            return;
        }
        fileRowsLayout.removeAllViews();
        for (final String file : files) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = new TextView(getContext());
            String fileName = Uri.parse(file).getLastPathSegment();
            name.setText(fileName != null ? fileName : file);
            name.setSingleLine(true);
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            Button remove = new Button(getContext());
            int size = (int) (30 * pixelDensity);
            remove.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
            remove.setEnabled(enable);
            remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    files.remove(file);
                    showFiles();
                }
            });
            row.addView(remove, new LayoutParams(size, size));
            fileRowsLayout.addView(row);
        }
        txtStatus.setVisibility(filesInWork > 0 ? VISIBLE : GONE);
        btnUpload.setEnabled(enable);
    }

    /**
     * The URL in an upload reply, null when there is none.
     */
    static String uploadedUrl(String replyText) {
        try {
            JSONObject reply = new JSONObject(replyText);
            JSONObject data = reply.optJSONObject("data");
            String[] candidates = {reply.optString("url"), data != null ? data.optString("url") : "", reply.optString("imgurl")};
            for (String url : candidates) {
                if (url.length() > 0) {
                    return url;
                }
            }
        } catch (JSONException e) {
            // not JSON: no URL
        }
        return null;
    }

    private String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    private byte[] readAll(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Uploads one picked file, or copies it into the app's folder; its result (URL or path) is
     * null when that failed.
     */
    private class FileTask extends AsyncTask<Void, Void, String> {

        private final Uri uri;
        private final Context appContext;
        private final String url;
        private final String method;
        private final String jsonData;
        private final boolean upload;
        /** The server refused or could not be reached; TwigmeAPI has shown why. */
        private boolean requestFailed = false;

        FileTask(Uri uri) {
            this.uri = uri;
            this.appContext = getContext().getApplicationContext();
            this.url = upload_url != null && upload_url.trim().length() > 0 ? upload_url.trim() : Constants.IMAGE_UPLOAD_URL;
            this.method = upload_http_method != null && upload_http_method.trim().length() > 0 ? upload_http_method.trim() : "POST";
            this.jsonData = upload_json_data;
            this.upload = upload_to_api_first;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String name = displayName(uri);
                byte[] bytes = readAll(uri);
                if (!upload) {
                    File folder = new File(appContext.getFilesDir(), Constants.OFFLINE_INTERACTION_IMAGES_FOLDER);
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("Cannot create " + folder);
                    }
                    File copy = new File(folder, System.currentTimeMillis() + "_" + name.replace('/', '_'));
                    OutputStream out = new FileOutputStream(copy);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    return copy.getAbsolutePath();
                }
                JSONObject body = jsonData != null && jsonData.trim().length() > 0 ? new JSONObject(jsonData) : new JSONObject();
                String mimeType = appContext.getContentResolver().getType(uri);
                body.put("filename", name);
                body.put("mimeType", mimeType != null ? mimeType : "application/octet-stream");
                body.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                TwigmeAPI.CallResult result = TwigmeAPI.fetchSynchronously(appContext, 0, url, method, body.toString(), false, null, false);
                if (result == null) {
                    requestFailed = true;
                    return null;
                }
                return uploadedUrl(result.getResponseText());
            } catch (IOException | JSONException | SecurityException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String file) {
            filesInWork--;
            if (file != null) {
                addFile(file);
            } else if (!requestFailed) {
                Toast.makeText(appContext, R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
            }
            showFiles();
        }
    }

    /**
     * Headless fragment that runs the file chooser for the widget and hands back its result.
     */
    public static class FilePickerFragment extends Fragment {

        UploadFileWidget widget;
        Intent pickIntent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pickIntent != null) {
                startActivityForResult(pickIntent, REQUEST_PICK_FILE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK || data == null || widget == null) {
                return;
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            widget.onFilesPicked(uris);
        }
    }
}
