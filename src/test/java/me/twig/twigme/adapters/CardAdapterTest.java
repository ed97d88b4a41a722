/*
 * Robolectric tests of CardAdapter, both built on a bare Activity passed twice. The first test
 * works on an empty adapter: it checks how card type names map to codes, then reads the list order
 * back through the titles helper after each add or remove. The second test parses a four-card page
 * with Gson, shows it in a real RecyclerView and inspects the bound views before clicking them.
 * That test only works if measure and layout run before any view holder is looked up.
 */
package me.twig.twigme.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.models.CardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardAdapterTest {

    /**
     * Sets only the type and title, the two fields these tests read.
     */
    private static CardModel card(String type, String title) {
        CardModel card = new CardModel();
        card.setCardType(type);
        card.setTitle(title);
        return card;
    }

    /**
     * Joins every title in adapter order, each followed by '|', so a whole ordering is checked
     * with one string. StringBuilder.append writes a null title as "null".
     */
    private static String titles(CardAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            out.append(adapter.getItem(i).getTitle()).append('|');
        }
        return out.toString();
    }

    @Test
    public void cardTypesByNameAndTheRulesOfAddingAndRemovingCards() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CardAdapter adapter = new CardAdapter(activity, activity, new ArrayList<CardModel>(), true);
        // Known type names map to their Constants codes. The next three lines expect 0 for an
        // unknown name, a null type and a null card, so the lookup must not throw on either null.
        assertEquals(Constants.HEADER_CARD_TYPE, adapter.getCardType(card("headercard", null)));
        assertEquals(Constants.FORM_CARD_TYPE, adapter.getCardType(card("formcard", null)));
        assertEquals(Constants.BUTTON_CARD_TYPE, adapter.getCardType(card("buttoncard", null)));
        assertEquals(Constants.INTERACTION_CARD_TYPE, adapter.getCardType(card("interactioncard", null)));
        assertEquals(0, adapter.getCardType(card("nosuchcard", null)));
        assertEquals(0, adapter.getCardType(card(null, null)));
        assertEquals(0, adapter.getCardType(null));

        // Index -1 appends and a non-negative index inserts at that position, so B lands between A
        // and C. The header card with a one-space title becomes the last item, which
        // setLastCardIsDummyCard then marks.
        adapter.add(card("basecard", "A"), -1);
        adapter.add(card("basecard", "C"), -1);
        adapter.add(card("textcard", "B"), 1);
        adapter.add(card("headercard", " "), -1);
        adapter.setLastCardIsDummyCard(true);
        // while the dummy card closes the page, new cards go before it
        adapter.add(card("nextcard", "More"), -1);
        // A, B, C, then the next card slotted in ahead of the blank-titled header, five items in
        // all.
        assertEquals("A|B|C|More| |", titles(adapter));
        // Positions past either end, 5 or -1 here, give null rather than an exception.
        assertNull(adapter.getItem(5));
        assertNull(adapter.getItem(-1));

        // the next page replaces both the next card and the dummy card
        adapter.removeNextCard();
        // Both trailing items are gone and three remain; the following append lands at the end, so
        // the dummy rule no longer holds new cards back.
        assertEquals("A|B|C|", titles(adapter));
        adapter.add(card("basecard", "D"), -1);
        assertEquals("A|B|C|D|", titles(adapter));
        adapter.removeAll();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void aPageShowsEachCardsTextsAndButtonsAndTapsRunTheActions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Gson accepts this lenient JSON with unquoted keys and single quotes. The first card has
        // two actions, the second flagged for card clicks and hidden. The calendar card's content
        // is itself a JSON string, and the form card nests one element in a section.
        CardModel[] page = new Gson().fromJson("["
                + "{cardType:'basecard', title:'Pump 4', subTitle:'Hall B', showContent:'true', content:'Pressure ok',"
                + " labels:[{title:'Urgent', labelColor:'#F44336'}],"
                + " actions:[{actionType:'HTML_CHARTS', title:'Chart', data:'page/chart', method:'GET'},"
                + "  {actionType:'HTML_CHARTS', title:'Details', data:'page/details', method:'GET',"
                + "   callOnCardClick:'1', visibility:false}]},"
                + "{cardType:'calendareventcard', title:'Review', content:'{\"EventID\":1}'},"
                + "{cardType:'formcard', title:'Inspection', sections:[{elementType:'SECTION', fieldLabel:'Checks',"
                + " elements:[{elementType:'EDIT_TEXT', fieldLabel:'Seal'}]}]},"
                + "{cardType:'headercard', title:'Today'}]", CardModel[].class);
        // Arrays.asList is fixed-size, so wrapping it in an ArrayList leaves the adapter a list
        // that add and remove calls can change.
        CardAdapter adapter = new CardAdapter(activity, activity, new ArrayList<>(Arrays.asList(page)), true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // An exact 480 by 8000 pixel measure and layout makes the RecyclerView bind its rows;
        // without layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);

        // The text helper also asserts that each view is VISIBLE, so these checks fail if the
        // adapter hides a field that has data.
        View pump = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pump 4", text(pump, R.id.card_title));
        assertEquals("Hall B", text(pump, R.id.card_subtitle));
        assertEquals("Pressure ok", text(pump, R.id.card_content));
        // Each label becomes a TextView child of card_labels, in the order given.
        assertEquals("Urgent", ((TextView) ((ViewGroup) pump.findViewById(R.id.card_labels)).getChildAt(0)).getText().toString());
        ViewGroup actions = (ViewGroup) pump.findViewById(R.id.card_actions);
        // the card-click action has no button
        assertEquals(1, actions.getChildCount());
        Button chart = (Button) actions.getChildAt(0);
        assertEquals("Chart", chart.getText().toString());

        View review = list.findViewHolderForAdapterPosition(1).itemView;
        // A calendar event card keeps its content and action row hidden even though its content is
        // not empty.
        assertEquals(View.GONE, review.findViewById(R.id.card_content).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.card_actions).getVisibility());

        // The section header and its element come out as two separate children, each with its
        // label in its first child view.
        ViewGroup form = (ViewGroup) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_elements);
        assertEquals(2, form.getChildCount());
        assertEquals("Checks", ((TextView) ((ViewGroup) form.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Seal", ((TextView) ((ViewGroup) form.getChildAt(1)).getChildAt(0)).getText().toString());

        View header = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Today", text(header, R.id.card_title));
        // A header card's layout has no action row at all, so the lookup gives null rather than a
        // hidden view.
        assertNull(header.findViewById(R.id.card_actions));

        // Robolectric records started activities instead of launching them, so the Intent can be
        // read back from the shadow. The button's action data becomes the url extra.
        chart.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("me.twig.twigme.activities.WebViewActivity", started.getComponent().getClassName());
        assertEquals("page/chart", started.getStringExtra("url"));
        // Tapping the card itself runs the action flagged callOnCardClick and opens its data page.
        pump.performClick();
        assertEquals("page/details", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    /**
     * Returns a view's text after checking that it is shown. The id must exist in the card and be
     * a TextView, or the lookup or the cast fails.
     */
    private static String text(View card, int id) {
        TextView view = (TextView) card.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
