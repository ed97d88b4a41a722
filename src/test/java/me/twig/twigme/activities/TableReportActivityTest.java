/*
 * Tests that TableReportActivity draws one row per element of a gzipped table JSON. Tapping a row
 * with a ctUrl finishes the screen with a redirect request built from that row's URL and method.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableReportActivityTest {

    @Test
    public void rowsAreShownAndATappedRowIsReturnedAsARedirect() throws Exception {
        // Two textcards: the first carries ctUrl and ctMethod, while the second has only a title.
        String table = "{\"title\":\"Stock\",\"data\":{\"elements\":["
                + "{\"cardType\":\"textcard\",\"cardId\":1,\"title\":\"Desks\",\"content\":\"3 left\",\"ctUrl\":\"http://host/row/1\",\"ctMethod\":\"GET\"},"
                + "{\"cardType\":\"textcard\",\"cardId\":2,\"title\":\"Chairs\"}]}}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableReportActivity.class);
        // The TABLE extra is passed compressed with Utils.gzip, so the activity must unpack it
        // before parsing.
        intent.putExtra("TABLE", Utils.gzip(table));
        TableReportActivity screen = Robolectric.buildActivity(TableReportActivity.class, intent).setup().get();

        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.layout_table_report_rows);
        // One row view per element, including the one without a link.
        assertEquals(2, rows.getChildCount());
        // Tapping the linked row finishes with RESULT_OK and a "result" JSON whose is_redirect,
        // redirect_url and redirect_method come from that row.
        rows.getChildAt(0).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject result = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertTrue(result.getBoolean("is_redirect"));
        assertEquals("http://host/row/1", result.getString("redirect_url"));
        assertEquals("GET", result.getString("redirect_method"));
    }
}
