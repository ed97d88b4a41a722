/*
 * Robolectric tests of three list adapters, run on the application context without an Activity.
 * The suggestion test filters asynchronously, so the filter helper pumps the main looper until the
 * listener fires. The filter element test logs each click callback as "value selected
 * checkDuplicate" and compares the whole sequence. It then hands the same element objects to a
 * section adapter, which counts those still selected.
 */
package me.twig.twigme.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import me.twig.twigme.R;
import me.twig.twigme.models.FilterElementsModel;
import me.twig.twigme.models.FilterModel;
import me.twig.twigme.models.SearchSuggestionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localSuggestionsAreMatchedByTitleAndServerSuggestionsAllStay() throws Exception {
        // These suggestions use the seven-argument constructor, and the test expects them to be
        // matched by title.
        AutoCompleteTextViewAdapter local = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1, Arrays.asList(
                new SearchSuggestionModel("North Gate", "n", null, null, null, null, true),
                new SearchSuggestionModel("South gate", "s", null, null, null, null, true),
                new SearchSuggestionModel("Depot", "d", null, null, null, null, true)));
        // " GATE" matches both titles regardless of case, since each has a space before "gate".
        // Depot is dropped and the order is kept, with South gate second.
        filter(local, " GATE");
        assertEquals(2, local.getCount());
        assertEquals("South gate", local.getItem(1).getTitle());
        // An empty query brings back all three.
        filter(local, "");
        assertEquals(3, local.getCount());

        // These use the four-argument constructor. "hall" occurs in neither title, yet both stay
        // after filtering.
        AutoCompleteTextViewAdapter server = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1, Arrays.asList(new SearchSuggestionModel("Pump 4", "Hall B", null, "p4"),
                new SearchSuggestionModel("Valve 2", "Hall B", null, "v2")));
        filter(server, "hall");
        assertEquals(2, server.getCount());
    }

    @Test
    public void aTapTogglesACheckBoxAndMovesTheRadioChoice() {
        // A checkbox, a radio that starts selected, and a second radio in the same list.
        ArrayList<FilterElementsModel> elements = new ArrayList<>(Arrays.asList(new Gson().fromJson("["
                + "{elementLabel:'Open', type:'CheckBox', value:'open'},"
                + "{elementLabel:'Newest', type:'Radio', value:'new', select:true},"
                + "{elementLabel:'Oldest', type:'Radio', value:'old'}]", FilterElementsModel[].class)));
        FilterElementAdapter adapter = new FilterElementAdapter(context, elements);
        final List<String> reports = new ArrayList<>();
        adapter.setCallback(new FilterElementAdapter.FilterElementClickListener() {
            @Override
            public void onFilterElementClickListener(FilterElementsModel element, boolean selected, boolean checkDuplicate) {
                reports.add(element.getValue() + " " + selected + " " + checkDuplicate);
            }
        });
        ListView list = new ListView(context);
        // A null convertView makes each call build a new row, so every click must act on the
        // element at that position.
        adapter.getView(0, null, list).performClick();
        adapter.getView(2, null, list).performClick();
        // a radio choice that is on stays on
        adapter.getView(2, null, list).performClick();
        adapter.getView(0, null, list).performClick();
        // Trace: the checkbox turns on (true true). Picking Oldest first reports Newest turned off
        // (false false), then Oldest on (true true). The repeated tap reports nothing, and the
        // last tap turns the checkbox off. Turning on reports checkDuplicate true, turning off
        // reports it false.
        assertEquals("[open true true, new false false, old true true, open false false]", reports.toString());
        // The model objects themselves change: Newest is no longer selected, and a newly built
        // Oldest row shows as checked.
        assertFalse(elements.get(1).getSelect());
        assertTrue(((CheckedTextView) adapter.getView(2, null, list)).isChecked());

        // The section starts empty and then takes the same element objects, so their selections
        // carry over.
        FilterModel section = new Gson().fromJson("{label:'Order', filterElements:[]}", FilterModel.class);
        section.getFilterElements().addAll(elements);
        FilterSectionsListAdapter sections = new FilterSectionsListAdapter(context, Arrays.asList(section));
        TextView count = (TextView) sections.getView(0, null, list).findViewById(R.id.txtSectionCount);
        // Only Oldest is still selected, so the count is 1, and building the row also marks the
        // section as having a selected element.
        assertEquals("1", count.getText().toString());
        assertTrue(section.isHasInnerSelected());
    }

    /**
     * Starts filtering and waits at most about two seconds: 400 rounds of a 5 ms sleep followed by
     * a main-looper idle. On timeout it returns without failing, and the assertions that follow
     * see the earlier results.
     */
    private static void filter(AutoCompleteTextViewAdapter adapter, String text) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done.countDown();
            }
        });
        // the filter runs on its own thread and publishes on the main looper
        for (int i = 0; i < 400 && done.getCount() > 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
