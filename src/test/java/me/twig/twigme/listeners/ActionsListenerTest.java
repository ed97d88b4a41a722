/*
 * Checks ActionsListener on a TOGGLE action. A click switches the button to the toggle title at
 * once. When the stub server refuses the PUT, the button goes back to its first title and the
 * action's data keeps currentvalue false. AppJobsTest.signIn supplies the MainActivity used as
 * context and as the second constructor argument.
 */
package me.twig.twigme.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import com.google.gson.Gson;

import me.twig.twigme.AppJobsTest;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.providers.InputWidgetDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsListenerTest {

    @Test
    public void aToggleWhoseRequestFailsShowsAndKeepsItsOldValue() throws Exception {
        MainActivity main = AppJobsTest.signIn();
        // The stub server refuses a favourite mark for a tag it does not know.
        String url = Constants.URL_HOST + "/" + Constants.API_VERSION + "/ztag/favourite/NOSUCHTAG2345";
        // The action's data is itself JSON inside a JSON string, hence the double escaping.
        // ActionsListener reads and updates currentvalue in it.
        InputWidgetDataSource toggle = new Gson().fromJson("{\"actionType\":\"TOGGLE\",\"title\":\"Favourite\","
                + "\"toggleTitle\":\"Unfavourite\",\"method\":\"PUT\",\"actionUrl\":\"" + url + "\","
                + "\"data\":\"{\\\"currentvalue\\\":false}\"}", InputWidgetDataSource.class);
        Button button = new Button(main);
        button.setText("Favourite");
        button.setOnClickListener(new ActionsListener(main, main, toggle, button));

        button.performClick();
        // The title swaps as soon as the button is tapped, before any reply arrives.
        assertEquals("Unfavourite", button.getText().toString());
        // The revert happens only once the failed reply has been handled, so the test waits for
        // it.
        AppJobsTest.await(() -> "Favourite".equals(button.getText().toString()));
        // the next tap sends true again
        assertFalse(new JSONObject(toggle.data).getBoolean("currentvalue"));
    }
}
