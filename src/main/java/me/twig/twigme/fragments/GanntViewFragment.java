package me.twig.twigme.fragments;

import android.os.Bundle;

import me.twig.twigme.api.Constants;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

/**
 * A Gantt chart page (pagetype 14): the server's chart page, Constants.GANNT_CHART_URL followed by
 * the page's "data" object as URL-encoded JSON, in a WebView.
 */
public class GanntViewFragment extends WebViewFragment {

    String cardsJsonMain;

    public static GanntViewFragment createInstance(String cardsJson, boolean samePage, boolean retainState, String bgImgUrl, String toolbarBgImgUrl, String orgZviceID) {
        GanntViewFragment ganntViewFragment = new GanntViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardsJson", cardsJson);
        bundle.putBoolean("samePage", samePage);
        bundle.putBoolean("retainState", retainState);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("orgZviceID", orgZviceID);
        ganntViewFragment.setArguments(bundle);
        return ganntViewFragment;
    }

    /**
     * Takes a same-page reply; initializeScreen shows it.
     */
    public void setCardsJsonMain(String cardsJson) {
        cardsJsonMain = cardsJson;
        if (getArguments() != null) {
            getArguments().putString("cardsJson", cardsJson);
        }
    }

    public void initializeScreen() {
        loadPage();
    }

    @Override
    String getPageUrl() {
        if (cardsJsonMain == null && getArguments() != null) {
            cardsJsonMain = getArguments().getString("cardsJson");
        }
        return getGanttChartUrl(cardsJsonMain);
    }

    /**
     * The chart URL for a page reply; a reply without "data" (or that does not parse) charts "{}".
     */
    static String getGanttChartUrl(String cardsJson) {
        String data = "{}";
        try {
            JSONObject page = new JSONObject(cardsJson);
            if (page.has("data")) {
                data = page.get("data").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.GANNT_CHART_URL + Utils.URLEncodeString(data);
    }
}
