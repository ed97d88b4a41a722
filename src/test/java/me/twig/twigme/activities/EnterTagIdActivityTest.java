/*
 * Checks EnterTagIdActivity's tag entry on a Robolectric-built screen. Ids that break the tag rule
 * must leave the screen open with an error on the field. A valid id must close it with RESULT_OK
 * and the id in the result's "tagId" extra.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import me.twig.twigme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterTagIdActivityTest {

    @Test
    public void typedTagIdIsReturnedAndOneBreakingTheTagRuleIsRefused() {
        // setup() takes the activity through create, start and resume, so its layout and click
        // handler exist before the field is used.
        EnterTagIdActivity activity = Robolectric.buildActivity(EnterTagIdActivity.class).setup().get();
        EditText edtTagId = (EditText) activity.findViewById(R.id.edtTagId);

        // too short, and 13 characters with an O (no tag id has I or O)
        for (String refused : new String[]{"ABCDEFGHJK", "ABCDEFGHJKLMO"}) {
            edtTagId.setText(refused);
            activity.findViewById(R.id.btnTagIdOpen).performClick();
            // A refused id must not finish the activity and must set an error; passing the id as
            // the message shows which input got through.
            assertFalse(refused, activity.isFinishing());
            assertNotNull(refused, edtTagId.getError());
        }

        // typed in small letters, taken as capitals
        edtTagId.setText(" abcdefghjklm2 ");
        activity.findViewById(R.id.btnTagIdOpen).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ABCDEFGHJKLM2", shadowOf(activity).getResultIntent().getStringExtra("tagId"));
    }
}
