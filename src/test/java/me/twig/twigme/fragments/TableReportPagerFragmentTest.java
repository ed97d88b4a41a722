/*
 * Checks that TableReportPagerFragment splits report rows into tables by each row's
 * cardInTabTableIndex, naming the tables from the tabs model and opening the table it was asked
 * for. It then checks that the fragment rebuilds from fresh JSON. Rows are built with Gson
 * straight into CardModel, and hosting and reading back use the shared helpers of
 * CardsPagerFragmentTest.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.TableReportTabsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableReportPagerFragmentTest {

    private static CardModel row(String title, int table) {
        // Gson fills only cardType, title and cardInTabTableIndex; every other field keeps its
        // default.
        return new Gson().fromJson("{\"cardType\":\"textcard\",\"title\":\"" + title + "\",\"cardInTabTableIndex\":" + table + "}", CardModel.class);
    }

    @Test
    public void rowsAreGroupedIntoNamedTablesByTheirIndexAndTheAskedTableOpens() {
        // Indexes 2, 0 and 2: the site row forms one table and both pump rows share another.
        ArrayList<CardModel> rows = new ArrayList<>(Arrays.asList(row("Pump A", 2), row("Site 1", 0), row("Pump B", 2)));
        TableReportPagerFragment tables = TableReportPagerFragment.createInstance(rows,
                new Gson().fromJson("{\"tabs\":[\"Sites\"]}", TableReportTabsModel.class), null, "U1", 2, true);
        // the host replaces the arguments after createInstance
        Bundle bundle = new Bundle();
        bundle.putInt("numColumns", 2);
        tables.setArguments(bundle);
        CardsPagerFragmentTest.host(tables);

        assertEquals(2, tables.tabLayout.getTabCount());
        assertEquals("Sites", tables.tabLayout.getTabAt(0).getText());
        // The tabs model names only the first table, so the table with index 2 gets a generated
        // name, index plus one; the empty index 1 makes no tab, leaving two.
        assertEquals("Table 3", tables.tabLayout.getTabAt(1).getText());
        // Tab 1, the pump table, is open; its index 2 matches the 2 given to createInstance.
        assertEquals(1, tables.getActiveTab());
        assertEquals(Arrays.asList("Pump A", "Pump B"), CardsPagerFragmentTest.titles(tables.pagesAdapter.getPage(1)));
        // The arguments ask for 2 columns, yet a table page is expected to show 1.
        assertEquals(1, tables.pagesAdapter.getPage(1).numColumns);
        assertTrue(tables.isOnRefreshRemoveTillTopAndThenRefresh());

        // Rebuilding takes three calls in this order: the new JSON, then the search and filter
        // state, then pager and tabs. With one table left the tab strip is hidden.
        tables.refreshVariables("{\"pagetype\":13,\"data\":{\"elements\":[{\"cardType\":\"textcard\",\"title\":\"Site 2\"}]}}");
        tables.initSearchAndFilterVariables();
        tables.setupPagerAndTabsForTables();
        CardsPagerFragmentTest.idle();
        assertEquals(View.GONE, tables.tabLayout.getVisibility());
        assertEquals(Arrays.asList("Site 2"), CardsPagerFragmentTest.titles(tables.pagesAdapter.getPage(0)));
    }
}
