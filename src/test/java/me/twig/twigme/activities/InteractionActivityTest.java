/*
 * Exercises InteractionActivity, the form screen built from a gzipped INPUT action. The first test
 * logs in and loads a tag's cards through ShowCardsActivity. It opens the form card with
 * ActionsListener, submits the form online and waits for the reloaded cards to show the typed
 * values. The second test checks that a required field is refused and covers the QR and bluetooth
 * identity inputs. The third submits with no network and expects the values to be stored offline
 * for the sync. All three share the helpers idleUntil, logIn and open.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.Callable;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs against the stub server on 127.0.0.1:8585 (stubs/server/server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionActivityTest {

    /**
     * Action URL for the hand-built forms; the offline test expects it back as the stored entry's
     * URL.
     */
    static final String SUBMIT_URL = "http://127.0.0.1:8585/v17/form/visitor/submit";

    /** Runs the main looper until done is true (requests answer on a background thread). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Gives up after 15 seconds. Each pass idles the main looper so posted callbacks run, then
        // sleeps 5 ms to let the background thread progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checking once more after the loop turns a timeout into a failed assertion instead of a
        // silent return.
        assertTrue("timed out", done.call());
    }

    static void logIn() throws Exception {
        // Written by the success callback; idleUntil waits until it is non-null.
        final TwigmeAPI.CallResult[] answer = new TwigmeAPI.CallResult[1];
        TwigmeAPI.loginTwigMe(RuntimeEnvironment.getApplication(), "alice@example.com", "alice123", "dev-1", new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                answer[0] = result;
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // A failed login throws with the failure message instead of leaving answer[0] null
                // until the timeout.
                throw new AssertionError("login failed: " + result.getFailureMessage());
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
    }

    /**
     * Builds the form the way a card action would, with the action JSON gzipped under
     * INPUT_WIDGETS plus the saveOffline flag and cardID. setup() is run so the generated widgets
     * exist before the caller looks them up.
     */
    static ActivityController<InteractionActivity> open(String actionJson, boolean saveOffline, int cardID) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InteractionActivity.class);
        intent.putExtra("INPUT_WIDGETS", Utils.gzip(actionJson));
        intent.putExtra("saveOffline", saveOffline);
        intent.putExtra("cardID", cardID);
        return Robolectric.buildActivity(InteractionActivity.class, intent).setup();
    }

    @Test
    public void formCardOfATagIsFilledInAndItsValuesReachTheServer() throws Exception {
        logIn();
        // The cards screen is started as a tag scan would start it: the base-card request with the
        // tag id.
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), ShowCardsActivity.class);
        scanned.putExtra("url", "http://127.0.0.1:8585/v17/zvice/basecard");
        scanned.putExtra("method", "POST");
        scanned.putExtra("tagid", "FRNTDESK23456");
        final ShowCardsActivity cardsScreen = Robolectric.buildActivity(ShowCardsActivity.class, scanned).setup().get();
        // The cards arrive from the server asynchronously, so the test waits until one of them is
        // an interaction card.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findFormCard(cardsScreen) != null;
            }
        });
        CardModel formCard = findFormCard(cardsScreen);
        // Only the card's first input source is used, and it must be an INPUT action so that
        // performing it opens the form.
        InputWidgetDataSource input = formCard.getInputWidgetDataSources()[0];
        assertEquals("INPUT", input.getActionType());

        // Performing the action must start the form for a result from the cards screen with
        // request code 909. The same code is handed back through onActivityResult below.
        new ActionsListener(cardsScreen, cardsScreen, input, false, formCard.getCardId(), false).performAction(null);
        ShadowActivity.IntentForResult started = shadowOf(cardsScreen).getNextStartedActivityForResult();
        assertEquals(909, started.requestCode);
        final InteractionActivity form = Robolectric.buildActivity(InteractionActivity.class, started.intent).setup().get();

        // Each generated widget takes the hashCode of its ID property as its view id, so the test
        // finds fields with "visitor_name".hashCode().
        EditText name = (EditText) form.findViewById("visitor_name".hashCode());
        EditText host = (EditText) form.findViewById("host".hashCode());
        assertEquals("Full name", name.getHint().toString());
        // nanoTime makes the name unique for each run, so the later content match cannot be met by
        // an earlier run's submission.
        String visitor = "Visitor " + System.nanoTime();
        name.setText(visitor);
        host.setText("Alice");
        form.findViewById(me.twig.twigme.R.id.btn_interaction_submit).performClick();
        // The submit sends a request and the form finishes only once the answer arrives, so the
        // test polls isFinishing.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });

        ShadowActivity shadow = shadowOf(form);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result must carry the server's answer in "result", whose refresh flag is true, and
        // offlineMode false. "jsondata" holds the sent body: formId plus the field values.
        JSONObject result = new JSONObject(shadow.getResultIntent().getStringExtra("result"));
        assertTrue(result.getBoolean("refresh"));
        assertFalse(shadow.getResultIntent().getBooleanExtra("offlineMode", false));
        JSONObject sent = new JSONObject(shadow.getResultIntent().getStringExtra("jsondata"));
        assertEquals("visitor", sent.getString("formId"));
        assertEquals(visitor, sent.getString("visitor_name"));

        // the host reloads the tag's cards, which now show the submission
        cardsScreen.onActivityResult(909, Activity.RESULT_OK, shadow.getResultIntent());
        // The anonymous Callable can only read a final local, hence the copy.
        final String typed = visitor;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once any reloaded card's content holds both submitted values.
                for (CardModel card : cardsScreen.cards) {
                    if (card.getContent() != null && card.getContent().contains("Name: " + typed) && card.getContent().contains("Visiting: Alice")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns the first card of type interactioncard, or null while none has loaded, which is what
     * the wait above polls on.
     */
    private static CardModel findFormCard(ShowCardsActivity screen) {
        for (CardModel card : screen.cards) {
            if ("interactioncard".equals(card.getCardType())) {
                return card;
            }
        }
        return null;
    }

    @Test
    public void emptyRequiredFieldIsRefusedAndAnIdentityTakesTheScannedId() throws Exception {
        // Three inputs: a required text field, a QR identity button with its own label, and a
        // bluetooth identity button with no TEXT property.
        String action = "{\"actionType\":\"INPUT\",\"title\":\"Check in\",\"actionUrl\":\"" + SUBMIT_URL + "\",\"method\":\"POST\","
                + "\"inputs\":[{\"widget\":\"android.widget.EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"visitor_name\"},"
                + "{\"name\":\"REQUIRED\",\"value\":\"true\"}]},"
                + "{\"widget\":\"IdentityInput\",\"properties\":[{\"name\":\"ID\",\"value\":\"badge\"},{\"name\":\"TEXT\",\"value\":\"Scan badge\"},"
                + "{\"name\":\"IDTYPE\",\"value\":\"QR\"}]},"
                + "{\"widget\":\"IdentityInput\",\"properties\":[{\"name\":\"ID\",\"value\":\"beacon\"},{\"name\":\"IDTYPE\",\"value\":\"bluetooth\"}]}]}";
        InteractionActivity form = open(action, false, 0).get();

        // With the required field empty, the submit must keep the form open and put an error on
        // that field.
        form.findViewById(me.twig.twigme.R.id.btn_interaction_submit).performClick();
        assertFalse(form.isFinishing());
        assertNotNull(((EditText) form.findViewById("visitor_name".hashCode())).getError());

        Button badge = (Button) form.findViewById("badge".hashCode());
        assertEquals("Scan badge", badge.getText().toString());
        // The QR identity must start ScanQRIdentityActivity with code 913 and scanAllTypesOfCodes
        // false. Its "zviceid" result then replaces the button text.
        badge.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(913, scan.requestCode);
        assertEquals(ScanQRIdentityActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertFalse(scan.intent.getBooleanExtra("scanAllTypesOfCodes", true));
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("zviceid", "FRNTDESK23456"));
        assertEquals("FRNTDESK23456", badge.getText().toString());

        // The bluetooth identity must start ScanBluetoothIdentityActivity with code 914.
        form.findViewById("beacon".hashCode()).performClick();
        ShadowActivity.IntentForResult bluetooth = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(914, bluetooth.requestCode);
        assertEquals(ScanBluetoothIdentityActivity.class.getName(), bluetooth.intent.getComponent().getClassName());
        // A cancelled scan with null data must leave the beacon value empty rather than fail.
        shadowOf(form).receiveResult(bluetooth.intent, Activity.RESULT_CANCELED, null);

        // collectInputValues merges the given JSON with each input's value under its ID: the
        // scanned id for badge and the empty string for beacon.
        JSONObject values = form.collectInputValues("{\"formId\":\"visitor\"}");
        assertEquals("FRNTDESK23456", values.getString("badge"));
        assertEquals("", values.getString("beacon"));
        assertEquals("visitor", values.getString("formId"));
    }

    @Test
    public void offlineSubmissionOfAnOfflineCardIsStoredForTheSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        offlineDbHelper.open();
        // Creates the offline entry for card 77 that the form, opened with saveOffline and cardID
        // 77, is expected to attach its unsynced submission to.
        offlineDbHelper.createOfflineCardInteractionEntry("http://page/1", "77", "{}", "", "", "");
        offlineDbHelper.close();

        // The action's data property is a JSON string holding formId; the double escaping nests it
        // inside the action JSON.
        String action = "{\"actionType\":\"INPUT\",\"actionUrl\":\"" + SUBMIT_URL + "\",\"method\":\"POST\",\"data\":\"{\\\"formId\\\":\\\"visitor\\\"}\","
                + "\"inputs\":[{\"widget\":\"EditText\",\"properties\":[{\"name\":\"ID\",\"value\":\"visitor_name\"}]}]}";
        InteractionActivity form = open(action, true, 77).get();
        ((EditText) form.findViewById("visitor_name".hashCode())).setText("Offline visitor");
        form.findViewById(me.twig.twigme.R.id.btn_interaction_submit).performClick();

        // Offline, the submit must finish at once with offlineMode true instead of waiting for a
        // network answer.
        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("offlineMode", false));
        offlineDbHelper.open();
        SyncDataModel pending = offlineDbHelper.getCardUnSyncDataInteractionEntry("http://page/1", "77");
        offlineDbHelper.close();
        assertEquals(SUBMIT_URL, pending.getUrl());
        assertEquals("POST", pending.getMethod());
        assertEquals("Offline visitor", new JSONObject(pending.getJsonData()).getString("visitor_name"));
        // No follow-up activity may be started after an offline submit.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
