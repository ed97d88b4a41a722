/*
 * Feeds MainActivity.updateCards one page JSON per page type and checks which fragment ends up in
 * R.id.fragment. List-like types must show the card's title in a visible view. Pager types nest
 * the card inside a titled group. The map type, the Gantt type and a page with no pagetype and no
 * elements are checked on their own. One activity is reused throughout, so each call replaces the
 * fragment shown before.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.GanntViewFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTypesTest {

    /**
     * One text card, shared by every page; its title is the text searched for in each fragment.
     */
    private static final String CARD = "{\"cardType\":\"textcard\",\"cardId\":5,\"title\":\"Fix pump\",\"latLong\":\"12.5,77.5\"}";

    /**
     * Depth-first search for a TextView whose text equals text exactly; only that TextView's own
     * visibility is checked. For example, a visible "Fix pump" label anywhere under a RecyclerView
     * counts.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Fragment open(MainActivity activity, String page) {
        // The other arguments stay the same for every page, so only the page JSON varies from call
        // to call.
        activity.updateCards(page, false, false, -1, false, null);
        // Idling 100 ms lets the fragment transaction and posted view work finish before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void eachPageTypeOpensItsFragmentWithThePageCards() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location here = new Location("");
        here.setLatitude(12.0);
        here.setLongitude(77.0);
        activity.mLastLocation = here;

        // Each pair is a pagetype number and the fragment class it must produce from the same
        // one-card page.
        Object[][] types = {
                {4, CustomizeCardsListFragment.class}, {5, CardsListWithCollapsingToolbarFragment.class},
                {6, CardsGridFragment.class}, {11, CardsChatFragment.class}, {13, TableReportPagerFragment.class}};
        for (Object[] type : types) {
            Fragment shown = open(activity, "{\"pagetype\":" + type[0] + ",\"title\":\"Pumps\",\"data\":{\"elements\":[" + CARD + "]}}");
            assertEquals(type[1], shown.getClass());
            assertTrue("pagetype " + type[0], shows(shown.getView(), "Fix pump"));
        }
        Object[][] pagers = {{2, CardsPagerFragment.class}, {9, HomeScreenPagerFragment.class}, {12, CardsNotificationsPagerGridFragment.class}};
        for (Object[] pager : pagers) {
            // Pager pages wrap cards in a titled group, so the card sits at
            // data.elements[0].elements.
            Fragment shown = open(activity, "{\"pagetype\":" + pager[0] + ",\"data\":{\"elements\":[{\"title\":\"Open\",\"elements\":[" + CARD + "]}]}}");
            assertEquals(pager[1], shown.getClass());
            assertTrue("pagetype " + pager[0], shows(shown.getView(), "Fix pump"));
        }

        Fragment map = open(activity, "{\"pagetype\":3,\"data\":{\"elements\":[" + CARD + "]}}");
        // For the map page only the fragment class is checked.
        assertEquals(CardsMapFragment.class, map.getClass());

        String gantt = "{\"pagetype\":14,\"data\":{\"elements\":[" + CARD + "],\"from\":\"2026-01\"}}";
        Fragment chart = open(activity, gantt);
        assertEquals(GanntViewFragment.class, chart.getClass());
        // The expected URL is GANNT_CHART_URL followed by the data object as JSONObject serializes
        // it, URL-encoded as UTF-8. Key order and escaping must therefore match what the fragment
        // builds.
        assertEquals(Constants.GANNT_CHART_URL + URLEncoder.encode(new JSONObject(gantt).get("data").toString(), "UTF-8"),
                shadowOf((WebView) chart.getView().findViewById(R.id.web_view)).getLastLoadedUrl());

        // With no pagetype and an empty elements array, the no-results fragment must show the
        // no_results_pri_text value.
        Fragment empty = open(activity, "{\"title\":\"Pumps\",\"no_results_pri_text\":\"No pumps here\",\"data\":{\"elements\":[]}}");
        assertEquals(NoResultsFoundFragment.class, empty.getClass());
        assertTrue(shows(empty.getView(), "No pumps here"));
    }
}
