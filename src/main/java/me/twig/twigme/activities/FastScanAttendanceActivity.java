/*
 * onCreate picks the target request, starts the worker thread and opens the first scan. Each scan
 * round goes through PermissionManagerActivity (request 201) and then the scanner (request 913),
 * whose result goes to markAttendance before the next round starts. NFC scans reach markAttendance
 * through NFCInterfaceSingleton while this screen is registered. rows, rowTags and sending are
 * kept in step: a mark sent online adds its row position to sending, and each worker callback
 * rewrites the oldest position still there.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NFCInterfaceSingleton;
import me.twig.twigme.interfaces.InterfaceNFCScanDataSendToServer;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.services.SyncDataService;
import me.twig.twigme.threads.SyncWorkerThread;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import me.twig.zxing.client.android.CaptureActivity;
import me.twig.zxing.integration.android.IntentIntegrator;
import me.twig.zxing.integration.android.IntentResult;

/**
 * Attendance by repeated scanning (FAST_SCAN_ATTENDANCE). Each tag scanned (QR, or NFC while the
 * scanner is open) marks attendance: the target action's data ("targetActionData") with "tagIds"
 * and "ts" (scan time, seconds) is sent to "targetActionUrl" with "targetActionMethod" (the
 * action's "url", "method", "jsondata" when there is no target). The marks go out on a
 * SyncWorkerThread as attendance work, so one the server does not get is kept for
 * SyncDataService; offline, a mark is kept at once. The scanner opens again after each scan until
 * it is closed; the marks of this visit are listed.
 */
public class FastScanAttendanceActivity extends BaseActivity implements CaptureActivity.InterfaceNFCScanPerformed, SyncWorkerThread.Callback {

