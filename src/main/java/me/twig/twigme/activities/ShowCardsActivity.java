/*
 * Loads one page of cards into a list, replacing the previous cards each time a page arrives.
 * onCreate builds the first request, with the tag id merged into the body by withTagId, and hands
 * it to refresh. refresh fetches, remembers the request that succeeded, and passes the reply to
 * showCards, which parses it and fills the adapter. onActivityResult uses the remembered request
 * to reload after a submitted form, or takes over the page and request that another screen already
 * fetched.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cards of a scanned tag: url is requested with method and jsondata, the tag (tagid) added to
 * the body as "tagIds". The cards' actions run here (ActionsListener), and a FETCH of one shows
 * its page in place through refresh. hideToolbar leaves the toolbar out (fast scanning).
 */
public class ShowCardsActivity extends BaseActivity {

    private static final String TAG = "TwigMe";

    Toolbar toolbar;
    ProgressBar progressBar;
    TextView txtEmpty;
    CardAdapter cardAdapter;
    /**
     * Handed to CardAdapter; showCards reads it after the adapter's removeAll and add calls to
     * decide whether the empty text shows.
     */
    final ArrayList<CardModel> cards = new ArrayList<>();

    /**
     * The last request that succeeded; null until the first page loads, and onActivityResult
     * ignores results until then.
     */
    String currentUrl;
    String currentMethod;
    String currentJsonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_cards);
        toolbar = (Toolbar) findViewById(R.id.toolbar_show_cards);
        progressBar = (ProgressBar) findViewById(R.id.progress_show_cards);
        txtEmpty = (TextView) findViewById(R.id.txt_show_cards_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_show_cards);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        cardAdapter = new CardAdapter(this, this, cards, true);
        recyclerView.setAdapter(cardAdapter);

        Intent intent = getIntent();
        // When hidden, the toolbar is never set as the action bar, so showCards finds no action
        // bar and skips the title.
        if (intent.getBooleanExtra("hideToolbar", false)) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(Constants.APP_NAME);
            }
        }
        // Without url or method, the base card URL is requested with POST.
        String url = intent.getStringExtra("url") != null ? intent.getStringExtra("url") : Constants.BASECARD_URL;
        String method = intent.getStringExtra("method") != null ? intent.getStringExtra("method") : "POST";
        refresh(url, method, withTagId(intent.getStringExtra("jsondata"), intent.getStringExtra("tagid")), false, false);
    }

    /**
     * jsondata (a JSON object, or none) with "tagIds": [tagid]; jsondata unchanged without a tag.
     */
    static String withTagId(String jsonData, String tagId) {
        // Without a tag, the body is passed through unchanged, even when it is not JSON.
        if (tagId == null) {
            return jsonData;
        }
        try {
            // An empty or missing body starts a new object, and an existing tagIds key is
            // replaced; e.g. {"a":1} with tag T1 becomes {"a":1,"tagIds":["T1"]}.
            JSONObject body = jsonData == null || jsonData.trim().length() == 0 ? new JSONObject() : new JSONObject(jsonData);
            body.put("tagIds", new JSONArray().put(tagId));
            return body.toString();
        } catch (JSONException e) {
            // A body that is not a JSON object is sent as it is, without the tag.
            Log.e(TAG, "jsondata is not a JSON object: " + jsonData);
            return jsonData;
        }
    }

    public void refresh(String url, String method, boolean isRedirect, boolean isSearchFilterSortQuery) {
        // This form sends no body.
        refresh(url, method, null, isRedirect, isSearchFilterSortQuery);
    }

    /**
     * Requests the page and shows its cards in place of the current ones; the flags of the
     * MainActivity variant have no meaning on this single-page screen.
     */
    public void refresh(final String url, final String method, final String data, boolean isRedirect, boolean isSearchFilterSortQuery) {
        // Hidden again on both success and failure.
        progressBar.setVisibility(View.VISIBLE);
        TwigmeAPI.fetch(this, url, method, data, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                progressBar.setVisibility(View.GONE);
                // Stored only on success, so after a failed request a later reload repeats the
                // last page that worked.
                currentUrl = url;
                currentMethod = method;
                currentJsonData = data;
                showCards(result.getResponseText());
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                progressBar.setVisibility(View.GONE);
                Utils.showToast(ShowCardsActivity.this, result.getFailureMessage());
            }
        });
    }

    private void showCards(String reply) {
        ApiResponseSource page;
        try {
            // A reply Gson cannot map, or one with error set, leaves the current cards on screen
            // and only shows a toast.
            page = new Gson().fromJson(reply, ApiResponseSource.class);
        } catch (RuntimeException e) {
            page = null;
        }
        if (page == null || page.error) {
            Utils.showToast(this, getString(R.string.errorInLoading));
            return;
        }
        try {
            // The title is read from the raw reply with a separate JSON parse; a reply without one
            // keeps the current title.
            String title = new JSONObject(reply).optString("title", null);
            if (title != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Reply is not a JSON object");
        }
        // Each page replaces all cards rather than appending to them.
        cardAdapter.removeAll();
        if (page.data != null && page.data.elements != null) {
            for (CardModel card : page.data.elements) {
                cardAdapter.add(card, -1);
            }
        }
        txtEmpty.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A submitted form (909) reloads the page; an input-and-fetch (910) shows the page it got.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were cancelled, that carry no data, or that arrive before any page has
        // loaded are ignored.
        if (resultCode != RESULT_OK || data == null || currentUrl == null) {
            return;
        }
        if (requestCode == Constants.REQUEST_RESULT_INTERACTION_INPUT) {
            // Reloads with the stored body, so a page first opened with tagIds is requested with
            // them again.
            refresh(currentUrl, currentMethod, currentJsonData, false, false);
        } else if (requestCode == Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH && data.getStringExtra("result") != null) {
            // The other screen's request becomes the current one, so a later reload asks for this
            // new page; missing extras are stored as null.
            currentUrl = data.getStringExtra("url");
            currentMethod = data.getStringExtra("method");
            currentJsonData = data.getStringExtra("jsondata");
            showCards(data.getStringExtra("result"));
        }
    }
}
