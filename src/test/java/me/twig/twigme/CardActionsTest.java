/*
 * Runs the app under Robolectric against the stub server. Each test signs in and opens a tag's
 * page with openTag, then taps a card action with press or click. It either checks the Intent the
 * action started, or opens that screen, fills it in and hands its result back to MainActivity with
 * answer. The shadows' queues of started activities are shared state: press empties the queue
 * before tapping so the intent it returns belongs to that tap, and startedForResult consumes the
 * requests it reads. A screen's result may be handed back only after the screen is finishing.
 */
package me.twig.twigme;

import static me.twig.twigme.AppJobsTest.await;
import static me.twig.twigme.AppJobsTest.awaitCard;
import static me.twig.twigme.AppJobsTest.cardTexts;
import static me.twig.twigme.AppJobsTest.open;
import static me.twig.twigme.AppJobsTest.signIn;
import static me.twig.twigme.AppJobsTest.started;
import static me.twig.twigme.AppJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.payu.india.Model.PaymentParams;
import com.payu.payuui.Activity.PayUBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import me.twig.twigme.activities.CreateFormActivity;
import me.twig.twigme.activities.FastScanActivity;
import me.twig.twigme.activities.FastScanAttendanceActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.OTPDynamicActivity;
import me.twig.twigme.activities.PaymentActivity;
import me.twig.twigme.activities.PermissionManagerActivity;
import me.twig.twigme.activities.ProductAddEditActivity;
import me.twig.twigme.activities.ScanActivity;
import me.twig.twigme.activities.SetGeoFenceLocationActivity;
import me.twig.twigme.activities.ShareMakeShowDownloadQRActivity;
import me.twig.twigme.activities.ShowCardsActivity;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.activities.TableReportActivity;
import me.twig.twigme.activities.WebViewActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/**
 * The card actions of the seed's cards, tapped from the launcher against the stub server. A tall
 * screen lets every card of a tag's page be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class CardActionsTest {

    @Test
    public void contactActionsHandTheSeedsContactToOtherApps() throws Exception {
        MainActivity main = openTag("Front Desk", "Contact the desk");
        // Since press empties the queue of started activities first, each assertion here sees only
        // the intent of the action it names.
        assertEquals("tel:+49301234567", press(main, "Call").getDataString());
        Intent sms = press(main, "Text");
        assertEquals("sms:+49301234567", sms.getDataString());
        assertEquals("Please call me back", sms.getStringExtra("sms_body"));
        // The mail action's intent carries the message intent inside EXTRA_INTENT, so the address
        // is read from that inner intent.
        Intent mail = press(main, "Mail").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"desk@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("desk@example.com", press(main, "Save contact").getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertTrue(press(main, "Directions").getDataString().startsWith("google.navigation:q=52.52"));
        Intent share = press(main, "Share");
        assertEquals(ShareMakeShowDownloadQRActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(url("/share/FRNTDESK23456"), share.getStringExtra("url"));
        Intent download = press(main, "Download");
        assertEquals(PermissionManagerActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("lobby.png", download.getStringExtra("fileName"));
        assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", press(main, "Cast").getAction());
        // The shortcut action starts no screen but sends a broadcast, so click is used instead of
        // press, and the newest broadcast (index size - 1) is the one checked.
        click(main, "Shortcut");
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("Front Desk", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Help shows a dialog rather than a screen; its message view is read from the latest
        // dialog.
        click(main, "Help");
        assertEquals("The desk answers calls from 08:00 to 18:00.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.txtInformationMessage)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Back leaves the tag's page for the dashboard, where the welcome card is shown.
        click(main, "Back");
        awaitCard(main, "Welcome, Alice Example");
    }

    @Test
    public void visitorsAreSignedInFoundAndCheckedInByScanning() throws Exception {
        MainActivity main = openTag("Front Desk", "Visitors");
        Intent sign = press(main, "Sign in a visitor");
        SubmitFormActivity form = open(SubmitFormActivity.class, sign);
        field(form, "Full name").setText("Dana Visitor");
        form.findViewById(R.id.btn_submit_form).performClick();
        // Handing the form's result back lets MainActivity refresh the page, where the new
        // visitor's card then shows.
        answer(main, sign, form);
        awaitCardStarting(main, "Name: Dana Visitor");

        InteractionActivity cancelled = open(InteractionActivity.class, press(main, "Find a visitor"));
        Toolbar bar = (Toolbar) cancelled.findViewById(R.id.toolbar_interaction);
        // The toolbar's menu is filled after the screen opens, so the test waits for a first item
        // titled Cancel before performing it through MenuBuilder.
        await(() -> bar.getMenu().size() > 0 && "Cancel".equals(bar.getMenu().getItem(0).getTitle()));
        ((MenuBuilder) bar.getMenu()).performItemAction(bar.getMenu().getItem(0), 0);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());  // nothing sent, no reply

        Intent find = press(main, "Find a visitor");
        InteractionActivity search = open(InteractionActivity.class, find);
        field(search, "Name").setText("dana");
        search.findViewById(R.id.btn_interaction_submit).performClick();
        // The search result replaces the tag's page: Kiosk is one of the tag's own cards, so its
        // absence shows the results have replaced the page.
        answer(main, find, search);
        await(() -> !cardTexts(main).contains("Kiosk"));
        awaitCardStarting(main, "Name: Dana Visitor");
        // Going back returns to the tag's own cards.
        main.onBackPressed();
        awaitCard(main, "Visitors");

        // Each scanned badge adds a line to the attendance list, in scan order, so the first scan
        // is item 0 and the second is item 1.
        FastScanAttendanceActivity badges = open(FastScanAttendanceActivity.class, press(main, "Check in badges"));
        scan(badges, "USERCRL234567");
        ListView marks = (ListView) badges.findViewById(R.id.lstAttendance);
        await(() -> "USERCRL234567: attendance marked".equals(marks.getAdapter().getItem(0)));
        scan(badges, "ZZZZZZZ234567"); // refused by the server, so not kept to be sent again
        await(() -> "ZZZZZZZ234567: Unknown badge".equals(marks.getAdapter().getItem(1)));
        // The sync database may not exist yet; exists() is checked first so it is only opened when
        // present, and the LIKE pattern matches any stored row whose JSON mentions the refused
        // badge.
        File kept = badges.getDatabasePath("twigme_sync_data.db");
        assertFalse(kept.exists() && DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(kept.getPath(), null, 0),
                "table_sync_data", "json_data LIKE ?", new String[] {"%ZZZZZZZ234567%"}) > 0);
        // The server's own details card for the desk is polled until it lists the check-in of the
        // first badge.
        await(() -> serverPage(main, "/zvice/detailscard/FRNTDESK23456").contains("Checked in today: Carol Phone"));

        // After a scan, ScanActivity starts ShowCardsActivity for the scanned tag, whose cards are
        // awaited on that screen.
        ScanActivity scanner = open(ScanActivity.class, press(main, "Scan a tag"));
        scan(scanner, "MEETRM2345678");
        ShowCardsActivity cards = open(ShowCardsActivity.class, started(scanner, ShowCardsActivity.class));
        await(() -> hasText(cards, "Equipment"));
        // Here only the intent is checked: the scanned text goes out as the tagid extra, with the
        // base card URL built by url().
        FastScanActivity fast = open(FastScanActivity.class, press(main, "Scan tags"));
        scan(fast, "VANTRACK23456");
        Intent scanned = started(fast, ShowCardsActivity.class);
        assertEquals("VANTRACK23456", scanned.getStringExtra("tagid"));
        assertEquals(url("/zvice/basecard"), scanned.getStringExtra("url"));
        // backing out of the camera permission leaves the fast scan
        FastScanActivity refused = open(FastScanActivity.class, press(main, "Scan tags"));
        // Any permission request matches here; answering it with RESULT_CANCELED and no data must
        // finish the scan screen.
        shadowOf(refused).callOnActivityResult(startedForResult(refused, PermissionManagerActivity.class, i -> true),
                Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void kioskProductsAreAddedEditedAndLeftUnpaid() throws Exception {
        MainActivity main = openTag("Front Desk", "Kiosk");
        Intent payu = press(main, "Pay with PayU");
        PaymentParams params = payu.getParcelableExtra("payment_params");
        // The price is carried as the text "3.50" for PayU, while the Razorpay data below carries
        // the same price as the whole number 350, in hundredths.
        assertEquals("3.50", params.getAmount());
        assertEquals("Notebook", params.getProductInfo());
        // Opened without any user input, the payment screen's result code is checked to be
        // RESULT_CANCELED.
        PayUBaseActivity payuScreen = open(PayUBaseActivity.class, payu);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payuScreen).getResultCode());
        Intent pay = press(main, "Pay with Razorpay");
        assertEquals(350, new JSONObject(pay.getStringExtra("payment_data")).getInt("amount"));
        PaymentActivity payment = open(PaymentActivity.class, pay);
        // PaymentActivity starts PayUBaseActivity itself; that screen's result is relayed back by
        // hand, after which PaymentActivity's own result must also be RESULT_CANCELED.
        Intent payAsked = started(payment, PayUBaseActivity.class);
        PayUBaseActivity razorpayScreen = open(PayUBaseActivity.class, payAsked);
        shadowOf(payment).receiveResult(payAsked, shadowOf(razorpayScreen).getResultCode(), shadowOf(razorpayScreen).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());

        Intent adding = press(main, "Add product");
        ProductAddEditActivity add = open(ProductAddEditActivity.class, adding);
        field(add, "Product name").setText("Stapler");
        // Submitting with only a name must show a toast and keep the screen open, so no result is
        // handed back yet.
        add.findViewById(R.id.btn_interaction_submit).performClick(); // without a price
        await(() -> "A product needs a name and a price".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        field(add, "Price").setText("4.5");
        add.findViewById(R.id.btn_interaction_submit).performClick();
        answer(main, adding, add);
        awaitCardStarting(main, "Stapler");
        // The price typed as "4.5" is shown with two decimals, as "Price 4.50".
        assertTrue(cardTexts(main).contains("Price 4.50"));
        Intent editing = press(main, "Edit product");
        ProductAddEditActivity edit = open(ProductAddEditActivity.class, editing);
        // The edit screen opens filled with the existing product, here the Notebook.
        assertEquals("Notebook", field(edit, "Product name").getText().toString());
        field(edit, "Price").setText("3.75");
        edit.findViewById(R.id.btn_interaction_submit).performClick();
        answer(main, editing, edit);
        awaitCardStarting(main, "Price 3.75");
        // The edited price reaches the payment action: PayU now receives "3.75" instead of "3.50".
        assertEquals("3.75", ((PaymentParams) press(main, "Pay with PayU").getParcelableExtra("payment_params")).getAmount());
    }

    @Test
    public void designedFormOpensWithItsDefaultAndKeepsItsFieldsWhenEdited() throws Exception {
        MainActivity main = openTag("Warehouse", "Goods received");
        Intent fill = press(main, "Fill in");
        InteractionActivity form = open(InteractionActivity.class, fill);
        // The form's views are looked up by the hash code of the element ID, "size" here, as the
        // id the form gives that radio group.
        RadioGroup size = (RadioGroup) form.findViewById("size".hashCode());
        // With no choice made, the checked radio button is the form's default, Small.
        assertEquals("Small", ((RadioButton) form.findViewById(size.getCheckedRadioButtonId())).getText().toString());
        field(form, "Who delivered").setText("Acme");
        form.findViewById(R.id.btn_interaction_submit).performClick();
        answer(main, fill, form);
        // The server's details card for the warehouse must show the submitted default size.
        await(() -> serverPage(main, "/zvice/detailscard/WAREHSE234567").contains("Size: Small"));

        Intent edit = press(main, "Edit form");
        CreateFormActivity designer = open(CreateFormActivity.class, edit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // its title
        // Saving from the designer's menu finishes it, and its result is then handed back to
        // MainActivity.
        shadowOf(designer).clickMenuItem(R.id.menu_save);
        answer(main, edit, designer);
        String saved = serverPage(main, "/form/goods/definition");
        // The saved definition is the failure message, and both element IDs must still be present
        // in it.
        assertTrue(saved, saved.contains("\"ElementID\":\"supplier\"") && saved.contains("\"ElementID\":\"size\""));
        assertFalse(serverPage(main, "/zvice/detailscard/FRNTDESK23456").contains("Edit form")); // the visitor log's identity field
    }

    @Test
    public void vanKeysAreHandedOverWithACodeAndItsGeofenceIsSet() throws Exception {
        MainActivity main = openTag("Delivery Van", "Keys");
        Intent ask = press(main, "Hand over keys");
        InteractionActivity handover = open(InteractionActivity.class, ask);
        field(handover, "Who takes the keys").setText("carol");
        handover.findViewById(R.id.btn_interaction_submit).performClick();
        answer(main, ask, handover);
        // After the handover's result, MainActivity starts the code screen on its own, and that
        // intent is taken from its queue.
        Intent codeAsked = started(main, OTPDynamicActivity.class);
        OTPDynamicActivity otp = open(OTPDynamicActivity.class, codeAsked);
        // The code to type is read from the handover screen's result, the debug_otp field of the
        // JSON in its result extra.
        String code = new JSONObject(shadowOf(handover).getResultIntent().getStringExtra("result")).getString("debug_otp");
        ((EditText) otp.findViewById(R.id.edtOtpDynamic)).setText(code);
        otp.findViewById(R.id.btnOtpDynamicVerify).performClick();
        answer(main, codeAsked, otp);
        awaitCardStarting(main, "Keys with Carol Phone since");

        Intent fenceAsked = press(main, "Set geofence");
        SetGeoFenceLocationActivity fence = open(SetGeoFenceLocationActivity.class, fenceAsked);
        // A one-element array lets the map callback store the map, since the lambda can only use
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fence.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        // The map click picks the fence centre; the card later shows it with four decimals, so
        // 52.531 becomes 52.5310 and 13.381 becomes 13.3810.
        map[0].performMapClick(new LatLng(52.531, 13.381));
        ((EditText) fence.findViewById(R.id.edtGeoFenceRadius)).setText("750");
        fence.findViewById(R.id.btnGeoFenceSave).performClick();
        answer(main, fenceAsked, fence);
        awaitCardStarting(main, "Geofence: 750 m around 52.5310,13.3810");
    }

    @Test
    public void roomBookingsGoToTheCalendarATableAndAChart() throws Exception {
        MainActivity main = openTag("Meeting Room", "Bookings");
        Intent event = press(main, "Add next meeting to my calendar");
        // The calendar action is an ACTION_INSERT intent with the meeting's title as an extra; no
        // calendar screen is opened.
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Team meeting", event.getStringExtra("title"));
        TableReportActivity table = open(TableReportActivity.class, press(main, "All bookings"));
        assertTrue(hasText(table, "Team meeting") && hasText(table, "Supplier visit"));
        Intent chart = press(main, "Hours booked");
        assertEquals(WebViewActivity.class.getName(), chart.getComponent().getClassName());
        // Unlike url(), the chart address has no API version: it is URL_HOST followed directly by
        // /chart/ and the tag's id.
        assertEquals(Constants.URL_HOST + "/chart/MEETRM2345678.html", chart.getStringExtra("url"));
    }

    /** Signs in and opens the tag's page from the dashboard, until the card shows. */
    private static MainActivity openTag(String tag, String card) throws Exception {
        // signIn returns the dashboard; tapping the tag opens its page, and the wanted card marks
        // that the page has loaded.
        MainActivity main = signIn();
        tap(main, tag);
        awaitCard(main, card);
        return main;
    }

    /** Taps the action button with that title (or icon description) on the page shown. */
    private static void click(MainActivity main, String title) {
        // findViewsWithText matches by case-insensitive substring, so the loop keeps only a view
        // whose description or text equals the title exactly; for example, "Call" would also match
        // a view reading "Please call me back". Only the page fragment's views are searched, and
        // the first exact match is clicked.
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found, title,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (title.equals(view.getContentDescription()) || view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        // No exact match on the page fails the test rather than tapping something else.
        throw new AssertionError("no action " + title);
    }

    /** Taps the action and returns the intent it starts. */
    private static Intent press(MainActivity main, String title) throws Exception {
        // Drains every earlier started activity so the intent awaited below can only come from
        // this tap.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier screens are not this action's
        }
        click(main, title);
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait; the
        // one-element array is needed because the lambda cannot assign a local.
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands a screen's answer back to MainActivity once the screen has finished. */
    private static void answer(MainActivity main, Intent request, Activity screen) throws Exception {
        // Waiting for isFinishing first ensures the result code and intent are final before they
        // are read.
        await(screen::isFinishing);
        // The request must be the intent the action started, so that MainActivity can match the
        // result to its request.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Grants the camera and has the scanner read the text. The answers go by request code, as
     * other screens (MainActivity) may ask the permission screen for other permissions meanwhile.
     */
    private static void scan(Activity scanning, String text) throws Exception {
        // Two results are delivered in order: first the permission screen's grant, chosen among
        // requests by whether it asks for the camera, then the capture screen's SCAN_RESULT with
        // the given text.
        shadowOf(scanning).callOnActivityResult(startedForResult(scanning, PermissionManagerActivity.class,
                        i -> Arrays.asList(i.getStringArrayExtra("permissionNames")).contains(Manifest.permission.CAMERA)),
                Activity.RESULT_OK, new Intent().putExtra("result", true));
        shadowOf(scanning).callOnActivityResult(startedForResult(scanning, CaptureActivity.class, i -> true),
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private static int startedForResult(Activity from, Class<?> screen, Predicate<Intent> wanted) throws Exception {
        // -1 marks that no matching request has been seen yet.
        final int[] code = {-1};
        await(() -> {
            // Each pass drains all queued requests for results and keeps the request code of the
            // last one matching both the screen class and the predicate; requests that do not
            // match are consumed and lost.
            for (ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
                 i = shadowOf(from).getNextStartedActivityForResult()) {
                if (screen.getName().equals(i.intent.getComponent().getClassName()) && wanted.test(i.intent)) {
                    code[0] = i.requestCode;
                }
            }
            // The wait ends once a matching request code has been kept.
            return code[0] != -1;
        });
        return code[0];
    }

    private static EditText field(Activity screen, String hint) {
        // Only touchable views are searched, so a field that cannot be touched is not found.
        for (View view : screen.getWindow().getDecorView().getTouchables()) {
            // String.valueOf turns a missing hint into "null" instead of failing on equals.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        // A missing field fails the test with the hint that was looked for.
        throw new AssertionError("no field " + hint);
    }

    /** Waits for a card text that starts so, taking the new data that the app offers over cached cards. */
    private static void awaitCardStarting(MainActivity main, String start) throws Exception {
        await(() -> {
            View showNewData = main.findViewById(R.id.snackbar_action);  // cached cards come first
            if (showNewData != null && showNewData.isShown()) {
                // Tapping the snackbar's action swaps the cached cards for the new data; the check
                // then runs again on each pass of the wait.
                showNewData.performClick();
            }
            // Only the start of each card text is compared, so a card may carry more text after
            // it, such as the time after "since".
            return cardTexts(main).stream().anyMatch(text -> text.startsWith(start));
        });
    }

    private static boolean hasText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by case-insensitive substring anywhere in the screen's window, so any view
        // containing the text counts.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static String url(String path) {
        // For example, url("/zvice/basecard") gives URL_HOST, a slash, API_VERSION and then
        // "/zvice/basecard".
        return Constants.URL_HOST + "/" + Constants.API_VERSION + path;
    }

    /** The server's answer to a GET of the path, as the signed-in user. */
    private static String serverPage(MainActivity main, String path) throws Exception {
        // null means no answer yet; a failure stores an empty string, so the wait ends and a later
        // contains check fails instead of waiting forever.
        final String[] page = {null};
        // The request is a GET of the versioned URL with "{}" as its body.
        TwigmeAPI.fetch(main, url(path), "GET", "{}", false, new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult result) { page[0] = result.getResponseText(); }
            public void failure(TwigmeAPI.CallResult result) { page[0] = ""; }
        });
        // The fetch answers through its callback, so the page is returned only once one of the two
        // callbacks has stored a value.
        await(() -> page[0] != null);
        return page[0];
    }
}
