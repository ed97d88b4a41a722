/*
 * Checks that RecentlySearchedDbHelper returns saved queries newest first. A repeated query
 * appears once, at its latest date, and an empty query is never listed.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentlySearchedDbHelperTest {

    @Test
    public void recentSearchesComeNewestFirstWithoutRepeats() {
        RecentlySearchedDbHelper db = new RecentlySearchedDbHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.saveSearchQuery("tasks", new Date(1000));
        db.saveSearchQuery("pumps", new Date(2000));
        db.saveSearchQuery("", new Date(2500));
        // Saving "tasks" again at 3000 moves it ahead of "pumps".
        db.saveSearchQuery("tasks", new Date(3000));
        db.saveSearchQuery("valves", new Date(3000));
        // "valves" and "tasks" share the date 3000, and "valves", saved later, comes first.
        assertEquals(Arrays.asList("valves", "tasks", "pumps"), db.getAllSearchedQueries());
        db.close();
    }
}
