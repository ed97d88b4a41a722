/*
 * Checks under Robolectric that the menu's own toggle button expands and then collapses it, and
 * that the update listener hears both changes in order.
 */
package me.twig.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingActionsMenuTest {

    @Test
    public void tappingTheMenuButtonExpandsAndCollapsesAndTellsTheListener() {
        FloatingActionsMenu menu = new FloatingActionsMenu(RuntimeEnvironment.getApplication());
        menu.addButton(new FloatingActionButton(RuntimeEnvironment.getApplication()));
        // Each listener call is appended here, so one assertion on the list's string form checks
        // both the count and the order of the events.
        final List<String> reported = new ArrayList<>();
        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                reported.add("expanded");
            }

            @Override
            public void onMenuCollapsed() {
                reported.add("collapsed");
            }
        });
        // the menu's own + button stays the last child
        View menuButton = menu.getChildAt(menu.getChildCount() - 1);
        // The toggle is the same view for both clicks: the first must leave the menu expanded, and
        // the second must collapse it again.
        menuButton.performClick();
        assertTrue(menu.isExpanded());
        menuButton.performClick();
        // Exactly one call of each kind is expected, expanded first; a repeated or missing event
        // would change the printed list.
        assertEquals("[expanded, collapsed]", reported.toString());
    }
}
