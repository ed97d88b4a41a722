/*
 * Runs the app's journeys end to end under Robolectric against a local server holding seed data,
 * driving each screen through its views. Most tests start with signIn, which goes through the
 * splash, account and password screens to the dashboard. open then builds each next screen from
 * the intent that started() captured, and receiveResult hands its outcome back by hand. All
 * waiting goes through await, which idles the main looper in 100 ms steps for up to 20 s so that
 * network answers can land. Server state carries over between tests.
 */
package me.twig.twigme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import me.twig.twigme.activities.AuthenticationActivity;
import me.twig.twigme.activities.EnterTagIdActivity;
import me.twig.twigme.activities.GetLocationActivity;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.LanguageSettingsActivity;
import me.twig.twigme.activities.LTTrackLocationActivity;
import me.twig.twigme.activities.LoginActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.ScanQRIdentityActivity;
import me.twig.twigme.activities.SplashActivity;
import me.twig.twigme.activities.UserSettingsActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.DynamicTableInputWidget;
import me.twig.twigme.helpers.ScanWidget;
import me.twig.twigme.helpers.UploadFileWidget;
import me.twig.twigme.services.wifiscan.WifiScanSchedulingService;
import me.twig.twigme.util.StoredData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs from its launcher, against the stub server (127.0.0.1:8585, seed
 * stubs/server/seed.json), driven through the screens' views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Signs in, then starts the main screen again with a bare ACTION_MAIN intent and checks that
     * it has not finished itself.
     */
    @Test
    public void launcherSignInShowsDashboard() throws Exception {
        MainActivity main = signIn();
        System.out.println("Dashboard after sign-in: " + cardTexts(main));
        assertTrue(cardTexts(main).contains("Welcome, Alice Example"));
        // a start of the main screen with no page (ACTION_MAIN without data) signs in again and stays open
        MainActivity started = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(main, MainActivity.class));
        // The condition turns true only after three seconds of wall time, so await keeps idling
        // the looper that long and lets any sign-in answers arrive first.
        long answered = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > answered);
        assertFalse(started.isFinishing());
    }

    @Test
    public void dashboardCardOpensItsPage() throws Exception {
        // The controller is kept, not just the activity, so the screen can be rebuilt as a
        // configuration change would rebuild it.
        ActivityController<MainActivity> screen = signedIn("alice123");
        MainActivity main = screen.get();
        tap(main, "Front Desk");
        awaitCard(main, "Opening hours");
        // a rotation keeps the page, and Back still leads to the dashboard
        main = screen.recreate().get();
        awaitCard(main, "Opening hours");
        // Back on the rebuilt screen must return to the dashboard, whose welcome card is the
        // marker.
        main.onBackPressed();
        awaitCard(main, "Welcome, Alice Example");
    }

    @Test
    public void searchShowsMatchingCards() throws Exception {
        MainActivity main = signIn();
        EditText search = (EditText) main.findViewById(R.id.search_et);
        search.setText("van");
        // Fires the keyboard's search action directly, as pressing search on the soft keyboard
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitCard(main, "Van service");
        assertTrue(cardTexts(main).contains("Delivery Van"));
        // The card texts are the failure message, so a stray match shows what was listed.
        assertFalse(cardTexts(main).toString(), cardTexts(main).contains("Meeting Room"));
    }

    @Test
    public void typedTagIdOpensTheTagsCards() throws Exception {
        MainActivity main = signIn();
        // No menu of this build reaches "Enter manually"; this is the intent and request code it starts.
        main.startActivityForResult(new Intent(main, EnterTagIdActivity.class), 10240);
        // started returns the exact intent that was launched; receiveResult needs that same intent
        // to match the result to its request code.
        Intent request = started(main, EnterTagIdActivity.class);
        EnterTagIdActivity enter = open(EnterTagIdActivity.class, request);
        ((EditText) enter.findViewById(R.id.edtTagId)).setText("MEETRM2345678");
        enter.findViewById(R.id.btnTagIdOpen).performClick();
        ShadowActivity shadowEnter = shadowOf(enter);
        shadowOf(main).receiveResult(request, shadowEnter.getResultCode(), shadowEnter.getResultIntent());
        awaitCard(main, "Equipment");
    }

    @Test
    public void trackingCardPointsAreDrawnOnTheMap() throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        LTTrackLocationActivity screen = openLiveLocation(map);
        // a point posted for the van (track VAN-01) moves its marker there
        post(screen, screen.getIntent().getStringExtra("track_url"), "{\"deviceId\":\"VAN-01\",\"lat\":52.5301,\"lng\":13.3802}");
        // The refresh menu item makes the screen fetch points; a marker appears only after the
        // answer is handled.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        await(() -> !map[0].getMarkers().isEmpty());
        LatLng last = map[0].getMarkers().get(0).getPosition();
        // The marker must sit on the posted coordinates to within 1e-6 degrees.
        assertEquals(52.5301, last.latitude, 1e-6);
        assertEquals(13.3802, last.longitude, 1e-6);
    }

    @Test
    public void myStopShowsDistanceAndTimeFromTheVanToTheStop() throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        LTTrackLocationActivity screen = openLiveLocation(map);
        // the van reports its place now, 2018 m from its stop (the front desk): 242 s at the stand-in's 30 km/h
        post(screen, screen.getIntent().getStringExtra("track_url"), "{\"deviceId\":\"VAN-01\",\"lat\":52.5298,\"lng\":13.3799}");
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        await(() -> !map[0].getMarkers().isEmpty());
        // My stop opens an AlertDialog once the van's position is known, which is why the marker
        // is awaited first.
        shadowOf(screen).clickMenuItem(R.id.my_stop);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog status = ShadowDialog.getLatestDialog();
        // The dialog shows whole numbers after the label strings: 242 s as 4 mins and 2018 m as 2
        // km.
        assertEquals(screen.getString(R.string.ETA) + "4" + screen.getString(R.string.mins),
                ((TextView) status.findViewById(R.id.lt_eta)).getText().toString());
        assertEquals(screen.getString(R.string.remainingDistance) + "2" + screen.getString(R.string.km),
                ((TextView) status.findViewById(R.id.lt_rd)).getText().toString());
    }

    @Test
    public void routeActionDrawsTheVansTrackWithTimeLabels() throws Exception {
        MainActivity main = signIn();
        tap(main, "Delivery Van");
        awaitCard(main, "Today's route");
        ArrayList<View> found = new ArrayList<>();
        // Only visible text is matched here, not content descriptions.
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found, "Show route", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        LTTrackLocationActivity screen = open(LTTrackLocationActivity.class, started(main, LTTrackLocationActivity.class));
        GoogleMap map = mapOf(screen);
        await(() -> !map.getPolylines().isEmpty());
        // The drawn route must pass through this recorded point.
        assertTrue(map.getPolylines().get(0).getPoints().contains(new LatLng(52.5294, 13.3795)));
        // a tap on the line labels the nearest recorded point with its time
        map.performMapClick(new LatLng(52.5294, 13.3795));
        // The title must start with two digits, a dash, three word characters, a dash, four digits
        // and a space. The title itself is the failure message.
        assertTrue(map.getMarkers().get(0).getTitle(), map.getMarkers().get(0).getTitle().matches("\\d\\d-\\w{3}-\\d{4} .*"));
    }

    @Test
    public void cardImageOpensFullSize() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk");
        awaitCard(main, "Lobby");
        // cardTexts builds its list from the same shown() walk in the same order, so the index of
        // Lobby there picks the Lobby view here.
        View card = shown(main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView(), new ArrayList<>())
                .get(cardTexts(main).indexOf("Lobby"));
        // Climbs from the caption to the first ancestor that holds the card's image; this relies
        // on such an ancestor existing.
        while (card.findViewById(R.id.card_image) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.card_image).performClick();
        Intent request = started(main, ImageDetailActivity.class);
        ImageDetailActivity detail = open(ImageDetailActivity.class, request);
        // The full-size screen gets the image URL through the url extra and shows the caption
        // under it.
        assertTrue(request.getStringExtra("url").endsWith("/img/lobby.png"));
        assertEquals("Lobby", ((TextView) detail.findViewById(R.id.txt_image_detail_caption)).getText().toString());
    }

    @Test
    public void pointPickedForSetLocationReachesTheServer() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk"); // alice owns it, so its tag card has "Set location"
        awaitCard(main, "Opening hours");
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found,
                "Set location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent request = started(main, GetLocationActivity.class);
        GetLocationActivity pick = open(GetLocationActivity.class, request);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        map[0].performMapClick(new LatLng(52.5207, 13.4061));
        // The chosen point is confirmed on the picker; its result is then handed back to the
        // dashboard, which sends it to the server.
        pick.findViewById(R.id.btnGetLocationSet).performClick();
        shadowOf(main).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // A GET of the tag's page through the server carries the new point.
        String details = Constants.URL_HOST + "/" + Constants.API_VERSION + "/zvice/detailscard/FRNTDESK23456";
        // The slot is null when no request is in flight, empty while one is pending, and saved
        // once the page holds the point. A failure, or a page without it, resets the slot to null
        // so the next turn asks again.
        final String[] page = {null};
        await(() -> {
            if (page[0] == null) { // one request at a time, again until the point is there
                page[0] = "";
                TwigmeAPI.fetch(main, details, "GET", "{}", false, new TwigmeAPI.IAPICallback() {
                    public void success(TwigmeAPI.CallResult result) {
                        page[0] = result.getResponseText().contains("52.5207,13.4061") ? "saved" : null;
                    }
                    public void failure(TwigmeAPI.CallResult result) { page[0] = null; }
                });
            }
            return "saved".equals(page[0]);
        });
    }

    @Test
    @Config(qualifiers = "h2000dp") // the Projects card is far down the dashboard
    public void tablePageTabsReadTheirNames() throws Exception {
        MainActivity main = signIn();
        tap(main, "Projects");
        awaitCard(main, "Office move");
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found,
                "Table", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick(); // the first project's (Office move) table
        List<String> tabs = new ArrayList<>();
        // The table page loads asynchronously, and its view can still be null; the list is cleared
        // on each turn so that retries do not add duplicate tab names.
        await(() -> {
            tabs.clear();
            View page = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
            TabLayout bar = page == null ? null : (TabLayout) page.findViewById(R.id.tabs);
            for (int i = 0; bar != null && i < bar.getTabCount(); i++) {
                tabs.add(String.valueOf(bar.getTabAt(i).getText()));
            }
            return !tabs.isEmpty();
        });
        // Both the tab names and their order are fixed by the seed data.
        assertEquals(Arrays.asList("Active", "On hold", "Upcoming", "Completed", "Skipped"), tabs);
    }

    @Test
    public void favouriteToggleTappedTwiceIsBackOnTheServer() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk");
        awaitCard(main, "Opening hours");
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found,
                "Favourite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        String favourites = Constants.URL_HOST + "/" + Constants.API_VERSION + "/zvice/favorites";
        // Three taps that mark, unmark and mark again. After each tap, the favourites list is
        // polled until the tag's presence matches, so each write lands before the next tap.
        for (boolean marked : new boolean[] {true, false, true}) {
            found.get(0).performClick();
            awaitServerPage(main, favourites, page -> page.contains("FRNTDESK23456") == marked);
        }
    }

    @Test
    public void wifiNotificationOpensTheScannedTagsCards() throws Exception {
        MainActivity main = signIn();
        // With the dashboard open, singleTop hands the tap to the running screen.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, wifiNotificationTap(main, "FRNTDESK23456", "WAREHSE234567")));
        // A scan of two SSIDs opens the first tag's page; the second tag's card is then looked for
        // on the same page.
        awaitCard(main, "Opening hours");
        PageJobsTest.showCard(main, "Loading bay");
        // A later scan's notification opens only its own place.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, wifiNotificationTap(main, "MEETRM2345678")));
        awaitCard(main, "Equipment");
        // The later single-tag scan must replace the earlier page, not add to it.
        assertFalse(cardTexts(main).contains("Opening hours"));
    }

    /** The scan service, as its alarm starts it, finding the given SSIDs; the tap intent of its notification. */
    private static Intent wifiNotificationTap(MainActivity main, String... ssids) throws Exception {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> found = new ArrayList<>();
        for (String ssid : ssids) {
            // Each SSID becomes a scan result that shares the same BSSID and signal values; the
            // service only needs the names.
            found.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
        }
        shadowOf(wifi).setScanResults(found);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes sure the first one counted after the broadcast
        // comes from this scan.
        notifications.cancelAll();
        ServiceController<WifiScanSchedulingService> service = Robolectric.buildService(WifiScanSchedulingService.class, new Intent());
        service.create().startCommand(0, 1);
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The broadcast is sent only once the service has registered its receiver; sent earlier,
        // it would reach no one.
        await(() -> !shadowOf(main.getApplication()).getReceiversForIntent(scanned).isEmpty());
        main.sendBroadcast(scanned);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        service.destroy();
        // The notification holds a PendingIntent, and its shadow returns the Intent saved inside
        // it, which the caller delivers by hand.
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void nfcTextTagOpensItsCards() throws Exception {
        signIn();
        Bundle ndef = new Bundle();
        // A text NDEF record in English whose payload is the tag id.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", "MEETRM2345678")));
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
        Intent scan = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag);
        // A copy of the scan, sent to whichever activity the manifest's filters choose;
        // resolvedActivity fails the test unless that is MainActivity.
        Intent delivered = new Intent(scan).setComponent(resolvedActivity(scan));
        awaitCard(open(MainActivity.class, delivered), "Equipment");
    }

    @Test
    public void shareLinkToTheServerOpensItsCards() throws Exception {
        signIn();
        // A share link on the server's domain; the manifest must route it to the main screen,
        // which opens that tag's page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + Constants.DOMAIN + "/v17/share/MEETRM2345678"));
        Intent delivered = new Intent(link).setComponent(resolvedActivity(link));
        awaitCard(open(MainActivity.class, delivered), "Equipment");
    }

    /** The activity that the manifest delivers the intent to; MainActivity or the test fails. */
    static ComponentName resolvedActivity(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Comparing the name, or null when nothing resolves, fails the assertion with a message
        // before found is used.
        assertEquals(MainActivity.class.getName(), found == null ? null : found.activityInfo.name);
        return new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
    }

    /** Asks the server for the page again and again until it passes the check; at most 20 s. */
    static void awaitServerPage(MainActivity main, String url, java.util.function.Predicate<String> check) throws Exception {
        // Uses the same scheme as the location test: null means ask now, empty means an answer is
        // pending, and passed ends the wait. A failure or a failed check sets null, so the page is
        // asked for again.
        final String[] page = {null};
        await(() -> {
            if (page[0] == null) { // one request at a time
                page[0] = "";
                TwigmeAPI.fetch(main, url, "GET", "{}", false, new TwigmeAPI.IAPICallback() {
                    public void success(TwigmeAPI.CallResult result) {
                        page[0] = check.test(result.getResponseText()) ? "passed" : null;
                    }
                    public void failure(TwigmeAPI.CallResult result) { page[0] = null; }
                });
            }
            return "passed".equals(page[0]);
        });
    }

    @Test
    public void languageSettingTurnsTheScreensHindiAndBack() throws Exception {
        MainActivity main = signIn();
        // pickLanguage returns a new dashboard, because choosing a language relaunches the app.
        main = pickLanguage(main, "Settings", Arrays.asList("Notifications", "Language", "Log out"), "हिन्दी");
        assertEquals("hi", main.getResources().getConfiguration().locale.getLanguage());
        openDrawer(main);
        // The drawer's labels must now appear in the chosen language.
        assertTrue(shownTexts(main).containsAll(Arrays.asList("मेरे व्यवसाय", "सेटिंग्स", "ऐप के बारे में", "और")));
        main = pickLanguage(main, "सेटिंग्स", Arrays.asList("सूचनाएँ", "भाषा", "लॉग आउट करें"), "English");
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        openDrawer(main);
        assertTrue(shownTexts(main).containsAll(Arrays.asList("My Businesses", "Settings", "About", "More")));
        // Opens Settings from the restored English drawer and checks its items on the new settings
        // screen.
        tapText(main, "Settings");
        UserSettingsActivity settings = open(UserSettingsActivity.class, started(main, UserSettingsActivity.class));
        assertTrue(shownTexts(settings).containsAll(Arrays.asList("Notifications", "Language", "Log out")));
    }

    /**
     * Drawer → Settings (its texts checked) → Language → the language. MainActivity then restarts
     * the app, which ends the process: that exit is stopped here, and the restart's intent opens
     * the new dashboard.
     */
    private static MainActivity pickLanguage(MainActivity main, String settingsItem, List<String> settingsTexts,
                                             String language) throws Exception {
        openDrawer(main);
        tapText(main, settingsItem);
        Intent settingsRequest = started(main, UserSettingsActivity.class);
        UserSettingsActivity settings = open(UserSettingsActivity.class, settingsRequest);
        assertTrue(shownTexts(settings).toString(), shownTexts(settings).containsAll(settingsTexts));
        settings.findViewById(R.id.btnLanguage).performClick();
        Intent languageRequest = started(settings, LanguageSettingsActivity.class);
        LanguageSettingsActivity choice = open(LanguageSettingsActivity.class, languageRequest);
        tapText(choice, language);
        // The language screen's result goes back to settings first, and settings then finishes
        // with a result for the dashboard.
        shadowOf(settings).receiveResult(languageRequest, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission except exit, so the app's process exit turns into a
        // SecurityException inside receiveResult instead of ending the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(main).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
            // Reaching this line means no exit happened, so no restart took place.
            fail("the app did not restart");
        } catch (SecurityException restarted) {
            // Runtime.exit, after the relaunch intent was started
        } finally {
            // The earlier security manager is restored even when the exit is not thrown.
            System.setSecurityManager(before);
        }
        // The relaunch intent was started from the dashboard before the exit, so it can still be
        // read from there.
        MainActivity relaunched = open(MainActivity.class, started(main, MainActivity.class));
        awaitCard(relaunched, "Front Desk");
        return relaunched;
    }

    @Test
    public void tagPickedByAnIdentityScanIsSentWithTheForm() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk");
        awaitCard(main, "Visitor log");
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewsWithText(found,
                "Fill in", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        InteractionActivity form = open(InteractionActivity.class, started(main, InteractionActivity.class));
        // nanoTime makes the visitor name unique to this run, so the page check below cannot match
        // a submission kept from an earlier run.
        String visitor = "Visitor " + System.nanoTime();
        ((EditText) form.findViewById("visitor_name".hashCode())).setText(visitor);
        Button room = (Button) form.findViewById("room".hashCode());
        room.performClick();
        Intent scan = started(form, ScanQRIdentityActivity.class);
        ScanQRIdentityActivity scanner = open(ScanQRIdentityActivity.class, scan);
        // the camera may be used, then it reads the Meeting Room's code
        Intent permission = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(permission, Activity.RESULT_OK, new Intent().putExtra("result", true));
        // The camera activity is started next, and its SCAN_RESULT extra carries the read code.
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MEETRM2345678"));
        await(() -> shownTexts(scanner).contains("Meeting Room"));
        tap(scanner, "Meeting Room");
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The room field now shows the picked tag's id.
        assertEquals("MEETRM2345678", room.getText().toString());
        form.findViewById(R.id.btn_interaction_submit).performClick();
        await(form::isFinishing);
        // the server keeps it with the submission, a card of the tag's page
        awaitServerPage(main, Constants.URL_HOST + "/" + Constants.API_VERSION + "/zvice/detailscard/FRNTDESK23456",
                page -> Pattern.compile(Pattern.quote("Name: " + visitor) + "[^\"]*Meeting room: MEETRM2345678").matcher(page).find());
    }

    @Test
    public void launcherWithALoginTheServerRefusesOpensSignIn() throws Exception {
        signIn();
        // the server no longer knows the stored login (its token expired)
        StoredData.set(RuntimeEnvironment.getApplication(), StoredData.ULOGINTOKEN, "expired");
        // The splash screen must send the user to the account screen; otherwise await in started
        // fails with timed out.
        started(Robolectric.buildActivity(SplashActivity.class).setup().get(), AuthenticationActivity.class);
    }

    @Test
    public void resetLinkSetsANewPassword() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AuthenticationActivity auth = open(AuthenticationActivity.class, started(splash, AuthenticationActivity.class));
        ((EditText) auth.findViewById(R.id.email_phone)).setText("alice@example.com");
        auth.findViewById(R.id.btnNext).performClick();
        LoginActivity login = open(LoginActivity.class, started(auth, LoginActivity.class));
        login.findViewById(R.id.butfp).performClick();
        // The forgot-password tap has been handled once the reset-link toast shows.
        await(() -> login.getString(R.string.resetLinkMailedToUser).equals(ShadowToast.getTextOfLatestToast()));
        // The finally block sets the old password back, because later tests sign in with it
        // against the same server.
        try {
            assertEquals("Your password was changed", setPasswordByLink("newpass9"));
            signIn("newpass9");
            final TwigmeAPI.CallResult[] old = new TwigmeAPI.CallResult[1];
            TwigmeAPI.loginTwigMe(login, "alice@example.com", "alice123", null, new TwigmeAPI.IAPICallback() {
                public void success(TwigmeAPI.CallResult result) { old[0] = result; }
                public void failure(TwigmeAPI.CallResult result) { old[0] = result; }
            });
            await(() -> old[0] != null);
            // The old password must now be refused with the invalid-password error code.
            assertEquals(Constants.INVALID_PASSWORD_ERROR_CODE, old[0].getErrorCode());
        } finally {
            setPasswordByLink("alice123");
        }
    }

    /** Opens alice's reset link, as the server mails (logs) it, in the app and sets the password; the message shown. */
    private static String setPasswordByLink(String password) throws Exception {
        final String[] link = {null};
        TwigmeAPI.resetPassword(RuntimeEnvironment.getApplication(), "alice@example.com", new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult result) {
                // The reset answer carries the link in a debug_link field, and the regular
                // expression keeps only its value. A failure leaves the slot null, so the wait
                // below times out.
                link[0] = result.getResponseText().replaceAll(".*\"debug_link\":\"([^\"]+)\".*", "$1");
            }
            public void failure(TwigmeAPI.CallResult result) { }
        });
        await(() -> link[0] != null);
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]));
        // The link goes to the activity the manifest resolves it to, which must be MainActivity;
        // the main screen then starts the password form.
        MainActivity main = open(MainActivity.class, opened.setComponent(resolvedActivity(opened)));
        InteractionActivity form = open(InteractionActivity.class, started(main, InteractionActivity.class));
        form.findViewById(R.id.btn_interaction_submit).performClick(); // an empty password is refused on the screen
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById("password".hashCode())).setText(password);
        form.findViewById(R.id.btn_interaction_submit).performClick();
        await(form::isFinishing);
        // The latest toast is the message the app showed after the form was submitted.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deliveryNoteWithEveryFieldKindReachesTheServer() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk");
        awaitCard(main, "Opening hours");
        // The Delivery note card lies further down the page, so the list is scrolled until it
        // shows.
        assertTrue(scrolledTo(main, "Delivery note"));
        tapAction(main, "Delivery note", "Fill in");
        Intent request = started(main, InteractionActivity.class);
        InteractionActivity form = open(InteractionActivity.class, request);
        form.findViewById(R.id.btn_interaction_submit).performClick(); // Sender is Required in the seed
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById("sender".hashCode())).setText("Post office");

        UploadFileWidget photo = (UploadFileWidget) form.findViewById("photo".hashCode());
        // The upload widget's first child starts the file picker; idling lets that start run
        // before the started intent is read.
        photo.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(form.getCacheDir(), "parcel.txt");
        Files.write(file.toPath(), "parcel photo".getBytes(StandardCharsets.UTF_8));
        // The picker's result points at a small file written in the cache, and the widget then
        // uploads it.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        await(() -> photo.getValue().startsWith(Constants.URL_HOST)); // the URL the server's upload returned
        // The uploaded file is read back through the URL it got. The \A delimiter makes Scanner
        // return the whole stream as one token.
        assertEquals("parcel photo", new Scanner(new URL(photo.getValue()).openStream(), "UTF-8").useDelimiter("\\A").next());

        AutoCompleteTextView place = (AutoCompleteTextView) form.findViewById("deliver_to".hashCode());
        // Typing a prefix makes the field ask for suggestions; the first one is Front Desk, but
        // the submission carries that tag's id.
        place.setText("Fro");
        await(place::isPopupShowing);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("Front Desk", place.getText().toString());

        ((CheckBox) form.findViewById("signed".hashCode())).setChecked(true);
        RadioGroup size = (RadioGroup) form.findViewById("size".hashCode());
        // The second radio button is expected to be sent as Size: Parcel.
        size.check(size.getChildAt(1).getId());
        // The third item of the first visible Spinner in the form is expected to be sent as
        // Carrier: Own van.
        shownOf(form.findViewById(R.id.table_interaction_widgets), Spinner.class).setSelection(2);
        ((CheckBox) ((ViewGroup) form.findViewById("checks".hashCode())).getChildAt(1)).setChecked(true);
        ((RatingBar) form.findViewById("condition".hashCode())).setRating(4);
        // a finger's tap on the picker (touch mode) opens its list and leaves the field to type in
        AutoCompleteTextView stored = (AutoCompleteTextView) form.findViewById("stored_in".hashCode());
        // Switches the window's view root into touch mode through reflection so that the touch
        // below behaves like a finger's tap.
        ReflectionHelpers.callInstanceMethod(form.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point, five pixels into the field, make one tap.
        stored.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        stored.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(stored.isPopupShowing() && stored.hasFocus());
        stored.setText("Store room");
        ((ScanWidget) form.findViewById("tracking_code".hashCode())).getBtnScan().performClick();
        // The scan widget's result arrives with the value under scannedValue.
        shadowOf(form).receiveResult(started(form, ScanQRIdentityActivity.class), Activity.RESULT_OK, new Intent().putExtra("scannedValue", "TRK-1"));
        ((EditText) form.findViewById("note".hashCode())).setText("Left at the desk"); // in a panel
        ((EditText) form.findViewById("received_by".hashCode())).setText("Alice"); // in a card section
        DynamicTableInputWidget items = (DynamicTableInputWidget) form.findViewById("delivery_items".hashCode());
        // The sub-table's rows come from the server, so the row list is waited for before editing
        // it.
        await(() -> !items.getTableRowsWidgetsAndOperationArrLst().isEmpty()); // the sub-table's rows from the server
        ((EditText) items.getTableRowsWidgetsAndOperationArrLst().get(0).getRowViews().get(1)).setText("5");

        form.findViewById(R.id.btn_interaction_submit).performClick();
        await(form::isFinishing);
        // Each line the server must keep; the typed Store room is expected to be sent as
        // store_room.
        List<String> sent = Arrays.asList("Sender: Post office", "Deliver to: FRNTDESK23456", "Photo of the delivery: " + photo.getValue(),
                "Signed for: True", "Size: Parcel", "Carrier: Own van", "Checks: dry", "Condition: 4", "Stored in: store_room",
                "Tracking code: TRK-1", "Note: Left at the desk", "Received by: Alice", "Items: Paper 5");
        // the server keeps it with the submission, a card of the tag's page; the sub-table's row changed
        awaitServerPage(main, Constants.URL_HOST + "/" + Constants.API_VERSION + "/zvice/detailscard/FRNTDESK23456",
                page -> sent.stream().allMatch(page::contains));
    }

    /** Scrolls the page's list of cards until a card shows the text; false when none does. */
    static boolean scrolledTo(MainActivity main, String text) {
        // Scrolls the first visible RecyclerView of the page fragment.
        RecyclerView list = shownOf(main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView(), RecyclerView.class);
        // Each turn scrolls to the next position and idles 100 ms so that the newly shown cards
        // bind. The loop stops when the text shows, or with false once every position has been
        // tried.
        for (int i = 0; !cardTexts(main).contains(text); i++) {
            if (i >= list.getAdapter().getItemCount()) {
                return false;
            }
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /** Taps the action of the card that shows the title. */
    static void tapAction(MainActivity main, String title, String action) {
        // The title's index in cardTexts picks its view from the same shown() walk; a title that
        // is not shown makes get(-1) throw.
        View view = shown(main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView(), new ArrayList<>())
                .get(cardTexts(main).indexOf(title));
        ArrayList<View> found = new ArrayList<>();
        // Climbs one ancestor at a time until it contains the action, so the action found is the
        // nearest one around the title.
        while (found.isEmpty()) {
            view = (View) view.getParent();
            view.findViewsWithText(found, action, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        }
        found.get(0).performClick();
    }

    /** The first shown view of the type. */
    static <T extends View> T shownOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            T found = child.getVisibility() == View.VISIBLE ? shownOf(child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Launcher → sign-in screen → login screen → dashboard, as alice of the seed. */
    public static MainActivity signIn() throws Exception {
        // Signs in with the seed user's usual password.
        return signIn("alice123");
    }

    public static MainActivity signIn(String password) throws Exception {
        return signedIn(password).get();
    }

    /** The same sign-in; the dashboard screen's controller, to recreate it as a rotation does. */
    static ActivityController<MainActivity> signedIn(String password) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AuthenticationActivity auth = open(AuthenticationActivity.class, started(splash, AuthenticationActivity.class));
        ((EditText) auth.findViewById(R.id.email_phone)).setText("alice@example.com");
        auth.findViewById(R.id.btnNext).performClick();
        LoginActivity login = open(LoginActivity.class, started(auth, LoginActivity.class));
        ((EditText) login.findViewById(R.id.eTPassword)).setText(password);
        login.findViewById(R.id.butlif).performClick();
        // The dashboard is built from the intent the password screen started, through a controller
        // so that callers can recreate it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class)).setup();
        // The Front Desk card marks a loaded dashboard.
        awaitCard(main.get(), "Front Desk");
        return main;
    }

    /** Launcher → "Delivery Van" → a tap on its "Live location" card; the map of the screen it opens. */
    static LTTrackLocationActivity openLiveLocation(GoogleMap[] map) throws Exception {
        MainActivity main = signIn();
        tap(main, "Delivery Van");
        awaitCard(main, "Live location");
        tap(main, "Live location");
        LTTrackLocationActivity screen = open(LTTrackLocationActivity.class, started(main, LTTrackLocationActivity.class));
        // The map goes back through the one-slot array given by the caller, next to the returned
        // screen.
        map[0] = mapOf(screen);
        return screen;
    }

    static GoogleMap mapOf(LTTrackLocationActivity screen) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /** Posts a JSON body to the stub server and waits for its answer. */
    static void post(Activity from, String url, String json) throws Exception {
        final boolean[] answered = {false};
        // Success and failure both end the wait; the answer itself is not checked.
        TwigmeAPI.fetch(from, url, "POST", json, false, new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult result) { answered[0] = true; }
            public void failure(TwigmeAPI.CallResult result) { answered[0] = true; }
        });
        await(() -> answered[0]);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the returned screen is visible and ready for
        // input.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the activity to start the given screen, skipping other screens it starts. */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] found = new Intent[1];
        await(() -> {
            // Drains every queued started intent on each turn and keeps the last one for the
            // wanted screen. Intents without a component are skipped, and drained intents are gone
            // for later calls.
            for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void awaitCard(MainActivity main, String title) throws Exception {
        await(() -> cardTexts(main).contains(title));
    }

    /** Runs the main looper, where the server's answers arrive, until done; at most 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The 20 s limit is measured in wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            // Advancing the looper by 100 ms runs due tasks, including callbacks from the server;
            // the short sleep gives background network threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The visible texts of the cards of the page that MainActivity shows. */
    static List<String> cardTexts(FragmentActivity main) {
        List<String> texts = new ArrayList<>();
        // No fragment, or a fragment without a view, gives an empty list.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        for (TextView view : page == null ? new ArrayList<TextView>() : shown(page.getView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static List<TextView> shown(View view, List<TextView> found) {
        // Every TextView subclass with text counts, including buttons and edit fields. The order
        // of this walk is what lets an index from cardTexts pick a view from shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                shown(child, found);
            }
        }
        return found;
    }

    /** The texts that the screen shows, in all its windows' views. */
    static List<String> shownTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(screen.getWindow().getDecorView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Opens the dashboard's drawer, as a swipe from the left edge does. */
    static void openDrawer(MainActivity main) {
        View layout = main.findViewById(R.id.toolbar);
        // Climbs from the toolbar to the DrawerLayout above it.
        while (!(layout instanceof DrawerLayout)) {
            layout = (View) layout.getParent();
        }
        ((DrawerLayout) layout).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view of the screen that shows the text, as the drawer's items and radio buttons. */
    static void tapText(Activity screen, String text) {
        // An index from shownTexts picks the view from the same walk; the view then climbs to the
        // first clickable ancestor.
        View view = shown(screen.getWindow().getDecorView(), new ArrayList<>()).get(shownTexts(screen).indexOf(text));
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the card that shows the text. */
    static void tap(FragmentActivity main, String text) {
        View view = shown(main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView(), new ArrayList<>())
                .get(cardTexts(main).indexOf(text));
        // Climbs to the first view with a click listener, since a card's text is often inside the
        // view that handles the tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