    private String targetUrl;
    private String targetMethod;
    private String targetData;
    private String extraData;
    private String scanTitle;
    private SyncWorkerThread attendanceWorkerThread;
    /**
     * The marks listed, and the positions of those still being sent, in sending order.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * The tag id of each row, at the same index, so a row's text can be rebuilt when its status
     * changes.
     */
    private final List<String> rowTags = new ArrayList<>();
    private final LinkedList<Integer> sending = new LinkedList<>();
    private ArrayAdapter<String> rowsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_scan_attendance);
        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("targetActionUrl");
        targetMethod = intent.getStringExtra("targetActionMethod");
        targetData = intent.getStringExtra("targetActionData");
        // Without a target URL (null or empty) the action's own request is used.
        if (targetUrl == null || targetUrl.length() == 0) {
            targetUrl = intent.getStringExtra("url");
            targetMethod = intent.getStringExtra("method");
            targetData = intent.getStringExtra("jsondata");
        }
        scanTitle = intent.getStringExtra("SCAN_TITLE");
        if (scanTitle != null) {
            ((TextView) findViewById(R.id.txtAttendanceTitle)).setText(scanTitle);
        }
        rowsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.lstAttendance)).setAdapter(rowsAdapter);
        findViewById(R.id.btnAttendanceScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQR();
            }
        });

        // Callbacks are posted to the main looper, so onDataSyncSuccess and onDataSyncFailure run
        // on the UI thread, where they change rows and the adapter. The thread is started and
        // prepared before the first scan can queue a mark.
        attendanceWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(Looper.getMainLooper()), this);
        attendanceWorkerThread.start();
        attendanceWorkerThread.prepareHandler();

        // NFC scanning is taken over only when scanner extra data is given; onDestroy gives it
        // back.
        if (intent.hasExtra("EXTRA_DATA")) {
            extraData = intent.getStringExtra("EXTRA_DATA");
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(this);
        }
        scanQR();
    }

    private void scanQR() {
        // Each round asks for the camera again; the permission screen answers with the boolean
        // extra "result".
        Intent permission = new Intent(this, PermissionManagerActivity.class);
        permission.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
        permission.putExtra("message", getString(R.string.cameraAccess));
        startActivityForResult(permission, 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When the camera is not granted, no branch matches, so the round ends and no scanner
        // opens.
        if (requestCode == 201 && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("result", false)) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setRequestCode(913);
            // The literal text "null" counts as no extra data. The scanner gets isInLockMode false
            // and isOnlineMode from the current connection; unreadable JSON leaves it without
            // extra data.
            if (extraData != null && !"null".equals(extraData)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraData);
                    jsonObject.put("isInLockMode", false);
                    jsonObject.put("isOnlineMode", Utils.isInternetAvailable(this));
                    integrator.setExtraData(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (scanTitle != null) {
                integrator.initiateScanWithMessage(scanTitle);
            } else {
                integrator.initiateScan();
            }
        } else if (requestCode == 913) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A closed scanner ends the scanning; the marks stay listed.
            if (resultCode == RESULT_OK && result != null) {
                // An empty scan is reported, but the scanner still reopens.
                if (result.getContents() == null) {
                    Utils.showToast(this, getString(R.string.nothing_was_scanned));
                } else {
                    markAttendance(result.getContents());
                }
                scanQR();
            }
        }
    }

    @Override
    public boolean afterNFCScanDataReceived(String qrCodeContent) {
        // The return value tells the NFC sender whether the tag was taken.
        return markAttendance(qrCodeContent);
    }

    /**
     * Sends (or keeps) the attendance of the scanned tag; false when the content is no tag.
     */
    private boolean markAttendance(String content) {
        // Refused content adds nothing to rows, rowTags or sending.
        if (!TwigMeChecker.isTwigMeTag(content, true)) {
            Utils.showToast(this, getString(R.string.notTwigMeTag));
            return false;
        }
        String tagId = TwigMeChecker.getTwigMeTagFromTwigMeUrl(content);
        JSONObject body;
        try {
            // Blank or literal "null" target data starts from an empty object. Example: target
            // data {"a":1}, with tag ABC scanned at 1700000000123 ms, gives
            // {"a":1,"tagIds":"ABC","ts":1700000000}; any existing tagIds or ts is overwritten.
            body = targetData != null && targetData.trim().length() > 0 && !"null".equals(targetData)
                    ? new JSONObject(targetData) : new JSONObject();
            body.put("tagIds", tagId);
            body.put("ts", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Utils.showToast(this, getString(R.string.invalid_data));
            return false;
        }
        SyncDataModel mark = new SyncDataModel(targetUrl, targetMethod, body.toString());
        // Added before the branch, so rowTags and rows grow together in both cases.
        rowTags.add(tagId);
        if (Utils.isInternetAvailable(this)) {
            rows.add(getString(R.string.attendance_sending, tagId));
            // The row just added is the last one, so its position is size minus one.
            sending.add(rows.size() - 1);
            attendanceWorkerThread.queueTask(Constants.THREAD_REQUEST_TYPE_SYNC_ATTENDANCE_DATA, mark);
        } else {
            // A mark kept offline gets no worker callback, so its position is not queued in
            // sending and its row stays as kept.
            SyncDataService.storeSyncData(this, Constants.THREAD_REQUEST_TYPE_SYNC_ATTENDANCE_DATA, mark);
            rows.add(getString(R.string.attendance_kept, tagId));
        }
        rowsAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onDataSyncSuccess(int threadWorkType, TwigmeAPI.CallResult result) {
        showSent(true, null);
    }

    @Override
    public void onDataSyncFailure(int threadWorkType, TwigmeAPI.CallResult result) {
        // Without a result SyncWorkerThread has kept the mark for SyncDataService; with one the
        // server refused it, and its row shows why.
        showSent(false, result == null ? null : String.valueOf(result.getFailureMessage()));
    }

    private void showSent(boolean sent, String refusal) {
        // Null when no mark is waiting, and the callback is then ignored.
        Integer position = sending.poll();
        if (position == null) {
            return;
        }
        String tagId = rowTags.get(position);
        // A refusal text wins over the sent and kept texts. Example: failure message "Closed" for
        // tag ABC gives attendance_refused built from ABC and Closed.
        String row = refusal != null ? getString(R.string.attendance_refused, tagId, refusal)
                : getString(sent ? R.string.attendance_sent : R.string.attendance_kept, tagId);
        rows.set(position, row);
        rowsAdapter.notifyDataSetChanged();
        // The registered scanner, when there is one, also gets the outcome and the row text.
        InterfaceNFCScanDataSendToServer scanner = NFCInterfaceSingleton.getInstance().getInterfaceNFCScanDataSendToServer();
        if (scanner != null) {
            scanner.dataSentToServer(sent, row);
        }
    }

    @Override
    protected void onDestroy() {
        // The worker thread ends with the screen.
        attendanceWorkerThread.quit();
        // Cleared only when this screen is still the listener, so a listener set by another screen
        // stays.
        if (NFCInterfaceSingleton.getInstance().getInterfaceNFCScanPerformed() == this) {
            NFCInterfaceSingleton.getInstance().setInterfaceNFCScanPerformed(null);
        }
        super.onDestroy();
    }
}
