/*
 * Drives a CardsPagerFragment hosted in a bare FragmentActivity under Robolectric. It checks that
 * each top-level element of the page JSON becomes a tab with its own card list. It checks that a
 * later page of cards extends only the tab at the same position. It checks that a refresh down to
 * one page hides the tab strip. The static helpers host, idle and titles are reused by the other
 * fragment tests in this package: host attaches a fragment and runs queued main-thread work, and
 * titles reads back what a list's adapter holds.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.twig.twigme.models.CardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsPagerFragmentTest {

    /**
     * Two pages with one text card each; the second page's title carries HTML bold tags, which the
     * test expects to reach the tab as plain text.
     */
    static final String PAGES = "{\"pagetype\":2,\"title\":\"Work\",\"data\":{\"elements\":["
            + "{\"title\":\"Open\",\"elements\":[{\"cardType\":\"textcard\",\"cardId\":1,\"title\":\"Fix pump\"}]},"
            + "{\"title\":\"<b>Done</b>\",\"elements\":[{\"cardType\":\"textcard\",\"cardId\":2,\"title\":\"Paint wall\"}]}]}}";

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist when this returns
        // rather than after a later looper pass.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs work the fragment posted while starting, such as adapter updates, so callers can
        // assert on a settled screen.
        idle();
        return activity;
    }

    static void idle() {
        // Advances the paused main looper by 100 ms of virtual time, running every task due in
        // that window, including delayed posts up to that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The titles of the cards a list shows, without the blank card that closes it.
     */
    static List<String> titles(CardsListFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.cardAdapter.getItemCount(); i++) {
            CardModel card = list.cardAdapter.getItem(i);
            // A card whose title is null or only whitespace is skipped, which is how the trailing
            // blank card is left out; the result keeps adapter order.
            if (card.getTitle() != null && card.getTitle().trim().length() > 0) {
                titles.add(card.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void tabsAreThePagesOfTheJsonAndANextPageJoinsOnlyItsTab() {
        // The 2 passed here matches the pagetype inside PAGES.
        CardsPagerFragment pager = CardsPagerFragment.createInstance(PAGES, 2, null, null, "B1", "Work", null);
        host(pager);
        assertEquals(2, pager.tabLayout.getTabCount());
        assertEquals("Open", pager.tabLayout.getTabAt(0).getText());
        // The bold markup in the second page's title is expected to be stripped, leaving only the
        // text.
        assertEquals("Done", pager.tabLayout.getTabAt(1).getText());
        assertEquals(View.VISIBLE, pager.tabLayout.getVisibility());
        assertEquals(Arrays.asList("Fix pump"), titles(pager.pagesAdapter.getPage(0)));
        assertEquals(Arrays.asList("Paint wall"), titles(pager.pagesAdapter.getPage(1)));

        // smoothScroll false switches page at once, so no scroll animation has to run before the
        // next page is handed in.
        pager.viewPager.setCurrentItem(1, false);
        idle();
        // the next page of tab 1, as callLoader hands it on
        pager.setupPagerAndTabs(true, true, "{\"data\":{\"elements\":[{\"elements\":[]},"
                + "{\"elements\":[{\"cardType\":\"textcard\",\"cardId\":3,\"title\":\"Sand floor\"}]}]}}",
                null, null, "B1", 2, false, 1);
        idle();
        // The next-page JSON has an empty first element and one card in the second, so the second
        // tab gains the new card after its old one while the first tab keeps only its own card:
        // new cards join by position, not every tab.
        assertEquals(Arrays.asList("Paint wall", "Sand floor"), titles(pager.pagesAdapter.getPage(1)));
        assertEquals(Arrays.asList("Fix pump"), titles(pager.pagesAdapter.getPage(0)));

        // a refresh with one page left: no tabs, and the pager stays on a page that exists
        pager.setupPagerAndTabs(true, false, "{\"data\":{\"elements\":[{\"title\":\"All\",\"elements\":"
                + "[{\"cardType\":\"textcard\",\"cardId\":4,\"title\":\"Order parts\"}]}]}}", null, null, "B1", 2, false, 1);
        idle();
        // With a single page left the tab strip is hidden and the active tab falls back to 0,
        // since index 1 no longer exists.
        assertEquals(View.GONE, pager.tabLayout.getVisibility());
        assertEquals(0, pager.getActiveTab());
        assertEquals(Arrays.asList("Order parts"), titles(pager.pagesAdapter.getPage(0)));
    }
}
