/*
 * Drives FastScanAttendanceActivity through several scan rounds, first with no network and then
 * online against a port with no server. In each round the activity first starts
 * PermissionManagerActivity for a result, and once permission is granted it opens CaptureActivity.
 * The test answers both screens through the shadow's receiveResult. The marks that get no answer
 * must end up as rows in the sync database, built from the targetAction extras, with an alarm
 * scheduled. After each result the scanner must open again.
 */
package me.twig.twigme.activities;

import static me.twig.twigme.AppJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import me.twig.twigme.R;

import me.twig.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FastScanAttendanceActivityTest {

    @Test
    public void scansWithoutAnAnswerAreKeptForSyncDataServiceAndTheScannerOpensAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved before it is set to null, so the online step can put it
        // back.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The targetAction extras are the URL, method and data that the kept rows are checked
        // against at the end.
        Intent intent = new Intent(context, FastScanAttendanceActivity.class)
                .putExtra("url", "http://127.0.0.1:1/v17/session/S1").putExtra("method", "POST").putExtra("jsondata", "{}")
                .putExtra("targetActionUrl", "http://127.0.0.1:1/v17/session/S1/attendance").putExtra("targetActionMethod", "PUT")
                .putExtra("targetActionData", "{\"session\":\"S1\"}").putExtra("SCAN_TITLE", "Scan badges");
        FastScanAttendanceActivity activity = Robolectric.buildActivity(FastScanAttendanceActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // "not a tag" is not a 13-character id, yet the loop expects the same
        // permission-then-scanner pair after it, so a bad scan does not end the cycle.
        for (String scanned : new String[]{"not a tag", "ABCDEFGHJKLMN"}) {
            ShadowActivity.IntentForResult permission = shadow.getNextStartedActivityForResult();
            assertEquals(PermissionManagerActivity.class.getName(), permission.intent.getComponent().getClassName());
            // The permission screen answers with a boolean "result"; true lets the activity go on
            // to start the scanner.
            shadow.receiveResult(permission.intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
            ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
            shadow.receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
        }
        // online, but the server gives no answer (nothing listens on its port): the mark is kept too
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABCDEFGHJKLMN"));
        ListView rows = (ListView) activity.findViewById(R.id.lstAttendance);
        // The failed send finishes later than the scan result, so the check is repeated until row
        // 1 of the attendance list shows the kept text.
        await(() -> "ABCDEFGHJKLMN: kept, sent when online".equals(rows.getAdapter().getItem(1)));
        // A further started-for-result intent shows that the activity began the next scan cycle
        // after keeping the mark.
        assertNotNull(shadow.getNextStartedActivityForResult());

        // only the tag is kept, with the sync alarm armed
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("twigme_sync_data.db").getPath(), null, 0);
        Cursor cursor = db.rawQuery("SELECT work_type, url, method, json_data FROM table_sync_data", null);
        // Two rows are expected: one for the valid id scanned offline and one for the unanswered
        // online scan; "not a tag" adds none.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // The first row must have work_type 1. Its JSON body is the targetActionData object with
        // the scanned id added under "tagIds".
        assertEquals(1, cursor.getInt(0));
        assertEquals("http://127.0.0.1:1/v17/session/S1/attendance", cursor.getString(1));
        assertEquals("PUT", cursor.getString(2));
        JSONObject body = new JSONObject(cursor.getString(3));
        assertEquals("S1", body.getString("session"));
        assertEquals("ABCDEFGHJKLMN", body.getString("tagIds"));
        cursor.close();
        db.close();
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
