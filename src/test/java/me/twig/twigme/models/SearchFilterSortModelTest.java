/*
 * Parses a search, filter and sort definition with Gson and checks two behaviours of
 * SearchFilterSortModel. First, deepClone gives a copy whose edits leave the original untouched.
 * Second, selections are turned into request parameters. Filters come out in two forms: a JSON
 * object from section key to selected values, and a JSON array with one object per selected
 * element. Sort comes out as a JSON array of the selected values in list order. With nothing
 * selected, all three getters return null rather than an empty value.
 */
package me.twig.twigme.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterSortModelTest {

    /**
     * Two filter sections: "status" with two checkbox elements, and a "Price" section with no key
     * holding one range from 0 to 500. There are also two sort options.
     */
    private static final String MODEL = "{\"searchModel\":{\"url\":\"http://s/find\"},"
            + "\"filterModel\":[{\"key\":\"status\",\"label\":\"Status\",\"filterElements\":["
            + "{\"elementLabel\":\"Open\",\"type\":\"CheckBox\",\"value\":\"open\"},"
            + "{\"elementLabel\":\"Closed\",\"type\":\"CheckBox\",\"value\":\"closed\"}]},"
            + "{\"label\":\"Price\",\"filterElements\":[{\"type\":\"Range\",\"min\":0,\"max\":500}]}],"
            + "\"sortModel\":[{\"label\":\"Newest\",\"value\":\"new\"},{\"label\":\"Price\",\"value\":\"price\"}]}";

    private static SearchFilterSortModel parse() {
        return new Gson().fromJson(MODEL, SearchFilterSortModel.class);
    }

    @Test
    public void deepCloneSharesNothingWithTheOriginal() {
        SearchFilterSortModel original = parse();
        SearchFilterSortModel copy = original.deepClone();
        // assertNotSame requires distinct objects, not just equal contents.
        assertNotSame(original.getFilterModel(), copy.getFilterModel());
        assertNotSame(original.getSearchModel(), copy.getSearchModel());

        // What the filter dialog does to its copy leaves the original untouched
        copy.getFilterModel().get(0).setSelect(true);
        copy.getFilterModel().get(0).getFilterElements().get(1).setSelect(true);
        copy.getFilterModel().get(1).getFilterElements().get(0).setCurrMinVal("10");
        // Only the copy gets a selected sort, which makes getSelectedSort differ between the two
        // below.
        copy.getSortModel().get(1).setSelect(true);
        assertFalse(original.getFilterModel().get(0).getSelect());
        assertFalse(original.getFilterModel().get(0).getFilterElements().get(1).getSelect());
        assertNull(original.getFilterModel().get(1).getFilterElements().get(0).getCurrMinVal());
        // The original has no selected sort, so the result is null.
        assertNull(original.getSelectedSort());
        assertEquals("[\"price\"]", copy.getSelectedSort());
        assertEquals("http://s/find", copy.getSearchModel().getUrl());
    }

    @Test
    public void selectedFilterAndSortBecomeTheRequestParameters() {
        SearchFilterSortModel model = parse();
        assertNull(model.getKeyValueTypeFilter());
        assertNull(model.getAdvanceSelectedFilter());
        assertNull(model.getSelectedSort());
        // a range element without defaults keeps -1 so the dialog falls back to min and max
        assertEquals(-1, model.getFilterModel().get(1).getFilterElements().get(0).getDefMin(), 0);

        // Only the elements are selected, not their section, and that is enough for them to appear
        // in the parameters.
        model.getFilterModel().get(0).getFilterElements().get(0).setSelect(true);
        model.getFilterModel().get(0).getFilterElements().get(1).setSelect(true);
        FilterElementsModel range = model.getFilterModel().get(1).getFilterElements().get(0);
        range.setCurrMinVal("10");
        range.setCurrMaxVal("90");
        range.setSelect(true);
        model.getSortModel().get(0).setSelect(true);
        model.getSortModel().get(1).setSelect(true);

        // a section without a key is sent under its label
        assertEquals("{\"status\":[\"open\",\"closed\"],\"Price\":{\"min\":\"10\",\"max\":\"90\"}}",
                model.getKeyValueTypeFilter());
        // Each selected checkbox becomes its own object with key, type and value. The range object
        // carries min and max first, then key and type.
        assertEquals("[{\"key\":\"status\",\"type\":\"CheckBox\",\"value\":\"open\"},"
                + "{\"key\":\"status\",\"type\":\"CheckBox\",\"value\":\"closed\"},"
                + "{\"min\":\"10\",\"max\":\"90\",\"key\":\"Price\",\"type\":\"Range\"}]",
                model.getAdvanceSelectedFilter());
        // Both sort values appear, in the order of the sort list.
        assertEquals("[\"new\",\"price\"]", model.getSelectedSort());
        // Building the parameters leaves the range's select flag set.
        assertTrue(model.getFilterModel().get(1).getFilterElements().get(0).getSelect());
    }
}
