/*
 * Checks that this spinner subclass reports a selection even when the same position is selected
 * again. A plain Spinner stays silent on an unchanged position.
 */
package me.twig.form.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpinnerWithItemChangeListenerTest {

    @Test
    public void reselectingTheSamePositionIsReportedAgain() {
        SpinnerWithItemChangeListener spinner = new SpinnerWithItemChangeListener(RuntimeEnvironment.getApplication());
        spinner.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new String[]{"a", "b", "c"}));
        final List<Integer> reported = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reported.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The first call moves the selection from 0 to 1 and is reported.
        spinner.setSelection(1);
        // Selecting 1 again, without animation, must still be reported, which gives the second 1
        // in the expected list.
        spinner.setSelection(1, false);
        spinner.setSelection(2, false);
        assertEquals("[1, 1, 2]", reported.toString());
    }
}
