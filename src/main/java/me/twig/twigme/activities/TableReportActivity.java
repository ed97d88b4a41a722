/*
 * Shows a list of card-style rows from a table payload passed in the intent, embedded or fetched.
 * onCreate decodes the TABLE extra through Utils.ungzip and parses it: a payload with data goes
 * straight to showRows, while one with url goes through fetchTable, whose success passes the reply
 * text to showRows. showRows parses the page with Gson into ApiResponseSource and rebuilds the
 * rows. Tapping a row hands a redirect JSON back through setResult and closes the screen.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TableRowAsCardWidget;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table report: TABLE (gzipped) is the SHOW_TABLE action's data, either the table itself (a page
 * whose data.elements are the rows) or where to get it ({"url", "method", "jsondata"}, asked for
 * the user of userContext). Each row is a card drawn by TableRowAsCardWidget: title, subtitle,
 * content, labels. Tapping a row with a click-through URL returns it as a redirect (request 909)
 * for MainActivity to open.
 */
public class TableReportActivity extends BaseActivity {

    private static final String TAG = "TwigMe";

    Toolbar toolbar;
    ProgressBar progressBar;
    LinearLayout rowsLayout;
    TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_report);
        toolbar = (Toolbar) findViewById(R.id.toolbar_table_report);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_table_report);
        rowsLayout = (LinearLayout) findViewById(R.id.layout_table_report_rows);
        txtEmpty = (TextView) findViewById(R.id.txt_table_report_empty);

        JSONObject table;
        try {
            // Any exception here, from an absent extra to undecodable or non-JSON bytes, cancels
            // the screen.
            table = new JSONObject(Utils.ungzip(getIntent().getByteArrayExtra("TABLE")));
        } catch (Exception e) {
            Utils.showToast(this, getString(R.string.invalid_data));
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(table.optString("title", Constants.APP_NAME));
        }
        // data is checked before url, so a payload with both is shown as is and not fetched.
        if (table.has("data")) {
            showRows(table.toString());
        } else if (table.has("url")) {
            fetchTable(table);
        } else {
            Utils.showToast(this, getString(R.string.invalid_data));
        }
    }

    private void fetchTable(JSONObject request) {
        String url = request.optString("url");
        String userContext = getIntent().getStringExtra("userContext");
        if (userContext != null) {
            // For example, url "a?x=1" gets "&" plus the user-context parameter, and url "a" gets
            // "?" plus it.
            url = url.concat(url.contains("?") ? "&" : "?").concat(Utils.makeUserContextUrlParameter(userContext));
        }
        // jsondata wins over jsonData; with neither present the body is null.
        String jsonData = request.has("jsondata") ? request.optString("jsondata") : request.optString("jsonData", null);
        progressBar.setVisibility(View.VISIBLE);
        // The method defaults to GET when the request names none.
        TwigmeAPI.fetch(this, url, request.optString("method", "GET"), jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                progressBar.setVisibility(View.GONE);
                showRows(result.getResponseText());
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                progressBar.setVisibility(View.GONE);
                Utils.showToast(TableReportActivity.this, result.getFailureMessage());
            }
        });
    }

    private void showRows(String page) {
        ApiResponseSource source;
        try {
            // Gson's parse errors are runtime exceptions, hence the broad catch.
            source = new Gson().fromJson(page, ApiResponseSource.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "Table not parsed", e);
            Utils.showToast(this, getString(R.string.invalid_data));
            return;
        }
        // Old rows are cleared first, so calling showRows again replaces rather than appends.
        rowsLayout.removeAllViews();
        if (source != null && source.data != null && source.data.elements != null) {
            for (final CardModel card : source.data.elements) {
                TableRowAsCardWidget row = new TableRowAsCardWidget(this);
                row.setupLayout();
                row.setCardId(String.valueOf(card.getCardId()));
                row.setValues(card.getTitle(), card.getSubTitle(), card.getContent(), card.getLabels(), null);
                // Only rows with a click-through URL react to taps.
                if (card.getCtUrl() != null) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRow(card);
                        }
                    });
                }
                // 4 dp converted to pixels, for example 12 px at density 3.
                int margin = (int) (4 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, margin, margin);
                rowsLayout.addView(row, params);
            }
        }
        // The empty message shows whenever no row was added, including when the page has no data
        // or elements.
        txtEmpty.setVisibility(rowsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openRow(CardModel card) {
        JSONObject redirect = new JSONObject();
        try {
            redirect.put("is_redirect", true);
            redirect.put("redirect_url", card.getCtUrl());
            // The redirect method falls back to GET; the JSON data key is added only when the card
            // has some.
            redirect.put("redirect_method", card.getCtMethod() != null ? card.getCtMethod() : "GET");
            if (card.getCtJsonData() != null) {
                redirect.put("redirect_json_data", card.getCtJsonData());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Row not opened", e);
            return;
        }
        Intent result = new Intent();
        result.putExtra("result", redirect.toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
